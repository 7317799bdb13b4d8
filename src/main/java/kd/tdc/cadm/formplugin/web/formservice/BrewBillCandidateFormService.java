/*
 * Builds and maintains the candidate card entry ("candidateentry") of a brew bill form, using the
 * bill's candidate rows ("entryentity") or the multi-select F7 field "addcandf7" as the source.
 * The entry points are loadCandidateCardEntry, showSelectCandidateF7 and candidateF7Changed. Each
 * gathers employee ids and hands them to loadCandidateCardInfo, which queries person, assignment,
 * KPI, label and match data, rebuilds the cards through setCandidateCardInfo, and recounts them in
 * calculateCandidateEntryData. The page cache carries state between calls: "isaddcandidate" marks
 * add mode so existing cards are kept, "candidateentry" holds a serialized card entry to restore,
 * and "brewmatchdetail" holds serialized match data. For the add flow, showSelectCandidateF7 must
 * run before candidateF7Changed.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;
import kd.tdc.cadm.common.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.common.enums.BrewStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.EmployeeAttachRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * Holds no state besides constants; every method reaches the view, model, controls and page cache
 * through the plugin passed in.
 */
public class BrewBillCandidateFormService {

    private static final Log LOG = LogFactory.getLog(BrewBillCandidateFormService.class);
    private static final String FIELD_ADDCANDF7 = "addcandf7";
    /**
     * Page cache flag. It is set to "1" when the F7 is opened for adding, and setCandidateCardInfo
     * resets it to "0" after keeping the old cards.
     */
    private static final String CACHEKEY_ISADDCANDIDATE = "isaddcandidate";
    /**
     * Page cache key for a Base64-serialized Map of employee id to BrewMatchBo list; this class
     * only reads it.
     */
    private static final String CACHE_BREWMATCHDETAIL = "brewmatchdetail";
    // 统计标签控件
    private static final String LBL_CANDIDATENUM = "lblcandidatenum";
    private static final String LBL_PASSNUM = "lblpassnum";
    private static final String LBL_NOTPASSNUM = "lblnotpassnum";
    private static final String LBL_CONCLUSIONNUM = "lblconclusionnum";

