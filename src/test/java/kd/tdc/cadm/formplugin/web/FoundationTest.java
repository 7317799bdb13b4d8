/*
 * The foundation's jobs, each opened through the stand-in host as the example does: the exam
 * result plan, the audit item and exam item lists, the reason dialogs, the appointment view, the
 * cadre app parameters and the common list filter.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

/**
 * Covers the cadre foundation forms by opening each one through StandInView and asserting on what
 * the page ends up holding: its page cache, frozen columns, list rows, messages, control state,
 * model values or visibility. setUp clears the shared Store, logs in user 10 in org 1, and
 * attaches an Opener plugin to a blank form, so the dialog tests can capture what a child form
 * returns when it closes. Tests that need data load a JSON seed into the Store before opening the
 * form. Each dialog test follows the same order: show the dialog through the opener, set
 * textedittitle, then run the closing operation or click.
 */
class FoundationTest {

    /** An opener that shows a dialog with a close callback and keeps what comes back. */
    static final class Opener extends AbstractFormPlugin {
        /**
         * Close events are appended in the order they arrive, and tests read index 0. Each test
         * therefore shows at most one dialog through the fresh Opener that setUp builds.
         */
        final List<ClosedCallBackEvent> closed = new ArrayList<>();

        /**
         * Makes this plugin the close-callback target under actionId, so the child's return data
         * comes back through closedCallBack tagged with that id. The returned view is whatever the
         * host recorded as last shown, so it is read right after showForm.
         */
        StandInView show(String formId, String actionId, Map<String, Object> params) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            parameter.setCustomParams(params);
            parameter.setCloseCallBack(new CloseCallBack(this, actionId));
            getView().showForm(parameter);
            // The cast holds only because setUp gives the opener a StandInView as its view.
            return ((StandInView) getView()).lastShown();
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Keeping the raw event lets tests check both getActionId and getReturnData on it.
            closed.add(e);
        }
    }

    private Opener opener;

    @BeforeEach
    void setUp() {
        // Clearing the Store first stops seeds from earlier tests from leaking into this one. User
        // 10 is the id that the permission seed in the list-filter test grants.
        Store.get().clear();
        RequestContext.login(10L, 1L);
        StandInView view = StandInView.openForm("test_opener");
        opener = new Opener();
        // The plugin needs its view for getView inside show, and it must also sit in the view's
        // plugin list for the view to deliver closedCallBack to it, so both steps are needed.
        opener.setView(view);
        view.plugins().add(opener);
    }

    @Test
    void examResultPlanStopsAutoAddRowAfterBind() {
        StandInView view = StandInView.openBill("cadm_examresultplan", null);
        // The page cache holds the text "false" under this key once the bill has bound its data,
        // not a Boolean.
        assertEquals("false", view.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
    }

    @Test
    void auditItemListFreezesColumnsUpToName() {
        StandInView view = StandInView.openForm("cadm_audititem_list");
        // Four columns are expected: the first two fixed and the last two not.
        assertEquals(List.of(true, true, false, false),
            view.columns().stream().map(IListColumn::isFixed).collect(Collectors.toList()));
    }

    @Test
    void examItemListLoadsAndDoesNothing() {
        // One exam item row is seeded, so the list must show exactly that row and raise no
        // message.
        Store.get().loadSeed("{\"cadm_examitem\": [{\"id\": 1, \"number\": \"E1\", \"name\": \"品德\"}]}");
        StandInView view = StandInView.openForm("cadm_examitem_list");
        assertTrue(view.isOpened());
        assertEquals(1, view.listRows().size());
        assertTrue(view.messages().isEmpty());
    }

    @Test
    void rejectDialogReturnsReasonToOpener() {
        // An empty params map is enough here. The reject dialog returns a map holding only
        // textedittitle.
        StandInView dialog = opener.show("cadm_reject", "reject", Map.of());
        dialog.getModel().setValue("textedittitle", "材料不全");
        dialog.invokeOperation("reject");
        assertTrue(dialog.isClosed());
        assertEquals("reject", opener.closed.get(0).getActionId());
        assertEquals(Map.of("textedittitle", "材料不全"), opener.closed.get(0).getReturnData());
    }

    @Test
    void withdrawDialogReturnsReasonToOpener() {
        StandInView dialog = opener.show("cadm_withdraw", "withdraw", Map.of());
        dialog.getModel().setValue("textedittitle", "撤回");
        // A save on the withdraw dialog leaves it open and returns nothing. Only the withdraw
        // operation hands the reason back.
        dialog.invokeOperation("save");
        assertFalse(dialog.isClosed());
        dialog.invokeOperation("withdraw");
        assertEquals("withdraw", opener.closed.get(0).getActionId());
        assertEquals(Map.of("textedittitle", "撤回"), opener.closed.get(0).getReturnData());
    }

    @Test
    void unSubmitBrewDialogReturnsBareReason() {
        StandInView dialog = opener.show("cadm_unsubmitbrew", "unsubmit", Map.of());
        dialog.getModel().setValue("textedittitle", "暂缓");
        dialog.click("btnok");
        assertEquals("unsubmit", opener.closed.get(0).getActionId());
        // Unlike the reject and withdraw dialogs, this one returns the bare reason string rather
        // than a map.
        assertEquals("暂缓", opener.closed.get(0).getReturnData());
    }

    @Test
    void terminateDialogPrefillsAndReturnsReason() {
        // The customReason param prefills textedittitle. The returned map uses the key
        // terminatereason, not textedittitle.
        StandInView dialog = opener.show("cadm_termination", "cadm_termination", Map.of("customReason", "调动"));
        assertEquals("调动", dialog.getModel().getValue("textedittitle"));
        dialog.invokeOperation("donothing_termination");
        assertEquals("cadm_termination", opener.closed.get(0).getActionId());
        assertEquals(Map.of("terminatereason", "调动"), opener.closed.get(0).getReturnData());
    }

    @Test
    void appointmentViewCollapsesOrExpandsByIsOpen() {
        // The three cases are true, false and no param at all. The collapse state must mirror
        // isOpen, and with no param assertEquals(null, …) requires the state to stay unset.
        for (Boolean isOpen : new Boolean[]{true, false, null}) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cadm_nominatebill_layout");
            if (isOpen != null) {
                parameter.setCustomParam("isOpen", isOpen);
            }
            StandInView view = StandInView.open(parameter);
            for (String key : new String[]{"appointdismissflex", "attachmentpanel", "flexpositionbrew"}) {
                assertEquals(isOpen, ((Container) view.getControl(key)).state().get("collapse"));
            }
        }
    }

    @Test
    void cadreAppParamFollowsOpenCadmAndTenure() {
        // Org 2 sits under root org 1, and the app 2001 is numbered hbss. No bos_appparam row
        // exists yet, so isopencadm is unset for this first open.
        Store.get().loadSeed("{\"bos_org\": [{\"id\": 1, \"name\": \"root\"}, {\"id\": 2, \"parent\": 1}],"
            + "\"bos_devportal_bizapp\": [{\"id\": 2001, \"number\": \"hbss\"}]}");
        StandInView off = StandInView.openForm("cadm_appparam");
        // With the parameter unset, flexpanelap is shown, istenure is disabled and
        // createtenureflex is hidden.
        assertEquals(true, off.visible("flexpanelap"));
        assertEquals(false, off.enabled("istenure"));
        assertEquals(false, off.visible("createtenureflex"));

        // The order matters: iscreatetenure is set first, then turning istenure on shows
        // expiretenureflex and resets iscreatetenure to false.
        off.getModel().setValue("iscreatetenure", true);
        off.getModel().setValue("istenure", true);
        assertEquals(true, off.visible("expiretenureflex"));
        assertEquals(false, off.getModel().getValue("iscreatetenure"));

        // The parameter row names app 2001 by its id as text, under org 1, with isopencadm set to
        // "1".
        Store.get().loadSeed("{\"bos_appparam\": [{\"appid\": \"2001\", \"viewtype\": \"15\", \"org\": 1,"
            + " \"name\": \"isopencadm\", \"value\": \"1\"}]}");
        StandInView on = StandInView.openForm("cadm_appparam");
        assertEquals(false, on.visible("flexpanelap"));
        // Once the parameter is on, the istenure enabled state is never written, so it reads null
        // rather than true or false.
        assertNull(on.enabled("istenure"));
    }

    @Test
    void commonListFilterComparesHistoryFieldsOnBoid() {
        // Bill 7 stores adminorg 300, which is the version row whose boid is 30. The permission
        // row lets user 10 see the bill.
        Store.get().loadSeed("{\"cadm_nominatebill\": [{\"id\": 7, \"billno\": \"N1\", \"adminorg\": 300}],"
            + "\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_nominatebill\", \"permitem\": \"47150e89000000ac\"}],"
            + "\"haos_adminorghr\": [{\"id\": 300, \"boid\": 30, \"name\": \"财务部\"}]}");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cadm_nominatebill");
        // The filter uses the boid 30, not the stored id 300, and the second filter narrows the
        // result by bill number.
        parameter.getListFilterParameter().setFilter(new QFilter("adminorg.id", "=", 30L));
        parameter.getListFilterParameter().setFilter(new QFilter("billno", "=", "N1"));
        StandInView view = StandInView.open(parameter);
        assertEquals(List.of(7L), view.listRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));

        ListShowParameter other = new ListShowParameter();
        other.setFormId("bos_list");
        other.setBillFormId("cadm_nominatebill");
        // Filtering on the stored row id 300 finds nothing, which shows that the adminorg id
        // comparison is made on boid.
        other.getListFilterParameter().setFilter(new QFilter("adminorg.id", "=", 300L));
        StandInView plain = StandInView.open(other);
        assertTrue(plain.listRows().isEmpty());
    }
}
