/*
 * The release area's jobs, each run through the stand-in host as the example does: the release
 * bill's open guard, layout, save guard, release, withdraw, template lookup and preview, the
 * release list's worklist, batch release, reject and withdraw, the release notice print and the
 * release-completed task.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.stub.Operations;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.formplugin.web.task.release.ToReleaseCompletedTask;

/**
 * Each test begins from the same seeded store and a login as user 10, so no test relies on another
 * test's writes or on run order.
 */
class ReleaseTest {

    /**
     * Parses a yyyy-MM-dd day through java.sql.Date.valueOf and returns a java.util.Date at the
     * start of that day in the default time zone; a badly formed string throws
     * IllegalArgumentException.
     */
    private static java.util.Date date(String day) {
        return new java.util.Date(java.sql.Date.valueOf(day).getTime());
    }

    /**
     * Builds a day relative to the run day, e.g. day(-1) is yesterday, so the past, today and
     * future date checks in release and the completed task keep their meaning whatever day the
     * tests run.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /** One bill: id, status, batch, activity instance, nomination, release and sign dates. */
    private static String bill(long id, String status, String batch, long activity, long nominate, String release, String sign) {
        // A null release or sign date leaves that key out of the JSON, so the stored row has no
        // value for it. The createtime day of the month is id minus 490, so bill 500 gets day 10
        // and bill 514 gets day 24; ids must stay in a range that gives a real day. Every bill
        // shares employee 100 and deal user 11.
        return "{\"id\": " + id + ", \"billno\": \"R" + id + "\", \"employee\": 100, \"nominatebill\": " + nominate
            + ", \"releasestatus\": \"" + status + "\", \"relsbatchnum\": \"" + batch + "\", \"activityins\": " + activity
            + (release == null ? "" : ", \"releasetime\": \"" + release + "\"") + (sign == null ? "" : ", \"signdate\": \"" + sign + "\"")
            + ", \"dealuser\": 11, \"createtime\": \"2026-02-" + (id - 490) + "\"}";
    }

