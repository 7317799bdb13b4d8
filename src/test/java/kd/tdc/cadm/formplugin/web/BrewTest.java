/*
 * The deliberation (brew) area's jobs, each opened through the stand-in host as the example does:
 * the brew bill page (caption, target, holders, candidates, echelon and talent pool, conclusions,
 * comparison, current posts, match detail, save and submit, revocation) and the brew bill list
 * (person columns, batch revocation and delete).
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.stub.Store;
import kd.bos.stub.StandInView;

class BrewTest {

    @BeforeEach
    void setUp() throws IOException {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        try (InputStream in = BrewTest.class.getResourceAsStream("/brew-seed.json")) {
            Store.get().loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        StringBuilder holders = new StringBuilder("{\"hrpi_employee\": [");
        StringBuilder rels = new StringBuilder("\"hrpi_empposorgrel\": [");
        for (int i = 0; i < 12; i++) {
            holders.append(i == 0 ? "" : ",").append("{\"id\": ").append(520 + i).append(", \"name\": \"H").append(i)
                .append("\", \"age\": 30}");
            rels.append(i == 0 ? "" : ",").append("{\"employee\": ").append(520 + i)
                .append(", \"position\": 300, \"isprimary\": \"1\", \"startdate\": \"2019-01-01\"}");
        }
        int year = LocalDate.now().getYear();
        Store.get().loadSeed(holders + "], " + rels + "], \"hrpi_perfresult\": ["
            + "{\"employee\": 501, \"year\": \"" + (year - 1) + "-01-01\", \"period\": \"Y\", \"createtime\": \"2020-01-01\","
            + " \"assessleveltext\": \"A\"},"
            + "{\"employee\": 501, \"year\": \"" + (year - 3) + "-01-01\", \"period\": \"Y\", \"createtime\": \"2020-01-01\","
            + " \"assessleveltext\": \"B\"}]}");
        Store.get().clearChanges();
    }

    private static List<String> cards(StandInView view) {
        return view.getModel().getEntryEntity("candidateentry").stream()
            .map(r -> r.getDynamicObject("candcardemployee").getString("name") + ":" + r.getString("isbrewpass"))
            .collect(Collectors.toList());
    }

    private static String text(StandInView view, String key) {
        Control control = view.getControl(key);
        return (String) control.state().get("text");
    }

    private static String card(StandInView view, int row, String field) {
        Object value = view.getModel().getValue(field, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : (String) value;
    }

    private static List<String> names(StandInView view, String entry, String employeeField, String flagField) {
        return view.getModel().getEntryEntity(entry).stream()
            .map(r -> r.getDynamicObject(employeeField).getString("name") + ":" + r.getString(flagField))
            .collect(Collectors.toList());
    }

    @Test
    void captionNamesPositionOrJobAndEditFillsEmptyBrewDate() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals("酝酿动议-研发总监", view.caption());
        assertEquals(LocalDate.now(), LocalDate.ofInstant(((java.util.Date) view.getModel().getValue("brewdate")).toInstant(),
            java.time.ZoneId.systemDefault()));
        assertEquals("酝酿动议-技术管理", StandInView.openBill("cadm_brewbill", 1001L).caption());
        StandInView created = StandInView.openBill("cadm_brewbill", null);
        assertEquals("新增酝酿动议", created.caption());
        assertNull(created.getModel().getValue("brewdate"));
        assertEquals(Boolean.TRUE, created.visible("flexbillblank"));
    }

    @Test
    void targetLookupNeedsOrgAndFillsBillFromPositionThenJob() {
        StandInView view = StandInView.openBill("cadm_brewbill", null);
        assertNull(view.f7("brewposition"));
        assertEquals("error: 请填写“创建组织”。", view.messages().get(0));
        view.getModel().setValue("org", 1L);
        StandInView lookup = view.f7("brewposition");
        assertEquals(List.of(300L, 302L), lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        view.getModel().setValue("brewposition", 300L);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("adminorg")).getLong("id"));
        assertEquals(200L, ((DynamicObject) view.getModel().getValue("company")).getLong("id"));
        assertEquals("研发中心", view.getModel().getValue("adminorgname"));
        assertEquals("技术带头", view.getModel().getValue("orientation"));
        assertEquals("本科", view.getModel().getValue("diplomareqname"));
        assertEquals("岗位要求", text(view, "reqtab"));
        assertEquals("共12条", text(view, "totalnum"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
        assertEquals(List.of("钱四:0", "赵三:0"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
        assertEquals(List.of("王二:0"), names(view, "talpentity", "talpemployee", "talpisadded"));
        assertEquals(Boolean.TRUE, view.visible("flexbillcontent"));

        view.getModel().setValue("brewjob", 400L);
        assertNull(view.getModel().getValue("brewposition"));
        assertEquals("技术管理", view.getModel().getValue("positionname"));
        assertEquals("职位要求", text(view, "reqtab"));
        assertEquals(Boolean.FALSE, view.visible("adminorgname"));
        assertEquals(0, view.getModel().getEntryRowCount("echelonentity"));
    }

    @Test
    void holdersPageTenAtATime() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals("共12条", text(view, "totalnum"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
        assertEquals(2, view.getModel().getValue("totalpage"));
        assertEquals(Boolean.FALSE, view.enabled("prepage"));
        assertEquals(Boolean.TRUE, view.enabled("nextpage"));
        assertEquals(Boolean.TRUE, view.visible("pagingflex"));

        view.click("nextpage");
        assertEquals(2, view.getModel().getValue("currentpage"));
        assertEquals(2, view.getModel().getEntryRowCount("pospersonentry"));
        assertEquals(Boolean.TRUE, view.enabled("prepage"));
        assertEquals(Boolean.FALSE, view.enabled("nextpage"));
        view.click("nextpage");
        assertEquals(2, view.getModel().getValue("currentpage"));

        view.getModel().setValue("currentpage", 7);
        assertEquals(2, view.getModel().getValue("currentpage"));
        view.click("prepage");
        assertEquals(1, view.getModel().getValue("currentpage"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
    }

    @Test
    void addCandidatesByLookupBuildsCardsAgainstTheSelection() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(List.of("张一:1"), cards(view));
        assertEquals("10", card(view, 0, "candcardservicelen"));
        assertEquals("3.5", card(view, 0, "candcardentservicelen"));
        assertEquals("A/-/B", card(view, 0, "candcardkpi"));
        assertEquals("高潜", card(view, 0, "cardcanlabel"));
        assertEquals("L3.G2", card(view, 0, "candcardjoblevel"));

        view.itemClick("advcontoolbarap", "btnaddcandidate");
        StandInView lookup = view.lastShown();
        assertEquals("hrpi_employee", lookup.getBillFormId());
        lookup.returnDataToParent(List.of(501L, 502L));
        lookup.close();
        assertEquals(List.of("张一:1", "王二:null"), cards(view));
        assertEquals("工程师", card(view, 0, "candcardposition"));
        assertEquals("某公司", card(view, 0, "candcardcompany"));
        assertEquals("全职", card(view, 0, "candcardlaborreltype"));
        assertEquals("2", card(view, 0, "candcardposnum"));
        assertEquals("1", card(view, 0, "candcardmanageposnum"));
        assertEquals("0", card(view, 0, "candcardismanagepos"));
        assertEquals("技术管理", card(view, 1, "candcardjob"));
        assertEquals("1", card(view, 1, "candcardismanagepos"));
        assertEquals(List.of("2", "1", "0", "1"), List.of(text(view, "lblcandidatenum"), text(view, "lblpassnum"),
            text(view, "lblnotpassnum"), text(view, "lblconclusionnum")));
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));

        view.itemClick("advcontoolbarap", "btnaddtalent");
        view.lastShown().returnDataToParent(List.of(502L));
        view.lastShown().close();
        assertEquals(List.of("王二:null"), cards(view));
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));
    }

    @Test
    void echelonAndTalentPoolRowsAddCandidatesOnce() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.getModel().setEntryCurrentRowIndex("echelonentity", 1);
        view.invokeOperation("echelonadd");
        assertEquals(List.of("张一:1", "赵三:null"), cards(view));
        assertEquals(List.of("钱四:0", "赵三:1"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
        view.invokeOperation("echelonadd");
        assertEquals(2, view.getModel().getEntryRowCount("candidateentry"));
        assertEquals("【研发总监梯队 · 1-2年可就绪 · 培养3年】", card(view, 1, "cardcanecheloninfo"));

        view.getModel().setEntryCurrentRowIndex("talpentity", 0);
        view.invokeOperation("talpadd");
        assertEquals(List.of("张一:1", "赵三:null", "王二:null"), cards(view));
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));
    }

    @Test
    void echelonAndTalentPoolTabsFollowTheParameters() {
        Store.get().query("bos_appparam", null, null).stream()
            .filter(p -> "isechelon".equals(p.getString("name")) || "talentpool".equals(p.getString("name")))
            .forEach(p -> Store.get().delete("bos_appparam", p.getPkValue()));
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(Boolean.FALSE, view.visible("echelonap"));
        assertEquals(Boolean.FALSE, view.visible("talentpoolap"));
        assertEquals(0, view.getModel().getEntryRowCount("echelonentity"));
        assertEquals(0, view.getModel().getEntryRowCount("talpentity"));
    }

    @Test
    void echelonNeedsPermittedKeyPositionAndReadyParameter() {
        Store.get().query("perm_userpermission", null, null)
            .forEach(p -> Store.get().delete("perm_userpermission", p.getPkValue()));
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(0, view.getModel().getEntryRowCount("echelonentity"));
        assertEquals(Boolean.TRUE, view.visible("flexechelonblank"));
        assertEquals(0, view.getModel().getEntryRowCount("talpentity"));

        Store.get().loadSeed("{\"bos_user\": [{\"id\": 12, \"issuperuser\": true}]}");
        RequestContext.login(12L, 1L);
        view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(List.of("钱四:0", "赵三:0", "张一:1"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
    }
}
