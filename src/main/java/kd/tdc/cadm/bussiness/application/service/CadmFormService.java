/*
 * Form services shared by the cadm plug-ins.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public class CadmFormService {

    /**
     * 设置字段不计入数据变更：页面关闭前的数据变更检查不再把这些字段算作用户修改
     */
    public void setPropertyNotDataChanged(IDataModel model, String... keys) {
        for (String key : keys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }

    /**
     * 人员中有已离职的，给弹窗带上默认的终止原因（customReason），返回该原因；否则返回null
     */
    public String setTerminationReasonParam(AbstractFormPlugin plugin, List<Long> empIds) {
        Map<Long, Boolean> employed = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
        if (!employed.containsValue(Boolean.FALSE)) {
            return null;
        }
        String reason = ResManager.loadKDString("人员已离职。", "CadmFormService_0", "tdc-cadm-business");
        plugin.getView().getFormShowParameter().setCustomParam("customReason", reason);
        return reason;
    }

    /**
     * 列表数据：状态在给定状态中、人员已离职的行标记离职图标（dimissionicon = "1"）
     */
    public static class DimissionIconProvider extends ListDataProvider {

        private final String statusField;
        private final List<String> statuses;

        public DimissionIconProvider(String statusField, List<String> statuses) {
            this.statusField = statusField;
            this.statuses = statuses;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            List<Long> empIds = data.stream().map(row -> row.getLong("employee.id")).distinct().collect(Collectors.toList());
            Map<Long, Boolean> employed = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
            for (DynamicObject row : data) {
                boolean left = !employed.getOrDefault(row.getLong("employee.id"), Boolean.TRUE);
                row.set("dimissionicon", left && statuses.contains(row.getString(statusField)) ? "1" : "0");
            }
            return data;
        }
    }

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
