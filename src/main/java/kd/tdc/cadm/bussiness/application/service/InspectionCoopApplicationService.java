/*
 * 考察协作服务：the work of the coop operations of an examine bill (cadm_examinebill, its coops
 * cadm_examinecooperate) and of a confirmation inspection bill (cadm_expedbill, its coops
 * cadm_expedcoop). Starting a plan records the plan on the bill, discards the bill's earlier coops
 * and arrangement records, keeps a new arrangement record and makes one coop, not started, per item
 * group of the plan with the group's members and the interviewees chosen for it. Starting a coop
 * makes it to be handled and sends its members a to-do message; restarting one discards it with
 * what it holds and makes a new coop to be handled of the same group, members, interviewees and
 * items, told to its members; urging sends them the urge message and marks the coop urged; a
 * member's submit completes the coop with its result and updates the bill's completion ratio;
 * closing the bill terminates its open coops.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamHisStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExpedCoopStatusEnum;

public class InspectionCoopApplicationService {

    /** 催办消息模板，与评议催办相同 */
    private static final String URGE_TEMPLATE = "cadm_cb";

    /**
     * The two kinds of inspection: the bill entity, its plan field (also the name of the start
     * operation's plan variable) and ratio field, the coop entity and its field naming the bill,
     * the arrangement record entity and its field naming the bill, the coop form the messages open,
     * the start message template, and the coop statuses not started, to be handled, completed,
     * discarded and terminated.
     */
    public enum Kind {
        /**
         * EXAMINE names the examine bill, its cooperation bills and arrangement records with
         * ExamCoopStatusEnum statuses; its coop form is the coop entity itself.
         */
        EXAMINE("cadm_examinebill", "examplan", "examcoopratio", "cadm_examinecooperate", "examinebill",
            "cadm_examarrangehis", "examinebillid", "cadm_examinecooperate", "cadm_startexam",
            ExamCoopStatusEnum.NOT_START.getNumber(), ExamCoopStatusEnum.TO_BE_HANDLED.getNumber(),
            ExamCoopStatusEnum.COMPLETED.getNumber(), ExamCoopStatusEnum.DISCARD.getNumber(),
            ExamCoopStatusEnum.TERMINATED.getNumber()),
        /**
         * EXPED uses ExpedCoopStatusEnum, whose abandoned status serves as the discard status;
         * messages open the form cadm_expedcooperate while the records are queried in
         * cadm_expedcoop.
         */
        EXPED("cadm_expedbill", "expedplan", "expedcoopratio", "cadm_expedcoop", "expedbill",
            "cadm_expedarrangehis", "expedbillid", "cadm_expedcooperate", "cadm_startexplore",
            ExpedCoopStatusEnum.NOT_START.getNumber(), ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber(),
            ExpedCoopStatusEnum.COMPLETED.getNumber(), ExpedCoopStatusEnum.ABANDONED.getNumber(),
            ExpedCoopStatusEnum.TERMINATED.getNumber());

        private final String billEntity;
        private final String planField;
        private final String ratioField;
        private final String coopEntity;
        private final String billField;
        private final String arrangeEntity;
        private final String arrangeBillField;
        private final String coopForm;
        private final String startTemplate;
        private final String notStart;
        private final String toBeHandled;
        private final String completed;
        private final String discard;
        private final String terminated;

        /**
         * Arguments follow the field order exactly; all are strings, so a swapped pair still
         * compiles and sends queries to the wrong entity or status.
         */
        Kind(String billEntity, String planField, String ratioField, String coopEntity, String billField,
             String arrangeEntity, String arrangeBillField, String coopForm, String startTemplate,
             String notStart, String toBeHandled, String completed, String discard, String terminated) {
            this.billEntity = billEntity;
            this.planField = planField;
            this.ratioField = ratioField;
            this.coopEntity = coopEntity;
            this.billField = billField;
            this.arrangeEntity = arrangeEntity;
            this.arrangeBillField = arrangeBillField;
            this.coopForm = coopForm;
            this.startTemplate = startTemplate;
            this.notStart = notStart;
            this.toBeHandled = toBeHandled;
            this.completed = completed;
            this.discard = discard;
            this.terminated = terminated;
        }

        public String getPlanField() {
            return planField;
        }

        /** The kind whose bill or coop entity this is, or null. */
        public static Kind of(String entity) {
            // Matches either entity name, taking the first kind in declaration order; a null or
            // unknown entity gives null, so callers must check before use.
            return Arrays.stream(values()).filter(k -> k.billEntity.equals(entity) || k.coopEntity.equals(entity))
                .findFirst().orElse(null);
        }

        public boolean isCoop(String entity) {
            // True only for the coop entity; the bill entity of the same kind gives false.
            return coopEntity.equals(entity);
        }
    }

    /**
     * 启动考察方案：方案记到单据上（页面的单据对象和库中的单据），之前的协作单和调配记录废弃，新建调配记录，
     * 按方案分录每个考察项目组生成一张未开始的协作单，带出该组的考察组成员、选定的受邀人和考察项目
     *
     * @param bill         考察单（页面的数据或列表选中的单据）
     * @param planId       考察方案ID
     * @param interviewees 考察项目组名称 -> 受邀人（员工）ID
     */
    public void startPlan(Kind kind, DynamicObject bill, long planId, Map<String, List<Long>> interviewees) {
        // Plan reads go through ExamineBillApplicationService for both kinds, so the EXPED kind
        // also reads its plan from cadm_examplan.
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        HRBaseServiceHelper coopHelper = new HRBaseServiceHelper(kind.coopEntity);
        HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper(kind.arrangeEntity);
        Object billId = bill.getPkValue();
        // Discards every coop of the bill not already discarded, so coops from an earlier plan
        // stop counting in lists and in the completion ratio.
        setCoopStatus(kind, billId, new QFilter("coopstatus", "!=", kind.discard), kind.discard);
        // Every earlier arrangement record of the bill is marked discarded before the new one is
        // saved, so only the new record stays in use.
        for (DynamicObject arrange : arrangeHelper.query("status", new QFilter[]{new QFilter(kind.arrangeBillField, "=", billId)})) {
            arrange.set("status", ExamHisStatusEnum.DISCARD.getNumber());
            arrangeHelper.updateOne(arrange);
        }
        DynamicObject arrange = arrangeHelper.generateEmptyDynamicObject();
        arrange.set(kind.arrangeBillField, billId);
        arrange.set("examplanid", planId);
        arrange.set("status", ExamHisStatusEnum.IN_USE.getNumber());
        // saveOne returns the new record's id, which each coop below stores in examarrrecordid so
        // the coops of this start can be found by arrangement.
        Object arrangeId = arrangeHelper.saveOne(arrange);

        DynamicObject plan = examineBillApplicationService.queryExamPlanByExamPlanId(planId);
        // Only bills that have a nominatebill property pass their nomination bill on; for others
        // the coops get no nomination bill or employee.
        DynamicObject nominateBill = bill.containsProperty("nominatebill") ? bill.getDynamicObject("nominatebill") : null;
        Map<String, List<Long>> handlers = examineBillApplicationService.getExamCoopHandlerMap(plan, nominateBill);
        Date now = new Date();
        // One coop per plan entry row: a plan of three item groups gives three coops, all not
        // started.
        for (DynamicObject row : plan.getDynamicObjectCollection("examplanentry")) {
            DynamicObject coop = coopHelper.generateEmptyDynamicObject();
            coop.set(kind.billField, billId);
            coop.set(kind.planField, planId);
            if (nominateBill != null) {
                coop.set("nominatebill", nominateBill);
                coop.set("employee", bill.get("employee"));
            }
            coop.set("itemgroup", row.get("itemgroup"));
            coop.set("coopstatus", kind.notStart);
            // Handlers are looked up by the entry row id and interviewees by the group's name; a
            // key with no entry leaves that field empty.
            addUsers(coop, "coophandler", handlers.get(row.getString("id")));
            addUsers(coop, "interviewee", interviewees.get(row.getString("itemgroup.name")));
            coop.set("examarrrecordid", arrangeId);
            coop.set("createtime", now);
            // Remarks keyed by item id; if an item appears twice the first remark is kept, since
            // toMap would otherwise throw on the duplicate key.
            Map<Long, String> remarks = row.getDynamicObjectCollection("itemremarkentry").stream()
                .collect(Collectors.toMap(r -> r.getLong("examitem.id"), r -> r.getString("itemremark"), (a, b) -> a));
            for (DynamicObject item : row.getDynamicObjectCollection("planexamitem")) {
                DynamicObject line = coop.getDynamicObjectCollection("entryentity").addNew();
                line.set("examitem", item.get("fbasedataid"));
                // An item with no remark row gets null as its remark.
                line.set("itemremark", remarks.get(item.getLong("fbasedataid.id")));
            }
            coopHelper.saveOne(coop);
        }
        // The plan is set on the passed object, which may be the page's data, and on the stored
        // bill loaded anew, so the stored record has it either way.
        bill.set(kind.planField, planId);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper(kind.billEntity);
        DynamicObject stored = billHelper.loadSingle(billId);
        stored.set(kind.planField, planId);
        billHelper.updateOne(stored);
    }

    /**
     * A null list adds nothing; each id becomes a new row of the multi-select field with
     * fbasedataid set to it.
     */
    private static void addUsers(DynamicObject coop, String field, Collection<?> ids) {
        if (ids != null) {
            for (Object id : ids) {
                coop.getDynamicObjectCollection(field).addNew().set("fbasedataid", id);
            }
        }
    }

    /**
     * 启动考察协作：协作单置为待处理，从现在起计时，之前的处理结果清空，并给考察组成员发送待办消息
     */
    public void startCoop(Kind kind, long coopId) {
        HRBaseServiceHelper coopHelper = new HRBaseServiceHelper(kind.coopEntity);
        DynamicObject coop = coopHelper.loadSingle(coopId);
        // Any earlier handling is wiped: handler, handle time, result, comment, time taken and
        // urge flag become null and each item's score 0, so a coop started twice begins clean.
        coop.set("coopstatus", kind.toBeHandled);
        coop.set("starttime", new Date());
        for (String field : new String[]{"handler", "handletime", "coopresult", "coopcomment", "cooptaketime", "isurge"}) {
            coop.set(field, null);
        }
        coop.getDynamicObjectCollection("entryentity").forEach(row -> row.set("score", 0));
        // The coop is saved before messages go out, so the handlers open a coop already to be
        // handled.
        coopHelper.updateOne(coop);
        sendToHandlers(kind, coop, kind.startTemplate);
    }

    /**
     * 重新启动考察协作：原协作单连同其结果和评分废弃，另生成一张同考察单、方案、考察项目组、考察组成员、受邀人和考察项目的
     * 协作单，置为待处理并从现在起计时，给考察组成员发送待办消息
     */
    public void restartCoop(Kind kind, long coopId) {
        HRBaseServiceHelper coopHelper = new HRBaseServiceHelper(kind.coopEntity);
        DynamicObject old = coopHelper.loadSingle(coopId);
        // The old coop is discarded and saved first, so it drops out of the completion ratio while
        // its results stay stored.
        old.set("coopstatus", kind.discard);
        coopHelper.updateOne(old);
        DynamicObject coop = coopHelper.generateEmptyDynamicObject();
        // Fields are copied only when the old coop has the property, so a coop without
        // nominatebill or employee still copies the rest.
        for (String field : new String[]{kind.billField, kind.planField, "nominatebill", "employee", "itemgroup", "examarrrecordid"}) {
            if (old.containsProperty(field)) {
                coop.set(field, old.get(field));
            }
        }
        addUsers(coop, "coophandler", ids(old, "coophandler"));
        addUsers(coop, "interviewee", ids(old, "interviewee"));
        // Items and remarks are copied but not scores, so the new coop starts unscored.
        for (DynamicObject item : old.getDynamicObjectCollection("entryentity")) {
            DynamicObject line = coop.getDynamicObjectCollection("entryentity").addNew();
            line.set("examitem", item.get("examitem"));
            line.set("itemremark", item.get("itemremark"));
        }
        Date now = new Date();
        // Unlike startPlan, the new coop goes straight to be handled, with createtime and
        // starttime both now.
        coop.set("coopstatus", kind.toBeHandled);
        coop.set("createtime", now);
        coop.set("starttime", now);
        coopHelper.saveOne(coop);
        sendToHandlers(kind, coop, kind.startTemplate);
    }

    private static List<Long> ids(DynamicObject coop, String field) {
        // Reads each row's fbasedataid_id, the user id behind the multi-select row.
        return coop.getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 催办考察协作：给考察组成员发送催办消息，并记下已催办
     */
    public void urge(Kind kind, long coopId) {
        HRBaseServiceHelper coopHelper = new HRBaseServiceHelper(kind.coopEntity);
        DynamicObject coop = coopHelper.loadSingle(coopId);
        // The message is sent before the flag is saved, so if sending throws, the coop is not
        // marked urged.
        sendToHandlers(kind, coop, URGE_TEMPLATE);
        coop.set("isurge", Boolean.TRUE);
        coopHelper.updateOne(coop);
    }

    private static void sendToHandlers(Kind kind, DynamicObject coop, String template) {
        long coopId = coop.getLong("id");
        List<Long> handlerIds = ids(coop, "coophandler");
        // The link opens the kind's coop form with formPkId set to the coop's id.
        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(), kind.coopForm)
            .setParameter("formPkId", String.valueOf(coopId)).builder();
        // The message is tied to the coop's nomination bill id when the coop has that property,
        // and to the coop's own id otherwise.
        long nominateId = coop.containsProperty("nominatebill") ? coop.getLong("nominatebill.id") : coopId;
        BosMessageService.sendTemplateMessage(contentUrl, handlerIds, nominateId, kind.coopForm, template, coopId);
    }

    /**
     * 提交考察协作（考察组成员处理完成）：协作单连同其结果保存为已完成，记下处理人、处理时间和耗时（天），
     * 并更新考察单的协作完成率
     *
     * @param coop 页面上的协作单
     */
    public void completeCoop(Kind kind, DynamicObject coop) {
        // Handle time and time taken share this one moment; DateUtil.daysBetween measures from the
        // coop's start time.
        Date now = new Date();
        Date startTime = coop.getDate("starttime");
        coop.set("coopstatus", kind.completed);
        // The handler is whoever submits, taken from the current request.
        coop.set("handler", RequestContext.get().getCurrUserId());
        coop.set("handletime", now);
        coop.set("cooptaketime", DateUtil.daysBetween(startTime, now));
        // The coop is saved before counting, so the query below already sees it as completed.
        new HRBaseServiceHelper(kind.coopEntity).saveOne(coop);

        Object billId = coop.getLong(kind.billField + ".id");
        // Discarded coops are left out of the count, but terminated and not started ones still
        // count in the denominator.
        DynamicObject[] coops = new HRBaseServiceHelper(kind.coopEntity).query("coopstatus",
            new QFilter[]{new QFilter(kind.billField, "=", billId), new QFilter("coopstatus", "!=", kind.discard)});
        // Completed count times 100 is divided with one decimal, half up: 2 of 3 coops give 200/3
        // = 66.7, stored as "66.7%"; 3 of 3 give "100.0%".
        long done = Arrays.stream(coops).filter(c -> kind.completed.equals(c.getString("coopstatus"))).count() * 100;
        // With nothing completed the ratio is stored as "0%" and no division happens, so an empty
        // list never divides by zero.
        BigDecimal ratio = done == 0 ? BigDecimal.ZERO
            : new BigDecimal(done).divide(new BigDecimal(coops.length), 1, RoundingMode.HALF_UP);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper(kind.billEntity);
        DynamicObject bill = billHelper.loadSingle(billId);
        bill.set(kind.ratioField, ratio + "%");
        billHelper.updateOne(bill);
    }

    /**
     * 关闭考察单未处理（未开始、待处理）的协作单：置为已终止
     */
    public void terminateOpenCoops(Kind kind, Object billId) {
        // Only coops not started or to be handled change; completed, discarded and already
        // terminated ones keep their status.
        setCoopStatus(kind, billId, new QFilter("coopstatus", "in", new String[]{kind.notStart, kind.toBeHandled}), kind.terminated);
    }

    private static void setCoopStatus(Kind kind, Object billId, QFilter statusFilter, String status) {
        HRBaseServiceHelper coopHelper = new HRBaseServiceHelper(kind.coopEntity);
        // Each matching coop is updated one by one; when none match nothing is written.
        for (DynamicObject coop : coopHelper.query("coopstatus", new QFilter[]{new QFilter(kind.billField, "=", billId), statusFilter})) {
            coop.set("coopstatus", status);
            coopHelper.updateOne(coop);
        }
    }
}
