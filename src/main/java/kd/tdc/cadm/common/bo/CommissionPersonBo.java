/*
 * One person of an appointment notice: name, the post appointed to and the post left, current
 * post, and the planned term.
 */
package kd.tdc.cadm.common.bo;

import java.io.Serializable;

/**
 * Holds the fields of one person on an appointment notice as a mutable bean, with a plain getter
 * and setter per field and no checks or conversion. String fields read null until they are set,
 * and the primitive empId and planNum read 0. The class implements Serializable and fixes
 * serialVersionUID, so its instances can go through Java serialization, and a changed class still
 * reads older serialized forms as far as Java's compatible-change rules allow.
 */
public class CommissionPersonBo implements Serializable {

    /**
     * The UID is fixed rather than computed from the class. Adding a field therefore keeps older
     * serialized instances readable, and the new field takes its default value when such an
     * instance is read.
     */
    private static final long serialVersionUID = 1L;

    private String personName;
    private String commissionDeptName;
    private String commissionPositionName;
    private String preventDeptName;
    private String preventPositionName;
    private String currentDept;
    private String currentPosition;
    /**
     * empId is a primitive long, so it cannot hold null. An employee that was never set reads as
     * 0, not as absent.
     */
    private long empId;
    /**
     * planNum is an int and reads 0 when no term is set. It is meant to be read together with
     * planUnit, which is kept as free text.
     */
    private int planNum;
    private String planUnit;
    private String number;
    private String personGender;
    private String birthDay;
    private String nation;
    private String highLeve;
    private String politic;
    /**
     * This id is a String, unlike the long empId. Whatever text the caller passes is stored and
     * returned unchanged.
     */
    private String preventPositionId;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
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

    public long getEmpId() {
        return empId;
    }

    public void setEmpId(long empId) {
        this.empId = empId;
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

    public String getPreventPositionId() {
        return preventPositionId;
    }

    public void setPreventPositionId(String preventPositionId) {
        this.preventPositionId = preventPositionId;
    }
}
