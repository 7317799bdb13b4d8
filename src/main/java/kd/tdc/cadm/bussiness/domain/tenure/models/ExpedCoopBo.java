/*
 * 转正考察协作：one coop bill of a confirmation inspection, as the inspection pages show it: its item
 * group, result, comment, time used, exam items and status, and who handled it when.
 */
package kd.tdc.cadm.bussiness.domain.tenure.models;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Unlike ExamCoopBo, comment and status are fixed at construction here and there is no urge flag;
 * only the handle time and handler can be set later.
 */
public class ExpedCoopBo {

    private final Long coopId;
    private final String itemGroupName;
    private final String coopResult;
    private final String coopComment;
    private final BigDecimal timeUsed;
    /**
     * Stored and returned as the same list object, so changes made to it or to its items after
     * construction are seen through this bean.
     */
    private final List<ExamItemBo> examItemBoList;
    private final String coopStatus;
    private Date handleTime;
    private Long handlerId;

    /**
     * No argument is checked, so any value passed as null comes back as null from its getter.
     */
    public ExpedCoopBo(Long coopId, String itemGroupName, String coopResult, String coopComment, BigDecimal timeUsed,
                       List<ExamItemBo> examItemBoList, String coopStatus) {
        this.coopId = coopId;
        this.itemGroupName = itemGroupName;
        this.coopResult = coopResult;
        this.coopComment = coopComment;
        this.timeUsed = timeUsed;
        this.examItemBoList = examItemBoList;
        this.coopStatus = coopStatus;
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

    public String getCoopComment() {
        return coopComment;
    }

    public BigDecimal getTimeUsed() {
        return timeUsed;
    }

    public List<ExamItemBo> getExamItemBoList() {
        return examItemBoList;
    }

    public String getCoopStatus() {
        return coopStatus;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public Long getHandlerId() {
        return handlerId;
    }

    /**
     * Takes a primitive long, so a handler set here is never null, while getHandlerId returns null
     * until this setter is called.
     */
    public void setHandlerId(long handlerId) {
        this.handlerId = handlerId;
    }
}
