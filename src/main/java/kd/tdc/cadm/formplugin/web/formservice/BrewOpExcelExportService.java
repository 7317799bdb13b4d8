/*
 * Builds the headers and rows of an Excel result sheet for a batch operation on brew bills.
 * createExcelHeadData picks the columns from the operation key. createExcelExportData fills one
 * row per bill and marks a bill as passed when the operation result holds no error or validation
 * message for that bill's ID.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.common.enums.BrewStatusEnum;

public class BrewOpExcelExportService {

    /**
     * Five columns always appear; revocation and listdelete each add the same ismatch and
     * failreason keys with captions for that operation, and other keys add no result columns.
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "BrewOpExcelExportService_0",
                "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("position", ResManager.loadKDString("酝酿岗位",
                "BrewOpExcelExportService_1", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("job", ResManager.loadKDString("酝酿职位",
                "BrewOpExcelExportService_9", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("standardPosition", ResManager.loadKDString("酝酿标准岗位",
                "BrewOpExcelExportService_10", "tdc-cadm-formplugin")));
        headDatalist.add(new HRExportHeadObject("status", ResManager.loadKDString("酝酿状态", "BrewOpExcelExportService_2",
                "tdc-cadm-formplugin")));
        if (opKey.equals("revocation")) {
            headDatalist.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可撤销",
                    "BrewOpExcelExportService_3", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可撤销的原因",
                    "BrewOpExcelExportService_4", "tdc-cadm-formplugin")));
        }
        if (opKey.equals("listdelete")) {
            headDatalist.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可删除",
                    "BrewOpExcelExportService_7", "tdc-cadm-formplugin")));
            headDatalist.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可删除的原因",
                    "BrewOpExcelExportService_8", "tdc-cadm-formplugin")));
        }
        return headDatalist;
    }

    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] brewBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Messages are grouped by bill primary key, which is parsed as a Long from its text;
        // several messages for one bill are joined with the platform line separator, e.g. messages
        // "A" and "B" for bill 5 give "A", a newline, then "B".
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo ->
                Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        for (DynamicObject brewBill : brewBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            String billNo = brewBill.getString("billno");
            excelRowData.put("billno", billNo);
            String billStatus = brewBill.getString("brewstatus");
            excelRowData.put("status", BrewStatusEnum.getName(billStatus));
            // Position and job names are set only when the reference exists, so the cell stays
            // empty otherwise.
            if (brewBill.getDynamicObject("brewposition") != null) {
                String brewPosition = brewBill.getDynamicObject("brewposition").getString("name");
                excelRowData.put("position", brewPosition);
            }
            if (brewBill.getDynamicObject("brewjob") != null) {
                String brewJob = brewBill.getDynamicObject("brewjob").getString("name");
                excelRowData.put("job", brewJob);
            }
            long billId = brewBill.getLong("id");
            // A bill with no message gets the yes caption and a null fail reason; any message
            // gives the no caption and the joined text.
            String errorMessage = errorInfo.get(billId);
            excelRowData.put("ismatch", HRStringUtils.isEmpty(errorMessage) ?
                    ResManager.loadKDString("是", "BrewOpExcelExportService_5", "tdc-cadm-formplugin") :
                    ResManager.loadKDString("否", "BrewOpExcelExportService_6", "tdc-cadm-formplugin"));
            excelRowData.put("failreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
