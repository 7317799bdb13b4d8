/*
 * Small replacement of the sibling app's business org service: orgs are rows of bos_org in the
 * store; the root org is the one without a parent.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.org;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public interface IBizOrgUnitService {

    static IBizOrgUnitService getInstance() {
        return new IBizOrgUnitService() {
        };
    }

    default long getRootOrgId() {
        return Store.get().query("bos_org", new QFilter[]{QFilter.isNull("parent")}, "id").stream().findFirst()
            .map(row -> row.getLong("id")).orElse(0L);
    }
}
