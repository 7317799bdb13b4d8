/*
 * Stand-in for the host platform's application parameters: rows of bos_appparam in the store
 * (appid, viewtype, org, name, value).
 */
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("viewtype", "=", param.getViewType())
            .and("org", "=", param.getOrgId()).and("name", "=", name);
        return Store.get().query("bos_appparam", new QFilter[]{filter}, null).stream().findFirst()
            .map(row -> valueOf(row.get("value"))).orElse(null);
    }

    /** A multi-basedata parameter comes as a list of {fbasedataid: {id: ...}} maps, as the host gives it. */
    private static Object valueOf(Object value) {
        if (!(value instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
            return value;
        }
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
            java.util.Map<String, Object> id = new java.util.HashMap<>();
            id.put("id", row.getLong("fbasedataid"));
            list.add(new java.util.HashMap<>(java.util.Collections.singletonMap("fbasedataid", id)));
        }
        return list;
    }
}
