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
            .map(row -> row.get("value")).orElse(null);
    }
}
