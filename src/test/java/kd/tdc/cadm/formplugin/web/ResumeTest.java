/*
 * The cadre resume's jobs, each run through the stand-in host on the seed example/resume-seed.json:
 * the resume page, its compare popups and entry refreshes, end dates, spouse fields, entry deletes
 * and save, printing from the bill and the list, the instructions page, the list, and the two
 * scheduled resume tasks.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.Operations;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;
import kd.tdc.cadm.formplugin.web.task.resume.CadreResumeInitTask;
import kd.tdc.cadm.formplugin.web.task.resume.CadreResumeManagerLenTask;

/**
 * Each test reloads the shared resume seed file, so the expected values below are those the seed's
 * HR data yields through the resume code.
 */
class ResumeTest {

    @BeforeEach
    void setUp() throws Exception {
        Store.get().clear();
        // The seed is read as UTF-8 so its Chinese values match the asserted strings.
        Store.get().loadSeed(new String(Files.readAllBytes(Paths.get("example/resume-seed.json")), StandardCharsets.UTF_8));
        RequestContext.login(10L, 0L);
    }

    /** Opens the resume from the resume list, as the user does. */
    private static StandInView openResume(long pk, OperationStatus status) {
        StandInView list = StandInView.openForm("cadm_resume_list");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_resume");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        list.showForm(parameter);
        return list.lastShown();
    }

    /**
     * Formats a Date as yyyy-MM-dd and passes null through; a non-Date value fails the cast with
     * ClassCastException.
     */
    private static String day(Object date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    @Test
    void resumeOpensWithCaptionSuperiorLengthsAndEndDates() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        assertEquals("干部履历-张三", view.caption());
        assertEquals("E001", view.getModel().getValue("workno"));
        assertEquals("李四", view.getControl("supername").state().get("text"));
        assertTrue(view.getControl("superiorimage").state().get("url").toString().endsWith("/img/ls.png"));
        // Service length appears as years with one decimal plus 年. Manager post length shows -
        // when no value comes out.
        assertEquals("20.3年", view.getModel().getValue("servicelenstr"));
        assertEquals("-", view.getModel().getValue("manpostservicelenstr"));
        assertEquals(9, ((List<?>) view.getControl("anchorcontrolap").state().get("items")).size());
        // Row 0 shows its stored end date. Row 1 is ticked to now, so its shown end date is empty
        // and locked.
        assertEquals("2009-12-31", day(view.getModel().getValue("enddateshow", 0)));
        assertEquals(Boolean.TRUE, view.getModel().getValue("worktonowselect", 1));
        assertNull(view.getModel().getValue("enddateshow", 1));
        assertEquals(Boolean.FALSE, view.enabled("enddateshow#1"));
        assertEquals(Boolean.FALSE, view.visible("wifetip"));
        assertEquals(Boolean.TRUE, view.visible("laborreltype"));
        assertFalse(view.getModel().getDataChanged());
        // Null means the edit page never set that control's visibility; resume 501 in VIEW sets it
        // false.
        assertNull(view.visible("workaddentry"));

        StandInView other = openResume(501L, OperationStatus.VIEW);
        assertEquals(Boolean.FALSE, other.visible("cadrecategory"));
        assertEquals(Boolean.FALSE, other.visible("workaddentry"));
        assertEquals(Boolean.FALSE, other.visible("advcontoolbarap2"));
    }

