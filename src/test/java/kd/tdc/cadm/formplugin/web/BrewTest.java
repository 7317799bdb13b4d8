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
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;

/**
 * Each test reseeds the shared Store and acts as user 10 unless it logs in again. Bills 1000 and
 * 1001 and employees 501 and 502 come from the brew-seed.json resource loaded in setUp.
 */
class BrewTest {

    @BeforeEach
    void setUp() throws IOException {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        Store.get().loadSeed("{\"perm_userpermission\": [{\"user\": 10, \"entity\": \"cadm_brewbill\", \"permitem\": \"47150e89000000ac\"}]}");
        // The resource is read whole as UTF-8 text and must be on the test classpath.
        try (InputStream in = BrewTest.class.getResourceAsStream("/brew-seed.json")) {
            Store.get().loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Adds twelve employees, 520 to 531, each with a primary relation on position 300, so that
        // position has more holders than the ten shown on one page.
        StringBuilder holders = new StringBuilder("{\"hrpi_employee\": [");
        StringBuilder rels = new StringBuilder("\"hrpi_empposorgrel\": [");
        for (int i = 0; i < 12; i++) {
            holders.append(i == 0 ? "" : ",").append("{\"id\": ").append(520 + i).append(", \"name\": \"H").append(i)
                .append("\", \"age\": 30}");
            rels.append(i == 0 ? "" : ",").append("{\"employee\": ").append(520 + i)
                .append(", \"position\": 300, \"isprimary\": \"1\", \"startdate\": \"2019-01-01\"}");
        }
        // Years are computed from the current year so the data keeps its meaning: last year's
        // result is A, three years ago is B, and two years ago has none.
        int year = LocalDate.now().getYear();
        Store.get().loadSeed(holders + "], " + rels + "], \"hrpi_perfresult\": ["
            + "{\"employee\": 501, \"year\": \"" + (year - 1) + "-01-01\", \"period\": \"Y\", \"createtime\": \"2020-01-01\","
            + " \"assessleveltext\": \"A\"},"
            + "{\"employee\": 501, \"year\": \"" + (year - 3) + "-01-01\", \"period\": \"Y\", \"createtime\": \"2020-01-01\","
            + " \"assessleveltext\": \"B\"}]}");
        Store.get().clearChanges();
    }

    /**
     * Returns each card as employee name and isbrewpass; "1" is passed, "0" not passed, and an
     * empty string means no conclusion yet.
     */
    private static List<String> cards(StandInView view) {
        return view.getModel().getEntryEntity("candidateentry").stream()
            .map(r -> r.getDynamicObject("candcardemployee").getString("name") + ":" + r.getString("isbrewpass"))
            .collect(Collectors.toList());
    }

    /**
     * Reads the text last pushed to a label control's state.
     */
    private static String text(StandInView view, String key) {
        return (String) view.getControl(key).state().get("text");
    }

    /**
     * Turns a base-data value into its name; any other value is cast to String, so it must be a
     * String or null.
     */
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
        // Opening a saved bill fills an empty brewdate with today, compared as a local date in the
        // system zone.
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals("酝酿动议-研发总监", view.caption());
        assertEquals(LocalDate.now(), LocalDate.ofInstant(((Date) view.getModel().getValue("brewdate")).toInstant(),
            ZoneId.systemDefault()));
        // Bill 1001 has a job instead of a position, so its caption uses the job name.
        assertEquals("酝酿动议-技术管理", StandInView.openBill("cadm_brewbill", 1001L).caption());
        // A null key opens a new bill: the add caption, no brewdate and the blank placeholder flex
        // shown.
        StandInView created = StandInView.openBill("cadm_brewbill", null);
        assertEquals("新增酝酿动议", created.caption());
        assertNull(created.getModel().getValue("brewdate"));
        assertEquals(Boolean.TRUE, created.visible("flexbillblank"));
    }

