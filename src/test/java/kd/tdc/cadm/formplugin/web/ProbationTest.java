/*
 * The probation and confirmation inspection (试用及转正考察) jobs, each run through the stand-in host
 * as the example does: the probation page and list, confirming a probation, starting, finishing and
 * stopping an inspection, and the inspection bill page and list.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * Drives the probation record page and list, and the inspection bill page and list, through
 * StandInView. Each test seeds the in-memory Store with JSON, opens a view, invokes operations,
 * answers child forms and then checks model values, messages, shown forms and the rows stored
 * afterwards. setUp must run before seed because loadSeed only adds to what the store already
 * holds. Some tests call setUp again in the middle to start from an empty store. Later loadSeed
 * calls reuse an existing id and expect the new row to replace the old one.
 */
class ProbationTest {

    /**
     * Milliseconds in a day, 86,400,000, declared long so that 30 * DAY (2,592,000,000, beyond the
     * int maximum) is computed in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Shared master data: employees 1 and 3, where 3 has an employment relation with isinservice
     * false, which the lists mark with dimissionicon "1". Users 20 and 21 serve as coop handlers,
     * item groups 90 and 91 as exam groups, and plan 80 lists its group-91 entry (seq 2) before
     * its group-90 entry (seq 1).
     */
    private static final String BASE = "\"hrpi_employee\": [{\"id\": 1, \"name\": \"张三\", \"empnumber\": \"E001\"},"
        + " {\"id\": 3, \"name\": \"王五\", \"empnumber\": \"E003\"}],"
        + " \"hrpi_empentrel\": [{\"id\": 80, \"employee\": {\"id\": 3, \"$entity\": \"hrpi_employee\"}, \"isinservice\": false}],"
        + " \"bos_user\": [{\"id\": 20, \"name\": \"甲\"}, {\"id\": 21, \"name\": \"乙\"}],"
        + " \"cadm_examitemgroup\": [{\"id\": 90, \"name\": \"组织\"}, {\"id\": 91, \"name\": \"群众\"}],"
        + " \"cadm_examplan\": [{\"id\": 80, \"status\": \"C\", \"enable\": \"1\", \"examtype\": \"2\", \"useorg\": {\"id\": 61, \"$entity\": \"bos_org\"},"
        + " \"examplanentry\": [{\"itemgroup\": {\"id\": 91}, \"seq\": 2}, {\"itemgroup\": {\"id\": 90}, \"seq\": 1}]}]";

    /**
     * Tenure 100 for employee 1; the first %s is positivestatus and the second is expedstatus. The
     * probation entry dates are in neither ascending nor descending order, so the page test can
     * see them re-sorted newest first. It holds one positive entry, so a confirmation is expected
     * to leave two.
     */
    private static final String TENURE = "{\"id\": 100, \"employee\": {\"id\": 1}, \"tenurestatus\": \"1\", \"positivestatus\": \"%s\","
        + " \"expedstatus\": \"%s\", \"prepositivedate\": \"2025-06-01\", \"realstartdate\": \"2025-01-01\","
        + " \"proentryentity\": [{\"entryoperationdate\": \"2025-01-05\"}, {\"entryoperationdate\": \"2025-03-05\"}, {\"entryoperationdate\": \"2025-02-05\"}],"
        + " \"positiveentryentity\": [{\"operation\": \"3\"}]}";

    /**
     * Bill 300 ties employee 1, tenure 100, org 61 and plan 80 together; %s is its expedstatus,
     * and %% makes String.format emit the literal "50%" that the finish prompt quotes.
     */
    private static final String BILL = "{\"id\": 300, \"billno\": \"EX-1\", \"employee\": {\"id\": 1}, \"tenure\": {\"id\": 100}, \"org\": {\"id\": 61},"
        + " \"expedstatus\": \"%s\", \"expedplan\": {\"id\": 80}, \"expedcoopratio\": \"50%%\", \"createtime\": \"2025-03-01\"}";

