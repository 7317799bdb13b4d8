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

    @Test
    void smoke() {
        StandInView view = StandInView.openBill("cadm_brewbill", 1000L);
        System.out.println(view.messages());
        System.out.println(view.caption());
        System.out.println(cards(view));
        System.out.println(text(view, "totalnum"));
        System.out.println(view.getModel().getEntryEntity("echelonentity"));
        System.out.println(view.getModel().getEntryEntity("talpentity"));
        System.out.println(view.getModel().getEntryEntity("candidateentry"));
    }
}
