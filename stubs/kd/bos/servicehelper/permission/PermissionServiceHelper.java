/*
 * Stand-in for the host platform's permission service. Grants are rows of "perm_grant" in the
 * store: user, entity (form id), permitem and org (empty for every org).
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

    private static List<DynamicObject> grants(long userId, String entity, String permItemId) {
        return Store.get().query("perm_grant", new QFilter[]{new QFilter("user", "=", userId),
            new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId)}, null);
    }

    /** Whether the user holds the permission item on the form. */
    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return !grants(userId, formId, permItemId).isEmpty();
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
                                                  String permItemId) {
        List<DynamicObject> grants = grants(userId, entity, permItemId);
        boolean all = grants.stream().anyMatch(g -> g.getLong("org") == 0L);
        return new HasPermOrgResult(all, grants.stream().map(g -> g.getLong("org")).filter(o -> o != 0L)
            .distinct().collect(Collectors.toList()));
    }
}
