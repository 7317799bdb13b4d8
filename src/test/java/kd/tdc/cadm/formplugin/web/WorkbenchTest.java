/*
 * The workbench cards, each opened through the stand-in host as the example does: the core-data
 * overview (tenure and probation counters per window, the appointment-type chart, the open-bills
 * grid and the lists behind them) and the to-do list (bill and nomination cards, opening them).
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;

class WorkbenchTest {

    /**
     * Permission item value that setUp grants user 10 on the tenure, probation and nomination
     * entities and on every entity in BILLS; the org-limited tests grant it to user 11 at org 2
     * only.
     */
    private static final String VIEW = "47150e89000000ac";
    /**
     * Second permission item value, granted to user 10 on every entity in BILLS and on
     * cadm_nominatebill; removing its nomination grant is what drops the nomination card in
     * nominationToDosNeedTheNominatePermission.
     */
    private static final String HANDLE = "4715a0df000000ac";
    /**
     * The six bill entities that feed the columns of the open-bills grid and the bill cards of the
     * to-do list, seeded in setUp with both pending and finished rows.
     */
    private static final String[] BILLS = {"cadm_appointaudit", "cadm_examinebill", "cadm_reviewbill", "cadm_publicity",
        "cadm_appointissue", "cadm_appointrelease"};

    /** Today plus the days at the time, as seed text. */
    private static String day(int days, String time) {
        // Offsets from the current local date, so a negative day gives a past moment; the seed
        // stays relative to the run date, which keeps the window and deadline assertions stable on
        // any day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // The result is wrapped in double quotes so it can be spliced straight into the JSON seed
        // as a string value, for example day(-1, "09:00:00") yields yesterday's date followed by a
        // space and 09:00:00.
        return "\"" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + " " + time + "\"";
    }

    private static String grants(long user, String item, long org, String... entities) {
        // Builds one permission object per entity, all with the same user, item and org, joined by
        // commas without brackets so callers can concatenate several calls inside one JSON array.
        return Arrays.stream(entities).map(entity -> "{\"user\": " + user + ", \"entity\": \"" + entity
            + "\", \"permitem\": \"" + item + "\", \"org\": " + org + "}").collect(Collectors.joining(","));
    }

    @BeforeEach
    void setUp() {
        // Clearing first keeps each test isolated, since the extra seeds some tests load would
        // otherwise pile up across runs.
        Store.get().clear();
        // Activity instance 9900, handled by user 10, is seeded on its own; examine bills 80 and
        // 81 point at it, and bill 80 is expected both in the grid and as to-do card 3.
        Store.get().loadSeed("{\"cadm_activityins\": [{\"id\": 9900, \"handlers\": [10], \"isabandon\": \"0\"}]}");
        // Grants below are for user 10 at org 0; tests that switch to user 11 add their own grants
        // first, so without them user 11 sees nothing.
        RequestContext.login(10L, 1L);
        Store.get().loadSeed("{\"perm_userpermission\": [" + grants(10, VIEW, 0, "cadm_tenure", "cadm_probation",
            "cadm_nominatebill") + "," + grants(10, VIEW, 0, BILLS) + "," + grants(10, HANDLE, 0, BILLS) + ","
            + grants(10, HANDLE, 0, "cadm_nominatebill") + "],"
            + "\"hrpi_employee\": [{\"id\": 100, \"name\": \"王五\"}, {\"id\": 101, \"name\": \"赵六\"},"
            + " {\"id\": 102, \"name\": \"孙七\"}, {\"id\": 103, \"name\": \"周八\"}],"
            + "\"hbss_appointtype\": [{\"id\": 31, \"number\": \"02\", \"name\": \"免职\"}, {\"id\": 30, \"number\": \"01\", \"name\": \"任命\"}],"
            + "\"hbpm_positionhr\": [{\"id\": 70, \"boid\": 70, \"name\": \"总经理\"}],"
            + "\"cadm_tenure\": ["
            + "{\"id\": 1, \"org\": 1, \"tenurestatus\": \"2\", \"realenddate\": " + day(2, "12:00:00") + "},"
            + "{\"id\": 2, \"org\": 2, \"tenurestatus\": \"2\", \"realenddate\": " + day(10, "12:00:00") + "},"
            + "{\"id\": 3, \"org\": 1, \"tenurestatus\": \"1\", \"positivestatus\": \"1\", \"prepositivedate\": " + day(1, "12:00:00") + "},"
            + "{\"id\": 4, \"org\": 1, \"tenurestatus\": \"1\", \"positivestatus\": \"2\", \"prepositivedate\": " + day(5, "12:00:00") + "},"
            + "{\"id\": 5, \"org\": 1, \"tenurestatus\": \"1\", \"positivestatus\": \"5\", \"proentryentity\": [{\"entryoperationdate\": " + day(0, "00:00:00") + "}]},"
            + "{\"id\": 6, \"org\": 1, \"tenurestatus\": \"3\"},"
            + "{\"id\": 7, \"org\": 1, \"tenurestatus\": \"1\", \"positivestatus\": \"4\", \"prepositivedate\": " + day(20, "12:00:00") + "}],"
            + "\"cadm_nominatebill\": [{\"id\": 40, \"appointstatus\": \"1\", \"employee\": 100, \"appointtype\": 30},"
            + "{\"id\": 41, \"appointstatus\": \"1\", \"employee\": 103, \"appointtype\": 31},"
            + "{\"id\": 42, \"appointstatus\": \"1\", \"employee\": 103, \"appointtype\": 30},"
            + "{\"id\": 43, \"appointstatus\": \"3\", \"employee\": 102, \"appointtype\": 31, \"brewingbill\": 60}],"
            + "\"cadm_brewbill\": [{\"id\": 60, \"brewstatus\": \"20\", \"brewposition\": 70, \"brewdate\": " + day(-2, "08:00:00")
            + ", \"entryentity\": [{\"candidate\": 100, \"nomhandler\": 10, \"brewconclusion\": \"1\"},"
            + " {\"candidate\": 101, \"nomhandler\": 10, \"brewconclusion\": \"1\"}, {\"candidate\": 102, \"nomhandler\": 10, \"brewconclusion\": \"1\"},"
            + " {\"candidate\": 103, \"nomhandler\": 11, \"brewconclusion\": \"1\"}]},"
            + "{\"id\": 61, \"brewstatus\": \"10\", \"brewposition\": 70, \"entryentity\": [{\"candidate\": 101, \"nomhandler\": 10}]}],"
            + "\"cadm_activityins\": [{\"id\": 9, \"handlers\": [10, 11], \"isabandon\": \"0\"}, {\"id\": 8, \"handlers\": [11], \"isabandon\": \"0\"},"
            + " {\"id\": 7, \"handlers\": [10], \"isabandon\": \"1\"}],"
            + "\"cadm_appointaudit\": [{\"id\": 50, \"org\": 1, \"appoauditstatus\": \"1\", \"employee\": 100, \"nominatebill\": 40,"
            + " \"activityins\": 9, \"deadline\": " + day(0, "23:59:59") + ", \"createtime\": " + day(-3, "08:00:00") + "},"
            + "{\"id\": 51, \"org\": 1, \"appoauditstatus\": \"1\", \"employee\": 101, \"nominatebill\": 40, \"activityins\": 9,"
            + " \"deadline\": " + day(-1, "09:00:00") + "},"
            + "{\"id\": 52, \"org\": 2, \"appoauditstatus\": \"1\", \"activityins\": 9, \"employee\": 102, \"createtime\": " + day(-5, "08:00:00") + "},"
            + "{\"id\": 54, \"appoauditstatus\": \"1\", \"activityins\": 8, \"employee\": 102, \"deadline\": " + day(-1, "09:00:00") + "},"
            + "{\"id\": 55, \"appoauditstatus\": \"1\", \"activityins\": 7, \"employee\": 102, \"deadline\": " + day(-1, "09:00:00") + "},"
            + "{\"id\": 53, \"org\": 1, \"appoauditstatus\": \"2\", \"activityins\": 9, \"employee\": 102, \"deadline\": " + day(-1, "09:00:00") + "}],"
            + "\"cadm_examinebill\": [{\"id\": 80, \"examinestatus\": \"2\", \"activityins\": 9900, \"employee\": 100, \"deadline\": " + day(-1, "10:00:00") + "},"
            + "{\"id\": 81, \"examinestatus\": \"3\", \"activityins\": 9900, \"employee\": 100, \"deadline\": " + day(-1, "10:00:00") + "}],"
            + "\"cadm_reviewbill\": [{\"id\": 82, \"reviewstatus\": \"1\", \"activityins\": 9, \"employee\": 100, \"createtime\": " + day(-4, "08:00:00") + "},"
            + "{\"id\": 83, \"reviewstatus\": \"3\", \"activityins\": 9, \"employee\": 100}],"
            + "\"cadm_publicity\": [{\"id\": 84, \"pubstatus\": \"40\", \"activityins\": 9, \"employee\": 101, \"deadline\": " + day(2, "12:00:00") + "},"
            + "{\"id\": 85, \"pubstatus\": \"60\", \"activityins\": 9, \"employee\": 101}],"
            + "\"cadm_appointissue\": [{\"id\": 86, \"issuestatus\": \"1\", \"activityins\": 9, \"employee\": 101, \"deadline\": " + day(-2, "12:00:00") + "},"
            + "{\"id\": 87, \"issuestatus\": \"2\", \"activityins\": 9, \"employee\": 101}],"
            + "\"cadm_appointrelease\": [{\"id\": 88, \"releasestatus\": \"30\", \"activityins\": 9, \"employee\": 101, \"deadline\": " + day(0, "23:59:59")
            + ", \"createtime\": " + day(-1, "08:00:00") + "}, {\"id\": 89, \"releasestatus\": \"40\", \"activityins\": 9, \"employee\": 101}]}");
    }

    /**
     * Reads the display text a control holds, which for the four counters is their count as a
     * string.
     */
    private static String text(StandInView view, String key) {
        return (String) view.getControl(key).state().get("text");
    }

    private static List<String> counters(StandInView view) {
        // Fixed order pending, delay, refuse, expiration, matching the lists the window tests
        // compare against.
        return Arrays.asList(text(view, "pending"), text(view, "delay"), text(view, "refuse"), text(view, "expiration"));
    }

    private static List<Object> highlighted(StandInView view) {
        // Boolean.TRUE.equals treats a missing followTheme entry as not highlighted, so the result
        // holds only the window buttons explicitly themed.
        return Arrays.stream(new String[]{"today", "threedays", "sevendays", "all"})
            .filter(key -> Boolean.TRUE.equals(view.getControl(key).state().get("followTheme"))).collect(Collectors.toList());
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Sorted so the list assertions do not depend on the order the opened list returns its
        // rows.
        return rows.stream().map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<Object> column(StandInView view, String field) {
        // Numbers are widened to long so cells stored as Integer or Long both compare equal to the
        // Long literals in the assertions; text cells pass through unchanged.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.get(field))
            .map(value -> value instanceof Number ? ((Number) value).longValue() : value).collect(Collectors.toList());
    }

    @Test
    void overviewCountsTenuresAndTheSevenDayWindowUnderPermission() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");

        // The seed has two tenures with status 2 (ids 1, 2), four with status 1 (ids 3, 4, 5, 7)
        // and one with status 3 (id 6), which line up with these three totals.
        assertEquals(2L, view.getModel().getValue("assumenum"));
        assertEquals(4L, view.getModel().getValue("probationnum"));
        assertEquals(1L, view.getModel().getValue("leavenum"));
        // With the default seven-day window: pending counts tenure 3 (due in 1 day), delay tenure
        // 4 (5 days), refuse tenure 5 (operation dated today) and expiration tenure 1 (2 days);
        // tenure 2 at 10 days and tenure 7 at 20 days fall outside.
        assertEquals(List.of("1", "1", "1", "1"), counters(view));
        assertEquals(List.of("sevendays"), highlighted(view));
    }

    @Test
    void changingTheWindowRecountsAndMovesTheHighlight() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");

        view.click("threedays");
        // Three days drops tenure 4 from delay; today drops tenures 3 and 1 as well, leaving only
        // the refuse row dated today; all adds tenures 7 and 2, giving 2, 1, 1, 2.
        assertEquals(List.of("1", "0", "1", "1"), counters(view));
        assertEquals(List.of("threedays"), highlighted(view));
        view.click("today");
        assertEquals(List.of("0", "0", "1", "0"), counters(view));
        view.click("all");
        assertEquals(List.of("2", "1", "1", "2"), counters(view));
        assertEquals(List.of("all"), highlighted(view));
    }

    @Test
    void aCounterOpensTheRecordsBehindItInANewTab() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");
        // Switching to all first makes the expiration list cover both tenures 1 and 2, so the
        // opened list shows rows beyond the default window.
        view.click("all");

        view.click("expiration");
        StandInView list = view.lastShown();
        assertEquals("cadm_tenure", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(List.of(1L, 2L), ids(list.listRows()));
        view.click("pending");
        assertEquals("cadm_probation", ((ListShowParameter) view.lastShown().getFormShowParameter()).getBillFormId());
        // Pending opens the probation list rather than the tenure list and shows tenures 3 and 7,
        // the same two rows the all-window pending count of 2 covers.
        assertEquals(List.of(3L, 7L), ids(view.lastShown().listRows()));
    }

    @Test
    void appointmentTypeChartRingsTheNominationsInProgressByType() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");

        Map<String, Object> chart = view.getControl("piechartap").state();
        PieSeries series = ((List<PieSeries>) chart.get("series")).get(0);
        // Only nominations with appointstatus 1 are counted: bills 40 and 42 have type 30 and bill
        // 41 has type 31, while bill 43 with status 3 is left out; type 30, whose number sorts
        // first, comes first although the seed lists type 31 first.
        assertEquals(List.of("任命", "免职"), List.copyOf(series.getData().keySet()));
        assertEquals(List.of(2, 1), List.copyOf(series.getData().values()));
        assertTrue(chart.get("legend.formatter").toString().contains("var data = [{name:'任命',value:2},{name:'免职',value:1}]"));
        // With data present no itemStyle override is set; compare the grey colour expected when
        // the chart is empty.
        assertEquals(null, series.getProps().get("itemStyle"));
    }

    @Test
    void openBillsGridCountsProcessingDueTodayAndOverduePerBillType() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");

        assertEquals(List.of("处理中", "今日到期", "已逾期"), column(view, "desc"));
        // Appointment audits with status 1 at orgs 1 and 2 are bills 50, 51 and 52; bill 50's
        // deadline is today, bill 51's was yesterday. Bills 54 and 55 carry no org, and bill 53
        // has status 2.
        assertEquals(List.of(3L, 1L, 1L), column(view, "appointaudit"));
        assertEquals(List.of(1L, 0L, 1L), column(view, "examine"));
        assertEquals(List.of(1L, 0L, 0L), column(view, "review"));
        assertEquals(List.of(1L, 0L, 0L), column(view, "pub"));
        assertEquals(List.of(1L, 0L, 1L), column(view, "issue"));
        // Each other column follows its seed the same way, for example release bill 88 with status
        // 30 and a deadline at the end of today counts as processing and due today but not
        // overdue.
        assertEquals(List.of(1L, 1L, 0L), column(view, "release"));
        // One foreground colour per grid row, in the same processing, due-today, overdue order as
        // the desc column.
        List<CellStyle> styles = (List<CellStyle>) view.getControl("entryentity").state().get("cellStyles");
        assertEquals(List.of("#212121", "#FF991C", "#FB2323"),
            styles.stream().map(CellStyle::getForeColor).collect(Collectors.toList()));

        ((EntryGrid) view.getControl("entryentity")).cellClick(1, "appointaudit");
        // Row 1 is the due-today row, so the opened list holds only bill 50; row 2 below is the
        // overdue row and yields bill 51.
        StandInView list = view.lastShown();
        assertEquals("cadm_appointaudit", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(List.of(50L), ids(list.listRows()));
        ((EntryGrid) view.getControl("entryentity")).cellClick(2, "appointaudit");
        assertEquals(List.of(51L), ids(view.lastShown().listRows()));
    }

    @Test
    void overviewKeepsToTheOrgsOfTheUsersGrants() {
        // Extra grants give user 11 both view rights at org 2 only, with no rights on the
        // probation, nomination or other bill entities.
        Store.get().loadSeed("{\"perm_userpermission\": [" + grants(11, VIEW, 2, "cadm_tenure", "cadm_appointaudit") + "]}");
        RequestContext.login(11L, 1L);

        StandInView view = StandInView.openForm("cadm_coredataoverview");

        // Only tenure 2 sits at org 2, and its status is 2, so just the first total is 1.
        assertEquals(List.of(1L, 0L, 0L), List.of(view.getModel().getValue("assumenum"),
            view.getModel().getValue("probationnum"), view.getModel().getValue("leavenum")));
        // Tenure 2 expires in ten days, outside the default seven-day window, so every counter
        // reads 0.
        assertEquals(List.of("0", "0", "0", "0"), counters(view));
        // Of the audits only bill 52 belongs to org 2; it has no deadline, so it is processing but
        // neither due today nor overdue.
        assertEquals(List.of(1L, 0L, 0L), column(view, "appointaudit"));
        assertEquals(List.of(0L, 0L, 0L), column(view, "examine"));
        PieSeries series = ((List<PieSeries>) view.getControl("piechartap").state().get("series")).get(0);
        assertEquals(Map.of(), series.getData());
        // With no nomination rights the series is empty and the ring is drawn in the grey
        // placeholder colour.
        assertEquals("#D9D9D9", ((Map<?, ?>) series.getProps().get("itemStyle")).get("color"));
    }

    @Test
    void theListsBehindCountersAndCellsKeepToTheOrgsTheyCount() {
        Store.get().loadSeed("{\"perm_userpermission\": [" + grants(11, VIEW, 2, "cadm_tenure", "cadm_appointaudit") + "]}");
        RequestContext.login(11L, 1L);
        StandInView view = StandInView.openForm("cadm_coredataoverview");
        view.click("all");

        view.click("expiration");
        // Opening the list must not change the counter, which under the all window stays at user
        // 11's single org-2 tenure.
        assertEquals("1", text(view, "expiration"));
        assertEquals(List.of(2L), ids(view.lastShown().listRows()));
        ((EntryGrid) view.getControl("entryentity")).cellClick(0, "appointaudit");
        // Row 0 is the processing row, and its list holds only the org-2 audit, not the org-1
        // bills counted for user 10.
        assertEquals(List.of(52L), ids(view.lastShown().listRows()));
    }

    @Test
    void todoListShowsOneCardPerPendingBillAndNominationSortedByDeadline() {
        StandInView view = StandInView.openForm("cadm_todolist");

        // Nine cards: audits 50, 51 and 52 through activity instance 9, examine 80 through 9900,
        // review 82, publicity 84, issue 86, release 88 and one nomination. Audit 54's instance is
        // handled only by user 11, audit 55's instance is abandoned, and the rest have finished
        // statuses.
        assertEquals("（9）", view.getModel().getValue("size"));
        // The order follows the seed dates latest first: publicity 84 in two days, then 88 and 50
        // both due at the end of today with 88 created later, then 80, 51, 86, the nomination
        // dated by bill 60's brew date, and last 82 and 52, which have no deadline, newer creation
        // first.
        assertEquals(List.of(84L, 88L, 50L, 80L, 51L, 86L, 60L, 82L, 52L), column(view, "billid"));
        assertEquals("请处理“赵六”的“公示”活动任务", column(view, "activitytitle").get(0));
        // Of brew bill 60's candidates, 103 is handled by user 11 and 100 and 102 already appear
        // on nomination bills, leaving employee 101 as the only nomination card.
        assertEquals("请处理“赵六”的“任命提名”任务", column(view, "activitytitle").get(6));
        assertEquals("cadm_nominatebill", column(view, "activityid").get(6));
        assertEquals(101L, column(view, "depempid").get(6));
        Map<String, Object> cards = view.getControl("entryentity").state();
        // Card 0 is due in two days and shows neither flag, while card 2, bill 50, is due today
        // and not overdue.
        assertEquals(List.of(false, false, true, false), List.of(cards.get("visible#0#overdue"), cards.get("visible#0#duetoday"),
            cards.get("visible#2#duetoday"), cards.get("visible#2#overdue")));
        // Cards 3 and 5 have past deadlines and show the overdue flag; the nomination card hides
        // the deadline panel altogether.
        assertEquals(List.of(true, true, false), List.of(cards.get("visible#3#overdue"), cards.get("visible#5#overdue"),
            cards.get("visible#6#deadlinepanel")));
        assertEquals(List.of(true, false), List.of(view.visible("datapanel"), view.visible("defaultpanel")));
    }

    @Test
    void todoListWithoutToDosShowsTheEmptyPanel() {
        // User 11 handles activity instances 9 and 8 but holds no grants in the base seed, so no
        // card qualifies.
        RequestContext.login(11L, 1L);

        StandInView view = StandInView.openForm("cadm_todolist");

        assertEquals("（0）", view.getModel().getValue("size"));
        assertEquals(List.of(false, true), List.of(view.visible("datapanel"), view.visible("defaultpanel")));
    }

    @Test
    void nominationToDosNeedTheNominatePermission() {
        // Deletes only the nomination grant carrying the HANDLE item; the view grant on
        // cadm_nominatebill and every bill grant remain.
        Store.get().query("perm_userpermission", null, null).stream()
            .filter(g -> "cadm_nominatebill".equals(g.getString("entity")) && HANDLE.equals(g.getString("permitem")))
            .forEach(g -> Store.get().delete("perm_userpermission", g.getPkValue()));

        StandInView view = StandInView.openForm("cadm_todolist");

        // Losing that grant removes exactly the one nomination card, leaving the eight bill cards.
        assertEquals("（8）", view.getModel().getValue("size"));
        assertTrue(!column(view, "activityid").contains("cadm_nominatebill"));
    }

    @Test
    void clickingACardOpensTheBillOrAPrefilledNomination() {
        StandInView view = StandInView.openForm("cadm_todolist");

        // Row 2 is audit 50 in the deadline-sorted list, opened for editing as a bill in a new
        // main tab.
        view.hyperLinkClick("entryentity", "activitytitle", 2);
        StandInView bill = view.lastShown();
        assertEquals("cadm_appointaudit", bill.getFormId());
        assertEquals(50L, bill.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) bill.getFormShowParameter()).getStatus());
        assertEquals(ShowType.MainNewTabPage, bill.getFormShowParameter().getOpenStyle().getShowType());

        // Row 6 is the nomination card; it opens a new nomination bill filled with candidate 101,
        // brew bill 60's position 70 and a link back to brew bill 60.
        view.hyperLinkClick("entryentity", "activitytitle", 6);
        DynamicObject nomination = view.lastShown().getModel().getDataEntity();
        assertEquals("cadm_nominatebill", view.lastShown().getFormId());
        assertEquals(List.of(101L, 70L, 60L), List.of(nomination.getLong("employee.id"), nomination.getLong("aposition.id"),
            nomination.getLong("brewingbill.id")));
    }
}