    @Test
    void tipShowsHrValueAndOverwritesAfterConfirm() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        ((FieldEdit) view.getControl("formername")).showTips();
        StandInView tips = view.lastShown();
        assertEquals("cadm_resumetips", tips.getFormId());
        assertEquals("人员档案当前值：张叁", tips.getControl("newdata").state().get("text"));
        assertEquals(Boolean.TRUE, tips.visible("usenewdata"));
        // Use-new-data closes the tips page, but the field changes only after the resume's own
        // confirm is answered Yes.
        tips.invokeOperation("usenewdata");
        assertTrue(tips.isClosed());
        assertNull(view.getModel().getValue("formername"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("张叁", view.getModel().getValue("formername"));
    }

    @Test
    void tipValuesFollowTheirSources() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        Map<String, String> expected = new HashMap<>();
        expected.put("folk", "汉族");
        expected.put("birthday", "1980年05月01日");
        expected.put("workunitposition", "集团公司人力资源部经理");
        expected.put("firstworktimeunit", "2002年08月在某科技公司参加工作");
        expected.put("ftdegree", "本科学士");
        expected.put("iscollegedeptmajor", "中国人民大学劳动人事学院人力资源管理");
        expected.put("idnumber", "110105198005011235");
        expected.put("dutytitle", "2012年06月经省人社厅认定为经济师高级");
        expected.put("langskill", "英语六级;\n数据分析熟练");
        expected.put("sname", "赵六");
        expected.put("nativeplace", "山东济南");
        // Each field's tip text comes from its own HR source. Dates appear as 年月 or 年月日, and
        // multi-valued skills are joined by a semicolon and newline.
        expected.forEach((field, value) -> {
            ((FieldEdit) view.getControl(field)).showTips();
            assertEquals("人员档案当前值：" + value, view.lastShown().getControl("newdata").state().get("text"), field);
        });
        // the base data tip returns the id, the date tip a date
        ((FieldEdit) view.getControl("folk")).showTips();
        view.lastShown().invokeOperation("usenewdata");
        // A base-data field returns its id rather than its name, so the resume can set the
        // reference.
        assertEquals(Map.of("folk", 1L), view.lastShown().getReturnData());
        ((FieldEdit) view.getControl("birthday")).showTips();
        view.lastShown().invokeOperation("usenewdata");
        assertEquals("1980-05-01", day(((Map<?, ?>) view.lastShown().getReturnData()).get("birthday")));
    }

    @Test
    void endedPrimaryPostIsNeitherTheSuperiorsPostNorACurrentOne() {
        // Adds an ended primary post 203 and a current primary post 204 for employee 3. The
        // superior and the tip's position must come from 204, not from the ended post.
        Store.get().loadSeed("{\"hbpm_positionhr\": [{\"id\": 203, \"name\": \"招聘主管\", \"parent\": 204},"
            + " {\"id\": 204, \"name\": \"人事总监\", \"parent\": 200}], \"hrpi_empposorgrel\": ["
            + "{\"id\": 403, \"employee\": 3, \"company\": 100, \"position\": 203, \"isprimary\": true, \"startdate\": \"2016-01-01\","
            + " \"enddate\": \"2019-12-31\"}, {\"id\": 404, \"employee\": 3, \"company\": 100, \"position\": 204, \"isprimary\": true,"
            + " \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\"}]}");
        StandInView view = openResume(501L, OperationStatus.EDIT);
        assertEquals("李四", view.getControl("supername").state().get("text"));
        ((FieldEdit) view.getControl("workunitposition")).showTips();
        assertEquals("人员档案当前值：集团公司人事总监", view.lastShown().getControl("newdata").state().get("text"));
    }

    @Test
    void tipsNeedPermissions() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        // Removes every permission row with that item. The tips page then hides use-new-data, and
        // invoking it anyway raises an error and keeps the page open.
        Store.get().delete("perm_userpermission", Store.get().query("perm_userpermission", null, null).stream()
            .filter(r -> "4715a0df000000ac".equals(r.getString("permitem"))).map(DynamicObject::getPkValue).toArray());
        ((FieldEdit) view.getControl("religion")).showTips();
        StandInView tips = view.lastShown();
        assertEquals(Boolean.FALSE, tips.visible("usenewdata"));
        tips.invokeOperation("usenewdata");
        assertFalse(tips.isClosed());
        assertTrue(tips.messages().contains("error: 你没有修改干部履历的权限，请联系管理员。"));

