/*
 * The outcome of recording appoint/remove relations: the bills whose relation could not be
 * recorded, and the effect status those bills go back to.
 */
package kd.tdc.cadm.common.bo;

import java.util.HashSet;
import java.util.Set;

public class AppointRemoveRelResultBo {

    private final Set<Long> failBillIds = new HashSet<>();
    private String appointTypeStatus;

    public Set<Long> getFailBillIds() {
        return failBillIds;
    }

    public String getAppointTypeStatus() {
        return appointTypeStatus;
    }

    public void setAppointTypeStatus(String appointTypeStatus) {
        this.appointTypeStatus = appointTypeStatus;
    }
}
