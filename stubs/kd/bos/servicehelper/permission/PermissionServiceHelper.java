/*
 * Stand-in for the host platform's permission service, on data in the store: a user is a super
 * user when its bos_user row has issuperuser; grants are perm_grant rows (user, app, entity,
 * permitem, org, or allorg for every org).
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

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get().row("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    /** The orgs of the grants of the user for the app, entity and permission item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
                                                  String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entity)
            .and("permitem", "=", permItemId);
        List<DynamicObject> grants = Store.get().query("perm_grant", new QFilter[]{filter}, null);
        boolean all = grants.stream().anyMatch(g -> g.getBoolean("allorg"));
        return new HasPermOrgResult(all, grants.stream().map(g -> g.getLong("org")).filter(id -> id != 0L)
            .distinct().collect(Collectors.toList()));
    }
}
