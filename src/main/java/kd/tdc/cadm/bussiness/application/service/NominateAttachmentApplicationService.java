/*
 * The notice attachments of nomination bills: the extra parameters a notice print needs.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class NominateAttachmentApplicationService {

    /** The bill dates a notice prints. */
    private static final String[] DATE_FIELDS = {"pubstartdate", "pubenddate", "releasetime", "issuetime"};

    private NominateAttachmentApplicationService() {
    }

    /** The print's extra parameters: the bill ids ("ids"), the entity ("entity") and the bill's dates. */
    public static Map<String, Object> createPdfExtParam(DynamicObject dataEntity, List<Object> selectList, String targetEntityName) {
        Map<String, Object> extParam = new HashMap<>(8);
        extParam.put("ids", selectList);
        extParam.put("entity", targetEntityName);
        for (String field : DATE_FIELDS) {
            if (dataEntity.getDataEntityType().hasField(field)) {
                extParam.put(field, dataEntity.getDate(field));
            }
        }
        return extParam;
    }
}