    @BeforeEach
    void setUp() {
        // Clearing first drops rows that earlier tests wrote or that the batch-release test's
        // extra seed added.
        Store.get().clear();
        // User 10 in org 1 is the handler the open guard and worklist compare against the activity
        // handlers below.
        RequestContext.login(10L, 1L);
        // Grants user 10 one permission item on cadm_appointrelease; the batch-release test loads
        // a second item named release to get past the permission check.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_appointrelease\", \"permitem\": \"47150e89000000ac\"}]}");
        // The activity instances give the cases: 400 has handlers 10 and 11, 401 only 11, 402 is
        // abandoned, and 403 has task status 30. Bills 500 to 504 run through statuses 10, 30, 20,
        // 80 and 40; 505 sits on activity 401, 506 on abandoned 402, and 507 on nomination 201,
        // whose appointstatus is 0. Both code rules start at serial 0 with length 4, which gives
        // the FB0001 and WH0001 numbers. Of the print templates, only 900 is enabled and bound to
        // form 950.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\"}, {\"id\": 11, \"name\": \"王五\"}],"
            + "\"bos_org\": [{\"id\": 1, \"name\": \"华远集团\"}],"
            + "\"hrpi_employee\": [{\"id\": 100, \"name\": \"李四\", \"empnumber\": \"E100\", \"gender\": {\"id\": 1, \"$entity\": \"hbss_sex\"}}],"
            + "\"hbss_sex\": [{\"id\": 1, \"name\": \"男\"}],"
            + "\"haos_adminorghr\": [{\"id\": 600, \"name\": \"财务部\"}], \"hbpm_positionhr\": [{\"id\": 700, \"name\": \"财务总监\"},"
            + " {\"id\": 701, \"name\": \"会计\"}],"
            + "\"cadm_activityins\": [{\"id\": 400, \"handlers\": [10, 11], \"isabandon\": \"0\", \"taskstatus\": \"10\"},"
            + " {\"id\": 401, \"handlers\": [11], \"isabandon\": \"0\", \"taskstatus\": \"20\"},"
            + " {\"id\": 402, \"handlers\": [10], \"isabandon\": \"1\", \"taskstatus\": \"10\"},"
            + " {\"id\": 403, \"handlers\": [10], \"isabandon\": \"0\", \"taskstatus\": \"30\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 200, \"billno\": \"N200\", \"employee\": 100, \"appointstatus\": \"1\", \"applykind\": \"1\","
            + " \"aadminorg\": {\"id\": 600, \"$entity\": \"haos_adminorghr\"}, \"aposition\": {\"id\": 700, \"$entity\": \"hbpm_positionhr\"},"
            + " \"plannumber\": 6, \"planunit\": \"20\", \"dadminorg\": {\"id\": 600, \"$entity\": \"haos_adminorghr\"}, \"dposition\": 701},"
            + " {\"id\": 201, \"billno\": \"N201\", \"employee\": 100, \"appointstatus\": \"0\"}],"
            + "\"bos_coderule\": [{\"entity\": \"cadm_appointrelease\", \"prefix\": \"FB\", \"length\": 4, \"serial\": 0},"
            + " {\"entity\": \"cadm_releasebasebill\", \"prefix\": \"WH\", \"length\": 4, \"serial\": 0}],"
            + "\"bos_formmeta\": [{\"id\": 950, \"number\": \"cadm_appointissue\"}, {\"id\": 951, \"number\": \"cadm_publicity\"}],"
            + "\"bos_printtpl\": [{\"id\": 900, \"number\": \"fbtpl\", \"formid\": 950, \"enable\": \"1\","
            + " \"plugin\": \"kd.tdc.cadm.formplugin.web.release.PublishPrintPlugin\", \"dsname\": \"publish\"},"
            + " {\"id\": 901, \"number\": \"old\", \"formid\": 950, \"enable\": \"0\"}, {\"id\": 902, \"number\": \"gs\", \"formid\": 951, \"enable\": \"1\"}],"
            + "\"cadm_appointrelease\": [" + bill(500, "10", "", 400, 200, null, null) + ", " + bill(501, "30", "FB9", 400, 200, day(3), day(1)) + ", "
            + bill(502, "20", "FB8", 400, 200, null, null) + ", " + bill(503, "80", "", 400, 200, null, null) + ", "
            + bill(504, "40", "", 400, 200, null, null) + ", " + bill(505, "10", "", 401, 200, null, null) + ", "
            + bill(506, "10", "", 402, 200, null, null) + ", " + bill(507, "10", "", 400, 201, null, null) + "]}");
    }

    /**
     * Reads the persisted row rather than the view model, so asserts show what an operation
     * actually saved.
     */
    private static String status(long id) {
        return Store.get().load("cadm_appointrelease", id).getString("releasestatus");
    }

    @Test
    void openGuardRefusesLapsedLinksAndNonHandlersAndLocksFinalBills() {
        // Builds the parameter that a link from a message carries: the bill id arrives as the
        // formPkId custom parameter, not as a primary key.
        BillShowParameter link = new BillShowParameter();
        link.setFormId("cadm_appointrelease");
        link.setCustomParam("formPkId", "503");
        StandInView lapsed = StandInView.open(link);
        // Bill 503 has status 80, so the guard refuses it and the page never opens.
        assertFalse(lapsed.isOpened());
        assertEquals("error: 当前单据状态已发生变更，您的访问链接已失效。", lapsed.messages().get(0));
        // An id that matches no row gets only the same lapsed-link error.
        link.setCustomParam("formPkId", "999");
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), StandInView.open(link).messages());

        // Bill 505's activity 401 lists only user 11 as handler, so user 10 is refused.
        StandInView notMine = StandInView.openBill("cadm_appointrelease", 505L);
        assertEquals("error: 你没有当前单据的处理权限，请联系管理员。", notMine.messages().get(0));

        BillShowParameter done = new BillShowParameter();
        done.setFormId("cadm_appointrelease");
        done.setCustomParam("formPkId", "504");
        // Bill 504 has status 40. It opens, but it is forced into VIEW status. The caption joins a
        // fixed prefix with the employee's name from hrpi_employee.
        StandInView view = StandInView.open(done);
        assertTrue(view.isOpened());
        assertEquals("R504", view.getModel().getValue("billno"));
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals("发布-李四", view.caption());
    }

    @Test
    void layoutShowsButtonsByStatusAndNumbersFromCodeRules() {
        // Status 10 shows release and hides withdraw. The empty batch and file numbers are filled
        // from the FB and WH code rules: prefix plus serial 1 padded to length 4 gives FB0001.
        StandInView toRelease = StandInView.openBill("cadm_appointrelease", 500L);
        assertEquals(true, toRelease.visible("release"));
        assertEquals(false, toRelease.visible("withdraw"));
        assertEquals("FB0001", toRelease.getModel().getValue("relsbatchnum"));
        assertEquals("WH0001", toRelease.getModel().getValue("relsfilenum"));
        // The data-changed flag stays false even though layout wrote the two numbers.
        assertFalse(toRelease.getModel().getDataChanged());

        // Bill 502 also gets FB0001, so its stored batch FB8 is replaced, and the earlier open of
        // bill 500 left the rule's serial at the same place.
        StandInView again = StandInView.openBill("cadm_appointrelease", 502L);
        assertEquals("FB0001", again.getModel().getValue("relsbatchnum"));
        assertEquals(true, again.enabled("signdate"));

        // Status 30 keeps the stored batch FB9, shows withdraw instead of release, and locks the
        // release time and template.
        StandInView effective = StandInView.openBill("cadm_appointrelease", 501L);
        assertEquals("FB9", effective.getModel().getValue("relsbatchnum"));
        assertEquals(false, effective.visible("release"));
        assertEquals(true, effective.visible("withdraw"));
        assertEquals(false, effective.enabled("releasetime"));
        assertEquals(false, effective.enabled("relsprinttpl"));
    }

    @Test
    void saveIsCancelledWhenTheStoredStatusChanged() {
        StandInView view = StandInView.openBill("cadm_appointrelease", 500L);
        // Changes the stored status behind the open page. Save compares it with what the page
        // loaded, cancels, and leaves signer unsaved.
        Store.get().row("cadm_appointrelease", 500L).set("releasestatus", "30");
        view.getModel().setValue("signer", "赵六");
        view.invokeOperation("save");
        assertTrue(view.messages().contains("error: 当前单据状态已发生变更，请重新打开页面。"));
        assertNull(Store.get().load("cadm_appointrelease", 500L).get("signer"));
    }

    @Test
    void releaseChecksTheDatesThenSubmits() {
        StandInView view = StandInView.openBill("cadm_appointrelease", 500L);
        // Release is tomorrow and the sign date is the day after, so signing comes later than
        // release. The date check refuses before anything is submitted, and status stays 10.
        view.getModel().setValue("releasetime", date(day(1)));
        view.getModel().setValue("signdate", date(day(2)));
        view.invokeOperation("release");
        assertTrue(view.messages().contains("error: “签发日期”应早于或等于“发布日期”。"));
        assertEquals("10", status(500));

        // Signing today is on or before tomorrow's release, so release submits, the bill becomes
        // BE_EFFECTIVE and the page refreshes.
        view.getModel().setValue("signdate", date(day(0)));
        view.invokeOperation("release");
        assertEquals(ReleaseStatusEnum.BE_EFFECTIVE.getNum(), status(500));
        assertTrue(view.actions().contains("operation refresh"));

        // The sign date is a day before the release date, so that rule passes. The release date
        // lies before today, which raises a confirm instead of an error. Status 20 holds until the
        // confirm is answered Yes.
        StandInView past = StandInView.openBill("cadm_appointrelease", 502L);
        past.getModel().setValue("releasetime", date(day(-2)));
        past.getModel().setValue("signdate", date(day(-3)));
        past.invokeOperation("release");
        assertEquals("confirm: “发布日期”早于当前日期，请谨慎选择。", past.messages().get(past.messages().size() - 1));
        assertEquals("20", status(502));
        past.answerConfirm(MessageBoxResult.Yes);
        assertEquals(ReleaseStatusEnum.BE_EFFECTIVE.getNum(), status(502));

        StandInView effective = StandInView.openBill("cadm_appointrelease", 501L);
        // Status 30 is outside the allowed 10 and 20, so release is refused.
        effective.invokeOperation("release");
        assertTrue(effective.messages().contains("error: 操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。"));
    }

    @Test
    void withdrawOnTheBillAsksTheReasonThenWithdraws() {
        StandInView view = StandInView.openBill("cadm_appointrelease", 501L);
        // Withdraw only opens the cadm_withdraw reason dialog. The status is unchanged until the
        // dialog's own withdraw runs with the reason.
        view.invokeOperation("withdraw");
        assertEquals("30", status(501));
        StandInView dialog = view.lastShown();
        assertEquals("cadm_withdraw", dialog.getFormId());
        dialog.getModel().setValue("textedittitle", "日期有误");
        dialog.invokeOperation("withdraw");
        assertEquals(ReleaseStatusEnum.RE_PUBLICIZED.getNum(), status(501));
        assertTrue(view.actions().contains("operation refresh"));

        // Status 20 is not effective, so the check fails before any dialog opens.
        StandInView refused = StandInView.openBill("cadm_appointrelease", 502L);
        refused.invokeOperation("withdraw");
        assertTrue(refused.messages().contains("error: 操作失败。仅可撤回发布状态为“已生效”的数据。"));
        assertTrue(refused.shownForms().stream().noneMatch(f -> "cadm_withdraw".equals(f.getFormId())));
    }

    @Test
    void templateLookupListsEnabledIssueTemplatesAndPreviewPrintsTheNotice() {
        StandInView view = StandInView.openBill("cadm_appointrelease", 500L);
        // Of the three templates, 901 is disabled and 902 belongs to a different form, so the
        // lookup lists only 900.
        StandInView lookup = view.f7("relsprinttpl");
        assertEquals(List.of(900L), lookup.listRows().stream().map(r -> DynamicObject.longOf(r.getPkValue())).collect(Collectors.toList()));

        // With no template chosen, preview only gives a tip.
        view.click("previewfile");
        assertTrue(view.messages().contains("tip: 请选择“发布模板”。"));
        view.getModel().setValue("relsprinttpl", 900L);
        view.getModel().setValue("releasetime", date("2026-04-01"));
        // With a template and release time set, preview writes a print attachment and opens
        // bos_printpreview. The title names the org, and the date uses the 年月日 form.
        view.click("previewfile");
        assertEquals("bos_printpreview", view.lastShown().getFormId());
        String printed = Store.get().query("bos_printattach", null, null).get(0).getString("content");
        assertTrue(printed.contains("title=关于华远集团的人事任命通知"));
        assertTrue(printed.contains("date=2026年04月01日"));
    }

    @Test
    void worklistShowsTheUsersActiveBillsInStatusOrder() {
        // Only bills 500, 502, 501 and 504 appear, ordered by status 10, 20, 30, 40. Status 80,
        // the non-handler bill 505, the abandoned activity's bill 506 and bill 507, whose
        // nomination has appointstatus 0, are all left out.
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        assertEquals(List.of(500L, 502L, 501L, 504L),
            list.listRows().stream().map(r -> DynamicObject.longOf(r.getPkValue())).collect(Collectors.toList()));
    }

    @Test
    void batchReleaseIsCancelledByOneBillThatCannotBeReleased() {
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        // Bill 501 has status 30, so one failing row cancels the whole batch: no window opens and
        // exactly one operation log row is written.
        list.select(500L, 501L);
        list.invokeOperation("listrelease");
        assertTrue(list.messages().contains("error: 操作失败。仅可提交发布状态为“待发布/待重新发布”的数据。"));
        assertTrue(list.shownForms().isEmpty());
        assertEquals(1, Store.get().query("bos_operationlog", null, null).size());
    }

    @Test
    void batchReleaseTakesNumbersOpensTheWindowAndReleasesWithItsValues() {
        // Adds the release permission item; the next test shows that without it, closing the
        // window releases nothing.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_appointrelease\", \"permitem\": \"release\"}]}");
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        list.select(500L, 502L);
        list.invokeOperation("listrelease");
        StandInView window = list.lastShown();
        assertEquals("cadm_releasewindow", window.getFormId());
        // The window gets one new batch number for the whole selection, plus the selected bills'
        // numbers in selection order.
        assertEquals("FB0001", window.getFormShowParameter().getCustomParam("releaseBatchId"));
        assertEquals(List.of("R500", "R502"), window.getFormShowParameter().getCustomParam("releaseIdList"));
        Map<String, Object> values = new HashMap<>();
        values.put("releasetime", date(day(1)));
        values.put("signer", "赵六");
        values.put("relsbatchnum", "FB0001");
        // The values returned when the window closes are written to every selected bill before the
        // release runs.
        list.closeChild(values);
        assertTrue(list.messages().contains("success: 发布成功"));
        for (long id : new long[]{500L, 502L}) {
            DynamicObject bill = Store.get().load("cadm_appointrelease", id);
            assertEquals(ReleaseStatusEnum.BE_EFFECTIVE.getNum(), bill.getString("releasestatus"));
            assertEquals("赵六", bill.getString("signer"));
            assertEquals("FB0001", bill.getString("relsbatchnum"));
        }
        assertTrue(list.actions().contains("operation refresh"));
    }

    @Test
    void batchReleaseWithoutThePermissionReleasesNothing() {
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        list.select(500L);
        list.invokeOperation("listrelease");
        // The window's returned signer is ignored, and no success message appears.
        list.closeChild(Map.of("signer", "赵六"));
        assertEquals("10", status(500));
        assertTrue(list.messages().stream().noneMatch(m -> m.startsWith("success")));
    }

    @Test
    void batchWithdrawRunsOnThePassingBillsWithTheReason() {
        List<String> reasons = new ArrayList<>();
        // The validator records the withdraw option's textedittitle variable and never fails a
        // row, so the reason that reaches the operation can be checked.
        Operations.validator("cadm_appointrelease", "withdraw", (row, option) -> {
            reasons.add(option.getVariableValue("textedittitle", null));
            return null;
        });
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        // Bill 501 (status 30) passes and 500 (status 10) fails. The mixed result shows the
        // tdcs_sigreasonconfirm form, with a count of 1 unfit row.
        list.select(501L, 500L);
        list.invokeOperation("withdraw");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_sigreasonconfirm", confirm.getFormId());
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitnumlbl"));
        // Confirming runs withdraw on the passing bill alone, using details as the reason: 501
        // goes to 20, and 500 stays at 10.
        list.closeChild(Map.of("iscofirm", true, "details", "日期有误"));
        assertEquals("20", status(501));
        assertEquals("10", status(500));
        assertEquals("日期有误", reasons.get(reasons.size() - 1));
        assertTrue(list.refreshes() > 0);

        StandInView all = StandInView.openForm("cadm_appointrelease_list");
        // Puts 501 back to status 30 after the first part withdrew it. With every selected row
        // passing, the list opens the cadm_withdraw dialog instead of the confirm form.
        Store.get().row("cadm_appointrelease", 501L).set("releasestatus", "30");
        all.select(501L);
        all.invokeOperation("withdraw");
        assertEquals("cadm_withdraw", all.lastShown().getFormId());
        all.lastShown().getModel().setValue("textedittitle", "重发");
        all.lastShown().invokeOperation("withdraw");
        assertEquals("20", status(501));
    }

    @Test
    void batchRejectAsksTheReasonAndRejects() {
        StandInView list = StandInView.openForm("cadm_appointrelease_list");
        list.select(500L);
        // Reject opens the cadm_reject dialog, and the rejection runs from that dialog, setting
        // status 80.
        list.invokeOperation("reject");
        StandInView dialog = list.lastShown();
        assertEquals("cadm_reject", dialog.getFormId());
        dialog.getModel().setValue("textedittitle", "材料不全");
        dialog.invokeOperation("reject");
        assertEquals("80", status(500));
    }

    @Test
    void printGivesOneRowWithTitleSentencesAndDate() {
        Map<String, Object> extParam = new HashMap<>();
        extParam.put("ids", List.of(500L));
        extParam.put("entity", "cadm_appointrelease");
        extParam.put("releasetime", date("2026-04-01"));
        // Runs the print plugin directly, with the ids, entity and release time it would otherwise
        // get from preview.
        List<DataRowSet> rows = BosPrintServiceHelper.run("kd.tdc.cadm.formplugin.web.release.PublishPrintPlugin", "publish", extParam);
        // The plugin yields one row per id. The content sentence comes from nomination 200:
        // employee name and gender, the new org and position, plan number 6 with unit 20 shown as
        // 6个月, then removal from the old org's position 701.
        assertEquals(1, rows.size());
        assertEquals("关于华远集团的人事任命通知", rows.get(0).getField("title").getValue());
        assertEquals("任命李四，男，为财务部财务总监，试用期6个月，同时免去其财务部会计职务。",
            rows.get(0).getField("content").getValue().toString().trim());
        assertEquals("2026年04月01日", rows.get(0).getField("date").getValue());
    }

    @Test
    void releaseCompletedTaskCompletesDueBillsAsTheirHandler() throws Exception {
        // Bill 510 is due yesterday at 15:30 on activity 400, and 511 is due today on 401. Bill
        // 512 is due in two days, 513 sits on the abandoned activity 402, and 514 on activity 403
        // with task status 30.
        Store.get().loadSeed("{\"cadm_appointrelease\": [" + bill(510, "30", "", 400, 200, day(-1) + " 15:30:00", null) + ", "
            + bill(511, "30", "", 401, 200, day(0), null) + ", " + bill(512, "30", "", 400, 200, day(2), null) + ", "
            + bill(513, "30", "", 402, 200, day(-1), null) + ", " + bill(514, "30", "", 403, 200, day(-1), null) + "]}");
        List<Long> consentedBy = new ArrayList<>();
        // Records the current user each time consent runs, to show whose identity the task acts
        // under.
        Operations.validator("cadm_appointrelease", "consent", (row, option) -> {
            consentedBy.add(RequestContext.get().getCurrUserId());
            return null;
        });
        new ToReleaseCompletedTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject done = Store.get().load("cadm_appointrelease", 510L);
        assertEquals(ReleaseStatusEnum.COMPLETED.getNum(), done.getString("releasestatus"));
        // The completed bill's release time is cut back to the start of its day, dropping the
        // 15:30 time.
        assertEquals(date(day(-1)).getTime(), done.getDate("releasetime").getTime());
        assertTrue(done.getDate("dealtime") != null && done.getDate("modifytime") != null);
        assertEquals(ReleaseStatusEnum.COMPLETED.getNum(), status(511));
        assertEquals("30", status(512));
        assertEquals("30", status(513));
        assertEquals("30", status(514));
        // Only 510 and 511 were consented, and both times as user 11, the deal user on every
        // seeded bill.
        assertEquals(List.of(11L, 11L), consentedBy);
        // After the task, the context's current user is back to the logged-in user 10.
        assertEquals(10L, RequestContext.get().getCurrUserId());
    }
}
