/*
 * The issue area's jobs and the shared bill page, each opened through the stand-in host as the
 * example does: the issue bill page (open guard, defaults, layout, notice), the issue worklist with
 * batch issue and batch reject, the bill header, the person card and the resume popup.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * Covers the appointment issue forms by opening each one through StandInView and asserting on the
 * outcome: messages, captions, model values, child forms, list rows, dialogs and Store rows. setUp
 * reseeds one fixed world: users 10 and 11, nomination bills 200 and 201, activities 400 (handlers
 * 10 and 11) and 401 (handler 11 only), and issue rows 500–505 with mixed statuses. openIssue
 * opens one issue bill in EDIT and openList adds a view permission before opening the worklist.
 * Batch tests select rows, invoke the operation, read the last shown child and then call
 * closeChild with the data that child would return, and that call runs the follow-up work.
 */
class IssueTest {

    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        // Issue rows 500–503 and 505 point at bill 200, and 504 points at bill 201. Row 500 has
        // issuestatus "1" and 501 has "2". Row 502 has "0", and 503 is the only row on activity
        // 401.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"zs\"}, {\"id\": 11, \"name\": \"李四\", \"number\": \"ls\"}],"
            + "\"haos_adminorghr\": [{\"id\": 1, \"name\": \"集团\"}],"
            + "\"hbss_appointtype\": [{\"id\": 300, \"name\": \"任命\"}],"
            + "\"hrpi_employee\": [{\"id\": 100, \"name\": \"王五\", \"empnumber\": \"E100\"},"
            + " {\"id\": 101, \"name\": \"赵六\", \"empnumber\": \"E101\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 200, \"billno\": \"N200\", \"appointstatus\": \"1\", \"employee\": 100,"
            + " \"appointtype\": {\"$entity\": \"hbss_appointtype\", \"id\": 300}, \"org\": 1},"
            + " {\"id\": 201, \"billno\": \"N201\", \"appointstatus\": \"0\", \"employee\": 101}],"
            + "\"cadm_activityins\": [{\"id\": 400, \"handlers\": [10, 11], \"isabandon\": \"0\"}, {\"id\": 401, \"handlers\": [11], \"isabandon\": \"0\"}],"
            + "\"cadm_appointissue\": ["
            + " {\"id\": 500, \"billno\": \"I500\", \"employee\": 100, \"nominatebill\": 200, \"issuestatus\": \"1\", \"activityins\": 400, \"createtime\": \"2026-01-01\"},"
            + " {\"id\": 501, \"billno\": \"I501\", \"employee\": 100, \"nominatebill\": 200, \"issuestatus\": \"2\", \"activityins\": 400, \"createtime\": \"2026-02-01\"},"
            + " {\"id\": 502, \"billno\": \"I502\", \"employee\": 100, \"nominatebill\": 200, \"issuestatus\": \"0\", \"activityins\": 400, \"createtime\": \"2026-03-01\"},"
            + " {\"id\": 503, \"billno\": \"I503\", \"employee\": 100, \"nominatebill\": 200, \"issuestatus\": \"1\", \"activityins\": 401, \"createtime\": \"2026-03-01\"},"
            + " {\"id\": 504, \"billno\": \"I504\", \"employee\": 101, \"nominatebill\": 201, \"issuestatus\": \"1\", \"activityins\": 400, \"createtime\": \"2026-03-01\"},"
            + " {\"id\": 505, \"billno\": \"I505\", \"employee\": 100, \"nominatebill\": 200, \"issuestatus\": \"1\", \"activityins\": 400, \"createtime\": \"2026-04-01\"}]}");
    }

    /**
     * Always asks for EDIT, though the form may switch itself to VIEW. When formPkId is given, it
     * decides which row loads: opening pk 503 with formPkId 500 loads row 500.
     */
    private static StandInView openIssue(Object pk, Object formPkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_appointissue");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        if (formPkId != null) {
            parameter.setCustomParam("formPkId", formPkId);
        }
        return StandInView.open(parameter);
    }

    /** The issue list, for user 10 who may view the issue bills in every org. */
    private static StandInView openList() {
        // The permission row is added on every call, so each test that uses the list starts with
        // it present.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_appointissue\", \"permitem\": \"47150e89000000ac\"}]}");
        return StandInView.openForm("cadm_appointissue_list");
    }

    @Test
    void issueBillOpensOnlyForHandlersOfTriggeredBills() {
        StandInView untriggered = openIssue(502L, null);
        // Row 502 has issuestatus "0", so the open is refused with the stale-link error. A pk that
        // does not exist (999) gets the same message.
        assertFalse(untriggered.isOpened());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), untriggered.messages());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), openIssue(999L, null).messages());

        // User 11 is a handler on activity 401, so row 503 opens for user 11. For user 10, who is
        // not a handler there, it gives the no-permission error.
        RequestContext.login(11L, 1L);
        assertTrue(openIssue(503L, null).isOpened());
        RequestContext.login(10L, 1L);
        StandInView notHandler = openIssue(503L, null);
        assertEquals(List.of("error: 你没有当前单据的处理权限，请联系管理员。"), notHandler.messages());

        // formPkId 500 replaces pk 503, and user 10 handles activity 400, so the bill opens with a
        // caption built from the employee's name.
        StandInView byFormPkId = openIssue(503L, 500L);
        assertTrue(byFormPkId.isOpened());
        assertEquals("签发-王五", byFormPkId.caption());
        assertEquals(500L, byFormPkId.getModel().getDataEntity().getPkValue());
    }

    @Test
    void pendingIssueBillGetsDefaultsWithoutBeingDirty() {
        // Row 500 is pending, so the handler, result, type and time defaults are filled in, yet
        // getDataChanged stays false. The defaults must not mark the page dirty.
        StandInView view = openIssue(500L, null);
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("issuehandler")).getPkValue());
        assertEquals("1", view.getModel().getValue("issueresult"));
        assertEquals("1", view.getModel().getValue("issuetype"));
        assertNotNull(view.getModel().getValue("issuetime"));
        assertFalse(view.getModel().getDataChanged());

        // Row 501 is already issued, so none of the defaults is applied.
        StandInView issued = openIssue(501L, null);
        assertNull(issued.getModel().getValue("issuehandler"));
    }

    @Test
    void issueBillLayoutShowsHeaderCardAndAppointViewOnce() {
        // The code rule has prefix QF, length 4 and serial 6. The next number 7, left-padded to
        // four digits, gives the QF0007 checked below.
        Store.get().loadSeed("{\"bos_coderule\": [{\"entity\": \"cadm_appointissue\", \"prefix\": \"QF\", \"length\": 4, \"serial\": 6}]}");
        StandInView view = openIssue(500L, null);
        List<String> shown = view.shownForms().stream().map(StandInView::getFormId).collect(Collectors.toList());
        // The child forms must appear in this order: bill header, person card, then the
        // appointment view.
        assertEquals(List.of("cadm_headbillinfo", "cadm_appointbaseinfo", "cadm_nominatebill_layout"), shown);
        StandInView head = view.shownForms().get(0);
        assertEquals("N200", head.getModel().getValue("billno"));
        assertEquals("任命", head.getModel().getValue("appointtype"));
        assertEquals("集团", head.getModel().getValue("orgname"));
        assertEquals("待签发", head.getModel().getValue("underway"));
        assertEquals(true, head.visible("underway"));
        assertEquals("张三 zs", head.getModel().getValue("handler"));
        // The employee id reaches the person card as the string "100", not as a number.
        assertEquals("100", view.shownForms().get(1).getFormShowParameter().getCustomParam("employee"));
        StandInView appoint = view.shownForms().get(2);
        assertEquals(200L, appoint.getModel().getDataEntity().getPkValue());
        assertEquals(false, appoint.visible("recommendedsourceflex"));
        assertEquals(false, appoint.visible("attachmentpanel"));
        assertEquals("QF0007", view.getModel().getValue("issuebatchnum"));
        assertFalse(view.getModel().getDataChanged());

        // A refresh must add exactly one more child form to the three shown at open, and the page
        // stays in EDIT.
        view.invokeOperation("refresh");
        assertEquals(4, view.shownForms().size());
        assertEquals(OperationStatus.EDIT, view.getStatus());
        // Row 501 is already issued, so it opens in VIEW even though openIssue asks for EDIT.
        assertEquals(OperationStatus.VIEW, openIssue(501L, null).getStatus());
    }

    @Test
    void issueNoticeLooksUpEnabledTemplatesAndPrints() {
        // Template 61 is enabled on form meta 1, 62 is disabled, and 63 belongs to the other form.
        // The lookup must return 61 alone.
        Store.get().loadSeed("{\"bos_formmeta\": [{\"id\": 1, \"number\": \"cadm_appointissue\"}, {\"id\": 2, \"number\": \"cadm_nominatebill\"}],"
            + "\"bos_printtpl\": [{\"id\": 61, \"name\": \"签发通知\", \"formid\": 1, \"enable\": \"1\"},"
            + " {\"id\": 62, \"name\": \"停用\", \"formid\": 1, \"enable\": \"0\"}, {\"id\": 63, \"name\": \"其他\", \"formid\": 2, \"enable\": \"1\"}]}");
        StandInView view = openIssue(500L, null);
        StandInView lookup = view.f7("appnoticedoc");
        assertEquals(List.of(61L), lookup.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        view.click("previewfile");
        // Previewing before any template is chosen only shows a tip and opens nothing.
        assertEquals("tip: 请选择“签发通知文件”。", view.messages().get(0));

        view.getModel().setValue("appnoticedoc", 61L);
        view.click("previewfile");
        StandInView preview = view.lastShown();
        assertEquals("bos_printpreview", preview.getFormId());
        String src = preview.getFormShowParameter().getCustomParam("src");
        assertTrue(src.contains("/api/print/download.do?taskId="), src);
        // Takes everything after "attachId=" (nine characters) to the end, so this only works
        // while attachId is the last parameter in src.
        String attachId = src.substring(src.indexOf("attachId=") + 9);
        DynamicObject attach = Store.get().load("bos_printattach", Long.valueOf(attachId));
        assertEquals("pdf", attach.getString("filetype"));
        // The attachment records what was printed as entity id, template id and the bill pks in
        // brackets.
        assertEquals("cadm_appointissue:61:[500]", attach.getString("printed"));

        view.click("downloadfile");
        assertTrue(view.actions().stream().anyMatch(a -> a.startsWith("download ") && a.contains("download.do?taskId=")));

        // Consent stores issuestatus "2" together with the chosen template, and turns the page to
        // VIEW.
        view.invokeOperation("consent");
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals("2", Store.get().load("cadm_appointissue", 500L).getString("issuestatus"));
        assertEquals(61L, Store.get().load("cadm_appointissue", 500L).getLong("appnoticedoc.id"));
    }

    @Test
    void issueWorklistShowsTheUsersPendingBillsInOrder() {
        StandInView list = openList();
        // The expected order puts pending rows newest first (505 from April, 500 from January),
        // then the issued row 501. Rows 502 (status 0), 503 (activity 401, without user 10) and
        // 504 (bill 201) are not listed.
        assertEquals(List.of(505L, 500L, 501L),
            list.listRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The handler column joins the names of every handler on activity 400 with a comma.
        assertEquals("张三,李四", list.listRows().get(0).get("handler"));
        assertTrue(list.columns().stream().anyMatch(c -> "employee.empnumber".equals(c.getListFieldKey())));

        // Reseeding activity 400 as abandoned empties the list after a refresh, because every
        // listed row sits on activity 400.
        Store.get().loadSeed("{\"cadm_activityins\": [{\"id\": 400, \"handlers\": [10, 11], \"isabandon\": \"1\"}]}");
        list.refresh();
        assertTrue(list.listRows().isEmpty());
    }

    @Test
    void batchIssueChecksStatusThenOpensDialogAndRunsBatchConsent() {
        StandInView list = openList();
        // Row 501 is not pending, so the batch is refused before any dialog opens. The attempt is
        // still written to the operation log exactly once.
        list.select(500L, 501L);
        list.invokeOperation("batchsubmit");
        assertEquals("error: 操作失败。仅可操作签发状态为“待签发”的数据。", list.messages().get(0));
        assertTrue(list.shownForms().isEmpty());
        assertEquals(1, Store.get().query("bos_operationlog", new QFilter[]{new QFilter("operation", "=", "batchsubmit")}, null).size());

        // Serial 1 at length 3 makes the next batch number QF002, which is passed to the dialog as
        // a custom param.
        Store.get().loadSeed("{\"bos_coderule\": [{\"entity\": \"cadm_appointissue\", \"prefix\": \"QF\", \"length\": 3, \"serial\": 1}]}");
        list.select(500L, 505L);
        list.invokeOperation("batchsubmit");
        StandInView dialog = list.lastShown();
        assertEquals("cadm_batchissuedlg", dialog.getFormId());
        assertEquals("QF002", dialog.getFormShowParameter().getCustomParam("issuebatchnum"));
        Map<String, Object> data = new HashMap<>();
        data.put("issuebatchnum", "QF002");
        data.put("issueresult", "2");
        // closeChild hands this map back as the dialog's result. That triggers the
        // listbatchconsent operation, which writes status, batch number, result, handler and time
        // onto each selected row.
        list.closeChild(data);
        assertTrue(list.actions().contains("operation listbatchconsent"));
        DynamicObject issued = Store.get().load("cadm_appointissue", 505L);
        assertEquals("2", issued.getString("issuestatus"));
        assertEquals("QF002", issued.getString("issuebatchnum"));
        assertEquals("2", issued.getString("issueresult"));
        assertEquals(10L, issued.getLong("issuehandler.id"));
        assertNotNull(issued.getDate("issuetime"));
    }

    @Test
    void batchRejectAllPassOpensReasonDialogAndRejects() {
        StandInView list = openList();
        list.select(500L, 505L);
        // Both selected rows are pending, so the reason dialog opens directly with no confirmation
        // sheet. Submitting it sets both rows to "0" and refreshes the list exactly once.
        list.invokeOperation("reject");
        StandInView reason = list.lastShown();
        assertEquals("cadm_reject", reason.getFormId());
        reason.getModel().setValue("textedittitle", "材料不全");
        reason.invokeOperation("reject");
        assertEquals("0", Store.get().load("cadm_appointissue", 500L).getString("issuestatus"));
        assertEquals("0", Store.get().load("cadm_appointissue", 505L).getString("issuestatus"));
        assertEquals(1, list.refreshes());
    }

    @Test
    void batchRejectSomeFailConfirmsWithSheetAndRejectsThePassingRows() {
        StandInView list = openList();
        // Row 501 fails the pending check, so a confirmation sheet opens instead. Its labels
        // report 3 selected and 2 that fit.
        list.select(500L, 501L, 505L);
        list.invokeOperation("reject");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_sigreasonconfirm", confirm.getFormId());
        assertEquals("共选中数据：3", confirm.getFormShowParameter().getCustomParam("allnumlbl"));
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("fitnumlbl"));
        // The exportdata param carries the sheet rows as a Base64 serialized list, in selection
        // order. The failing row also shows its issue and appointment status names.
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(List.of("是", "否", "是"), sheet.stream().map(r -> r.get("isoperable")).collect(Collectors.toList()));
        assertEquals("已签发", sheet.get(1).get("actstatus"));
        assertEquals("任免中", sheet.get(1).get("nominatebill.appointstatus"));
        Map<String, Object> data = new HashMap<>();
        // The key is spelled iscofirm because that is the key the confirmation result is read by.
        // details carries the reason.
        data.put("iscofirm", true);
        data.put("details", "材料不全");
        list.closeChild(data);
        assertEquals("0", Store.get().load("cadm_appointissue", 500L).getString("issuestatus"));
        // Only the rows that passed are rejected, and 501 keeps status "2".
        assertEquals("2", Store.get().load("cadm_appointissue", 501L).getString("issuestatus"));
        assertEquals("0", Store.get().load("cadm_appointissue", 505L).getString("issuestatus"));

        // When every selected row fails, no sheet opens and only the error message is added.
        list.select(501L);
        list.invokeOperation("reject");
        assertEquals("error: 操作失败。仅可操作签发状态为“待签发”的数据。", list.messages().get(list.messages().size() - 1));
    }

    @Test
    void billHeaderShowsOrHidesEachValue() {
        // billtypename and handler are left out, so the header must hide the first and show "-"
        // for the second.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_headbillinfo");
        parameter.setCustomParam("billno", "N1");
        parameter.setCustomParam("statusname", "已完成");
        parameter.setCustomParam("statustype", "COMPLETED");
        parameter.setCustomParam("handletime", "2026-05-06 07:08:09");
        StandInView head = StandInView.open(parameter);
        assertEquals(true, head.visible("billno"));
        assertEquals(false, head.visible("billtypename"));
        // statustype COMPLETED shows the completed label and hides underway.
        assertEquals(true, head.visible("completed"));
        assertEquals(false, head.visible("underway"));
        assertEquals("-", head.getModel().getValue("handler"));
        // handletime is shortened to the minute: "2026-05-06 07:08:09" becomes "2026-05-06 07:08".
        assertEquals("2026-05-06 07:08", head.getModel().getValue("handletime"));
    }

    @Test
    void personCardShowsTheEmployeeAndOpensResumeWithPermission() {
        // The primary position relation of employee 100 supplies the admin org, the job and
        // superior 101. Job level 7 comes from the job relation, and no company is given.
        Store.get().loadSeed("{\"hrpi_empjobrel\": [{\"employee\": 100, \"joblevel\": 7}],"
            + "\"hbjm_joblevelhr\": [{\"id\": 7, \"name\": \"P7\"}],"
            + "\"haos_adminorghr\": [{\"id\": 20, \"name\": \"财务部\"}],"
            + "\"hbjm_jobhr\": [{\"id\": 30, \"name\": \"会计\"}],"
            + "\"hrpi_empposorgrel\": [{\"employee\": 100, \"isprimary\": true, \"adminorg\": {\"$entity\": \"haos_adminorghr\", \"id\": 20},"
            + " \"job\": {\"$entity\": \"hbjm_jobhr\", \"id\": 30}, \"superior\": {\"$entity\": \"hrpi_employee\", \"id\": 101}}]}");
        StandInView view = openIssue(500L, null);
        StandInView card = view.shownForms().get(1);
        assertEquals("王五", card.getControl("name").state().get("text"));
        assertEquals("P7", card.getControl("joblevel").state().get("text"));
        assertEquals("会计", card.getControl("position").state().get("text"));
        assertEquals("职位", card.getControl("position_icon").state().get("tips"));
        assertEquals("赵六", card.getControl("superiorname").state().get("text"));
        // No company is seeded on the relation, so the company label stays hidden.
        assertEquals(false, card.visible("company"));

        card.click("personresume");
        // Without a permission row, the resume click only raises the error. Once the view
        // permission on cadm_appointissue is seeded, the same click opens the resume with the
        // employee id as a string.
        assertEquals("error: 你没有查询个人履历的权限，请联系管理员。", card.messages().get(0));
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_appointissue\", \"permitem\": \"47150e89000000ac\"}]}");
        card.click("personresume");
        assertEquals("cadm_personresume", card.lastShown().getFormId());
        assertEquals("100", card.lastShown().getFormShowParameter().getCustomParam("employee"));
    }

    @Test
    void personResumeFillsHeaderAndGrids() {
        // This seed overrides employee 100 with a service length of 3.46 and a folk reference. It
        // also adds region, position, entry, family, education and two tenure rows.
        Store.get().loadSeed("{\"hrpi_employee\": [{\"id\": 100, \"name\": \"王五\", \"entservicelen\": 3.46, \"folk\": {\"id\": 70}}],\"hbss_folk\": [{\"id\": 70, \"name\": \"汉族\"}],"
            + "\"hrpi_perregion\": [{\"employee\": 100, \"nativeplace\": \"江苏\", \"politicalstatus\": 80}],\"hbss_politicalstatus\": [{\"id\": 80, \"name\": \"党员\"}],"
            + "\"hrpi_empposorgrel\": [{\"employee\": 100, \"isprimary\": true, \"startdate\": \"2020-01-01\", \"workplacename\": \"南京\","
            + " \"adminorg\": {\"$entity\": \"haos_adminorghr\", \"id\": 20}}],"
            + "\"haos_adminorghr\": [{\"id\": 20, \"name\": \"财务部\"}],"
            + "\"hrpi_empentrel\": [{\"employee\": 100, \"startdate\": \"2019-03-01\"}],"
            + "\"hrpi_familymemb\": [{\"employee\": 100, \"name\": \"王大\", \"mobilephone\": \"13812345678\"}],"
            + "\"hrpi_pereduexp\": [{\"employee\": 100, \"graduateschoolname\": \"南大\"}],"
            + "\"cadm_tenure\": [{\"id\": 900, \"employee\": 100, \"realstartdate\": \"2021-01-01\"}, {\"id\": 901, \"employee\": 100, \"realstartdate\": \"2023-01-01\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_personresume");
        parameter.setCustomParam("employee", "100");
        StandInView resume = StandInView.open(parameter);
        // 3.46 is shown to one decimal as "3.5".
        assertEquals("3.5", resume.getModel().getValue("entservicelen"));
        assertEquals("汉族", resume.getModel().getValue("folk"));
        assertEquals("江苏", resume.getModel().getValue("nativeplace"));
        assertEquals("南京", resume.getModel().getValue("location"));
        assertNotNull(resume.getModel().getValue("firststartdate"));
        assertEquals("财务部", resume.getModel().getEntryEntity("empposorgrelentry").get(0).get("adminorgname"));
        // The mobile number keeps its first three and last four digits and masks the middle four.
        assertEquals("138****5678", resume.getModel().getEntryEntity("familymembentry").get(0).get("mobilephone"));
        assertEquals("南大", resume.getModel().getEntryEntity("pereduexpentry").get(0).get("graduateschoolname"));
        // Tenure rows are listed by realstartdate, newest first: 901 (2023) before 900 (2021).
        assertEquals(List.of(901L, 900L), resume.getModel().getEntryEntity("tenureentry").stream()
            .map(r -> r.getDynamicObject("tenuredata").getPkValue()).collect(Collectors.toList()));
        // firststartdate must be exactly java.util.Date, not a subclass such as java.sql.Date.
        assertEquals(new Date().getClass(), resume.getModel().getValue("firststartdate").getClass());
    }
}
