/*
 * Builds the read-only education view of a cadre resume. Before binding, the view is forced to
 * VIEW status and initData copies the existing entry, fetches education records for the person id
 * in the custom parameters, turns string admission and graduation dates into dates, and writes one
 * row per record into "entryentitynew". After binding, the common service adjusts the graduation
 * date fields against the to-now checkbox. The confirm callback and before-operation handler gate
 * the cover action under "learncover" behind window update permission and data-rule validation,
 * and the "usedata" control is shown only with update permission.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部简历-查看视图-学习经历
 */
@SuppressWarnings("java:S1192")
public final class CadreResumeShowLearnPlugin extends HRDynamicFormBasePlugin {

    /**
     * Records date parse failures before they are rethrown as a business exception.
     */
    private static final Log LOG = LogFactory.getLog(CadreResumeShowLearnPlugin.class);

    // 字段
    private static final List<String> FIELD_LIST = Lists.newArrayList("admissiondate", "gradutiondate", "gradutiondateshow",
            "learntonowselect", "graduation", "collegedeptmajor", "learnreterence");

    // 覆盖按钮的tag
    private static final String COVER = "learncover";

    // 更新权限
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    /**
     * 转换为新的分录
     * 
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 动态表单插件简历公共类
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // The status is set before initData, so the entries are built while the view is already in
        // VIEW status.
        this.getView().setStatus(OperationStatus.VIEW);
        initData();
        // 视图状态
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPer = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume",
                UPDATE_LIMIT);
        if (!hasPer) {
            this.getView().setVisible(false, "usedata");
            return;
        }
        commonService.parentViewStatusVisible(this.getView(), "usedata");
    }

    /**
     * Runs once data is bound, so it sees the rows initData wrote; it passes the new entry with
     * its graduation date, display date and to-now select keys.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态表单插件简历公共类
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // 根据当前到至今选择框
        commonService.showOrHideEndDate(this.getView(), "entryentitynew",
                "gradutiondatenew", "gradutiondateshownew",
                "learntonowselectnew");
    }

    /**
     * 提示框确认按钮回调
     *
     * @param messageBoxClosedEvent 关闭事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 动态表单插件简历公共类
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // 批量引入回调
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A closed print-window message box ends the callback before any permission or data-rule
        // check is made.
        if ("CadreResumePrintWindowPlugin".equals(callBackId)) {
            return;
        }
        boolean hasPer = commonService.windowUpdatePer(this.getView());
        if (!hasPer) {
            return;
        }
        // A true result from data-rule validation skips the cover callback; null is passed because
        // a callback has no operation to cancel.
        boolean cancelDataRight = commonService.dataRuleValidate(this.getView(), null);
        if (cancelDataRight) {
            return;
        }
        // 覆盖按钮的回调
        commonService.coverCallBack(this.getView(), messageBoxClosedEvent, COVER);
    }

    /**
     * 操作之前事件
     *
     * @param args 操作之前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // 窗口操作权限校验
        boolean hasPer = commonService.windowUpdatePer(this.getView());
        if (!hasPer) {
            // Missing window permission cancels the operation; a true data-rule result only
            // returns, because args was already passed to dataRuleValidate.
            args.setCancel(true);
            return;
        }
        boolean cancelDataRight = commonService.dataRuleValidate(this.getView(), args);
        if (cancelDataRight) {
            return;
        }
        // 覆盖按钮
        commonService.entryCoverDoBefore(this.getView(), args, COVER, this);
    }

    /**
     * 得到单据的信息，转换时间，遍历后循环复制到新的分录中
     */
    private void initData() {
        // 动态表单插件简历公共类
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The original entry is copied with the plain FIELD_LIST keys before the fetched data is
        // written to the new entry.
        commonService.createOriginalEntry(this.getView(), formShowParameter, FIELD_LIST);
        // The cast expects a Long under "personId"; any other type throws ClassCastException.
        Long personId = (Long) customParams.get("personId");
        List<Long> personIdList = Lists.newArrayList(personId);
        // 获取教育经历数据
        List<Map<String, Object>> educationalInfoList =
                ExternalDataService.getHrpiCommonInfoByFilter(null,
                        ExternalDataService.getEmployeeFilter(personIdList),
                        "hrpi_pereduexp", null);
        // With no records the method returns before beginCreateEntry, so the new entry is not
        // created and no view is refreshed.
        if (CollectionUtils.isEmpty(educationalInfoList) || educationalInfoList.size() == 0) {
            return;
        }
        // 把字符串日期转换为日期
        educationalInfoList.forEach(map -> {
            // The records are changed in place, so the rows built below read the parsed values.
            try {
                // 入学日期
                Object admissionDataObj = map.get("admissiondate");
                // Only String values are parsed with the yyyy-MM-dd pattern; null or values
                // already of another type are left as they are.
                if (admissionDataObj instanceof String) {
                    map.put("admissiondate", HRDateTimeUtils.parseDate(admissionDataObj.toString(), "yyyy-MM-dd"));
                }
                // 毕业日期
                Object graduationDateObj = map.get("gradutiondate");
                if (graduationDateObj instanceof String) {
                    map.put("gradutiondate", HRDateTimeUtils.parseDate(graduationDateObj.toString(), "yyyy-MM-dd"));
                }
            } catch (ParseException e) {
                LOG.error("CadreResumeShowLearnPlugin parse date error", e);
                throw new KDBizException(e.getMessage());
            }
        });
        List<String> newEntryFields = Lists.newArrayList();
        // 新增分录
        FIELD_LIST.forEach(field -> newEntryFields.add(field + "new"));
        // Each field key gets the "new" suffix, so "admissiondate" maps to "admissiondatenew" in
        // the same position.
        String newEntryName = "entryentitynew";
        // 加载分录数据
        TableValueSetter vs = commonService.beginCreateEntry(model, newEntryFields, newEntryName);
        educationalInfoList.forEach(map -> {
            List<Object> rowValues = Lists.newArrayList();
            // Values are added in FIELD_LIST order so each row lines up index by index with
            // newEntryFields; every row has seven values.
            FIELD_LIST.forEach(field -> {
                switch (field) {
                    case "gradutiondate":
                    // Both the graduation date column and its display column receive the same
                    // updateDate result computed from "gradutiondate".
                    case "gradutiondateshow":
                        // 毕业日期格式
                        rowValues.add(commonService.updateDate((java.util.Date) map.get("gradutiondate")));
                        break;
                    case "collegedeptmajor":
                        // 院系/专业
                        rowValues.add(commonService.schoolMajorInfo(map));
                        break;
                    default:
                        // 剩下字段
                        rowValues.add(map.get(field));
                        break;
                }
            });
            vs.addRow(rowValues.toArray());
        });
        // 数据设置完成，结束赋值
        commonService.endCreateEntry(model, newEntryName, vs);
        // 刷新视图
        this.getView().updateView("entryentity");
        // Both entries are refreshed so the copied and newly built rows are shown.
        this.getView().updateView(newEntryName);
    }

}
