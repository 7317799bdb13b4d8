/*
 * One match item of a brew candidate against the brewed position or job: the bill, the candidate
 * and his current position and job, the matched position or job, the item, its result, and the
 * person's value and the requirement texts. Ids are 0 when not set. It travels Base64-serialized
 * between the brew forms.
 */
package kd.tdc.cadm.bussiness.domain.nominate.models;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class BrewMatchBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Match results: fit or unfit; any other value means not judged yet. */
    public enum MatchCode {
        /** 匹配 */
        FIT("10"),
        /** 不匹配 */
        UNFIT("20");

        private final String matchCode;

        MatchCode(String matchCode) {
            this.matchCode = matchCode;
        }

        public String getMatchCode() {
            return matchCode;
        }
    }

    private long brewBillId;
    private long candEmployeeId;
    private long personPositionId;
    private long personJobId;
    private long matchPositionId;
    private long matchJobId;
    private String matchItemNumber;
    private String matchResult;
    private LocaleString personInfo;
    private LocaleString positionReq;
    private LocaleString jobReq;

    public long getBrewBillId() {
        return brewBillId;
    }

    public void setBrewBillId(Long brewBillId) {
        this.brewBillId = brewBillId == null ? 0L : brewBillId;
    }

    public long getCandEmployeeId() {
        return candEmployeeId;
    }

    public void setCandEmployeeId(long candEmployeeId) {
        this.candEmployeeId = candEmployeeId;
    }

    public long getPersonPositionId() {
        return personPositionId;
    }

    public void setPersonPositionId(long personPositionId) {
        this.personPositionId = personPositionId;
    }

    public long getPersonJobId() {
        return personJobId;
    }

    public void setPersonJobId(long personJobId) {
        this.personJobId = personJobId;
    }

    public long getMatchPositionId() {
        return matchPositionId;
    }

    public void setMatchPositionId(long matchPositionId) {
        this.matchPositionId = matchPositionId;
    }

    public long getMatchJobId() {
        return matchJobId;
    }

    public void setMatchJobId(long matchJobId) {
        this.matchJobId = matchJobId;
    }

    public String getMatchItemNumber() {
        return matchItemNumber;
    }

    public void setMatchItemNumber(String matchItemNumber) {
        this.matchItemNumber = matchItemNumber;
    }

    public String getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }

    public LocaleString getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(LocaleString personInfo) {
        this.personInfo = personInfo;
    }

    public LocaleString getPositionReq() {
        return positionReq;
    }

    public void setPositionReq(LocaleString positionReq) {
        this.positionReq = positionReq;
    }

    public LocaleString getJobReq() {
        return jobReq;
    }

    public void setJobReq(LocaleString jobReq) {
        this.jobReq = jobReq;
    }
}
