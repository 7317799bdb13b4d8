/*
 * 考察协作：one cooperation bill of an examine bill as the overview shows it: its item group, result,
 * comment, status, time used, whether it can be urged, its handler and its exam items.
 */
package kd.tdc.cadm.bussiness.domain.tenure.models;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ExamCoopBo {

    private final Long coopId;
    private final String itemGroupName;
    private final String coopResult;
    private final BigDecimal timeUsed;
    private final Boolean canUrge;
    /**
     * The list is stored and returned as the same object, so items added to it, or scores set on
     * its ExamItemBo entries after construction, show through this bean as well.
     */
    private final List<ExamItemBo> examItemBoList;
    private String coopComment;
    private String coopStatus;
    private Long handlerId;
    private Date handleTime;

    /**
     * Takes no comment, status, handler or handle time; those stay null until their setters run.
     * No argument is checked, so any value passed as null comes back as null from its getter.
     */
    public ExamCoopBo(Long coopId, String itemGroupName, String coopResult, BigDecimal timeUsed, Boolean canUrge,
                      List<ExamItemBo> examItemBoList) {
        this.coopId = coopId;
        this.itemGroupName = itemGroupName;
        this.coopResult = coopResult;
        this.timeUsed = timeUsed;
        this.canUrge = canUrge;
        this.examItemBoList = examItemBoList;
    }

    public Long getCoopId() {
        return coopId;
    }

    public String getItemGroupName() {
        return itemGroupName;
    }

    public String getCoopResult() {
        return coopResult;
    }

    public BigDecimal getTimeUsed() {
        return timeUsed;
    }

    /**
     * Boxed, so a caller that unboxes it must allow for null when the constructor was given null.
     */
    public Boolean getCanUrge() {
        return canUrge;
    }

    public List<ExamItemBo> getExamItemBoList() {
        return examItemBoList;
    }

    public String getCoopComment() {
        return coopComment;
    }

    /**
     * Comment, status, handler and handle time are the only values that can change after
     * construction; all other fields are final.
     */
    public void setCoopComment(String coopComment) {
        this.coopComment = coopComment;
    }

    public String getCoopStatus() {
        return coopStatus;
    }

    public void setCoopStatus(String coopStatus) {
        this.coopStatus = coopStatus;
    }

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }
}
