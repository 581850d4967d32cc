// Stand-in for the host platform's log factory: logs to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String msg, Object... args) { System.err.println("INFO " + type.getSimpleName() + ": " + msg); }

            public void error(String msg, Object... args) { System.err.println("ERROR " + type.getSimpleName() + ": " + msg); }

            public void error(String msg, Throwable t) { System.err.println("ERROR " + type.getSimpleName() + ": " + msg + " " + t); }
        };
    }
}
