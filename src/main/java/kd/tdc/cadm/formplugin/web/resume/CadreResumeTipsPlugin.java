/*
 * A popup opened from a cadre resume view that offers newer data for a single field of the parent.
 * On creation it caches the open style's target key and asks CadreResumeCommonService to load new
 * data for that key and the parent's employee. It then hides the usenewdata control, or lets
 * parentViewStatusVisible decide, depending on a permission check. Every operation is cancelled
 * when windowUpdatePer fails. After a successful usenewdata operation it builds one value from the
 * tips_ page-cache entries, returns it to the parent under the target key, and closes.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * 功能名称：干部履历-预警提醒
 */
public final class CadreResumeTipsPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(CadreResumeTipsPlugin.class);
    private static final String TARGET_KEY = "targetkey";
    private static final String USE_NEW_DATA = "usenewdata";
    /**
     * Permission item passed to checkPermission together with the entity cadm_resume. Without this
     * permission, the usenewdata control stays hidden.
     */
    private static final String UPDATE_LIMIT = "4715a0df000000ac";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CadreResumeCommonService cadreResumeCommonService = new CadreResumeCommonService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String targetKey = formShowParameter.getOpenStyle().getTargetKey();
        // afterDoOperation runs in a later request and reads the target key back from the page
        // cache to learn which parent field the returned value belongs to.
        this.getView().getPageCache().put(TARGET_KEY, targetKey);
        // This requires a parent view whose model holds a non-null employee DynamicObject. The
        // cast and getLong run without a guard.
        long employeeId = ((DynamicObject) this.getView().getParentView().getModel().getValue("employee")).getLong("id");
        cadreResumeCommonService.getNewData(targetKey, this.getView(), employeeId);
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPer = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume", UPDATE_LIMIT);
        // Without the permission the control is hidden and parentViewStatusVisible is skipped, so
        // the parent view's status cannot make it visible again.
        if (!hasPer) {
            this.getView().setVisible(Boolean.FALSE, new String[]{USE_NEW_DATA});
            return;
        }
        cadreResumeCommonService.parentViewStatusVisible(this.getView(), USE_NEW_DATA);
    }

    // 无更新权限时取消操作
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        CadreResumeCommonService cadreResumeCommonService = new CadreResumeCommonService();
        // This cancels every operation on this form, not only usenewdata, whenever windowUpdatePer
        // returns false.
        boolean hasPer = cadreResumeCommonService.windowUpdatePer(this.getView());
        if (!hasPer) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (USE_NEW_DATA.equals(operateKey)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IPageCache pageCache = this.getView().getPageCache();
            String fieldKey = pageCache.get(TARGET_KEY);
            String dateStr = pageCache.get("tips_date");
            String baseDataId = pageCache.get("tips_basedataid");
            String newData = pageCache.get("tips_newdata");
            Map<String, Object> paramMap = Maps.newHashMap();
            try {
                // Values are chosen in priority order: a date, then a non-zero base data id, then
                // the raw text. For example, tips_date empty, tips_basedataid "0" and tips_newdata
                // "-" give {fieldKey: ""}.
                if (HRStringUtils.isNotEmpty(dateStr)) {
                    // The date is parsed with the localized pattern "yyyy年MM月dd日". A string that
                    // does not match throws ParseException, which is logged and rethrown as
                    // KDBizException, so nothing is returned and the view stays open.
                    paramMap.put(fieldKey, HRDateTimeUtils.parseDate(dateStr, ResManager.loadKDString("yyyy年MM月dd日", "CadreResumeTipsPlugin_0", "tdc-cadm-formplugin")));
                } else if (HRStringUtils.isNotEmpty(baseDataId) && Long.parseLong(baseDataId) != 0) {
                    paramMap.put(fieldKey, Long.parseLong(baseDataId));
                } else {
                    if ("-".equals(newData)) {
                        newData = "";
                    }
                    paramMap.put(fieldKey, newData);
                }
            } catch (ParseException e) {
                LOG.error("parse date error by {}", dateStr, e);
                throw new KDBizException(e.getMessage());
            }
            // The value is handed to the parent before the view closes.
            this.getView().returnDataToParent(paramMap);
            this.getView().close();
        }
    }

}
