/*
 * Small replacement of the sibling app's position-org relation service: relations are rows of
 * hrpi_empposorgrel in the store (employee, position, job, adminorg, company, postype, isprimary,
 * isdeleted).
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmpPosOrgRelService {

    String ENTITY = "hrpi_empposorgrel";

    static IEmpPosOrgRelService getInstance() {
        return new IEmpPosOrgRelService() {
        };
    }

    /** The current primary relation of each employee, by employee id. */
    default Map<Long, DynamicObject> getAssignmentIsPrimary(String selectFields, List<Long> employeeIds) {
        Map<Long, DynamicObject> primary = new HashMap<>();
        Store.get().query(ENTITY, new QFilter[]{new QFilter("employee", "in", employeeIds),
            new QFilter("isprimary", "=", Boolean.TRUE), new QFilter("isdeleted", "!=", Boolean.TRUE)}, null)
            .forEach(rel -> primary.putIfAbsent(rel.getLong("employee.id"), rel));
        return primary;
    }

    default DynamicObject[] customFilterQuery(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY).query(selectFields, filters, null);
    }
}
