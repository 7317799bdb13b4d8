/*
 * The qualification-review area's jobs, each opened through the stand-in host as the example does:
 * the review bill page and its open guard, the review worklist with its batch reject, and the audit
 * scheme whose items lookup and entry rows stay in step.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.IListColumn;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * All tests share the Store singleton, so setUp empties and reseeds it before each test, and no
 * test sees rows written by another.
 */
class AuditTest {

    @BeforeEach
    void setUp() {
        Store.get().clear();
        // Every test here acts as user 10, the handler the seed below gives bills to.
        RequestContext.login(10L, 1L);
        // Gives user 10 a permission row on cadm_appointaudit; the permitem value is used as it
        // stands.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_appointaudit\", \"permitem\": \"47150e89000000ac\"}]}");
        // The three audit items carry require values "1", "2" and "3". The scheme tests later
        // check whether a row takes its item's value or keeps its own.
        Store.get().loadSeed("{\"cadm_audititem\": [{\"id\": 1, \"number\": \"A1\", \"name\": \"学历\", \"require\": \"1\"},"
            + "{\"id\": 2, \"number\": \"A2\", \"name\": \"年龄\", \"require\": \"2\"},"
            + "{\"id\": 3, \"number\": \"A3\", \"name\": \"任职年限\", \"require\": \"3\"}],"
            // user 10 handles review bills 1 (to review), 2 (completed) and 4 (to review); bill 3 is not
            // triggered, bill 5 belongs to a nomination waiting for appointment, bill 6 to an abandoned
            // activity, bill 7 is handled by user 11
            + "\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"zs\"}, {\"id\": 11, \"name\": \"李四\", \"number\": \"ls\"}],"
            + "\"hrpi_employee\": [{\"id\": 500, \"name\": \"赵六\", \"empnumber\": \"E500\"}],"
            + "\"cadm_activityins\": [{\"id\": 700, \"handlers\": [10, 11], \"isabandon\": \"0\"},"
            + " {\"id\": 701, \"handlers\": [10], \"isabandon\": \"1\"}, {\"id\": 702, \"handlers\": [11], \"isabandon\": \"0\"}],"
            + "\"cadm_nominatebill\": [{\"id\": 600, \"billno\": \"NB-1\", \"employee\": 500, \"appointstatus\": \"1\"},"
            + " {\"id\": 601, \"billno\": \"NB-2\", \"employee\": 500, \"appointstatus\": \"0\"}],"
            + "\"cadm_appointaudit\": ["
            + bill(1, "1", 600, 700, "2026-01-01 09:00:00") + "," + bill(2, "2", 600, 700, "2026-01-03 09:00:00") + ","
            + bill(3, "0", 600, 700, "2026-01-04 09:00:00") + "," + bill(4, "1", 600, 700, "2026-01-02 09:00:00") + ","
            + bill(5, "1", 601, 700, "2026-01-05 09:00:00") + "," + bill(6, "1", 600, 701, "2026-01-06 09:00:00") + ","
            + bill(7, "1", 600, 702, "2026-01-07 09:00:00") + "]}");
        Store.get().clearChanges();
    }

    /**
     * Builds one cadm_appointaudit row as JSON, always on employee 500, with billno "ZG-" plus the
     * id; for example, bill(3, …) gives ZG-3.
     */
    private static String bill(long id, String status, long nominate, long activity, String createTime) {
        return "{\"id\": " + id + ", \"billno\": \"ZG-" + id + "\", \"employee\": 500, \"nominatebill\": " + nominate
            + ", \"appoauditstatus\": \"" + status + "\", \"activityins\": " + activity + ", \"createtime\": \"" + createTime + "\"}";
    }

    /**
     * Returns the primary keys in displayed order, so an assertion on it checks the list's sorting
     * as well as its filter.
     */
    private static List<Object> pks(StandInView list) {
        return list.listRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void auditBillOpensOnlyForHandlersOfTriggeredBills() {
        // Bill 1 has status "1" and activity 700, whose handlers include user 10, so it opens. Its
        // caption is the fixed prefix plus the name of employee 500.
        StandInView view = StandInView.openBill("cadm_appointaudit", 1L);
        assertTrue(view.isOpened());
        assertEquals("资格审查-赵六", view.caption());

        // A link passes the key as the string custom param formPkId. Bill 3 has status "0", so the
        // open guard refuses it with the expired-link message.
        BillShowParameter byLink = new BillShowParameter();
        byLink.setFormId("cadm_appointaudit");
        byLink.setCustomParam("formPkId", "3");
        StandInView untriggered = StandInView.open(byLink);
        assertFalse(untriggered.isOpened());
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), untriggered.messages());
        // A key with no bill at all, 999, gets the same message as an untriggered bill.
        byLink.setCustomParam("formPkId", "999");
        assertEquals(List.of("error: 当前单据状态已发生变更，您的访问链接已失效。"), StandInView.open(byLink).messages());