    @Test
    void targetLookupNeedsOrgAndFillsBillFromPositionThenJob() {
        StandInView view = StandInView.openBill("cadm_brewbill", null);
        // Without a creating org the position lookup does not open, and the missing org is the
        // first message.
        assertNull(view.f7("brewposition"));
        assertEquals("error: 请填写“创建组织”。", view.messages().get(0));
        view.getModel().setValue("org", 1L);
        StandInView lookup = view.f7("brewposition");
        // With org 1 the lookup lists only positions 300 and 302.
        assertEquals(List.of(300L, 302L), lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Position 300 fills org, company, org name, orientation and diploma requirement, labels
        // the tab for position requirements, and loads its holders: 12 in total, 10 on the first
        // page.
        view.getModel().setValue("brewposition", 300L);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("adminorg")).getLong("id"));
        assertEquals(200L, ((DynamicObject) view.getModel().getValue("company")).getLong("id"));
        assertEquals("研发中心", view.getModel().getValue("adminorgname"));
        assertEquals("技术带头", view.getModel().getValue("orientation"));
        assertEquals("本科", view.getModel().getValue("diplomareqname"));
        assertEquals("岗位要求", text(view, "reqtab"));
        assertEquals("共12条", text(view, "totalnum"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
        // Echelon and talent-pool rows for position 300 start with isadded "0".
        assertEquals(List.of("钱四:0", "赵三:0"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
        assertEquals(List.of("王二:0"), names(view, "talpentity", "talpemployee", "talpisadded"));
        assertEquals(Boolean.TRUE, view.visible("flexbillcontent"));

        // Job 400 clears the position and what came from it: admin org, org-name field and echelon
        // rows. Holders drop to 1 and the tab switches to job requirements.
        view.getModel().setValue("brewjob", 400L);
        assertNull(view.getModel().getValue("brewposition"));
        assertEquals("技术管理", view.getModel().getValue("positionname"));
        assertNull(view.getModel().getValue("adminorg"));
        assertEquals("共1条", text(view, "totalnum"));
        assertEquals("职位要求", text(view, "reqtab"));
        assertEquals(Boolean.FALSE, view.visible("adminorgname"));
        assertEquals(0, view.getModel().getEntryRowCount("echelonentity"));
    }

    @Test
    void holdersPageTenAtATime() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals("共12条", text(view, "totalnum"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
        // 12 holders at 10 per page give 2 pages. On page 1, previous is disabled and next is
        // enabled.
        assertEquals(2, view.getModel().getValue("totalpage"));
        assertEquals(Boolean.FALSE, view.enabled("prepage"));
        assertEquals(Boolean.TRUE, view.enabled("nextpage"));
        assertEquals(Boolean.TRUE, view.visible("pagingflex"));

        // Page 2 holds the remaining 2 rows. Next is disabled there, and a further click leaves
        // the page at 2.
        view.click("nextpage");
        assertEquals(2, view.getModel().getValue("currentpage"));
        assertEquals(2, view.getModel().getEntryRowCount("pospersonentry"));
        assertEquals(Boolean.TRUE, view.enabled("prepage"));
        assertEquals(Boolean.FALSE, view.enabled("nextpage"));
        view.click("nextpage");
        assertEquals(2, view.getModel().getValue("currentpage"));

        // A page number beyond the last is pulled back to it, so 7 becomes 2.
        view.getModel().setValue("currentpage", 7);
        assertEquals(2, view.getModel().getValue("currentpage"));
        view.click("prepage");
        assertEquals(1, view.getModel().getValue("currentpage"));
        assertEquals(10, view.getModel().getEntryRowCount("pospersonentry"));
    }

    @Test
    void addCandidatesByLookupBuildsCardsAgainstTheSelection() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        // Bill 1000 starts with one passed card, whose service lengths, KPI, label and job level
        // are filled on opening.
        assertEquals(List.of("张一:1"), cards(view));
        assertEquals("10", card(view, 0, "candcardservicelen"));
        assertEquals("3.5", card(view, 0, "candcardentservicelen"));
        // KPI lists last year, two years ago and three years ago, with "-" for the empty year from
        // setUp, giving A/-/B.
        assertEquals("A/-/B", card(view, 0, "candcardkpi"));
        assertEquals("高潜", card(view, 0, "cardcanlabel"));
        assertEquals("L3.G2", card(view, 0, "candcardjoblevel"));

        // The add-candidate lookup is on hrpi_employee.
        view.itemClick("advcontoolbarap", "btnaddcandidate");
        StandInView lookup = view.lastShown();
        assertEquals("hrpi_employee", lookup.getBillFormId());
        // Cards follow the returned selection: 501's card keeps its conclusion and 502 is appended
        // with none, so no duplicate card appears.
        lookup.returnDataToParent(List.of(501L, 502L));
        lookup.close();
        assertEquals(List.of("张一:1", "王二:"), cards(view));
        // Card 0's post fields are filled: position, company, labour relation type, post counts
        // and manager flag.
        assertEquals("工程师", card(view, 0, "candcardposition"));
        assertEquals("某公司", card(view, 0, "candcardcompany"));
        assertEquals("全职", card(view, 0, "candcardlaborreltype"));
        assertEquals("2", card(view, 0, "candcardposnum"));
        assertEquals("1", card(view, 0, "candcardmanageposnum"));
        assertEquals("0", card(view, 0, "candcardismanagepos"));
        assertEquals("技术管理", card(view, 1, "candcardjob"));
        assertEquals("1", card(view, 1, "candcardismanagepos"));
        // lblconclusionnum counts cards still lacking a conclusion: 2 candidates − 1 passed − 0
        // not passed = 1.
        assertEquals(List.of("2", "1", "0", "1"), List.of(text(view, "lblcandidatenum"), text(view, "lblpassnum"),
            text(view, "lblnotpassnum"), text(view, "lblconclusionnum")));
        // Once 502 is a candidate, its talent-pool row is marked isadded "1".
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));

        // The talent lookup's return is the whole selection. Only 502 comes back, so 501's card is
        // dropped and 502's card stays without a conclusion.
        view.itemClick("advcontoolbarap", "btnaddtalent");
        view.lastShown().returnDataToParent(List.of(502L));
        view.lastShown().close();
        assertEquals(List.of("王二:"), cards(view));
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));
    }

    @Test
    void echelonAndTalentPoolRowsAddCandidatesOnce() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        // echelonadd on echelon row 1 appends a card with no conclusion for that person and marks
        // the row added.
        view.getModel().setEntryCurrentRowIndex("echelonentity", 1);
        view.invokeOperation("echelonadd");
        assertEquals(List.of("张一:1", "赵三:"), cards(view));
        assertEquals(List.of("钱四:0", "赵三:1"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
        // A second echelonadd on the same row adds no card.
        view.invokeOperation("echelonadd");
        assertEquals(2, view.getModel().getEntryRowCount("candidateentry"));
        // The new card carries the echelon info text in brackets.
        assertEquals("【研发总监梯队 · 1-2年可就绪 · 培养3年】", card(view, 1, "cardcanecheloninfo"));

        // talpadd on talent row 0 appends that person's card and marks the row.
        view.getModel().setEntryCurrentRowIndex("talpentity", 0);
        view.invokeOperation("talpadd");
        assertEquals(List.of("张一:1", "赵三:", "王二:"), cards(view));
        assertEquals(List.of("王二:1"), names(view, "talpentity", "talpemployee", "talpisadded"));
    }

    @Test
    void echelonAndTalentPoolTabsFollowTheParameters() {
        // Deleting the isechelon and talentpool app parameters hides both tabs and loads no rows
        // into them.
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
        // With every permission row deleted, user 10 gets no echelon rows, sees the blank echelon
        // flex, and gets no talent-pool rows.
        Store.get().query("perm_userpermission", null, null)
            .forEach(p -> Store.get().delete("perm_userpermission", p.getPkValue()));
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(0, view.getModel().getEntryRowCount("echelonentity"));
        assertEquals(Boolean.TRUE, view.visible("flexechelonblank"));
        assertEquals(0, view.getModel().getEntryRowCount("talpentity"));

        // A super user needs no permission row. The third echelon row's person already has a card,
        // so it is marked "1".
        Store.get().loadSeed("{\"bos_user\": [{\"id\": 12, \"issuperuser\": true}]}");
        RequestContext.login(12L, 1L);
        view = StandInView.openBill("cadm_brewbill", 1000L);
        assertEquals(List.of("钱四:0", "赵三:0", "张一:1"), names(view, "echelonentity", "echelonemployee", "echelonisadded"));
    }

    @Test
    void conclusionsOnCardsAndQuickInputMergeBackByEmployee() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.itemClick("advcontoolbarap", "btnaddcandidate");
        view.lastShown().returnDataToParent(List.of(501L, 502L));
        view.lastShown().close();
        // brewpass on card 1 and brewnopass on card 0 set isbrewpass to "1" and "0".
        view.getModel().setEntryCurrentRowIndex("candidateentry", 1);
        view.invokeOperation("brewpass");
        view.getModel().setEntryCurrentRowIndex("candidateentry", 0);
        view.invokeOperation("brewnopass");
        assertEquals(List.of("张一:0", "王二:1"), cards(view));
        // A not-passed card has no nominate handler.
        assertNull(view.getModel().getValue("nominatehandler", 0));
        assertEquals(List.of("2", "1", "1", "0"), List.of(text(view, "lblcandidatenum"), text(view, "lblpassnum"),
            text(view, "lblnotpassnum"), text(view, "lblconclusionnum")));
        // The bill's brewpassnum counts passed cards, here 1.
        assertEquals(1, view.getModel().getValue("brewpassnum"));

        // Handler 11 is set on the passed card 1, and quick input copies it into its own row 1.
        view.getModel().setValue("nominatehandler", 11L, 1);
        view.itemClick("advcontoolbarap", "quickinputbrew");
        StandInView input = view.lastShown();
        assertEquals("cadm_inputconclusion", input.getFormId());
        // Quick input has one row per card, in card order.
        assertEquals(2, input.getModel().getEntryRowCount("entryentity"));
        assertEquals("李四", ((DynamicObject) input.getModel().getValue("nominatehandler", 1)).getString("name"));
        input.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // On the focused row, "0" clears the handler, and going back to "1" restores 11.
        input.getModel().setValue("isbrewpass", "0", 1);
        assertNull(input.getModel().getValue("nominatehandler", 1));
        input.getModel().setValue("isbrewpass", "1", 1);
        assertEquals(11L, ((DynamicObject) input.getModel().getValue("nominatehandler", 1)).getLong("id"));
        // a change on a row without focus, and a second change away from "1", keep that row's handler
        input.getModel().setEntryCurrentRowIndex("entryentity", 0);
        input.getModel().setValue("isbrewpass", "0", 1);
        input.getModel().setValue("isbrewpass", "", 1);
        assertNull(input.getModel().getValue("nominatehandler", 1));
        // 11 returns after the two changes, so the handler kept for that row was not lost.
        input.getModel().setValue("isbrewpass", "1", 1);
        assertEquals(11L, ((DynamicObject) input.getModel().getValue("nominatehandler", 1)).getLong("id"));
        // Row 0 loses its conclusion and gets a comment. inputok closes the form and merges the
        // rows back into the cards by employee.
        input.getModel().setValue("isbrewpass", "", 0);
        input.getModel().setValue("candbrewcomment", "再议", 0);
        input.invokeOperation("inputok");
        assertTrue(input.isClosed());
        assertEquals(List.of("张一:", "王二:1"), cards(view));
        assertEquals("再议", view.getModel().getValue("candbrewcomment", 0));
        assertEquals(List.of("2", "1", "0", "1"), List.of(text(view, "lblcandidatenum"), text(view, "lblpassnum"),
            text(view, "lblnotpassnum"), text(view, "lblconclusionnum")));
    }

    @Test
    void deleteCandidateAsksFirstAndFreesTheTalentRow() {
        // talpadd adds a second card for the talent-pool person.
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.getModel().setEntryCurrentRowIndex("talpentity", 0);
        view.invokeOperation("talpadd");
        view.getModel().setEntryCurrentRowIndex("candidateentry", 1);
        // deleteentry first asks for confirmation and keeps the card until the answer.
        view.invokeOperation("deleteentry");
        assertEquals(List.of("张一:1", "王二:"), cards(view));
        assertTrue(view.messages().get(view.messages().size() - 1).startsWith("confirm: 操作成功后，已选中的候选人"));
        // Yes removes the card, sets its talent row back to isadded "0" and lowers candidatenum to
        // 1.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("张一:1"), cards(view));
        assertEquals(List.of("王二:0"), names(view, "talpentity", "talpemployee", "talpisadded"));
        assertEquals(1, view.getModel().getValue("candidatenum"));
        view.getModel().setEntryCurrentRowIndex("candidateentry", 0);
        view.invokeOperation("deleteentry");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(), cards(view));
        // Deleting the last card resets all four counters to 0.
        assertEquals(List.of("0", "0", "0", "0"), List.of(text(view, "lblcandidatenum"), text(view, "lblpassnum"),
            text(view, "lblnotpassnum"), text(view, "lblconclusionnum")));
    }

    @Test
    void compareCandidatesBuildsTheComparisonAndFollowsThePicker() {
        // The comparison form gets its data through the custom control's state.
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.itemClick("advcontoolbarap", "candidatecomp");
        StandInView comp = view.lastShown();
        assertEquals("cadm_brewcandidatecomp", comp.getFormId());
        Map<String, Object> data = data(comp);
        // The title under jobName is the bill's position name.
        assertEquals("研发总监", ((Map<?, ?>) data.get("jobName")).get("title"));
        List<Map<String, Object>> candidates = candidates(data);
        assertEquals(1, candidates.size());
        assertEquals("张一", candidates.get(0).get("name"));
        // BigDecimal.equals also compares scale, so workYear must be 10.0 with one decimal, not
        // 10.
        assertEquals(new BigDecimal("10.0"), candidates.get(0).get("workYear"));
        assertEquals(new BigDecimal("3.5"), candidates.get(0).get("companyYear"));
        assertEquals("硕士", ((Map<?, ?>) candidates.get(0).get("education")).get("des"));
        assertEquals("高级工程师", ((Map<?, ?>) candidates.get(0).get("qualification")).get("des"));

        // The control event opens a picker. After it returns 501 and 502, the comparison holds
        // both in that order.
        comp.customEvent("customcontrolap", "addNewCandidate", "{}");
        StandInView picker = comp.lastShown();
        picker.returnDataToParent(List.of(501L, 502L));
        picker.close();
        assertEquals(List.of("张一", "王二"), candidates(data(comp)).stream().map(c -> c.get("name")).collect(Collectors.toList()));

        // Deleting Tnumber E001 leaves only 502 in the Base64 param cache, so that number belongs
        // to 501.
        comp.customEvent("customcontrolap", "delCurrentCandidate", "{\"Tnumber\": \"E001\"}");
        Map<String, Object> cached = SerializationUtils.deSerializeFromBase64(
            comp.getPageCache().get("param"));
        assertEquals(List.of(502L), cached.get("employee"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(StandInView view) {
        return (Map<String, Object>) view.getControl("customcontrolap").state().get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> candidates(Map<String, Object> data) {
        return (List<Map<String, Object>>) data.get("candidateList");
    }

    @Test
    void currentPostsListOrgPositionJobYearsAndManagerFlag() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        ((CardEntry) view.getControl("candidateentry")).hyperLinkClick("candcardposnum", 0);
        StandInView posts = view.lastShown();
        assertEquals("cadm_candidateposition", posts.getFormId());
        List<String> rows = posts.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getDynamicObject("adminorg").getString("name") + "/" + r.getDynamicObject("position").getString("name")
                + "/" + r.getBoolean("ismanage"))
            .collect(Collectors.toList());
        // Each post lists org, position and manager flag; the second post is the managerial one.
        assertEquals(List.of("研发中心/工程师/false", "市场部/市场经理/true"), rows);
        // Service length is computed up to today, so only a lower bound is asserted.
        BigDecimal years = (BigDecimal) posts.getModel().getValue("servicelen", 0);
        assertTrue(years.compareTo(BigDecimal.valueOf(6)) > 0);
    }

    @Test
    void matchDetailShowsOneRowPerItemAndReturnsTheResults() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.getModel().setEntryCurrentRowIndex("candidateentry", 0);
        view.invokeOperation("matchdetail");
        StandInView detail = view.lastShown();
        assertEquals("cadm_brewmatchdetail", detail.getFormId());
        // Six match items, one row each; rows 0 and 1 are diploma and age.
        assertEquals(6, detail.getModel().getEntryRowCount("matchentry"));
        assertEquals("学历", detail.getModel().getValue("matchitem", 0));
        assertEquals("硕士", detail.getModel().getValue("personinfo", 0));
        // positioninfo is compared through String.valueOf, so its type is not fixed by the test.
        assertEquals("本科", String.valueOf(detail.getModel().getValue("positioninfo", 0)));
        assertEquals("45岁以下", String.valueOf(detail.getModel().getValue("positioninfo", 1)));
        assertEquals("酝酿岗位要求", detail.getControl("positioninfo").state().get("caption")
            .toString());
        // btnok writes the first two results back to card 0's diplomaismatch and ageismatch and
        // keeps the detail in the brewmatchdetail page cache.
        detail.getModel().setValue("matchresult", "10", 0);
        detail.getModel().setValue("matchresult", "20", 1);
        detail.click("btnok");
        assertEquals("10", view.getModel().getValue("diplomaismatch", 0));
        assertEquals("20", view.getModel().getValue("ageismatch", 0));
        assertTrue(view.getPageCache().get("brewmatchdetail") != null);
    }

    @Test
    void submitAsksForFutureDateThenSavesEntriesAndMatchResults() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        view.itemClick("advcontoolbarap", "btnaddcandidate");
        view.lastShown().returnDataToParent(List.of(501L, 502L));
        view.lastShown().close();
        // ageismatch is set on card 1, 502, before submitting.
        view.getModel().setValue("ageismatch", "10", 1);
        view.getModel().setValue("brewdate", java.sql.Date.valueOf(LocalDate.now().plusDays(3)));
        // A brew date 3 days ahead makes submit ask first, and the stored status stays "10" until
        // the answer.
        view.invokeOperation("submit");
        assertEquals("confirm: “酝酿动议日期”大于当前日期，请谨慎选择。", view.messages().get(view.messages().size() - 1));
        assertEquals("10", Store.get().row("cadm_brewbill", 1000L).getString("brewstatus"));
        view.answerConfirm(MessageBoxResult.Yes);

        // After Yes the status is "20", entry rows follow card order (501, then 502), 501 keeps
        // handler 11, and brewcandidate holds both.
        DynamicObject stored = Store.get().row("cadm_brewbill", 1000L);
        assertEquals("20", stored.getString("brewstatus"));
        assertEquals(List.of(501L, 502L), stored.getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getLong("candidate.id")).collect(Collectors.toList()));
        assertEquals(11L, stored.getDynamicObjectCollection("entryentity").get(0).getLong("nomhandler.id"));
        assertEquals(2, stored.getDynamicObjectCollection("brewcandidate").size());
        // Six match results are stored for 502, and age carries the "10" set on the card.
        List<DynamicObject> results = Store.get().query("cadm_brewmatchresult",
            new QFilter[]{new QFilter("candemployee", "=", 502L)}, null);
        assertEquals(6, results.size());
        assertEquals("10", results.stream().filter(r -> "age".equals(r.getString("matchitemnumber"))).findFirst().get()
            .getString("matchresult"));
        // One refresh reloads the page; the cards and the match value come back from the store.
        assertEquals(1, view.refreshes());
        assertEquals(List.of("张一:1", "王二:"), cards(view));
        assertEquals("10", view.getModel().getValue("ageismatch", 1));
    }

    @Test
    void positionMatchShowsStoredResultsAndOpensTheDetail() {
        // Stores six results for 501 through the service: diploma "10" and age "20", position 300
        // against person position 301.
        new BrewBillApplicationService().saveBrewMatchData(1000L,
            Map.of(501L, List.of(matchBo("diploma", "10"), matchBo("age", "20"), matchBo("knowledge", null),
                matchBo("skill", null), matchBo("ability", null), matchBo("experience", null))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_positionmatch");
        parameter.setCustomParam("brewbillid", "1000");
        parameter.setCustomParam("employeeid", "501");
        parameter.setCustomParam("candcardposition", "301");
        StandInView match = StandInView.open(parameter);
        // Diploma result "10" shows diplomamatch2 and not diplomamatch1; age "20" shows agematch3.
        assertEquals(Boolean.TRUE, match.visible("diplomamatch2"));
        assertEquals(Boolean.FALSE, match.visible("diplomamatch1"));
        assertEquals(Boolean.TRUE, match.visible("agematch3"));
        // The page caches position 300's org, 100, as adminorgId.
        assertEquals("100", match.getPageCache().get("adminorgId"));
        match.click("matchdetail");
        StandInView detail = match.lastShown();
        assertEquals("cadm_brewmatchdetail", detail.getFormId());
        // Opened from this page, the detail is view-only and shows the stored result.
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
        assertEquals("10", detail.getModel().getValue("matchresult", 0));
    }

    private static BrewMatchBo matchBo(String item, String result) {
        BrewMatchBo bo = new BrewMatchBo();
        bo.setMatchItemNumber(item);
        bo.setMatchResult(result);
        bo.setMatchPositionId(300L);
        bo.setPersonPositionId(301L);
        return bo;
    }

    @Test
    void revokeFromTheBillAsksForAReasonOnlyWhenBrewIsOver() {
        // Bill 1000 is still brewing, so the revocation check refuses with an error.
        StandInView brewing = StandInView.openBill("cadm_brewbill", 1000L);
        brewing.invokeOperation("hasrevocationperm");
        assertEquals("error: 只有“已酝酿”的酝酿动议可以撤销。", brewing.messages().get(brewing.messages().size() - 1));

        // User 11 on the brewed bill 1001 does not get the reason form.
        RequestContext.login(11L, 1L);
        StandInView refused = StandInView.openBill("cadm_brewbill", 1001L);
        refused.invokeOperation("hasrevocationperm");
        assertTrue(refused.shownForms().stream().noneMatch(f -> "cadm_unsubmitbrew".equals(f.getFormId())));

        RequestContext.login(10L, 1L);
        // User 10 gets the reason form; btnok stores the reason and sets the status back to "10".
        StandInView over = StandInView.openBill("cadm_brewbill", 1001L);
        over.invokeOperation("hasrevocationperm");
        StandInView reason = over.lastShown();
        assertEquals("cadm_unsubmitbrew", reason.getFormId());
        reason.getModel().setValue("textedittitle", "岗位调整");
        reason.click("btnok");
        assertEquals("岗位调整", Store.get().row("cadm_brewbill", 1001L).getString("withdrawreason"));
        assertEquals("10", Store.get().row("cadm_brewbill", 1001L).getString("brewstatus"));
    }

    @Test
    void listShowsPersonNamesAndRevokesThePassingRows() {
        // Person columns show names, with several joined by "、".
        StandInView list = StandInView.openForm("cadm_brewbill_list");
        assertEquals("张一", list.cell(0, "brewcandidate.name"));
        assertEquals("张三、李四", list.cell(0, "brewparticipant.name"));
        assertEquals("李四", list.cell(0, "brewfollowupper.name"));
        list.invokeOperation("new");
        assertEquals("新增酝酿动议", list.lastShown().caption());

        // Bill 1000 fails and 1001 passes, the some-fail case: 2 selected, 1 fitting.
        list.select(1000L, 1001L);
        list.invokeOperation("revocation");
        StandInView confirm = list.lastShown();
        assertEquals("共选中数据：2", confirm.getFormShowParameter().getCustomParam("allnumlbl"));
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("fitnumlbl"));
        List<Map<String, Object>> sheet = SerializationUtils.deSerializeFromBase64(
            confirm.getFormShowParameter().getCustomParam("exportdata"));
        // Sheet rows follow selection order, and ismatch marks which bill passed.
        assertEquals(List.of("BREW-001:否", "BREW-002:是"), sheet.stream().map(r -> r.get("billno") + ":" + r.get("ismatch"))
            .collect(Collectors.toList()));
        // Confirming revokes only 1001 with details as the reason and refreshes the list once.
        list.closeChild(new HashMap<>(Map.of("iscofirm", true, "details", "调整")));
        assertEquals("调整", Store.get().row("cadm_brewbill", 1001L).getString("withdrawreason"));
        assertEquals("10", Store.get().row("cadm_brewbill", 1001L).getString("brewstatus"));
        assertEquals(1, list.refreshes());

        // With only a revocable bill selected everything passes, so the reason form opens
        // directly. Closing it with a plain string revokes the bill.
        Store.get().row("cadm_brewbill", 1001L).set("brewstatus", "20");
        list.select(1001L);
        list.invokeOperation("revocation");
        assertEquals("cadm_unsubmitbrew", list.lastShown().getFormId());
        list.closeChild("撤回");
        assertEquals("撤回", Store.get().row("cadm_brewbill", 1001L).getString("withdrawreason"));
        assertEquals("10", Store.get().row("cadm_brewbill", 1001L).getString("brewstatus"));
    }

    @Test
    void listDeleteConfirmsWhenSomeBillsCannotGo() {
        StandInView list = StandInView.openForm("cadm_brewbill_list");
        list.select(1000L, 1001L);
        // The same pair under listdelete gives a tdcs_batchconfirm page with 1 row not fitting;
        // confirming deletes only 1000.
        list.invokeOperation("listdelete");
        StandInView confirm = list.lastShown();
        assertEquals("tdcs_batchconfirm", confirm.getFormId());
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitnumlbl"));
        list.closeChild(new HashMap<>(Map.of("iscofirm", true)));
        assertNull(Store.get().row("cadm_brewbill", 1000L));
        assertTrue(Store.get().row("cadm_brewbill", 1001L) != null);

        // Deleting 1001 alone is the all-fail case: an error, and the row stays.
        list.select(1001L);
        list.invokeOperation("listdelete");
        assertEquals("error: 只有“酝酿中”的酝酿动议可以删除。", list.messages().get(list.messages().size() - 1));
        assertFalse(Store.get().row("cadm_brewbill", 1001L) == null);
    }

    @Test
    void saveOfANewBillStoresItsCardsAndMatchResults() {
        // New bill: org, position 300, one candidate passed, then save.
        StandInView view = StandInView.openBill("cadm_brewbill", null);
        view.getModel().setValue("org", 1L);
        view.getModel().setValue("brewposition", 300L);
        view.itemClick("advcontoolbarap", "btnaddcandidate");
        view.lastShown().returnDataToParent(List.of(502L));
        view.lastShown().close();
        view.getModel().setEntryCurrentRowIndex("candidateentry", 0);
        view.invokeOperation("brewpass");
        view.invokeOperation("save");

        // The saved id is read back from the model's data entity.
        long id = view.getModel().getDataEntity().getLong("id");
        DynamicObject stored = Store.get().row("cadm_brewbill", id);
        // Saved at "10" with brewconclusion "1" and brewpassnum 1, six match results under the new
        // id, and the card still shown.
        assertEquals("10", stored.getString("brewstatus"));
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(0).getString("brewconclusion"));
        assertEquals(1, stored.getInt("brewpassnum"));
        assertEquals(6, Store.get().query("cadm_brewmatchresult",
            new QFilter[]{new QFilter("brewbill", "=", id)}, null).size());
        assertEquals(List.of("王二:1"), cards(view));
    }
}
