/*
 * Drives a tenure qualification edit page: after data binding it builds anchor items from the
 * content flex panels, embeds a read-only employee header form, and re-sorts the supervisory
 * entry. The operations addsupv and modifysupe open a modal supervisory form whose close callback
 * "supervisory" triggers a re-sort. The operation deletesupv only asks for confirmation, and
 * confirmCallBack then runs the entry delete and save. Cancel prompts for the manage and
 * assessment sections restore field values from a base64 snapshot of the record, cached under
 * "tenureDO" after data binding. The sections' update, save and cancel buttons unlock the fields,
 * save the record (and the snapshot) and lock them, or raise those cancel prompts.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;

/**
 * @description 任职资格表单界面插件
 */
public final class TenureBasePlugin extends HRBaseDataCommonEdit {
    private static final Log LOG = LogFactory.getLog(TenureBasePlugin.class);

    /**
     * Entry key shared by the sort routine, the modify operation and the close handling, so all
     * three work on the same collection.
     */
    private static final String SUPERVISORY_ENTRY_ENTITY = "supervisoryentryentity";
    /**
     * Callback id that ties the delete confirmation raised in opSupervisory to the delete branch
     * of confirmCallBack.
     */
    private static final String BEFORE_DELETE_ENTRY = "before_delete_entry";
    /**
     * Callback id matched only by confirmCallBackTenureManager; a Yes result rolls the manage
     * section back and a Cancel result keeps it editable.
     */
    private static final String TENURE_MANAGE_CANCEL = "tenure_manage_cancel";
    /**
     * Callback id matched only by confirmCallBackTenureAssess, with the same Yes/Cancel split as
     * the manage prompt.
     */
    private static final String TENURE_ASSESS_CANCEL = "tenure_assess_cancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("updatemanage", "savemanage", "cancelmanage", "updateexam", "saveexam", "cancelexam");
    }

    /**
     * 管理任职、转正考核的修改（如取消时选“取消”解锁）、保存（保存后如选“确定”锁定）、取消（二次确认）
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String callBackId = key.endsWith("manage") ? TENURE_MANAGE_CANCEL : TENURE_ASSESS_CANCEL;
        if (key.startsWith("cancel")) {
            getView().showConfirm(ResManager.loadKDString("取消后修改的内容将不会保存，确认取消？", "TenureBasePlugin_12", "tdc-cadm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
        } else if (key.startsWith("update")) {
            confirmCallBack(new MessageBoxClosedEvent(this, callBackId, MessageBoxResult.Cancel));
        } else if (getView().invokeOperation("save").isSuccess()) {
            getPageCache().put("tenureDO", SerializationUtils.serializeToBase64(getModel().getDataEntity()));
            confirmCallBack(new MessageBoxClosedEvent(this, callBackId, MessageBoxResult.Yes));
        }
    }

    /**
     * Steps run in a fixed order: anchors are built from metadata, then the header form is
     * embedded, and finally the supervisory rows are sorted and flagged for display.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 初始化锚点
        initAnchorControlAp();

        // 加载表头基本的员工信息
        FormShowParameter head = new FormShowParameter();
        head.getOpenStyle().setShowType(ShowType.InContainer);
        head.getOpenStyle().setTargetKey("head");
        head.setFormId("cadm_perbaseinfo");
        head.setStatus(OperationStatus.VIEW);
        // Passes the current record's id so the embedded header form can resolve which tenure and
        // employee to show.
        head.setCustomParam("tenure", getModel().getValue("id"));

        getView().showForm(head);

        flexHandlerSupervisory();
        getPageCache().put("tenureDO", SerializationUtils.serializeToBase64(getModel().getDataEntity()));
    }

    /**
     * 初始化锚点
     */
    private void initAnchorControlAp() {

        List<AnchorItems> anchorItemsList = new ArrayList<>(10);

        AnchorControl anchorControl = this.getView().getControl("anchorcontrolap");

        // Reads this form's own runtime metadata so the anchors follow the designed panel layout
        // and not hard-coded keys.
        String id = MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);

        List<ControlAp<?>> contentPanels = formMetadata.getItems().stream()
                .filter(item -> "contentflexpanelap".equals(item.getKey()))
                .collect(Collectors.toList());

        // Assumes a panel keyed contentflexpanelap exists; without it, get(0) throws and no
        // anchors are added.
        FlexPanelAp flexPanelAp = (FlexPanelAp) contentPanels.get(0);

        List<ControlAp<?>> items = flexPanelAp.getItems();

        // Only direct FlexPanelAp children become anchors, each captioned with its localized name,
        // so nested panels and other controls get no anchor.
        items.forEach(controlAp -> {
            if (controlAp instanceof FlexPanelAp) {
                AnchorItems anchorItems = new AnchorItems();
                anchorItems.setTarget(controlAp.getKey());
                anchorItems.setCaption(controlAp.getName().getLocaleValue());
                anchorItemsList.add(anchorItems);
            }
        });
        anchorControl.addItems(anchorItemsList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Stops on a failed operation result, so no dialog opens and no confirmation is shown
        // after a failed validation.
        if(null != args.getOperationResult() && !args.getOperationResult().isSuccess()){
            return;
        }
        // 操作监督信息
        opSupervisory(operateKey, args);
    }

    /**
     * 操作监督信息
     * @param args
     */
    private void opSupervisory(String operateKey,AfterDoOperationEventArgs args){
        if ("addsupv".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("cadm_supervisoryinfo");
                formShowParameter.setCustomParam("operation", "add");
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisory"));
                this.getView().showForm(formShowParameter);
            }
        }
        if ("deletesupv".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                // Only asks here; the delete and save run in confirmCallBack, and only if the user
                // chooses Yes.
                getView().showConfirm(ResManager.loadKDString("操作成功后，数据将被删除且不可撤回，确认继续？", "TenureBasePlugin_11", "tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BEFORE_DELETE_ENTRY, this));
            }
        }
        if ("modifysupe".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("cadm_supervisoryinfo");
                // The status stays ADDNEW even when editing; the "edit" operation parameter
                // together with the serialized row is what marks this call as a modification.
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("id", getModel().getDataEntity().getLong("employee.id"));
                // Relies on a selected current row in the supervisory entry; that row is
                // serialized and handed to the modal form.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(SUPERVISORY_ENTRY_ENTITY);
                DynamicObject dynamicObject = getModel().getEntryEntity(SUPERVISORY_ENTRY_ENTITY).get(entryCurrentRowIndex);
                formShowParameter.setCustomParam("entryDO", SerializationUtils.serializeToBase64(dynamicObject));
                formShowParameter.setCustomParam("operation", "edit");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisory"));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // The delete runs before the save so the saved data no longer has the row. Then the
        // re-sort refreshes the display flags, and the changed flag is cleared so closing the page
        // does not prompt about edits the user did not make.
        if (BEFORE_DELETE_ENTRY.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().invokeOperation("deleteentrysupe");
            this.getView().invokeOperation("saveentry");
            // 重新排序
            flexHandlerSupervisory();
            getModel().setDataChanged(false);
        }

        // Every confirmation passes through both cancel handlers, and each one acts only on its
        // own callback id.
        confirmCallBackTenureManager(evt);

        confirmCallBackTenureAssess(evt);
    }

    /**
     * 取消编辑管理任职，二次确认，编辑数据回滚
     * @param evt
     */
    private void confirmCallBackTenureManager(MessageBoxClosedEvent evt) {
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_MANAGE_CANCEL) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Restores extenuredate from the cached snapshot, then locks the field and swaps the
            // save/cancel buttons back to the single update button.
            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(getPageCache().get("tenureDO"));
            getModel().setValue("extenuredate", tenureDO.getDate("extenuredate"));
            getView().setEnable(false, "extenuredate");
            getView().setVisible(false, "savemanage","cancelmanage");
            getView().setVisible(true, "updatemanage");

        }

        // Declining the cancel keeps the section in edit mode: the field stays enabled and the
        // save/cancel buttons stay visible.
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_MANAGE_CANCEL) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            getView().setEnable(true, "extenuredate");
            getView().setVisible(true, "savemanage","cancelmanage");
            getView().setVisible(false, "updatemanage");
        }
    }
    /**
     * 取消编辑转正考核，二次确认，编辑数据回滚
     * @param evt
     */
    private void confirmCallBackTenureAssess(MessageBoxClosedEvent evt) {
        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_ASSESS_CANCEL) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Restores the three assessment values from the snapshot, locks them and the
            // attachment, and refreshes the exam panel so the reverted values are shown.
            DynamicObject tenureDO = (DynamicObject) SerializationUtils.deSerializeFromBase64(getPageCache().get("tenureDO"));
            getModel().setValue("assessdate", tenureDO.getDate("assessdate"));
            getModel().setValue("assessresult",tenureDO.get("assessresult"));
            getModel().setValue("assesscontent",tenureDO.get("assesscontent"));
            getView().setEnable(false,"assessdate","tenureattachment","assessresult", "assesscontent");
            getView().setVisible(false, "saveexam","cancelexam");
            getView().setVisible(true,"updateexam");
            this.getView().updateView("tenureexamflex");
        }

        if (HRStringUtils.equals(evt.getCallBackId(), TENURE_ASSESS_CANCEL) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            getView().setEnable(true,"assessdate","assessresult", "assesscontent","tenureattachment");
            getView().setVisible(true,"saveexam","cancelexam");
            getView().setVisible(false,"updateexam");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the supervisory modal's close triggers a re-sort, whether it was opened for add or
        // for edit.
        if("supervisory".equals(closedCallBackEvent.getActionId())){
            // 重新排序
            flexHandlerSupervisory();
        }
    }

    /**
     * 页面重新排序
     */
    private void flexHandlerSupervisory() {

        // Hides the no-data hint first, so it is shown again only when the entry turns out to be
        // null or empty.
        getView().setVisible(Boolean.FALSE, "nodata");
        DynamicObjectCollection supervisoryEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(SUPERVISORY_ENTRY_ENTITY);
        if (supervisoryEntryEntity==null || supervisoryEntryEntity.isEmpty()){
            getView().setVisible(Boolean.TRUE,"nodata");
            return;
        }

        DynamicObject tenureDO = getModel().getDataEntity();
        int isShowButton = 1;
        // For tenure status LEAVE the fixed-row card is hidden, and every row gets isshowbutton 0
        // so its row buttons are suppressed.
        if(!HRObjectUtils.isEmpty(tenureDO) && TenureStatusEnum.LEAVE.getNumber().equals(tenureDO.getString("tenurestatus"))) {
            getView().setVisible(false, "cardentryfixrowap");
            isShowButton = 0;
        }

        // Sorts rows by recorddate, newest first.
        List<DynamicObject> dynamicObjects = supervisoryEntryEntity.stream().sorted(
                Comparator.comparing(dynamicObject -> dynamicObject.getDate("recorddate"), Comparator.reverseOrder())).collect(Collectors.toList());

        for (int i = 0; i < dynamicObjects.size() ; i++) {
            // Sets isshowlinesuper to the count of rows below each row. With 3 rows the values are
            // 2, 1, 0. A single row gets 1 instead of 0.
            dynamicObjects.get(i).set("isshowlinesuper", dynamicObjects.size()==1?1:dynamicObjects.size()-1-i);
            dynamicObjects.get(i).set("isshowbutton", isShowButton);
        }
        // Refills the same collection in sorted order and writes it back, so the model and view
        // show the new order.
        supervisoryEntryEntity.clear();
        supervisoryEntryEntity.addAll(dynamicObjects);
        getModel().getDataEntity(true).set(SUPERVISORY_ENTRY_ENTITY, supervisoryEntryEntity);
        getView().updateView(SUPERVISORY_ENTRY_ENTITY);
        // The sort and the display flags are not user edits, so the changed flag is cleared
        // afterwards.
        getModel().setDataChanged(false);

    }

    /**
     * 关闭处理
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        CadmFormService cadmFormService = new CadmFormService();
        // Marks these properties as unchanged so that differences coming only from display
        // processing do not trigger the unsaved-changes prompt on close.
        cadmFormService.setPropertyNotDataChanged(getModel(), "tenureplanstarttime", "tenurerealstarttime", "realenddate", "positiveentryentity", "exampositentryentity", SUPERVISORY_ENTRY_ENTITY);

        super.beforeClosed(e);
    }
}
