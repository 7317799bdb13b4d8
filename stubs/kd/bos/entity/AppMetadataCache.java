/*
 * Stand-in for the host platform's application metadata: apps are rows of bos_devportal_bizapp in
 * the store (id, number); an app without a row has its number as id.
 */
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return Store.get().query("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)}, null)
            .stream().findFirst().map(row -> new AppInfo(row.getString("id"), appNumber))
            .orElse(new AppInfo(appNumber, appNumber));
    }
}
