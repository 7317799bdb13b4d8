/*
 * Fills a grid with one row for each tenure record of the employee passed in by the opening form,
 * leaving out records in the leave status, and returns the chosen row to that form. beforeBindData
 * reads the custom parameters and queries tenure records under the current user's data-permission
 * filters. It looks up the employee's non-deleted position relations by id and writes one entry
 * row per tenure. The operation key that opened the window is kept in the page cache. When the
 * confirm operation succeeds, afterDoOperation returns that key with the chosen tenure id, a
 * display text and the position type, then closes.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;

/**
 * @className: EffectTenureWindowPlugin
 */
public final class EffectTenureWindowPlugin extends HRDynamicFormBasePlugin {
    /**
     * 分录实体
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 点击了确认
     */
    private static final String CLICK_OK = "donothing_selecttenure";
    /**
     * 任职类型
     */
    private static final String POS_TYPE = "postype";
    /**
     * 任职记录
     */
    private static final String TENURE = "tenure";

    /**
     * 界面数据绑定前事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TenureApplicationService tenureApplicationService = new TenureApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object employeeObjId = customParams.get("employee");
        Object operateKey = customParams.get("operateKey");
        // Cached before the employee check, so the confirm handler can return it even when no rows
        // were loaded.
        getPageCache().put("operateKey", operateKey.toString());
        long employeeId;
        // A missing or zero employee id leaves the grid empty; otherwise the id is parsed from its
        // string form, so "123" gives 123.
        if (null == employeeObjId || 0L == (employeeId = Long.parseLong(employeeObjId.toString()))) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<>();
        // 数据归属性过滤
        List<QFilter> permissionQFilter = PermissionUtil.getPermissionQFilter("cadm_tenure",
                RequestContext.get().getCurrUserId(), "47150e89000000ac");
        // Permission filters are added only when the helper returns some; an empty list adds no
        // restriction.
        if (CollectionUtils.isNotEmpty(permissionQFilter)) {
            qFilters.addAll(permissionQFilter);
        }
        qFilters.add(new QFilter("employee", "=", employeeId));
        // Results come newest first by create time, and that order becomes the row order of the
        // grid.
        qFilters.add(new QFilter("tenurestatus", "!=", TenureStatusEnum.LEAVE.getNumber()));
        DynamicObject[] dynamicObjects = tenureApplicationService.queryEmployeeTenureData("id,employee,empposorgrel.id", qFilters.toArray(new QFilter[0]), "createtime desc");
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        QFilter empFilter = new QFilter("employee", "=", employeeId);
        QFilter isDeleted = new QFilter("isdeleted", "=", Boolean.FALSE);
        DynamicObject[] empPosOrgRels = IEmpPosOrgRelService.getInstance().customFilterQuery("id,employee,postype", new QFilter[]{empFilter, isDeleted});
        // Keyed by relation id, so each tenure's empposorgrel.id is matched in one lookup; if two
        // entries share an id, the first is kept.
        Map<Object, DynamicObject> empPosOrgRelMap = Arrays.stream(empPosOrgRels).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        IDataModel model = this.getModel();
        // Creates exactly one row per tenure record, so row index i lines up with
        // dynamicObjects[i] in the loop below.
        int[] rowIndexes = model.batchCreateNewEntryRow(ENTRY_ENTITY, dynamicObjects.length);
        for (int i = 0; i < rowIndexes.length; i++) {
            long empPosOrgRelId = dynamicObjects[i].getLong("empposorgrel.id");
            DynamicObject empPosOrgRelDy = empPosOrgRelMap.get(empPosOrgRelId);
            // When a tenure's relation is deleted or not found, its empposrel and postype fields
            // stay empty, but the row still gets its tenure.
            if (empPosOrgRelDy != null) {
                model.setValue("empposrel", empPosOrgRelDy.getLong("id"), i);
                model.setValue(POS_TYPE, empPosOrgRelDy.get(POS_TYPE), i);
            }
            model.setValue(TENURE, dynamicObjects[i].getPkValue(), i);
        }
    }

    /**
     * 操作之后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the confirm operation is handled, and only after it succeeded.
        if (CLICK_OK.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一行", "EffectTenureWindowPlugin_0", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // When several rows are selected, only the first selected index is used.
            int selectRowNum = selectRows[0];
                DynamicObject dynamicObject = entryEntity.get(selectRowNum);
                DynamicObject tenure = dynamicObject.getDynamicObject(TENURE);
                Map<Object, Object> returnMap = Maps.newHashMap();
                // The key cached in beforeBindData replaces the confirm key, so the parent learns
                // which operation opened this window.
                operateKey = getPageCache().get("operateKey");
                returnMap.put(TENURE, HRDyObjectPropUtil.getId(tenure));
                returnMap.put("operateKey", operateKey);
                DynamicObject empPosDy = dynamicObject.getDynamicObject("empposrel");
            // Without a relation, the map carries only tenure and operateKey. The position name
            // wins over the job name, so a relation with position A and job B shows A.
            if (empPosDy != null) {
                DynamicObject position = empPosDy.getDynamicObject("position");
                if (position != null) {
                    returnMap.put("showResult", position.getString("name"));
                } else {
                    returnMap.put("showResult", empPosDy.getString("job.name"));
                }
                returnMap.put("postype", empPosDy.getLong(POS_TYPE + ".id"));
            }
                // The map is handed to the parent before the window closes.
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
        }
    }

}
