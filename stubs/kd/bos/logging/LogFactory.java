// Stand-in for the host platform's log factory: logs to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String msg, Object... args) { System.err.println("INFO " + type.getSimpleName() + ": " + format(msg, args)); }

            public void error(String msg, Object... args) { System.err.println("ERROR " + type.getSimpleName() + ": " + format(msg, args)); }

            public void error(String msg, Throwable t) { System.err.println("ERROR " + type.getSimpleName() + ": " + msg + " " + t); }
        };
    }

    /** Fills each {} with the next argument; a trailing Throwable is printed after the message. */
    static String format(String msg, Object... args) {
        int n = args.length > 0 && args[args.length - 1] instanceof Throwable ? args.length - 1 : args.length, from = 0;
        StringBuilder b = new StringBuilder(msg);
        for (int a = 0, i; a < n && (i = b.indexOf("{}", from)) >= 0; a++) {
            String v = String.valueOf(args[a]);
            b.replace(i, i + 2, v);
            from = i + v.length();
        }
        return n < args.length ? b + " " + args[n] : b.toString();
    }
}
