/*
 * Turns bill records into PDF print output and preview windows, and reads appointment, publicity
 * and dismissal release bills for the print templates. The URL builders take primary keys from the
 * "ids" entry of an extra-parameter map, build one print task per key against a template, run them
 * as a single PDF print work and return a download URL, which previewFile can then open in the
 * print preview form. getReleaseBills loads nominate-bill fields for those same ids, grouped by
 * application kind, and parseToBo flattens each group into CommissionPersonBo objects with
 * blank-safe names and a localized plan unit. getOrgRootName caches the root organization name per
 * thread in THREAD_LOCAL.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.login.utils.DateUtils;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateAttachmentApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.common.bo.CommissionPersonBo;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

/**
 * @Description 打印pdf的公共逻辑
 */
public class PrintFormService {
    /**
     * Per-thread cache of the root organization name filled by getOrgRootName; only non-empty
     * names are stored, and nothing in this class removes the value, so a thread keeps returning
     * the first name it cached.
     */
    public static final ThreadLocal<String> THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Dotted property paths read through the nominatebill reference; they serve as select fields
     * in getReleaseBills, as the grouping key there, and as getter keys in parseToBo.
     */
    private static final String NOMINATE_EMP_NAME = "nominatebill.employee.name";
    private static final String NOMINATE_EMP_NUM = "nominatebill.employee.empnumber";
    private static final String NOMINATE_EMP_ID = "nominatebill.employee.id";
    private static final String NOMINATE_APPOINTDATE = "nominatebill.appointdate";
    private static final String NOMINATE_APPLYKIND = "nominatebill.applykind";
    private static final String NOMINATE_DPOSITION = "nominatebill.dposition.name";
    private static final String NOMINATE_DJOB = "nominatebill.djob.name";
    private static final String NOMINATE_PLAN_NUMBER = "nominatebill.plannumber";
    private static final String NOMINATE_PLAN_UNIT = "nominatebill.planunit";
    private static final String NOMINATE_COMMISSION_DEPT = "nominatebill.aadminorg.name";
    private static final String NOMINATE_COMMISSION_POSITION = "nominatebill.aposition.name";
    private static final String NOMINATE_COMMISSION_JOB = "nominatebill.ajob.name";
    private static final String NOMINATE_PREVENT_DEPT = "nominatebill.dadminorg.name";
    private static final String NOMINATE_PREVENT_POSITION = "nominatebill.dposition.name";
    private static final String NOMINATE_PREVENT_POSITION_ID = "nominatebill.dposition.id";
    private static final String NOMINATE_PREVENT_JOB = "nominatebill.djob.name";
    private static final String NOMINATE_CURRENT_DEPT = "nominatebill.badminorghis.name";
    private static final String NOMINATE_CURRENT_POSITION = "nominatebill.bpositionhis.name";
    private static final String NOMINATE_CURRENT_JOB = "nominatebill.bjobhis";
    /**
     * Mark-specific time fields: PUBLISH_TIME is selected only for cadm_appointrelease, the two
     * public dates only for cadm_publicity, and ISSUE_TIME for every other mark.
     */
    private static final String PUBLISH_TIME = "releasetime";
    private static final String PUBLIC_START_TIME = "pubstartdate";
    private static final String PUBLIC_END_TIME = "pubenddate";

    private static final String ISSUE_TIME = "issuetime";

    /**
     * 取选中的第一个值构建打印任务
     *
     * @return pdf文档的下载地址
     */
    public String buildPdfURL(String pageId, String formId, Map<String, Object> extParam, String printTemplateId) {
        // Expects a non-empty list under "ids"; only the first key is printed even when several
        // are selected, so the work holds exactly one task.
        List<Object> pkIds = (List<Object>) extParam.get("ids");
        PrintTask task = buildPrintTask(pageId, formId, pkIds.get(0), printTemplateId);
        PrintWork work = new PrintWork();
        work.add(task);

        return setUrlCommon(work, pageId, extParam);
    }

    /**
     * Each id gets its own task with the same template, all added to one PrintWork so a single
     * print run and one download link cover them, e.g. three ids give three tasks in one work.
     */
    public String buildListPdfURL(String pageId, String formId, Map<String, Object> extParam, String printTemplateId) {
        List<Object> pkIds = (List<Object>) extParam.get("ids");
        PrintWork work = new PrintWork();
        pkIds.forEach(pkId -> {
            PrintTask task = buildPrintTask(pageId, formId, pkId, printTemplateId);
            work.add(task);
        });
        return setUrlCommon(work, pageId, extParam);
    }

