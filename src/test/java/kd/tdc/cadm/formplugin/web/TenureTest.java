/*
 * The tenure (任期) jobs, each run through the stand-in host as the example does: the tenure page
 * with its person header, supervision records and section edits, the tenure list and outer records,
 * the manage edit, the inspection detail, and the two tenure tasks.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;
import kd.tdc.cadm.formplugin.web.task.tenure.ChangeTenureStatusTask;
import kd.tdc.cadm.formplugin.web.task.tenure.GenerateInvalidTenureContinueTask;

/**
 * Each test seeds the people tables plus its own rows, opens tenure forms through StandInView or
 * runs a task, and checks the view and the stored rows.
 */
class TenureTest {

    /**
     * Employee 1 has a gender, a picture and primary position relation 50 (company 60, admin org
     * 61, superior employee 2). Employee 2 has a picture. Employee 3's employment relation is
     * marked not in service.
     */
    private static final String PEOPLE = "\"hrpi_employee\": [{\"id\": 1, \"name\": \"张三\", \"empnumber\": \"E001\","
        + " \"gender\": {\"id\": 7, \"$entity\": \"hbss_sex\"}, \"headsculpture\": \"p/1.png\"},"
        + " {\"id\": 2, \"name\": \"李四\", \"empnumber\": \"E002\", \"headsculpture\": \"p/2.png\"},"
        + " {\"id\": 3, \"name\": \"王五\", \"empnumber\": \"E003\"}],"
        + " \"hrpi_empentrel\": [{\"id\": 80, \"employee\": {\"id\": 3, \"$entity\": \"hrpi_employee\"}, \"isinservice\": false}],"
        + " \"hbss_sex\": [{\"id\": 7, \"name\": \"男\"}],"
        + " \"hrpi_empposorgrel\": [{\"id\": 50, \"employee\": {\"id\": 1, \"$entity\": \"hrpi_employee\"}, \"isprimary\": true,"
        + " \"company\": {\"id\": 60, \"$entity\": \"haos_adminorghr\"}, \"adminorg\": {\"id\": 61, \"$entity\": \"haos_adminorghr\"},"
        + " \"superior\": {\"id\": 2, \"$entity\": \"hrpi_employee\"}}],"
        + " \"haos_adminorghr\": [{\"id\": 60, \"name\": \"总公司\"}, {\"id\": 61, \"name\": \"人力部\"}],"
        + " \"hbss_cadrecategory\": [{\"id\": 70, \"name\": \"中层\"}]";

    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        // Grants user 10 a permission item on cadm_tenure before each test's own seed.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_tenure\", \"permitem\": \"47150e89000000ac\"}]}");
    }

    /**
     * Wraps PEOPLE and the extra tables into one JSON object; an empty argument loads the people
     * alone.
     */
    private static void seed(String tables) {
        Store.get().loadSeed("{" + PEOPLE + (tables.isEmpty() ? "" : ", " + tables) + "}");
    }

    /**
     * Builds one tenure row for employee 1 with cadre category 70 and relation 50. Rows 102 and
     * 103 repeat "employee" in extra and are treated as employee 3 in the list test, so the later
     * key takes effect.
     */
    private static String tenure(long id, String status, String extra) {
        return "{\"id\": " + id + ", \"employee\": {\"id\": 1}, \"tenurestatus\": \"" + status + "\", \"cadrecat\": {\"id\": 70},"
            + " \"empposorgrel\": {\"id\": 50}" + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    /**
     * Three records in neither date order (January, June, March), so that newest-first sorting can
     * be checked.
     */
    private static final String SUPERVISION = "\"supervisoryentryentity\": ["
        + "{\"id\": 501, \"title\": \"旧\", \"recorddate\": \"2024-01-01\"},"
        + "{\"id\": 502, \"title\": \"新\", \"recorddate\": \"2024-06-01\"},"
        + "{\"id\": 503, \"title\": \"中\", \"recorddate\": \"2024-03-01\"}]";

    /**
     * Collects one field from every row of an entry, in row order.
     */
    private static List<Object> column(DynamicObject obj, String entry, String field) {
        return obj.getDynamicObjectCollection(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void tenurePageShowsAnchorsHeaderAndSupervisionNewestFirst() {
        seed("\"cadm_tenure\": [" + tenure(100, "2", SUPERVISION) + "]");
        StandInView view = StandInView.openBill("cadm_tenure", 100L);

        // The anchor control's state lists three sections as key:title pairs in page order.
        assertEquals(List.of("tenuremanageflex:管理任职", "tenureexamflex:转正考核", "supervisoryflex:监督信息"),
            ((List<?>) view.getControl("anchorcontrolap").state().get("items")).stream().map(String::valueOf).collect(Collectors.toList()));
        // The last form shown is the person header cadm_perbaseinfo, which receives the tenure id
        // as a Long parameter.
        StandInView head = view.lastShown();
        assertEquals("cadm_perbaseinfo", head.getFormId());
        assertEquals(100L, (Long) head.getFormShowParameter().getCustomParam("tenure"));
        DynamicObject data = view.getModel().getDataEntity();
        // Rows are sorted by record date descending: June, March, January.
        assertEquals(List.of("新", "中", "旧"), column(data, "supervisoryentryentity", "title"));
        // isshowlinesuper counts down 2, 1, 0 from the first row, and every row gets isshowbutton
        // 1 while the tenure's status is "2".
        assertEquals(List.of(2, 1, 0), column(data, "supervisoryentryentity", "isshowlinesuper"));
        assertEquals(List.of(1, 1, 1), column(data, "supervisoryentryentity", "isshowbutton"));
        assertFalse(view.visible("nodata"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void leftTenureHidesCardAndButtonsAndEmptyShowsNoData() {
        // Tenure 100 has status "3", and tenure 101 has no supervision rows.
        seed("\"cadm_tenure\": [" + tenure(100, "3", SUPERVISION) + ", " + tenure(101, "2", "") + "]");
        StandInView left = StandInView.openBill("cadm_tenure", 100L);
        // A status "3" tenure hides the card and sets isshowbutton to 0 on every row.
        assertFalse(left.visible("cardentryfixrowap"));
        assertEquals(List.of(0, 0, 0), column(left.getModel().getDataEntity(), "supervisoryentryentity", "isshowbutton"));

        StandInView empty = StandInView.openBill("cadm_tenure", 101L);
        // A tenure with no supervision rows shows the no-data panel.
        assertTrue(empty.visible("nodata"));
    }

    @Test
    void supervisionRecordIsAddedEditedAndDeleted() {
        seed("\"cadm_tenure\": [" + tenure(100, "2", SUPERVISION) + "]");
        StandInView view = StandInView.openBill("cadm_tenure", 100L);

        // addsupv opens the cadm_supervisoryinfo form. Saving writes straight to the stored
        // tenure: four rows, and modifier set to the logged-in user 10.
        view.invokeOperation("addsupv");
        StandInView add = view.lastShown();
        assertEquals("cadm_supervisoryinfo", add.getFormId());
        add.getModel().setValue("title", "谈话");
        add.getModel().setValue("recorddate", new Date());
        add.invokeOperation("savesupe");
        assertTrue(add.isClosed());
        DynamicObject stored = Store.get().load("cadm_tenure", 100L);
        assertEquals(4, stored.getDynamicObjectCollection("supervisoryentryentity").size());
        assertEquals(10L, stored.getLong("modifier"));
        // The new row dated today sorts first on the parent page, and the parent gets the success
        // message.
        assertEquals("谈话", view.getModel().getDataEntity().getDynamicObjectCollection("supervisoryentryentity").get(0).get("title"));
        assertTrue(view.messages().contains("success: 保存成功。"));

        // Row index 1 is the June record after sorting; the edit form loads it without dirtying
        // its model.
        view.getModel().setEntryCurrentRowIndex("supervisoryentryentity", 1);
        view.invokeOperation("modifysupe");
        StandInView edit = view.lastShown();
        assertEquals("新", edit.getModel().getValue("title"));
        assertFalse(edit.getModel().getDataChanged());
        edit.getModel().setValue("title", "新改");
        // A page cache entry under "UploadingAtt" plus the page id marks an upload in progress.
        // Saving is refused with a tip and the form stays open; removing the entry lets the save
        // through.
        edit.getPageCache().put("UploadingAtt" + edit.getPageId(), "[1]");
        edit.invokeOperation("savesupe");
        assertFalse(edit.isClosed());
        assertTrue(edit.messages().contains("tip: 附件上传中，请稍后再试。"));
        edit.getPageCache().remove("UploadingAtt" + edit.getPageId());
        edit.invokeOperation("savesupe");
        assertTrue(edit.isClosed());
        assertTrue(column(Store.get().load("cadm_tenure", 100L), "supervisoryentryentity", "title").contains("新改"));

        // Deleting row 0 (today's record) first asks for confirmation, and nothing is removed
        // until Yes is answered. Afterwards the store holds the three older titles and the model
        // is clean.
        view.getModel().setEntryCurrentRowIndex("supervisoryentryentity", 0);
        view.invokeOperation("deletesupv");
        assertEquals(4, Store.get().load("cadm_tenure", 100L).getDynamicObjectCollection("supervisoryentryentity").size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("新改", "中", "旧"), column(Store.get().load("cadm_tenure", 100L), "supervisoryentryentity", "title"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void sectionCancelRestoresTheRecordAndTheTenurePageClosesWithoutPrompt() throws Exception {
        seed("\"cadm_tenure\": [" + tenure(100, "2", "\"extenuredate\": \"2025-01-01\", \"assessresult\": \"良好\"") + "]");
        StandInView view = StandInView.openBill("cadm_tenure", 100L);
        // The page's first plugin is the callback target, so the test can raise the same
        // confirmations the cancel buttons raise.
        Object plugin = view.plugins().get(0);
        view.getModel().setValue("extenuredate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01"));
        view.getModel().setValue("assessresult", "优秀");

        view.showConfirm("取消", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tenure_manage_cancel", plugin));
        // Answering Cancel keeps the edited date and leaves the field enabled.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(view.enabled("extenuredate"));
        assertEquals("2026-01-01", new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("extenuredate")));
        view.showConfirm("取消", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tenure_manage_cancel", plugin));
        // Answering Yes puts back the saved 2025-01-01, locks the field again and shows the update
        // button.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2025-01-01", new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("extenuredate")));
        assertFalse(view.enabled("extenuredate"));
        assertTrue(view.visible("updatemanage"));

        // Cancelling the assessment section restores its saved result and redraws the
        // tenureexamflex section.
        view.showConfirm("取消", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tenure_assess_cancel", plugin));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("良好", view.getModel().getValue("assessresult"));
        assertTrue(view.actions().contains("updateView tenureexamflex"));

        // A freshly opened page with an unsaved change still closes without a prompt.
        StandInView again = StandInView.openBill("cadm_tenure", 100L);
        again.getModel().setValue("tenurerealstarttime", new Date());
        again.close();
        assertTrue(again.isClosed());
    }

    @Test
    void personHeaderShowsTheCardAndHidesEmptyLabels() {
        seed("\"cadm_tenure\": [" + tenure(100, "1", "\"affiliateadminorg\": {\"id\": 61}") + "]");
        // The header is opened directly with the tenure id, as the tenure page passes it.
        StandInView head = open("cadm_perbaseinfo", "tenure", 100L);

        assertEquals("张三", text(head, "name"));
        assertEquals("E001", text(head, "number"));
        assertEquals("男", text(head, "sex"));
        assertEquals("总公司", text(head, "company"));
        assertEquals("人力部", text(head, "org"));
        // Labels with no data (position, group, labour type, regular status) are hidden rather
        // than shown empty.
        assertFalse(head.visible("position"));
        assertEquals("人力部", text(head, "bu"));
        assertFalse(head.visible("empgroup"));
        // The leader comes from the relation's superior, employee 2. The leader image is built
        // into a full path ending in "/p/2.png", while the person's own image keeps the raw stored
        // value.
        assertEquals("李四", text(head, "leadername"));
        assertEquals("E002", text(head, "leadernumber"));
        assertTrue(((String) head.getModel().getValue("leaderimg")).endsWith("/p/2.png"));
        assertEquals("p/1.png", head.getModel().getValue("personimg"));
        assertFalse(head.visible("labortype"));
        assertFalse(head.visible("formal"));
        // Tenure status "1" gives the probation text, and the job level shows cadre category 70's
        // name.
        assertEquals("试用期", text(head, "properiod"));
        assertEquals("中层", text(head, "joblevel"));
        assertFalse(head.getModel().getDataChanged());
    }

    /**
     * Reads the text of the Label control under key.
     */
    private static String text(StandInView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void tenureListOrdersByStatusClearsOrgDefaultOnceAndMarksLeftEmployees() {
        // Rows are seeded in reverse id order. The list orders them by status ascending: 100
        // (status "1"), then 101 and 102 (status "2"), then 103 (status "3").
        seed("\"cadm_tenure\": [" + tenure(103, "3", "\"employee\": {\"id\": 3}") + ", "
            + tenure(102, "2", "\"employee\": {\"id\": 3}") + ", " + tenure(101, "2", "") + ", " + tenure(100, "1", "") + "]");
        StandInView list = StandInView.openForm("cadm_tenure_list");

        assertEquals(List.of(100L, 101L, 102L, 103L), list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Only 102 is marked as belonging to an employee who has left: employee 3 is not in
        // service and the tenure has status "2". Tenure 103 with the same employee and status "3"
        // is not marked.
        assertEquals(List.of("0", "0", "1", "0"), list.listRows().stream().map(r -> r.get("dimissionicon")).collect(Collectors.toList()));
        // The first filter column's default is cleared to empty text, and the page cache flag
        // "first" becomes "false" so the clearing happens once.
        assertEquals("", list.filterColumns().get(0).getDefaultValue());
        assertEquals("false", list.getPageCache().get("first"));
    }

    @Test
    void manageEditShowsDatesSwitchesStatusAndAsksBeforeDroppingChanges() throws Exception {
        // Tenure 100's real end date is the year 3000. Tenure 101 has status "3" and a real end
        // date of 2025-05-01.
        seed("\"cadm_tenure\": [" + tenure(100, "2", "\"realstartdate\": \"2024-01-02\", \"planstartdate\": \"2024-01-01\","
            + " \"realenddate\": \"3000-01-01\"") + ", " + tenure(101, "3", "\"realenddate\": \"2025-05-01\"") + "]");
        StandInView view = StandInView.openBill("cadm_tenuremanage", 100L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The manage form shows the real start date, and the year-3000 end date appears empty.
        assertEquals("2024-01-02", day.format(view.getModel().getValue("tenurerealstarttime")));
        assertNull(view.getModel().getValue("realenddate"));
        assertFalse(view.getModel().getDataChanged());

        // donothingmodity switches to EDIT. Cancelling after a change asks first and stays in EDIT
        // until Yes, then returns to VIEW.
        view.invokeOperation("donothingmodity");
        assertEquals(OperationStatus.EDIT, view.getStatus());
        view.getModel().setValue("planenddate", day.parse("2027-01-01"));
        view.invokeOperation("cancel");
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.messages().get(view.messages().size() - 1).startsWith("confirm: 检测到您有更改内容"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(OperationStatus.VIEW, view.getStatus());

        view.invokeOperation("donothingmodity");
        view.getModel().setValue("planenddate", day.parse("2028-01-01"));
        // Saving stores the new plan end date and returns to VIEW.
        view.invokeOperation("save");
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals("2028-01-01", day.format(Store.get().load("cadm_tenure", 100L).getDate("planenddate")));

        // A status "3" tenure hides the toolbar and shows its real end date.
        StandInView left = StandInView.openBill("cadm_tenuremanage", 101L);
        assertFalse(left.visible("toolbarap"));
        assertEquals("2025-05-01", day.format(left.getModel().getValue("realenddate")));
    }

    @Test
    void outerRecordsOfALeftTenureAreReadOnly() {
        seed("\"cadm_outertenure\": [{\"id\": 1, \"employee\": {\"id\": 1}}]");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("cadm_outertenure_list");
        parameter.setBillFormId("cadm_outertenure");
        // Passing tenure status "3" makes the outer records list read-only: toolbar and
        // edit/delete hidden, and each row's isedit false.
        parameter.setCustomParam("tenurestatus", "3");
        StandInView left = StandInView.open(parameter);
        assertFalse(left.visible("toolbarap"));
        assertFalse(left.visible("editanddeleteap"));
        assertEquals(false, left.cell(0, "isedit"));

        // Without that parameter, rows stay editable and toolbar visibility is left untouched
        // (null).
        StandInView open = StandInView.openForm("cadm_outertenure_list");
        assertEquals(true, open.cell(0, "isedit"));
        assertNull(open.visible("toolbarap"));
    }

    @Test
    void inspectionDetailShowsTheBillAndItsCoopsInPlanOrder() {
        // Plan 80 gives group 91 seq 2 and group 90 seq 1. Coop 310 is done in group 91, coop 311
        // is waiting in group 90 with result X, and coop 312 has status "4" and no plan.
        seed("\"cadm_expedbill\": [{\"id\": 300, \"createtime\": \"2025-03-04 10:00:00\", \"expedresult\": \"A\", \"expedcomment\": \"好\"}],"
            + " \"cadm_examplan\": [{\"id\": 80, \"examplanentry\": [{\"itemgroup\": {\"id\": 91, \"$entity\": \"cadm_itemgroup\"}, \"seq\": 2},"
            + " {\"itemgroup\": {\"id\": 90, \"$entity\": \"cadm_itemgroup\"}, \"seq\": 1}]}],"
            + " \"cadm_itemgroup\": [{\"id\": 90, \"name\": \"组织\"}, {\"id\": 91, \"name\": \"群众\"}],"
            + " \"cadm_examitem\": [{\"id\": 95, \"name\": \"德\"}],"
            + " \"cadm_expedcoop\": ["
            + "{\"id\": 310, \"expedbill\": 300, \"coopstatus\": \"2\", \"coopresult\": \"R\", \"coopcomment\": \"ok\", \"cooptaketime\": 2.5,"
            + " \"expedplan\": {\"id\": 80, \"$entity\": \"cadm_examplan\"}, \"itemgroup\": {\"id\": 91, \"$entity\": \"cadm_itemgroup\"},"
            + " \"entryentity\": [{\"examitem\": {\"id\": 95, \"$entity\": \"cadm_examitem\"}}]},"
            + "{\"id\": 311, \"expedbill\": 300, \"coopstatus\": \"1\", \"coopresult\": \"X\","
            + " \"expedplan\": {\"id\": 80, \"$entity\": \"cadm_examplan\"}, \"itemgroup\": {\"id\": 90, \"$entity\": \"cadm_itemgroup\"}},"
            + "{\"id\": 312, \"expedbill\": 300, \"coopstatus\": \"4\", \"itemgroup\": {\"id\": 90, \"$entity\": \"cadm_itemgroup\"}}],"
            + " \"bos_attachment\": [{\"id\": 400, \"formid\": \"cadm_expedbill\", \"interid\": \"300\", \"attachkey\": \"attachmentpanel\", \"name\": \"a.pdf\"}]");
        StandInView view = open("cadm_moredetail", "pkId", 300L);

        // The creation time is shown as date-only text.
        assertEquals("2025-03-04", view.getModel().getValue("createtimecopy"));
        assertEquals("A", view.getModel().getValue("expedresult"));
        DynamicObject data = view.getModel().getDataEntity();
        // Only 311 and 310 appear, with 311 first because its group 90 has seq 1 in the plan.
        assertEquals(List.of(311L, 310L), column(data, "entryentity", "expedcoop").stream()
            .map(DynamicObject::longOf).collect(Collectors.toList()));
        // Coop 311's result X is not shown while its status is "1"; finished 310 shows R.
        assertEquals(java.util.Arrays.asList(null, "R"), column(data, "entryentity", "coopresultvalue"));
        // compareTo ignores BigDecimal scale, so a 2.5 stored with any scale passes.
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo((java.math.BigDecimal) column(data, "entryentity", "timeused").get(1)));
        // Finished 310 carries its one exam item into planexpeditem.
        assertEquals(1, data.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("planexpeditem").size());
        // The panel lists the one attachment stored for form cadm_expedbill, inter id "300" and
        // key attachmentpanel.
        assertEquals(1, ((List<?>) view.getControl("attachmentpanel").state().get("attachments")).size());
    }

    @Test
    void manageSectionIsEditedSavedAndCancelledBackToItsSavedValue() throws Exception {
        seed("\"cadm_tenure\": [" + tenure(100, "2", "\"extenuredate\": \"2025-01-01\"") + "]");
        StandInView view = StandInView.openBill("cadm_tenure", 100L);
        // updatemanage enables the section's fields, shows save and cancel, and hides update
        // itself.
        view.click("updatemanage");
        assertEquals(List.of(true, true, true, false), List.of(view.enabled("extenuredate"), view.visible("savemanage"),
            view.visible("cancelmanage"), view.visible("updatemanage")));
        Date saved = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01");
        view.getModel().setValue("extenuredate", saved);
        // Saving writes the date to the store and locks the section again.
        view.click("savemanage");
        assertEquals(saved, Store.get().load("cadm_tenure", 100L).getDate("extenuredate"));
        assertEquals(List.of(false, false, true), List.of(view.enabled("extenuredate"), view.visible("savemanage"), view.visible("updatemanage")));

        view.click("updatemanage");
        view.getModel().setValue("extenuredate", new Date());
        // Cancel after a confirmed Yes restores the value saved a moment ago, not the seeded
        // 2025-01-01, and the store keeps it.
        view.click("cancelmanage");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(saved, view.getModel().getValue("extenuredate"));
        assertEquals(List.of(false, true), List.of(view.enabled("extenuredate"), view.visible("updatemanage")));
        assertEquals(saved, Store.get().load("cadm_tenure", 100L).getDate("extenuredate"));
    }

    @Test
    void changeStatusTaskConfirmsTenuresWhoseDateHasCome() {
        // Tenure 100 has positive status "4" and a past date; tenure 101 has a future date; tenure
        // 102 has positive status "1".
        seed("\"cadm_tenure\": [" + tenure(100, "1", "\"positivestatus\": \"4\", \"realpositivedate\": \"2020-01-01\"") + ", "
            + tenure(101, "1", "\"positivestatus\": \"4\", \"realpositivedate\": \"2999-01-01\"") + ", "
            + tenure(102, "1", "\"positivestatus\": \"1\", \"realpositivedate\": \"2020-01-01\"") + "]");
        // The task runs under the logged-in context, so user 10 becomes the modifier of the rows
        // it changes.
        new ChangeTenureStatusTask().execute(RequestContext.get(), new HashMap<>());

        // Only the tenure with status "4" and a date that has come is changed: tenure status
        // becomes "2" and positive status "3".
        DynamicObject done = Store.get().load("cadm_tenure", 100L);
        assertEquals("2", done.getString("tenurestatus"));
        assertEquals("3", done.getString("positivestatus"));
        assertEquals(10L, done.getLong("modifier"));
        assertEquals("1", Store.get().load("cadm_tenure", 101L).getString("tenurestatus"));
        assertEquals("1", Store.get().load("cadm_tenure", 102L).getString("tenurestatus"));
    }

    @Test
    void invalidTenureTaskEndsDueDismissalsAndHoldsAppointmentsOfUnlicensedEmployees() {
        // The app parameter isopencadm is "1" for org 1. Tenures 100 and 101 hold positions 40 and
        // 41.
        seed("\"bos_org\": [{\"id\": 1}], \"bos_devportal_bizapp\": [{\"id\": 9, \"number\": \"hbss\"}],"
            + " \"bos_appparam\": [{\"appid\": \"9\", \"viewtype\": \"15\", \"org\": 1, \"name\": \"isopencadm\", \"value\": \"1\"}],"
            + " \"cadm_tenure\": [" + tenure(100, "2", "\"position\": {\"id\": 40}") + ", " + tenure(101, "2", "\"position\": {\"id\": 41}") + "],"
            + " \"cadm_nominatebill\": [{\"id\": 200, \"appointstatus\": \"2\", \"employee\": {\"id\": 1}, \"empposrel\": {\"id\": 50, \"$entity\": \"hrpi_empposorgrel\"},"
            + " \"appointdate\": \"2024-01-01\", \"aposition\": {\"id\": 42, \"$entity\": \"hbpm_positionhr\"},"
            + " \"appointenddate\": \"2024-01-01\", \"dposition\": {\"id\": 40, \"$entity\": \"hbpm_positionhr\"}},"
            + " {\"id\": 201, \"appointstatus\": \"2\", \"employee\": {\"id\": 1}, \"appointenddate\": \"2999-01-01\","
            + " \"dposition\": {\"id\": 41, \"$entity\": \"hbpm_positionhr\"}, \"dismisseffectstatus\": \"0\"},"
            + " {\"id\": 202, \"appointstatus\": \"1\", \"employee\": {\"id\": 1}, \"appointenddate\": \"2024-01-01\","
            + " \"dposition\": {\"id\": 41, \"$entity\": \"hbpm_positionhr\"}}]");
        new GenerateInvalidTenureContinueTask().execute(RequestContext.get(), new HashMap<>());

        // Tenure 100, on the dismissed position 40, ends with status "3". Tenure 101 stays, and no
        // tenure rows are added.
        assertEquals("3", Store.get().load("cadm_tenure", 100L).getString("tenurestatus"));
        assertEquals("2", Store.get().load("cadm_tenure", 101L).getString("tenurestatus"));
        assertEquals(2, Store.get().query("cadm_tenure", null, null).size());
        DynamicObject bill = Store.get().load("cadm_nominatebill", 200L);
        // Bill 200 is marked dismissal effective, and its appointment effect status stays null.
        // Bill 201 keeps "0", and bill 202 is not touched.
        assertEquals("1", bill.getString("dismisseffectstatus"));
        assertNull(bill.get("appointeffectstatus"));
        assertEquals("0", Store.get().load("cadm_nominatebill", 201L).getString("dismisseffectstatus"));
        assertNull(Store.get().load("cadm_nominatebill", 202L).get("dismisseffectstatus"));
    }

    /** Opens a form by id with one custom parameter. */
    private static StandInView open(String formId, String key, Object value) {
        // Builds a plain FormShowParameter rather than a bill parameter, for forms opened by id
        // and one custom key.
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(key, value);
        return StandInView.open(parameter);
    }
}