    /**
     * Preselects the F7 with the employees already on the cards, opens it and switches on add
     * mode.
     */
    public void showSelectCandidateF7(AbstractFormPlugin plugin) {
        // 把“候选人明细”分录的员工填充到增加候选人
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");

        // The write happens between beginInit and endInit, so the preselection is applied as model
        // initialisation rather than as a user edit.
        model.beginInit();
        // 需要显示的人员
        Object[] employeeIds = candidateEntry.stream()
            .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("candcardemployee"))).toArray();
        // One id per card row, in card order.
        model.setValue(FIELD_ADDCANDF7, employeeIds);
        model.endInit();
        // F7框显示添加候选人
        BasedataEdit addCandidateF7 = plugin.getControl(FIELD_ADDCANDF7);
        addCandidateF7.click();
        // The flag is set after the click; candidateF7Changed reads it to choose the diff path
        // instead of a full reload.
        plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "1");
    }

    /**
     * Reacts to a new value in "addcandf7". In add mode it diffs the selection against the cards:
     * it deletes cards whose employee is no longer selected, loads only the newly selected ids and
     * recounts. For example, with cards 1,2,3 and a selection of 2,3,4, card 1 is deleted, 2 and 3
     * stay and only 4 is loaded. Outside add mode it loads cards for every selected employee.
     */
    public void candidateF7Changed(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection candidateCollection = model.getDataEntity().getDynamicObjectCollection(FIELD_ADDCANDF7);
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        if ("1".equals(isAddCandidate)) {
            // 这时候有3种（删除、新增、保持不变的）候选人分录
            Set<Long> f7EmpIds = candidateCollection.stream()
                .map(candidateObj -> HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("fbasedataid")))
                .collect(Collectors.toSet());
            // 删除原来有但现在F7中已移除的候选人
            DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
            List<Integer> removeRows = new ArrayList<>();
            Set<Long> existingEmpIds = new HashSet<>();

            for (int i = 0; i < candidateEntry.size(); i++) {
                DynamicObject emp = candidateEntry.get(i).getDynamicObject("candcardemployee");
                // A card without an employee maps to 0, so it is deleted unless the selection also
                // yields 0.
                Long empId = emp != null ? emp.getLong("id") : 0L;
                if (!f7EmpIds.contains(empId)) {
                    removeRows.add(i);
                } else {
                    existingEmpIds.add(empId);
                }
            }
            // 从后往前删除（避免索引错位）
            for (int i = removeRows.size() - 1; i >= 0; i--) {
                model.deleteEntryRow("candidateentry", removeRows.get(i));
            }
            // 批量增行并加载卡片信息
            List<Long> newEmpIds = f7EmpIds.stream()
                .filter(id -> id != 0L && !existingEmpIds.contains(id))
                .collect(Collectors.toList());
            if (!newEmpIds.isEmpty()) {
                // Passing "1" skips the reordering by entryentity. Because the flag is still "1",
                // setCandidateCardInfo puts the surviving cards back and appends the new ones
                // after them.
                loadCandidateCardInfo("1", newEmpIds, plugin);
            }
            // Runs after both deletion and addition; when new ids exist, loadCandidateCardInfo has
            // already counted once.
            calculateCandidateEntryData(plugin);
        } else {
            // Outside add mode an empty selection leaves the cards untouched.
            if (candidateCollection.isEmpty()) {
                return;
            }
            // 这里加载所有人员的候选人信息
            List<Long> empIds = candidateCollection.stream()
                .map(candidateObj -> HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("fbasedataid")))
                .collect(Collectors.toList());
            // isAddCandidate is null or "0" here, so the cards are ordered like entryentity and
            // fully replaced.
            loadCandidateCardInfo(isAddCandidate, empIds, plugin);
        }
    }

    // 加载候选人分录
    public void loadCandidateCardEntry(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // 页面缓存中有候选人分录数据时直接恢复
        String candidateBase64String = plugin.getPageCache().get("candidateentry");
        if (!HRStringUtils.isEmpty(candidateBase64String)) {
            // Clearing before addAll keeps restored rows from doubling up with the current ones.
            model.deleteEntryData("candidateentry");
            DynamicObjectCollection candidateEntry =
                SerializationUtils.deSerializeFromBase64(candidateBase64String);
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry")
                .addAll(candidateEntry);
            // Visibility is reapplied because restored rows never pass through
            // setCandidateCardInfo.
            setCandidateCardVisible(plugin);
            // 移除缓存
            plugin.getPageCache().remove("candidateentry");
            return;
        }
        List<Long> empIds = entryEntity.stream()
            .map(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")))
            .collect(Collectors.toList());
        // "0" selects a full rebuild ordered like entryentity.
        String isAddCandidate = "0";
        loadCandidateCardInfo(isAddCandidate, empIds, plugin);
    }

    /**
     * Central loader: queries card data for empIds, orders it for a full rebuild, fetches match
     * data unless the form is new, writes the cards, then recounts. isAddCandidate "1" keeps the
     * query order and the existing cards.
     */
    public void loadCandidateCardInfo(String isAddCandidate, List<Long> empIds, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // 查询候选人的信息
        List<Map<String, Object>> empInfo = queryCandidateEmpInfo(empIds);
        // Only a full rebuild is sorted, because in add mode the new cards are appended after the
        // kept ones.
        if (!"1".equals(isAddCandidate)) {
            // 按候选人分录中的顺序排序
            DynamicObjectCollection candidateDBEntry = model.getEntryEntity("entryentity");
            List<Long> candEmpIds = candidateDBEntry.stream()
                .map(entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")))
                .collect(Collectors.toList());
            // 排序
            empInfo.sort(Comparator.comparingInt(item -> {
                Long empId = (Long)item.get("card_person");
                return candEmpIds.indexOf(empId);
            }));
        }
        // 批量获取匹配数据
        Map<Long, List<BrewMatchBo>> brewMatchData = new HashMap<>(16);
        // 新增态不查询岗位匹配信息
        if (!plugin.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            brewMatchData = queryBrewMatchData(plugin);
        }
        setCandidateCardInfo(empInfo, brewMatchData, plugin);
        calculateCandidateEntryData(plugin);
    }

    /**
     * Counts candidates as card rows, passes as rows whose isbrewpass is "1" and non-passes as
     * rows whose isbrewpass is "0"; any other value counts as still awaiting a conclusion. For
     * example, five rows with "1","1","0","",null give 5 candidates, 2 passed, 1 not passed and 2
     * pending.
     */
    public void calculateCandidateEntryData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // 统计“候选人分录”各标签数
        int passNum = 0;
        int notPassNum = 0;
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // With no cards, the four labels and the bill fields are all set to 0.
        if (CollectionUtils.isEmpty(candidateEntry)) {
            setCandidateCountData(0, 0, 0, 0, plugin);
            setCandidateNumValue(0, passNum, plugin);
            return;
        }
        int candidateNum = candidateEntry.size();
        for (DynamicObject entryRow : candidateEntry) {
            String isBrewPass = entryRow.getString("isbrewpass");
            passNum = calculateBrewPass(isBrewPass, passNum);
            notPassNum = calculateBrewNotPass(isBrewPass, notPassNum);
        }
        int conclusionNum = candidateNum - passNum - notPassNum;
        // The labels are updated in every status, but the bill fields only when
        // setCandidateNumValue allows it.
        setCandidateCountData(candidateNum, passNum, notPassNum, conclusionNum, plugin);
        setCandidateNumValue(candidateNum, passNum, plugin);
    }

    // 统计审议通过数
    private int calculateBrewPass(String isBrewPass, int passNum) {
        if (HRStringUtils.equals(isBrewPass, "1")) {
            passNum++;
        }
        return passNum;
    }

    private int calculateBrewNotPass(String isBrewPass, int notPassNum) {
        if (HRStringUtils.equals(isBrewPass, "0")) {
            notPassNum++;
        }
        return notPassNum;
    }

    // 候选人分录上方统计文字
    private void setCandidateCountData(int candidateCount, int passCount, int notPassCount, int conclusionCount,
        AbstractFormPlugin plugin) {
        Label candidateCountLabel = plugin.getControl(LBL_CANDIDATENUM);
        Label passCountLabel = plugin.getControl(LBL_PASSNUM);
        Label notPassCountLabel = plugin.getControl(LBL_NOTPASSNUM);
        Label conclusionCountLabel = plugin.getControl(LBL_CONCLUSIONNUM);
        candidateCountLabel.setText(String.valueOf(candidateCount));
        passCountLabel.setText(String.valueOf(passCount));
        notPassCountLabel.setText(String.valueOf(notPassCount));
        conclusionCountLabel.setText(String.valueOf(conclusionCount));
    }

    // 新增、编辑状态下回写候选人数和审议通过数
    private void setCandidateNumValue(int candidateNum, int passNum, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        OperationStatus status = plugin.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW) || status.equals(OperationStatus.EDIT)) {
            model.setValue("candidatenum", candidateNum);
            model.setValue("brewpassnum", passNum);
        }
    }

    // 设置快捷信息卡片
    private void setCandidateCardInfo(List<Map<String, Object>> personInfos, Map<Long, List<BrewMatchBo>> brewMatchData,
        AbstractFormPlugin plugin) {
        int size = personInfos.size();
        if (size <= 0) {
            return;
        }
        IDataModel model = plugin.getView().getModel();

        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        // The snapshot is taken before deleteEntryData, which empties the live collection.
        DynamicObjectCollection candidateEntryClone = (DynamicObjectCollection)candidateEntry.clone();
        model.deleteEntryData("candidateentry");
        String isAddCandidate = plugin.getPageCache().get(CACHEKEY_ISADDCANDIDATE);
        // In add mode the old cards go back in front of the new ones. Resetting the flag to "0"
        // makes the next non-add load replace everything.
        if ("1".equals(isAddCandidate)) {
            model.getDataEntity(true).getDynamicObjectCollection("candidateentry").addAll(candidateEntryClone);
            plugin.getPageCache().put(CACHEKEY_ISADDCANDIDATE, "0");
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Maps each candidate employee id to its bill row; with duplicate ids the later row wins.
        Map<Long, DynamicObject> candidateEntryMap = entryEntity.stream()
            .collect(Collectors.toMap(
                entry -> HRDyObjectPropUtil.getId(entry.getDynamicObject("candidate")),
                entry -> entry, (v1, v2) -> v2));
        // 获取分录新生成行的行号
        final int[] entryIndex = model.batchCreateNewEntryRow("candidateentry", size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> personInfo = personInfos.get(i);
            // A null or empty map leaves its new row blank instead of removing it.
            if (personInfo == null || personInfo.isEmpty()) {
                continue;
            }
            Long personId = (Long)personInfo.get("card_person");
            String ageValue = (String)personInfo.get("card_age");
            // 暂不提供性别名称
            Long genderId = (Long)personInfo.get("card_gender");
            // A gender id of 0 is replaced with the fixed id 1030.
            genderId = genderId == 0L ? 1030L : genderId;
            Long adminorgId = (Long)personInfo.get("card_adminorg");
            String laborRelType = (String)personInfo.get("card_laborreltype");
            Long positionId = (Long)personInfo.get("card_position");
            Long jobId = (Long)personInfo.get("card_job");
            Long employeeId = (Long)personInfo.get("card_employee");
            Long companyId = (Long)personInfo.get("card_company");
            // These unboxing casts rely on queryCandidateEmpInfo and queryPersonBaseInfo having
            // put every key for each map, which they always do.
            int positionNum = (int)personInfo.get("card_positionnum");
            int managePositionNum = (int)personInfo.get("card_managepositionnum");
            String serviceLenValue = (String)personInfo.get("card_servicelen");
            String entServiceLenValue = (String)personInfo.get("card_entservicelen");
            StringBuilder jobLevelInfo = (StringBuilder)personInfo.get("card_joblevel");
            boolean isManagePos = (boolean)personInfo.get("card_ismanageposition");
            boolean isEmployed = (boolean)personInfo.get("card_isemployed");
            model.setValue("candcardemployee", employeeId, entryIndex[i]);
            model.setValue("candcardadminorg", adminorgId, entryIndex[i]);
            model.setValue("candcardlaborreltype", laborRelType, entryIndex[i]);
            model.setValue("candcardposition", positionId, entryIndex[i]);
            model.setValue("candcardjob", jobId, entryIndex[i]);
            model.setValue("candcardcompany", companyId, entryIndex[i]);
            model.setValue("candcardage", ageValue, entryIndex[i]);
            model.setValue("candcardgender", genderId, entryIndex[i]);
            model.setValue("candcardservicelen", serviceLenValue, entryIndex[i]);
            model.setValue("candcardentservicelen", entServiceLenValue, entryIndex[i]);
            // card_joblevel is stored as a StringBuilder by queryPersonBaseInfo and is turned into
            // text here.
            model.setValue("candcardjoblevel", jobLevelInfo.toString(), entryIndex[i]);
            String kpiValue = (String)personInfo.get("card_kpi");
            // KPI and label are written only when non-empty, so an empty value leaves the field at
            // its default.
            if (HRStringUtils.isNotEmpty(kpiValue)) {
                model.setValue("candcardkpi", kpiValue, entryIndex[i]);
            }
            String labelValue = (String)personInfo.get("card_label");
            if (HRStringUtils.isNotEmpty(labelValue)) {
                model.setValue("cardcanlabel", labelValue, entryIndex[i]);
            }
            // 任职关系数
            model.setValue("candcardposnum", String.valueOf(positionNum), entryIndex[i]);
            // 管理岗位数
            model.setValue("candcardmanageposnum", String.valueOf(managePositionNum),
                entryIndex[i]);
            // 主任职管理岗位标记
            model.setValue("candcardismanagepos", isManagePos ? "1" : "0", entryIndex[i]);
            // 设置匹配结果
            List<BrewMatchBo> brewMatchBoList = brewMatchData.get(employeeId);
            if (!CollectionUtils.isEmpty(brewMatchBoList)) {
                Map<String, String> propertyMapping = getCardMatchFieldMapping();
                for (BrewMatchBo brewMatchBo : brewMatchBoList) {
                    String matchFieldName = propertyMapping.get(brewMatchBo.getMatchItemNumber());
                    model.setValue(matchFieldName, brewMatchBo.getMatchResult(), entryIndex[i]);
                }
            }
            // 设置候选人审议分录信息
            DynamicObject candidateObj = candidateEntryMap.get(personId);
            if (candidateObj != null) {
                // brewconclusion is written to isbrewpass, which calculateCandidateEntryData
                // counts.
                String isBrewPass = candidateObj.getString("brewconclusion");
                String brewComment = candidateObj.getString("brewcomment");
                long nominateHandlerId =
                    HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("nomhandler"));
                model.setValue("isbrewpass", isBrewPass, entryIndex[i]);
                String brewStatus = (String)model.getValue("brewstatus");
                // The off-job banner is set only while the bill's brewstatus equals BREWING and
                // the employee is not employed. Employees with unknown status default to employed
                // in queryPersonBaseInfo.
                if (BrewStatusEnum.BREWING.getNumber().equals(brewStatus) && !isEmployed) {
                    model.setValue("isshowoffjobbanner", "1", entryIndex[i]);
                }
                model.setValue("candbrewcomment", brewComment, entryIndex[i]);
                // 设置审议申请人到候选人卡片上
                model.setValue("nominatehandler", nominateHandlerId, entryIndex[i]);
            }
        }
        // 更新模型缓存
        model.updateCache();
        setCandidateCardVisible(plugin);
        plugin.getView().updateView("candidateentry");
    }

    /**
     * Maps each of the six BrewPersonPositionMatchEnum numbers to the card field that shows its
     * result; a new map is built on every call.
     */
    public Map<String, String> getCardMatchFieldMapping() {
        // 设置人员快捷信息卡片的岗位匹配信息
        Map<String, String> propertyMapping = new HashMap<>(16);
        propertyMapping.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(),
            "diplomaismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.AGE.getNumber(), "ageismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.KNOWLEDGE.getNumber(),
            "knowledgeismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.SKILL.getNumber(),
            "skillismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.ABILITY.getNumber(),
            "abilityismatch");
        propertyMapping.put(BrewPersonPositionMatchEnum.EXPERIENCE.getNumber(),
            "expismatch");
        return propertyMapping;
    }

    /**
     * Returns match rows grouped by candidate employee id. A cached value is used if present;
     * otherwise the results are queried by bill id and one BrewMatchBo is built per row. A queried
     * result is not written back to the cache.
     */
    private Map<Long, List<BrewMatchBo>> queryBrewMatchData(AbstractFormPlugin plugin) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        IDataModel model = plugin.getView().getModel();
        String allMatchDataBase64String = plugin.getPageCache().get(CACHE_BREWMATCHDETAIL);
        if (!HRStringUtils.isEmpty(allMatchDataBase64String)) {
            return SerializationUtils.deSerializeFromBase64(allMatchDataBase64String);
        }
        // The match results are tied to the id of the bill in the model.
        long billId = model.getDataEntity().getLong("id");
        DynamicObject[] brewMatchResult = brewBillApplicationService.queryBrewMatchResult(billId);
        Map<Long, List<BrewMatchBo>> brewMatchData = Arrays.stream(brewMatchResult).map(matchResultDy -> {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            brewMatchBo.setBrewBillId(billId);
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
            brewMatchBo
                .setPersonPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("personposition")));
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("matchposition")));
            brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
            brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
            brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
            return brewMatchBo;
        }).collect(Collectors.groupingBy(BrewMatchBo::getCandEmployeeId));
        return brewMatchData;
    }

    /**
     * Builds one card map per employee. It starts from queryPersonBaseInfo, then adds the ids from
     * the primary assignment (position, job, company, admin org), the labor relation type name,
     * the number of assignment records and the management counts. Only employees returned by
     * queryPersonBaseInfo appear, in its order.
     */
    private List<Map<String, Object>> queryCandidateEmpInfo(List<Long> empIds) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        // 主任职记录
        Map<Long, DynamicObject> employee2EmpPosRelDy = ExternalService.queryPrimaryEmpPosOrgRelUnlimited(empIds);

        List<DynamicObject> empEntRelList = HRPIEmployeeRepository.listBatchEmpEntrelAttachs(empIds);
        // When an employee has several attach records, the first is kept.
        Map<Long, DynamicObject> empIdEntRelMap =
                CollectionUtils.isEmpty(empEntRelList) ? Collections.emptyMap() :
                        empEntRelList.stream().collect(Collectors.toMap(empEntRel -> {
                            return empEntRel.getLong("employee.id");
                        }, Function.identity(), (k1, k2) -> {
                            return k1;
                        }));
        // 批量查询人员基本信息
        List<Map<String, Object>> empInfo = queryPersonBaseInfo(empIds);
        Map<Long, List<DynamicObject>> personEmpposorgrelMap = brewBillApplicationService.queryEmpposorgrels(empIds);
        // 根据人员和岗位、职务获取到管理岗位
        Set<Object> positionIds = new HashSet<>();
        Set<Object> jobIds = new HashSet<>();
        for (Map<String, Object> empInfoMap : empInfo) {
            Long personId = (Long)empInfoMap.get("card_person");
            List<DynamicObject> empposorgrelList = personEmpposorgrelMap.get(personId);
            if (!CollectionUtils.isEmpty(empposorgrelList)) {
                positionIds
                    .addAll(empposorgrelList.stream().map(empposorgrel -> empposorgrel.get("position_id"))
                        .filter(id -> !id.equals(0L)).collect(Collectors.toSet()));
                jobIds.addAll(empposorgrelList.stream().map(empposorgrel -> empposorgrel.get("job_id"))
                    .filter(id -> !id.equals(0L)).collect(Collectors.toSet()));
            }
        }
        List<Long> managePositionIds =
            brewBillApplicationService.queryManagePosition(Arrays.asList(positionIds.toArray()));
        List<Long> manageJobIds = brewBillApplicationService.queryManageJob(Arrays.asList(jobIds.toArray()));
        for (Map<String, Object> personInfo : empInfo) {
            Long employeeId = (Long)personInfo.get("card_person");
            DynamicObject empPosRelDy = employee2EmpPosRelDy.get(employeeId);
            // An employee without a primary assignment gets 0 for all four ids.
            Long positionId = empPosRelDy == null ? 0L : empPosRelDy.getLong("position_id");
            Long jobId = empPosRelDy == null ? 0L : empPosRelDy.getLong("job_id");
            Long companyId = empPosRelDy == null ? 0L : empPosRelDy.getLong("company_id");
            Long adminOrgId = empPosRelDy == null ? 0L : empPosRelDy.getLong("adminorg_id");
            // 用工关系类型
            String laborRelType = "";
            // The labor relation type is read only when both the primary assignment and the attach
            // record exist and the type is set; otherwise it stays empty.
            if (empPosRelDy != null) {
                DynamicObject empEntRelDy = empIdEntRelMap.get(employeeId);
                if (empEntRelDy != null) {
                    laborRelType =
                        empEntRelDy.get("laborreltype") == null ? laborRelType : empEntRelDy.getString("laborreltype.name");
                }
            }
            List<DynamicObject> curEmpPosOrgRelList = personEmpposorgrelMap.get(employeeId);
            int positionNum = 0;
            boolean isExists = false;
            int managePositionNum = 0;
            if (!CollectionUtils.isEmpty(curEmpPosOrgRelList)) {
                // positionNum counts every assignment record of the employee, management or not.
                positionNum = curEmpPosOrgRelList.size();
                Map<String, Object> manageResult = getManageResult(curEmpPosOrgRelList, managePositionIds, manageJobIds);
                managePositionNum = (int)manageResult.get("manageNum");
                isExists = (boolean)manageResult.get("isExists");
            }
            personInfo.put("card_laborreltype", laborRelType);
            personInfo.put("card_position", positionId);
            personInfo.put("card_job", jobId);
            personInfo.put("card_employee", employeeId);
            personInfo.put("card_company", companyId);
            personInfo.put("card_positionnum", positionNum);
            personInfo.put("card_managepositionnum", managePositionNum);
            personInfo.put("card_ismanageposition", isExists);
            personInfo.put("card_adminorg", adminOrgId);
        }
        return empInfo;
    }

    /**
     * Counts the assignments that qualify as management. A non-zero position decides alone; only a
     * zero position falls back to the job. isExists is true when a primary assignment qualifies.
     * For example, a primary assignment with listed position 10, a second with position 0 and
     * listed job 20, and a third with unlisted position 11 give manageNum 2 and isExists true.
     */
    private Map<String, Object> getManageResult(List<DynamicObject> curEmpPosOrgRelList, List<Long> managePositionIds,
        List<Long> manageJobIds) {
        int managePositionNum = 0;
        boolean isExists = false;
        for (DynamicObject empPosOrgRel : curEmpPosOrgRelList) {
            Long positionId = empPosOrgRel.getLong("position.id");
            Long jobId = empPosOrgRel.getLong("job.id");
            boolean isPrimary = empPosOrgRel.getBoolean("isprimary");
            if (positionId != 0L) {
                // 管理岗位标记
                if (managePositionIds.contains(positionId)) {
                    managePositionNum++;
                    if (isPrimary) {
                        isExists = true;
                    }
                }
            } else if (jobId != 0L) {
                if (manageJobIds.contains(jobId)) {
                    managePositionNum++;
                    if (isPrimary) {
                        isExists = true;
                    }
                }
            }
        }
        // queryCandidateEmpInfo reads the keys "manageNum" and "isExists" back.
        Map<String, Object> result = new HashMap<>(2);
        result.put("manageNum", managePositionNum);
        result.put("isExists", isExists);
        return result;
    }

    /**
     * 批量查询人员的基本信息。
     *
     * @param candidateEmployeeIds 候选人id列表
     * @return 每个人员的卡片信息
     */
    private List<Map<String, Object>> queryPersonBaseInfo(List<Long> candidateEmployeeIds) {
        // Every lookup is batched over the whole id list. The loop then builds maps only for
        // employees found by queryEmployeesById, so ids missing there get no card.
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        // 员工id和职级职等关系的映射
        Map<Long, DynamicObject> empJobRelObjMap =
            brewBillApplicationService.getEmpJobRelGroupByPersonId(candidateEmployeeIds);
        Map<Long, DynamicObject> empIdPerSerLenMap =
                EmployeeAttachRepository.queryBatchPerSerLenByEmpIds("employee.id,comserviceyear,socialworkage", candidateEmployeeIds);
        // 员工基础信息
        Map<Long, DynamicObject> idEmpMap =
            HRPIEmployeeRepository.queryEmployeesById("id,age,gender", candidateEmployeeIds);
        // 员工在职状态
        Map<Long, Boolean> checkEmployeeStatusMap =
            IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(candidateEmployeeIds);
        // 获取员工近三年的KPI成绩，用/号分隔，无数据时展示'-'
        Map<Long, String> empKpiMap = queryThreeYearsKpi(candidateEmployeeIds);
        
        // 获取员工的人才标签信息
        Map<Long, String> empLabelMap = queryCadmLabels(candidateEmployeeIds);
        
        List<Map<String, Object>> personInfoList = new ArrayList<>(candidateEmployeeIds.size());
        // Output order follows idEmpMap's iteration order, which is why loadCandidateCardInfo
        // re-sorts for a full rebuild.
        idEmpMap.forEach((id, employeeDy) -> {
            BigDecimal ageBD = employeeDy.getBigDecimal("age");
            Map<String, Object> personInfoMap = new HashMap<>(16);
            DynamicObject empJobRel = empJobRelObjMap.get(id);
            // 年龄
            Integer age = ageBD.intValue();
            // 性别返回ID而非名称
            Long genderId = employeeDy.getLong("gender");
            // 员工司龄
            DynamicObject perSerLenDy = empIdPerSerLenMap.get(id);
            String serviceLengthStr = "0";
            String entServiceLenStr = "0";
            if (perSerLenDy != null) {
                // Missing service values become "0" before scaling.
                serviceLengthStr = perSerLenDy.get("socialworkage") == null ? "0" : String.valueOf(perSerLenDy.get("socialworkage"));
                entServiceLenStr = perSerLenDy.get("comserviceyear") == null ? "0" : String.valueOf(perSerLenDy.get("comserviceyear"));
            }
            // 司龄保留一位小数点
            BigDecimal serviceLengthValue = new BigDecimal(serviceLengthStr).setScale(1, RoundingMode.HALF_UP);
            BigDecimal entServiceLenValue = new BigDecimal(entServiceLenStr).setScale(1, RoundingMode.HALF_UP);
            // 获取员工关联的岗位职级和岗位职等
            StringBuilder jobLevelInfo = new StringBuilder();
            // Level and grade are joined with "." only when both are non-empty, so "L3" and "G2"
            // give "L3.G2". An empty level leaves just the grade, and a missing relation leaves an
            // empty string.
            if (empJobRel != null) {
                String jobLevel = empJobRel.getString("joblevel.name") == null ? "" : empJobRel.getString("joblevel.name");
                String jobGrade = empJobRel.getString("jobgrade.name") == null ? "" : empJobRel.getString("jobgrade.name");
                jobLevelInfo.append(jobLevel);
                if (HRStringUtils.isNotEmpty(jobLevelInfo.toString()) && HRStringUtils.isNotEmpty(jobGrade)) {
                    jobLevelInfo.append(".").append(jobGrade);
                } else {
                    jobLevelInfo.append(jobGrade);
                }
            } else {
                //查询职级职等为空，进行异常日志的打印
                LOG.error("BrewBillEdit.queryCardPersonInfo: PersonId is {}, query empjobrel is empty", id);
            }
            personInfoMap.put("card_person", id);
            personInfoMap.put("card_age", String.valueOf(age));
            personInfoMap.put("card_gender", genderId);
            personInfoMap.put("card_servicelen", serviceLengthValue.stripTrailingZeros().toPlainString());
            personInfoMap.put("card_entservicelen", entServiceLenValue.stripTrailingZeros().toPlainString());
            personInfoMap.put("card_joblevel", jobLevelInfo);
            personInfoMap.put("card_kpi", empKpiMap.getOrDefault(id, ""));
            personInfoMap.put("card_label", empLabelMap.getOrDefault(id, ""));
            // Employees absent from the status map are treated as employed.
            Boolean isEmployed = checkEmployeeStatusMap.getOrDefault(id, Boolean.TRUE);
            personInfoMap.put("card_isemployed", isEmployed);
            personInfoList.add(personInfoMap);
        });
        return personInfoList;
    }
    
    /**
     * 查询员工近三年的KPI成绩（按年份从近到远排序，用/分隔，无数据时显示-）
     */
    private Map<Long, String> queryThreeYearsKpi(List<Long> empIds) {
        // For current year Y, the query covers Jan 1 of Y-3 up to, but not including, Jan 1 of
        // Y+1, restricted to annual ("Y") records. At most three of those years are shown.
        if (CollectionUtils.isEmpty(empIds)) {
            return Collections.emptyMap();
        }
        LocalDate now = LocalDate.now();
        // 获取下一年的1月1日（该日期不包含当年）
        LocalDateTime startOfNextYear = now.plusYears(1).withDayOfYear(1).atStartOfDay();
        // 获取三年前的1月1日（包含三年前）
        LocalDateTime startOfThreeYearsAgo = now.minusYears(3).withDayOfYear(1).atStartOfDay();
        // 转换为Date类型
        Date startDate = Date.from(startOfThreeYearsAgo.atZone(ZoneId.systemDefault()).toInstant());
        Date endDate = Date.from(startOfNextYear.atZone(ZoneId.systemDefault()).toInstant());
        
        QFilter empFilter = new QFilter("employee", "in", empIds);
        QFilter startFilter = new QFilter("year", ">=", startDate); // 包含起始值
        QFilter endFilter = new QFilter("year", "<", endDate); // 不包含结束值
        QFilter periodFilter = new QFilter("period", "=", "Y");
        
        // 增加employee字段确保分组用，其余是业务需要
        DynamicObject[] perfResults = BusinessDataServiceHelper.load("hrpi_perfresult", "employee.id,year,createtime,assessleveltext",
                new QFilter[] {empFilter, startFilter, endFilter, periodFilter});
        
        if (perfResults == null || perfResults.length == 0) {
            return Collections.emptyMap();
        }
        
        // 按员工分组并按年份分组绩效数据
        Map<Long, Map<Integer, DynamicObject>> empPerfMap = new HashMap<>(16);
        for (DynamicObject perf : perfResults) {
            long empId = perf.getLong("employee.id");
            int year = HRDateTimeUtils.getYear(perf.getDate("year"));
            // 处理同一年多个绩效记录取最新
            empPerfMap.computeIfAbsent(empId, k -> new HashMap<>()).merge(year, perf, (v1, v2) -> {
                return v1.getDate("createtime").after(v2.getDate("createtime")) ? v1 : v2;
            });
        }
        
        // 计算最大绩效年份
        int currentYear = now.getYear();
        Map<Long, String> result = new HashMap<>(16);
        for (Map.Entry<Long, Map<Integer, DynamicObject>> entry : empPerfMap.entrySet()) {
            Map<Integer, DynamicObject> yearMap = entry.getValue();
            // The newest shown year is Y if a record exists for it, otherwise Y-1. Three years are
            // shown from there, newest first, joined by "/". For example, with records only for
            // Y-1 ("A") and Y-3 ("B"), maxYear is Y-1 and the text is "A/-/B". Employees with no
            // record are absent, and the caller then uses "".
            int maxYear = yearMap.containsKey(currentYear) ? currentYear : currentYear - 1;
            
            // 构建三年绩效字符串，无数据时显示-，不能有空
            StringBuilder kpiStr = new StringBuilder();
            for (int j = 1; j <= 3; j++) {
                int year = maxYear - j + 1;
                DynamicObject dynObj = yearMap.get(year);
                String level = (dynObj != null && dynObj.getString("assessleveltext") != null) ? dynObj.getString("assessleveltext") : "-";
                if (kpiStr.length() > 0) {
                    kpiStr.append("/");
                }
                kpiStr.append(level);
            }
            result.put(entry.getKey(), kpiStr.toString());
        }
        return result;
    }
    
    /**
     * 查询员工的人才标签信息（格式：name1、name2、name3）
     */
    private Map<Long, String> queryCadmLabels(List<Long> empIds) {

      // Keeps only current-version employees with datastatus "1", then makes one label service
      // call per remaining employee.
      if (CollectionUtils.isEmpty(empIds)) {
          return Collections.emptyMap();
      }
      // 基础查询条件
      QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
              .and(new QFilter("datastatus", "=", "1"))
              .and(new QFilter("id", "in", empIds));
      // 只需要id字段用于后续循环
      DynamicObject[] empData = BusinessDataServiceHelper.load("hrpi_employee", "id",
              new QFilter[] {qFilter});
      if (empData == null || empData.length == 0) {
          return Collections.emptyMap();
      }
      // 提取有效员工ID
      Set<Long> validEmpIds = Arrays.stream(empData)
              .map(dy -> dy.getLong("id"))
              .collect(Collectors.toSet());

      Map<Long, String> result = new HashMap<>(16);
      for (Long empId : validEmpIds) {
          // 构建RPC请求参数
          Map<String, Object> paramMap = new HashMap<>(4);
          paramMap.put("sceneId", 2484117406679605248L);
          paramMap.put("id", empId);
          // 发起RPC调用获取人才标签
          Map<String, Object> resultMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
                  "hrcs",
                  "IHRCSLabelService",
                  "getLabelBySceneIdAndBizObjId",
                  new Object[] {paramMap});
          if (CollectionUtils.isEmpty(resultMap) || !"200".equals(resultMap.get("responseCode"))) {
              continue;
          }
          // 解析标签结果
          List<Map<String, Object>> resultList = (List<Map<String, Object>>)resultMap.get("resultList");
          if (CollectionUtils.isEmpty(resultList)) {
              continue;
          }
          // 提取所有标签名称
          List<String> labelNames = new ArrayList<>();
          // Label names from all result items are collected in order, blank names are skipped, and
          // the names are joined with "、".
          for (Map<String, Object> item : resultList) {
              List<Map<String, Object>> labels = (List<Map<String, Object>>)item.get("labels");
              if (CollectionUtils.isEmpty(labels)) {
                  continue;
              }
              for (Map<String, Object> labelItem : labels) {
                  Object labelValueName = labelItem.get("labelValueName");
                  if (labelValueName != null && HRStringUtils.isNotEmpty(String.valueOf(labelValueName))) {
                      labelNames.add(String.valueOf(labelValueName));
                  }
              }
          }
          // 组装标签字符串并添加到结果
          if (!labelNames.isEmpty()) {
              result.put(empId, String.join("、", labelNames));
          }
      }
      return result;
  }
    

    /**
     * Hides card sub-controls per row when the value is empty or "0", or "-" for job level. It
     * never sets anything visible, so a control hidden earlier for a row index stays hidden on
     * later calls.
     */
    private void setCandidateCardVisible(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        CardEntry cardEntry = plugin.getControl("candidateentry");
        // 如果人员相关字段是空，就把对应信息设置成不可见状态
        DynamicObjectCollection candidateEntry = model.getEntryEntity("candidateentry");
        for (int i = 0; i < candidateEntry.size(); i++) {
            // 人员卡片-年龄字段
            String ageValue = candidateEntry.get(i).getString("candcardage");
            // Age "0" is hidden along with missing ages.
            if (HRStringUtils.isEmpty(ageValue) || HRStringUtils.equals(ageValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexage");
            }
            // 人员卡片-岗位字段
            String positionNum = candidateEntry.get(i).getString("candcardposnum");
            if (HRStringUtils.isEmpty(positionNum) || HRStringUtils.equals(positionNum, "0")) {
                cardEntry.setChildVisible(false, i, "cardpos");
            }
            // 人员卡片-管理岗位字段
            String managePositionNum =
                candidateEntry.get(i).getString("candcardmanageposnum");
            if (HRStringUtils.isEmpty(managePositionNum) || HRStringUtils.equals(managePositionNum, "0")) {
                cardEntry.setChildVisible(false, i, "cardmanagepos");
            }
            // 人员卡片-司龄字段
            String serviceLenValue = candidateEntry.get(i).getString("candcardservicelen");
            // The service lengths come in as text such as "0" from queryPersonBaseInfo, so a zero
            // length is hidden as well.
            if (HRStringUtils.isEmpty(serviceLenValue) || HRStringUtils.equals(serviceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexservicelen");
            }
            
            // 人员卡片-工龄字段
            String entServiceLenValue = candidateEntry.get(i).getString("candcardentservicelen");
            if (HRStringUtils.isEmpty(entServiceLenValue) || HRStringUtils.equals(entServiceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, "cardflexentservicelen");
            }
            // 人员卡片-岗位职级和岗位职等字段
            String jobLevelInfo = candidateEntry.get(i).getString("candcardjoblevel");
            // An empty job level, which results when the relation is missing, is hidden just like
            // "-".
            if (HRStringUtils.isEmpty(jobLevelInfo) || HRStringUtils.equals(jobLevelInfo, "-")) {
                cardEntry.setChildVisible(false, i, "cardflexjoblevel");
            }
        }
    }

}
