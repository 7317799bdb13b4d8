/*
 * Reads and writes cadre resumes (cadm_resume): by id or employee, new resumes and their emptied
 * entries for a refill, the resumes whose management-post service length the nightly task
 * recomputes, and batch saves.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.enums.resume.CadreResumeStatusEnum;

public class CadreResumeApplicationService {

    private static final HRBaseServiceHelper RESUME_HELPER = new HRBaseServiceHelper("cadm_resume");

    /** The resumes with the given ids. */
    public DynamicObject[] queryBills(String fields, List<Object> pkIds) {
        return RESUME_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /** The resumes of the given employees. */
    public DynamicObject[] queryByEmpIds(List<Long> employeeIds) {
        return RESUME_HELPER.query("id,employee,usersaved,sysupdatetime", new QFilter[]{new QFilter("employee", "in", employeeIds)});
    }

    /** A new, unsaved resume. */
    public DynamicObject newDynamic() {
        return RESUME_HELPER.generateEmptyDynamicObject();
    }

    /** The resume's learning entry, emptied for a refill. */
    public DynamicObjectCollection newEducationEntry(DynamicObject resume) {
        return emptyEntry(resume, "learnentryentity");
    }

    /** The resume's work entry, emptied for a refill. */
    public DynamicObjectCollection newWorkEntry(DynamicObject resume) {
        return emptyEntry(resume, "workentryentity");
    }

    /** The resume's family entry, emptied for a refill. */
    public DynamicObjectCollection newFamilyEntry(DynamicObject resume) {
        return emptyEntry(resume, "familyentryentity");
    }

    /** The named entry (or multi-basedata field) of the resume, emptied. */
    public DynamicObjectCollection emptyEntry(DynamicObject resume, String entryName) {
        DynamicObjectCollection entry = resume.getDynamicObjectCollection(entryName);
        entry.clear();
        return entry;
    }

    /** Saves the resumes the init task filled. */
    public void batchSave(DynamicObject[] resumes) {
        RESUME_HELPER.save(resumes);
    }

    /**
     * The resumes whose management-post service length goes on growing: those of cadres still in
     * post.
     */
    public DynamicObject[] getNeedUpdateManagerLenData() {
        return RESUME_HELPER.query("id,employee,usersaved,manpostservicelen",
            new QFilter[]{new QFilter("poststatus", "=", CadreResumeStatusEnum.IN_WORK.getNumber())});
    }

    /** Saves the resumes as they are. */
    public void commonBatchSave(DynamicObject[] resumes) {
        RESUME_HELPER.save(resumes);
    }
}
