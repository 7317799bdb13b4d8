/*
 * One card of the workbench to-do list: the bill to open (its id and form id), the person it is
 * about, the activity name shown in the title, its create time and its latest finish time
 * (deadline). A nomination card also holds the candidate's employee id.
 */
package kd.tdc.cadm.formplugin.web.workbench.pojo;

import java.util.Date;

public class TodoCard {

    private Long billId;
    private Long empId;
    private String username;
    private String activityId;
    private String activityName;
    private Date createTime;
    private Date latestFinishTime;

    public TodoCard() {
    }

    public TodoCard(Long billId, String username, String activityId, String activityName, Date createTime,
                    Date latestFinishTime) {
        this.billId = billId;
        this.username = username;
        this.activityId = activityId;
        this.activityName = activityName;
        this.createTime = createTime;
        this.latestFinishTime = latestFinishTime;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLatestFinishTime() {
        return latestFinishTime;
    }

    public void setLatestFinishTime(Date latestFinishTime) {
        this.latestFinishTime = latestFinishTime;
    }
}
