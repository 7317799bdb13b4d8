/*
 * Stand-in for the host platform's org service: orgs are rows of bos_org in the store.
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

    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        DynamicObject org = Store.get().row("bos_org", param.getId());
        if (org == null) {
            return null;
        }
        Map<String, Object> node = new HashMap<>(org.values());
        node.put("id", org.getPkValue());
        return node;
    }
}
