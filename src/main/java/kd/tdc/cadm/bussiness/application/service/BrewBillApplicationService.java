/*
 * Business service of the brew (deliberation) bills: reads bills, judges their revocation, keeps
 * the candidates' match results, and reads the person data the brew forms show (current
 * assignments, managing positions and jobs, job levels, qualifications).
 */
package kd.tdc.cadm.bussiness.application.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;
import kd.tdc.cadm.common.enums.BrewStatusEnum;

public class BrewBillApplicationService {

    private static final HRBaseServiceHelper BREW_BILL_HELPER = new HRBaseServiceHelper("cadm_brewbill");
    private static final HRBaseServiceHelper BREW_MATCH_HELPER = new HRBaseServiceHelper("cadm_brewmatchresult");
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * Reads one brew bill by primary key with only the listed fields.
     */
    public DynamicObject getBrewBillById(String fields, long id) {
        return BREW_BILL_HELPER.queryOne(fields, id);
    }

    /**
     * The bills come back ordered by id, so callers that walk them get a stable order.
     */
    public DynamicObject[] getBrewBillByIds(String fields, List<Long> ids) {
        return BREW_BILL_HELPER.query(fields, new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }

    /**
     * 判断酝酿单能否撤销：只有已酝酿的单据可以撤销
     *
     * @return item1 是否可撤销；item2 单据编号与不可撤销的原因
     */
    public Tuple<Boolean, Tuple<String, String>> judgeEnableRevocation(long id, String operateKey) {
        // Only the bill number and brew status are read, because the check needs nothing else.
        DynamicObject brewBill = BREW_BILL_HELPER.queryOne("billno,brewstatus", id);
        // A missing bill gives an empty bill number, so the failure tuple can still be built
        // without a null check later.
        String billNo = brewBill == null ? "" : brewBill.getString("billno");
        // A bill is revocable only when its status number equals the brew-over status; a missing
        // bill counts as not revocable.
        if (brewBill == null || !BrewStatusEnum.BREWOVER.getNumber().equals(brewBill.getString("brewstatus"))) {
            // The reason text is localized, and its placeholder is filled with the brew-over
            // status name.
            String reason = ResManager.loadKDString("只有“{0}”的酝酿动议可以撤销。", "BrewBillApplicationService_0",
                "tdc-cadm-business", BrewStatusEnum.BREWOVER.getName());
            return new Tuple<>(Boolean.FALSE, new Tuple<>(billNo, reason));
        }
        // On success the reason is empty text, so callers can read item2 the same way in both
        // cases.
        return new Tuple<>(Boolean.TRUE, new Tuple<>(billNo, ""));
    }

    /**
     * 保存酝酿单候选人的匹配结果，替换该单据原有的结果
     */
    public void saveBrewMatchData(long billId, Map<Long, List<BrewMatchBo>> brewMatchData) {
        // All existing match rows of the bill are deleted first, so calling this twice writes the
        // new set instead of adding to the old one. An empty map leaves the bill with no match
        // rows.
        BREW_MATCH_HELPER.deleteByFilter(new QFilter[]{new QFilter("brewbill", "=", billId)});
        List<DynamicObject> rows = new ArrayList<>();
        // One row is written per match object, with the map key as the candidate. For example, {A:
        // [m1, m2], B: [m3]} writes three rows, two for A and one for B.
        brewMatchData.forEach((employeeId, matchBos) -> matchBos.forEach(matchBo -> {
            DynamicObject row = BREW_MATCH_HELPER.generateEmptyDynamicObject();
            row.set("brewbill", billId);
            row.set("candemployee", employeeId);
            row.set("personposition", matchBo.getPersonPositionId());
            row.set("personjob", matchBo.getPersonJobId());
            row.set("matchposition", matchBo.getMatchPositionId());
            row.set("matchjob", matchBo.getMatchJobId());
            row.set("matchitemnumber", matchBo.getMatchItemNumber());
            // a text field keeps an unjudged result as empty text
            row.set("matchresult", matchBo.getMatchResult() == null ? "" : matchBo.getMatchResult());
            // Each of the three texts is stored as its value in the current locale, or null when
            // the object carries none.
            row.set("personinfo", textOf(matchBo.getPersonInfo()));
            row.set("positionreq", textOf(matchBo.getPositionReq()));
            row.set("jobreq", textOf(matchBo.getJobReq()));
            rows.add(row);
        }));
        BREW_MATCH_HELPER.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Null-safe reader used by the save above for the three localized texts.
     */
    private static String textOf(LocaleString text) {
        return text == null ? null : text.getLocaleValue();
    }

    /**
     * The rows come back ordered by id. The person job and match job columns are not read back
     * here.
     */
    public DynamicObject[] queryBrewMatchResult(long billId) {
        return BREW_MATCH_HELPER.query("candemployee,personposition,matchposition,matchresult,matchitemnumber,"
            + "personinfo,positionreq", new QFilter[]{new QFilter("brewbill", "=", billId)}, "id");
    }

    /**
     * Same fields and order as the bill-wide query, narrowed to one candidate of the bill.
     */
    public DynamicObject[] queryBrewMatchResult(long billId, long employeeId) {
        QFilter filter = new QFilter("brewbill", "=", billId).and("candemployee", "=", employeeId);
        return BREW_MATCH_HELPER.query("candemployee,personposition,matchposition,matchresult,matchitemnumber,"
            + "personinfo,positionreq", new QFilter[]{filter}, "id");
    }

    /**
     * 查询员工当前的任职记录（开始日期不晚于今天且未结束），按员工分组；任职年限为至今的天数
     */
    public Map<Long, List<DynamicObject>> queryEmpposorgrels(List<Long> employeeIds) {
        // The current instant is taken once so both date bounds of the filter compare against the
        // same moment.
        Date now = new Date();
        // A current assignment has started on or before now and has either no end date or an end
        // date not before now.
        QFilter filter = new QFilter("employee", "in", employeeIds).and("startdate", "<=", now)
            .and(QFilter.isNull("enddate").or("enddate", ">=", now));
        DynamicObject[] rows = EMPPOSORGREL_HELPER.queryOriginalArray(
            "id,employee.id,adminorg.id,position.id,job.id,company.id,isprimary,startdate", new QFilter[]{filter}, "id");
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // Each of the four reference ids is written back as a long under both its dotted key
            // and its underscore key, so readers of either key get the same value.
            for (String field : new String[]{"adminorg", "position", "job", "company"}) {
                row.set(field + ".id", row.getLong(field + ".id"));
                row.set(field + "_id", row.getLong(field + "_id"));
            }
            // The start date is turned into a calendar day in the system time zone. servicelength
            // is the whole number of days from it to today: a start ten days ago gives 10, and one
            // starting today gives 0.
            LocalDate start = row.getDate("startdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            row.set("servicelength", (int) ChronoUnit.DAYS.between(start, LocalDate.now()));
            // The map is linked, so employees appear in the order of their first row. Since rows
            // are sorted by id, each employee's list is also in id order.
            result.computeIfAbsent(row.getLong("employee.id"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /** 管理岗位 */
    public List<Long> queryManagePosition(List<Object> positionIds) {
        // Ids whose position is not flagged ismanage are dropped. The result holds only the
        // managing ones, in query order.
        QFilter filter = new QFilter("id", "in", positionIds).and("ismanage", "=", Boolean.TRUE);
        return idsOf(new HRBaseServiceHelper("hbpm_positionhr").query("id", new QFilter[]{filter}));
    }

    /** 管理职位 */
    public List<Long> queryManageJob(List<Object> jobIds) {
        QFilter filter = new QFilter("id", "in", jobIds).and("ismanage", "=", Boolean.TRUE);
        return idsOf(new HRBaseServiceHelper("hbjm_jobhr").query("id", new QFilter[]{filter}));
    }

    /**
     * Collects the id column of the rows as longs, keeping their order.
     */
    private static List<Long> idsOf(DynamicObject[] rows) {
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** 员工的职级职等关系，按员工id */
    public Map<Long, DynamicObject> getEmpJobRelGroupByPersonId(List<Long> employeeIds) {
        // putIfAbsent keeps only the first row per employee in id order. Later job-level rows of
        // the same employee are ignored.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_empjobrel").query("employee,joblevel,jobgrade",
            new QFilter[]{new QFilter("employee", "in", employeeIds)}, "id")) {
            result.putIfAbsent(row.getLong("employee.id"), row);
        }
        return result;
    }

    /** 员工的任职资格（职称），以“、”分隔 */
    public String getCerProService(long employeeId) {
        // Null or empty title names are skipped. An employee with no titles gives an empty string,
        // not null.
        return Arrays.stream(new HRBaseServiceHelper("hrpi_perprotitle").query("professional",
                new QFilter[]{new QFilter("employee", "=", employeeId)}, "id"))
            .map(row -> row.getString("professional.name")).filter(name -> name != null && !name.isEmpty())
            .collect(Collectors.joining("、"));
    }

    /**
     * Looks the employee up by employee number; queryOne returns a single row.
     */
    public DynamicObject getPersonBaseInfoByNumber(String number) {
        return new HRBaseServiceHelper("hrpi_employee").queryOne("id,name,empnumber",
            new QFilter[]{new QFilter("empnumber", "=", number)});
    }

    /**
     * 按酝酿状态查询酝酿单
     */
    public DynamicObject[] queryBrewByStatus(String fields, List<String> statusList) {
        // The bills matching any of the listed statuses are returned without a set order.
        return BREW_BILL_HELPER.query(fields, new QFilter[]{new QFilter("brewstatus", "in", statusList)});
    }

    /**
     * 酝酿单的候选人行（分录 entryentity），每行带所属酝酿单id brewbillid_id
     */
    public DynamicObject[] queryBrewCandidateByBrewIds(String fields, List<Long> brewIds) {
        List<DynamicObject> candidates = new ArrayList<>();
        // The bills are loaded in id order with their candidate entry, so candidates come out
        // grouped by bill in that order.
        for (DynamicObject brewBill : getBrewBillByIds("id,entryentity", brewIds)) {
            for (DynamicObject candidate : brewBill.getDynamicObjectCollection("entryentity")) {
                // The parent bill's primary key is written onto each candidate row, so callers
                // holding only the flat array can tell which bill a row belongs to.
                candidate.set("brewbillid_id", brewBill.getPkValue());
                candidates.add(candidate);
            }
        }
        return candidates.toArray(new DynamicObject[0]);
    }

    /**
     * Same as getBrewBillByIds: the bills in id order.
     */
    public DynamicObject[] queryByIds(String fields, List<Long> ids) {
        return getBrewBillByIds(fields, ids);
    }
}
