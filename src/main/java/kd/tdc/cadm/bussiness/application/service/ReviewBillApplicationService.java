/*
 * Reads and writes review bills (cadm_reviewbill), their cooperative review records
 * (cadm_reviewhelpbill, one per reviewer and launch, shown as the bill's cooperateentry) and the
 * history record of each launch (cadm_reviewhis), launches reviews and takes a reviewer's submit.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.bussiness.infrastructure.utils.PermissionUtil;
import kd.tdc.cadm.common.enums.nominate.CoopStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;

public class ReviewBillApplicationService {

    private static final String REVIEW_BILL = "cadm_reviewbill";
    private static final String REVIEW_HELP = "cadm_reviewhelpbill";
    private static final String REVIEW_HIS = "cadm_reviewhis";
    /**
     * The fields of a cooperative review record that the bill's cooperateentry shows; the record's
     * nominatebill is shown as entrynominatebill.
     */
    private static final String[] COOPERATE_FIELDS = {"cooperater", "coopstatus", "coopcreatetime", "entrycreator",
        "entryemp", "coopsla", "sendtime", "revresult", "revcomment", "cooptaketime", "hisrevrecord"};

    private final HRBaseServiceHelper reviewHelper = new HRBaseServiceHelper(REVIEW_BILL);
    private final HRBaseServiceHelper helpHelper = new HRBaseServiceHelper(REVIEW_HELP);

    /** The review bill with its cooperateentry, or null. */
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        DynamicObject bill = reviewHelper.queryOne(selectProperties, pkId);
        if (bill != null) {
            fillCooperateEntry(bill);
        }
        return bill;
    }

    /** Flat rows of the bills; a field read through a collection (handlers) gives one row each. */
    public DynamicObject[] getOriginalReviewBillById(String selectProperties, List<Long> pkIds) {
        return reviewHelper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    public DynamicObject[] getOriginalReviewHelpBillById(String selectProperties, List<Long> pkIds) {
        return helpHelper.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /** The bills with their cooperateentry. */
    public DynamicObject[] queryReviewBillById(String selectProperties, List<Long> pkIds) {
        DynamicObject[] bills = reviewHelper.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject bill : bills) {
            fillCooperateEntry(bill);
        }
        return bills;
    }

    /** The bills among pkIds that are in one of the statuses. */
    public DynamicObject[] queryReviewBillByIdAndStatus(List<ReviewStatusEnum> statuses, List<Long> pkIds) {
        List<String> values = statuses.stream().map(ReviewStatusEnum::getReviewStatus).collect(Collectors.toList());
        return reviewHelper.query("id,billno,reviewstatus", new QFilter[]{new QFilter("id", "in", pkIds),
            new QFilter("reviewstatus", "in", values)});
    }

    /** The cooperative review records of a review bill. */
    public DynamicObject[] getReviewHelpByReviewId(String selectProperties, Object reviewId) {
        return helpHelper.query(selectProperties, new QFilter[]{new QFilter("review", "=", reviewId)});
    }

    public boolean ifExistReviewHelp(QFilter[] filters) {
        return helpHelper.isExists(filters);
    }

    /** Stores now as the time the last urge message went to the record's reviewer. */
    public void updateSendMsgTime(Long reviewHelpId) {
        DynamicObject reviewHelp = helpHelper.queryOne("sendtime", reviewHelpId);
        if (reviewHelp != null) {
            reviewHelp.set("sendtime", new Date());
            helpHelper.saveOne(reviewHelp);
        }
    }

    /**
     * 提交评议协作（评议人处理完成）：评议协作记录连同其结果保存为已评议，记下处理时间和耗时（天，自发起起算），
     * 并更新评议单的协作完成率：本次发起（未作废）的协作中已评议的数/协作数
     *
     * @param help 页面上的评议协作记录
     */
    public void submitReviewHelp(DynamicObject help) {
        Date now = new Date();
        Date createTime = help.getDate("coopcreatetime");
        help.set("coopstatus", CoopStatusEnum.PROCESSED.getVal());
        help.set("coopdealtime", now);
        help.set("cooptaketime", DateUtil.daysBetween(createTime, now));
        helpHelper.saveOne(help);

        Object reviewId = help.getLong("review.id");
        DynamicObject[] helps = helpHelper.query("coopstatus", new QFilter[]{new QFilter("review", "=", reviewId),
            new QFilter("coopstatus", "!=", CoopStatusEnum.DISCARD.getVal())});
        long done = Arrays.stream(helps).filter(h -> CoopStatusEnum.PROCESSED.getVal().equals(h.getString("coopstatus"))).count();
        DynamicObject bill = reviewHelper.loadSingle(reviewId);
        bill.set("coopcomprate", done + "/" + helps.length);
        reviewHelper.updateOne(bill);
    }

    /** The cooperative review records of one launch, given by its history record. */
    public DynamicObject[] getReviewHelpListByHisRevRecord(String selectProperties, long recordId) {
        return helpHelper.query(selectProperties, new QFilter[]{new QFilter("hisrevrecord", "=", recordId)},
            "coopcreatetime asc");
    }

    public DynamicObject getReviewHisByRecordId(String selectProperties, long recordId) {
        return new HRBaseServiceHelper(REVIEW_HIS).queryOne(selectProperties, recordId);
    }

    /**
     * Launches the review of each bill that is to be reviewed or in review: a history record keeps
     * the topic, points, time and place; the bill's earlier cooperative records are discarded; each
     * reviewer gets a waiting record; the bill goes in review with the new topic, points, time,
     * place and completion rate. Returns the numbers of the bills that could not be launched.
     */
    public Set<String> doReview(List<Long> pkIds, DynamicObjectCollection reviewers, String reviewPoints,
                                String reviewTopic, Date reviewTime, String reviewPlace) {
        Set<String> failedBillNos = new LinkedHashSet<>();
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject bill : reviewHelper.query("", new QFilter[]{new QFilter("id", "in", pkIds)})) {
            if (!ReviewStatusEnum.canReview(bill.getString("reviewstatus"))) {
                failedBillNos.add(bill.getString("billno"));
                continue;
            }
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(REVIEW_HIS);
            DynamicObject his = hisHelper.generateEmptyDynamicObject();
            his.set("review", bill.getPkValue());
            his.set("reviewtopic", reviewTopic);
            his.set("reviewpoints", reviewPoints);
            his.set("reviewtime", reviewTime);
            his.set("reviewplace", reviewPlace);
            his.set("creator", userId);
            his.set("createtime", now);
            hisHelper.saveOne(his);

            for (DynamicObject old : getReviewHelpByReviewId("coopstatus", bill.getPkValue())) {
                if (!CoopStatusEnum.DISCARD.getVal().equals(old.getString("coopstatus"))) {
                    old.set("coopstatus", CoopStatusEnum.DISCARD.getVal());
                    helpHelper.saveOne(old);
                }
            }
            int count = 0;
            for (DynamicObject reviewer : reviewers == null ? new DynamicObjectCollection() : reviewers) {
                DynamicObject help = helpHelper.generateEmptyDynamicObject();
                help.set("review", bill.getPkValue());
                help.set("cooperater", DynamicObject.longOf(reviewer.get("fbasedataid")));
                help.set("coopstatus", CoopStatusEnum.WAIT.getVal());
                help.set("coopcreatetime", now);
                help.set("nominatebill", DynamicObject.longOf(bill.get("nominatebill")));
                help.set("entrycreator", userId);
                help.set("entryemp", DynamicObject.longOf(bill.get("employee")));
                help.set("hisrevrecord", his.getPkValue());
                helpHelper.saveOne(help);
                count++;
            }
            bill.set("reviewstatus", ReviewStatusEnum.IN_REVIEW.getReviewStatus());
            bill.set("reviewtopic", reviewTopic);
            bill.set("reviewpoints", reviewPoints);
            bill.set("reviewtime", reviewTime);
            bill.set("reviewplace", reviewPlace);
            bill.set("coopcomprate", "0/" + count);
            reviewHelper.saveOne(bill);
        }
        return failedBillNos;
    }

    /** Fills the bill's cooperateentry with its cooperative review records, oldest first. */
    private void fillCooperateEntry(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("cooperateentry");
        entry.clear();
        for (DynamicObject help : helpHelper.query("", new QFilter[]{new QFilter("review", "=", bill.getPkValue())},
            "coopcreatetime asc")) {
            DynamicObject row = entry.addNew();
            row.setPkValue(help.getPkValue());
            for (String field : COOPERATE_FIELDS) {
                row.set(field, help.get(field));
            }
            row.set("entrynominatebill", help.get("nominatebill"));
        }
    }

    /**
     * 按状态查询用户有数据权限、由其处理（活动未放弃）的评议单
     */
    public DynamicObject[] queryByPermission(String fields, long userId, List<String> statusList, String permItem) {
        List<QFilter> filters = PermissionUtil.getPermissionQFilter("cadm_reviewbill", userId, permItem);
        filters.add(new QFilter("reviewstatus", "in", statusList));
        filters.add(new QFilter("activityins.handlers.fbasedataid", "in", userId));
        filters.add(new QFilter("activityins.isabandon", "=", "0"));
        return reviewHelper.query(fields, filters.toArray(new QFilter[0]));
    }
}
