/*
 * Builds the read-only work-history view of a cadre resume. Before binding, initData copies the
 * existing entry, then fetches prior work experience and current position relations for the person
 * id in the custom parameters. Prior records have their start and end dates parsed; each list is
 * ordered by start date, and rows are written to "entryentitynew" with prior experience first and
 * current positions after it. After binding, the end date fields are adjusted against the to-now
 * checkbox. The confirm callback and before-operation handler gate the cover action under
 * "workcover" behind window update permission and data-rule validation, and the "usedata" control
 * is shown only with update permission.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部简历-查看视图-工作经历
 */
@SuppressWarnings("java:S1192")
public final class CadreResumeShowWorkPlugin extends HRDynamicFormBasePlugin {
    /**
     * Records date parse failures, which are handled per record rather than rethrown.
     */
    private static final Log LOG = LogFactory.getLog(CadreResumeShowWorkPlugin.class);

    // 曾任职数据源中需要展示的字段key
    private static final List<String> FIELD_LIST = Lists.newArrayList("startdate", "enddate", "enddateshow",
            "worktonowselect", "unitname", "workreterence");
    // 覆盖按钮的tag
    private static final String COVER = "workcover";
    // 更新权限
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    /**
     * 将分录复制为新的分录
     * 
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // The user id is read before initData, but it is only used for the permission check after
        // the entries are built.
        long currUserId = RequestContext.get().getCurrUserId();
        initData();
        // 视图状态
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume",
                UPDATE_LIMIT);
        // Without update permission the control is hidden and parentViewStatusVisible is never
        // called.
        if (!hasPerm) {
            this.getView().setVisible(false, "usedata");
            return;
        }
        commonService.parentViewStatusVisible(this.getView(), "usedata");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs once data is bound, so the end date and to-now select keys it receives refer to
        // rows already written by initData.
        super.afterBindData(e);
        // 动态表单插件简历公共类
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // 根据当前到至今选择框
        commonService.showOrHideEndDate(this.getView(), "entryentitynew",
                "enddatenew", "enddateshownew",
                "worktonowselectnew");
    }

    /**
     * 提示框确认按钮回调
     * 
     * @param messageBoxClosedEvent 关闭事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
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
        // Null is passed because a callback has no operation to cancel; a true result skips the
        // cover callback.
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
            // returns, because args was already handed to dataRuleValidate.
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
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 复制分录
        commonService.createOriginalEntry(this.getView(), formShowParameter, FIELD_LIST);
        // The cast expects a Long under "personId"; any other type throws ClassCastException.
        Long personId = (Long) customParams.get("personId");
        // 工作履历-曾任职数据
        List<Map<String, Object>> perWorkExpList =
                ExternalDataService.getHrpiCommonInfoByFilter(null,
                        ExternalDataService.getEmployeeFilter(Collections.singletonList(personId)),
                        "hrpi_preworkexp", null);
        // 工作履历-任职记录数据-获取当前在职信息
        QFilter qFilter = new QFilter("employee", "in", Collections.singletonList(personId));
        // Current positions are queried with an "employee in" filter on the same person id, while
        // prior experience uses getEmployeeFilter.
        List<Map<String, Object>> empPosList = ExternalDataService.getHrpiCommonInfoByFilter(null, qFilter,
                "hrpi_empposorgrel", null);
        // The map is keyed by the single person id and is read back a few lines later as maps.
        Map<Long, List<Map<String, Object>>> empMap = Maps.newHashMap();
        empMap.put(personId, empPosList);
        if ((CollectionUtils.isEmpty(perWorkExpList) || perWorkExpList.size() == 0) && empMap.size() == 0) {
            return;
        }
        // A null result becomes an empty list, so the parse loop, ordering and row loop run
        // without a null check.
        if (null == perWorkExpList) {
            perWorkExpList = Lists.newArrayList();
        }
        // Records are changed in place, so ordering and row building read the parsed dates.
        perWorkExpList.forEach(map -> {
            // 获取开始日期和结束日期
            Object startDateObject = map.get("startdate");
            Object endDateObj = map.get("enddate");
            // 把字符串日期转换为日期
            try {
                // A null date stays null; any other value is turned into a string and parsed with
                // the yyyy-MM-dd pattern.
                map.put("startdate", startDateObject == null ? null
                        : HRDateTimeUtils.parseDate(startDateObject.toString(), "yyyy-MM-dd"));
                map.put("enddate", endDateObj == null ? null
                        : HRDateTimeUtils.parseDate(endDateObj.toString(), "yyyy-MM-dd"));
            } catch (ParseException ex) {
                // A parse failure clears both dates of that record only, logs the error, and moves
                // on to the next record instead of aborting the load.
                map.put("startdate", null);
                map.put("enddate", null);
                LOG.error("initData_error", ex);
            }
        });
        // This is the same list that was stored for the person id, i.e. the current position
        // records as fetched.
        List<Map<String, Object>> maps = empMap.get(personId);
        // 按开始日期排序
        perWorkExpList = commonService.orderByStartDate(perWorkExpList);
        maps = commonService.orderByStartDate(maps);

        List<String> newEntryFields = Lists.newArrayList();
        // 将一个个字段id加上固定后缀
        FIELD_LIST.forEach(field -> newEntryFields.add(field + "new"));
        String newEntryName = "entryentitynew";
        // 加载分录数据
        TableValueSetter vs = commonService.beginCreateEntry(model, newEntryFields, newEntryName);
        // 遍历数据赋值
        perWorkExpList.forEach(map -> {
            List<Object> rowValues = Lists.newArrayList();
            // Values follow FIELD_LIST order, six per row, so they line up index by index with
            // newEntryFields.
            FIELD_LIST.forEach(field -> {
                // 工作单位
                if ("unitname".equals(field)) {
                    // 从曾任职组织里拿到单位名称
                    rowValues.add(commonService.getPreWorkUnitName(map));
                } else if ("enddateshow".equals(field)) {
                    // The end date display column takes the same value as the end date column.
                    rowValues.add(map.get("enddate"));
                } else {
                    rowValues.add(map.get(field));
                }
            });
            vs.addRow(rowValues.toArray());
        });
        // 在岗记录
        maps.forEach(map -> {
            List<Object> rowValues = Lists.newArrayList();
            FIELD_LIST.forEach(field -> {
                // 工作单位
                if ("unitname".equals(field)) {
                    // 获取当前在职信息
                    rowValues.add(commonService.getCurrentWork(map));
                } else if ("enddateshow".equals(field)) {
                    // As for prior experience, the display column copies the end date value.
                    rowValues.add(map.get("enddate"));
                } else {
                    rowValues.add(map.get(field));
                }
            });
            vs.addRow(rowValues.toArray());
        });
        // 数据设置完成，结束赋值
        commonService.endCreateEntry(model, newEntryName, vs);
        // 刷新视图
        this.getView().updateView("entryentity");
        // Both the copied entry and the new entry are refreshed so the rows written above appear.
        this.getView().updateView(newEntryName);
    }

}
