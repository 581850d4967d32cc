// Stand-in for the host platform's request context: the current user.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final long currUserId = 1L;

    public static RequestContext get() { return CURRENT; }

    public long getCurrUserId() { return currUserId; }
}
