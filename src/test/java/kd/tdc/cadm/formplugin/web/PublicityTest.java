/*
 * The publicity area's jobs, each run through the stand-in host as the example does: the publicity
 * bill's open guard, layout, publicity and withdraw, the publicity list's worklist, batch
 * publicity and batch withdraw, the publicity notice print and the two publicity tasks.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.formplugin.web.task.publicity.ToInPublicityTask;
import kd.tdc.cadm.formplugin.web.task.publicity.ToPublicityCompletedTask;

/**
 * Each test starts from the rows seeded in setUp, so the bill ids, statuses, batches and handlers
 * asserted below all refer to that seed. Tests that need a different state change the rows through
 * Store before they open a view.
 */
class PublicityTest {

    /**
     * Parses an ISO "yyyy-mm-dd" string with java.sql.Date.valueOf, which gives local midnight of
     * that day. It then rewraps the millis so the model receives a plain java.util.Date. A
     * malformed string throws IllegalArgumentException.
     */
    private static java.util.Date date(String day) {
        return new java.util.Date(java.sql.Date.valueOf(day).getTime());
    }

    /**
     * Gives today's date shifted by offset days as an ISO string, so "past", "today" and "future"
     * cases hold on whatever day the tests run. For example, day(-1) is yesterday and day(0) is
     * today.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /** One bill: id, status, batch, activity instance, employee, nomination. */
    private static String bill(long id, String status, String batch, long activity, long employee, long nominate) {
        // The bill number is "P" plus the id, and the deal user is always 10. The creation day of
        // month is id minus 290, so 300 gets day 10 and 309 gets day 19. That gives each seeded
        // bill a distinct creation time that grows with its id. The helper is only used with ids
        // 300 to 309, where the day stays two digits. Status and batch are written as quoted
        // strings; activity, employee and nomination are bare ids.
        return "{\"id\": " + id + ", \"billno\": \"P" + id + "\", \"employee\": " + employee + ", \"nominatebill\": " + nominate
            + ", \"pubstatus\": \"" + status + "\", \"pubbatchnum\": \"" + batch + "\", \"activityins\": " + activity
            + ", \"dealuser\": 10, \"createtime\": \"2026-01-" + (id - 290) + "\"}";
    }

