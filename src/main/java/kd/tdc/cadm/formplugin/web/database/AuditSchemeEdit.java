/*
 * Keeps the audititems multi-select field and the audititementry rows of an audit scheme in step.
 * Choosing items in the F7 selector rebuilds the entry rows; a row keeps its earlier require value
 * when it existed before, and otherwise takes the require value from the item's base data. Binding
 * data and deleting entry rows go the other way: they copy the row item ids back into audititems.
 * These sync writes are kept from counting as user changes, both after binding and before the page
 * closes.
 */
package kd.tdc.cadm.formplugin.web.database;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;

/**
 * 审核方案 -动态表单插件
 */
public final class AuditSchemeEdit extends HRDataBaseEdit implements AfterF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 匹配项-添加F7点击监听事件
        MulBasedataEdit matchItems = this.getControl("audititems");
        // After an item is picked in the F7 selector, afterF7Select is called, which rebuilds the
        // entry rows.
        matchItems.addAfterF7SelectListener(this);
        // 列表工具条点击事件-监听
        this.addItemClickListeners("advcontoolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");
        // When the page is opened to insert new data, the rows already in the entry are flagged as
        // changed and dirty, so they count as edited data rather than untouched defaults.
        if (HRStringUtils.equals(action, "open_insert_new_data_page")) {
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("audititementry");
            for (DynamicObject entryRow : entryRows) {
                entryRow.getDataEntityState().setBizChanged(true);
                entryRow.getDataEntityState().setDirty(true);
                entryRow.getDataEntityState().setPushChanged(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("new".equals(itemKey)) {
            MulBasedataEdit matchItems = this.getControl("audititems");
            // The toolbar's "new" button opens the audititems F7 selector instead of adding a
            // blank row.
            matchItems.click();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateAuditItems();
        // The data-changed flag is cleared after the sync, so the page does not look modified just
        // because it was opened.
        this.getModel().setDataChanged(false);
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // Deleting entry rows must also remove those items from audititems, or the next F7
            // rebuild would bring them back.
            this.updateAuditItems();
        }
    }

    /**
     * 将明细更新到审核项
     */
    private void updateAuditItems() {
        DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("audititementry");
        List<Long> list = matchItemEntry.stream().map(item -> {
            return item.getDynamicObject("audititem").getLong("id");
        }).collect(Collectors.toList());
        if (list.size() > 0) {

            // The ids keep the order of the entry rows. An empty entry sets audititems to null
            // instead of an empty array.
            this.getModel().setValue("audititems", list.toArray(new Object[list.size()]));
        } else {
            this.getModel().setValue("audititems", null);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 匹配项 F7选中后，执行事件
        if ("audititems".equals(key)) {
            this.updateEntry();
        }

    }

    /**
     * 更新 我们的高级字段审核项明细数据实体
     */
    private void updateEntry() {
        // 获取明细界面*审核项的-原始值
        Map<Long, String> requireMap = this.getEntryRequireValue();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 匹配项 F7选中后，清除明细Entry
        model.deleteEntryData("audititementry");
        // The rows are created between beginInit and endInit, and the view is refreshed once at
        // the end.
        model.beginInit();
        // Each row added below gives its values in the same order as these fields: audititem id
        // first, then require.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("audititem", new Object[0]);
        setter.addField("require", new Object[0]);
        DynamicObjectCollection matchItems = this.getModel().getDataEntity().getDynamicObjectCollection("audititems");
        for (DynamicObject matchItem : matchItems) {
            // Each selected item is wrapped in a multi-select row, and the real base data object
            // sits under fbasedataid.
            DynamicObject dynamicObject = matchItem.getDynamicObject("fbasedataid");
            long id = dynamicObject.getLong("id");

            String require = null;
            // 如果明细的原始值集合中有匹配的，那么使用原值 否则取基础资料
            if (requireMap.containsKey(id)) {
                require = requireMap.get(id);
            } else {
                require = dynamicObject.getString("require");
            }
            setter.addRow(new Object[]{id, require});
        }
        model.batchCreateNewEntryRow("audititementry", setter);
        model.endInit();
        this.getView().updateView("audititementry");
    }

    /**
     * 获取明细值( 获取之前录入的*审核项的-值，也就是必须、可选、隐藏等值)
     */
    private Map<Long, String> getEntryRequireValue() {
        // If two rows hold the same item id, the later row's require value wins.
        Map<Long, String> map = new HashMap<Long, String>(16);
        // 获取界面值
        DynamicObjectCollection auditItemEntry = this.getModel().getEntryEntity("audititementry");
        for (DynamicObject auditItem : auditItemEntry) {
            // 我们的审核项-值
            long id = auditItem.getLong("audititem.id");
            // *审核项 -值
            String require = auditItem.getString("require");
            // 将值放入map
            map.put(id, require);
        }
        // 返回值
        return map;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CadmFormService cadmFormService = new CadmFormService();
        // CadmFormService is given the model and audititems so that this field is treated as not
        // data-changed when the page closes.
        cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{"audititems"});
    }
}
