/*
 * Reads the person data that the cadre app takes from the HR person files (hrpi_*). Rows come back
 * as maps, the way the query service returns them: a plain field under its name, a set reference
 * as its name under the field name, its id under "field_id" and its name under "field_name",
 * dates as SQL timestamps.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ExternalDataService {

    /** Weights of the first 17 digits of a citizen ID number, and the check characters by remainder. */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECKS = "10X98765432";

    private ExternalDataService() {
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

    /** The employees' primary position relations (hrpi_empposorgrel with isprimary). */
    public static List<Map<String, Object>> getPrimaryEmpPosOrgRel(String props, QFilter filter, String orderBy) {
        QFilter primary = new QFilter("isprimary", "=", Boolean.TRUE);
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
}
