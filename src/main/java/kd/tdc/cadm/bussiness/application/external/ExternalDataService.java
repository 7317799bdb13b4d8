/*
 * Reads the person data that the cadm pages show from the HR person-info entities (hrpi_*): the
 * employment relations, qualifications, rewards, family, education and region of an employee. Rows
 * become maps keyed by the field names the pages use; a "xxxname" key reads the name of the
 * reference "xxx" when the row has no such field, and yes/no fields read "1"/"0".
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ExternalDataService {

    private static final String[] EMP_POS_ORG_REL_KEYS = {"startdate", "sysenddate", "adminorgname", "positionname",
        "jobname", "isprimary", "postypename", "workplacename"};

    private ExternalDataService() {
    }

    /**
     * 查询人员的任职经历（职级、职等等）
     */
    public static DynamicObject getEmpJobRelByEmployee(long employeeId, String fields) {
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empjobrel").query(fields, employeeFilter(employeeId));
        return rels.length == 0 ? null : rels[0];
    }

    /**
     * 查询人员的任职关系，按开始日期倒序
     */
    public static List<Map<String, Object>> getEmpPosOrgRel(long employeeId) {
        return toMaps(new HRBaseServiceHelper("hrpi_empposorgrel").query("", employeeFilter(employeeId), "startdate desc"),
            EMP_POS_ORG_REL_KEYS);
    }

    /**
     * 查询人员的职业资格
     */
    public static List<Map<String, Object>> getPerocpqual(long employeeId) {
        return rowsOf("hrpi_perocpqual", employeeId, "qualificationname", "qualevelname", "gettime", "expirationdate",
            "registratedate", "grantunit", "registrationunit", "perocpqualname");
    }

    /**
     * 查询人员的奖惩记录
     */
    public static List<Map<String, Object>> getPerrprecord(long employeeId) {
        return rowsOf("hrpi_perrprecord", employeeId, "typename", "levelname", "flag", "rewarddate", "content", "unit");
    }

    /**
     * 查询人员的家庭成员
     */
    public static List<Map<String, Object>> getFamilyMemb(long employeeId) {
        return rowsOf("hrpi_familymemb", employeeId, "name", "familymembshipname", "workunit", "mobilephone");
    }

    /**
     * 查询人员的教育经历
     */
    public static List<Map<String, Object>> getPerEduExp(long employeeId) {
        return rowsOf("hrpi_pereduexp", employeeId, "admissiondate", "gradutiondate", "graduateschoolname", "major",
            "educationname", "degreename", "ishighestdegree", "isfulltime");
    }

    /**
     * 查询人员的籍贯、出生地、政治面貌；无记录时为空
     */
    public static Map<String, Object> getPerRegion(long employeeId) {
        List<Map<String, Object>> rows = rowsOf("hrpi_perregion", employeeId, "nativeplace", "birthplace",
            "politicalstatus", "party", "joinpartydate");
        return rows.isEmpty() ? new HashMap<>(16) : rows.get(0);
    }

    private static QFilter[] employeeFilter(long employeeId) {
        return new QFilter[]{new QFilter("employee", "=", employeeId)};
    }

    private static List<Map<String, Object>> rowsOf(String entity, long employeeId, String... keys) {
        return toMaps(new HRBaseServiceHelper(entity).query("", employeeFilter(employeeId)), keys);
    }

    private static List<Map<String, Object>> toMaps(DynamicObject[] rows, String[] keys) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.length);
        Arrays.stream(rows).forEach(row -> {
            Map<String, Object> map = new HashMap<>(16);
            for (String key : keys) {
                map.put(key, valueOf(row, key));
            }
            maps.add(map);
        });
        return maps;
    }

    private static Object valueOf(DynamicObject row, String key) {
        Object value = row.get(key);
        if (value == null && key.endsWith("name") && row.get(key.substring(0, key.length() - 4)) instanceof DynamicObject) {
            value = row.getDynamicObject(key.substring(0, key.length() - 4)).getString("name");
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
    }
}
