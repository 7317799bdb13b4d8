/*
 * Lets the user enter brewing conclusions for candidates passed in by the parent as a
 * Base64-serialized DynamicObjectCollection. Each row copies employee, isbrewpass and comment. The
 * handler is shown only when isbrewpass is "1", but it is always kept in the hidden
 * cachenominatehandler field, so toggling isbrewpass can hide it and later restore it. When the
 * inputok operation succeeds, the whole entry is serialized back to the parent and the form
 * closes.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 录入酝酿结论
 */
public final class InputConclusionPlugin extends HRDynamicFormBasePlugin {
    /**
     * 确定
     */
    public static final String OP_INPUTOK = "inputok";

    /**
     * 分录标识
     */
    public static final String ENTRY_ENTRYENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 1.获取父页面传递的候选人集合
        String candidateDataBase64 = (String) this.getView().getFormShowParameter().getCustomParam("candidatedata");
        DynamicObjectCollection candidateData = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(candidateDataBase64);
        // An empty collection returns early, so the entry is neither cleared nor filled.
        if (candidateData.isEmpty()) {
            return;
        }

        // 2.初始化数据
        initializeData(candidateData);
    }

    /**
     * 初始化参数
     *
     * @param candidateData 候选人集合
     */
    private void initializeData(DynamicObjectCollection candidateData) {
        // 清空分录
        this.getModel().deleteEntryData(ENTRY_ENTRYENTITY);
        // One row per candidate, in the same order as the received collection.
        int[] entryRows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, candidateData.size());
        // 设置分录值
        for (int i = 0; i < entryRows.length; i++) {
            // 候选人信息
            DynamicObject candidateRow = candidateData.get(i);
            // 员工主键
            long empId = HRDyObjectPropUtil.getId(candidateRow.getDynamicObject("candcardemployee"));
            // 提名人
            long handler = HRDyObjectPropUtil.getId(candidateRow.getDynamicObject("nominatehandler"));
            // 是否酝酿
            String isBrewPass = candidateRow.getString("isbrewpass");
            // 经办人评价
            String comment = candidateRow.getString("candbrewcomment");
            // 设置选人名单分录值
            this.getModel().setValue("candcardemployee", empId, entryRows[i]);
            this.getModel().setValue("isbrewpass", isBrewPass, entryRows[i]);
            this.getModel().setValue("candbrewcomment", comment, entryRows[i]);
            // 酝酿结论是拟酝酿时，默认展示经办人
            if (HRStringUtils.equals(isBrewPass, "1")) {
                this.getModel().setValue("nominatehandler", handler, entryRows[i]);
            }
            // The handler is cached even when not displayed, so switching isbrewpass to "1" later
            // can show it.
            this.getModel().setValue("cachenominatehandler", handler, entryRows[i]);
        }
        this.getModel().updateCache();
    }

    /**
     * 属性值改变事件
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only isbrewpass changes matter; every other field change falls through to the base
        // handling.
        if (propertyName.equals("isbrewpass")) {
            // Reads and writes below use the index of the row whose isbrewpass changed.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String isBrew = (String) this.getModel().getValue("isbrewpass", rowIndex);
            if (HRStringUtils.equals(isBrew, "1")) {
                // 拟酝酿时，经办人取缓存值
                DynamicObject handler = (DynamicObject) this.getModel().getValue("cachenominatehandler", rowIndex);
                this.getModel().setValue("nominatehandler", handler, rowIndex);
            } else {
                // 非拟酝酿时，缓存并清空经办人
                DynamicObject handler = (DynamicObject) this.getModel().getValue("nominatehandler", rowIndex);
                // Caching before clearing lets a later switch back restore the handler. For
                // example, with handler H, changing away from "1" caches H and blanks the handler;
                // changing back to "1" shows H again.
                if (handler != null) {
                    this.getModel().setValue("cachenominatehandler", handler, rowIndex);
                }
                this.getModel().setValue("nominatehandler", null, rowIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The data goes back only for inputok and only when the operation reports success;
        // otherwise the form stays open.
        if (operateKey.equals(OP_INPUTOK) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 获取分录候选人实体
            DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity(ENTRY_ENTRYENTITY);
            // 列表返回
            getView().returnDataToParent(SerializationUtils.serializeToBase64(candidateEntry));
            // 关闭页面
            this.getView().close();
        }
    }
}
