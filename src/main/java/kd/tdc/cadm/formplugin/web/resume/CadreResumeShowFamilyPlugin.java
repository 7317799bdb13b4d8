/*
 * Builds the read-only family-member view of a cadre resume. Before binding, initData copies the
 * existing entry through the common service, loads the family-member records for the person id in
 * the form's custom parameters, and writes them into "entryentitynew", leaving out records the
 * service flags as a spouse. A permission check then decides whether the "usedata" control can be
 * shown. The confirm callback and the before-operation handler share one gate: window update
 * permission first, then data-rule validation, and only then the cover handling under the
 * "familycover" tag.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 干部简历-查看视图-家庭信息
 */
@SuppressWarnings("java:S1192")
public final class CadreResumeShowFamilyPlugin extends HRDynamicFormBasePlugin {
    // 字段key
    private static final List<String> FIELD_LIST = Lists.newArrayList("familymembship", "familymembername",
            "familybirthday", "familypoliticalstatus", "familyworkunitposition");
    // 覆盖按钮的tag
    private static final String COVER = "familycover";
    // 更新权限
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    /**
     * 将分录复制为新的分录
     * @param eventObject 事件对象
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // initData runs before the permission check, so both entries are filled and refreshed for
        // every user; the check below only affects the "usedata" control.
        initData();
        // 视图状态
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPermiss = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume",
                UPDATE_LIMIT);
        // Without update permission the control is hidden and parentViewStatusVisible is never
        // called; with permission, that service decides its visibility.
        if (!hasPermiss) {
            getView().setVisible(false, "usedata");
            return;
        }
        commonService.parentViewStatusVisible(getView(), "usedata");
    }

    /**
     * 提示框确认按钮回调
     * @param messageBoxClosedEvent 关闭事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // Without window update permission the callback ends silently; a closed print-window
        // message box is ignored only after this check passes.
        boolean hasPer = commonService.windowUpdatePer(getView());
        if (!hasPer) {
            return;
        }
        // 批量引入回调
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("CadreResumePrintWindowPlugin".equals(callBackId)) {
            return;
        }
        // A callback has no operation to cancel, so null is passed; a true result ends the handler
        // before the cover callback runs.
        boolean cancelDataRight = commonService.dataRuleValidate(getView(), null);
        if (cancelDataRight) {
            return;
        }
        // 覆盖按钮的回调
        commonService.coverCallBack(getView(), messageBoxClosedEvent, COVER);
    }

    /**
     * 操作之前的事件
     * @param args 操作之前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        // 窗口操作权限校验
        boolean hasPer = commonService.windowUpdatePer(getView());
        if (!hasPer) {
            // Missing window permission cancels the operation outright; a true data-rule result
            // only returns, since args was already handed to dataRuleValidate.
            args.setCancel(true);
            return;
        }
        boolean cancelDataRight = commonService.dataRuleValidate(getView(), args);
        if (cancelDataRight) {
            return;
        }
        // 覆盖按钮
        commonService.entryCoverDoBefore(getView(), args, COVER, this);
    }

    /**
     * 得到单据的信息，遍历后循环复制到新的分录中
     */
    private void initData() {
        CadreResumeCommonService commonService = new CadreResumeCommonService();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 复制分录
        commonService.createOriginalEntry(getView(), formShowParameter, FIELD_LIST);
        // The cast expects a Long under "personId"; any other type throws ClassCastException.
        Long personId = (Long) customParams.get("personId");
        // 获取家庭信息的数据
        List<Map<String, Object>> familyMemberList = ExternalDataService.getHrpiCommonInfoByFilter(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(personId)), "hrpi_familymemb", null);
        List<String> newEntryFields = Lists.newArrayList();
        // New-entry keys are the field keys plus "new", e.g. "familymembship" becomes
        // "familymembshipnew".
        FIELD_LIST.forEach(field -> newEntryFields.add(field + "new"));
        // With no records the method returns before beginCreateEntry, so the new entry is not
        // created and neither view is refreshed.
        if (CollectionUtils.isEmpty(familyMemberList) || familyMemberList.size() == 0) {
            return;
        }
        // 加载分录数据
        String newEntryName = "entryentitynew";
        TableValueSetter vs = commonService.beginCreateEntry(model, newEntryFields, newEntryName);
        familyMemberList.forEach(map -> {
            // 配偶不显示
            if (commonService.ifWife(map)) {
                return;
            }
            // The five values follow the order of the five new field keys.
            vs.addRow(new Object[]{map.get("familymembship_id"), map.get("name"), map.get("birthday"),
                    map.get("politicalstatus_id"), map.get("workunit")});
        });
        // 结束赋值，刷新视图
        commonService.endCreateEntry(model, newEntryName, vs);
        // The copied entry and the new entry are both refreshed so the view shows the values
        // written above.
        getView().updateView("entryentity");
        getView().updateView(newEntryName);
    }

}
