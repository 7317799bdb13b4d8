/*
 * Small replacement of the sibling app's employee service: the person card fields of employees,
 * read from the stand-in store (hrpi_employee, and the primary hrpi_empposorgrel for company,
 * department, position, job and direct superior). Reference fields give their names. An employee
 * whose empstatus is "leave" is no longer employed.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    default Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds) {
        Map<Long, Map<String, Object>> cards = new HashMap<>(16);
        for (Long employeeId : employeeIds) {
            DynamicObject employee = Store.get().load("hrpi_employee", employeeId);
            if (employee == null) {
                continue;
            }
            Map<String, Object> card = new HashMap<>(16);
            employee.values().forEach((key, value) -> card.put(key,
                value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value));
            card.put("number", employee.getString("empnumber"));
            QFilter filter = new QFilter("employee", "=", employeeId).and("isprimary", "=", true);
            Store.get().query("hrpi_empposorgrel", new QFilter[]{filter}, null).stream().findFirst().ifPresent(rel -> {
                for (String key : new String[]{"company", "adminorg", "position", "job"}) {
                    card.put(key, rel.getString(key + ".name"));
                }
                List<Map<String, Object>> superiors = new ArrayList<>();
                DynamicObject superior = rel.getDynamicObject("superior");
                if (superior != null) {
                    Map<String, Object> info = new HashMap<>(4);
                    info.put("name", superior.getString("name"));
                    info.put("number", superior.getString("empnumber"));
                    info.put("headsculpture", superior.getString("headsculpture"));
                    superiors.add(info);
                }
                card.put("superiorinfo", superiors);
            });
            cards.put(employeeId, card);
        }
        return cards;
    }

    /** Whether employees are in service, from their hrpi_empentrel (isinservice); others are left out. */
    default Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> employeeIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (DynamicObject row : Store.get().query("hrpi_empentrel",
            new QFilter[]{new QFilter("employee", "in", employeeIds)}, null)) {
            result.put(row.getLong("employee.id"), row.getBoolean("isinservice"));
        }
        return result;
    }
}