    /**
     * Three coops on bill 300: 310 has status "2" and a result in group 91; 311 has status "1" in
     * group 90 with handler 20; 312 has status "0" in group 90 and no handler, which is why
     * starting it is refused later.
     */
    private static final String COOPS = "\"cadm_expedcoop\": ["
        + "{\"id\": 310, \"expedbill\": 300, \"coopstatus\": \"2\", \"coopresult\": \"优秀\", \"cooptaketime\": 1.5,"
        + " \"expedplan\": {\"id\": 80}, \"itemgroup\": {\"id\": 91}, \"coophandler\": [20]},"
        + "{\"id\": 311, \"expedbill\": 300, \"coopstatus\": \"1\", \"coopresult\": \"差\", \"starttime\": \"2025-03-02\","
        + " \"expedplan\": {\"id\": 80}, \"itemgroup\": {\"id\": 90}, \"coophandler\": [20]},"
        + "{\"id\": 312, \"expedbill\": 300, \"coopstatus\": \"0\", \"expedplan\": {\"id\": 80}, \"itemgroup\": {\"id\": 90}}]";

    @BeforeEach
    void setUp() {
        // Wipes every table so that each test, and each loop case that calls setUp again, starts
        // from the same data.
        Store.get().clear();
        // Logs in user 10, which the started bill is expected to record as its creator.
        RequestContext.login(10L, 1L);
        // Grants user 10 the same permission item on both entities the tests open; the id is used
        // as given.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_probation\", \"permitem\": \"47150e89000000ac\"}, {\"user\": 10, \"entity\": \"cadm_expedbill\", \"permitem\": \"47150e89000000ac\"}]}");
    }

    /**
     * Joins BASE, the formatted tenure, org 61, the formatted bill and any extra tables into one
     * JSON object. An empty more adds nothing, so no dangling comma breaks the JSON; for example
     * seed("1", "2", "2", "") gives tenure statuses 1/2 and bill status 2.
     */
    private static void seed(String positiveStatus, String tenureExpedStatus, String billStatus, String more) {
        Store.get().loadSeed("{" + BASE + ", \"cadm_tenure\": [" + String.format(TENURE, positiveStatus, tenureExpedStatus) + "],"
            + " \"haos_adminorghr\": [{\"id\": 61, \"name\": \"人力部\"}],"
            + " \"cadm_expedbill\": [" + String.format(BILL, billStatus) + "]" + (more.isEmpty() ? "" : ", " + more) + "}");
    }

    /**
     * Reads tenure 100 back from the store each time, so assertions see what an operation
     * persisted rather than what a view model holds.
     */
    private static DynamicObject tenure() {
        return Store.get().load("cadm_tenure", 100L);
    }