        // Statuses "1" and "2" open (bill 2 opens in the next test), while "0" and, as this change
        // shows, "3" do not.
        Store.get().row("cadm_appointaudit", 1L).set("appoauditstatus", "3");
        assertFalse(StandInView.openBill("cadm_appointaudit", 1L).isOpened());

        // Activity 702 lists only user 11, so user 10 gets the permission message, not the
        // expired-link one.
        StandInView stranger = StandInView.openBill("cadm_appointaudit", 7L);
        assertFalse(stranger.isOpened());
        assertEquals(List.of("error: 你没有当前单据的处理权限，请联系管理员。"), stranger.messages());
    }

    @Test
    void auditBillShowsPanelsAndIsViewOnlyOnceConsented() {
        StandInView view = StandInView.openBill("cadm_appointaudit", 1L);
        // Three child forms are checked in order. The third is opened on nomination 600, the
        // bill's nominatebill, and the head shows that nomination's billno.
        assertEquals(List.of("cadm_headbillinfo", "cadm_appointbaseinfo", "cadm_nominatebill_layout"),
            view.shownForms().stream().map(StandInView::getFormId).collect(Collectors.toList()));
        Map<String, Object> head = view.shownForms().get(0).getFormShowParameter().getCustomParams();
        assertEquals("NB-1", head.get("billno"));
        assertEquals("待审查", head.get("statusname"));
        assertEquals(600L, view.shownForms().get(2).<BillShowParameter>getFormShowParameter().getPkId());
        assertEquals(OperationStatus.EDIT, view.getStatus());

        // consent moves bill 1 from status "1" to "2" and switches the page that is already open
        // to VIEW.
        view.invokeOperation("consent");
        assertEquals("2", Store.get().load("cadm_appointaudit", 1L).getString("appoauditstatus"));
        assertEquals(OperationStatus.VIEW, view.getStatus());
        // A bill already at "2" opens in VIEW from the start.
        assertEquals(OperationStatus.VIEW, StandInView.openBill("cadm_appointaudit", 2L).getStatus());
    }

    @Test
    void auditListShowsTheUsersTriggeredBillsByStatusThenNewest() {
        StandInView list = StandInView.openForm("cadm_appointaudit_list");
        // Worked filter: bill 3 (status "0"), bill 5 (nomination 601, appointstatus "0"), bill 6
        // (abandoned activity 701) and bill 7 (user 11 only) drop out. The two status "1" bills
        // come first, with bill 4 ahead of bill 1 because its createtime is later, and then bill 2
        // at "2".
        assertEquals(List.of(4L, 1L, 2L), pks(list));
        // Checks only that an employee.empnumber column is present.
        assertTrue(list.columns().stream().map(IListColumn::getListFieldKey).anyMatch("employee.empnumber"::equals));
    }

    @Test
    void auditListBatchRejectAllPassAsksReasonAndRejects() {
        StandInView list = StandInView.openForm("cadm_appointaudit_list");
        // Both bills are at "1", so every row passes. The reject-reason form opens directly and no
        // confirm sheet is shown.
        list.select(1L, 4L);
        list.invokeOperation("reject");
        StandInView reason = list.lastShown();
        assertEquals("cadm_reject", reason.getFormId());
        // Running reject on the reason form sets both bills back to "0", which drops them from the
        // list and leaves only bill 2.
        reason.getModel().setValue("textedittitle", "学历不符");
        reason.invokeOperation("reject");
        assertEquals("0", Store.get().load("cadm_appointaudit", 1L).getString("appoauditstatus"));
        assertEquals("0", Store.get().load("cadm_appointaudit", 4L).getString("appoauditstatus"));
        assertEquals(List.of(2L), pks(list));
    }

    @Test
    void auditListBatchRejectSomeFailConfirmsWithSheetThenRejectsPassingRows() {
        StandInView list = StandInView.openForm("cadm_appointaudit_list");
        // Bill 1 passes and bill 2 fails, which is the some-fail case: a confirm page reporting
        // one row that does not fit.
        list.select(1L, 2L);
        list.invokeOperation("reject");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_sigreasonconfirm", confirm.getFormId());
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitnumlbl"));
        // exportdata is a Base64-serialized list with one sheet row per selected bill in selection
        // order; isoperable separates passing rows from failing ones.
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(confirm.getFormShowParameter().getCustomParam("exportdata"));
        assertEquals(List.of("是", "否"), sheet.stream().map(r -> r.get("isoperable")).collect(Collectors.toList()));
        assertEquals(List.of("E500", "已完成", "操作失败。仅可操作审查状态为“待审查”的数据。"),
            List.of(sheet.get(1).get("number"), sheet.get(1).get("actstatus"), sheet.get(1).get("cannotoperatereason")));
        Map<String, Object> data = new HashMap<>();
        data.put("iscofirm", true);
        data.put("details", "学历不符");
        // Confirming removes the cached failing key 2 from the selection, so reject runs only on
        // bill 1, with details as its reason.
        list.closeChild(data);
        assertEquals("0", Store.get().load("cadm_appointaudit", 1L).getString("appoauditstatus"));
        assertEquals("2", Store.get().load("cadm_appointaudit", 2L).getString("appoauditstatus"));
        // Bill 1 has left the list, so bill 4 now comes before bill 2.
        assertEquals(List.of(4L, 2L), pks(list));

        // With only the failing bill selected this is the all-fail case, so only the validation
        // message appears, as an error.
        list.select(2L);
        list.invokeOperation("reject");
        assertEquals("error: 操作失败。仅可操作审查状态为“待审查”的数据。", list.messages().get(list.messages().size() - 1));
    }

    /**
     * Returns each scheme entry row as item id and require; for example, "2:2".
     */
    private static List<String> rows(StandInView view) {
        return view.getModel().getEntryEntity("audititementry").stream()
            .map(r -> r.getLong("audititem.id") + ":" + r.getString("require")).collect(Collectors.toList());
    }

    /**
     * Returns the ids held in the audititems multi-select, read through each element's
     * fbasedataid, in stored order.
     */
    private static List<Long> items(StandInView view) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("audititems").stream()
            .map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    @Test
    void schemeNewOpensItemsLookupAndPickRebuildsRows() {
        // Scheme 50's row for item 1 has require "3", which differs from the item's own "1".
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 50, \"name\": \"处级\", \"audititems\": [1],"
            + " \"audititementry\": [{\"audititem\": 1, \"require\": \"3\"}]}]}");
        StandInView view = StandInView.openBill("cadm_auditscheme", 50L);
        // The toolbar's new button opens a lookup listing all three audit items.
        view.itemClick("advcontoolbarap", "new");
        StandInView lookup = view.lastShown();
        assertEquals(3, lookup.listRows().size());
        lookup.select(2L, 1L);
        lookup.returnDataToParent(lookup.getSelectedRows());
        lookup.close();
        // Rows are rebuilt in pick order. Item 2 is new and takes its own require "2", while item
        // 1 keeps "3" from its existing row rather than its item's "1".
        assertEquals(List.of("2:2", "1:3"), rows(view));
        // The multi-select follows the rows, in the same order.
        assertEquals(List.of(2L, 1L), items(view));
    }

    @Test
    void schemeRowsFillItemsAfterBindAndDeleteEntry() {
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 51, \"name\": \"科级\","
            + " \"audititementry\": [{\"audititem\": 1, \"require\": \"1\"}, {\"audititem\": 3, \"require\": \"2\"}]}]}");
        // Scheme 51 has rows but no audititems. Binding fills the field from the rows (1, 3)
        // without marking the model changed.
        StandInView view = StandInView.openBill("cadm_auditscheme", 51L);
        assertEquals(List.of(1L, 3L), items(view));
        assertFalse(view.getModel().getDataChanged());

        view.getModel().setEntryCurrentRowIndex("audititementry", 0);
        // Deleting row 0 removes item 1 from the field, and the second delete empties it.
        view.invokeOperation("deleteentry");
        assertEquals(List.of(3L), items(view));
        view.invokeOperation("deleteentry");
        assertEquals(List.of(), items(view));
    }

    @Test
    void schemeClosesWithoutAskingWhenOnlyItemsChanged() {
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 52, \"name\": \"厅级\"}]}");
        StandInView view = StandInView.openBill("cadm_auditscheme", 52L);
        // Only audititems changes here, so closing asks nothing and leaves no message.
        view.getModel().setValue("audititems", new Object[]{2L});
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.messages().isEmpty());
    }
}
