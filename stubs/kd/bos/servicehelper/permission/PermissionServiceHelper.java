/*
 * Stand-in for the host platform's permission service: grants are rows of perm_userpermission in
 * the store (user, entity, permitem).
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityId, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityId).and("permitem", "=", permItem);
        return !Store.get().query("perm_userpermission", new QFilter[]{filter}, null).isEmpty();
    }
}