    /**
     * Rebuilds the whole store before each test, so changes made by one test never leak into
     * another.
     */
    @BeforeEach
    void setUp() {
        Store.get().clear();
        // Logs in user 10. That user is a handler of activity instances 400 and 402 but not 401,
        // which the open guard and worklist tests rely on.
        RequestContext.login(10L, 1L);
        // Gives user 10 a permission item on cadm_publicity that is not the "publicity" item.
        // Until grant() adds that item, bill 307 cannot be publicized, as
        // startPublicityRoutesByTheDates shows.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_publicity\", \"permitem\": \"47150e89000000ac\"}]}");
        // The code rules start at serial 0 with length 4, which is why the first numbers read are
        // GS0001 and WJ0001. Activity 402 is abandoned, and nomination 201 has appointstatus "0".
        // Nomination 202 is the dismissal kind (applykind "2") with a position and job to give up.
        // Bills 301 and 302 share batch B1, while 304 and 308 sit alone in batches B2 and B3.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"U10\"}, {\"id\": 11, \"name\": \"王五\"}],"
            + "\"bos_org\": [{\"id\": 1, \"name\": \"华远集团\"}],"
            + "\"hrpi_employee\": [{\"id\": 100, \"name\": \"李四\", \"empnumber\": \"E100\", \"birthday\": \"1980-05-01\","
            + " \"gender\": {\"id\": 1, \"$entity\": \"hbss_sex\"}, \"folk\": {\"id\": 2, \"$entity\": \"hbss_folk\"}},"
            + " {\"id\": 101, \"name\": \"赵六\", \"empnumber\": \"E101\"}],"
            + "\"hbss_sex\": [{\"id\": 1, \"name\": \"男\"}], \"hbss_folk\": [{\"id\": 2, \"name\": \"汉族\"}],"
            + "\"hrpi_pereduexp\": [{\"employee\": {\"id\": 100, \"$entity\": \"hrpi_employee\"}, \"ishighestdegree\": true,"
            + " \"education\": {\"id\": 3, \"$entity\": \"hbss_education\"}}], \"hbss_education\": [{\"id\": 3, \"name\": \"硕士\"}],"
            + "\"hrpi_perregion\": [{\"employee\": {\"id\": 100, \"$entity\": \"hrpi_employee\"},"
            + " \"politicalstatus\": {\"id\": 4, \"$entity\": \"hbss_politicalstatus\"}}],"
            + " \"hbss_politicalstatus\": [{\"id\": 4, \"name\": \"中共党员\"}],"
            + "\"haos_adminorghr\": [{\"id\": 600, \"name\": \"财务部\"}], \"hbpm_positionhr\": [{\"id\": 700, \"name\": \"财务总监\"},"
            + " {\"id\": 701, \"name\": \"会计\"}],"
            + "\"cadm_activityins\": [{\"id\": 400, \"handlers\": [10, 11], \"isabandon\": \"0\"}, {\"id\": 401, \"handlers\": [11], \"isabandon\": \"0\"},"
            + " {\"id\": 402, \"handlers\": [10], \"isabandon\": \"1\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 200, \"billno\": \"N200\", \"employee\": 100, \"appointstatus\": \"1\", \"applykind\": \"1\","
            + " \"aadminorg\": {\"id\": 600, \"$entity\": \"haos_adminorghr\"}, \"aposition\": {\"id\": 700, \"$entity\": \"hbpm_positionhr\"},"
            + " \"badminorghis\": {\"id\": 600, \"$entity\": \"haos_adminorghr\"}, \"bpositionhis\": {\"id\": 701, \"$entity\": \"hbpm_positionhr\"}},"
            + " {\"id\": 201, \"billno\": \"N201\", \"employee\": 101, \"appointstatus\": \"0\"},"
            + " {\"id\": 202, \"billno\": \"N202\", \"employee\": 100, \"appointstatus\": \"1\", \"applykind\": \"2\", \"dposition\": 701, \"djob\": 800}],"
            + "\"hbjm_jobhr\": [{\"id\": 800, \"name\": \"出纳\"}],"
            + "\"bos_coderule\": [{\"entity\": \"cadm_publicity\", \"prefix\": \"GS\", \"length\": 4, \"serial\": 0},"
            + " {\"entity\": \"cadm_publicitybasebill\", \"prefix\": \"WJ\", \"length\": 4, \"serial\": 0}],"
            + "\"bos_printtpl\": [{\"id\": 900, \"number\": \"gstpl\", \"name\": \"公示模板\", \"enable\": \"1\","
            + " \"plugin\": \"kd.tdc.cadm.formplugin.web.publicity.PublicityPrintPlugin\", \"dsname\": \"publictiy\"}],"
            + "\"cadm_publicity\": [" + bill(300, "10", "", 400, 100, 200) + ", " + bill(301, "40", "B1", 400, 100, 200) + ", "
            + bill(302, "40", "B1", 400, 100, 202) + ", " + bill(303, "80", "", 400, 100, 200) + ", "
            + bill(304, "60", "B2", 400, 100, 200) + ", " + bill(305, "10", "", 401, 100, 200) + ", "
            + bill(306, "10", "", 402, 100, 200) + ", " + bill(307, "10", "", 400, 101, 200) + ", "
            + bill(308, "50", "B3", 400, 100, 200) + ", " + bill(309, "10", "", 400, 101, 201) + "]}");
    }

    /**
     * Reads the stored status of a bill rather than the view model, so assertions see only what an
     * operation actually saved.
     */
    private static String status(long id) {
        return Store.get().load("cadm_publicity", id).getString("pubstatus");
    }

    /**
     * Adds the "publicity" permission item for user 10 on cadm_publicity, alongside the item
     * seeded in setUp.
     */
    private static void grant() {
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_publicity\", \"permitem\": \"publicity\"}]}");
    }

    @Test
    void openGuardRefusesLapsedLinksAndNonHandlersAndLocksFinalBills() {
        // Opens the bill the way a message link does, passing the bill id as the formPkId custom
        // parameter instead of a primary key.
        BillShowParameter link = new BillShowParameter();
        link.setFormId("cadm_publicity");
        // Bill 303 has status 80, and a link to it is refused with the "link has expired" error
        // without opening the view.
        link.setCustomParam("formPkId", "303");
        StandInView lapsed = StandInView.open(link);
        assertFalse(lapsed.isOpened());
        assertEquals("error: 当前单据状态已发生变更，您的访问链接已失效。", lapsed.messages().get(0));
        // An id with no row at all gets the same expired-link message, and it is the only message
        // shown.
        link.setCustomParam("formPkId", "999");
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), StandInView.open(link).messages());

        // Bill 305 belongs to activity 401, whose only handler is user 11. It opens for user 11
        // but is refused for user 10 with the no-permission error.
        RequestContext.login(11L, 1L);
        assertTrue(StandInView.openBill("cadm_publicity", 305L).isOpened());
        RequestContext.login(10L, 1L);
        StandInView notMine = StandInView.openBill("cadm_publicity", 305L);
        assertEquals("error: 你没有当前单据的处理权限，请联系管理员。", notMine.messages().get(0));

        // Bill 304 has status 60 and still opens, but only in VIEW status. Its caption is the
        // publicity prefix joined to employee 100's name.
        StandInView done = StandInView.openBill("cadm_publicity", 304L);
        assertTrue(done.isOpened());
        assertEquals(OperationStatus.VIEW, done.getStatus());
        assertEquals("公示-李四", done.caption());
    }

    @Test
    void layoutShowsButtonsByStatusAndReadsNumbersFromCodeRules() {
        // Bill 300 is in status 10, so only the publicity button shows, while withdraw and the
        // result panel stay hidden.
        StandInView toPublicize = StandInView.openBill("cadm_publicity", 300L);
        assertEquals(true, toPublicize.visible("publicity"));
        assertEquals(false, toPublicize.visible("unpublicity"));
        assertEquals(false, toPublicize.visible("pubresultflex"));
        // A bill without a batch gets its batch and file numbers from the two code rules when it
        // opens. Filling them in does not mark the model as changed.
        assertEquals("GS0001", toPublicize.getModel().getValue("pubbatchnum"));
        assertEquals("WJ0001", toPublicize.getModel().getValue("pubfilenum"));
        assertFalse(toPublicize.getModel().getDataChanged());
        // Three child forms are shown into the bill, in this order.
        assertEquals(List.of("cadm_headbillinfo", "cadm_appointbaseinfo", "cadm_nominatebill_layout"),
            toPublicize.shownForms().stream().map(StandInView::getFormId).collect(Collectors.toList()));

        // Bill 301 already carries batch B1, so the stored batch is kept instead of a new
        // code-rule number, and only withdraw is offered.
        StandInView inPublic = StandInView.openBill("cadm_publicity", 301L);
        assertEquals("B1", inPublic.getModel().getValue("pubbatchnum"));
        assertEquals(true, inPublic.visible("unpublicity"));
        assertEquals(false, inPublic.visible("publicity"));

        // Bill 308 has status 50. It shows the result panel, makes the result field required,
        // shows submit, and locks the start date.
        StandInView toSubmit = StandInView.openBill("cadm_publicity", 308L);
        assertEquals(true, toSubmit.visible("pubresultflex"));
        assertEquals(false, toSubmit.enabled("pubstartdate"));
        assertEquals(true, toSubmit.getControl("pubresult").state().get("mustInput"));
        assertEquals(true, toSubmit.visible("bar_submit"));
    }

    @Test
    void startPublicityRoutesByTheDates() {
        StandInView view = StandInView.openBill("cadm_publicity", 300L);
        // A start five days out and an end one day out breaks the start-not-after-end rule. The
        // value change only raises a tip, while the operation raises an error and leaves the
        // status at 10.
        view.getModel().setValue("pubstartdate", date(day(5)));
        view.getModel().setValue("pubenddate", date(day(1)));
        assertTrue(view.messages().contains("tip: “公示开始日期”应早于或等于“公示结束日期”。"));
        view.invokeOperation("donothing_publicity");
        assertTrue(view.messages().contains("error: “公示开始日期”应早于或等于“公示结束日期”。"));
        assertEquals("10", status(300));

        // With the end moved to nine days out, the start still lies in the future, so the bill
        // goes to BE_EFFECTIVE rather than IN_PUBLIC and the view switches to VIEW.
        view.getModel().setValue("pubenddate", date(day(9)));
        view.invokeOperation("donothing_publicity");
        assertEquals(PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(), status(300));
        assertEquals(OperationStatus.VIEW, view.getStatus());

        // Bill 307's start is today, which counts as "on or before now". The operation first asks
        // for confirmation, and the last message must be that confirm.
        StandInView now = StandInView.openBill("cadm_publicity", 307L);
        now.getModel().setValue("pubstartdate", date(day(0)));
        now.getModel().setValue("pubenddate", date(day(3)));
        now.invokeOperation("donothing_publicity");
        assertEquals("confirm: “公示开始日期”早于或等于当前日期，请谨慎选择。", now.messages().get(now.messages().size() - 1));
        // Answering Yes without the "publicity" item leaves the status at 10. After grant() the
        // same steps move it to IN_PUBLIC.
        now.answerConfirm(MessageBoxResult.Yes);
        assertEquals("10", status(307));
        grant();
        now.invokeOperation("donothing_publicity");
        now.answerConfirm(MessageBoxResult.Yes);
        assertEquals(PublicityStatusEnum.IN_PUBLIC.getPubStatus(), status(307));
        // Bill 307 is still given GS0001 although bill 300 was publicized earlier in this test.
        assertEquals("GS0001", Store.get().load("cadm_publicity", 307L).getString("pubbatchnum"));

        // Resets 307 in the store and reopens it, so the next view starts from status 10 again.
        Store.get().row("cadm_publicity", 307L).set("pubstatus", "10");
        StandInView past = StandInView.openBill("cadm_publicity", 307L);
        // Both dates already lie in the past, so after the confirm the bill skips publicity and
        // goes straight to BE_SUBMIT.
        past.getModel().setValue("pubstartdate", date(day(-9)));
        past.getModel().setValue("pubenddate", date(day(-1)));
        past.invokeOperation("donothing_publicity");
        past.answerConfirm(MessageBoxResult.Yes);
        assertEquals(PublicityStatusEnum.BE_SUBMIT.getPubStatus(), status(307));
    }

    @Test
    void previewPrintsTheNoticeOfTheWholeBatch() {
        StandInView view = StandInView.openBill("cadm_publicity", 301L);
        // Preview needs a template first, and without one only a tip appears.
        view.click("filepreview");
        assertTrue(view.messages().contains("tip: 请选择“公示模板”。"));
        view.getModel().setValue("pubfile", 900L);
        view.click("filepreview");
        StandInView preview = view.lastShown();
        assertEquals("bos_printpreview", preview.getFormId());
        // The preview form is opened with a src parameter pointing at the print download service,
        // which carries the task id.
        assertTrue(String.valueOf((Object) preview.getFormShowParameter().getCustomParam("src")).contains("/api/print/download.do?taskId="));
        // The print attachment records which bill ids were printed and the rendered content. Its
        // title uses the appointment-and-dismissal wording, which
        // printOfAMixedBatchGivesTheDismissalItsOwnSentence shows only comes from a batch that
        // also holds a dismissal, here bill 302 in batch B1.
        DynamicObject attach = Store.get().query("bos_printattach", null, null).get(0);
        assertTrue(attach.getString("printed").contains("[301]"));
        assertTrue(attach.getString("content").contains("title=关于华远集团的人事任免公示"));
    }

    @Test
    void withdrawOnTheBillAsksTheReasonThenWithdrawsAndResetsTheButtons() {
        StandInView view = StandInView.openBill("cadm_publicity", 301L);
        // Withdraw only opens the reason dialog, so the stored status stays 40 until the dialog's
        // own operation runs.
        view.invokeOperation("withdraw");
        assertEquals("40", status(301));
        StandInView dialog = view.lastShown();
        assertEquals("cadm_pubwithdraw", dialog.getFormId());
        // The tips panel shows because 301 shares batch B1 with 302. Bill 308 is alone in B3, so
        // its dialog below hides the panel.
        assertEquals(true, dialog.visible("tipsflex"));
        dialog.getModel().setValue("textedittitle", "材料有误");
        // Confirming with a reason closes the dialog and stores RE_PUBLICIZED. It also turns the
        // parent back to EDIT with the publicity button and asks it to refresh.
        dialog.invokeOperation("donothing_withdraw");
        assertTrue(dialog.isClosed());
        assertEquals(PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), status(301));
        assertEquals(true, view.visible("publicity"));
        assertEquals(false, view.visible("unpublicity"));
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.actions().contains("operation refresh"));

        StandInView alone = StandInView.openBill("cadm_publicity", 308L);
        alone.invokeOperation("withdraw");
        assertEquals(false, alone.lastShown().visible("tipsflex"));

        // Bill 300 is in status 10, which is outside the statuses withdraw accepts. The error is
        // shown and no withdraw dialog opens.
        StandInView refused = StandInView.openBill("cadm_publicity", 300L);
        refused.invokeOperation("withdraw");
        assertTrue(refused.shownForms().stream().noneMatch(f -> "cadm_pubwithdraw".equals(f.getFormId())));
        assertTrue(refused.messages().contains("error: 操作失败。仅可撤回公示状态为“待生效/公示中/待提交”的数据。"));
    }

    @Test
    void worklistShowsTheUsersActiveBillsInStatusOrder() {
        // The list keeps only bills for which user 10 is a handler of a live activity instance.
        // That drops 305 (activity 401), 306 (abandoned activity 402), 303 (status 80) and 309,
        // whose nomination 201 has appointstatus "0". The rest are sorted by status ascending and
        // then newest first. So 307 (created day 17) comes before 300 (day 10), and 302 before
        // 301.
        StandInView list = StandInView.openForm("cadm_publicity_list");
        assertEquals(List.of(307L, 300L, 302L, 301L, 308L, 304L),
            list.listRows().stream().map(r -> DynamicObject.longOf(r.getPkValue())).collect(Collectors.toList()));
        // The handler column joins the names of all handlers of activity 400, users 10 and 11,
        // with a comma in their stored order.
        assertEquals("张三,王五", list.listRows().get(0).getString("handler"));
    }

    @Test
    void batchPublicityIsBlockedByOneBillThatCannotBePublicized() {
        StandInView list = StandInView.openForm("cadm_publicity_list");
        // Bill 301 is in status 40, which is not publicizable, so the whole batch is refused even
        // though bill 300 alone would pass.
        list.select(300L, 301L);
        list.invokeOperation("donothing_publicity_list");
        assertTrue(list.messages().contains("error: 操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。"));
        assertTrue(list.shownForms().isEmpty());
        // Even the refused operation writes exactly one operation-log row.
        assertEquals(1, Store.get().query("bos_operationlog", null, null).size());
    }

    @Test
    void batchPublicityAppliesTheWindowsSettingsToTheBills() {
        grant();
        StandInView list = StandInView.openForm("cadm_publicity_list");
        list.select(300L, 307L);
        // Two publicizable bills open the shared publicity window, prefilled with a fresh batch
        // number from the code rule.
        list.invokeOperation("donothing_publicity_list");
        StandInView window = list.lastShown();
        assertEquals("cadm_pubwindow", window.getFormId());
        assertEquals("GS0001", window.getModel().getValue("pubbatchnum"));
        window.getModel().setValue("pubstartdate", date(day(2)));
        window.getModel().setValue("pubenddate", date(day(6)));
        // With dates but no template the operation keeps the window open. Only after a template is
        // chosen does it close and apply the settings.
        window.invokeOperation("donothing_publicity");
        assertFalse(window.isClosed());
        window.getModel().setValue("pubfile", 900L);
        window.click("filepreview");
        assertEquals("bos_printpreview", window.lastShown().getFormId());
        window.invokeOperation("donothing_publicity");
        assertTrue(window.isClosed());
        // Every selected bill receives the window's status, batch number and template, so both
        // share batch GS0001.
        for (long id : new long[]{300L, 307L}) {
            DynamicObject bill = Store.get().load("cadm_publicity", id);
            assertEquals(PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(), bill.getString("pubstatus"));
            assertEquals("GS0001", bill.getString("pubbatchnum"));
            assertEquals(900L, bill.getLong("pubfile.id"));
        }
        assertTrue(list.messages().contains("success: 公示成功。"));
        assertTrue(list.actions().contains("operation refresh"));
    }

    @Test
    void windowPrefillsOneBillAndConfirmsAPastStart() {
        grant();
        // With a single bill selected, the window copies that bill's publicity instruction into
        // its own field.
        Store.get().row("cadm_publicity", 300L).set("pubinstruction", "请监督");
        StandInView list = StandInView.openForm("cadm_publicity_list");
        list.select(300L);
        list.invokeOperation("donothing_publicity_list");
        StandInView window = list.lastShown();
        assertEquals("请监督", window.getModel().getValue("pubinstruction"));
        window.getModel().setValue("pubfile", 900L);
        window.getModel().setValue("pubstartdate", date(day(-1)));
        // An end before the start is refused with the date-order error. A start of yesterday then
        // needs a confirm before the window applies, and Yes gives IN_PUBLIC.
        window.getModel().setValue("pubenddate", date(day(-2)));
        window.invokeOperation("donothing_publicity");
        assertTrue(window.messages().contains("error: “公示开始日期”应早于或等于“公示结束日期”。"));
        window.getModel().setValue("pubenddate", date(day(3)));
        window.invokeOperation("donothing_publicity");
        assertFalse(window.isClosed());
        window.answerConfirm(MessageBoxResult.Yes);
        assertEquals(PublicityStatusEnum.IN_PUBLIC.getPubStatus(), status(300));
    }

    @Test
    void batchPublicityReportsTheBillsThatFailed() {
        grant();
        StandInView list = StandInView.openForm("cadm_publicity_list");
        // After the window opens, bill 307 is moved to status 40 behind it, so applying the
        // settings fails for that bill alone.
        list.select(300L, 307L);
        list.invokeOperation("donothing_publicity_list");
        Store.get().row("cadm_publicity", 307L).set("pubstatus", "40");
        // These are the values the window hands back when it closes. Here they are passed straight
        // to closeChild, without going through the window's own operation.
        Map<String, Object> settings = new HashMap<>();
        settings.put("isClose", true);
        settings.put("pubstartdate", date(day(1)));
        settings.put("pubenddate", date(day(2)));
        settings.put("pubfile", "900");
        // Status "30" is written as given to each bill that passes. Bill 300 takes it, 307 keeps
        // 40, and the summary counts 2 bills, 1 success and 1 failure.
        settings.put("pubstatus", "30");
        list.closeChild(settings);
        assertTrue(list.messages().contains("error: 共2条单据，公示操作成功1条，失败1条。"));
        assertEquals("30", status(300));
        assertEquals("40", status(307));
    }

    @Test
    void listWithdrawTakesABillWithoutBatchNumberAsItIs() {
        // This extra bill is in status 40 but has no batch number at all.
        Store.get().loadSeed("{\"cadm_publicity\": [{\"id\": 310, \"billno\": \"P310\", \"employee\": 100, \"nominatebill\": 200,"
            + " \"pubstatus\": \"40\", \"activityins\": 400}]}");
        StandInView list = StandInView.openForm("cadm_publicity_list");
        list.select(310L);
        // Without a batch only the selected bill is withdrawn, and its status becomes "20".
        list.invokeOperation("withdraw");
        list.lastShown().invokeOperation("donothing_withdraw");
        assertEquals("20", status(310));
    }

    @Test
    void batchWithdrawWithdrawsWholeBatchesOrConfirmsTheRest() {
        StandInView list = StandInView.openForm("cadm_publicity_list");
        // Selecting one bill of batch B1 passes the whole batch to the dialog as a JSON list.
        list.select(301L);
        list.invokeOperation("withdraw");
        StandInView dialog = list.lastShown();
        assertEquals("cadm_pubwithdraw", dialog.getFormId());
        assertEquals(true, dialog.visible("tipsflex"));
        assertEquals("[\"B1\"]", dialog.getFormShowParameter().getCustomParam("batchNumList"));
        dialog.getModel().setValue("textedittitle", "重新公示");
        // Withdraw works per batch, so 302 goes to "20" along with 301. Bill 308 in batch B3 was
        // not selected and stays at 50.
        dialog.invokeOperation("donothing_withdraw");
        assertEquals("20", status(301));
        assertEquals("20", status(302));
        assertEquals("50", status(308));
        assertTrue(list.refreshes() > 0);

        // For the mixed case, 302 goes back to 40 while 301 stays at "20".
        Store.get().row("cadm_publicity", 302L).set("pubstatus", "40");
        StandInView mixed = StandInView.openForm("cadm_publicity_list");
        // Bill 300 (status 10) cannot be withdrawn, so instead of the reason dialog a confirm form
        // opens that counts one unfit bill.
        mixed.select(302L, 300L, 308L);
        mixed.invokeOperation("withdraw");
        StandInView confirm = mixed.lastShown();
        assertEquals("tdcs_sigreasonconfirm", confirm.getFormId());
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitnumlbl"));
        // The export sheet is a Base64-serialized list of row maps, and it holds four rows, one
        // more than the three bills selected.
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(4, sheet.size());
        Map<String, Object> b1Row = sheet.stream().filter(r -> "P302".equals(r.get("billno"))).findFirst().get();
        // Rows carry the nomination's position and job names. A withdrawable bill such as P302 has
        // no reason for refusal.
        assertEquals("会计", b1Row.get("nominatebill.dposition.name"));
        assertEquals("出纳", b1Row.get("nominatebill.djob.name"));
        assertNull(b1Row.get("cannotoperatereason"));
        // Confirming with a reason withdraws only the fit bills, 302 and 308, and leaves 300 at
        // 10.
        Map<String, Object> reasonRow = new HashMap<>();
        reasonRow.put("iscofirm", true);
        reasonRow.put("details", "批次撤回");
        mixed.closeChild(reasonRow);
        assertEquals("20", status(302));
        assertEquals("20", status(308));
        assertEquals("10", status(300));
    }

    @Test
    void printGivesOneRowWithTitleSentencesOrgAndDates() {
        Map<String, Object> extParam = new HashMap<>();
        extParam.put("ids", List.of(300L));
        extParam.put("pubstartdate", date("2026-03-01"));
        extParam.put("pubenddate", date("2026-03-07"));
        // Runs the print plugin against data source "publictiy", the same name the seeded template
        // uses. The list of ids is merged into one notice row.
        List<DataRowSet> rows = BosPrintServiceHelper.run("kd.tdc.cadm.formplugin.web.publicity.PublicityPrintPlugin", "publictiy", extParam);
        assertEquals(1, rows.size());
        DataRowSet row = rows.get(0);
        // A batch with appointments only gets the appointment title. The org comes from the seeded
        // org of the login.
        assertEquals("关于华远集团的人事任命公示", row.getField("title").getValue());
        // The sentence is assembled from the employee's name, number, sex and ethnicity, the birth
        // year and month, the highest degree and the political status. It then adds the current
        // org and position taken from badminorghis and bpositionhis, and the proposed ones from
        // aadminorg and aposition.
        assertEquals("李四，E100，男，汉族，1980年05月出生，硕士，中共党员，现任财务部会计，拟任财务部财务总监。",
            row.getField("content").getValue().toString().trim());
        assertEquals("华远集团", row.getField("org").getValue());
        // Dates are formatted as four-digit year, two-digit month and two-digit day, each followed
        // by its Chinese unit character.
        assertEquals("2026年03月01日", row.getField("publicStartDate").getValue());
        assertEquals("2026年03月07日", row.getField("publicEndDate").getValue());
        // Any other data source name gives no rows.
        assertTrue(BosPrintServiceHelper.run("kd.tdc.cadm.formplugin.web.publicity.PublicityPrintPlugin", "other", extParam).isEmpty());
    }

    @Test
    void printOfAMixedBatchGivesTheDismissalItsOwnSentence() {
        Map<String, Object> extParam = new HashMap<>();
        // Bills 300 and 302 are printed together as one row.
        extParam.put("ids", List.of(300L, 302L));
        DataRowSet row = BosPrintServiceHelper.run("kd.tdc.cadm.formplugin.web.publicity.PublicityPrintPlugin", "publictiy", extParam).get(0);
        // Nomination 202 is a dismissal, so the title switches to appointment-and-dismissal. Its
        // sentence follows the appointment after a blank line and names the position it gives up.
        assertEquals("关于华远集团的人事任免公示", row.getField("title").getValue());
        assertEquals("李四，E100，男，汉族，1980年05月出生，硕士，中共党员，现任财务部会计，拟任财务部财务总监。\n\n免去李四的会计职务。",
            row.getField("content").getValue().toString().trim());
        // an appointment that also gives up a post keeps its appointment in the text
        Store.get().row("cadm_nominatebill", 200L).set("dposition", DynamicObject.ref("hbpm_positionhr", 701L));
        row = BosPrintServiceHelper.run("kd.tdc.cadm.formplugin.web.publicity.PublicityPrintPlugin", "publictiy", extParam).get(0);
        assertEquals("李四，E100，男，汉族，1980年05月出生，硕士，中共党员，免去现任的会计职务，拟任财务部财务总监。\n\n免去李四的会计职务。",
            row.getField("content").getValue().toString().trim());
    }

    @Test
    void toInPublicityTaskStartsTheBillsWhoseStartDayHasPassed() throws Exception {
        // Bill 310 started yesterday, 311 starts today and 312 has no start date. Only a start
        // strictly before today is moved.
        Store.get().loadSeed("{\"cadm_publicity\": [{\"id\": 310, \"pubstatus\": \"30\", \"pubstartdate\": \"" + day(-1) + "\"},"
            + " {\"id\": 311, \"pubstatus\": \"30\", \"pubstartdate\": \"" + day(0) + "\"}, {\"id\": 312, \"pubstatus\": \"30\"}]}");
        // The task stamps the logged-in user as modifier, so switching to user 11 lets the test
        // tell the stamp apart from the seed's user 10.
        RequestContext.login(11L, 1L);
        new ToInPublicityTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject started = Store.get().load("cadm_publicity", 310L);
        assertEquals("40", started.getString("pubstatus"));
        assertEquals(11L, started.getLong("modifier.id"));
        assertTrue(started.getDate("modifytime") != null);
        // A start of today and a missing start both leave status 30.
        assertEquals("30", status(311));
        assertEquals("30", status(312));
    }

    @Test
    void toPublicityCompletedTaskMessagesTheHandlerAndAwaitsSubmit() throws Exception {
        // Only bill 320's end date is already past, and 321 ends today and stays in publicity.
        Store.get().loadSeed("{\"cadm_publicity\": [{\"id\": 320, \"pubstatus\": \"40\", \"pubenddate\": \"" + day(-1) + "\","
            + " \"dealuser\": 11, \"nominatebill\": 200}, {\"id\": 321, \"pubstatus\": \"40\", \"pubenddate\": \"" + day(0) + "\"}]}");
        new ToPublicityCompletedTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("50", status(320));
        assertEquals("40", status(321));
        // Exactly one message is sent with template cadm_gswc, to the bill's deal user 11.
        List<DynamicObject> messages = Store.get().query("bos_message", new QFilter[]{new QFilter("template", "=", "cadm_gswc")}, null);
        assertEquals(1, messages.size());
        assertEquals(11L, messages.get(0).getDynamicObjectCollection("receivers").get(0).getLong("fbasedataid.id"));
        // The message links back with formId and formPkId, the same parameters the open guard
        // reads, and it records the nomination of bill 320.
        assertTrue(messages.get(0).getString("contenturl").endsWith("formId=cadm_publicity&formPkId=320"));
        assertEquals(200L, messages.get(0).getLong("nominatebill.id"));
    }
}
