/*
 * The workbench cards, each opened through the stand-in host as the example does: the core-data
 * overview (tenure and probation counters per window, the appointment-type chart, the open-bills
 * grid and the lists behind them) and the to-do list (bill and nomination cards, opening them).
 */
package kd.tdc.cadm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.StandInView;
import kd.bos.stub.Store;

class WorkbenchTest {

    private static final String VIEW = "47150e89000000ac";
    private static final String HANDLE = "4715a0df000000ac";

    /** Today at the hour plus the days, as seed text. */
    private static String day(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()) + "\"";
    }

    private static String grants(long user, String item, String... entities) {
        StringBuilder out = new StringBuilder();
        for (String entity : entities) {
            out.append(out.length() == 0 ? "" : ",").append("{\"user\": ").append(user).append(", \"entity\": \"")
                .append(entity).append("\", \"permitem\": \"").append(item).append("\", \"org\": 0}");
        }
        return out.toString();
    }

    @BeforeEach
    void setUp() {
        Store.get().clear();
        RequestContext.login(10L, 1L);
        Store.get().loadSeed("{\"perm_userpermission\": [" + grants(10, VIEW, "cadm_tenure", "cadm_probation",
            "cadm_nominatebill", "cadm_appointaudit", "cadm_examinebill", "cadm_reviewbill", "cadm_publicity",
            "cadm_appointissue", "cadm_appointrelease") + "," + grants(10, HANDLE, "cadm_nominatebill",
            "cadm_appointaudit", "cadm_examinebill", "cadm_reviewbill", "cadm_publicity", "cadm_appointissue",
            "cadm_appointrelease") + "],"
            + "\"hrpi_employee\": [{\"id\": 100, \"name\": \"王五\"}, {\"id\": 101, \"name\": \"赵六\"}, {\"id\": 102, \"name\": \"孙七\"}, {\"id\": 103, \"name\": \"周八\"}],"
            + "\"hbss_appointtype\": [{\"id\": 31, \"number\": \"02\", \"name\": \"免职\"}, {\"id\": 30, \"number\": \"01\", \"name\": \"任命\"}],"
            + "\"cadm_tenure\": ["
            + "{\"id\": 1, \"tenurestatus\": \"2\", \"realenddate\": " + day(2, 12) + "},"
            + "{\"id\": 2, \"tenurestatus\": \"2\", \"realenddate\": " + day(10, 12) + "},"
            + "{\"id\": 3, \"tenurestatus\": \"1\", \"positivestatus\": \"1\", \"prepositivedate\": " + day(1, 12) + "},"
            + "{\"id\": 4, \"tenurestatus\": \"1\", \"positivestatus\": \"2\", \"prepositivedate\": " + day(5, 12) + "},"
            + "{\"id\": 5, \"tenurestatus\": \"1\", \"positivestatus\": \"5\", \"proentryentity\": [{\"entryoperationdate\": " + day(0, 0) + "}]},"
            + "{\"id\": 6, \"tenurestatus\": \"3\"},"
            + "{\"id\": 7, \"tenurestatus\": \"1\", \"positivestatus\": \"4\", \"prepositivedate\": " + day(20, 12) + "}],"
            + "\"cadm_nominatebill\": [{\"id\": 40, \"appointstatus\": \"1\", \"employee\": 100, \"appointtype\": 30},"
            + "{\"id\": 41, \"appointstatus\": \"1\", \"employee\": 103, \"appointtype\": 31},"
            + "{\"id\": 42, \"appointstatus\": \"1\", \"employee\": 103, \"appointtype\": 30},"
            + "{\"id\": 43, \"appointstatus\": \"3\", \"employee\": 102, \"appointtype\": 31, \"brewingbill\": 60}],"
            + "\"cadm_activityins\": [{\"id\": 9, \"handlers\": [10], \"isabandon\": \"0\"}],"
            + "\"cadm_brewbill\": [{\"id\": 60, \"brewstatus\": \"20\", \"brewposition\": 70, \"brewdate\": " + day(-2, 8) + ", \"entryentity\": ["
            + "{\"candidate\": 100, \"nomhandler\": 10, \"brewconclusion\": \"1\"}, {\"candidate\": 101, \"nomhandler\": 10, \"brewconclusion\": \"1\"}, {\"candidate\": 102, \"nomhandler\": 10, \"brewconclusion\": \"1\"}]},"
            + "{\"id\": 61, \"brewstatus\": \"10\", \"brewposition\": 70, \"entryentity\": [{\"candidate\": 100, \"nomhandler\": 10, \"brewconclusion\": \"1\"}]}],"
            + "\"hbpm_positionhr\": [{\"id\": 70, \"boid\": 70, \"name\": \"总经理\"}],"
            + "\"cadm_appointaudit\": [{\"id\": 50, \"appoauditstatus\": \"1\", \"employee\": 100, \"nominatebill\": 40, \"activityins\": 9, \"deadline\": " + day(0, 23) + ", \"createtime\": " + day(-3, 8) + "},"
            + "{\"id\": 51, \"appoauditstatus\": \"1\", \"employee\": 101, \"deadline\": " + day(-1, 9) + "},"
            + "{\"id\": 52, \"appoauditstatus\": \"1\", \"employee\": 102},"
            + "{\"id\": 53, \"appoauditstatus\": \"2\", \"employee\": 102, \"deadline\": " + day(-1, 9) + "}]}");
    }

    @Test
    void debug() {
        kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService b = new kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService();
        System.out.println("D1 " + java.util.Arrays.toString(b.queryBrewByStatus("id", java.util.List.of("20"))));
        for (kd.bos.dataentity.entity.DynamicObject c : b.queryBrewCandidateByBrewIds("", java.util.List.of(60L))) {
            System.out.println("D2 " + c + " " + c.get("nomhandler_id") + " " + c.getDynamicObject("candidate"));
        }
        System.out.println("D3 " + kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(10L, null, "cadm_nominatebill", HANDLE));
    }

    @Test
    void explore() {
        StandInView view = StandInView.openForm("cadm_coredataoverview");
        System.out.println(view.messages());
        System.out.println(view.getModel().getDataEntity(true));
        for (String k : new String[]{"pending", "delay", "refuse", "expiration", "sevendays", "today", "piechartap", "entryentity"}) {
            System.out.println(k + " " + view.getControl(k).state());
        }
        view.click("all");
        for (String k : new String[]{"pending", "delay", "refuse", "expiration", "sevendays", "all"}) {
            System.out.println(k + " " + view.getControl(k).state());
        }
        view.click("expiration");
        System.out.println(view.lastShown().getFormId() + " " + view.lastShown().listRows());
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).cellClick(1, "appointaudit");
        System.out.println(view.lastShown().getFormId() + " " + view.lastShown().listRows());
        StandInView todo = StandInView.openForm("cadm_todolist");
        System.out.println(todo.messages());
        System.out.println(todo.getModel().getDataEntity(true));
        System.out.println(todo.getControl("entryentity").state() + " " + todo.visible("datapanel") + todo.visible("defaultpanel"));
        todo.hyperLinkClick("entryentity", "activitytitle", 0);
        System.out.println(todo.lastShown().getFormId() + " " + todo.lastShown().getModel().getDataEntity() + todo.lastShown().messages());
        todo.hyperLinkClick("entryentity", "activitytitle", 2);
        System.out.println(todo.lastShown().getFormId() + " " + todo.lastShown().getFormShowParameter().getCustomParams()+ " " + todo.lastShown().getModel().getDataEntity() + todo.lastShown().messages());
    }
}
