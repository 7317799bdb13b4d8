/*
 * What the resume init task knows of one cadre before it fills the resume: the employee, the
 * cadre category and post status taken from the tenure records, and the time of the run.
 */
package kd.tdc.cadm.common.bo;

import java.util.Date;

public class CadreResumeBo {

    private Long employeeId;
    private Long cadreId;
    private String tenureStatus;
    private Date now;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getCadreId() {
        return cadreId;
    }

    public void setCadreId(Long cadreId) {
        this.cadreId = cadreId;
    }

    public String getTenureStatus() {
        return tenureStatus;
    }

    public void setTenureStatus(String tenureStatus) {
        this.tenureStatus = tenureStatus;
    }

    public Date getNow() {
        return now;
    }

    public void setNow(Date now) {
        this.now = now;
    }
}
