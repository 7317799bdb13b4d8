/*
 * Builds or refreshes one cadre resume record per employee from the original tenure records. All
 * tenure rows are grouped by employee, and each employee gets a cadre category and a post status.
 * The employees are split into chunks of 5000 that run on a shared pool; each chunk loads existing
 * resumes, creates the missing ones and fills both kinds from personnel data through
 * batchTaskDeal, setBaseInfo and setUnSaveInfo. The main thread waits for every chunk, gathers the
 * filled records and saves them in slices of 2000. Resumes flagged usersaved keep their detail
 * fields; only base fields, category and status are rewritten for them.
 */
package kd.tdc.cadm.formplugin.web.task.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.common.bo.CadreResumeBatchBo;
import kd.tdc.cadm.common.bo.CadreResumeBo;
import kd.tdc.cadm.common.enums.resume.CadreResumeStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * Runs as a schedule task, and every run reads the full set of original tenure rows again, so each
 * run refreshes all resumes rather than only changed ones.
 */
public class CadreResumeInitTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CadreResumeInitTask.class);

    /**
     * Static, so one pool serves all runs of this task; each chunk of employees becomes one job
     * submitted to it.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("CadreResumeInitPool", 10, 20);

    /**
     * Chunk size for the parallel work: 12001 employees give (12001 + 4999) / 5000 = 3 jobs of
     * 5000, 5000 and 2001 employees.
     */
    private static final int MAX_EXECUTE_SIZE = 5000;

    /**
     * Slice size for saving: 4500 filled records give (4500 + 1999) / 2000 = 3 batchSave calls of
     * 2000, 2000 and 500 records.
     */
    private static final int MAX_SAVE_SIZE = 2000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        initCadreResumeInfo();
    }

    /**
     * 初始化干部简历信息，将原始任免表的干部信息保存到干部简历
     */
    public void initCadreResumeInfo() {
        TenureApplicationService TENURE_APPLICATION_SERVICE = new TenureApplicationService();
        CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();
        // With no original tenure rows the method returns at once, so no job is submitted and
        // nothing is saved.
        DynamicObject[] dynamicObjects = TENURE_APPLICATION_SERVICE.queryAllOriginalTenure();
        if(null == dynamicObjects || dynamicObjects.length == 0){
            LOG.info("not tenure to execute CadreResumeInitTask");
            return;
        }
        // Rows without an employee group under key 0 and are skipped in the loop below; the map is
        // unordered, so the order of employees in personBoList is not defined.
        Map<Long, List<DynamicObject>> map = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("employee.id")));
        Date now = new Date();
        List<CadreResumeBo> personBoList = Lists.newArrayList();
        map.forEach((personId, dynamicObjectList) -> {
            // The first row's employee id always equals the group key, because grouping used the
            // same field, so the two zero checks reject the same case.
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            long employeeId = dynamicObject.getLong("employee.id");
            if(0 == personId || 0 == employeeId){
                return;
            }
            // The category is taken from the newest relevant tenure row, and the status from all
            // rows of the employee together.
            long cadreId = getCadreType(dynamicObjectList);
            CadreResumeBo bo = new CadreResumeBo();
            bo.setEmployeeId(employeeId);
            bo.setCadreId(cadreId);
            bo.setTenureStatus(getPostStatus(dynamicObjectList));
            // One timestamp is shared by every resume of this run, so all records touched get the
            // same sysupdatetime.
            bo.setNow(now);
            personBoList.add(bo);
        });
        // 超过5000条时分批次提交
        List<Future<List<DynamicObject>>> futureList = Lists.newArrayList();
        int size = personBoList.size();
        // Exactly 5000 employees still go to the else branch and run as a single job; only larger
        // lists are cut.
        if(size > MAX_EXECUTE_SIZE){
            int num = (size + MAX_EXECUTE_SIZE - 1) / MAX_EXECUTE_SIZE;
            for(int i = 0; i < num; i++){
                int fromIndex = i * MAX_EXECUTE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_EXECUTE_SIZE, size);
                // subList gives views of personBoList; the list is not changed after this point,
                // so the views stay valid while the jobs read them.
                List<CadreResumeBo> cadreResumeBos = personBoList.subList(fromIndex, toIndex);
                futureList.add(batchInit(cadreResumeBos));
            }
        } else {
            futureList.add(batchInit(personBoList));
        }
        // Futures are drained one after another on this thread, so records end up in the order the
        // chunks were submitted.
        List<DynamicObject> resultList = Lists.newCopyOnWriteArrayList();
        futureList.forEach(listFuture -> {
            try {
                // dealFuture blocks until the chunk finishes; a failed chunk surfaces here, is
                // logged and rethrown, which ends the task before any save, so results of finished
                // chunks are not saved either.
                dealFuture(listFuture, resultList);
            } catch (Exception e) {
                LOG.error("future result get error ", e);
                throw new KDBizException(e.getMessage());
            }
        });
        int len = resultList.size();
        // An empty result still reaches the else branch and calls batchSave with an empty array.
        if(len > MAX_SAVE_SIZE){
            int num = (len + MAX_SAVE_SIZE - 1) / MAX_SAVE_SIZE;
            for(int i = 0; i < num; i++){
                int fromIndex = i * MAX_SAVE_SIZE;
                int toIndex = Math.min((i + 1) * MAX_SAVE_SIZE, len);
                List<DynamicObject> newList = resultList.subList(fromIndex, toIndex);
                // Each slice is a separate batchSave call, so records of earlier slices have
                // already been handed to batchSave when a later one fails.
                CADRE_RESUME_APPLICATION_SERVICE.batchSave(newList.toArray(new DynamicObject[0]));
            }
        } else {
            CADRE_RESUME_APPLICATION_SERVICE.batchSave(resultList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sorting returns a new list, so the caller's list keeps its order. Rows are newest createTime
     * first; when the employee is in work, leave rows are dropped. Example: row A on leave created
     * in March and row B in work created in January give IN_WORK, the filter keeps only B, and B's
     * cadre category is returned. The filtered list can't be empty, since IN_WORK means at least
     * one row is not on leave; when all rows are on leave, the newest leave row decides.
     */
    private Long getCadreType(List<DynamicObject> dynamicObjectList) {
        //先按时间排序
        dynamicObjectList = dynamicObjectList.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createTime"), Comparator.reverseOrder())).collect(Collectors.toList());
        String postStatus = getPostStatus(dynamicObjectList);
        if (!CadreResumeStatusEnum.LEAVE.getNumber().equals(postStatus)) {
            // 不是离任时，只获取非离任的干部类别数据
            dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> !TenureStatusEnum.LEAVE.getNumber().equals(dynamicObject.getString("tenurestatus"))).collect(Collectors.toList());
        }
        return dynamicObjectList.get(0).getLong("cadrecat.id");
    }

    /**
     * Loops until the future reports done, then get returns the chunk's records or rethrows its
     * failure as ExecutionException; a null or empty result adds nothing.
     */
    private void dealFuture(Future<List<DynamicObject>> listFuture, List<DynamicObject> resultList) throws ExecutionException, InterruptedException {
        while (true) {
            if (listFuture.isDone()) {
                List<DynamicObject> dynamicObjectList = listFuture.get();
                if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                    resultList.addAll(dynamicObjectList);
                }
                break;
            }
        }
    }

    /**
     * Any failure inside the job is logged on the worker thread and rethrown as KDBizException,
     * which Future.get later reports to the waiting thread.
     */
    private Future<List<DynamicObject>> batchInit(List<CadreResumeBo> cadreResumeBos) {
        return THREAD_POOL.submit(() -> {
            try{
                return batchExecuteTask(cadreResumeBos);
            }catch (Exception exception){
                LOG.error("batchExecuteTask error", exception);
                throw new KDBizException(exception.getMessage());
            }
        });
    }

    /**
     * Splits one chunk into employees with and without a resume, stamps time, category and status
     * on every record, then fills personnel data separately for new and existing records. Nothing
     * is saved here; the filled objects are returned to the caller.
     */
    private List<DynamicObject> batchExecuteTask(List<CadreResumeBo> cadreResumeBos) {
        CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();
        // 员工id，任免的干部信息
        Map<Long, CadreResumeBo> empMappingMap = cadreResumeBos.stream().collect(Collectors.toMap(CadreResumeBo::getEmployeeId, bo -> bo, (v1, v2) -> v1));
        List<Long> empIdList = cadreResumeBos.stream().map(CadreResumeBo::getEmployeeId).collect(Collectors.toList());
        DynamicObject[] resumeArrays = CADRE_RESUME_APPLICATION_SERVICE.queryByEmpIds(empIdList);
        Date sysUpdateTime = null;
        List<DynamicObject> resumeList = Lists.newArrayList();
        //保存的新增列表
        List<DynamicObject> addResumeList = Lists.newArrayList();
        //修改的列表
        List<DynamicObject> updateResumeList = Lists.newArrayList();
        //筛选新增和修改
        if(resumeArrays!=null && resumeArrays.length > 0){
            // Existing resumes are grouped by employee, and key 0 is removed so resumes without an
            // employee are never matched.
            Map<Long, List<DynamicObject>> resumePersonMapping = Arrays.stream(resumeArrays).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("employee.id")));
            resumePersonMapping.remove(0L);
            cadreResumeBos.forEach(bo -> {
                Long employeeId = bo.getEmployeeId();
                if(employeeId == null || employeeId == 0){
                    return;
                }
                // An employee with no resume gets a new object; with one or more resumes only the
                // first returned one is updated.
                List<DynamicObject> dynamicObjectList = resumePersonMapping.get(employeeId);
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    DynamicObject newObj = returnAddDynamic(bo);
                    if (null != newObj) {
                        addResumeList.add(newObj);
                    }
                } else {
                    DynamicObject dynamicObject = dynamicObjectList.get(0);
                    updateResumeList.add(dynamicObject);
                }
            });
            // The oldest sysupdatetime of the updated resumes becomes the lower bound on modifytime
            // for the job relations of updated employees; when one is missing, no bound applies.
            sysUpdateTime = updateResumeList.stream().anyMatch(r -> r.getDate("sysupdatetime") == null) ? null
                    : updateResumeList.stream().map(r -> r.getDate("sysupdatetime")).min(Comparator.naturalOrder()).orElse(null);
        }else {
            // When no resume exists for anyone in the chunk, every employee gets a new object.
            cadreResumeBos.forEach(bo -> addResumeList.add(returnAddDynamic(bo)));
        }
        resumeList.addAll(addResumeList);
        resumeList.addAll(updateResumeList);
        // New objects have id 0 and hold the raw employee id set by returnAddDynamic, so they are
        // read via employee; loaded ones carry a referenced object and are read via employee.id.
        resumeList.forEach(dynamicObject -> {
            boolean userSaved = dynamicObject.getBoolean("usersaved");
            long id = dynamicObject.getLong("id");
            long empId;
            if(0 == id){
                empId = dynamicObject.getLong("employee");
            }else {
                empId = dynamicObject.getLong("employee.id");
            }
            if(0 == empId){
                return;
            }
            CadreResumeBo bo = empMappingMap.get(empId);
            // sysupdatetime is stamped on every record; businessupdatetime only on records not
            // flagged usersaved.
            dynamicObject.set("sysupdatetime", bo.getNow());
            if(!userSaved){
                dynamicObject.set("businessupdatetime", bo.getNow());
            }
            Long cadreId = bo.getCadreId();
            String tenureStatus = bo.getTenureStatus();
            // Category and post status are overwritten even on user-saved resumes.
            dynamicObject.set("cadrecategory", cadreId);
            dynamicObject.set("poststatus",tenureStatus);
        });
        // For new resumes the job relation query uses only the employee list, with no time bound.
        if (!CollectionUtils.isEmpty(addResumeList)) {
            List<Long> addEmployeeIdList = addResumeList.stream().map(dynamic -> dynamic.getLong("employee")).collect(Collectors.toList());
            QFilter addQFilter = new QFilter("employee", "in", addEmployeeIdList);
            batchTaskDeal(addResumeList, addEmployeeIdList, addQFilter, null);
        }
        if (!CollectionUtils.isEmpty(updateResumeList)) {
            List<Long> updateEmpIdList = updateResumeList.stream().map(dynamic -> dynamic.getLong("employee.id")).collect(Collectors.toList());
            QFilter updateQFilter = new QFilter("employee", "in", updateEmpIdList);
            // For updated resumes only job relations with modifytime on or after sysUpdateTime are
            // loaded, while commonQFilter, with no time bound, is used for the primary position
            // relations. Example: with sysUpdateTime at noon on a given day, a job relation last
            // modified that morning is not loaded.
            if (null != sysUpdateTime) {
                updateQFilter.and("modifytime", ">=", sysUpdateTime);
            }
            QFilter commonQFilter = new QFilter("employee", "in", updateEmpIdList);
            batchTaskDeal(updateResumeList, updateEmpIdList, updateQFilter, commonQFilter);
        }
        // New records come first, then updated ones; these are the same instances now filled by
        // batchTaskDeal.
        return resumeList;
    }

    /**
     * Loads the person base data, region data and job relations for the given employees, plus the
     * primary position-org relations, which use commonQFilter when given and qFilter otherwise.
     * Position rows are grouped by employee_id. setBaseInfo then runs for every resume and
     * setUnSaveInfo only for those not flagged usersaved.
     */
    private void batchTaskDeal(List<DynamicObject> resumeList, List<Long> addEmployeeIdList, QFilter qFilter, QFilter commonQFilter) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(addEmployeeIdList);
        Map<Long, List<Map<String, Object>>> personBaseMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeResult(null, addEmployeeIdList);
        Map<Long, List<Map<String, Object>>> personReginInfoMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_perregion");
        Map<Long, List<Map<String, Object>>> jobInfoListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, qFilter, "hrpi_empjobrel");
        // Starts as an empty map, so lookups return null instead of failing when no position
        // relations are found.
        Map<Long, List<Map<String, Object>>> empPosMap = new HashMap<>(addEmployeeIdList.size());
        List<Map<String, Object>> employeeEmpPosOrgRel = ExternalDataService.getPrimaryEmpPosOrgRel(null, commonQFilter == null ? qFilter : commonQFilter, null);
        if (!CollectionUtils.isEmpty(employeeEmpPosOrgRel)) {
            // employee_id values are cast to Long, which the Long keys used by later lookups need.
            empPosMap = employeeEmpPosOrgRel.stream().collect(Collectors.groupingBy(eInfo -> (Long) eInfo.get("employee_id")));
        }
        setBaseInfo(resumeList, personBaseMap, personReginInfoMap, empPosMap, jobInfoListMap);
        List<DynamicObject> unUserSavedList = resumeList.stream().filter(dynamicObject -> !dynamicObject.getBoolean("usersaved")).collect(Collectors.toList());
        setUnSaveInfo(unUserSavedList, personBaseMap, empPosMap, personReginInfoMap, employeeFilter);
    }

    /**
     * Runs the seven attachment queries once for the whole list, then builds one
     * CadreResumeBatchBo per resume and passes it to updateUnSaveInfo.
     */
    private void setUnSaveInfo(List<DynamicObject> unUserSavedList, Map<Long, List<Map<String, Object>>> personBaseMap, Map<Long, List<Map<String, Object>>> empPosMap, Map<Long, List<Map<String, Object>>> personReginInfoMap, QFilter employeeFilter) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        // Works on a copy so the condition credentialstype equal to 1010 is not added to
        // employeeFilter, which the following queries reuse.
        QFilter qFilter = employeeFilter.copy().and(new QFilter("credentialstype", "=", 1010L));
        Map<Long, List<Map<String, Object>>> idNumberMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult("credentialstype,number,employee", qFilter, "hrpi_percre");
        Map<Long, List<Map<String, Object>>> preEmpPosListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_preworkexp");
        Map<Long, List<Map<String, Object>>> learnListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_pereduexp");
        Map<Long, List<Map<String, Object>>> titleListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_perprotitle");
        Map<Long, List<Map<String, Object>>> langListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_perlgability");
        Map<Long, List<Map<String, Object>>> skillListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_rsmproskl");
        Map<Long, List<Map<String, Object>>> familyListMap = CADRE_RESUME_COMMON_SERVICE.getEmployeeAttachResult(null, employeeFilter, "hrpi_familymemb");
        unUserSavedList.forEach(resume -> {
            // A loaded resume whose employee reference is null is skipped.
            long id = resume.getLong("id");
            long employeeId;
            if (0 == id) {
                employeeId = resume.getLong("employee");
            } else {
                DynamicObject employeeDy = resume.getDynamicObject("employee");
                if (null == employeeDy) {
                    return;
                }
                employeeId = employeeDy.getLong("id");
            }
            //获取基本信息
            Map<String, Object> personInfo = getInfo(personBaseMap, employeeId);
            Map<String, Object> reginInfo = getInfo(personReginInfoMap, employeeId);
            Map<String, Object> idNumberInfo = getInfo(idNumberMap, employeeId);
            // idNumber is null when the employee has no matching credential row, because getInfo
            // then returns an empty map.
            String idNumber = (String) idNumberInfo.get("number");
            //获取多条记录的信息
            List<Map<String, Object>> titleInfoList = getCurrentPersonMultiInfo(titleListMap, employeeId);
            List<Map<String, Object>> educationInfoList = getCurrentPersonMultiInfo(learnListMap, employeeId);
            List<Map<String, Object>> langInfoList = getCurrentPersonMultiInfo(langListMap, employeeId);
            List<Map<String, Object>> preEmpPosInfoList = getCurrentPersonMultiInfo(preEmpPosListMap, employeeId);
            List<Map<String, Object>> skillInfoList = getCurrentPersonMultiInfo(skillListMap, employeeId);
            List<Map<String, Object>> familyInfoList = getCurrentPersonMultiInfo(familyListMap, employeeId);
            // The position rows are wrapped in a one-key map, because the common service methods
            // take a map plus the person id.
            List<Map<String, Object>> currentEmpPosList = empPosMap.get(employeeId);
            Map<Long, List<Map<String, Object>>> currentEmpPosMap = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(currentEmpPosList)) {
                currentEmpPosMap.put(employeeId, currentEmpPosList);
            }
            CadreResumeBatchBo bo = new CadreResumeBatchBo.CadreResumeBatchBoBuilder().Resume(resume)
                    .PersonBaseMap(personInfo)
                    .EmpPosMap(currentEmpPosMap)
                    .ReginInfo(reginInfo)
                    .EducationInfoList(educationInfoList)
                    .PreWorkExpList(preEmpPosInfoList)
                    .TitleInfoList(titleInfoList)
                    .LangList(langInfoList)
                    .SkillList(skillInfoList)
                    .FamilyList(familyInfoList)
                    .IdNUmber(idNumber).build();
            updateUnSaveInfo(bo, employeeId);
        });
    }

    /**
     * Returns null when the employee has no rows; updateUnSaveInfo checks each list with isEmpty
     * before use.
     */
    private List<Map<String, Object>> getCurrentPersonMultiInfo(Map<Long, List<Map<String, Object>>> map, long personId) {
        return map.get(personId);
    }

    /**
     * Returns the first row for the person, or a new empty map when there is none, so callers
     * never get null.
     */
    private Map<String, Object> getInfo(Map<Long, List<Map<String, Object>>> map, long personId) {
        List<Map<String, Object>> personBaseInfoList = map.get(personId);
        Map<String, Object> result = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(personBaseInfoList)) {
            result = personBaseInfoList.get(0);
        }
        return result;
    }

    /**
     * 对简历进行基本信息设置
     * @param resumeList 原始简历信息
     * @param personBaseMap 人员基本信息
     * @param personReginInfoMap 人员政治面貌等
     * @param empPosMap 工作履历
     * @param jobInfoListMap 岗位字段
     */
    private void setBaseInfo(List<DynamicObject> resumeList, Map<Long, List<Map<String, Object>>> personBaseMap, Map<Long, List<Map<String, Object>>> personReginInfoMap, Map<Long, List<Map<String, Object>>> empPosMap, Map<Long, List<Map<String, Object>>> jobInfoListMap) {
        // For each resume the first base, region and job row of the employee is picked, or an
        // empty map when missing, and handed to updateBaseInfo with the full position map.
        resumeList.forEach(resume -> {
            long id = resume.getLong("id");
            long employeeId;
            if(0 == id){
                employeeId = resume.getLong("employee");
            }else {
                DynamicObject employeeDy = resume.getDynamicObject("employee");
                if(null == employeeDy){
                    return;
                }
                employeeId = employeeDy.getLong("id");
            }
            //获取基本信息
            List<Map<String, Object>> personBaseInfoList = personBaseMap.get(employeeId);
            Map<String, Object> personInfo = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(personBaseInfoList)){
                personInfo = personBaseInfoList.get(0);
            }
            //获取个人区域信息
            List<Map<String, Object>> personReginInfoList = personReginInfoMap.get(employeeId);
            Map<String, Object> perRegion = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(personReginInfoList)){
                perRegion = personReginInfoList.get(0);
            }
            //获取岗位信息
            List<Map<String, Object>> jobInfoList = jobInfoListMap.get(employeeId);
            Map<String, Object> jobInfoMap = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(jobInfoList)){
                jobInfoMap = jobInfoList.get(0);
            }
            updateBaseInfo(resume, personInfo, perRegion, employeeId, jobInfoMap, empPosMap);
        });
    }


    /**
     * Returns null for a missing or zero employee id, which callers in the matching branch drop;
     * creator and modifier are set to 1 on every new record.
     */
    private DynamicObject returnAddDynamic(CadreResumeBo bo){
        CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();
        Long employeeId = bo.getEmployeeId();
        if(employeeId == null || employeeId == 0){
            return null;
        }
        DynamicObject dynamicObject = CADRE_RESUME_APPLICATION_SERVICE.newDynamic();
        dynamicObject.set("employee", employeeId);
        dynamicObject.set("creator", 1);
        dynamicObject.set("modifier", 1);
        return dynamicObject;
    }

    /**
     * Each group of fields is written only when its source map has data, so an empty source leaves
     * the existing values in place. updateRightTable runs first, whatever the other data.
     */
    private void updateBaseInfo(DynamicObject resume, Map<String, Object> personInfo, Map<String, Object> perRegion, Long personId, Map<String, Object> jobInfoMap, Map<Long, List<Map<String, Object>>> empMap) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        CADRE_RESUME_COMMON_SERVICE.updateRightTable(resume, empMap,personId);
        if (null != personInfo && personInfo.size() > 0) {
            resume.set("gender", personInfo.get("gender_id"));
            resume.set("servicelen", personInfo.get("servicelen"));
            resume.set("entservicelen", personInfo.get("entservicelen"));
        }
        if (null != perRegion && perRegion.size() > 0) {
            resume.set("politicalstatus", perRegion.get("politicalstatus_id"));
        }
        if(null != jobInfoMap && jobInfoMap.size() > 0){
            // Ids may arrive as any object; toString and parseLong turn them into Long, and a
            // missing id becomes 0.
            Long jobLevel = jobInfoMap.get("joblevel_id") == null ? 0L : Long.parseLong(jobInfoMap.get("joblevel_id").toString());
            Long jobGrade = jobInfoMap.get("jobgrade_id") == null ? 0L : Long.parseLong(jobInfoMap.get("jobgrade_id").toString());
            resume.set("joblevel", jobLevel);
            resume.set("jobgrade", jobGrade);
        }
        Map<String, Object> mainPos = CADRE_RESUME_COMMON_SERVICE.getMainPos(empMap, personId);
        if(!CollectionUtils.isEmpty(mainPos)){
            resume.set("adminorg", mainPos.get("adminorg_id"));
        }
        // Only new resumes, with id 0, get manpostservicelen: 0 when the employee has no position
        // rows, otherwise the value computed from the positions that filterManagerEmpPos keeps.
        if (HRDyObjectPropUtil.getId(resume) == 0){
            List<Map<String, Object>> empPosMapList = empMap.get(personId);
            if(CollectionUtils.isEmpty(empPosMapList)){
                resume.set("manpostservicelen", new BigDecimal(0));
                return;
            }
            List<Map<String, Object>> managerEmpPosList = ExternalDataService.filterManagerEmpPos(empPosMapList);
            BigDecimal bigDecimal = CADRE_RESUME_COMMON_SERVICE.setMainPostServiceLen(managerEmpPosList);
            resume.set("manpostservicelen", bigDecimal);
        }
    }

    /**
     * Fills the detail fields that user-saved resumes keep. Like updateBaseInfo, each field is
     * written only when its source data exists.
     */
    private void updateUnSaveInfo(CadreResumeBatchBo bo, long personId){
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        DynamicObject resume = bo.getResume();
        Map<String, Object> personInfo = bo.getPersonBaseMap();
        Map<String, Object> perRegion = bo.getReginInfo();
        if(null != personInfo && personInfo.size() > 0) {
            resume.set("headsculpture", personInfo.get("headsculpture"));
            resume.set("folk", personInfo.get("folk_id"));
            resume.set("formername", personInfo.get("formername"));
            if (personInfo.get("birthday") != null){
                try {
                    // The birthday text is parsed as yyyy-MM-dd; a parse failure is logged and the
                    // field keeps its previous value.
                    resume.set("birthday",HRDateTimeUtils.parseDate(personInfo.get("birthday").toString(),"yyyy-MM-dd"));
                } catch (ParseException e) {
                    LOG.error("parse date fail by str date {}",personInfo.get("birthday"),e);
                }
            }
            resume.set("marriagestatus", personInfo.get("marriagestatus_id"));
            resume.set("healthstatus", personInfo.get("healthstatus_id"));
        }
        if (perRegion != null && perRegion.size() > 0) {
            resume.set("nativeplace", perRegion.get("nativeplace"));
            resume.set("birthplace", perRegion.get("birthplace"));
        }
        Map<Long, List<Map<String, Object>>> empMap = bo.getEmpPosMap();
        // Work unit, position and their combined text are written only when the employee has
        // primary position rows.
        if (null != empMap && empMap.size() > 0) {
            resume.set("workunitposition", CADRE_RESUME_COMMON_SERVICE.appendWorkUnitAndPosition(empMap, personId));
            resume.set("workunit", CADRE_RESUME_COMMON_SERVICE.getMainCompany(empMap, personId));
            resume.set("position", CADRE_RESUME_COMMON_SERVICE.getMainPosition(empMap, personId));
        }
        String idNumber = bo.getIdNumber();
        if(!HRStringUtils.isBlank(idNumber)) {
            resume.set("idnumber", idNumber);
        }
        List<Map<String, Object>> educationalInfoList = bo.getEducationInfoList();
        if(!CollectionUtils.isEmpty(educationalInfoList)){
            CADRE_RESUME_COMMON_SERVICE.updateEducationEntryInfo(educationalInfoList, resume);
            resume.set("ftdegree", CADRE_RESUME_COMMON_SERVICE.getEducationInfo(educationalInfoList));
            resume.set("ftcollegedeptmajor", CADRE_RESUME_COMMON_SERVICE.fullTimeGraduateInfo(educationalInfoList));
            resume.set("inservicedegree", CADRE_RESUME_COMMON_SERVICE.commonEducationInfo(educationalInfoList));
            resume.set("iscollegedeptmajor", CADRE_RESUME_COMMON_SERVICE.commonGraduateInfo(educationalInfoList));
        }
        List<Map<String, Object>> perWorkExpList = bo.getPreWorkExpList();
        // First work time and unit are written when either previous work experience or current
        // positions exist; empMap is never null when built by setUnSaveInfo.
        if(!CollectionUtils.isEmpty(perWorkExpList) || (empMap != null && empMap.size() > 0)){
            resume.set("firstworktimeunit", CADRE_RESUME_COMMON_SERVICE.getFirstPos(empMap, perWorkExpList, personId));
        }
        List<Map<String, Object>> workTitleList = bo.getTitleInfoList();
        if(!CollectionUtils.isEmpty(workTitleList)){
            resume.set("dutytitle", CADRE_RESUME_COMMON_SERVICE.getWorkTitle(workTitleList));
        }
        if (null != perRegion && perRegion.size() > 0) {
            // A missing religion is stored as an empty string rather than null.
            resume.set("religion", perRegion.get("religion") == null ? "" : perRegion.get("religion").toString());
        }
        List<Map<String, Object>> languageSkillsList = bo.getLangList();
        List<Map<String, Object>> skillList = bo.getSkillList();
        // Language and skill text is written when either list has rows; the service receives both
        // lists, one of which may be null.
        if(!CollectionUtils.isEmpty(languageSkillsList) || !CollectionUtils.isEmpty(skillList)){
            resume.set("langskill", CADRE_RESUME_COMMON_SERVICE.languageAndSkillInfo(languageSkillsList, skillList));
        }
        // Work entries use the same condition as the first work time, so both are filled or both
        // are left alone.
        if(!CollectionUtils.isEmpty(perWorkExpList) || (empMap != null && empMap.size() > 0)){
            CADRE_RESUME_COMMON_SERVICE.updateWorkEntryInfo(perWorkExpList,empMap, personId, resume);
        }
        List<Map<String, Object>> familyMemberList = bo.getFamilyList();
        if(!CollectionUtils.isEmpty(familyMemberList)){
            CADRE_RESUME_COMMON_SERVICE.updateFamilyEntryInfo(familyMemberList, resume);
        }
    }

    /**
     * 获取干部的任职状态
     */
    private String getPostStatus(List<DynamicObject> dynamicObjectList) {
        // Each row maps to LEAVE when its tenure status is leave and to IN_WORK otherwise; one
        // IN_WORK row is enough. Example: rows leave, leave, in work give IN_WORK; rows leave,
        // leave give LEAVE. An empty list also returns LEAVE.
        List<String> statusList = Lists.newArrayList();
        dynamicObjectList.forEach(dynamicObject -> {
            String tenureStatus = dynamicObject.getString("tenurestatus");
            String postStatus = TenureStatusEnum.LEAVE.getNumber().equals(tenureStatus) ? CadreResumeStatusEnum.LEAVE.getNumber() : CadreResumeStatusEnum.IN_WORK.getNumber();
            statusList.add(postStatus);
        });
        if (statusList.contains(CadreResumeStatusEnum.IN_WORK.getNumber())) {
            return CadreResumeStatusEnum.IN_WORK.getNumber();
        }
        return CadreResumeStatusEnum.LEAVE.getNumber();
    }

}
