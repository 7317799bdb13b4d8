/*
 * Request context helpers: a copy of the current context that acts as another user.
 */
package kd.tdc.cadm.common.utils;

import kd.bos.context.RequestContext;

public final class RequestContextUtils {

    private RequestContextUtils() {
    }

    /** A copy of the context with the given user id and name. */
    public static RequestContext copyRequestContext(RequestContext context, String userId, String userName) {
        RequestContext copy = context.copy();
        copy.setUserId(userId);
        copy.setUserName(userName);
        return copy;
    }
}