    /**
     * Shared finishing step for both URL builders: it stamps the current request language, page id
     * and PDF export type on the work, attaches the caller's extParam, runs the print through
     * BosPrintServiceHelper.execPrint and turns the resulting task id and attachment id into a
     * download URL.
     */
    private String setUrlCommon(PrintWork work, String pageId, Map<String, Object> extParam) {
        work.setPrintLang(RequestContext.get().getLang().toString());
        work.setPageId(pageId);
        work.setExpType("pdf");

        work.setExtParam(extParam);
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
        // 获取附件Id，前台读取一个pdf
        PrtAttach.AttachDetail attachDetail = prtAttach.getAttachDetail().get(0);
        String attachId = attachDetail.getAttachId();
        String taskId = prtAttach.getTaskId();
        // The domain URL is concatenated into the pattern before the two %s placeholders are
        // filled, giving the form domain/api/print/download.do?taskId=task&attachId=attach.
        return String.format(UrlService.getDomainContextUrl()
                + "/api/print/download.do?taskId=%s&attachId=%s", taskId, attachId);
    }

    /**
     * 获取主键
     *
     * @param dataEntity 单据实体
     * @return 查询发布表的主键id
     */
    public List<Object> getPkIdList(DynamicObject dataEntity, String pdfTemplateNumberKey) {
        // Looks up publicity bills whose batch number equals the value stored on dataEntity under
        // pdfTemplateNumberKey and returns their ids; the service is created anew on every call.
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();

        // 通过批次编号查询对应的信息
        DynamicObject[] releaseBills = publicityBillApplicationService.getByPubBatchNum("id", dataEntity.getString(pdfTemplateNumberKey));
        List<Object> selectList = Lists.newArrayList();
        // With no matching publicity bill the entity's own primary key is used instead, so the
        // result is never empty; e.g. a batch matching three bills yields those three ids, a batch
        // matching none yields one entry.
        if (HRArrayUtils.isEmpty(releaseBills)) {
            selectList.add(dataEntity.getPkValue());
        } else {
            selectList.addAll(Arrays.stream(releaseBills).map(value -> value.getLong("id")).collect(Collectors.toList()));
        }
        return selectList;
    }

