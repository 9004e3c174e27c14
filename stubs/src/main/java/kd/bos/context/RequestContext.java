// Stand-in for the platform's kd.bos.context.RequestContext: the current user, org and account of this thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    /**
     * Every thread starts with these fixed values, while on the platform the account, user and org
     * come from the signed-in session.
     */
    private String accountId = "mpdm";
    private long currUserId = 1L;
    private long orgId = 1L;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context == null ? new RequestContext() : context);
    }

    /** Makes a copy of the given context the current one of this thread. */
    public static void copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        if (context != null) {
            copy.accountId = context.accountId;
            copy.currUserId = context.currUserId;
            copy.orgId = context.orgId;
            copy.traceId = context.traceId;
        }
        CURRENT.set(copy);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
