/*
 * Edits an existing supervisory entry row on the parent form, or adds a new one, from a child
 * dialog and then saves the parent. In edit mode, beforeBindData deserializes the Base64 row
 * passed as entryDO and copies its title, content, content tag, record date and attachments into
 * the dialog. It then clears the dirty flag. After a successful savesupe operation,
 * afterDoOperation either overwrites the parent row with the matching id or appends a new row. It
 * then stamps the parent's modifier and modify time, saves it through the tenure service,
 * refreshes the parent grid and closes. Neither path goes on while the page cache still records an
 * attachment upload.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;

/**
 * kd.tdc.cadm.formplugin.web.tenure.SupervisoryInfoPlugin
 *
 * @description 监督管理信息
 */
public final class SupervisoryInfoPlugin extends HRDynamicFormBasePlugin {
    /**
     * Field keys shared by the dialog model and the parent's supervisory rows, so values copy
     * between them key for key.
     */
    private static final String CONTENT = "content";
    private static final String CONTENT_TAG = "content_tag";
    private static final String TITLE = "title";
    private static final String RECORD_DATE = "recorddate";
    private static final String ATTACHMENT_FIELD = "attachmentfield";
    /**
     * 分录标识
     */
    private static final String SUPERVISORY_ENTRY_ENTITY = "supervisoryentryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String base64 = (String) formShowParameter.getCustomParam("entryDO");
        // Only edit mode preloads values; in any other mode the dialog starts blank and entryDO is
        // never read here.
        if ("edit".equals(formShowParameter.getCustomParam("operation"))) {
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(base64);
            getModel().setValue(CONTENT, dynamicObject.get(CONTENT));
            getModel().setValue(CONTENT_TAG, dynamicObject.get(CONTENT_TAG));
            getModel().setValue(TITLE, dynamicObject.get(TITLE));
            getModel().setValue(RECORD_DATE, dynamicObject.getDate(RECORD_DATE));
            // Attachments are set straight on the data entity. Clearing the dirty flag afterwards
            // makes all the preloaded values count as unchanged, so a dialog closed without edits
            // shows no pending changes.
            getModel().getDataEntity(true).set(ATTACHMENT_FIELD, dynamicObject.get(ATTACHMENT_FIELD));
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        TenureApplicationService tenureApplicationService = new TenureApplicationService();
        CadmFormService cadmFormService = new CadmFormService();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Every other operation is ignored by this handler.
        if (!"savesupe".equals(operateKey)) {
            return;
        }
        if (!args.getOperationResult().isSuccess()) {
            List<IOperateInfo> operateInfos = args.getOperationResult().getAllErrorOrValidateInfo();
            // Only a single error or validation message is shown; with none or several, this code
            // shows nothing.
            if (!CollectionUtils.isEmpty(operateInfos) && operateInfos.size() == 1) {
                getView().showErrorNotification(operateInfos.get(0).getMessage());
            }
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String operation = (String) formShowParameter.getCustomParam("operation");
        if ("edit".equals(operation) && args.getOperationResult().isSuccess()) {
            // The parent's data entity is changed in place, so the edits appear in the parent view
            // once its grid is refreshed below.
            DynamicObject parentDataEntity = getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
            String base64 = (String) formShowParameter.getCustomParam("entryDO");
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(base64);
            // Checked before anything is written, so a pending upload leaves the parent untouched
            // and the dialog open for another try.
            if (hasAttachmentUploading()) {
                getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "SupervisoryInfoPlugin_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            // Rows are matched by id against the row originally passed in. If none matches,
            // nothing is changed, yet the parent is still stamped and saved.
            entryEntity.forEach((row) -> {
                if (row.getLong("id") == dynamicObject.getLong("id")) {
                    row.set(CONTENT, getModel().getValue(CONTENT));
                    row.set(CONTENT_TAG, getModel().getValue(CONTENT_TAG));
                    row.set(TITLE, getModel().getValue(TITLE));
                    row.set(RECORD_DATE, getModel().getValue(RECORD_DATE));
                    row.set(ATTACHMENT_FIELD, getModel().getValue(ATTACHMENT_FIELD));
                }
            });
            parentDataEntity.set("modifier", RequestContext.get().getCurrUserId());
            parentDataEntity.set("modifytime", new Date());
            // The edit path saves through updateSupervisory, while the add path uses saveOne.
            tenureApplicationService.updateSupervisory(parentDataEntity);
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SupervisoryInfoPlugin_0", "tdc-cadm-formplugin", new Object[0]));
            getView().getParentView().updateView(SUPERVISORY_ENTRY_ENTITY);
            // Sends the parent view's pending notification and grid refresh to the client as part
            // of this request.
            getView().sendFormAction(getView().getParentView());
            // Marking the dialog fields unchanged before closing keeps the close from treating the
            // saved values as unsaved edits.
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{TITLE, RECORD_DATE, CONTENT, CONTENT_TAG, ATTACHMENT_FIELD});
            getView().close();

        } else {
            // 新增
            if (hasAttachmentUploading()) {
                getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "SupervisoryInfoPlugin_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            DynamicObject parentDataEntity = getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = parentDataEntity.getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
            // addNew appends the row to the parent collection, so the values set below are already
            // part of the parent when it is saved.
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set(CONTENT, getModel().getValue(CONTENT));
            dynamicObject.set(CONTENT_TAG, getModel().getValue(CONTENT_TAG));
            dynamicObject.set(TITLE, getModel().getValue(TITLE));
            dynamicObject.set(RECORD_DATE, getModel().getValue(RECORD_DATE));
            dynamicObject.set(ATTACHMENT_FIELD, getModel().getValue(ATTACHMENT_FIELD));
            parentDataEntity.set("modifier", RequestContext.get().getCurrUserId());
            parentDataEntity.set("modifytime", new Date());
            // The whole parent entity is saved, including the new row and the modifier stamp.
            tenureApplicationService.saveOne(parentDataEntity);
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SupervisoryInfoPlugin_0", "tdc-cadm-formplugin", new Object[0]));
            getView().getParentView().updateView(SUPERVISORY_ENTRY_ENTITY);
            getView().sendFormAction(getView().getParentView());
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[]{TITLE, RECORD_DATE, CONTENT, CONTENT_TAG, ATTACHMENT_FIELD});
            getView().close();
        }
    }

    /**
     * 附件上传状态判断
     */
    private boolean hasAttachmentUploading() {
        // Uploads in progress are looked up in the page cache under "UploadingAtt" followed by the
        // page id; any non-blank value counts as a pending upload.
        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }
}
