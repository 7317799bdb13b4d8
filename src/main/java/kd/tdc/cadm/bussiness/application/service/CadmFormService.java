/*
 * Form services shared by the cadm plug-ins.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class CadmFormService {

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }

    /** Embeds the bill header sub-form in the container (temporary until the issue area lands). */
    public void showBillHead(IFormView view, String containerKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        Map<String, Object> params = new HashMap<>(16);
        params.put("billno", bill.getString("billno"));
        showBillHead(view, containerKey, params);
    }

    public void showBillHead(IFormView view, String containerKey, Map<String, Object> customParams) {
        embed(view, "cadm_headbillinfo", containerKey, customParams);
    }

    public void showPersonInfoCard(IFormView view, String containerKey) {
        embed(view, "cadm_appointbaseinfo", containerKey, new HashMap<>(16));
    }

    public void showAppointInfoFlex(IFormView view, String containerKey) {
        embed(view, "cadm_nominatebill_layout", containerKey, new HashMap<>(16));
    }

    private void embed(IFormView view, String formId, String containerKey, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        view.showForm(parameter);
    }

    /**
     * Shows a list cell of a user field (a user, or several as multi-basedata) as the users'
     * numbers, comma separated.
     */
    public void billListShowHandler(PackageDataEvent e, String userField) {
        Object users = e.getRowData().get(userField);
        if (users instanceof DynamicObjectCollection) {
            e.setFormatValue(((DynamicObjectCollection) users).stream()
                .map(user -> user.getString("fbasedataid.number")).collect(Collectors.joining(",")));
        } else if (users instanceof DynamicObject) {
            e.setFormatValue(((DynamicObject) users).getString("number"));
        }
    }

    /** Shows the outcome of a batch operation: the title and one line per failed bill. */
    public void showBosDefaultOperationResult(String title, List<String> errorMsgList, IFormView view) {
        OperationResult result = new OperationResult();
        result.setSuccess(errorMsgList.isEmpty());
        result.setMessage(title);
        errorMsgList.forEach(message -> result.addError(null, message));
        view.showOperationResult(result);
    }

    /** List data provider that fills the handler column (temporary until the issue area lands). */
    public static class CadmListShowHandler extends ListDataProvider {

        private final String handlerField;

        public CadmListShowHandler(AbstractListPlugin plugin, String handlerField) {
            this.handlerField = handlerField;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            for (DynamicObject row : rows) {
                row.values().put("handler", ((DynamicObjectCollection) row.get(handlerField)).stream()
                    .map(user -> user.getString("fbasedataid.name")).collect(Collectors.joining(",")));
            }
            return rows;
        }
    }
}
