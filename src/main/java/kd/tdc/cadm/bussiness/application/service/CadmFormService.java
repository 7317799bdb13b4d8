/*
 * Form helpers shared by the cadm bill pages: the bill header, person card and appointment view
 * embedded in a page, and the exam item score panel (labels, remarks and rate controls built at
 * run time from a cooperation bill's exam items).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;

public class CadmFormService {

    /**
     * 展示单据头
     */
    public void showBillHead(IFormView view, String targetKey) {
        showBillHead(view, targetKey, new java.util.HashMap<>());
    }

    public void showBillHead(IFormView view, String targetKey, Map<String, Object> customParams) {
        showInContainer(view, "cadm_headbillinfo", targetKey, customParams);
    }

    /**
     * 展示人员信息卡片
     */
    public void showPersonInfoCard(IFormView view, String targetKey) {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("employee", view.getModel().getDataEntity().getLong("employee.id"));
        showInContainer(view, "cadm_appointbaseinfo", targetKey, params);
    }

    /**
     * 展示任用信息
     */
    public void showAppointInfoFlex(IFormView view, String targetKey) {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("nominatebill", view.getModel().getDataEntity().getLong("nominatebill.id"));
        showInContainer(view, "cadm_nominatebill_layout", targetKey, params);
    }

    private void showInContainer(IFormView view, String formId, String targetKey, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(parameter);
    }

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }

    /**
     * 列表数据提供者：填充处理人列
     */
    public static class CadmListShowHandler {

        private final AbstractListPlugin plugin;
        private final String handlerField;

        public CadmListShowHandler(AbstractListPlugin plugin, String handlerField) {
            this.plugin = plugin;
            this.handlerField = handlerField;
        }
    }

    /**
     * 创建流式布局面板
     *
     * @param key 面板标识
     */
    public FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setDirection("column");
        flexPanelAp.setWrap(false);
        return flexPanelAp;
    }

    /**
     * 创建考察项标签，例如"1. 政治品质"
     *
     * @param index      考察项序号
     * @param examItemBo 考察项
     */
    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap-" + examItemBo.getExamItemId());
        labelAp.setName(new LocaleString(index + ". " + examItemBo.getExamItemName()));
        labelAp.setFontSize(14);
        return labelAp;
    }

    /**
     * 创建考察项备注标签
     *
     * @param examItemBo 考察项
     */
    public LabelAp createRemarkLabelAp(ExamItemBo examItemBo) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("remarklabelap-" + examItemBo.getExamItemId());
        labelAp.setName(new LocaleString(examItemBo.getItemRemark()));
        labelAp.setFontSize(12);
        labelAp.setForeColor("#999999");
        return labelAp;
    }

    /**
     * 创建考察项评分控件，标识为"rateap-{考察项ID}"
     *
     * @param examItemId 考察项ID
     * @param lock       锁定的状态，如"view,submit,audit"
     */
    public RateAp createRateAp(String examItemId, String lock) {
        RateAp rateAp = new RateAp();
        rateAp.setKey("rateap-" + examItemId);
        rateAp.setCount(5);
        rateAp.setAllowHalf(false);
        rateAp.setLock(lock);
        return rateAp;
    }

    /**
     * 协作单的考察项分录转为考察项，按分录顺序
     *
     * @param coopBill 协作单（含分录 entryentity：examitem、itemremark、score）
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        DynamicObjectCollection rows = coopBill.getDynamicObjectCollection("entryentity");
        List<ExamItemBo> examItemBos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject examItem = row.getDynamicObject("examitem");
            BigDecimal score = row.get("score") == null ? BigDecimal.ZERO : row.getBigDecimal("score");
            examItemBos.add(new ExamItemBo(examItem.getString("id"), examItem.getString("name"),
                row.getString("itemremark"), score));
        }
        return examItemBos;
    }
}
