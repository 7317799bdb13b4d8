/*
 * Stand-in for the host platform's permission service: grants are rows of perm_userpermission in
 * the store (user, entity, permitem, and org: a grant without org holds in every org); a super user
 * has issuperuser on its bos_user row.
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    private static List<DynamicObject> grants(long userId, String entityId, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityId).and("permitem", "=", permItem);
        return Store.get().query("perm_userpermission", new QFilter[]{filter}, null);
    }

    public static boolean checkPermission(long userId, String appId, String entityId, String permItem) {
        return !grants(userId, entityId, permItem).isEmpty();
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityId,
                                                  String permItem) {
        List<DynamicObject> grants = grants(userId, entityId, permItem);
        boolean all = grants.stream().anyMatch(g -> g.getLong("org") == 0L);
        return new HasPermOrgResult(all, grants.stream().map(g -> g.getLong("org")).filter(o -> o != 0L)
            .distinct().collect(Collectors.toList()));
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get().row("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
