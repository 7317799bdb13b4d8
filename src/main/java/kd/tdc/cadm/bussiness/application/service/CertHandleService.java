/*
 * Handles the result of the licence check (TDCSCertCommonHelper.verifyCertByEmployeeIds): a check
 * that forbids the whole run stops it with its message, the employees without a licence are held
 * back from what needs one, and after the run the refused employees are logged.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class CertHandleService {

    private static final Log LOG = LogFactory.getLog(CertHandleService.class);

    private CertHandleService() {
    }

    /**
     * 许可校验整体被禁止时中止
     */
    public static void handleForbidden(Map<String, Object> certResult) {
        if (Boolean.TRUE.equals(certResult.get("forbidden"))) {
            throw new KDBizException(String.valueOf(certResult.get("message")));
        }
    }

    /**
     * 没有许可的人员
     */
    public static Set<Long> getNoCertPersonSet(Map<String, Object> certResult) {
        Object ids = certResult.get("noCertPersonIds");
        Set<Long> persons = new HashSet<>();
        if (ids instanceof Collection) {
            ((Collection<?>) ids).forEach(id -> persons.add(Long.valueOf(String.valueOf(id))));
        }
        return persons;
    }

    /**
     * 校验结束后记录未通过许可校验的人员
     */
    public static void handleFail(Map<String, Object> certResult) {
        Set<Long> refused = getNoCertPersonSet(certResult);
        if (!refused.isEmpty()) {
            LOG.info("employees without licence in " + certResult.get("entity") + ": " + refused + ", " + certResult.get("message"));
        }
    }
}
