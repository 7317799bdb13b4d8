/*
 * 考察项：one exam item of a cooperation bill, with its remark and the score given to it.
 */
package kd.tdc.cadm.bussiness.domain.tenure.models;

import java.math.BigDecimal;

/**
 * Id, name and remark are fixed at construction. Only the score can change afterwards, and a new
 * score lands on the same item object that a coop bean's list holds.
 */
public class ExamItemBo {

    private final String examItemId;
    private final String examItemName;
    private final String itemRemark;
    private BigDecimal score;

    public ExamItemBo(String examItemId, String examItemName, String itemRemark, BigDecimal score) {
        this.examItemId = examItemId;
        this.examItemName = examItemName;
        this.itemRemark = itemRemark;
        this.score = score;
    }

    public String getExamItemId() {
        return examItemId;
    }

    public String getExamItemName() {
        return examItemName;
    }

    public String getItemRemark() {
        return itemRemark;
    }

    /**
     * Null when none was given; no default of zero is applied.
     */
    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