    /**
     * Builds a map from alternating key/value arguments; keys must be Strings or the cast throws.
     * An odd count throws on pairs[i + 1], a repeated key keeps the later value, and null values
     * are allowed.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void probationPageShowsCaptionFlagsHeaderEntriesAndBills() {
        // Positive status "1" with bill status "2" is the combination under which the confirm
        // button is expected to show.
        seed("1", "2", "2", "");
        StandInView view = StandInView.openBill("cadm_probation", 100L);

        assertEquals("干部试用及转正-张三", view.caption());
        assertEquals(true, view.getModel().getValue("ispositiveinfo"));
        assertEquals(true, view.getModel().getValue("isexpedinfo"));
        // Filling the page on open must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.visible("positivebtn"));
        assertEquals("cadm_perbaseinfo", view.shownForms().get(0).getFormId());
        // Expects the probation entries sorted newest first, whatever their seeded order.
        assertEquals(List.of("2025-03-05", "2025-02-05", "2025-01-05"), view.getModel().getEntryEntity("proentryentity").stream()
            .map(r -> new java.text.SimpleDateFormat("yyyy-MM-dd").format(r.getDate("entryoperationdate"))).collect(Collectors.toList()));
        BillList bills = view.getControl("billlistap");
        assertEquals(List.of(300L), bills.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The hyperlink acts on the selected row, so the bill is selected first and the shown bill
        // page must carry pk 300.
        bills.select(300L);
        bills.hyperLinkClick("expedplan_name");
        assertEquals(300L, (Long) ((kd.bos.bill.BillShowParameter) view.lastShown().getFormShowParameter()).getPkId());
        // The status change happens only on the loaded copy and is never saved; it is passed
        // straight to operationItems to test the closed-bill case, where finish and stop hide and
        // only see-more stays visible.
        DynamicObject closed = Store.get().load("cadm_expedbill", 300L);
        closed.set("expedstatus", "3");
        assertEquals(List.of(false, false, true), bills.operationItems("listoperationcolumnap", closed, "donothing_list_finishexped",
            "donothing_list_stopexped", "donothing_seemoredetails").stream().map(OperationColItem::isVisible).collect(Collectors.toList()));

        // Replaces tenure 100 with positive status "3"; a freshly opened page must then hide the
        // confirm button.
        Store.get().loadSeed("{\"cadm_tenure\": [" + String.format(TENURE, "3", "2") + "]}");
        assertFalse(StandInView.openBill("cadm_probation", 100L).visible("positivebtn"));
    }

    @Test
    void confirmingAProbationAddsAnEntryAndSetsTheStatusByTheResult() {
        // Both dates are relative to the current time, so the past/future split holds on any run
        // day.
        Date yesterday = new Date(System.currentTimeMillis() - DAY);
        Date nextMonth = new Date(System.currentTimeMillis() + 30 * DAY);
        // Each case is {operation, date, expected positivestatus, expected tenurestatus}.
        // Operations "1" and "2" give 3/2 with a past date and 4/1 with a future one; "3" gives
        // 2/1 and moves the expected date; "4" with no date gives 5/1.
        Object[][] cases = {
            {"1", yesterday, "3", "2"}, {"1", nextMonth, "4", "1"}, {"2", yesterday, "3", "2"}, {"2", nextMonth, "4", "1"},
            {"3", nextMonth, "2", "1"}, {"4", null, "5", "1"}};
        for (Object[] c : cases) {
            // Every case changes tenure 100, so the store is reset and re-seeded before the next
            // one.
            setUp();
            seed("1", "2", "2", "");
            StandInView view = StandInView.openBill("cadm_probation", 100L);
            view.invokeOperation("donothing_apply");
            StandInView apply = view.lastShown();
            assertEquals("cadm_positive", apply.getFormId());
                // The map is the child's return value; the one date fills both date keys so that
                // whichever the operation reads gets the case's date.
                view.closeChild(map("operation", c[0], "realpositivedate", c[1], "delaypreposdate", c[1], "opinion", "同意"));

            DynamicObject stored = tenure();
            assertEquals(c[2], stored.getString("positivestatus"), "operation " + c[0]);
            assertEquals(c[3], stored.getString("tenurestatus"), "operation " + c[0]);
            // One seeded entry plus the one this confirmation adds.
            assertEquals(2, stored.getDynamicObjectCollection("positiveentryentity").size());
            if ("3".equals(c[0])) {
                assertEquals(nextMonth, stored.getDate("prepositivedate"));
            }
            assertTrue(view.messages().contains("success: 转正结果已确认。"));
        }

        setUp();
        // A positive status of "3" must be refused with an error instead of opening the confirm
        // form.
        seed("3", "2", "2", "");
        StandInView done = StandInView.openBill("cadm_probation", 100L);
        done.invokeOperation("donothing_apply");
        assertTrue(done.messages().contains("error: 操作失败。仅可操作转正状态为“待转正/延期转正”的数据。"));
    }

    @Test
    void probationListShowsPendingConfirmationsAndRefusesManyRows() {
        // Tenure 103 has a blank positive status and is expected to be left out of the list.
        Store.get().loadSeed("{" + BASE + ", \"cadm_tenure\": ["
            + "{\"id\": 100, \"employee\": {\"id\": 1}, \"tenurestatus\": \"1\", \"positivestatus\": \"2\", \"prepositivedate\": \"2025-01-01\"},"
            + "{\"id\": 101, \"employee\": {\"id\": 3}, \"tenurestatus\": \"1\", \"positivestatus\": \"1\", \"prepositivedate\": \"2025-05-01\"},"
            + "{\"id\": 102, \"employee\": {\"id\": 1}, \"tenurestatus\": \"2\", \"positivestatus\": \"1\", \"prepositivedate\": \"2025-02-01\"},"
            + "{\"id\": 103, \"employee\": {\"id\": 1}, \"tenurestatus\": \"2\", \"positivestatus\": \" \"}]}");
        StandInView list = StandInView.openForm("cadm_probation_list");

        // Expects only tenures 100 to 102, shown in descending id order.
        assertEquals(List.of(102L, 101L, 100L), list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Only tenure 101 belongs to employee 3, whose employment relation is not in service.
        assertEquals(List.of("0", "1", "0"), list.listRows().stream().map(r -> r.get("dimissionicon")).collect(Collectors.toList()));
        assertTrue(list.columns().stream().map(IListColumn::getListFieldKey).anyMatch("mergelistcolumnap"::equals));

        // Two selected rows must be refused with a one-row error.
        list.select(100L, 101L);
        list.invokeOperation("donothing_apply");
        assertTrue(list.messages().contains("error: 操作失败。一次只能操作一行数据。"));
        // With nothing selected, the operation must open no form.
        list.select();
        list.invokeOperation("donothing_apply");
        assertTrue(list.shownForms().isEmpty());

        list.select(100L);
        list.invokeOperation("donothing_apply");
        // From the list, operation "4" must give status "5", the same result as on the page.
        list.closeChild(map("operation", "4"));
        assertEquals("5", tenure().getString("positivestatus"));

        list.select(101L);
        // Starting an inspection from the list must prefill the new bill with the selected tenure
        // and that tenure's employee.
        list.invokeOperation("donothing_exped");
        StandInView bill = list.lastShown();
        assertEquals("cadm_expedbill", bill.getFormId());
        assertEquals(101L, bill.getModel().getDataEntity().getLong("tenure.id"));
        assertEquals(3L, bill.getModel().getDataEntity().getLong("employee.id"));
    }

    @Test
    void inspectionIsStartedFinishedAndStoppedFromTheProbationPage() {
        seed("1", "2", "2", COOPS);
        StandInView view = StandInView.openBill("cadm_probation", 100L);

        view.invokeOperation("donothing_exped");
        StandInView started = view.lastShown();
        assertEquals("cadm_expedbill", started.getFormId());
        // The draft bill is unsaved, so its creator and create time come from the logged-in user
        // and the open, not from the store.
        DynamicObject draft = started.getModel().getDataEntity();
        assertEquals(10L, draft.getLong("creator.id"));
        assertTrue(draft.getDate("createtime") != null);
        assertEquals(1L, draft.getLong("employee.id"));
        assertEquals(100L, draft.getLong("tenure.id"));

        view.invokeOperation("donothing_finishexped");
        StandInView finish = view.lastShown();
        assertEquals("cadm_finishexped", finish.getFormId());
        // The prompt must quote the bill's stored coop ratio, 50%, as it stands.
        assertEquals("本次考察协作完成率为50%，确定结束本次考察吗？结束后不可撤销。", finish.getModel().getValue("ratiotxt"));
        finish.getModel().setValue("expedresult", "合格");
        // Confirming must close the child and mark the bill and the tenure "3", copy the entered
        // result to the tenure and set in-progress coop 311 to "3".
        finish.invokeOperation("donothing_confirm");
        assertTrue(finish.isClosed());
        assertEquals("3", Store.get().load("cadm_expedbill", 300L).getString("expedstatus"));
        assertEquals("3", tenure().getString("expedstatus"));
        assertEquals("合格", tenure().getString("expedresult"));
        assertEquals("3", Store.get().load("cadm_expedcoop", 311L).getString("coopstatus"));
        // The bill is now "3", so a second finish must be rejected.
        view.invokeOperation("donothing_finishexped");
        assertTrue(view.messages().contains("error: 操作失败。仅可操作考察状态为“待启动/考察中”的数据。"));

        setUp();
        // Bill status "1" here, with no coops, for the stop path.
        seed("1", "2", "1", "");
        view = StandInView.openBill("cadm_probation", 100L);
        ((BillList) view.getControl("billlistap")).select(300L);
        // The departMsg data source is expected to prefill the stop form's termination reason.
        view.getFormShowParameter().setCustomParam("dataSource", "departMsg");
        view.invokeOperation("donothing_list_stopexped");
        StandInView stop = view.lastShown();
        assertEquals("cadm_stopexped", stop.getFormId());
        assertEquals("张三", ((Label) stop.getControl("name")).getText());
        assertEquals("人员已发生异动，终止考察。", stop.getModel().getValue("terminatereason"));
        // Confirming the stop must write status "4" and the reason to the bill, and status "4" to
        // the tenure.
        stop.invokeOperation("donothing_confirm");
        DynamicObject stopped = Store.get().load("cadm_expedbill", 300L);
        assertEquals("4", stopped.getString("expedstatus"));
        assertEquals("人员已发生异动，终止考察。", stopped.getString("terminatereason"));
        assertEquals("4", tenure().getString("expedstatus"));
    }

    @Test
    void inspectionBillShowsItsCoopsTabsAndCountsAndClosedBillsOpenReadOnly() {
        seed("1", "2", "2", COOPS);
        StandInView view = StandInView.openBill("cadm_expedbill", 300L);

        assertEquals("转正考察记录-张三", view.caption());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Expects rows ordered 311, 312, 310 and only 310 showing a result, even though 311 also
        // stores one; the statistics label counts that single result.
        assertEquals(List.of(311L, 312L, 310L), rows.stream().map(r -> r.getLong("expedcoop.id")).collect(Collectors.toList()));
        assertEquals(java.util.Arrays.asList(null, null, "优秀"), rows.stream().map(r -> r.get("coopresultvalue")).collect(Collectors.toList()));
        assertEquals("优秀 1", ((Label) view.getControl("resultstatistics")).getText());
        assertEquals("50%", view.getModel().getValue("expedcoopratio"));
        assertEquals(80L, view.getModel().getDataEntity().getLong("expedplan.id"));
        // The first row's coop, 311, must own the selected tab.
        assertEquals("examdetailstabpageap-311", ((Tab) view.getControl("examdetailstabap")).getCurrentTab());
        // One embedded coop form per row, three in all.
        assertEquals(3, view.shownForms().stream().filter(f -> "cadm_expedcoop_embed".equals(f.getFormId())).count());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        // Row 1 is coop 312 with status "0": urge and restart must hide, while start and adjust
        // show.
        List<OperationColItem> items = ((EntryGrid) view.getControl("entryentity")).operationItems("operationcolumnap", rows.get(1),
            "donothing_urge", "donothing_start_coop", "donothing_restart_coop", "adjust_person");
        assertEquals(List.of(false, true, false, true), items.stream().map(OperationColItem::isVisible).collect(Collectors.toList()));

        // Reloading bill 300 with status "3" must open it read-only.
        Store.get().loadSeed("{\"cadm_expedbill\": [" + String.format(BILL, "3") + "]}");
        assertEquals(OperationStatus.VIEW, StandInView.openBill("cadm_expedbill", 300L).getStatus());
    }

    @Test
    void seeMoreOpensTheSelectedBillsDetail() {
        // The attachment row is keyed by form id, the bill id as a string and the panel key, which
        // the detail form is expected to list.
        seed("1", "2", "3", COOPS + ", \"bos_attachment\": [{\"formid\": \"cadm_expedbill\", \"interid\": \"300\","
            + " \"attachkey\": \"attachmentpanel\", \"name\": \"a.pdf\"}]");
        // Sets the comment on the stored row itself, so the detail form must read it from the
        // store.
        Store.get().row("cadm_expedbill", 300L).set("expedcomment", "表现良好");
        StandInView view = StandInView.openBill("cadm_probation", 100L);
        ((BillList) view.getControl("billlistap")).select(300L);
        view.invokeOperation("donothing_seemoredetails");
        StandInView detail = view.lastShown();
        assertEquals("cadm_moredetail", detail.getFormId());
        assertEquals("表现良好", detail.getModel().getValue("expedcomment"));
        assertEquals(List.of(311L, 312L, 310L), detail.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getLong("expedcoop.id")).collect(Collectors.toList()));
        // Index 2 is coop 310, the only row with a displayed result.
        assertEquals("优秀", detail.getModel().getValue("coopresultvalue", 2));
        assertEquals(1, ((List<?>) detail.getControl("attachmentpanel").state().get("attachments")).size());
    }

    @Test
    void savingANewBillMakesItToBeExaminedAndTellsTheTenure() {
        // An empty tenure inspection status lets a new bill be saved against it.
        seed("1", "", "2", "");
        // A null pk opens a new bill.
        StandInView view = StandInView.openBill("cadm_expedbill", null);
        // Choosing the tenure must fill in its employee and show the appointment info form.
        view.getModel().setValue("tenure", 100L);
        view.getModel().setValue("org", 61L);
        assertEquals(1L, view.getModel().getDataEntity().getLong("employee.id"));
        assertEquals("cadm_appointbaseinfo", view.lastShown().getFormId());
        // Both F7 calls must open the cadm_tenure list instead of returning a value directly.
        assertNull(view.f7("employee"));
        assertNull(view.f7("employee", "click"));
        assertEquals("cadm_tenure", ((ListShowParameter) view.lastShown().getFormShowParameter()).getBillFormId());

        // Saving must set the bill to "1", set the tenure to "1" and link the tenure back to the
        // new bill.
        view.invokeOperation("save");
        DynamicObject saved = Store.get().load("cadm_expedbill", view.getModel().getDataEntity().getPkValue());
        assertEquals("1", saved.getString("expedstatus"));
        assertEquals("1", tenure().getString("expedstatus"));
        assertEquals(saved.getPkValue(), tenure().getLong("expedbill.id"));
    }

    @Test
    void restartingTheExamNeedsAMatchedControlledPlanAndStartsIt() {
        seed("1", "2", "2", COOPS);
        StandInView view = StandInView.openBill("cadm_expedbill", 300L);
        view.invokeOperation("donothing_startexped");
        // Without a plan rule no plan matches, so starting must fail with an error.
        assertTrue(view.messages().contains("error: 未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确。"));

        // A rule pointing at plan 80 plus bill status "1" make the start form open.
        Store.get().loadSeed("{\"cadm_planrule\": [{\"id\": 1, \"examplan\": {\"id\": 80}}]}");
        Store.get().loadSeed("{\"cadm_expedbill\": [" + String.format(BILL, "1") + "]}");
        view = StandInView.openBill("cadm_expedbill", 300L);
        view.invokeOperation("donothing_startexped");
        StandInView start = view.lastShown();
        assertEquals("cadm_startexped", start.getFormId());
        assertEquals(List.of(80L), start.getFormShowParameter().getCustomParam("expedplan"));
        // The child reports success and plan 80, and maps the group name of item group 90 to
        // employee 1 as its interviewee.
        view.closeChild(map("success", true, "expedplan", 80L, "interviewee", map("组织", List.of(1L))));
        DynamicObject bill = Store.get().load("cadm_expedbill", 300L);
        // The bill must move to "2" on plan 80, and coop 310 must move to "4".
        assertEquals(List.of("2", 80L), List.of(bill.getString("expedstatus"), bill.getLong("expedplan.id")));
        assertEquals("4", Store.get().load("cadm_expedcoop", 310L).getString("coopstatus"));
        // Afterwards exactly two coops have status "0", ordered by id with groups 91 then 90.
        List<DynamicObject> coops = Store.get().query("cadm_expedcoop", new QFilter[]{new QFilter("coopstatus", "=", "0")}, "id");
        assertEquals(List.of(91L, 90L), coops.stream().map(c -> c.getLong("itemgroup.id")).collect(Collectors.toList()));
        assertEquals(List.of(1L), coops.get(1).getDynamicObjectCollection("interviewee").stream()
            .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // Each new coop carries an arrangement history record that points back to bill 300.
        assertEquals(300L, Store.get().load("cadm_expedarrangehis", coops.get(0).get("examarrrecordid")).getLong("expedbillid"));
        // The bill's grid lists the group-90 coop before the group-91 one.
        assertEquals(List.of(coops.get(1).getPkValue(), coops.get(0).getPkValue()), view.getModel().getEntryEntity("entryentity")
            .stream().map(r -> r.get("expedcoop_id")).collect(Collectors.toList()));
    }

    @Test
    void coopRowsAreStartedRestartedUrgedAndTheirHandlersAdjusted() {
        seed("1", "2", "2", COOPS);
        StandInView view = StandInView.openBill("cadm_expedbill", 300L);

        // Row 1 is coop 312, which has no handler, so starting it must fail.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.invokeOperation("donothing_start_coop");
        assertTrue(view.messages().contains("error: 操作失败。请添加至少一位考察组成员。"));
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // Row 0 is coop 311; urging must set its isurge flag.
        view.invokeOperation("donothing_urge");
        assertEquals(true, Store.get().load("cadm_expedcoop", 311L).get("isurge"));
        view.invokeOperation("donothing_restart_coop");
        // Restart asks for confirmation and only acts after Yes. It must set 311 to "4" with its
        // result kept and create a new status-"1" coop in the same group, started within the last
        // day.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("4", "差"), List.of(Store.get().load("cadm_expedcoop", 311L).getString("coopstatus"),
            Store.get().load("cadm_expedcoop", 311L).getString("coopresult")));
        DynamicObject restarted = Store.get().query("cadm_expedcoop", new QFilter[]{new QFilter("coopstatus", "=", "1")}, null).get(0);
        assertEquals(90L, restarted.getLong("itemgroup.id"));
        assertTrue(restarted.getDate("starttime").after(new Date(System.currentTimeMillis() - DAY)));
        List<Object> rows = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("expedcoop_id")).collect(Collectors.toList());
        // The grid must then show 312, the new coop and 310.
        assertEquals(List.of(312L, restarted.getPkValue(), 310L), rows);

        // Row 1 is now the restarted coop, whose handler is 20.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.invokeOperation("adjust_person");
        StandInView adjust = view.lastShown();
        assertEquals("cadm_expedadjustperson", adjust.getFormId());
        DynamicObjectCollection handlers = adjust.getModel().getEntryEntity("coophandler");
        assertEquals(List.of(20L), handlers.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // The adjust control stays hidden until the handler set differs from the original.
        assertFalse(adjust.visible("adjusthandler"));
        // A new collection of the same type holding the old handlers plus user 21 is built,
        // because setValue replaces the whole field.
        DynamicObjectCollection more = new DynamicObjectCollection(handlers.getDynamicObjectType(), null);
        handlers.forEach(r -> more.addNew().set("fbasedataid", r.get("fbasedataid")));
        more.addNew().set("fbasedataid", 21L);
        adjust.getModel().setValue("coophandler", more);
        assertTrue(adjust.visible("adjusthandler"));
        adjust.invokeOperation("confirm");

        assertEquals(List.of(20L, 21L), Store.get().load("cadm_expedcoop", restarted.getPkValue()).getDynamicObjectCollection("coophandler").stream()
            .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // Expects one cadm_cb message to 20, then two cadm_startexplore messages, to 20 and to 21;
        // the third goes only to the added handler.
        List<DynamicObject> messages = Store.get().query("bos_message", null, null);
        assertEquals(List.of("cadm_cb", "cadm_startexplore", "cadm_startexplore"), messages.stream()
            .map(m -> m.getString("template")).collect(Collectors.toList()));
        assertEquals(List.of(List.of(20L), List.of(20L), List.of(21L)), messages.stream().map(m -> m.getDynamicObjectCollection("receivers")
            .stream().map(r -> DynamicObject.longOf(r.get("fbasedataid"))).collect(Collectors.toList())).collect(Collectors.toList()));
    }

    @Test
    void inspectionListFromADepartureMessagePrefillsFiltersAndClosesOneBill() {
        seed("1", "2", "2", "");
        // Bill 301 belongs to employee 3, whose relation is not in service, and shares tenure 100.
        Store.get().loadSeed("{\"cadm_expedbill\": [{\"id\": 301, \"employee\": {\"id\": 3}, \"tenure\": {\"id\": 100}, \"expedstatus\": \"2\"}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("cadm_expedbill_list");
        parameter.setBillFormId("cadm_expedbill");
        // These custom params mimic opening the list from a departure message.
        parameter.setCustomParams(map("dataSource", "departMsg", "empNum", "E003", "empName", "王五"));
        StandInView list = StandInView.open(parameter);

        // The employee number, employee name and status "2" must become the default filter values.
        assertEquals(List.of("E003", "王五", "2"), list.filterColumns().stream().map(f -> f.getDefaultValue()).collect(Collectors.toList()));
        assertTrue(list.columns().stream().map(IListColumn::getListFieldKey).anyMatch("mergelistcolumnap"::equals));
        // Those filters leave only bill 301, which carries the not-in-service icon.
        assertEquals(List.of("1"), list.listRows().stream().map(r -> r.get("dimissionicon")).collect(Collectors.toList()));

        list.invokeOperation("donothing_finishexped");
        // With no selection, finishing must only add a tip as the latest message.
        assertEquals("tip: 请选择要执行的数据。", list.messages().get(list.messages().size() - 1));
        list.select(301L);
        // Stopping from this list must also prefill the termination reason.
        list.invokeOperation("donothing_stopexped");
        StandInView stop = list.lastShown();
        assertEquals("人员已发生异动，终止考察。", stop.getModel().getValue("terminatereason"));
        stop.invokeOperation("donothing_confirm");
        assertEquals("4", Store.get().load("cadm_expedbill", 301L).getString("expedstatus"));

        // Clearing both employee filters brings bill 300 back, while the status "2" filter still
        // applies.
        list.filterBy("employee.empnumber", null);
        list.filterBy("employee.name", null);
        assertTrue(list.listRows().stream().anyMatch(r -> Long.valueOf(300L).equals(r.getPkValue())));
        list.select(300L);
        list.invokeOperation("donothing_finishexped");
        // Confirming the child finish form must set bill 300 to "3".
        list.lastShown().invokeOperation("donothing_confirm");
        assertEquals("3", Store.get().load("cadm_expedbill", 300L).getString("expedstatus"));
    }
}
