// Stand-in for the host platform's request context: the current user and org. A run or test
// may set them.
package kd.bos.context;

public class RequestContext {

    /**
     * One context is shared by all threads, unlike the platform's, which is kept per request
     * thread.
     */
    private static RequestContext current = new RequestContext();

    private long userId = 1L;
    private long orgId = 100000L;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
