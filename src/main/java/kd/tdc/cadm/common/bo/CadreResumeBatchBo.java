/*
 * The personnel data of one employee that the resume init task writes into a resume not saved by a
 * user: base info, positions, region, education, earlier work, titles, languages, skills, family
 * and the ID number. Built with its builder, whose setters carry the field names.
 */
package kd.tdc.cadm.common.bo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Only the nested builder can create an instance, because the constructor is private. The builder
 * writes straight into the fields and returns itself, so calls can be chained in any order. A
 * field that is never set stays null, and each getter then returns null. No map or list is copied:
 * the getters hand back the references the builder received, so later changes a caller makes to
 * those collections are visible through this object.
 */
public class CadreResumeBatchBo {

    private DynamicObject resume;

    private Map<String, Object> personBaseMap;

    /**
     * Each Long key maps to a list of row maps. The map is stored and returned as given, so edits
     * made through getEmpPosMap change the map this object holds.
     */
    private Map<Long, List<Map<String, Object>>> empPosMap;

    private Map<String, Object> reginInfo;

    private List<Map<String, Object>> educationInfoList;

    private List<Map<String, Object>> preWorkExpList;

    private List<Map<String, Object>> titleInfoList;

    private List<Map<String, Object>> langList;

    private List<Map<String, Object>> skillList;

    private List<Map<String, Object>> familyList;

    private String idNumber;

    /**
     * Keeping the constructor private means callers cannot get an empty instance except through
     * CadreResumeBatchBoBuilder.
     */
    private CadreResumeBatchBo() {
    }

    public DynamicObject getResume() {
        return resume;
    }

    public Map<String, Object> getPersonBaseMap() {
        return personBaseMap;
    }

    public Map<Long, List<Map<String, Object>>> getEmpPosMap() {
        return empPosMap;
    }

    public Map<String, Object> getReginInfo() {
        return reginInfo;
    }

    public List<Map<String, Object>> getEducationInfoList() {
        return educationInfoList;
    }

    public List<Map<String, Object>> getPreWorkExpList() {
        return preWorkExpList;
    }

    public List<Map<String, Object>> getTitleInfoList() {
        return titleInfoList;
    }

    public List<Map<String, Object>> getLangList() {
        return langList;
    }

    public List<Map<String, Object>> getSkillList() {
        return skillList;
    }

    public List<Map<String, Object>> getFamilyList() {
        return familyList;
    }

    public String getIdNumber() {
        return idNumber;
    }

    /**
     * Builds a CadreResumeBatchBo field by field.
     */
    public static class CadreResumeBatchBoBuilder {

        /**
         * The builder creates its single instance when it is constructed, and every setter writes
         * into that same instance.
         */
        private final CadreResumeBatchBo bo = new CadreResumeBatchBo();

        public CadreResumeBatchBoBuilder Resume(DynamicObject resume) {
            bo.resume = resume;
            return this;
        }

        public CadreResumeBatchBoBuilder PersonBaseMap(Map<String, Object> personBaseMap) {
            bo.personBaseMap = personBaseMap;
            return this;
        }

        public CadreResumeBatchBoBuilder EmpPosMap(Map<Long, List<Map<String, Object>>> empPosMap) {
            bo.empPosMap = empPosMap;
            return this;
        }

        public CadreResumeBatchBoBuilder ReginInfo(Map<String, Object> reginInfo) {
            bo.reginInfo = reginInfo;
            return this;
        }

        public CadreResumeBatchBoBuilder EducationInfoList(List<Map<String, Object>> educationInfoList) {
            bo.educationInfoList = educationInfoList;
            return this;
        }

        public CadreResumeBatchBoBuilder PreWorkExpList(List<Map<String, Object>> preWorkExpList) {
            bo.preWorkExpList = preWorkExpList;
            return this;
        }

        public CadreResumeBatchBoBuilder TitleInfoList(List<Map<String, Object>> titleInfoList) {
            bo.titleInfoList = titleInfoList;
            return this;
        }

        public CadreResumeBatchBoBuilder LangList(List<Map<String, Object>> langList) {
            bo.langList = langList;
            return this;
        }

        public CadreResumeBatchBoBuilder SkillList(List<Map<String, Object>> skillList) {
            bo.skillList = skillList;
            return this;
        }

        public CadreResumeBatchBoBuilder FamilyList(List<Map<String, Object>> familyList) {
            bo.familyList = familyList;
            return this;
        }

        /**
         * This is the only way to set idNumber, and callers must use the method name exactly as it
         * is written, IdNUmber.
         */
        public CadreResumeBatchBoBuilder IdNUmber(String idNumber) {
            bo.idNumber = idNumber;
            return this;
        }

        /**
         * The held instance is returned, not a copy. Calling build a second time returns the same
         * object, and a setter called after build still changes the object already returned.
         */
        public CadreResumeBatchBo build() {
            return bo;
        }
    }
}
