/*
 * Builds the column headers and row data for an Excel sheet that reports, for each appointment or
 * dismissal bill, whether an operation could be applied to it and why not. createExcelHeadData
 * picks the columns from the form id and the operation key. createExcelExportData fills one map
 * per bill, using the same keys as the headers, so the two methods must stay in step. Failure
 * messages come from an OperationResult and are matched to bills by primary key, and a bill with
 * no message is reported as operable.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.NominateStatusEnum;

/**
 * 任免单操作校验信息导出服务
 */
public class AppointOpExcelExportService {
    /**
     * Column key shared by the header list and every row map. The row method always writes it, but
     * the header method adds a column for it only for the terminate, unsubmit and listdelete
     * operations.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * The list order is the column order. formId and opKey must be non-null, since equals is
     * called on them directly.
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey, String formId) {
        List<HRExportHeadObject> headDatalist = new ArrayList(16);
        headDatalist.add(new HRExportHeadObject("billno",
            ResManager.loadKDString("单据编号", "AppointOpExcelExportService_0", "tdc-cadm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("name",
            ResManager.loadKDString("姓名", "AppointOpExcelExportService_1", "tdc-cadm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("number",
            ResManager.loadKDString("工号", "AppointOpExcelExportService_2", "tdc-cadm-formplugin", new Object[0])));
        // The proposed position and job columns appear only on the nomination form. For other
        // forms the row values under these keys are not shown as columns.
        if (formId.equals("cadm_nominatebill")) {
            headDatalist.add(new HRExportHeadObject("aposition",
                ResManager.loadKDString("拟任岗位", "AppointOpExcelExportService_3", "tdc-cadm-formplugin", new Object[0])));
            headDatalist.add(new HRExportHeadObject("ajob",
                ResManager.loadKDString("拟任职位", "AppointOpExcelExportService_16", "tdc-cadm-formplugin", new Object[0])));
        }

        headDatalist.add(new HRExportHeadObject("dposition",
            ResManager.loadKDString("拟免任岗", "AppointOpExcelExportService_4", "tdc-cadm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("appointstatus",
            ResManager.loadKDString("任免状态", "AppointOpExcelExportService_5", "tdc-cadm-formplugin", new Object[0])));

        // Both forms share the nominatestatus key and differ only in the header label. Any other
        // form gets no status column.
        if (formId.equals("cadm_dismissbill")) {
            headDatalist.add(new HRExportHeadObject("nominatestatus",
                ResManager.loadKDString("免职申请状态", "AppointOpExcelExportService_6", "tdc-cadm-formplugin", new Object[0])));
        } else if (formId.equals("cadm_nominatebill")) {
            headDatalist.add(new HRExportHeadObject("nominatestatus",
                ResManager.loadKDString("任命提名状态", "AppointOpExcelExportService_7", "tdc-cadm-formplugin", new Object[0])));
        }

        // These opKey checks are independent and each matches at most one key. An operation key
        // outside the three gets no operability or reason columns at all.
        if (opKey.equals("terminate")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可终止任免", "AppointOpExcelExportService_8", "tdc-cadm-formplugin", new Object[0])));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可终止的原因", "AppointOpExcelExportService_9", "tdc-cadm-formplugin", new Object[0])));
        }
        if (opKey.equals("unsubmit")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可撤销", "AppointOpExcelExportService_10", "tdc-cadm-formplugin", new Object[0])));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可撤销的原因", "AppointOpExcelExportService_18", "tdc-cadm-formplugin", new Object[0])));
        }
        if (opKey.equals("listdelete")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可删除", "AppointOpExcelExportService_12", "tdc-cadm-formplugin", new Object[0])));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可删除的原因", "AppointOpExcelExportService_13", "tdc-cadm-formplugin", new Object[0])));
        }
        return headDatalist;
    }

    /**
     * Returns one row per bill, in the same order as appointBills. Each row holds every key
     * whatever the form, and the header list decides which ones are exported.
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] appointBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // The primary key is turned into a Long through its string form, so it must be numeric.
        // Several messages for the same bill are joined by the merge function, so messages "A" and
        // "B" for id 101 become "A", a line separator, then "B".
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> {
            return v1 + System.lineSeparator() + v2;
        }));
        List<Map<String, Object>> exportData = new ArrayList(10);

        for (int i = 0; i < appointBills.length; ++i) {
            DynamicObject appointBill = appointBills[i];
            Map<String, Object> excelRowData = new HashMap(16);
            String billNo = appointBill.getString("billno");
            excelRowData.put("billno", billNo);
            DynamicObject employee = appointBill.getDynamicObject("employee");
            // A bill without an employee gets empty strings, not nulls, in the name and number
            // cells.
            if (HRObjectUtils.isEmpty(employee)) {
                excelRowData.put("name", "");
                excelRowData.put("number", "");
            } else {
                excelRowData.put("name", employee.getString("name"));
                excelRowData.put("number", employee.getString("empnumber"));
            }

            String appointPosition = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("aposition"));
            excelRowData.put("aposition", appointPosition);
            String jobName = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("ajob"));
            excelRowData.put("ajob", jobName);
            // The dismissal column is filled only when a dismissal tenure exists. It prefers the
            // dismissal position name and falls back to the dismissal job name when no position is
            // set. Without a tenure the key is absent and the cell stays blank.
            DynamicObject dTenure = appointBill.getDynamicObject("dismisstenure");
            if (null != dTenure) {
                if (appointBill.getDynamicObject("dposition") != null) {
                    String dismissPosition = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("dposition"));
                    excelRowData.put("dposition", dismissPosition);
                } else {
                    String dJobName = HRDyObjectPropUtil.getName(appointBill.getDynamicObject("djob"));
                    excelRowData.put("dposition", dJobName);
                }
            }
            String appointStatus = appointBill.getString("appointstatus");
            // The stored status code is replaced by the enum's display name before export.
            excelRowData.put("appointstatus", AppointStatusEnum.getEnumByVal(appointStatus).getName());

            String nominateStatus = appointBill.getString("nominatestatus");

            excelRowData.put("nominatestatus", NominateStatusEnum.getEnumByVal(nominateStatus).getName());

            // The primitive id is boxed to Long for the lookup, matching the map keys built above.
            long billId = appointBill.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // A missing or empty message marks the bill "是" (yes), and any message marks it "否"
            // (no). The reason cell then holds the joined messages, or null when the bill is
            // operable.
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "AppointOpExcelExportService_14", "tdc-cadm-formplugin", new Object[0]) : ResManager.loadKDString("否", "AppointOpExcelExportService_15", "tdc-cadm-formplugin", new Object[0]));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }

        return exportData;
    }
}
