/*
 * Builds a read-only resume for one employee when the form is created, using the employee id
 * passed in the "employee" custom parameter. afterCreateNewData first fills the personal header
 * fields through getPersonBaseInfo, then the work location and first-start date from the
 * employment data, then six entry grids. Five grids are filled from lists of maps by the first
 * setDataForEntry, and the appointment grid is filled from tenure records by the second. Both
 * overloads clear the grid before loading rows, so running them again replaces the grid's contents
 * instead of adding to them.
 */
package kd.tdc.cadm.formplugin.web.baseorder;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 人员简明履历 - 表单插件
 */
public final class PersonResumePlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(PersonResumePlugin.class);
    // 分录
    private static final String EMP_POS_ORG_REL_ENTRY = "empposorgrelentry";
    private static final String PER_OCP_QUAL_ENTRY = "perocpqualentry";
    private static final String PER_RP_RECORD_ENTRY = "perrprecordentry";
    private static final String FAMILY_MEMB_ENTRY = "familymembentry";
    private static final String PER_EDU_EXP_ENTRY = "pereduexpentry";
    // 字段
    private static final String[] EMP_POS_ORG_REL_FIELDS = {"startdate", "sysenddate", "adminorgname", "positionname", "jobname", "isprimary", "postypename"};
    /**
     * Each array gives its entry's columns in the order the row values are built, and each name is
     * also used as the key into the service maps, so it must match both the entry field and the
     * map key.
     */
    private static final String[] PER_OCP_QUAL_FIELDS = {"qualificationname", "qualevelname", "gettime", "expirationdate", "registratedate", "grantunit", "registrationunit", "perocpqualname"};
    private static final String[] PER_RP_RECORD_FIELDS = {"typename", "levelname", "flag", "rewarddate", "content", "unit"};
    private static final String[] FAMILY_MEMB_FIELDS = {"name", "familymembshipname", "workunit", "mobilephone"};
    private static final String[] PER_EDU_EXP_FIELDS = {"admissiondate", "gradutiondate", "graduateschoolname", "major", "educationname", "degreename", "ishighestdegree", "isfulltime"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String employeeIdStr = (String)formShowParameter.getCustomParam("employee");
        // Without an id the form stays blank; Long.valueOf below would throw on an empty string
        // and still throws NumberFormatException on any non-numeric text.
        if (HRStringUtils.isEmpty(employeeIdStr)) {// 空字符串无法直接转为Long，这里导致报错
            PersonResumePlugin.logger.info(MessageFormat.format("PersonResumePlugin bind data is fail, employeeIdStr is {0}", employeeIdStr));
            return;
        }
        Long empId = Long.valueOf(employeeIdStr);

        // 人员基础信息 - 个人登记信息
        getPersonBaseInfo(empId);

        // 按人员过滤
        QFilter[] qFilters = {new QFilter("employee", "=", empId)};

        // 任职信息
        if (HRStringUtils.isNotEmpty(employeeIdStr)) {
            // 所有任职经历
            List<Map<String, Object>> empPosOrgRel = ExternalDataService.getEmpPosOrgRel(empId);
            // 任职经历
            setDataForEntry(EMP_POS_ORG_REL_ENTRY, EMP_POS_ORG_REL_FIELDS, empPosOrgRel);

            // 工作地点：取任职经历中，主任职的数据
            List<Map<String, Object>> primaryEmpPosOrgRel = empPosOrgRel.stream().filter(dy -> dy.get("isprimary").equals("1")).collect(Collectors.toList());
            // This runs after getPersonBaseInfo, so the workplace of the first primary position
            // overwrites the card's "workplace" value; with no primary position the card value
            // stays.
            if (primaryEmpPosOrgRel.size() > 0) {
                this.getModel().setValue("location", primaryEmpPosOrgRel.get(0).get("workplacename"));
            }

            // 首次参加工作时间
            DynamicObject empentrel = HRPIEmployeeRepository.queryEmpEntRelById("startdate", empId);
            // A missing employment relation is only logged, and "firststartdate" keeps whatever
            // value it had.
            if (empentrel == null) {
                PersonResumePlugin.logger.info(MessageFormat.format("PersonResumePlugin getEmpEntrel is fail, empentrel is empty, employee is {0}", empId));
            } else {
                Date firststartdate = empentrel.getDate("startdate");
                this.getModel().setValue("firststartdate", firststartdate);
            }

        }

        // 任免信息
        setDataForEntry("cadm_tenure", qFilters, "tenureentry", "tenuredata", "realstartdate DESC");
        // 职称
        setDataForEntry(PER_OCP_QUAL_ENTRY, PER_OCP_QUAL_FIELDS, ExternalDataService.getPerocpqual(empId));
        // 奖惩信息
        setDataForEntry(PER_RP_RECORD_ENTRY, PER_RP_RECORD_FIELDS, ExternalDataService.getPerrprecord(empId));
        // 家庭成员与社会关系
        setDataForEntry(FAMILY_MEMB_ENTRY, FAMILY_MEMB_FIELDS, ExternalDataService.getFamilyMemb(empId));
        // 学历信息
        setDataForEntry(PER_EDU_EXP_ENTRY, PER_EDU_EXP_FIELDS, ExternalDataService.getPerEduExp(empId));
    }

    /**
     * 设置分录数据
     */
    private void setDataForEntry(String entryName, String[] fields, List<Map<String, Object>> mapList) {
        // The cast is needed because deleteEntryData, beginInit, batchCreateNewEntryRow and
        // endInit are called on AbstractFormDataModel rather than on the model interface.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Existing rows are cleared first; the new rows are then created in one batch inside
        // beginInit and endInit.
        model.deleteEntryData(entryName);
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        // An empty list leaves the entry with no rows after the clear.
        for (Map<String, Object> map : mapList) {
            // 手机号第4至7位替换为****
            Object mobilephone = map.get("mobilephone");
            if (mobilephone != null) {// 当存在手机号字段且不为空时
                String mobilePhone = (String) mobilephone;
                // Characters at index 3 to 6 become "****", so "13812345678" becomes
                // "138****5678". StringBuffer.replace cuts the end at the string length, so
                // "12345" becomes "123****". Numbers of three characters or fewer are kept as they
                // are.
                if (HRStringUtils.isNotEmpty(mobilePhone) && mobilePhone.length() > 3) {
                    mobilePhone = new StringBuffer(mobilePhone).replace(3, 7, "****").toString();
                }
                // The masked value is written back into the caller's map, so the list passed in
                // holds masked numbers afterwards.
                map.put("mobilephone", mobilePhone);
            }

            // Values are taken in the order of the fields array, and a key missing from the map
            // gives a null cell.
            Object[] row = Stream.of(fields).map(map::get).toArray();
            vs.addRow(row);
        }
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        // The entry is refreshed on the client because the batch load does not redraw it.
        this.getView().updateView(entryName);
    }

    /**
     * 设置分录数据（单据数据）
     * @param pageCode 从哪个单据读取数据
     * @param qFilters 单据数据过滤条件
     * @param entryName 当前表单（要填充数据的表单）的分录字段
     * @param field 填充的字段
     */
    private void setDataForEntry(String pageCode, QFilter[] qFilters, String entryName, String field, String orderBy) {
        TenureApplicationService tenureApplicationService = new TenureApplicationService();
        // Rows come out in the order the service returns them; afterCreateNewData passes
        // "realstartdate DESC" so the latest appointment is first.
        DynamicObject[] dynamicObjects = tenureApplicationService.queryTenureData(qFilters, orderBy);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 清空填充字段的分录
        model.deleteEntryData(entryName);
        model.beginInit();
        // The setter starts with no columns, and addField adds the one reference column named by
        // field.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(field, new Object[0]);// 填充列
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each row holds only the record's primary key in that reference column.
            vs.addRow(new Object[]{dynamicObject.getPkValue()});// 填充字段的值
        }
        // 填充到指定分录
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        this.getView().updateView(entryName);
    }

    /**
     * 获取人员基础信息 - 个人登记信息
     * @param empId 人员ID
     */
    private void getPersonBaseInfo(Long empId) {
        // 人员卡片信息
        Map<Long, Map<String, Object>> cardFieldInfo = IEmployeeService.getInstance().getCardField(Lists.newArrayList(empId));
        // The card map is keyed by employee id, so only this employee's entry is checked; if it is
        // empty the card fields are left unset.
        if (HRMapUtils.isEmpty(cardFieldInfo.get(empId))) {
            PersonResumePlugin.logger.info(MessageFormat.format("PersonResumePlugin getPersonBaseInfo is fail, pernontsprop is empty, person is {0}", empId));
        } else {
            Map<String, Object> empInfo = cardFieldInfo.get(empId);
            Object entServiceLen = empInfo.get("entservicelen");
            // A null length becomes "0"; otherwise the BigDecimal is rounded to one decimal place
            // with HALF_UP, so 3.25 is shown as "3.3" and 3.24 as "3.2".
            this.getModel().setValue("entservicelen", (entServiceLen == null ? "0" : ((BigDecimal) entServiceLen).setScale(1, RoundingMode.HALF_UP).toString()));
            this.getModel().setValue("beginservicedate", empInfo.get("beginservicedate"));
            this.getModel().setValue("location", empInfo.get("workplace"));
            this.getModel().setValue("nationality", empInfo.get("nationality"));
            this.getModel().setValue("folk", empInfo.get("folk"));
            this.getModel().setValue("birthday", empInfo.get("birthday"));
            this.getModel().setValue("age", empInfo.get("age"));
        }
        // [我的档案]个人登记信息
        Map<String, Object> perregion = ExternalDataService.getPerRegion(empId);
        // The registration fields are filled only when the region map has entries; an empty map is
        // logged, and the card fields set above are kept either way.
        if (perregion.isEmpty()) {
            PersonResumePlugin.logger.info(MessageFormat.format("PersonResumePlugin getPersonBaseInfo is fail, perregion is empty, person is {0}", empId));
        } else {
            this.getModel().setValue("nativeplace", perregion.get("nativeplace"));// 籍贯
            this.getModel().setValue("birthplace", perregion.get("birthplace"));// 出生地
            this.getModel().setValue("politicalstatus", perregion.get("politicalstatus"));// 政治面貌
            this.getModel().setValue("party", perregion.get("party"));// 党派
            this.getModel().setValue("joinpartydate", perregion.get("joinpartydate"));// 入党时间
        }
    }
}
