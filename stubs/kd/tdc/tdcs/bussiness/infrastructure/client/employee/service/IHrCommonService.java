/*
 * Small replacement of the sibling app's HR common service, on the store: the attached records of
 * employees (any hrpi_* entity), and direct superiors. The direct superior of a position relation
 * (hrpi_empposorgrel) is whoever holds, on the given date, the parent of its position
 * (hbpm_positionhr.parent).
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public interface IHrCommonService {

    static IHrCommonService getInstance() {
        return new IHrCommonService() {
        };
    }

    /** The rows of the entity that match the filter. */
    default DynamicObject[] queryAttachInfo(String entity, String fields, QFilter filter, String orderBy) {
        return Store.get().query(entity, filter == null ? new QFilter[0] : new QFilter[]{filter}, orderBy)
            .toArray(new DynamicObject[0]);
    }

    /** Per position relation id, its direct superiors on the date, with "employee.name" and "employee.headsculpture". */
    default Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> relIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Long relId : relIds) {
            DynamicObject rel = Store.get().load("hrpi_empposorgrel", relId);
            long parent = rel == null ? 0L : rel.getLong("position.parent.id");
            if (parent == 0L) {
                continue;
            }
            QFilter filter = new QFilter("position", "=", parent).and("startdate", "<=", date)
                .and(new QFilter("enddate", ">=", date).or(QFilter.isNull("enddate")));
            List<Map<String, Object>> superiors = new ArrayList<>();
            for (DynamicObject holder : Store.get().query("hrpi_empposorgrel", new QFilter[]{filter}, "startdate")) {
                Map<String, Object> superior = new HashMap<>(4);
                superior.put("employee.id", holder.getLong("employee.id"));
                superior.put("employee.name", holder.getString("employee.name"));
                superior.put("employee.headsculpture", holder.getString("employee.headsculpture"));
                superiors.add(superior);
            }
            result.put(relId, superiors);
        }
        return result;
    }
}
