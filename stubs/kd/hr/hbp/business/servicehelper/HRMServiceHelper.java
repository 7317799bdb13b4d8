/*
 * Stand-in for the HR platform's call into another HR micro-service. The one service the project
 * calls, the label service (hrcs IHRCSLabelService.getLabelBySceneIdAndBizObjId), answers from
 * hrcs_labelobject rows in the store (sceneid, bizobjid, labelvaluename); any other call gets a
 * "404" answer.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Map<String, Object> result = new HashMap<>();
        if (!"hrcs".equals(app) || !"IHRCSLabelService".equals(service)
            || !"getLabelBySceneIdAndBizObjId".equals(method)) {
            result.put("responseCode", "404");
            return result;
        }
        Map<String, Object> param = (Map<String, Object>) args[0];
        QFilter filter = new QFilter("sceneid", "=", param.get("sceneId")).and("bizobjid", "=", param.get("id"));
        List<Map<String, Object>> labels = new ArrayList<>();
        for (DynamicObject row : Store.get().query("hrcs_labelobject", new QFilter[]{filter}, null)) {
            labels.add(new HashMap<>(Map.of("labelValueName", row.getString("labelvaluename"))));
        }
        Map<String, Object> item = new HashMap<>();
        item.put("labels", labels);
        List<Map<String, Object>> resultList = new ArrayList<>();
        resultList.add(item);
        result.put("responseCode", "200");
        result.put("resultList", resultList);
        return result;
    }
}
