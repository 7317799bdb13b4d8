/*
 * The inspection (考察) area's jobs, each opened through the stand-in host as the example does: the
 * examine bill (open guard, coop overview, submit, start or adjust the exam plan, coop start,
 * restart, urge and member adjustment, history), the examine bill worklist, the cooperation bill
 * with its rate scores, the coop worklist and the item remark dialog.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * Tests of the examine area, each starting from the store that setUp rebuilds with user 10 logged
 * into org 1. Bill views are opened through openExamine, and coop bills and lists through
 * StandInView. Each assertion reads either the view's model and controls or the rows saved in
 * Store, so a change to a plugin shows up on one side or the other.
 */
class ExamineTest {

    /**
     * Shared fixture. Examine bill 800 is underway in status "2" with plan 61, and bill 801 is in
     * status "0". Coop 901 (group 42) is submitted, 902 (group 41) is pending, and 903 (group 41)
     * has status "3". 901 and 902 belong to arrangement 1001, which has status "1", while 903
     * belongs to the closed arrangement 1000. Plan 62 sits in another useorg and plan 63 has
     * enable "0", so 61 is the only plan that can match org 1. STARTED is a placeholder that setUp
     * replaces.
     */
    private static final String SEED = """
        {"bos_user": [{"id": 10, "name": "张三", "number": "U10"}, {"id": 11, "name": "王五", "number": "U11"},
                      {"id": 12, "name": "赵六", "number": "U12"}],
         "hrpi_employee": [{"id": 500, "name": "李四", "number": "E500", "masterid": 500}],
         "cadm_nominatebill": [{"id": 700, "billno": "N700", "employee": 500, "appointstatus": "2"}],
         "cadm_examitem": [{"id": 31, "name": "品德"}, {"id": 32, "name": "能力"}],
         "cadm_examitemgroup": [{"id": 41, "name": "组织考察"}, {"id": 42, "name": "民主测评"}],
         "cadm_examresultplan": [{"id": 51, "entryentity": [{"result": "推荐任用"}, {"result": "不推荐任用"}]}],
         "cadm_examplan": [
           {"id": 61, "name": "方案A", "status": "C", "enable": "1", "examtype": "1", "sourcevid": 61, "useorg": 1,
            "examresultplan": 51, "examplanentry": [
              {"id": 611, "itemgroup": 41, "planexamitem": [31, 32], "coophandler": [11],
               "itemremarkentry": [{"examitem": 31, "itemremark": "看实绩"}]},
              {"id": 612, "itemgroup": 42, "planexamitem": [32], "coophandler": [12]}]},
           {"id": 62, "name": "他组织方案", "status": "C", "enable": "1", "examtype": "1", "useorg": 2},
           {"id": 63, "name": "停用方案", "status": "C", "enable": "0", "examtype": "1", "useorg": 1}],
         "cadm_examinebill": [
           {"id": 800, "billno": "KC800", "employee": 500, "nominatebill": 700, "org": 1, "examplan": 61,
            "examinestatus": "2", "activityins": 9900, "createtime": "2026-01-02 10:00:00"},
           {"id": 801, "billno": "KC801", "employee": 500, "nominatebill": 700, "org": 1, "examinestatus": "0",
            "activityins": 9900}],
         "cadm_examinecooperate": [
           {"id": 901, "billno": "XZ901", "employee": 500, "nominatebill": 700, "examinebill": 800, "examplan": 61,
            "itemgroup": 42, "coopstatus": "2", "coophandler": [12], "handler": 12, "cooptaketime": 1.5,
            "coopresult": "推荐任用", "coopcomment": "同意", "starttime": "2026-01-03 10:00:00", "examarrrecordid": 1001,
            "entryentity": [{"examitem": 32, "score": 4}]},
           {"id": 902, "billno": "XZ902", "employee": 500, "nominatebill": 700, "examinebill": 800, "examplan": 61,
            "itemgroup": 41, "coopstatus": "1", "coophandler": [11], "coopresult": "不推荐任用", "examsla": 3,
            "starttime": "STARTED", "createtime": "STARTED", "examarrrecordid": 1001,
            "entryentity": [{"examitem": 31, "score": 3, "itemremark": "看实绩"}, {"examitem": 32, "score": 5}]},
           {"id": 903, "billno": "XZ903", "employee": 500, "nominatebill": 700, "examinebill": 800, "examplan": 61,
            "itemgroup": 41, "coopstatus": "3", "coophandler": [11], "handler": 11, "coopresult": "不推荐任用",
            "starttime": "2026-01-01 10:00:00", "examarrrecordid": 1000, "entryentity": [{"examitem": 31, "score": 2}]}],
         "cadm_examarrangehis": [{"id": 1000, "examinebillid": 800, "examplanid": 61, "status": "2"},
                                 {"id": 1001, "examinebillid": 800, "examplanid": 61, "status": "1"}]}
        """;

