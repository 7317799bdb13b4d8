/*
 * Data permission of the current user on an entity: the filters that keep to the orgs where the
 * user holds the permission item (none when the user holds it on every org).
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * 获取数据权限过滤条件
     */
    public static List<QFilter> getPermissionQFilter(String entityId, long userId, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "15", "cadm", entityId, permItemId);
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        return filters;
    }
}
