/*
 * Small replacement of the sibling app's employee service: employees are rows of hrpi_employee in
 * the store; one whose empstatus is "leave" is no longer employed. The card fields of an employee are
 * its values, a reference giving its name, and its superior's name, number and photo.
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

    /** Whether each employee found is still employed, by employee id. */
    default Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> employeeIds) {
        Map<Long, Boolean> employed = new HashMap<>();
        Store.get().query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)
            .forEach(emp -> employed.put(emp.getLong("id"), !"leave".equals(emp.getString("empstatus"))));
        return employed;
    }

    /** The card fields of each employee found, by employee id. */
    default Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds) {
        Map<Long, Map<String, Object>> cards = new HashMap<>();
        for (DynamicObject emp : Store.get().query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)) {
            Map<String, Object> card = new HashMap<>();
            for (String field : new String[]{"name", "number", "headsculpture", "gender", "company", "adminorg", "position",
                "job", "laborreltype", "laborrelstatus"}) {
                Object value = emp.get(field) instanceof DynamicObject ? emp.get(field + ".name") : emp.get(field);
                if (value != null) {
                    card.put(field, value);
                }
            }
            List<Map<String, Object>> superiors = new ArrayList<>();
            DynamicObject superior = emp.getDynamicObject("superior");
            if (superior != null) {
                Map<String, Object> info = new HashMap<>();
                info.put("name", superior.get("name"));
                info.put("number", superior.get("number"));
                info.put("headsculpture", superior.get("headsculpture"));
                superiors.add(info);
            }
            card.put("superiorinfo", superiors);
            cards.put(emp.getLong("id"), card);
        }
        return cards;
    }
}
