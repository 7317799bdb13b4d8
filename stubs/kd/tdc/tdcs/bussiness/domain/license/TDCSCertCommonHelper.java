/*
 * Replacement of the sibling app's licence check. It stands in for a licence server and always
 * refuses: every employee it is asked about comes back without a licence ("noCertPersonIds", with
 * the refusal's "message"). No key, setting or date passes it.
 */
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    public static Map<String, Object> verifyCertByEmployeeIds(String appKey, String entity, List<Long> employeeIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", "无可用的许可。");
        result.put("entity", entity);
        result.put("noCertPersonIds", new HashSet<>(employeeIds));
        return result;
    }
}