    /**
     * 创建请求打印参数上下文
     *
     * @param dataEntity 数据模型
     * @return Map
     */
    public Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> selectList, String targetEntityName) {
        // Delegates entirely to the static NominateAttachmentApplicationService.createPdfExtParam
        // with the selected keys and target entity name.
        return NominateAttachmentApplicationService.createPdfExtParam(dataEntity, selectList, targetEntityName);
    }

    /**
     * 构建打印任务提交参数
     *
     * @return PrintTask
     */
    private PrintTask buildPrintTask(String pageId, String formId, Object pkId, String templateId) {
        // Each task is a billForm print of one record with the given template; the template's
        // print metadata is loaded here per task, so a list print with n ids loads it n times.
        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setTplId(templateId);
        task.setPageId(pageId);
        task.setPrintType("billForm");
        PrintMetadata printMetadata = PrintMetadataUtil.getPrintMetadata(templateId);
        task.setMetadata(printMetadata);
        // 设置打印附件主键
        task.setPkIds(Collections.singletonList(pkId));
        return task;
    }

    /**
     * 打开pdf预览界面
     *
     * @param view   当前视图
     * @param pdfUrl pdf url
     */
    public void previewFile(IFormView view, String pdfUrl) {
        // Defaults to a modal preview.
        previewFile(view, pdfUrl, ShowType.Modal);
    }

    /**
     * 打开pdf预览界面
     *
     * @param view     当前视图
     * @param pdfUrl   pdf url
     * @param showType the type of show
     */
    public void previewFile(IFormView view, String pdfUrl, ShowType showType) {
        // An empty URL opens nothing; otherwise bos_printpreview is shown with the URL under the
        // custom parameter "src" and reservedSpace set to "true" in the open style's custom
        // parameters.
        if (!HRStringUtils.isEmpty(pdfUrl)) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_printpreview");
            para.getOpenStyle().setShowType(showType);
            Map<String, String> reservedSpace = Maps.newHashMap();
            reservedSpace.put("reservedSpace", "true");
            para.getOpenStyle().setCustParam(reservedSpace);
            para.setCustomParam("src", pdfUrl);
            view.showForm(para);
        }
    }

    /**
     * 查询任名免的发布时间和人员
     *
     * @return 返回分组后的拟任免对象
     */
    public Map<String, List<DynamicObject>> getReleaseBills(Map<String, Object> extParam, String mark) {
        // Builds one select list shared by all three bill types and then adds only the fields of
        // the mark; any mark other than cadm_appointrelease or cadm_publicity, including null,
        // falls through to the issue bill branch.
        IssueBillApplicationService issueBillApplicationService = new IssueBillApplicationService();
        ReleaseBillApplicationService releaseBillApplicationService = new ReleaseBillApplicationService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);
        List<String> selectProperties = new ArrayList<>(30);
        selectProperties.add(NOMINATE_COMMISSION_DEPT);
        selectProperties.add(NOMINATE_COMMISSION_POSITION);
        selectProperties.add(NOMINATE_COMMISSION_JOB);
        selectProperties.add(NOMINATE_PREVENT_DEPT);
        selectProperties.add(NOMINATE_PREVENT_POSITION);
        selectProperties.add(NOMINATE_PREVENT_POSITION_ID);
        selectProperties.add("nominatebill");
        selectProperties.add(NOMINATE_EMP_NAME);
        selectProperties.add(NOMINATE_EMP_NUM);
        selectProperties.add(NOMINATE_APPOINTDATE);
        selectProperties.add(NOMINATE_APPLYKIND);
        selectProperties.add(NOMINATE_DPOSITION);
        selectProperties.add(NOMINATE_DJOB);
        selectProperties.add(NOMINATE_PLAN_NUMBER);
        selectProperties.add(NOMINATE_PLAN_UNIT);
        selectProperties.add(NOMINATE_EMP_ID);
        if ("cadm_appointrelease".equals(mark)) {
            // 查询任命信息发布
            selectProperties.add(PUBLISH_TIME);
        } else if ("cadm_publicity".equals(mark)) {
            // 查询公示发布单
            selectProperties.add(NOMINATE_CURRENT_DEPT);
            selectProperties.add(NOMINATE_CURRENT_POSITION);
            selectProperties.add(NOMINATE_CURRENT_JOB);
            selectProperties.add(PUBLIC_START_TIME);
            selectProperties.add(PUBLIC_END_TIME);
        } else {
            // 查询免职信息发布
            selectProperties.add(ISSUE_TIME);
        }
        // A null extParam or a missing "ids" entry returns an empty map before any query;
        // otherwise ids is cast to a List of keys without a check.
        if (null == extParam) {
            return resultMap;
        }
        Object ids = extParam.get("ids");
        if (null == ids) {
            return resultMap;
        }
        DynamicObject[] releaseBills;
        // The same mark test picks the query service, so a mark's select fields and its service
        // always match; the properties are sent as one comma-joined string.
        if ("cadm_appointrelease".equals(mark)) {
            // 查询任命信息发布
            releaseBills = releaseBillApplicationService.queryReleaseBills(String.join(",", selectProperties), (List<Object>) ids);
        } else if ("cadm_publicity".equals(mark)) {
            // 查询公示发布单
            releaseBills = publicityBillApplicationService.queryPublicityBillById(String.join(",", selectProperties), (List<Object>) ids);
        } else {
            // 查询免职信息发布
            releaseBills = issueBillApplicationService.queryIssueBillById(String.join(",", selectProperties), (List<Object>) ids);
        }
        // Groups the bills by nominatebill.applykind, e.g. three bills with kinds X, X and Y give
        // key X holding two bills and key Y holding one.
        return Arrays.stream(releaseBills).collect(Collectors.groupingBy(releaseBill -> releaseBill.getString(NOMINATE_APPLYKIND)));
    }

    /**
     * Maps each grouped bill to a CommissionPersonBo; null or empty input gives an empty list, and
     * the commission dept, person, prevent position, current dept and current position names are
     * replaced by "" when empty.
     */
    public List<CommissionPersonBo> parseToBo(List<DynamicObject> list) {
        List<CommissionPersonBo> boList = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return boList;
        }
        list.forEach(dynamicObject -> {
            CommissionPersonBo commissionPersonBo = new CommissionPersonBo();
            String commissionDeptName = HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_COMMISSION_DEPT)) ? "" : dynamicObject.getString(NOMINATE_COMMISSION_DEPT);
            // The commission position falls back to the commission job name when empty, with no
            // further default.
            String commissionPositionName = dynamicObject.getString(NOMINATE_COMMISSION_POSITION);
            if (HRStringUtils.isEmpty(commissionPositionName)) {
                commissionPositionName = dynamicObject.getString(NOMINATE_COMMISSION_JOB);
            }
            String preventDeptName = HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_PREVENT_DEPT)) ? "" : dynamicObject.getString(NOMINATE_PREVENT_DEPT);
            String preventPositionName = dynamicObject.getString(NOMINATE_PREVENT_POSITION);
            // The prevent position uses the same job fallback and then defaults to "" when both
            // are empty.
            if (HRStringUtils.isEmpty(preventPositionName)) {
                preventPositionName = dynamicObject.getString(NOMINATE_PREVENT_JOB);
            }
            if (HRStringUtils.isEmpty(preventPositionName)) {
                preventPositionName = "";
            }
            long empId = dynamicObject.getLong(NOMINATE_EMP_ID);
            String personName = HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_EMP_NAME)) ? "" : dynamicObject.getString(NOMINATE_EMP_NAME);
            commissionPersonBo.setPersonName(personName);
            commissionPersonBo.setCommissionDeptName(commissionDeptName);
            commissionPersonBo.setCommissionPositionName(commissionPositionName);
            commissionPersonBo.setPreventDeptName(preventDeptName);
            commissionPersonBo.setPreventPositionName(preventPositionName);
            commissionPersonBo.setPreventPositionId(dynamicObject.getString(NOMINATE_PREVENT_POSITION_ID));
            String currentDept = HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_CURRENT_DEPT)) ? "" : dynamicObject.getString(NOMINATE_CURRENT_DEPT);
            commissionPersonBo.setCurrentDept(currentDept);
            String currentPosition = HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_CURRENT_POSITION)) ? "" : dynamicObject.getString(NOMINATE_CURRENT_POSITION);
            commissionPersonBo.setCurrentPosition(currentPosition);
            commissionPersonBo.setEmpId(empId);
            // 计划期限的数值和单位，单位为空或20时按月
            commissionPersonBo.setPlanNum(dynamicObject.getInt(NOMINATE_PLAN_NUMBER));
            // A unit of "10" becomes days and any other non-empty value becomes years; e.g. plan
            // number 6 with unit "20" is stored as 6 plus the localized month text.
            String unit = (HRStringUtils.isEmpty(dynamicObject.getString(NOMINATE_PLAN_UNIT)) || "20".equals(dynamicObject.getString(NOMINATE_PLAN_UNIT))) ?
                    ResManager.loadKDString("个月", "PrintFormService_3", "tdc-cadm-formplugin") : "10".equals(dynamicObject.getString(NOMINATE_PLAN_UNIT)) ?
                    ResManager.loadKDString("天", "PrintFormService_4", "tdc-cadm-formplugin") : ResManager.loadKDString("年", "PrintFormService_5", "tdc-cadm-formplugin");
            commissionPersonBo.setPlanUnit(unit);
            boList.add(commissionPersonBo);
        });
        return boList;
    }

    /**
     * 查询机构名称
     *
     * @return 返回机构名称
     */
    public String getOrgRootName() {
        // The root org id is fetched before the cache is checked, so every call queries it even
        // when the name is cached.
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        long rootOrgId = IBizOrgUnitService.getInstance().getRootOrgId();
        orgTreeParam.setId(rootOrgId);
        // 重用本地线程
        String company = THREAD_LOCAL.get();
        if (HRStringUtils.isNotEmpty(company)) {
            return company;
        }
        // 获取机构名称
        Map<String, Object> treeRootNodeMapById = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);
        // A missing tree node or a null name returns null without caching; an empty name is
        // returned but also not cached, so the next call on that thread queries again.
        if (null == treeRootNodeMapById) {
            return null;
        }
        company = treeRootNodeMapById.get("name") == null ? null : treeRootNodeMapById.get("name").toString();
        if (HRStringUtils.isNotEmpty(company)) {
            THREAD_LOCAL.set(company);
        }
        return company;
    }

    /**
     * Formats the date with DateUtils.formatDate, splits it on '-' and feeds the three parts as
     * year, month and day into the localized pattern; this relies on that format yielding at least
     * three dash-separated parts, and a null date gives "".
     */
    public String getCommonDate(Date date) {
        if (null == date) {
            return "";
        }
        String publishDateStr = DateUtils.formatDate(date);
        String[] split = publishDateStr.split("-");
        return ResManager.loadKDString("{0}年{1}月{2}日", "PrintFormService_0", "tdc-cadm-formplugin", split[0], split[1], split[2]);
    }

}
