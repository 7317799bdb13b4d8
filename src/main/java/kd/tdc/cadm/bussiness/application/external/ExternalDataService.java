/*
 * Reads the person data that the cadre app takes from the HR person files (hrpi_*): base
 * information, highest education and political status, keyed by employee id.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.common.bo.CommissionPersonBo;

public final class ExternalDataService {

    private ExternalDataService() {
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
}
