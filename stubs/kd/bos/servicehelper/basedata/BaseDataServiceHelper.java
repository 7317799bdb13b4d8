/*
 * Stand-in for the host platform's base data service: the control rule of a base data entity is
 * plain here, a row is usable by the org named in its "useorg" field.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }
}
