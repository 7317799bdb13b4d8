/*
 * The review status (reviewstatus) of a review bill: not triggered yet, to be reviewed, in review,
 * results submitted, deleted; with the names and the kind of status each one is for the bill
 * header. A review can be launched only while the bill is to be reviewed or in review.
 */
package kd.tdc.cadm.common.enums.nominate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.cadm.common.enums.StatusTypeEnum;

public enum ReviewStatusEnum {

    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    BE_REVIEW("1", "待评议", StatusTypeEnum.UNDERWAY),
    IN_REVIEW("2", "评议中", StatusTypeEnum.UNDERWAY),
    RESULT_SUBMITTED("3", "已提交结果", StatusTypeEnum.COMPLETED),
    DEL("4", "已废弃", StatusTypeEnum.INVALID);

    private final String reviewStatus;
    private final String name;
    private final StatusTypeEnum statusType;

    ReviewStatusEnum(String reviewStatus, String name, StatusTypeEnum statusType) {
        this.reviewStatus = reviewStatus;
        this.name = name;
        this.statusType = statusType;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ReviewStatusEnum_" + reviewStatus, "tdc-cadm-common");
    }

    public String getStatusType() {
        return statusType.name();
    }

    /** The status with the value, or null. */
    public static ReviewStatusEnum getEnumByStatus(String reviewStatus) {
        return Arrays.stream(values()).filter(e -> e.reviewStatus.equals(reviewStatus)).findFirst().orElse(null);
    }

    /** Whether a review can be launched on a bill in this status. */
    public static boolean canReview(String reviewStatus) {
        return BE_REVIEW.reviewStatus.equals(reviewStatus) || IN_REVIEW.reviewStatus.equals(reviewStatus);
    }
}
