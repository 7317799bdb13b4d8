/*
 * Print parameters of the appointment notices: the bills a notice covers and the dates it prints.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the parameter map for printing an appointment notice. The map holds the selected ids
 * copied into a new list, the target entity name, the current bill's id, and each of four date
 * fields that the bill's type declares. A null bill gives a null billid and no dates.
 */
public class NominateAttachmentApplicationService {

    /**
     * Only static use is possible; no instance can be made.
     */
    private NominateAttachmentApplicationService() {
    }

    /**
     * 创建打印参数：ids 为通知覆盖的单据，另带目标单据标识和当前单据id
     */
    public static Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> selectList, String targetEntityName) {
        Map<String, Object> extParam = new HashMap<>(16);
        extParam.put("ids", new ArrayList<>(selectList));
        extParam.put("entity", targetEntityName);
        extParam.put("billid", dataEntity == null ? null : dataEntity.getPkValue());
        for (String dateField : new String[]{"pubstartdate", "pubenddate", "releasetime", "issuetime"}) {
            // Fields that the bill's type does not declare are skipped, so the map holds only
            // dates this entity defines.
            if (dataEntity != null && dataEntity.getDataEntityType().hasField(dateField)) {
                extParam.put(dateField, dataEntity.getDate(dateField));
            }
        }
        return extParam;
    }
}
