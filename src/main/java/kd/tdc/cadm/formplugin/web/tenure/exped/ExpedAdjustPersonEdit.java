/*
 * Works as a child dialog that edits the inspectors ("coophandler") and interviewees
 * ("interviewee") of one row of the parent form's "entryentity". When data is bound, it copies
 * that row's two lists into its own fields, choosing the row by the "currentRowIndex" custom
 * parameter. A successful "confirm" sends the edited lists and the same index back to the parent,
 * then closes the dialog. Each change to "coophandler" compares the edited ids with the parent
 * row's ids and shows "adjusthandler" only while the two differ.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * @desc 既往考察调整-考察人、面谈人
 */
public final class ExpedAdjustPersonEdit extends HRCoreBaseBillEdit {
    private static final String BTN_CONFIRM = "confirm";
    private static final String ADJUST_HANDLER ="adjusthandler";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 当前行的数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast unboxes through Integer, so a missing parameter or one of another type throws
        // here. The same rule applies in propertyChanged.
        int currentRowIndex = (int) formShowParameter.getCustomParam("currentRowIndex");
        DynamicObject entryRowEntity = this.getView().getParentView().getModel().getEntryRowEntity("entryentity", currentRowIndex);
        DynamicObjectCollection coophandler = entryRowEntity.getDynamicObjectCollection("expedcoop.coophandler");
        DynamicObjectCollection interviewee = entryRowEntity.getDynamicObjectCollection("expedcoop.interviewee");
        this.getModel().setValue("coophandler", coophandler);
        this.getModel().setValue("interviewee", interviewee);
        // “调整人员说明”默认隐藏，考察人发生改变时显示
        this.getView().setVisible(Boolean.FALSE, ADJUST_HANDLER);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Data goes back only when the confirm operation succeeds. A failed confirm leaves the
        // dialog open and the parent unchanged.
        if (BTN_CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The index is passed back as the raw object so the parent can tell which row to write
            // the returned lists into.
            Object currentRowIndex = customParams.get("currentRowIndex");
            DynamicObjectCollection coophandler = this.getModel().getEntryEntity("coophandler");
            DynamicObjectCollection interviewee = this.getModel().getEntryEntity("interviewee");
            Map<String, Object> map = new HashMap<>(16);
            map.put("currentRowIndex", currentRowIndex);
            map.put("coophandler", coophandler);
            map.put("interviewee", interviewee);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("coophandler".equals(propertyName)) {
            // 当前行的数据
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The baseline is always read again from the parent row, not from the values copied at
            // bind time. So putting back the original inspectors hides the field again.
            int currentRowIndex = (int) formShowParameter.getCustomParam("currentRowIndex");
            DynamicObject entryRowEntity = this.getView().getParentView().getModel().getEntryRowEntity("entryentity", currentRowIndex);
            DynamicObjectCollection coophandler = entryRowEntity.getDynamicObjectCollection("expedcoop.coophandler");

            // Inspectors are compared only by their "fbasedataid_id" values as sets, so reordering
            // rows or adding a duplicate id does not count as a change.
            Set<Long> before = coophandler.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toSet());
            DynamicObjectCollection afterCoopHandler = this.getModel().getDataEntity().getDynamicObjectCollection("coophandler");
            Set<Long> after = afterCoopHandler.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // 新增的
            HashSet<Long> addHandler = new HashSet<>(16);
            addHandler.addAll(after);
            addHandler.removeAll(before);
            // 删除的
            HashSet<Long> delHandler = new HashSet<>(16);
            delHandler.addAll(before);
            delHandler.removeAll(after);
            // Example: before {1,2}, after {2,3} gives added {3} and removed {1}, so the field is
            // shown. After {2,1} both sets are empty, so it stays hidden.
            if (CollectionUtils.isEmpty(addHandler) && CollectionUtils.isEmpty(delHandler)) {
                this.getView().setVisible(Boolean.FALSE, ADJUST_HANDLER);
            } else {
                this.getView().setVisible(Boolean.TRUE, ADJUST_HANDLER);
            }
        }
    }
}
