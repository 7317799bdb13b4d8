/*
 * Stand-in for the host platform's request context: the current user and org, per thread.
 */
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private long orgId;
    private String userName;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Sets the current user and org of this thread. */
    public static RequestContext login(long userId, long orgId) {
        RequestContext context = new RequestContext();
        context.currUserId = userId;
        context.orgId = orgId;
        set(context);
        return context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(String userId) {
        this.currUserId = Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Lang getLang() {
        // The language is fixed at zh_CN in this stub, whatever the user or thread; on the host,
        // getLang gives the current session's language.
        return Lang.zh_CN;
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.currUserId = currUserId;
        copy.orgId = orgId;
        copy.userName = userName;
        return copy;
    }
}
