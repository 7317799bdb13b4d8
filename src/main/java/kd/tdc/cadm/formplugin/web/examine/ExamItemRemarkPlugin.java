/*
 * Edits the item remarks of one examplanentry row of the parent form in a child dialog.
 * beforeBindData reads the currentRowIndex and itemgroup custom params and copies that parent
 * row's itemremarkentry into remarkentryentity. On a successful confirm the edited entries go back
 * to the parent with the same row index and group name, and the dialog closes. The parent view
 * must still be open, because the child reads its model directly.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class ExamItemRemarkPlugin extends HRDynamicFormBasePlugin {

    private static final String BTN_CONFIRM = "confirm";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initInfoFromParent();
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 初始化父单据的考核项备注信息
     */
    private void initInfoFromParent() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemGroupName = (String) customParams.get("itemgroup");
        this.getModel().setValue("itemgroup", itemGroupName);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("remarkentryentity");
        // 获取子单据结构
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
        // currentRowIndex must be passed as an Integer; a missing value fails on unboxing.
        int currentRowIndex = (Integer) customParams.get("currentRowIndex");

        // 获取父单据的分组考核事项计划与考核项备注
        DynamicObjectCollection subCollection = this.getView().getParentView().getModel()
                .getEntryRowEntity("examplanentry", currentRowIndex)
                .getDynamicObjectCollection("itemremarkentry");

        // 初始化子单据考核项备注
        for (DynamicObject itemRemarkEntry : subCollection) {
            DynamicObject examItem = itemRemarkEntry.getDynamicObject("examitem");
            String remark = itemRemarkEntry.getString("itemremark");
            // New rows of the child entry type are built because the parent rows use examitem
            // while the child uses planexamitem.
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("planexamitem", examItem);
            dynamicObject.set("itemremark", remark);
            entryentity.add(dynamicObject);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // Data is returned and the dialog closed only after a successful confirm; any other
        // operation leaves it open.
        if (BTN_CONFIRM.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object currentRowIndex = customParams.get("currentRowIndex");
            String itemGroupName = (String) customParams.get("itemgroup");
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("remarkentryentity");

            // The row index is sent back as received, so the parent gets the same examplanentry
            // row that the remarks were read from.
            Map<String, Object> map = new HashMap<>(3);
            map.put("currentRowIndex", currentRowIndex);
            map.put("itemremarkentry", entryentity);
            map.put("groupname", itemGroupName);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }
}
