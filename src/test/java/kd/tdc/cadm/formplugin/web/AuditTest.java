/*
 * The qualification-review area's jobs, each opened through the stand-in host as the example does:
 * the review bill page and its open guard, the review worklist with its batch reject, and the audit
 * scheme whose items lookup and entry rows stay in step.
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

class AuditTest {

    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        Store.get().loadSeed("{\"cadm_audititem\": [{\"id\": 1, \"number\": \"A1\", \"name\": \"学历\", \"require\": \"1\"},"
            + "{\"id\": 2, \"number\": \"A2\", \"name\": \"年龄\", \"require\": \"2\"},"
            + "{\"id\": 3, \"number\": \"A3\", \"name\": \"任职年限\", \"require\": \"3\"}]}");
    }

    private static List<String> rows(StandInView view) {
        return view.getModel().getEntryEntity("audititementry").stream()
            .map(r -> r.getLong("audititem.id") + ":" + r.getString("require")).collect(Collectors.toList());
    }

    private static List<Long> items(StandInView view) {
        DynamicObjectCollection items = view.getModel().getDataEntity().getDynamicObjectCollection("audititems");
        return items.stream().map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    @Test
    void schemeNewOpensItemsLookupAndPickRebuildsRows() {
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 50, \"name\": \"处级\", \"audititems\": [1],"
            + " \"audititementry\": [{\"audititem\": 1, \"require\": \"3\"}]}]}");
        StandInView view = StandInView.openBill("cadm_auditscheme", 50L);
        view.itemClick("advcontoolbarap", "new");
        StandInView lookup = view.lastShown();
        assertEquals(3, lookup.listRows().size());
        lookup.select(2L, 1L);
        lookup.returnDataToParent(lookup.getSelectedRows());
        lookup.close();
        assertEquals(List.of("2:2", "1:3"), rows(view));
        assertEquals(List.of(2L, 1L), items(view));
    }

    @Test
    void schemeRowsFillItemsAfterBindAndDeleteEntry() {
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 51, \"name\": \"科级\","
            + " \"audititementry\": [{\"audititem\": 1, \"require\": \"1\"}, {\"audititem\": 3, \"require\": \"2\"}]}]}");
        StandInView view = StandInView.openBill("cadm_auditscheme", 51L);
        assertEquals(List.of(1L, 3L), items(view));
        assertFalse(view.getModel().getDataChanged());

        view.getModel().setEntryCurrentRowIndex("audititementry", 0);
        view.invokeOperation("deleteentry");
        assertEquals(List.of(3L), items(view));
        view.invokeOperation("deleteentry");
        assertEquals(List.of(), items(view));
    }

    @Test
    void schemeClosesWithoutAskingWhenOnlyItemsChanged() {
        Store.get().loadSeed("{\"cadm_auditscheme\": [{\"id\": 52, \"name\": \"厅级\"}]}");
        StandInView view = StandInView.openBill("cadm_auditscheme", 52L);
        view.getModel().setValue("audititems", new Object[]{2L});
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.messages().isEmpty());
    }
}
