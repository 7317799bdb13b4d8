/*
 * The dismissal's jobs, each run through the stand-in host: the dismissal bill (captions, new
 * bill, layout, employee, dismissal tenure and dates, save permission, unsubmit, terminate, close)
 * and the dismissal list (rows, filters, new bills, batch unsubmit, dismission icon).
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;

class DismissTest {

    /**
     * Appoint-type group id that the seed gives to type 2 only; the list's appoint-type lookup
     * filter is asserted to compare against exactly this value, and type 3 (group 9) never appears
     * in the bill's lookup.
     */
    private static final long DISMISS_GROUP = 1472620455524432896L;

    /**
     * Each test starts from an emptied Store and user 10 logged in, so rows, permissions and
     * recorded changes from one test cannot leak into the next.
     */
    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        // This grants user 10 one permission item on cadm_dismissbill, and the next seed adds a
        // different item on the same entity; with these rows the save test expects a quick
        // dismissal (type 1) to be refused while a normal one (type 0) saves.
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_dismissbill\", \"permitem\": \"47150e89000000ac\"}]}");
        // Employee 500 is in service and has one primary position relation (800) and one tenure
        // (900); employee 501 is seeded as not in service. Bills 610, 611, 613 and 614 have
        // applykind 2, while 612 has applykind 1 and is left out of the dismissal list.
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 10, \"name\": \"张三\", \"number\": \"zs\"}],"
            + "\"hrpi_employee\": [{\"id\": 500, \"name\": \"赵六\", \"empnumber\": \"E500\"},"
            + "{\"id\": 501, \"name\": \"钱七\", \"empnumber\": \"E501\"}],"
            + "\"hrpi_empentrel\": [{\"employee\": 500, \"isinservice\": true}, {\"employee\": 501, \"isinservice\": false}],"
            + "\"haos_adminorghr\": [{\"id\": 31, \"name\": \"某公司\"}, {\"id\": 32, \"name\": \"人事部\", \"belongcompany\": 31}],"
            + "\"hbpm_positionhr\": [{\"id\": 301, \"name\": \"人事经理\", \"boid\": 301, \"adminorg\": 32}],"
            + "\"hbjm_jobhr\": [{\"id\": 400, \"name\": \"会计\", \"boid\": 400}],"
            + "\"hbss_appointtype\": [{\"id\": 2, \"name\": \"免职\", \"group\": " + DISMISS_GROUP + "},"
            + "{\"id\": 3, \"name\": \"新任命\", \"group\": 9}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 800, \"employee\": 500, \"position\": 301, \"job\": 400, \"adminorg\": 32,"
            + " \"company\": 31, \"postype\": 90, \"isprimary\": true, \"isdeleted\": false}],"
            + "\"cadm_tenure\": [{\"id\": 900, \"employee\": 500, \"empposorgrel\": 800, \"tenurestatus\": \"2\", \"org\": 32,"
            + " \"planstartdate\": \"2025-01-01\", \"planenddate\": \"2027-12-31\"}],"
            + "\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_dismissbill\", \"permitem\": \"2KZS13/GDPV4\"},"
            + "{\"user\": 10, \"entity\": \"cadm_tenure\", \"permitem\": \"47150e89000000ac\"}],"
            + "\"cadm_nominatebill\": [" + bill(610, "DB-1", 500, "0", "1", "2", "A") + "," + bill(611, "DB-2", 500, "1", "2", "2", "B")
            + "," + bill(612, "NB-1", 500, "0", "1", "1", "A") + "," + bill(613, "DB-3", 501, "1", "2", "2", "C") + ","
            + bill(614, "DB-4", 500, "3", "2", "2", "C") + "]}");
        // Forgets the writes made by seeding, so the save test's count of exactly one change
        // covers only its own save.
        Store.get().clearChanges();
    }

    /**
     * Arguments map in order to id, billno, employee, appointstatus, nominatestatus, applykind and
     * billstatus; applytype, org 32 and creator 10 are fixed. The day of month is a literal 0
     * followed by id % 10 + 1, so 611 gets day 02 and 614 gets day 05, giving each row a distinct
     * creation time.
     */
    private static String bill(long id, String no, long emp, String appoint, String nominate, String kind, String billStatus) {
        return "{\"id\": " + id + ", \"billno\": \"" + no + "\", \"employee\": " + emp + ", \"appointstatus\": \"" + appoint
            + "\", \"nominatestatus\": \"" + nominate + "\", \"applytype\": \"0\", \"applykind\": \"" + kind
            + "\", \"billstatus\": \"" + billStatus + "\", \"org\": 32, \"creator\": 10, \"createtime\": \"2026-02-0"
            + (id % 10 + 1) + " 09:00:00\"}";
    }

    /**
     * Opens an unsaved bill in ADDNEW status; applyType "0" and "1" select the two bill kinds
     * whose captions and layouts the tests compare.
     */
    private static StandInView openNew(String applyType) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_dismissbill");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setCustomParam("applytype", applyType);
        return StandInView.open(parameter);
    }

    /**
     * Normalises a model value, whether a reference or a raw id, to a long via
     * DynamicObject.longOf, so assertions can compare plain ids.
     */
    private static long id(Object value) {
        return DynamicObject.longOf(value);
    }

    /**
     * A null date stays null so assertNull still works; any other value must be a java.util.Date,
     * such as the java.sql.Date values set below.
     */
    private static String day(Object date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Reads the persisted row rather than the view model, so assertions see what an operation
     * actually wrote; dismissal bills are stored in cadm_nominatebill.
     */
    private static String stored(long id, String field) {
        return Store.get().load("cadm_nominatebill", id).getString(field);
    }

    @Test
    void openSetsCaptionAndViewByPk() {
        assertEquals("新增免职申请", openNew("0").caption());
        assertEquals("免职申请-赵六", StandInView.openBill("cadm_dismissbill", 610L).caption());
        BillShowParameter byPk = new BillShowParameter();
        byPk.setFormId("cadm_dismissbill");
        byPk.setCustomParam("formPkId", "611");
        byPk.setCustomParam("applytype", "1");
        StandInView view = StandInView.open(byPk);
        assertEquals("快速免职-赵六", view.caption());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(false, view.visible("bar_save"));
    }

    @Test
    void newBillTakesTypeAndStatuses() {
        StandInView view = openNew("1");
        assertEquals("新增快速免职", view.caption());
        assertEquals("1", view.getModel().getValue("applytype"));
        assertEquals(true, view.visible("lblquickdismiss"));
        assertEquals("1", view.getModel().getValue("nominatestatus"));
        assertEquals("0", view.getModel().getValue("appointstatus"));
        assertEquals("2", view.getModel().getValue("applykind"));
        assertEquals(true, view.visible("bar_submit"));
        assertEquals(false, view.visible("bar_del"));
        assertEquals(false, view.getModel().getDataChanged());
    }

    @Test
    void layoutShowsHeaderCopiesCardStatusAndButtons() {
        StandInView running = StandInView.openBill("cadm_dismissbill", 611L);
        assertEquals(true, running.visible("headflexview"));
        assertEquals(false, running.visible("flexeditinfo"));
        assertEquals("DB-2", running.getModel().getValue("billnocopy"));
        assertEquals("人事部", running.getModel().getValue("orgcopy"));
        assertEquals("张三 zs", running.getModel().getValue("creatorcopy"));
        assertEquals("personinfocardview", running.lastShown().getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(true, running.visible("underway"));
        assertEquals(List.of(false, false, true, true, false, true), List.of("bar_save", "bar_submit", "bar_unsubmit",
            "bar_terminate", "bar_del", "bar_viewflowchart").stream().map(running::visible).collect(Collectors.toList()));
        StandInView ended = StandInView.openBill("cadm_dismissbill", 614L);
        assertEquals(true, ended.visible("terminationideaflex"));
        assertEquals(true, ended.visible("invalid"));
        StandInView waiting = StandInView.openBill("cadm_dismissbill", 610L);
        assertEquals(true, waiting.visible("flexeditinfo"));
        assertEquals(true, waiting.visible("bar_del"));
    }

    @Test
    void employeeChangeFillsHistoryAndClearsDismissal() {
        // dposition is set before the employee, so the test can observe that changing the employee
        // clears it.
        StandInView view = openNew("0");
        view.getModel().setValue("dposition", 301L);
        view.getModel().setValue("employee", 500L);
        // History fields come from primary relation 800: adminorg 32, position 301, job 400, and
        // company 31, which is adminorg 32's belongcompany.
        assertEquals(31L, id(view.getModel().getValue("bcompanyhis")));
        assertEquals(32L, id(view.getModel().getValue("badminorghis")));
        assertEquals(301L, id(view.getModel().getValue("bpositionhis")));
        assertEquals(400L, id(view.getModel().getValue("bjobhis")));
        assertNull(view.getModel().getValue("dposition"));
        assertEquals(true, view.visible("personinfocardedit"));
        assertEquals("personinfocardedit", view.lastShown().getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void dismissalTenureAndDatesAndAppointTypeLookup() {
        StandInView view = openNew("0");
        view.getModel().setValue("employee", 500L);
        // Clicking djob returns no lookup result and instead opens a tenure selection window,
        // which lastShown then exposes.
        assertNull(view.f7("djob", "click"));
        StandInView window = view.lastShown();
        ((EntryGrid) window.getControl("entryentity")).selectRows(0);
        window.invokeOperation("donothing_selecttenure");
        assertEquals(301L, id(view.getModel().getValue("dposition")));
        assertEquals("人事经理", view.getModel().getValue("dismissposition"));
        assertNull(view.getModel().getValue("disprimary"));
        assertEquals("2027-12-31", day(view.getModel().getValue("appointenddate")));
        // A start date later than the current end date clears that end date, and the start date
        // becomes the minimum the end-date control allows.
        view.getModel().setValue("appointstartdate", java.sql.Date.valueOf("2028-01-01"));
        assertNull(view.getModel().getValue("appointenddate"));
        assertEquals("2028-01-01", day(view.getControl("appointenddate").state().get("minDate")));
        // Only appoint type 2 is offered, because type 3 belongs to another group.
        assertEquals(List.of(2L), view.f7("appointtype").listRows().stream().map(r -> id(r.getPkValue()))
            .collect(Collectors.toList()));
    }

    @Test
    void saveNeedsTheItemOfItsTypeAndClosingSkipsSystemFields() {
        StandInView quick = openNew("1");
        quick.getModel().setValue("employee", 500L);
        quick.invokeOperation("save");
        // The denial is read from the most recent message, since earlier messages may also be
        // present.
        assertEquals("error: 你没有新增权限，请联系管理员。", quick.messages().get(quick.messages().size() - 1));
        StandInView normal = openNew("0");
        normal.getModel().setValue("employee", 500L);
        normal.invokeOperation("save");
        // Exactly one change since setUp cleared the seed's writes, so the normal save was the
        // only write.
        assertEquals(1, Store.get().changes().size());
        StandInView stored = StandInView.openBill("cadm_dismissbill", 610L);
        stored.getModel().setValue("appointstartdate", java.sql.Date.valueOf("2026-05-01"));
        // The test checks that closing still completes after a field on a stored bill has been
        // changed.
        stored.close();
        assertTrue(stored.isClosed());
    }

    @Test
    void unsubmitAndTerminateOnBillRefresh() {
        StandInView view = StandInView.openBill("cadm_dismissbill", 611L);
        // Unsubmit waits for confirmation; only after Yes does 611 return to appointstatus 0 and
        // the view refresh.
        view.invokeOperation("unsubmit");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("0", stored(611, "appointstatus"));
        assertTrue(view.actions().contains("refresh"));
        StandInView other = StandInView.openBill("cadm_dismissbill", 613L);
        // Terminate opens a dialog whose text becomes the stored terminationidea, and the bill
        // moves to status 3, the same status as 614's ended layout.
        other.invokeOperation("terminate");
        StandInView dialog = other.lastShown();
        dialog.getModel().setValue("textedittitle", "退休");
        dialog.invokeOperation("donothing_termination");
        assertEquals("3", stored(613, "appointstatus"));
        assertEquals("退休", stored(613, "terminationidea"));
    }

    @Test
    void listShowsDismissalsFiltersAndRunsBatchOperations() {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("cadm_dismissbill_list");
        parameter.setBillFormId("cadm_dismissbill");
        // dataSource and empName pre-fill the second filter column with the name and limit rows to
        // employee 500's dismissal bills, which excludes 612 (applykind 1) and 613 (another
        // employee).
        parameter.setCustomParams(Map.of("dataSource", "withdrawDepartMsg", "empName", "赵六"));
        StandInView list = StandInView.open(parameter);
        assertEquals(java.util.Arrays.asList(null, "赵六", null, null), list.filterColumns().stream()
            .map(kd.bos.filter.FilterColumn::getDefaultValue).collect(Collectors.toList()));
        assertEquals(List.of(610L, 611L, 614L), list.listRows().stream()
            .map(r -> id(r.getPkValue())).sorted().collect(Collectors.toList()));
        // Clearing the name filter brings in 613, whose employee is the one seeded as not in
        // service; its row carries dimissionicon 1.
        list.filterBy("employee.name", null);
        assertEquals("1", list.listRows().stream().filter(r -> id(r.getPkValue()) == 613L).findFirst().get()
            .get("dimissionicon"));
        // The appoint-type lookup and the appoint-type name filter column each carry one custom
        // filter tied to the dismissal group.
        assertEquals("group.id = " + DISMISS_GROUP, list.filterF7("appointtype.id").getCustomQFilters().get(0).toString());
        assertEquals(1, list.filterColumn("appointtype.name").getCustomQFilters().size());
        list.invokeOperation("quickdismiss");
        assertEquals("新增快速免职", list.lastShown().caption());
        list.invokeOperation("newdismiss");
        assertEquals("新增免职申请", list.lastShown().caption());
        // Both selected bills have appointstatus 1, yet after the batch confirm (closed with
        // iscofirm true) only 611 returns to 0 and 613 keeps 1, so the batch does not treat every
        // selected row alike.
        list.select(611, 613);
        list.invokeOperation("unsubmit");
        assertEquals("tdcs_batchconfirm", list.lastShown().getFormId());
        list.closeChild(Map.of("iscofirm", true));
        assertEquals("0", stored(611, "appointstatus"));
        assertEquals("1", stored(613, "appointstatus"));
    }
}
