/*
 * One person of an appointment/dismissal notice: who they are (name, number, gender, birth,
 * nation, education, politics), where they are now, and what they are appointed to or dismissed
 * from.
 */
package kd.tdc.cadm.common.bo;

public class CommissionPersonBo {

    private Long empId;
    private String personName;
    private String number;
    private String personGender;
    private String birthDay;
    private String nation;
    private String highLeve;
    private String politic;
    private String currentDept;
    private String currentPosition;
    private String commissionDeptName;
    private String commissionPositionName;
    private String preventDeptName;
    private String preventPositionName;
    private String preventPositionId;
    private int planNum;
    private String planUnit;

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPersonGender() {
        return personGender;
    }

    public void setPersonGender(String personGender) {
        this.personGender = personGender;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getHighLeve() {
        return highLeve;
    }

    public void setHighLeve(String highLeve) {
        this.highLeve = highLeve;
    }

    public String getPolitic() {
        return politic;
    }

    public void setPolitic(String politic) {
        this.politic = politic;
    }

    public String getCurrentDept() {
        return currentDept;
    }

    public void setCurrentDept(String currentDept) {
        this.currentDept = currentDept;
    }

    public String getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(String currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getCommissionDeptName() {
        return commissionDeptName;
    }

    public void setCommissionDeptName(String commissionDeptName) {
        this.commissionDeptName = commissionDeptName;
    }

    public String getCommissionPositionName() {
        return commissionPositionName;
    }

    public void setCommissionPositionName(String commissionPositionName) {
        this.commissionPositionName = commissionPositionName;
    }

    public String getPreventDeptName() {
        return preventDeptName;
    }

    public void setPreventDeptName(String preventDeptName) {
        this.preventDeptName = preventDeptName;
    }

    public String getPreventPositionName() {
        return preventPositionName;
    }

    public void setPreventPositionName(String preventPositionName) {
        this.preventPositionName = preventPositionName;
    }

    public String getPreventPositionId() {
        return preventPositionId;
    }

    public int getPlanNum() {
        return planNum;
    }

    public void setPlanNum(int planNum) {
        this.planNum = planNum;
    }

    public String getPlanUnit() {
        return planUnit;
    }

    public void setPlanUnit(String planUnit) {
        this.planUnit = planUnit;
    }
}
