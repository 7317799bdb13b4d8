/*
 * The review status (reviewstatus) of a review bill: not triggered yet, to be reviewed, in review,
 * results submitted, deleted. A review can be launched only while the bill is to be reviewed or in
 * review.
 */
package kd.tdc.cadm.common.enums.nominate;

public enum ReviewStatusEnum {

    NOT_TRIGGER("0"),
    BE_REVIEW("1"),
    IN_REVIEW("2"),
    RESULT_SUBMITTED("3"),
    DEL("4");

    private final String reviewStatus;

    ReviewStatusEnum(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    /** Whether a review can be launched on a bill in this status. */
    public static boolean canReview(String reviewStatus) {
        return BE_REVIEW.reviewStatus.equals(reviewStatus) || IN_REVIEW.reviewStatus.equals(reviewStatus);
    }
}