        // With the store emptied, showTips opens nothing, so the last shown view is still the old
        // tips page.
        Store.get().clear();
        ((FieldEdit) view.getControl("religion")).showTips();
        assertEquals(tips, view.lastShown());
    }

    @Test
    void workRefreshShowsHrRowsAndReplacesEntryAfterConfirm() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        // The popup puts the resume's two work rows beside the three HR rows; the last HR row is
        // marked to now.
        view.invokeOperation("workgetnewdata");
        StandInView popup = view.lastShown();
        assertEquals("cadm_resumework", popup.getFormId());
        assertEquals(2, popup.getModel().getEntryRowCount("entryentity"));
        DynamicObjectCollection fresh = popup.getModel().getEntryEntity("entryentitynew");
        assertEquals(List.of("某科技公司工程师", "集团公司人事专员", "集团公司人力资源部经理"),
            fresh.stream().map(r -> r.getString("unitnamenew")).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, fresh.get(2).get("worktonowselectnew"));
        // Cover asks first. After Yes, the work entry is replaced by the HR rows, and
        // workchangevalue holds each row's ISO end date, or 至今 for a row running to now.
        popup.invokeOperation("workcover");
        popup.answerConfirm(MessageBoxResult.Yes);
        assertTrue(popup.isClosed());
        DynamicObjectCollection work = view.getModel().getEntryEntity("workentryentity");
        assertEquals(3, work.size());
        assertEquals("集团公司人事专员", work.get(1).getString("unitname"));
        assertEquals("2015-02-28", work.get(1).getString("workchangevalue"));
        assertEquals("至今", work.get(2).getString("workchangevalue"));
    }

    @Test
    void learnAndFamilyRefreshReplaceTheirEntries() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        view.invokeOperation("learngetnewdata");
        StandInView learn = view.lastShown();
        // The learn popup opens read-only but still offers cover.
        assertEquals(OperationStatus.VIEW, learn.getStatus());
        assertEquals("中国人民大学劳动人事学院人力资源管理",
            learn.getModel().getEntryEntity("entryentitynew").get(1).getString("collegedeptmajornew"));
        learn.invokeOperation("learncover");
        learn.answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("learnentryentity");
        assertEquals(2, rows.size());
        assertEquals("2008-07-01", rows.get(1).getString("learnchangevalue"));

        view.invokeOperation("familygetnewdata");
        StandInView family = view.lastShown();
        assertEquals(1, family.getModel().getEntryRowCount("entryentitynew"));
        family.invokeOperation("familycover");
        // Answering No leaves both the popup and the family entry unchanged, so cover can be tried
        // again.
        family.answerConfirm(MessageBoxResult.No);
        assertFalse(family.isClosed());
        family.invokeOperation("familycover");
        family.answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection members = view.getModel().getEntryEntity("familyentryentity");
        assertEquals(1, members.size());
        // Cover copies references and dates as well as text: the membership and political status
        // ids, the birthday and the work unit.
        assertEquals(1020L, members.get(0).getLong("familymembship.id"));
        assertEquals("2010-05-01", day(members.get(0).get("familybirthday")));
        assertEquals(1L, members.get(0).getLong("familypoliticalstatus.id"));
        assertEquals("某中学", members.get(0).getString("familyworkunitposition"));
    }

    @Test
    void popupCoverStopsWhenDataRightsChanged() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        // Marks the parent list's data rights as changed after the resume opened. Cover then stops
        // with a confirm and the popup stays open.
        view.getParentView().getFormShowParameter().setCancelDataRight(true);
        view.invokeOperation("workgetnewdata");
        StandInView popup = view.lastShown();
        popup.invokeOperation("workcover");
        assertTrue(popup.messages().contains("confirm: 你的权限已发生变更，无法继续操作。"));
        assertFalse(popup.isClosed());
    }

    @Test
    void toNowTickAndUntickKeepEndDates() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        // Ticking to now stores a far-future end date in enddate, clears the shown date and locks
        // it. Unticking restores the date that was there before the tick.
        view.getModel().setValue("worktonowselect", true, 0);
        assertEquals("2999-12-31", day(view.getModel().getValue("enddate", 0)));
        assertNull(view.getModel().getValue("enddateshow", 0));
        assertEquals(Boolean.FALSE, view.enabled("enddateshow#0"));
        view.getModel().setValue("worktonowselect", false, 0);
        assertEquals(Boolean.TRUE, view.enabled("enddateshow#0"));
        assertEquals("2009-12-31", day(view.getModel().getValue("enddateshow", 0)));
        assertEquals("2009-12-31", day(view.getModel().getValue("enddate", 0)));
        // unticking "to now" on a row without focus reads that row's own dates
        view.getModel().setValue("worktonowselect", false, 1);
        assertNull(view.getModel().getValue("enddateshow", 1));
        assertNull(view.getModel().getValue("enddate", 1));

        // a shown date is copied; cleared with "to now" ticked, the real date waits in the cache
        view.getModel().setValue("enddateshow", new Date(0L), 0);
        assertEquals("1970-01-01", day(view.getModel().getValue("enddate", 0)));
        view.getModel().setValue("gradutiondateshow", null, 0);
        assertNull(view.getModel().getValue("gradutiondate", 0));
    }

    /**
     * Marriage status 1010 shows the spouse tip and keeps the spouse's name tip off. Status 1030
     * hides the tip, refills a cleared spouse name from HR, and turns its tip on.
     */
    @Test
    void marriageStatusKeepsSpouseFieldsAndIdNumberIsChecked() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        view.getModel().setValue("marriagestatus", 1010L);
        assertEquals(Boolean.TRUE, view.visible("wifetip"));
        assertEquals(false, view.getControl("sname").state().get("tipsShown"));
        view.getModel().setValue("sname", null);
        view.getModel().setValue("marriagestatus", 1030L);
        assertEquals("赵六", view.getModel().getValue("sname"));
        assertEquals(Boolean.FALSE, view.visible("wifetip"));
        assertEquals(true, view.getControl("sname").state().get("tipsShown"));

        // This ID number differs from the HR one only in its last digit and fails the format
        // check. The next one, ending in a lowercase x, passes.
        view.getModel().setValue("idnumber", "110105198005011234");
        assertTrue(view.messages().contains("error: “公民身份证号”格式有误，请重新填写。"));
        view.messages().clear();
        view.getModel().setValue("idnumber", "37010219820315456x");
        assertTrue(view.messages().isEmpty());
    }

    @Test
    void deletingAFilledRowAsksFirstAndSaveRecomputesEndDates() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        view.getModel().setEntryCurrentRowIndex("workentryentity", 0);
        // A filled row is not deleted until the confirm is answered Yes.
        view.invokeOperation("workentryentitydelete");
        assertEquals(2, view.getModel().getEntryRowCount("workentryentity"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("workentryentity"));
        // A freshly created empty row is deleted at once, with no confirm.
        int empty = view.getModel().createNewEntryRow("familyentryentity");
        view.getModel().setEntryCurrentRowIndex("familyentryentity", empty);
        view.invokeOperation("familyentryentitydelete");
        assertEquals(1, view.getModel().getEntryRowCount("familyentryentity"));

        view.getModel().setValue("worktonowselect", false, 0);
        view.getModel().setValue("enddateshow", new Date(0L), 0);
        // Save turns 3.25 into 3.3年, so the half digit rounds up. It also copies the shown end
        // date into enddate and workchangevalue.
        view.getModel().setValue("entservicelen", new BigDecimal("3.25"));
        view.invokeOperation("save");
        DynamicObject saved = Store.get().load("cadm_resume", 500L);
        DynamicObject row = saved.getDynamicObjectCollection("workentryentity").get(0);
        assertEquals("1970-01-01", day(row.get("enddate")));
        assertEquals("1970-01-01", row.getString("workchangevalue"));
        assertEquals("3.3年", view.getModel().getValue("entservicelenstr"));
    }

    @Test
    void billPrintOpensWindowAndPreviewsThePdf() {
        StandInView view = openResume(500L, OperationStatus.EDIT);
        // Adds a blank learn row just before printing; after print the learn entry holds one row.
        view.getModel().createNewEntryRow("learnentryentity");
        view.invokeOperation("formprint");
        assertEquals(1, view.getModel().getEntryRowCount("learnentryentity"));
        StandInView window = view.lastShown();
        assertEquals("cadm_resumeprint", window.getFormId());
        window.getModel().setValue("printmode", 900L);
        // Confirming the print window closes it, writes an attachment and opens the preview. The
        // preview's src carries the attachment id, and the attachment records entity, template and
        // ids.
        window.click("btnok");
        assertTrue(window.isClosed());
        StandInView preview = view.lastShown();
        assertEquals("bos_printpreview", preview.getFormId());
        String url = preview.getFormShowParameter().getCustomParam("src");
        DynamicObject attach = Store.get().query("bos_printattach", null, null).get(0);
        assertTrue(url.contains(attach.getPkValue().toString()), url);
        assertEquals("cadm_resume:900:[500]", attach.getString("printed"));
    }

    @Test
    void listPrintChecksRowsAndPrintsThePassingOnes() {
        StandInView list = StandInView.openForm("cadm_resume_list");
        list.select(500L, 501L);
        list.invokeOperation("listprint");
        StandInView window = list.lastShown();
        // With no validator, the print window receives both selected ids.
        assertEquals(List.of(500L, 501L), window.getFormShowParameter().getCustomParam("id"));

        // Fails rows whose post status is 2. A mixed result opens tdcs_batchconfirm, listing the
        // rows as Base64-serialized data with 是 or 否 per row.
        Operations.validator("cadm_resume", "listprint", (row, option) -> "2".equals(row.getString("poststatus")) ? "已离职" : null);
        list.invokeOperation("listprint");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_batchconfirm", confirm.getFormId());
        List<Map<String, Object>> rows = SerializationUtils.deSerializeFromBase64(confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(List.of("是", "否"), rows.stream().map(r -> r.get("isoperable")).collect(Collectors.toList()));
        // Confirming opens the print window with only the passing resume 500.
        confirm.returnDataToParent(Map.of("iscofirm", true));
        confirm.close();
        window = list.lastShown();
        assertEquals("cadm_resumeprint", window.getFormId());
        assertEquals(List.of(500L), window.getFormShowParameter().getCustomParam("id"));
        window.getModel().setValue("printmode", 900L);
        window.click("btnok");
        assertEquals("bos_printpreview", list.lastShown().getFormId());

        // Eleven selected rows exceed the limit of ten, so print is refused before any check runs.
        list.select(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L);
        list.invokeOperation("listprint");
        assertTrue(list.messages().contains("error: 操作失败。一次最多可打印10份履历。"));
        // Registers a validator that passes every row, so the failing one above does not stay in
        // force for listprint.
        Operations.validator("cadm_resume", "listprint", (row, option) -> null);
    }

    @Test
    void instructionAndListShowTheirLayout() {
        StandInView instruction = StandInView.openForm("cadm_resumeinstruction");
        assertEquals(8, ((List<?>) instruction.getControl("anchorcontrolap").state().get("items")).size());

        // Adds resume 502 with post status 2. The list places it between 500 and 501, and it shows
        // the employee number column.
        Store.get().loadSeed("{\"hrpi_employee\": [{\"id\": 4, \"empnumber\": \"E000\"}], \"cadm_resume\": [{\"id\": 502, \"employee\": 4, \"poststatus\": \"2\"}]}");
        StandInView list = StandInView.openForm("cadm_resume_list");
        assertEquals(List.of(500L, 502L, 501L), list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(list.columns().stream().anyMatch(c -> "employee.empnumber".equals(c.getListFieldKey())));
    }

    @Test
    void initTaskCreatesAndRefreshesResumes() throws Exception {
        // A tenure for employee 2 with no resume makes the task create one, with work unit,
        // position and a positive manager post length.
        Store.get().loadSeed("{\"cadm_tenure\": [{\"employee\": 2, \"cadrecat\": 1, \"tenurestatus\": \"2\", \"createtime\": \"2021-01-01\"}]}");
        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject kept = Store.get().load("cadm_resume", 500L);
        // Resume 500 keeps post status 1 and gets category 1 and job level 1. Its former name is
        // not filled in from HR.
        assertEquals("1", kept.getString("poststatus"));
        assertEquals(1L, kept.getLong("cadrecategory.id"));
        assertNull(kept.get("formername"));
        assertEquals(1L, kept.getLong("joblevel.id"));

        DynamicObject left = Store.get().load("cadm_resume", 501L);
        assertEquals("2", left.getString("poststatus"));
        assertEquals(2L, left.getLong("cadrecategory.id"));

        List<DynamicObject> created = Store.get().query("cadm_resume", null, null).stream()
            .filter(r -> r.getLong("employee.id") == 2L).collect(Collectors.toList());
        assertEquals(1, created.size());
        DynamicObject resume = created.get(0);
        assertEquals("集团公司", resume.getString("workunit"));
        assertEquals("总经理", resume.getString("position"));
        assertEquals("1", resume.getString("poststatus"));
        assertTrue(resume.getBigDecimal("manpostservicelen").compareTo(BigDecimal.ZERO) > 0);
    }

    @Test
    void initTaskFillsAnUnsavedResumeFromHrData() throws Exception {
        // Resume 500 marked not saved by a user has its personal fields, its three entries and its
        // admin org filled from HR.
        Store.get().loadSeed("{\"cadm_resume\": [{\"id\": 500, \"employee\": 1, \"usersaved\": false}]}");
        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject resume = Store.get().load("cadm_resume", 500L);
        assertEquals("张叁", resume.getString("formername"));
        assertEquals("1980-05-01", day(resume.get("birthday")));
        assertEquals("110105198005011235", resume.getString("idnumber"));
        assertEquals("本科学士", resume.getString("ftdegree"));
        assertEquals("赵六", resume.getString("sname"));
        assertEquals(2, resume.getDynamicObjectCollection("workentryentity").size());
        assertEquals(2, resume.getDynamicObjectCollection("learnentryentity").size());
        assertEquals(1, resume.getDynamicObjectCollection("familyentryentity").size());
        assertEquals("某中学", resume.getDynamicObjectCollection("familyentryentity").get(0).getString("familyworkunitposition"));
        assertEquals(1, resume.getDynamicObjectCollection("resumeadminorg").size());
    }

    @Test
    void aResumeSavedFromItsPageKeepsTheUsersEditThroughTheInitTask() throws Exception {
        Store.get().loadSeed("{\"cadm_resume\": [{\"id\": 500, \"employee\": 1, \"usersaved\": false}]}");
        StandInView view = openResume(500L, OperationStatus.EDIT);
        view.getModel().setValue("formername", "张仨");
        // Saving from the page marks the resume user-saved, so the later init task keeps the
        // edited former name.
        view.invokeOperation("save");
        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject resume = Store.get().load("cadm_resume", 500L);
        assertTrue(resume.getBoolean("usersaved"));
        assertEquals("张仨", resume.getString("formername"));
    }

    @Test
    void managerLenTaskTotalsManagementPostYears() throws Exception {
        // Adds a non-primary relation on position 200 for employee 1. Its count from its start day
        // runs to now, not to its end date.
        Store.get().loadSeed("{\"hrpi_empposorgrel\": [{\"employee\": 1, \"position\": 200, \"isprimary\": false,"
            + " \"startdate\": \"2014-01-01\", \"enddate\": \"2016-01-01\"}]}");
        new CadreResumeManagerLenTask().execute(RequestContext.get(), new HashMap<>());
        // Whole days come from millisecond difference divided by 86400000, then divided by 365 to
        // one decimal, half up, matching how the stored value is rounded.
        long days = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd").parse("2014-01-01").getTime()) / 86400000L;
        BigDecimal expected = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 1, java.math.RoundingMode.HALF_UP);
        DynamicObject resume = Store.get().load("cadm_resume", 500L);
        assertEquals(expected, resume.getBigDecimal("manpostservicelen").setScale(1, java.math.RoundingMode.HALF_UP));
        // The task writes modifier id 0, not the logged-in user 10. Resume 501 gets no manager
        // post length.
        assertEquals(0L, resume.getLong("modifier.id"));
        assertNull(Store.get().load("cadm_resume", 501L).get("manpostservicelen"));
    }
}
