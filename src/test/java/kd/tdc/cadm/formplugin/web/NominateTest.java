/*
 * The appointment nomination's jobs, each run through the stand-in host: the nomination bill
 * (captions, layout, brewing pass, employee, target, reappointment, dismissal tenure, dates and
 * recommendation rows, lookups, save permission, unsubmit, terminate), the tenure window and the
 * nomination list (filters, new bills, batch unsubmit, terminate and delete, dismission icon).
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;

/**
 * Covers the appointment nomination bill, its tenure window and its list by opening them through
 * StandInView. The tests drive field changes, lookups, operations and dialog results, then check
 * model values, control state, messages and Store rows. setUp seeds one fixed world: employee 500
 * in service and 501 not, orgs 30 and 32 under company 31, positions 300 and 301, tenure rows,
 * brewing bill 700, permissions, and nomination bills 600–603 built by bill(). It then clears the
 * change log so the save test counts only its own writes. The helpers turn model values into
 * comparable longs and dates, and read stored fields back.
 */
class NominateTest {

    /**
     * The appoint type id that setUp seeds under the reappointment name. Tests switch appointtype
     * to it, and then back to type 2.
     */
    private static final long REAPPOINT = 1472625044948646912L;

    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        // Employee 500 holds primary relation 800 on position 301 in org 32. Tenure 900 (status
        // "1", org 32, with plan dates and cadre category 70) and 901 (status "1", org 30) are
        // current, and 902 has status "3". Brewing bill 700 passes candidate 500 for position 300.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"zs\"}],"
            + "\"hrpi_employee\": [{\"id\": 500, \"name\": \"赵六\", \"empnumber\": \"E500\"},"
            + "{\"id\": 501, \"name\": \"钱七\", \"empnumber\": \"E501\"}],"
            + "\"hrpi_empentrel\": [{\"employee\": 500, \"isinservice\": true}, {\"employee\": 501, \"isinservice\": false}],"
            + "\"haos_adminorghr\": [{\"id\": 30, \"name\": \"财务部\", \"belongcompany\": 31}, {\"id\": 31, \"name\": \"某公司\"},"
            + "{\"id\": 32, \"name\": \"人事部\", \"belongcompany\": 31}],"
            + "\"haos_adminorgdetail\": [{\"id\": 30, \"belongcompany\": 31}],"
            + "\"hbpm_positionhr\": [{\"id\": 300, \"name\": \"财务经理\", \"boid\": 300, \"isstandardpos\": false, \"adminorg\": 30},"
            + "{\"id\": 301, \"name\": \"人事经理\", \"boid\": 301, \"isstandardpos\": true, \"adminorg\": 32}],"
            + "\"hbjm_jobhr\": [{\"id\": 400, \"name\": \"会计\", \"boid\": 400}, {\"id\": 401, \"name\": \"出纳\", \"boid\": 401}],"
            + "\"hbss_postype\": [{\"id\": 90, \"name\": \"主岗\"}], \"hbss_cadrecategory\": [{\"id\": 70, \"name\": \"中层\"}],"
            + "\"hbss_appointtype\": [{\"id\": " + REAPPOINT + ", \"name\": \"再任命\"}, {\"id\": 2, \"name\": \"新任命\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 800, \"employee\": 500, \"position\": 301, \"job\": 400, \"adminorg\": 32,"
            + " \"company\": 31, \"postype\": 90, \"isprimary\": true, \"isdeleted\": false}],"
            + "\"cadm_tenure\": [{\"id\": 900, \"employee\": 500, \"empposorgrel\": 800, \"tenurestatus\": \"1\", \"org\": 32,"
            + " \"planstartdate\": \"2025-01-01\", \"planenddate\": \"2027-12-31\", \"cadrecat\": 70, \"createtime\": \"2025-01-01\"},"
            + "{\"id\": 901, \"employee\": 500, \"empposorgrel\": 800, \"tenurestatus\": \"1\", \"org\": 30},"
            + "{\"id\": 902, \"employee\": 500, \"empposorgrel\": 800, \"tenurestatus\": \"3\", \"org\": 32}],"
            + "\"cadm_brewbill\": [{\"id\": 700, \"billno\": \"BR-1\", \"brewposition\": 300, \"entryentity\": [{\"candidate\": 500,"
            + " \"brewconclusion\": \"1\", \"brewcomment\": \"同意\", \"nomhandler\": 10}]}],"
            + "\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_nominatebill\", \"permitem\": \"1ZN70UDYU5=+\"},"
            + "{\"user\": 10, \"entity\": \"cadm_nominatebill\", \"permitem\": \"47150e89000000ac\"},"
            + "{\"user\": 10, \"entity\": \"cadm_tenure\", \"permitem\": \"47150e89000000ac\", \"org\": 32}],"
            + "\"cadm_nominatebill\": ["
            + bill(600, "NB-1", 500, "0", "1", "0", "1", "A") + "," + bill(601, "NB-2", 500, "1", "2", "1", "1", "B") + ","
            + bill(602, "NB-3", 500, "0", "1", "0", "2", "A") + "," + bill(603, "NB-4", 501, "1", "2", "0", "1", "C") + "]}");
        // Without this, the seed itself would count as changes and the save test could not tell
        // whether a save wrote anything.
        Store.get().clearChanges();
    }

    /**
     * The text arguments fill appointstatus, nominatestatus, applytype, applykind and billstatus
     * in that order. The day of createtime is id % 10 + 1, so 600 gets 01 and 603 gets 04; this
     * stays a valid single-digit day only while id % 10 is at most 8.
     */
    private static String bill(long id, String no, long emp, String appoint, String nominate, String applyType,
                               String kind, String billStatus) {
        return "{\"id\": " + id + ", \"billno\": \"" + no + "\", \"employee\": " + emp + ", \"appointstatus\": \"" + appoint
            + "\", \"nominatestatus\": \"" + nominate + "\", \"applytype\": \"" + applyType + "\", \"applykind\": \"" + kind
            + "\", \"billstatus\": \"" + billStatus + "\", \"org\": 32, \"creator\": 10, \"createtime\": \"2026-01-0" + (id % 10 + 1)
            + " 09:00:00\"}";
    }

    private static StandInView openNew(String applyType, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_nominatebill");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setCustomParams(params);
        parameter.setCustomParam("applytype", applyType);
        return StandInView.open(parameter);
    }

    /**
     * Every reference value read from the model goes through this before it is compared with a
     * long.
     */
    private static long id(Object value) {
        return DynamicObject.longOf(value);
    }

    /**
     * A null date stays null so an unset date can be asserted directly.
     */
    private static String day(Object date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Reads the row back from the Store, so it shows what an operation actually persisted rather
     * than what the page holds.
     */
    private static String stored(long id, String field) {
        return Store.get().load("cadm_nominatebill", id).getString(field);
    }

    @Test
    void openSetsCaptionTypeAndKind() {
        // tblnew yields applytype "0" and kind "1" with the fast label hidden. tblquicknew yields
        // applytype "1" with the label shown.
        StandInView normal = openNew("tblnew", Map.of());
        assertEquals("新增任命提名", normal.caption());
        assertEquals("0", normal.getModel().getValue("applytype"));
        assertEquals("1", normal.getModel().getValue("applykind"));
        assertEquals(false, normal.visible("fastlabel"));
        StandInView fast = openNew("tblquicknew", Map.of());
        assertEquals("新增快速任命", fast.caption());
        assertEquals("1", fast.getModel().getValue("applytype"));
        assertEquals(true, fast.visible("fastlabel"));
        assertEquals("任命提名-赵六", StandInView.openBill("cadm_nominatebill", 600).caption());
        // A formPkId given as the string "601" is enough to load that bill, and it opens in VIEW.
        BillShowParameter byPk = new BillShowParameter();
        byPk.setFormId("cadm_nominatebill");
        byPk.setCustomParam("formPkId", "601");
        StandInView view = StandInView.open(byPk);
        assertEquals("快速任命-赵六", view.caption());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals("NB-2", view.getModel().getValue("billno"));
    }

    @Test
    void layoutFollowsStatusesAndLeavesPageClean() {
        // Bill 600 (appointstatus "0", billstatus A) can be deleted but not unsubmitted. Bill 601
        // ("1", B) shows unsubmit and hides save. Bill 603 ("1", C) hides unsubmit again.
        StandInView waiting = StandInView.openBill("cadm_nominatebill", 600);
        assertEquals(true, waiting.visible("bar_del"));
        assertEquals(false, waiting.visible("bar_unsubmit"));
        assertEquals(true, waiting.visible("headflexedit"));
        // The person card is shown into the personinfocardedit container.
        assertEquals("personinfocardedit", waiting.lastShown().getFormShowParameter().getOpenStyle().getTargetKey());
        StandInView running = StandInView.openBill("cadm_nominatebill", 601);
        assertEquals(false, running.visible("bar_save"));
        assertEquals(true, running.visible("bar_unsubmit"));
        assertEquals(true, running.visible("underway"));
        assertEquals("任免中", running.getModel().getValue("underway"));
        assertEquals(true, running.visible("headflexview"));
        assertEquals(false, running.visible("terminationideaflex"));
        assertEquals("张三 zs", running.getModel().getValue("creatorcopy"));
        assertEquals("500", running.lastShown().getFormShowParameter().getCustomParam("employee"));
        assertEquals("cadm_appointbaseinfo", running.lastShown().getFormId());
        // Opening an existing bill fills display-only fields such as creatorcopy without marking
        // the page as changed.
        assertFalse(running.getModel().getDataChanged());
        StandInView approved = StandInView.openBill("cadm_nominatebill", 603);
        assertEquals(false, approved.visible("bar_unsubmit"));
    }

    @Test
    void brewingPassSetsEmployeeBillAndTargetOnce() {
        // The brewing pass arrives as string custom params, which fill the employee, brewing bill,
        // target position and comment.
        StandInView view = openNew("tblnew", Map.of("candidate", "500", "cadm_brewbill", "700", "brewposition", "300"));
        assertEquals(500L, id(view.getModel().getValue("employee")));
        assertEquals(700L, id(view.getModel().getValue("brewingbill")));
        assertEquals(300L, id(view.getModel().getValue("aposition")));
        assertEquals("同意", view.getModel().getValue("brewcomment"));
        assertEquals(true, view.visible("flexpositionbrew"));
        // After the target is cleared, a refresh must not refill it, so the pass is applied once,
        // on first open.
        view.getModel().setValue("aposition", null);
        view.invokeOperation("refresh");
        assertNull(view.getModel().getValue("aposition"));
    }

    @Test
    void employeeChangeFillsHistoryAndCadreTypeAndClearsTarget() {
        StandInView view = openNew("tblnew", Map.of());
        // The target is set before the employee, so the test can check that changing the employee
        // clears it.
        view.getModel().setValue("aposition", 300L);
        view.getModel().setValue("employee", 500L);
        // The history fields come from primary relation 800: position 301, org 32 and company 31.
        // Cadre category 70 matches tenure 900, the only tenure seeded with one.
        assertEquals(301L, id(view.getModel().getValue("bpositionhis")));
        assertEquals(32L, id(view.getModel().getValue("badminorghis")));
        assertEquals(31L, id(view.getModel().getValue("bcompanyhis")));
        assertEquals(70L, id(view.getModel().getValue("cadrecat")));
        assertNull(view.getModel().getValue("aposition"));
        assertEquals("1", view.getModel().getValue("isprimappoint"));
        assertEquals("personinfocardedit", view.lastShown().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void targetFillsOrgAndCompanyAndLinksBrewingBill() {
        StandInView view = openNew("tblnew", Map.of());
        view.getModel().setValue("employee", 500L);
        // Position 300 sits in org 30 under company 31. It also matches brewing bill 700, where
        // employee 500 passed, so the bill and its comment are linked.
        view.getModel().setValue("aposition", 300L);
        assertEquals(30L, id(view.getModel().getValue("aadminorg")));
        assertEquals(31L, id(view.getModel().getValue("acompany")));
        assertEquals(700L, id(view.getModel().getValue("brewingbill")));
        assertEquals("同意", view.getModel().getValue("brewcomment"));
        // Choosing a job clears the position, the brewing link and its comment, and hides the
        // brewing panel.
        view.getModel().setValue("ajob", 401L);
        assertNull(view.getModel().getValue("aposition"));
        assertNull(view.getModel().getValue("brewingbill"));
        assertNull(view.getModel().getValue("brewcomment"));
        assertEquals(false, view.visible("flexpositionbrew"));
        // Changing the target org refills the company from that org: org 32 also belongs to 31.
        view.getModel().setValue("aadminorg", 32L);
        assertEquals(31L, id(view.getModel().getValue("acompany")));
    }

    @Test
    void brewingBillLinksOnlyWhereTheEmployeesOwnRowPassed() {
        // On bill 701, employee 500's own row has conclusion "2" and only candidate 501 passed, so
        // no link may be made for employee 500.
        Store.get().loadSeed("{\"cadm_brewbill\": [{\"id\": 701, \"brewposition\": 301, \"entryentity\": [{\"candidate\": 500,"
            + " \"brewconclusion\": \"2\", \"nomhandler\": 10}, {\"candidate\": 501, \"brewconclusion\": \"1\", \"nomhandler\": 10}]}]}");
        StandInView view = openNew("tblnew", Map.of());
        view.getModel().setValue("employee", 500L);
        view.getModel().setValue("aposition", 301L);
        assertNull(view.getModel().getValue("brewingbill"));
    }

    @Test
    void draftReopensWithTheBrewingBillItLinks() {
        // Draft 604 links the older bill 701 (from 2020) for position 300, and replaceFirst
        // appends those two fields before the row's closing brace.
        Store.get().loadSeed("{\"cadm_brewbill\": [{\"id\": 701, \"billno\": \"BR-2\", \"brewposition\": 300, \"createtime\": \"2020-01-01\","
            + " \"entryentity\": [{\"candidate\": 500, \"brewconclusion\": \"1\", \"brewcomment\": \"再议\", \"nomhandler\": 10}]}],"
            + " \"cadm_nominatebill\": [" + bill(604, "NB-5", 500, "0", "1", "0", "1", "A").replaceFirst("}$", ", \"aposition\": 300, \"brewingbill\": 701}")
            + "]}");
        // Bill 700 gets a newer createtime after seeding, so reopening must keep the linked 701
        // rather than pick the newest passing bill.
        Store.get().row("cadm_brewbill", 700L).set("createtime", java.sql.Date.valueOf("2026-01-01"));
        StandInView view = StandInView.openBill("cadm_nominatebill", 604);
        assertEquals(701L, id(view.getModel().getValue("brewingbill")));
        assertEquals("再议", view.getModel().getValue("brewcomment"));
    }

    @Test
    void employeePositionRelationShowsItsPositionOrElseItsJob() {
        // Relation 801 has a job but no position, while 800 has position 301.
        Store.get().loadSeed("{\"hrpi_empposorgrel\": [{\"id\": 801, \"employee\": 500, \"job\": 400}]}");
        Store.get().row("cadm_nominatebill", 600L).set("empposrel", 800L);
        Store.get().row("cadm_nominatebill", 602L).set("empposrel", 801L);
        // A relation with a position displays the position name, and one without displays its job
        // name.
        assertEquals("人事经理", StandInView.openBill("cadm_nominatebill", 600L).getControl("empposrel").state().get("display"));
        assertEquals("会计", StandInView.openBill("cadm_nominatebill", 602L).getControl("empposrel").state().get("display"));
    }

    @Test
    void reappointmentLocksFieldsAndFillsFromTenure() {
        StandInView view = openNew("tblnew", Map.of());
        view.getModel().setValue("employee", 500L);
        // The reappointment type makes the intended position and end date required, locks the
        // target position and shows the position control panel.
        view.getModel().setValue("appointtype", REAPPOINT);
        assertEquals(true, view.getControl("awillposition").state().get("mustInput"));
        assertEquals(true, view.getControl("appointenddate").state().get("mustInput"));
        assertEquals(false, view.enabled("aposition"));
        assertEquals(true, view.visible("apositioncontrol"));
        // Choosing tenure 900 copies it into dismisstenure and fills the target from relation 800:
        // position 301, org 32 and company 31.
        view.getModel().setValue("atenure", 900L);
        assertEquals(900L, id(view.getModel().getValue("dismisstenure")));
        assertEquals(301L, id(view.getModel().getValue("aposition")));
        assertEquals(32L, id(view.getModel().getValue("aadminorg")));
        assertEquals(31L, id(view.getModel().getValue("acompany")));
        assertEquals("人事经理", view.getModel().getValue("awillposition"));
        // An end date equal to the appointment date is rejected: the field is cleared and an error
        // naming the dismissal tenure plan end date is shown.
        view.getModel().setValue("appointdate", java.sql.Date.valueOf("2026-03-01"));
        view.getModel().setValue("appointenddate", java.sql.Date.valueOf("2026-03-01"));
        assertNull(view.getModel().getValue("appointenddate"));
        assertTrue(view.messages().get(view.messages().size() - 1).startsWith("error: “拟免信息-任期计划结束日期”"));
        // Switching back to a plain type clears the chosen tenure and unlocks the position.
        view.getModel().setValue("appointtype", 2L);
        assertNull(view.getModel().getValue("atenure"));
        assertEquals(true, view.enabled("aposition"));
    }

    @Test
    void dismissalTenureWindowFillsDismissalFields() {
        StandInView view = openNew("tblnew", Map.of());
        view.getModel().setValue("employee", 500L);
        // Clicking the dismissal position opens the tenure window instead of a lookup, so f7
        // returns null. Of the three tenures seeded for employee 500, the window lists only 900.
        assertNull(view.f7("dposition", "click"));
        StandInView window = view.lastShown();
        assertEquals("cadm_effecttenure", window.getFormId());
        assertEquals(List.of(900L), window.getModel().getEntryEntity("entryentity").stream()
            .map(r -> id(r.get("tenure"))).collect(Collectors.toList()));
        // Confirming with no row selected only shows an error and keeps the window open.
        window.invokeOperation("donothing_selecttenure");
        assertEquals("error: 请选中一行", window.messages().get(0));
        ((EntryGrid) window.getControl("entryentity")).selectRows(0);
        window.invokeOperation("donothing_selecttenure");
        assertTrue(window.isClosed());
        assertEquals(301L, id(view.getModel().getValue("dposition")));
        assertEquals("人事经理", view.getModel().getValue("dismissposition"));
        assertEquals(90L, id(view.getModel().getValue("dpostype")));
        assertEquals(32L, id(view.getModel().getValue("dadminorg")));
        // The primary flag comes back as the text "是", not a boolean.
        assertEquals("是", view.getModel().getValue("disprimary"));
        assertEquals("2025-01-01", day(view.getModel().getValue("appointstartdate")));
        assertEquals("2027-12-31", day(view.getModel().getValue("appointenddate")));
        // The end date picker's minimum is the tenure's plan start date, 2025-01-01.
        assertEquals("2025-01-01", day(view.getControl("appointenddate").state().get("minDate")));
    }

    @Test
    void datesAndRecommendationRows() throws Exception {
        StandInView view = openNew("tblnew", Map.of());
        // The appointment date is 2026-01-10 with a count of 3. Unit "20" gives 2026-04-10, three
        // months later; unit "10" gives 2026-01-13, three days later. Each recalculation reports a
        // success message.
        view.getModel().setValue("appointdate", java.sql.Date.valueOf("2026-01-10"));
        view.getModel().setValue("plannumber", 3);
        view.getModel().setValue("planunit", "20");
        assertEquals("2026-04-10", day(view.getModel().getValue("prepositivedate")));
        view.getModel().setValue("planunit", "10");
        assertEquals("2026-01-13", day(view.getModel().getValue("prepositivedate")));
        assertEquals("success: 已更新\"预转正日期\"。", view.messages().get(view.messages().size() - 1));
        // The recommendation date may not be later than today.
        assertTrue(!((Date) view.getControl("perrecmddate").state().get("maxDate")).after(new Date()));
        // A new recommendation row defaults to source "10", which disables the multi-department
        // field on that row.
        view.getModel().createNewEntryRow("perrecommendentry");
        assertEquals("10", view.getModel().getValue("recommendsource", 0));
        assertEquals(false, view.enabled("muiltrecdept#0"));
        // Source "20" swaps which field is enabled: the referrer field is disabled and the
        // department field is enabled.
        view.getModel().setValue("recommendsource", "20", 0);
        assertEquals(false, view.enabled("mulitreferrer#0"));
        assertEquals(true, view.enabled("muiltrecdept#0"));
    }

    @Test
    void lookupsLeaveOutHeldPositionsAndKeepToTheEmployee() {
        StandInView view = openNew("tblnew", Map.of());
        view.getModel().setValue("employee", 500L);
        // Employee 500 already holds position 301 and job 400, so each lookup offers only the
        // other one.
        assertEquals(List.of(300L), view.f7("aposition").listRows().stream().map(r -> id(r.getPkValue()))
            .collect(Collectors.toList()));
        assertEquals(List.of(401L), view.f7("ajob").listRows().stream().map(r -> id(r.getPkValue()))
            .collect(Collectors.toList()));
        assertTrue(view.f7("empposrel").listRows().isEmpty());
        // The dismissal tenure lookup offers the two status "1" tenures and leaves out 902 (status
        // "3").
        assertEquals(List.of(900L, 901L), view.f7("dismisstenure").listRows().stream().map(r -> id(r.getPkValue()))
            .collect(Collectors.toList()));
    }

    @Test
    void saveOfNewBillNeedsThePermissionOfItsType() {
        // The seed grants user 10 only the permission rows listed, and the quick type's save is
        // refused without writing anything.
        StandInView fast = openNew("tblquicknew", Map.of());
        fast.getModel().setValue("employee", 500L);
        fast.invokeOperation("save");
        assertEquals("error: 你没有新增权限，请联系管理员。", fast.messages().get(fast.messages().size() - 1));
        assertTrue(Store.get().changes().isEmpty());
        StandInView normal = openNew("tblnew", Map.of());
        normal.getModel().setValue("employee", 500L);
        // The plain type saves, which makes exactly one change in the Store.
        normal.invokeOperation("save");
        assertEquals(1, Store.get().changes().size());
        assertEquals(true, normal.visible("bar_save"));
    }

    @Test
    void unsubmitOnBillAsksThenRunsAndRefreshes() {
        StandInView view = StandInView.openBill("cadm_nominatebill", 601);
        // Unsubmit only asks for confirmation at first, so the stored status is still "1" until
        // the answer is Yes.
        view.invokeOperation("unsubmit");
        assertEquals("1", stored(601, "appointstatus"));
        assertTrue(view.messages().get(view.messages().size() - 1).startsWith("confirm: "));
        // After Yes, the status goes back to "0", a refresh runs and the unsubmit button hides.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("0", stored(601, "appointstatus"));
        assertTrue(view.actions().contains("operation refresh"));
        assertEquals(false, view.visible("bar_unsubmit"));
        StandInView approved = StandInView.openBill("cadm_nominatebill", 603);
        // Bill 603 has billstatus C, so unsubmit fails with the in-progress-and-unapproved error.
        approved.invokeOperation("unsubmit");
        assertEquals("error: 操作失败。仅可撤销任免状态为“任免中”且已提交未审批的数据。", approved.messages().get(approved.messages().size() - 1));
    }

    @Test
    void unsubmitOnListSkipsFailingRows() {
        StandInView list = StandInView.openForm("cadm_nominatelist");
        list.select(601);
        // With a single passing row, the list asks for confirmation and then unsubmits, with no
        // sheet.
        list.invokeOperation("unsubmit");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("0", stored(601, "appointstatus"));
        // Bill 601 is put back to in progress and submitted, so the batch pairs a passing row with
        // failing bill 603.
        Store.get().row("cadm_nominatebill", 601L).set("appointstatus", "1");
        Store.get().row("cadm_nominatebill", 601L).set("billstatus", "B");
        list.select(601, 603);
        list.invokeOperation("unsubmit");
        StandInView page = list.lastShown();
        assertEquals("tdcs_batchconfirm", page.getFormId());
        assertEquals("共选中数据：2", page.getFormShowParameter().getCustomParam("allnumlbl"));
        assertEquals("1", page.getFormShowParameter().getCustomParam("nofitnumlbl"));
        // Confirming the sheet unsubmits only 601. The refresh count of 2 includes the earlier
        // single-row run.
        list.closeChild(Map.of("iscofirm", true));
        assertEquals("0", stored(601, "appointstatus"));
        assertEquals("1", stored(603, "appointstatus"));
        assertEquals(2, list.refreshes());
    }

    @Test
    void terminateOnBillTakesTheReasonFromTheDialog() {
        StandInView view = StandInView.openBill("cadm_nominatebill", 601);
        view.invokeOperation("terminate");
        StandInView dialog = view.lastShown();
        assertEquals("cadm_termination", dialog.getFormId());
        dialog.getModel().setValue("textedittitle", "岗位撤销");
        // The reason typed into the dialog is stored as terminationidea with status "3", and the
        // reason panel is shown.
        dialog.invokeOperation("donothing_termination");
        assertEquals("3", stored(601, "appointstatus"));
        assertEquals("岗位撤销", stored(601, "terminationidea"));
        assertEquals(true, view.visible("terminationideaflex"));
    }

    @Test
    void terminateOnListFromDepartmentMessageSuggestsReasonForPassingRows() {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("cadm_nominatelist");
        parameter.setBillFormId("cadm_nominatebill");
        // The departMsg source preset the filter defaults to the employee number, the employee
        // name and appointstatus "1", so only bill 601 is listed at first.
        parameter.setCustomParams(Map.of("dataSource", "departMsg", "empNum", "E500", "empName", "赵六"));
        StandInView list = StandInView.open(parameter);
        assertEquals(java.util.Arrays.asList("E500", "赵六", "1", null, null), list.filterColumns().stream().map(FilterColumn::getDefaultValue)
            .collect(Collectors.toList()));
        assertEquals(List.of(601L), list.listRows().stream().map(r -> id(r.getPkValue())).collect(Collectors.toList()));
        // Bill 603 is moved to status "2" and the status filter is cleared so it can be selected
        // next to 601.
        Store.get().row("cadm_nominatebill", 603L).set("appointstatus", "2");
        list.filterBy("appointstatus", null);
        list.select(601, 603);
        list.invokeOperation("terminate");
        StandInView page = list.lastShown();
        assertEquals("tdcs_sigreasonconfirm", page.getFormId());
        // The suggested reason is built from the employee's name for the passing rows. Confirming
        // terminates only 601, with the reason returned in details.
        assertEquals("赵六已发生异动，终止任免。", page.getFormShowParameter().getCustomParam("customReason"));
        list.closeChild(Map.of("iscofirm", true, "details", "人员异动"));
        assertEquals("3", stored(601, "appointstatus"));
        assertEquals("2", stored(603, "appointstatus"));
        assertEquals("人员异动", stored(601, "terminationidea"));
    }

    @Test
    void listShowsAppointmentsOpensNewBillsDeletesAndFlagsLeavers() {
        StandInView list = StandInView.openForm("cadm_nominatelist");
        // The list holds 600, 603 and 601, so bill 602 (applykind "2") is left out.
        assertEquals(List.of(600L, 603L, 601L), list.listRows().stream().map(r -> id(r.getPkValue()))
            .collect(Collectors.toList()));
        // Bill 603's employee 501 is not in service, so its row carries the dismission icon flag
        // "1".
        assertEquals("1", list.listRows().get(1).get("dimissionicon"));
        assertTrue(list.columns().stream().anyMatch(c -> "mergelistcolumnap".equals(c.getListFieldKey())));
        list.invokeOperation("tblquicknew");
        assertEquals("新增快速任命", list.lastShown().caption());
        list.select(600, 601);
        // Deleting 600 and 601 goes through the batch confirmation. Only 600 is removed, and 601
        // stays in progress.
        list.invokeOperation("listdelete");
        assertEquals("tdcs_batchconfirm", list.lastShown().getFormId());
        list.closeChild(Map.of("iscofirm", true));
        assertNull(Store.get().load("cadm_nominatebill", 600));
        assertEquals("1", stored(601, "appointstatus"));
        // Bill 602 is still stored even though the list never shows it.
        assertTrue(Store.get().query("cadm_nominatebill", new QFilter[]{new QFilter("id", "=", 602L)}, null).size() == 1);
        assertEquals(List.of(603L, 601L), list.listRows().stream().map(r -> id(r.getPkValue())).collect(Collectors.toList()));
    }

    @Test
    void listFilteredByAnAdminOrgShowsTheBillsOfEveryVersionOfIt() {
        // Rows 35 and 36 are two versions of the same org, sharing boid 35.
        Store.get().loadSeed("{\"haos_adminorghr\": [{\"id\": 35, \"name\": \"财务部\", \"boid\": 35},"
            + " {\"id\": 36, \"name\": \"财务部\", \"boid\": 35}]}");
        Store.get().row("cadm_nominatebill", 600L).set("adminorg", 35L);
        Store.get().row("cadm_nominatebill", 601L).set("adminorg", 36L);
        StandInView list = StandInView.openForm("cadm_nominatelist");
        // Filtering on org 35 must also list the bill stored against version 36.
        list.filterBy("adminorg.name", 35L);
        assertEquals(List.of(600L, 601L), list.listRows().stream().map(r -> id(r.getPkValue())).collect(Collectors.toList()));
    }
}
