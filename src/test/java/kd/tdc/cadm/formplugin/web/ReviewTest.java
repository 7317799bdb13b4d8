/*
 * The review area's jobs, each opened through the stand-in host as the example does: the review
 * bill page (open guard, cooperators and results, urge, launch, history), the review worklist, the
 * launch-review window, my cooperative reviews, the cooperative review page and the review history.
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

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * Each test starts from the store rebuilt in setUp, logs in as a user, opens forms through
 * StandInView and then checks both what the view shows and what the Store holds. No test depends
 * on another because the store is cleared before each one.
 */
class ReviewTest {

    /**
     * One hour in milliseconds. It is used with ago so that a cooperator record's creation time
     * sits a fixed distance before the moment the test runs.
     */
    private static final long HOUR = 3600_000L;

    /** Users 10 (handler), 11 and 12 (reviewers); review bill 1 in review with three records. */
    @BeforeEach
    void setUp() {
        // Clearing first keeps rows, messages and operation logs from an earlier test out of
        // counts such as the number of bos_message rows asserted below.
        Store.get().clear();
        // User 10 is the only handler of activity instance 700, the instance linked to review bill
        // 1, so the bill opens by default. Tests that need another user log in again.
        RequestContext.login(10L, 1L);
        // Grants user 10 a permission item on cadm_reviewbill on its own. The next seed adds the
        // areview item, which the launch window depends on, as the permission test shows once the
        // store is cleared.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_reviewbill\", \"permitem\": \"47150e89000000ac\"}]}");
        // Review bill 1 is seeded with status "2" and linked to nominate bill 600 and history 800.
        // It has three cooperator records: 901 is waiting (status "1") for user 11 and was created
        // 36 hours ago; 902 is done (status "2") for user 12, with result "1", a comment and 0.5
        // time taken; 903 has status "3" for user 10, and the bill page leaves it out.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"zs\"},"
            + "{\"id\": 11, \"name\": \"李四\", \"number\": \"ls\"}, {\"id\": 12, \"name\": \"王五\", \"number\": \"ww\"}],"
            + "\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_reviewbill\", \"permitem\": \"areview\"}],"
            + "\"hrpi_employee\": [{\"id\": 500, \"name\": \"赵六\", \"empnumber\": \"E500\"}],"
            + "\"hbpm_positionhr\": [{\"id\": 300, \"name\": \"财务经理\"}],"
            + "\"cadm_activityins\": [{\"id\": 700, \"handlers\": [10], \"isabandon\": \"0\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 600, \"billno\": \"NB-1\", \"employee\": 500, \"appointstatus\": \"1\","
            + " \"dposition\": 300, \"applytype\": \"1\"}],"
            + "\"cadm_reviewbill\": [{\"id\": 1, \"billno\": \"RB-1\", \"employee\": 500, \"nominatebill\": 600,"
            + " \"reviewstatus\": \"2\", \"activityins\": 700, \"coopcomprate\": \"1/2\", \"reviewtopic\": \"干部评议\","
            + " \"reviewplace\": \"三楼\"}],"
            + "\"cadm_reviewhis\": [{\"id\": 800, \"review\": 1, \"reviewtopic\": \"干部评议\", \"reviewpoints\": \"作风\","
            + " \"reviewplace\": \"三楼\", \"createtime\": \"2026-01-05 09:00:00\"}],"
            + "\"cadm_reviewhelpbill\": ["
            + "{\"id\": 901, \"review\": 1, \"cooperater\": 11, \"coopstatus\": \"1\", \"coopcreatetime\": \"" + ago(36 * HOUR) + "\","
            + " \"nominatebill\": 600, \"entryemp\": 500, \"hisrevrecord\": 800},"
            + "{\"id\": 902, \"review\": 1, \"cooperater\": 12, \"coopstatus\": \"2\", \"revresult\": \"1\", \"revcomment\": \"同意任用\","
            + " \"cooptaketime\": 0.5, \"coopdealtime\": \"2026-01-06 10:00:00\", \"nominatebill\": 600, \"entryemp\": 500,"
            + " \"hisrevrecord\": 800, \"coopcreatetime\": \"2026-01-05 09:00:00\"},"
            + "{\"id\": 903, \"review\": 1, \"cooperater\": 10, \"coopstatus\": \"3\", \"nominatebill\": 600, \"entryemp\": 500,"
            + " \"coopcreatetime\": \"2026-01-01 09:00:00\"}]}");
        // Resetting the change log after seeding means later assertions see only the writes made
        // by the code under test.
        Store.get().clearChanges();
    }

    /**
     * Formats the current time minus millis in the same date-time text the seeds use. For example,
     * ago(36 * HOUR) is 36 hours back, and the bill page turns that into an elapsed value of 1.5
     * (36 / 24).
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    /**
     * Flattens each coopershowentry row into "id:status:result:comment:time:urge" text so one list
     * assertion checks the whole grid. Empty segments in the expected strings mean those cells
     * hold empty text, because a null cell would print as "null".
     */
    private static List<String> shownCooperators(StandInView view) {
        return view.getModel().getEntryEntity("coopershowentry").stream()
            .map(r -> r.getLong("cooperatershow.id") + ":" + r.getString("coopstatusshow") + ":" + r.get("showresultshow")
                + ":" + r.get("showcommentshow") + ":" + r.get("showtimeshow") + ":" + r.get("urgeshow"))
            .collect(Collectors.toList());
    }

    @Test
    void reviewBillOpensOnlyForHandlersOfTriggeredBills() {
        // User 10 handles instance 700 and the bill is in status "2", so the page opens. The
        // caption joins the form's title with the employee's name.
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        assertTrue(view.isOpened());
        assertEquals("评议记录-赵六", view.caption());

        // User 11 is not among the handlers of instance 700, so the same bill is refused with the
        // no-permission error and the page stays unopened.
        RequestContext.login(11L, 1L);
        StandInView stranger = StandInView.openBill("cadm_reviewbill", 1L);
        assertFalse(stranger.isOpened());
        assertEquals(List.of("error: 你没有当前单据的处理权限，请联系管理员。"), stranger.messages());

        RequestContext.login(10L, 1L);
        // Setting status "0" shows that the guard also checks the bill state: even the handler
        // gets the "link has expired" error. Id 999 does not exist and gets the identical message,
        // so a missing bill and an untriggered one look the same to the user.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "0");
        StandInView untriggered = StandInView.openBill("cadm_reviewbill", 1L);
        assertFalse(untriggered.isOpened());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), untriggered.messages());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), StandInView.openBill("cadm_reviewbill", 999L).messages());
    }

    @Test
    void reviewBillShowsCooperatorsWithoutDiscardedAndCountsResults() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        // Cooperator 12 is listed before 11, and 903 (status "3") is absent. The finished row
        // shows result code 1, its comment and 0.5 with no urge link. The waiting row has an empty
        // result and comment, 1.5 elapsed from its 36-hour age, and the urge link text.
        assertEquals(List.of("12:2:1:同意任用:0.5:", "11:1:::1.5:催办"), shownCooperators(view));
        assertEquals("1/2", view.getModel().getValue("coopcomprate"));
        // Only record 902 has a result, and its "1" is counted as agree, which gives the line
        // "agree 1, disagree 0, deferred 0".
        assertEquals("同意 1 不同意 0 缓议 0", view.getModel().getValue("statisticrate"));
        assertEquals(true, view.visible("viewhistory"));
        assertEquals(true, view.visible("urgeshow"));
        assertEquals(true, view.visible("advconap"));
        // Filling the display grid during load must not dirty the model; otherwise leaving the
        // page would prompt about unsaved changes.
        assertFalse(view.getModel().getDataChanged());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        // The header is the cadm_headbillinfo child form the page shows. Its custom params carry
        // the status name for "2" and the nominate bill's number NB-1, not the review bill's RB-1.
        Map<String, Object> head = view.shownForms().stream().filter(f -> "cadm_headbillinfo".equals(f.getFormId()))
            .findFirst().get().getFormShowParameter().getCustomParams();
        assertEquals("评议中", head.get("statusname"));
        assertEquals("NB-1", head.get("billno"));
    }

    @Test
    void reviewBillBecomesViewOnlyOnceResultsAreSubmitted() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        // The consent operation writes status "3" to the stored bill and switches the open view to
        // VIEW.
        view.invokeOperation("consent");
        assertEquals("3", Store.get().load("cadm_reviewbill", 1L).getString("reviewstatus"));
        assertEquals(OperationStatus.VIEW, view.getStatus());

        // A fresh open reads status "3" from the store, so the page starts in VIEW and the urge
        // column is hidden.
        StandInView reopened = StandInView.openBill("cadm_reviewbill", 1L);
        assertEquals(OperationStatus.VIEW, reopened.getStatus());
        assertEquals(false, reopened.visible("urgeshow"));
    }

    @Test
    void reviewBillWithoutRecordsShowsNotStartedPanel() {
        // With every cooperator record deleted and status "1", the page shows the not-started
        // panel. It hides the grid container and the history button, and leaves the statistic line
        // null instead of all zero counts.
        Store.get().delete("cadm_reviewhelpbill", 901L, 902L, 903L);
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "1");
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        assertEquals(true, view.visible("nonstartexamflex"));
        assertEquals(false, view.visible("advconap"));
        assertEquals(false, view.visible("viewhistory"));
        assertNull(view.getModel().getValue("statisticrate"));
    }

    @Test
    void urgeSendsMessageToWaitingCooperatorOnceEveryHalfHour() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        // Row index 1 is cooperator 11, the waiting record 901, in the order asserted by the
        // display test.
        view.hyperLinkClick("coopershowentry", "urgeshow", 1);
        assertEquals(List.of("success: 催办成功。"), view.messages());
        // Exactly one message is stored. It uses template cadm_cb and points at record 901, its
        // only receiver is user 11, and its URL opens cadm_reviewhelpbill 901.
        List<DynamicObject> sent = Store.get().query("bos_message", null, null);
        assertEquals(1, sent.size());
        assertEquals("cadm_cb", sent.get(0).getString("template"));
        assertEquals(901L, sent.get(0).getLong("bizdataid"));
        assertEquals(List.of(11L), sent.get(0).getDynamicObjectCollection("receivers").stream()
            .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()));
        assertTrue(sent.get(0).getString("contenturl").endsWith("formId=cadm_reviewhelpbill&formPkId=901"));
        // The send time is written to stored record 901 while the model stays clean, so the
        // half-hour limit outlasts the open page.
        assertTrue(Store.get().load("cadm_reviewhelpbill", 901L).getDate("sendtime") != null);
        assertFalse(view.getModel().getDataChanged());
        // The urge is also written to the operation log with the same success text.
        assertEquals("催办成功。", Store.get().query("bos_operationlog", null, null).get(0).getString("description"));

        // A second click straight away is refused with a tip giving the wait that remains. The
        // pattern accepts 29 minutes plus some seconds, or exactly 30 minutes 0 seconds when no
        // full second has passed. No second message is stored.
        view.hyperLinkClick("coopershowentry", "urgeshow", 1);
        assertTrue(view.messages().get(1).matches("tip: 该协办已发送催办消息，再次发送还需等待(29分\\d+|30分0)秒。"),
            view.messages().get(1));
        assertEquals(1, Store.get().query("bos_message", null, null).size());

        // Moving the row's shown send time 31 minutes back lets the third click through. The wait
        // is therefore measured from the sendshowtime cell in the view, and a second message is
        // stored.
        view.getModel().setValue("sendshowtime", new Date(System.currentTimeMillis() - 31 * 60_000L), 1);
        view.hyperLinkClick("coopershowentry", "urgeshow", 1);
        assertEquals(2, Store.get().query("bos_message", null, null).size());
    }

    @Test
    void urgeRefusedWhenBillOrCooperatorStatusChanged() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        // The record changes in the store after the page has loaded. The urge re-reads it, finds
        // it no longer waiting, and refuses with "status changed, reopen the page".
        Store.get().row("cadm_reviewhelpbill", 901L).set("coopstatus", "2");
        view.hyperLinkClick("coopershowentry", "urgeshow", 1);
        assertEquals(List.of("error: 当前单据状态已发生变更，请重新打开页面。"), view.messages());

        // A bill that has moved to status "3" is refused as well, adding a second message. No
        // message is ever stored, yet both refusals appear in the operation log.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "3");
        view.hyperLinkClick("coopershowentry", "urgeshow", 1);
        assertEquals(2, view.messages().size());
        assertTrue(Store.get().query("bos_message", null, null).isEmpty());
        assertEquals(2, Store.get().query("bos_operationlog", null, null).size());
    }

    @Test
    void launchReviewFromBillCreatesRecordsForReviewers() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        // The launch window cadm_areview opens prefilled with the reviewers of existing records,
        // 12 then 11, leaving out user 10 whose record is in status "3". It also copies the bill's
        // topic and place.
        view.invokeOperation("donothing_areview");
        StandInView window = view.lastShown();
        assertEquals("cadm_areview", window.getFormId());
        assertEquals(List.of(12L, 11L), window.getModel().getDataEntity().getDynamicObjectCollection("reviewer").stream()
            .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()));
        assertEquals("干部评议", window.getModel().getValue("reviewtopic"));
        assertEquals("三楼", window.getModel().getValue("reviewplace"));
        // The repeat-review control shows when launching from one bill; the worklist launch test
        // expects it hidden.
        assertEquals(true, window.visible("repeatstartreview"));

        // Narrowing the reviewers to user 11 and entering new points launches the review. The
        // window closes and returns isClose true with no failed ids, and the bill page gets a
        // success message and a refresh.
        window.getModel().setValue("reviewer", new Object[]{11L});
        window.getModel().setValue("reviewpoints", "廉洁");
        window.invokeOperation("donothing_areview");
        assertTrue(window.isClosed());
        assertEquals(Map.of("isClose", true, "failedIds", java.util.Set.of()), window.getReturnData());
        assertTrue(view.messages().contains("success: 发起评议成功。"));
        assertTrue(view.actions().contains("operation refresh"));

        // Sorted by creation time, the three seeded records (903, 902, 901) have all become status
        // "3", and the new one for user 11 is waiting. A new launch therefore retires earlier
        // records, including waiting and finished ones.
        List<DynamicObject> records = Store.get().query("cadm_reviewhelpbill", new QFilter[]{new QFilter("review", "=", 1L)},
            "coopcreatetime asc");
        assertEquals(List.of("3", "3", "3", "1"), records.stream().map(r -> r.getString("coopstatus")).collect(Collectors.toList()));
        DynamicObject launched = records.get(3);
        assertEquals(11L, launched.getLong("cooperater.id"));
        // The new record points at a new history row holding the points typed into the window.
        DynamicObject his = Store.get().load("cadm_reviewhis", launched.getLong("hisrevrecord.id"));
        assertEquals("廉洁", his.getString("reviewpoints"));
        // The completion rate now counts only the new launch: 0 of 1 done.
        assertEquals("0/1", Store.get().load("cadm_reviewbill", 1L).getString("coopcomprate"));
    }

    @Test
    void launchWindowStopsWithoutPermissionOrOnBillsNotReviewable() {
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        view.invokeOperation("donothing_areview");
        StandInView window = view.lastShown();
        // The bill moves to status "3" after the window has opened, so the launch re-checks it,
        // shows "bill status abnormal" and leaves the window open.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "3");
        window.invokeOperation("donothing_areview");
        assertEquals(List.of("error: 单据状态异常。"), window.messages());
        assertFalse(window.isClosed());

        // Clearing the whole store also removes the permission rows. Only the no-permission error
        // is added as the second message, and the window stays open.
        Store.get().clear();
        window.invokeOperation("donothing_areview");
        assertEquals("error: 你没有发起评议的权限，请联系管理员。", window.messages().get(1));
        assertFalse(window.isClosed());
    }

    @Test
    void viewHistoryListsLaunchesOfTheReviewNewestFirst() {
        // Adds history 801 for review 1, newer than 800, and 802 for review 2. The list shows only
        // review 1's launches, newest first.
        Store.get().loadSeed("{\"cadm_reviewhis\": [{\"id\": 801, \"review\": 1, \"createtime\": \"2026-02-01 09:00:00\"},"
            + "{\"id\": 802, \"review\": 2, \"createtime\": \"2026-03-01 09:00:00\"}]}");
        StandInView view = StandInView.openBill("cadm_reviewbill", 1L);
        view.invokeOperation("viewhistory");
        StandInView history = view.lastShown();
        assertEquals("cadm_reviewhisdynamic", history.getFormId());
        kd.bos.list.BillList list = history.getControl("billlistap");
        assertEquals(List.of(801L, 800L), list.rows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void historyDetailListsCooperatorsWithResultsUnlessWaiting() {
        // Linking 903 to history 800 brings it into the detail. Unlike the bill page, the detail
        // keeps the status "3" row. Rows follow creation time ascending (903, 902, 901), and only
        // finished 902 carries a result and comment.
        Store.get().row("cadm_reviewhelpbill", 903L).set("hisrevrecord", 800L);
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("cadm_reviewhelphis");
        parameter.setCustomParam("pkId", 800L);
        StandInView view = StandInView.open(parameter);
        assertEquals(List.of("10:3:null:null", "12:2:1:同意任用", "11:1:null:null"),
            view.getModel().getEntryEntity("entryEntity").stream().map(r -> r.getLong("cooperater.id") + ":"
                + r.getString("coopstatus") + ":" + r.get("revresult") + ":" + r.get("revcomment")).collect(Collectors.toList()));
        assertFalse(view.getModel().getDataChanged());
    }

    /** Bills 2 to 6 beside bill 1: only 6 (to be reviewed, newer) and 1 are the worklist of user 10. */
    private static void seedWorklist() {
        // Each extra bill differs from bill 6 in one respect. Bill 2's instance is handled only by
        // user 11; bill 3 has status "0"; bill 4 uses nominate bill 601 with appoint status "0";
        // bill 5's instance is abandoned. The worklist test expects all four left out.
        Store.get().loadSeed("{\"cadm_activityins\": [{\"id\": 701, \"handlers\": [11], \"isabandon\": \"0\"},"
            + "{\"id\": 702, \"handlers\": [10, 11], \"isabandon\": \"1\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 601, \"billno\": \"NB-2\", \"appointstatus\": \"0\"}],"
            + "\"cadm_reviewbill\": [{\"id\": 2, \"billno\": \"RB-2\", \"reviewstatus\": \"1\", \"activityins\": 701, \"nominatebill\": 600},"
            + "{\"id\": 3, \"billno\": \"RB-3\", \"reviewstatus\": \"0\", \"activityins\": 700, \"nominatebill\": 600},"
            + "{\"id\": 4, \"billno\": \"RB-4\", \"reviewstatus\": \"1\", \"activityins\": 700, \"nominatebill\": 601},"
            + "{\"id\": 5, \"billno\": \"RB-5\", \"reviewstatus\": \"1\", \"activityins\": 702, \"nominatebill\": 600},"
            + "{\"id\": 6, \"billno\": \"RB-6\", \"reviewstatus\": \"1\", \"activityins\": 700, \"nominatebill\": 600,"
            + " \"employee\": 500, \"createtime\": \"2026-02-01 09:00:00\"}]}");
    }

    @Test
    void worklistShowsHandlersBillsInReviewOrderWithHandlerAndEmployeeNumber() {
        seedWorklist();
        StandInView list = StandInView.openForm("cadm_reviewbill_list");
        // Bills 2 to 5 are excluded and bill 6 comes before bill 1.
        assertEquals(List.of(6L, 1L), list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // The handler column shows the handler user's name rather than an id, and the employee
        // column resolves employee 500's number.
        assertEquals("张三", list.cell(0, "activityins.handlers"));
        assertEquals("E500", list.cell(1, "employee.empnumber"));
    }

    @Test
    void worklistLaunchesReviewOnlyWhenEverySelectedBillCanBeReviewed() {
        seedWorklist();
        // Bill 1 is no longer reviewable, so the whole selection is refused: one error, no window,
        // and an operation log row naming the list operation.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "3");
        StandInView list = StandInView.openForm("cadm_reviewbill_list");
        list.select(6L, 1L);
        list.invokeOperation("donothing_areview_list");
        assertEquals(List.of("error: 操作失败。仅可操作评议状态为“待评议/评议中”的数据。"), list.messages());
        // Refusing before any form opens keeps a mixed selection from launching a partial review.
        assertTrue(list.shownForms().isEmpty());
        assertEquals("donothing_areview_list", Store.get().query("bos_operationlog", null, null).get(0).getString("operation"));
    }

    @Test
    void worklistLaunchReportsBillsThatChangedMeanwhile() {
        seedWorklist();
        StandInView list = StandInView.openForm("cadm_reviewbill_list");
        // Both bills are reviewable when the window opens, and the list launch hides the
        // repeat-review control.
        list.select(6L, 1L);
        list.invokeOperation("donothing_areview_list");
        StandInView window = list.lastShown();
        assertEquals(false, window.visible("repeatstartreview"));
        window.getModel().setValue("reviewer", new Object[]{11L, 12L});
        // Bill 1 changes before confirmation, so the window's own launch re-checks every bill. The
        // list reports 2 total, 1 succeeded and 1 failed. Bill 6 moves to status "2" with one
        // record per reviewer, and the list is refreshed.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "3");
        window.invokeOperation("donothing_areview");
        assertEquals(List.of("error: 共2条单据，发起评议操作成功1条，失败1条。"), list.messages());
        assertEquals("2", Store.get().load("cadm_reviewbill", 6L).getString("reviewstatus"));
        assertEquals(2, Store.get().query("cadm_reviewhelpbill", new QFilter[]{new QFilter("review", "=", 6L)}, null).size());
        assertTrue(list.actions().contains("operation refresh"));
    }

    @Test
    void myCooperativeReviewsListsMineWaitingFirstWithNumbersAndDismissPosition() {
        // User 11 owns 901 (waiting, from setUp), 904 and 905 (done), and 906, which is waiting
        // but belongs to nominate bill 601 with appoint status "0". The list shows 901 first, then
        // 905 before 904 by newer creation time, and leaves 906 out.
        Store.get().loadSeed("{\"cadm_nominatebill\": [{\"id\": 601, \"billno\": \"NB-2\", \"appointstatus\": \"0\"}],"
            + "\"cadm_reviewhelpbill\": [{\"id\": 904, \"review\": 1, \"cooperater\": 11, \"coopstatus\": \"2\","
            + " \"nominatebill\": 600, \"entryemp\": 500, \"coopcreatetime\": \"2026-03-01 09:00:00\"},"
            + "{\"id\": 905, \"review\": 1, \"cooperater\": 11, \"coopstatus\": \"2\", \"nominatebill\": 600,"
            + " \"coopcreatetime\": \"2026-04-01 09:00:00\"},"
            + "{\"id\": 906, \"review\": 1, \"cooperater\": 11, \"coopstatus\": \"1\", \"nominatebill\": 601}]}");
        RequestContext.login(11L, 1L);
        StandInView list = StandInView.openForm("cadm_reviewhelpbill_list");
        assertEquals(List.of(901L, 905L, 904L), list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // These columns resolve through references: the entry employee's number, the position
        // through the nominate bill's dposition, and the cooperator user's number.
        assertEquals("E500", list.cell(0, "entryemp.empnumber"));
        assertEquals("财务经理", list.cell(0, "nominatebill.dposition.name"));
        assertEquals("ls", list.cell(0, "cooperater.number"));
    }

    @Test
    void cooperativeReviewOpensByLinkWithHeaderAndLaunchDetails() {
        // Opens the record as the urge message's URL does, with formPkId passed as the text "901".
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("cadm_reviewhelpbill");
        parameter.setCustomParam("formPkId", "901");
        parameter.setStatus(OperationStatus.EDIT);
        StandInView view = StandInView.open(parameter);
        assertEquals("评议协作-赵六", view.caption());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        // For a waiting record the submit button is left untouched (null); the processed record
        // test expects it hidden (false).
        assertNull(view.visible("bar_submit"));
        // Points and place come from history row 800, the one the record links to.
        assertEquals("作风", view.getModel().getValue("reviewpoints"));
        assertEquals("三楼", view.getModel().getValue("reviewplace"));
        assertFalse(view.getModel().getDataChanged());
        Map<String, Object> head = view.shownForms().stream().filter(f -> "cadm_headbillinfo".equals(f.getFormId()))
            .findFirst().get().getFormShowParameter().getCustomParams();
        assertEquals("NB-1", head.get("billno"));
        assertEquals("评议协作", head.get("billtypename"));
        assertEquals("待评议", head.get("statusname"));
        assertEquals("UNDERWAY", head.get("statustype"));
        assertEquals(true, head.get("isfastapply"));
        // The appointment info child receives the employee id as the text "500".
        assertEquals("500", view.shownForms().stream().filter(f -> "cadm_appointbaseinfo".equals(f.getFormId()))
            .findFirst().get().getFormShowParameter().getCustomParams().get("employee"));

        // Submitting stores status "2" and refreshes the page.
        view.invokeOperation("submit");
        assertEquals("2", Store.get().load("cadm_reviewhelpbill", 901L).getString("coopstatus"));
        assertTrue(view.actions().contains("operation refresh"));
    }

    @Test
    void reviewerSubmitKeepsDealTimeAndTimeTakenAndTheBillCountsItsLaunch() {
        // Submitting stores a deal time. On reopen the bill shows 2/2 because 901 and 902 are both
        // done and 903 is not counted. Row 11 keeps 1.5 as its time taken, measured from its
        // 36-hour-old creation, and loses the urge link.
        StandInView.openBill("cadm_reviewhelpbill", 901L).invokeOperation("submit");
        assertTrue(Store.get().load("cadm_reviewhelpbill", 901L).getDate("coopdealtime") != null);
        StandInView bill = StandInView.openBill("cadm_reviewbill", 1L);
        assertEquals("2/2", bill.getModel().getValue("coopcomprate"));
        assertEquals(List.of("12:2:1:同意任用:0.5:", "11:2:::1.5:"), shownCooperators(bill));
    }

    @Test
    void processedCooperativeReviewIsViewOnlyWithHandlerInHeader() {
        // Record 902 is finished, so it opens in VIEW with submit hidden. The header carries
        // COMPLETED, the cooperator's name and the stored deal time as the handle time.
        StandInView view = StandInView.openBill("cadm_reviewhelpbill", 902L);
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(false, view.visible("bar_submit"));
        Map<String, Object> head = view.shownForms().stream().filter(f -> "cadm_headbillinfo".equals(f.getFormId()))
            .findFirst().get().getFormShowParameter().getCustomParams();
        assertEquals("COMPLETED", head.get("statustype"));
        assertEquals("王五", head.get("handlername"));
        assertEquals("2026-01-06 10:00:00", head.get("handletime"));
    }

    @Test
    void worklistBatchRejectAllPassAsksReasonAndRejects() {
        // Both bills can be rejected, so the reason window cadm_reject opens. Confirming sets both
        // bills to status "0", which drops them from the worklist, leaving it empty.
        seedWorklist();
        StandInView list = StandInView.openForm("cadm_reviewbill_list");
        list.select(6L, 1L);
        list.invokeOperation("reject");
        StandInView reason = list.lastShown();
        assertEquals("cadm_reject", reason.getFormId());
        reason.getModel().setValue("textedittitle", "材料不全");
        reason.invokeOperation("reject");
        assertEquals("0", Store.get().load("cadm_reviewbill", 6L).getString("reviewstatus"));
        assertEquals("0", Store.get().load("cadm_reviewbill", 1L).getString("reviewstatus"));
        assertTrue(list.listRows().isEmpty());
    }

    @Test
    void worklistBatchRejectSomeFailConfirmsWithSheetThenRejectsPassingRows() {
        seedWorklist();
        // Bill 1 is made unrejectable, so the mixed selection opens a confirmation sheet instead
        // of the reason window.
        Store.get().row("cadm_reviewbill", 1L).set("reviewstatus", "3");
        StandInView list = StandInView.openForm("cadm_reviewbill_list");
        list.select(6L, 1L);
        list.invokeOperation("reject");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_sigreasonconfirm", confirm.getFormId());
        // The sheet's rows arrive as a Base64-serialized list of maps. They are sorted before
        // comparison so the check does not depend on row order.
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(
            confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(List.of("RB-1:否:已提交结果:操作失败。仅可操作评议状态为“待评议/评议中”的数据。", "RB-6:是:待评议:null"), sheet.stream()
            .map(r -> r.get("billno") + ":" + r.get("isoperable") + ":" + r.get("actstatus") + ":" + r.get("cannotoperatereason"))
            .sorted().collect(Collectors.toList()));
        // Closing the sheet with confirmation and a reason rejects only the passing bill 6; bill 1
        // keeps status "3".
        list.closeChild(Map.of("iscofirm", true, "details", "材料不全"));
        assertEquals("0", Store.get().load("cadm_reviewbill", 6L).getString("reviewstatus"));
        assertEquals("3", Store.get().load("cadm_reviewbill", 1L).getString("reviewstatus"));

        // When only failing rows are selected, no sheet opens and the plain error is shown.
        list.select(1L);
        list.invokeOperation("reject");
        assertEquals("error: 操作失败。仅可操作评议状态为“待评议/评议中”的数据。", list.messages().get(list.messages().size() - 1));
    }
}
