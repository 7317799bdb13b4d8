/*
 * Stand-in for the host platform's org service: orgs are bos_org rows of the store.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.stub.Store;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The org the parameter names as a tree node (id, name), or null. */
    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        DynamicObject org = Store.get().load("bos_org", param.getId());
        if (org == null) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        node.put("id", org.getPkValue());
        node.put("name", org.getString("name"));
        return node;
    }
}
