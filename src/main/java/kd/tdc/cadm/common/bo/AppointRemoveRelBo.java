/*
 * What an appoint/remove relation is recorded for: one bill by id with its employee, or a list of
 * nomination bills that took effect.
 */
package kd.tdc.cadm.common.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AppointRemoveRelBo {

    private final Long nominateBillId;
    private final Long employeeId;
    private final List<DynamicObject> nominateBills;

    public AppointRemoveRelBo(Long nominateBillId, Long employeeId, List<DynamicObject> nominateBills) {
        this.nominateBillId = nominateBillId;
        this.employeeId = employeeId;
        this.nominateBills = nominateBills;
    }

    public Long getNominateBillId() {
        return nominateBillId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public List<DynamicObject> getNominateBills() {
        return nominateBills;
    }
}