    /**
     * Clearing the store first keeps rows from one test out of the next. The activity instances
     * are loaded before SEED so that bills 800 and 801 can reach instance 9900. The permission row
     * is loaded after login, and its permitem string is used as given.
     */
    @BeforeEach
    void setUp() {
        Store.get().clear();
        // Instance 9900 lists user 10 as handler and 9901 lists user 11. 9902 lists user 10 but is
        // abandoned, so a bill on it must drop out of user 10's worklist.
        Store.get().loadSeed("{\"cadm_activityins\": [{\"id\": 9900, \"handlers\": [10], \"isabandon\": \"0\"}, {\"id\": 9901, \"handlers\": [11], \"isabandon\": \"0\"}, {\"id\": 9902, \"handlers\": [10], \"isabandon\": \"1\"}]}");
        // the pending coop started 36 hours ago
        String started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 36L * 3600 * 1000));
        // Coop 902 ends up started exactly 36 hours before the test runs, which is 1.5 days. That
        // value feeds the elapsed-time checks: timeused 1.5, remainingdays 3 − 1.5 = 1.5 and
        // cooptaketime 1.5.
        Store.get().loadSeed(SEED.replace("STARTED", started));
        RequestContext.login(10L, 1L);
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_examinebill\", \"permitem\": \"47150e89000000ac\"}]}");
    }

    /**
     * Always asks for EDIT, but the bill plugin may downgrade the status, as it does to VIEW for a
     * completed bill. The params carry the page options the tests use: checkPerm, caption and
     * arrangeRecordId.
     */
    private static StandInView openExamine(Object pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_examinebill");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParams(params);
        return StandInView.open(parameter);
    }

    /**
     * Covers the open guard: a bill's status, its activity handlers, the checkPerm bypass and the
     * caption override.
     */
    @Test
    void examineBillOpensOnlyForItsHandlers() {
        // Bill 801 is in status "0", so opening it is refused with the expired-link error and no
        // page.
        StandInView notTriggered = openExamine(801L, Map.of());
        assertFalse(notTriggered.isOpened());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), notTriggered.messages());

        // User 11 is not among the handlers of instance 9900, so bill 800 stays closed until
        // checkPerm "0" skips that check. The default caption is built from the employee's name,
        // 李四.
        RequestContext.login(11L, 1L);
        assertFalse(openExamine(800L, Map.of()).isOpened());
        StandInView unchecked = openExamine(800L, Map.of("checkPerm", "0"));
        assertTrue(unchecked.isOpened());
        assertEquals("考察记录-李四", unchecked.caption());

        // A caption custom param replaces the default "考察记录-李四".
        RequestContext.login(10L, 1L);
        assertEquals("方案详情", openExamine(800L, Map.of("caption", "方案详情")).caption());
    }

    /**
     * The overview grid, the result statistics, the head form and one embedded coop tab per row,
     * all built while the bill opens.
     */
    @Test
    void examineBillShowsTheCoopOverview() {
        StandInView view = openExamine(800L, Map.of());
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // ordered as the plan's item groups, the discarded coop left out
        assertEquals(List.of(902L, 901L), rows.stream().map(r -> r.getLong("examinecoop.id")).collect(Collectors.toList()));
        // Row 0 is the pending coop 902, which has no stored cooptaketime. Its 1.5 is the time
        // since its start (36 hours), while 901's stored 1.5 belongs to row 1.
        assertEquals(new BigDecimal("1.5"), rows.get(0).get("timeused"));
        // Coop 902 stores "不推荐任用", but a pending row shows no result and gets the urge text
        // instead. Submitted row 901 shows its result and comment and an empty urge.
        assertNull(rows.get(0).get("coopresultvalue"));
        assertEquals("催办", rows.get(0).get("urge"));
        // The item list is copied from plan entry 611, the entry for group 41.
        assertEquals(List.of(31L, 32L), rows.get(0).getDynamicObjectCollection("planexamitem").stream()
            .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals("推荐任用", rows.get(1).get("coopresultvalue"));
        assertEquals("同意", rows.get(1).get("coopcomment"));
        assertEquals("", rows.get(1).get("urge"));
        // Only the submitted 901 counts, so one vote for "推荐任用". The ratio shows "-" here, against
        // "100.0%" in the history view of arrangement 1000.
        assertEquals("推荐任用 1", ((Label) view.getControl("resultstatistics")).getText());
        assertEquals("-", view.getModel().getValue("examcoopratio"));
        StandInView head = view.shownForms().stream().filter(f -> "cadm_headbillinfo".equals(f.getFormId())).findFirst().get();
        assertEquals("考察", head.getModel().getValue("billtypename"));
        assertEquals("考察中", head.getFormShowParameter().getCustomParam("statusname"));
        assertEquals(true, head.visible("underway"));
        assertEquals(false, view.visible("examcoopisemptyflex"));
        assertEquals(61L, view.getModel().getDataEntity().getLong("examplan_id"));
        // Tab keys end in the coop id and follow the grid order. Each embedded coop form targets
        // the tab of the same id.
        assertTrue(String.valueOf(view.getControl("examdetailsflex").state())
            .contains("{key=examdetailstabpageap-902, type=TabPageAp, name=组织考察}, {key=examdetailstabpageap-901"));
        List<StandInView> embedded = view.shownForms().stream()
            .filter(f -> "cadm_examcoop_embed".equals(f.getFormId())).collect(Collectors.toList());
        assertEquals(List.of("examdetailstabpageap-902", "examdetailstabpageap-901"), embedded.stream()
            .map(f -> f.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        // Embedded coops are read-only: save is hidden and the rate lock covers every status.
        assertTrue(embedded.stream().allMatch(f -> Boolean.FALSE.equals(f.visible("bar_save"))
            && rateflex(f).contains("lock=new,edit,view,submit,audit")));
        // Filling the grid at open must not mark the model dirty, or closing the page would prompt
        // to save.
        assertFalse(view.getModel().getDataChanged());
    }

    /**
     * Each row is built with only coopstatus set, so the visible buttons depend on that status
     * alone. Status "0" allows start and adjust, "1" allows urge, restart and adjust, "2" allows
     * restart, and "3" and "4" allow nothing.
     */
    @Test
    void examineBillRowButtonsFollowCoopStatus() {
        StandInView view = openExamine(800L, Map.of());
        EntryGrid grid = view.getControl("entryentity");
        String[] buttons = {"donothing_urge", "donothing_start_coop", "donothing_restart_coop", "adjust_person"};
        Map<String, List<String>> shown = Map.of("0", List.of("donothing_start_coop", "adjust_person"),
            "1", List.of("donothing_urge", "donothing_restart_coop", "adjust_person"), "2", List.of("donothing_restart_coop"),
            "3", List.of(), "4", List.of());
        shown.forEach((status, visible) -> {
            DynamicObject row = new DynamicObject();
            row.set("examinecoop.coopstatus", status);
            List<OperationColItem> items = grid.operationItems("operationcolumnap", row, buttons);
            assertEquals(visible, items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey)
                .collect(Collectors.toList()), status);
            // Every operation item is either visible or locked, never both and never neither.
            assertTrue(items.stream().allMatch(i -> i.isVisible() != i.isLocked()));
        });
    }

    /**
     * Covers a completed bill, the empty-coop layout and the history view of an earlier
     * arrangement.
     */
    @Test
    void examineBillOverviewEmptyCompleteAndHistory() {
        Store.get().row("cadm_examinebill", 800L).set("examinestatus", "3");
        StandInView complete = openExamine(800L, Map.of());
        assertEquals(OperationStatus.VIEW, complete.getStatus());

        // With 901 and 902 deleted, only 903 is left, in the old arrangement, so the current
        // overview has no coop. Because the bill is in status "3", the no-data panel shows rather
        // than the not-started one.
        Store.get().delete("cadm_examinecooperate", 901L, 902L);
        StandInView empty = openExamine(800L, Map.of());
        assertEquals(true, empty.visible("examcoopisemptyflex"));
        assertEquals(false, empty.visible("entryentity"));
        assertEquals(true, empty.visible("nodataflex"));
        assertEquals(false, empty.visible("nonstartexamflex"));

        // arrangeRecordId 1000 switches the page to that arrangement's coops, so only 903 is
        // listed. Its one result gives a ratio of 1 in 1, or 100.0%, and a count of one for
        // "不推荐任用".
        StandInView history = openExamine(800L, Map.of("arrangeRecordId", 1000L, "checkPerm", "0"));
        List<DynamicObject> rows = history.getModel().getEntryEntity("entryentity");
        assertEquals(List.of(903L), rows.stream().map(r -> r.getLong("examinecoop.id")).collect(Collectors.toList()));
        assertEquals("100.0%", history.getModel().getValue("examcoopratio"));
        assertEquals("不推荐任用 1", ((Label) history.getControl("resultstatistics")).getText());
    }

    /**
     * Submit checks for pending coops before acting. Nothing is written until the confirm is
     * answered.
     */
    @Test
    void submitAsksFirstWhileACoopIsPending() {
        StandInView view = openExamine(800L, Map.of());
        view.invokeOperation("before_submit");
        assertEquals(List.of("confirm: 操作成功后，未处理的考察协作单将关闭，确认继续？"), view.messages());
        assertEquals("2", Store.get().row("cadm_examinebill", 800L).getString("examinestatus"));
        // Answering Yes completes the bill ("3") and closes the pending 902 ("4"). The already
        // submitted 901 keeps "2".
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("3", Store.get().row("cadm_examinebill", 800L).getString("examinestatus"));
        assertEquals("4", Store.get().row("cadm_examinecooperate", 902L).getString("coopstatus"));
        assertEquals("2", Store.get().row("cadm_examinecooperate", 901L).getString("coopstatus"));

        // Both statuses are restored so that no coop is pending, and a fresh view is opened. This
        // time submit goes through without asking.
        Store.get().row("cadm_examinebill", 800L).set("examinestatus", "2");
        Store.get().row("cadm_examinecooperate", 902L).set("coopstatus", "2");
        StandInView done = openExamine(800L, Map.of());
        done.invokeOperation("before_submit");
        assertTrue(done.confirms().isEmpty());
        assertEquals("3", Store.get().row("cadm_examinebill", 800L).getString("examinestatus"));
    }

    /**
     * Start from a bill in status "1". The start dialog offers only the matching plan. On OK it
     * saves the bill, discards the earlier coops and arrangement, and creates one not-started coop
     * per plan entry.
     */
    @Test
    void startExamMakesThePlansCoopsNotStartedAndDiscardsTheEarlierOnes() {
        Store.get().row("cadm_examinebill", 800L).set("examinestatus", "1");
        StandInView view = openExamine(800L, Map.of());
        view.invokeOperation("donothing_startexam");
        StandInView start = view.lastShown();
        assertEquals("cadm_startexam", start.getFormId());
        // Plan 62 belongs to useorg 2 and plan 63 is disabled, so the candidate list and the plan
        // field filter both reduce to [61].
        assertEquals(List.of(61L), start.getFormShowParameter().getCustomParam("examplan"));
        // Started from the bill page, this flag is true, while the worklist start passes false.
        assertEquals(true, start.getFormShowParameter().getCustomParam("isRestartExamCoop"));
        assertEquals(false, start.visible("adjusthandler"));
        assertNull(start.visible("repeatstartexplore"));
        assertEquals("id in [61]", String.valueOf(start.getControl("examplan").state().get("qFilter")));
        List<DynamicObject> rows = start.getModel().getEntryEntity("examplanentry");
        assertEquals(List.of(41L, 42L), rows.stream().map(r -> r.getLong("itemgroup_id")).collect(Collectors.toList()));
        assertEquals(List.of(11L), ids(rows.get(0).getDynamicObjectCollection("coophandler")));
        assertEquals(List.of(12L), ids(rows.get(1).getDynamicObjectCollection("coophandler")));
        // An interviewee is set on the first entry only, to check that the people are carried per
        // group.
        start.getModel().setValue("interviewee", new Object[]{500L}, 0);

        start.invokeOperation("donothing_ok");
        assertTrue(start.isClosed());

        DynamicObject bill = Store.get().load("cadm_examinebill", 800L);
        assertEquals("2", bill.getString("examinestatus"));
        assertEquals(61L, bill.getLong("examplan.id"));
        // Submitted coop 901 becomes "3" and arrangement 1001 is closed ("2"). No seeded coop has
        // status "0", so the query that follows returns only the newly made coops, in plan entry
        // order.
        assertEquals("3", Store.get().row("cadm_examinecooperate", 901L).getString("coopstatus"));
        assertEquals("2", Store.get().row("cadm_examarrangehis", 1001L).getString("status"));
        List<DynamicObject> coops = Store.get().query("cadm_examinecooperate", new QFilter[]{new QFilter("coopstatus", "=", "0")}, "id");
        assertEquals(List.of(41L, 42L), coops.stream().map(c -> c.getLong("itemgroup.id")).collect(Collectors.toList()));
        assertEquals(List.of(11L), ids(coops.get(0).getDynamicObjectCollection("coophandler")));
        assertEquals(List.of(500L), ids(coops.get(0).getDynamicObjectCollection("interviewee")));
        assertEquals(List.of(12L), ids(coops.get(1).getDynamicObjectCollection("coophandler")));
        // The group 42 coop gets no interviewee because none was entered on its row.
        assertEquals(List.of(), ids(coops.get(1).getDynamicObjectCollection("interviewee")));
        // Item remarks come from the plan's itemremarkentry: item 31 has "看实绩", and item 32 has
        // none, which leaves an empty remark after the space.
        assertEquals(List.of("31 看实绩", "32 "), coops.get(0).getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getLong("examitem.id") + " " + r.getString("itemremark")).collect(Collectors.toList()));
        assertEquals(500L, coops.get(0).getLong("employee.id"));
        // The new coops point to a new arrangement record for bill 800 and plan 61 in status "1".
        // The bill page's grid is refreshed to the new coop ids, in the same order.
        DynamicObject arrange = Store.get().load("cadm_examarrangehis", coops.get(0).get("examarrrecordid"));
        assertEquals(List.of(800L, 61L, "1"), List.of(arrange.getLong("examinebillid"), arrange.getLong("examplanid.id"), arrange.get("status")));
        assertEquals(coops.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()), view.getModel()
            .getEntryEntity("entryentity").stream().map(r -> r.get("examinecoop_id")).collect(Collectors.toList()));
    }

    /**
     * Covers the two refusals of start: no plan matches, or the bill status has changed since the
     * page was opened.
     */
    @Test
    void startExamNeedsAnOpenBillAndAControlledPlan() {
        // With useorg cleared on plan 61, no plan can match org 1, so an error is shown and no
        // dialog opens.
        Store.get().row("cadm_examplan", 61L).set("useorg", null);
        StandInView view = openExamine(800L, Map.of());
        view.invokeOperation("donothing_startexam");
        assertTrue(view.shownForms().stream().noneMatch(f -> "cadm_startexam".equals(f.getFormId())));
        assertEquals("error: 未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确。", view.messages().get(0));

        // The status is changed in the store behind the open view. Messages pile up on the view,
        // so this error is the second one.
        Store.get().row("cadm_examinebill", 800L).set("examinestatus", "3");
        view.invokeOperation("donothing_startexam");
        assertEquals("error: 当前单据状态已发生变更，请重新打开页面。", view.messages().get(1));
    }

    /**
     * Covers the life of one coop row: start, urge, restart, and the notices each of these sends
     * to its handler.
     */
    @Test
    void coopIsStartedUrgedAndRestartedForItsMembers() {
        // Coop 902 is set back to not started. It is grid row 0, which the row operations act on.
        Store.get().row("cadm_examinecooperate", 902L).set("coopstatus", "0");
        StandInView view = openExamine(800L, Map.of());
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("donothing_urge");
        view.invokeOperation("donothing_start_coop");
        // Urging a not-started coop is refused with the state-change error. Start then moves 902
        // to "1" and clears its earlier result, and the row's urge text refreshes to show it.
        assertEquals(List.of("error: 当前单据状态已发生变更，请重新打开页面。"), view.messages());
        assertEquals("1", Store.get().row("cadm_examinecooperate", 902L).getString("coopstatus"));
        assertNull(Store.get().row("cadm_examinecooperate", 902L).get("coopresult"));
        assertEquals("催办", view.getModel().getValue("urge", 0));
        RequestContext.login(11L, 1L);
        // Once started, the coop appears in handler 11's coop worklist.
        assertTrue(StandInView.openForm("cadm_examinecooperate_list").listRows().stream().anyMatch(r -> r.getLong("id") == 902L));
        RequestContext.login(10L, 1L);

        view.invokeOperation("donothing_start_coop");
        // After both start attempts on the row, exactly one start_coop operation has run.
        assertEquals(1, view.actions().stream().filter("operation start_coop"::equals).count());
        view.invokeOperation("donothing_urge");
        assertEquals(true, Store.get().row("cadm_examinecooperate", 902L).get("isurge"));
        Store.get().row("cadm_examinecooperate", 902L).set("coopresult", "推荐任用");
        // Restart asks for confirmation first, so the operation has not run yet.
        view.invokeOperation("donothing_restart_coop");
        assertFalse(view.actions().contains("operation restart_coop"));
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes, the old coop is discarded ("3") but keeps its result. Row 0 is then a new
        // coop in status "1", with the same group, arrangement, handler and plan items.
        assertEquals(List.of("3", "推荐任用"), List.of(Store.get().row("cadm_examinecooperate", 902L).getString("coopstatus"),
            Store.get().row("cadm_examinecooperate", 902L).getString("coopresult")));
        DynamicObject renewed = Store.get().load("cadm_examinecooperate", view.getModel().getEntryEntity("entryentity").get(0).get("examinecoop_id"));
        assertEquals(List.of("1", 41L, 1001L, List.of(11L), List.of(31L, 32L)), List.of(renewed.getString("coopstatus"),
            renewed.getLong("itemgroup.id"), renewed.getLong("examarrrecordid"), ids(renewed.getDynamicObjectCollection("coophandler")),
            renewed.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("examitem.id")).collect(Collectors.toList())));
        List<DynamicObject> messages = Store.get().query("bos_message", null, null);
        // One notice is sent per step (start, urge, restart), each to handler 11 only. The restart
        // notice links to the renewed coop's id.
        assertEquals(List.of("cadm_startexam", "cadm_cb", "cadm_startexam"), messages.stream().map(m -> m.getString("template")).collect(Collectors.toList()));
        assertTrue(messages.stream().allMatch(m -> ids(m.getDynamicObjectCollection("receivers")).equals(List.of(11L))));
        assertTrue(messages.get(2).getString("contenturl").endsWith("formPkId=" + renewed.getPkValue()));
    }

    /**
     * Adjusting the members of started coop 902 saves the new handler and interviewee lists. A
     * notice goes only to handler 12, the one added.
     */
    @Test
    void adjustedCoopMembersAreSavedAndNewOnesToldOnceStarted() {
        StandInView view = openExamine(800L, Map.of());
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("adjust_person");
        StandInView dialog = view.lastShown();
        assertEquals("cadm_examadjustperson", dialog.getFormId());
        assertEquals(List.of(11L), ids(dialog.getModel().getEntryEntity("coophandler")));
        // The adjust-handler hint stays hidden until the handler list differs from the loaded one.
        assertEquals(false, dialog.visible("adjusthandler"));
        dialog.getModel().setValue("coophandler", new Object[]{11L, 12L});
        assertEquals(true, dialog.visible("adjusthandler"));
        dialog.getModel().setValue("interviewee", new Object[]{500L});
        dialog.invokeOperation("confirm");
        assertTrue(dialog.isClosed());

        DynamicObject coop = Store.get().load("cadm_examinecooperate", 902L);
        assertEquals(List.of(11L, 12L), ids(coop.getDynamicObjectCollection("coophandler")));
        assertEquals(List.of(500L), ids(coop.getDynamicObjectCollection("interviewee")));
        List<DynamicObject> messages = Store.get().query("bos_message", null, null);
        assertEquals(1, messages.size());
        assertEquals(List.of(12L), ids(messages.get(0).getDynamicObjectCollection("receivers")));
        // A single notice, to user 12 only, because 11 was already a member; it links to coop
        // 902's page.
        assertTrue(messages.get(0).getString("contenturl").endsWith("formId=cadm_examinecooperate&formPkId=902"));
        assertTrue(view.messages().contains("success: 操作成功。"));
    }

    /**
     * The history list shows every arrangement of bill 800. Its detail opens the bill layout for
     * the selected arrangement, here 1000 with only 903.
     */
    @Test
    void historyListsArrangementsAndOpensTheirDetail() {
        StandInView view = openExamine(800L, Map.of());
        view.invokeOperation("showexamhistory");
        StandInView his = view.lastShown();
        assertEquals("cadm_examinehisdynamic", his.getFormId());
        BillList list = his.getControl("billlistap");
        assertEquals(List.of(1000L, 1001L), list.rows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        list.select(1000L);
        his.invokeOperation("showdetail");
        StandInView detail = his.lastShown();
        assertEquals("cadm_examinebill_layout", detail.getFormId());
        assertEquals("方案详情", detail.caption());
        assertEquals(List.of(903L), detail.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getLong("examinecoop.id")).collect(Collectors.toList()));
    }

    /**
     * The history detail form takes an arrangement id as a string pkId. A pending coop shows an
     * empty result even though 902 stores one.
     */
    @Test
    void historyDetailListsCoopsNewestFirstWithResultsByItsRule() {
        for (Object[] record : new Object[][]{{"1001", List.of(902L, 901L), List.of("", "推荐任用")},
            {"1000", List.of(903L), List.of("不推荐任用")}}) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cadm_examhisdetail");
            parameter.setCustomParam("pkId", record[0]);
            List<DynamicObject> rows = StandInView.open(parameter).getModel().getEntryEntity("entryentity");
            assertEquals(record[1], rows.stream().map(r -> r.getLong("examinecoop_id")).collect(Collectors.toList()));
            assertEquals(record[2], rows.stream().map(r -> r.getString("coopresult")).collect(Collectors.toList()));
        }
    }

    /**
     * The worklist keeps only bills whose instance lists user 10 and is not abandoned, whose
     * status is live and whose nomination is in force. That leaves out 801 (status "0"), 803
     * (handler 11), 804 (status "5"), 805 (nomination 701 at "0") and 806 (abandoned instance).
     */
    @Test
    void examineWorklistShowsOwnLiveBillsAndStartsOrRejects() {
        Store.get().loadSeed("""
            {"cadm_nominatebill": [{"id": 701, "appointstatus": "0"}],
             "cadm_examinebill": [
               {"id": 802, "billno": "KC802", "employee": 500, "nominatebill": 700, "org": 1, "examinestatus": "1",
                "activityins": 9900, "createtime": "2026-02-01 10:00:00"},
               {"id": 803, "nominatebill": 700, "examinestatus": "1", "activityins": 9901},
               {"id": 804, "nominatebill": 700, "examinestatus": "5", "activityins": 9900},
               {"id": 805, "nominatebill": 701, "examinestatus": "1", "activityins": 9900},
               {"id": 806, "nominatebill": 700, "examinestatus": "1", "activityins": 9902}]}
            """);
        StandInView list = StandInView.openForm("cadm_examinebill_list");
        assertEquals(List.of(802L, 800L), list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Start works on exactly one selected row. Two rows give a tip, and one row opens the
        // dialog with isRestartExamCoop false.
        list.select(802L, 800L);
        list.invokeOperation("donothing_startexam");
        assertEquals("tip: 操作失败。一次只能操作一行数据。", list.messages().get(0));
        list.select(802L);
        list.invokeOperation("donothing_startexam");
        StandInView start = list.lastShown();
        assertEquals("cadm_startexam", start.getFormId());
        assertEquals(false, start.getFormShowParameter().getCustomParam("isRestartExamCoop"));
        start.invokeOperation("donothing_ok");
        assertEquals("2", Store.get().row("cadm_examinebill", 802L).getString("examinestatus"));

        // Bill 802 is moved to "3" before rejecting both bills. The confirm form reports 2 in all,
        // and its base64 export sheet marks 802 as not operable and 800 as operable.
        Store.get().row("cadm_examinebill", 802L).set("examinestatus", "3");
        list.select(802L, 800L);
        list.invokeOperation("reject");
        StandInView confirm = list.lastShown();
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("allnumlbl").toString().replaceAll("\\D", ""));
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(List.of("KC802", "KC800"), sheet.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
        assertEquals(List.of("否", "是"), sheet.stream().map(r -> r.get("isoperable")).collect(Collectors.toList()));
        // Closing the confirm form with iscofirm true and a reason rejects only the operable bill.
        // 800 goes back to "0" and 802 stays "3".
        list.closeChild(Map.of("iscofirm", true, "details", "材料不全"));
        assertEquals("0", Store.get().row("cadm_examinebill", 800L).getString("examinestatus"));
        assertEquals("3", Store.get().row("cadm_examinebill", 802L).getString("examinestatus"));
    }

    /**
     * User 11's coop list holds the coops where 11 is a coop handler, excluding 904 (not started)
     * and 905 (nomination 701 at "0"). 901 belongs to user 12, and 903 stays listed although
     * discarded.
     */
    @Test
    void coopWorklistShowsTheUsersStartedCoops() {
        Store.get().loadSeed("""
            {"hbpm_positionhr": [{"id": 71, "name": "副处长"}],
             "cadm_nominatebill": [{"id": 701, "appointstatus": "0"}],
             "cadm_examinecooperate": [{"id": 904, "nominatebill": 700, "coopstatus": "0", "coophandler": [11]},
               {"id": 905, "nominatebill": 701, "coopstatus": "1", "coophandler": [11]}]}
            """);
        // The position is linked by reference after seeding, so the list can read
        // nominatebill.dposition.name through it.
        Store.get().row("cadm_nominatebill", 700L).set("dposition", DynamicObject.ref("hbpm_positionhr", 71L));
        RequestContext.login(11L, 1L);
        StandInView list = StandInView.openForm("cadm_examinecooperate_list");
        assertEquals(List.of(902L, 903L), list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertTrue(list.columns().stream().anyMatch(c -> "employee.empnumber".equals(c.getListFieldKey())));
        assertEquals("王五", list.cell(0, "coophandler"));
        assertEquals("副处长", list.cell(0, "nominatebill.dposition.name"));
    }

    /**
     * Handler 11 scores items on coop 902 with rate controls. Save keeps the scores, and submit
     * records the result, handler and time taken. The examine bill then shows the ratio and the
     * new result.
     */
    @Test
    void coopBillScoresItemsWithRatesAndSavesThem() {
        RequestContext.login(11L, 1L);
        StandInView view = StandInView.openBill("cadm_examinecooperate", 902L);
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertEquals("考察协作-李四", view.caption());
        // The page cache keeps each item's score under rateap plus the item id, here the stored 3
        // for item 31.
        assertEquals("3", view.getPageCache().get("rateap-31"));
        Rate rate = view.getControl("rateap-31");
        assertEquals(new BigDecimal("3"), rate.getRateScore());
        // Rates are locked only in the view, submit and audit states, so a pending coop can still
        // be scored.
        assertTrue(rateflex(view).contains("lock=view,submit,audit"));
        // Item labels are numbered by position ("1. 品德"), with the plan remark shown beside them.
        assertTrue(rateflex(view).contains("name=1. 品德") && rateflex(view).contains("name=看实绩"));
        // examsla 3 days minus the 1.5 days since the start gives 1.5 remaining.
        assertEquals("1.5", view.getModel().getValue("remainingdays"));
        assertEquals("待处理", view.getModel().getValue("coopstatuslab"));
        // Result choices come from the entries of result plan 51, in order.
        assertEquals(List.of("推荐任用", "不推荐任用"), ((ComboEdit) view.getControl("coopresult")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        // Here, where no attachment row is seeded, the plan attachment panel is hidden.
        assertEquals(false, view.visible("examplanpanel"));
        StandInView head = view.shownForms().stream().filter(f -> "cadm_headbillinfo".equals(f.getFormId())).findFirst().get();
        assertEquals("待处理", head.getFormShowParameter().getCustomParam("statusname"));
        assertEquals("UNDERWAY", head.getFormShowParameter().getCustomParam("statustype"));
        assertFalse(view.getModel().getDataChanged());

        // Only item 31's rate changes, so the saved scores are 4 and the untouched 5.
        rate.rate(4);
        view.invokeOperation("save");
        DynamicObject stored = Store.get().load("cadm_examinecooperate", 902L);
        assertEquals(List.of(4L, 5L), stored.getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getBigDecimal("score").longValue()).collect(Collectors.toList()));

        view.getModel().setValue("coopresult", "推荐任用");
        view.invokeOperation("submit");
        stored = Store.get().load("cadm_examinecooperate", 902L);
        // Submit sets status "2", records the current user as handler and stores the time taken as
        // 1.5 days elapsed.
        assertEquals(List.of("2", 11L, "推荐任用", new BigDecimal("1.5")), List.of(stored.getString("coopstatus"),
            stored.getLong("handler.id"), stored.getString("coopresult"), stored.getBigDecimal("cooptaketime")));
        // With 901 and 902 both submitted, the bill's ratio is 100.0%. Reopened, it shows 902's
        // result and counts two votes for "推荐任用".
        assertEquals("100.0%", Store.get().load("cadm_examinebill", 800L).getString("examcoopratio"));
        RequestContext.login(10L, 1L);
        StandInView bill = openExamine(800L, Map.of());
        assertEquals("推荐任用", bill.getModel().getValue("coopresultvalue", 0));
        assertEquals("推荐任用 2", ((Label) bill.getControl("resultstatistics")).getText());
    }

    /**
     * Covers who may open a coop bill, and the locked form a submitted coop or an embedded coop
     * gets.
     */
    @Test
    void coopBillOpensForItsHandlersAndLocksUnlessPending() {
        RequestContext.login(10L, 1L);
        // User 10 is not a coop handler of 902, so the bill does not open.
        assertFalse(StandInView.openBill("cadm_examinecooperate", 902L).isOpened());
        // The attachment is keyed to plan 61 by form id, string interid and panel key, which is
        // how the coop's plan panel finds it.
        Store.get().loadSeed("{\"bos_attachment\": [{\"formid\": \"cadm_examplan\", \"interid\": \"61\","
            + " \"attachkey\": \"attachmentpanelap\", \"name\": \"提纲.pdf\"}]}");
        RequestContext.login(12L, 1L);
        // Submitted coop 901, opened by its handler 12, is in VIEW with save hidden, rates locked
        // in every state, and the plan attachment listed.
        StandInView done = StandInView.openBill("cadm_examinecooperate", 901L);
        assertEquals(OperationStatus.VIEW, done.getStatus());
        assertEquals(false, done.visible("bar_save"));
        assertTrue(rateflex(done).contains("lock=new,edit,view,submit,audit"));
        assertEquals(1, ((AttachmentPanel) done.getControl("examplanpanel")).getAttachments().size());

        RequestContext.login(10L, 1L);
        StandInView embedded = openExamine(800L, Map.of()).shownForms().get(0);
        assertEquals(902L, DynamicObject.longOf(embedded.getModel().getValue("id")));
        // The embedded copy of pending coop 902 shows score 0 and an empty result rather than the
        // stored 3 and "不推荐任用".
        assertEquals("0", embedded.getPageCache().get("rateap-31"));
        assertEquals("", embedded.getModel().getValue("coopresult"));
    }

    /**
     * The remark dialog is opened from plan 61 through an Opener plugin, which also records the
     * close events. The row index and group name are passed in and come back unchanged.
     */
    @Test
    void itemRemarkDialogCopiesTheParentRowAndReturnsIt() {
        StandInView plan = StandInView.openBill("cadm_examplan", 61L);
        FoundationTest.Opener opener = new FoundationTest.Opener();
        opener.setView(plan);
        plan.plugins().add(opener);
        StandInView dialog = opener.show("cadm_examitemremark", "remark", Map.of("currentRowIndex", 0, "itemgroup", "组织考察"));
        List<DynamicObject> rows = dialog.getModel().getEntryEntity("remarkentryentity");
        // Row 0 is plan entry 611, which has one remark row: item 31 with "看实绩".
        assertEquals(1, rows.size());
        assertEquals(31L, rows.get(0).getLong("planexamitem_id"));
        assertEquals("看实绩", rows.get(0).getString("itemremark"));
        dialog.invokeOperation("confirm");
        Map<?, ?> returned = (Map<?, ?>) opener.closed.get(0).getReturnData();
        assertEquals(0, returned.get("currentRowIndex"));
        assertEquals("组织考察", returned.get("groupname"));
        // Confirm returns the dialog's remark rows themselves, equal to what it showed.
        assertEquals(rows, returned.get("itemremarkentry"));
    }

    /**
     * Turns the rateflex container's state into a string, so tests can search it for lock lists
     * and item labels.
     */
    private static String rateflex(StandInView view) {
        return String.valueOf(view.getControl("rateflex").state());
    }

    /**
     * Multi-select base data rows keep the referenced id in fbasedataid_id. This returns those ids
     * in stored order.
     */
    private static List<Long> ids(List<DynamicObject> multi) {
        return multi.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
    }
}
