/*
 * Reads the person data that the cadm pages show from the HR person-info entities (hrpi_*): the
 * employment relations, qualifications, rewards, family, education and region of an employee. Rows
 * become maps keyed by the field names the pages use; a "xxxname" key reads the name of the
 * reference "xxx" when the row has no such field, and yes/no fields read "1"/"0". The resume reads
 * (getHrpiCommonInfoByFilter and the ones built on it) return rows the way the query service does:
 * a plain field under its name, a set reference as its name under the field name, its id under
 * "field_id" and its name under "field_name", dates as SQL timestamps.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.common.bo.CommissionPersonBo;

public final class ExternalDataService {

    private static final String[] EMP_POS_ORG_REL_KEYS = {"startdate", "sysenddate", "adminorgname", "positionname",
        "jobname", "isprimary", "postypename", "workplacename"};

    /** Weights of the first 17 digits of a citizen ID number, and the check characters by remainder. */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECKS = "10X98765432";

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

    /** Name, number, gender, birth month ("yyyy年MM月") and nation of each employee. */
    public static Map<Long, CommissionPersonBo> getPersonBaseInfo(Set<Long> empIds) {
        Map<Long, CommissionPersonBo> result = new HashMap<>(16);
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("id,name,empnumber,gender.name,birthday,folk.name",
            new QFilter[]{new QFilter("id", "in", empIds)});
        for (DynamicObject employee : employees) {
            CommissionPersonBo bo = new CommissionPersonBo();
            bo.setEmpId(employee.getLong("id"));
            bo.setPersonName(employee.getString("name"));
            bo.setNumber(employee.getString("empnumber"));
            bo.setPersonGender(employee.getString("gender.name"));
            bo.setBirthDay(employee.getDate("birthday") == null ? null
                : new SimpleDateFormat("yyyy年MM月").format(employee.getDate("birthday")));
            bo.setNation(employee.getString("folk.name"));
            result.put(bo.getEmpId(), bo);
        }
        return result;
    }

    /** The highest education of each employee. */
    public static Map<Long, CommissionPersonBo> getEducationInfoList(Set<Long> empIds) {
        Map<Long, CommissionPersonBo> result = new HashMap<>(16);
        DynamicObject[] eduExps = new HRBaseServiceHelper("hrpi_pereduexp").query("employee.id,education.name",
            new QFilter[]{new QFilter("employee.id", "in", empIds), new QFilter("ishighestdegree", "=", Boolean.TRUE)});
        for (DynamicObject eduExp : eduExps) {
            CommissionPersonBo bo = new CommissionPersonBo();
            bo.setEmpId(eduExp.getLong("employee.id"));
            bo.setHighLeve(eduExp.getString("education.name"));
            result.put(bo.getEmpId(), bo);
        }
        return result;
    }

    /** The political status of each employee. */
    public static Map<Long, CommissionPersonBo> getPoliticInfoList(Set<Long> empIds) {
        Map<Long, CommissionPersonBo> result = new HashMap<>(16);
        DynamicObject[] regions = new HRBaseServiceHelper("hrpi_perregion").query("employee.id,politicalstatus.name",
            new QFilter[]{new QFilter("employee.id", "in", empIds)});
        for (DynamicObject region : regions) {
            CommissionPersonBo bo = new CommissionPersonBo();
            bo.setEmpId(region.getLong("employee.id"));
            bo.setPolitic(region.getString("politicalstatus.name"));
            result.put(bo.getEmpId(), bo);
        }
        return result;
    }

    /** The filter on the "employee" field of an hrpi_* entity for the given employees. */
    public static QFilter getEmployeeFilter(Collection<Long> employeeIds) {
        return new QFilter("employee", "in", employeeIds);
    }

    /** The rows of any hrpi_* entity that match the filter, as maps; props null selects every field. */
    public static List<Map<String, Object>> getHrpiCommonInfoByFilter(String props, QFilter filter, String entity,
                                                                      String orderBy) {
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query(props == null ? "" : props, filters, orderBy);
        return Arrays.stream(rows).map(row -> toMap(row, props)).collect(Collectors.toList());
    }

    /**
     * The employees' current primary position relations (hrpi_empposorgrel with isprimary, in force
     * today: started, and not ended before today).
     */
    public static List<Map<String, Object>> getPrimaryEmpPosOrgRel(String props, QFilter filter, String orderBy) {
        Date now = new Date();
        QFilter primary = new QFilter("isprimary", "=", Boolean.TRUE).and("startdate", "<=", now)
            .and(QFilter.isNull("enddate").or("enddate", ">=", HRDateTimeUtils.truncateDate(now)));
        return getHrpiCommonInfoByFilter(props, filter == null ? primary : filter.copy().and(primary),
            "hrpi_empposorgrel", orderBy);
    }

    /** All the employees' position relations (hrpi_empposorgrel). */
    public static List<Map<String, Object>> getEmployeeEmpPosOrgRel(String props, QFilter filter, String orderBy) {
        return getHrpiCommonInfoByFilter(props, filter, "hrpi_empposorgrel", orderBy);
    }

    /** The base information of the employees (hrpi_employee), keyed as maps with their "id". */
    public static List<Map<String, Object>> getEmployeeInfo(String props, List<Long> employeeIds, String orderBy) {
        return getHrpiCommonInfoByFilter(props, new QFilter("id", "in", employeeIds), "hrpi_employee", orderBy);
    }

    /**
     * Whether the text is a citizen ID number: 18 characters, 17 digits of which the first six are
     * the region, the next eight a real birth date, then a check character (a digit or X) that
     * matches the weighted sum of the 17 digits.
     */
    public static boolean validateIdNumber(String idNumber) {
        String text = idNumber == null ? "" : idNumber.trim().toUpperCase();
        if (!text.matches("[1-9]\\d{16}[\\dX]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(text.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_WEIGHTS.length; i++) {
            sum += (text.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECKS.charAt(sum % 11) == text.charAt(17);
    }

    /**
     * Keeps the position relations on a management post: a relation with a position counts when
     * that position (hbpm_positionhr) is flagged ismanage, one without a position when its job
     * (hbjm_jobhr) is.
     */
    public static List<Map<String, Object>> filterManagerEmpPos(List<Map<String, Object>> empPosList) {
        if (empPosList == null || empPosList.isEmpty()) {
            return new ArrayList<>();
        }
        Set<Long> managePositions = manageIds("hbpm_positionhr", ids(empPosList, "position_id"));
        Set<Long> manageJobs = manageIds("hbjm_jobhr", ids(empPosList, "job_id"));
        return empPosList.stream().filter(map -> {
            long positionId = idOf(map.get("position_id"));
            return positionId != 0L ? managePositions.contains(positionId) : manageJobs.contains(idOf(map.get("job_id")));
        }).collect(Collectors.toList());
    }

    private static Set<Long> ids(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(map -> idOf(map.get(key))).filter(id -> id != 0L).collect(Collectors.toSet());
    }

    private static Set<Long> manageIds(String entity, Set<Long> ids) {
        if (ids.isEmpty()) {
            return new HashSet<>();
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query("id",
            new QFilter[]{new QFilter("id", "in", ids), new QFilter("ismanage", "=", Boolean.TRUE)});
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    private static long idOf(Object value) {
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static Map<String, Object> toMap(DynamicObject row, String props) {
        List<String> fields = new ArrayList<>();
        if (props == null || props.trim().isEmpty()) {
            row.getDataEntityType().getProperties().forEach(p -> fields.add(p.getName()));
        } else {
            Arrays.stream(props.split(",")).map(String::trim).filter(f -> !f.isEmpty()).forEach(fields::add);
        }
        Map<String, Object> map = new HashMap<>(fields.size() * 2);
        for (String field : fields) {
            Object value = row.get(field);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                map.put(field, ref.getString("name"));
                map.put(field + "_id", ref.getLong("id"));
                map.put(field + "_name", ref.getString("name"));
            } else {
                map.put(field, value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : value);
            }
        }
        return map;
    }

    /**
     * 查询员工最高学历
     *
     * @param employeeId 员工id
     * @return 最高学历名称，无记录时为null
     */
    public static String getHighestEdu(long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("ishighestdegree", "=", "1");
        return QueryServiceHelper.query("hrpi_pereduexp", "education.name", new QFilter[]{filter}).stream()
            .findFirst().map(row -> row.getString("education.name")).orElse(null);
    }
}
