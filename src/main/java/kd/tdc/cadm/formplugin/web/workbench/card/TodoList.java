package kd.tdc.cadm.formplugin.web.workbench.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.AuditBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.common.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.common.enums.BrewStatusEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.PublicityStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReleaseStatusEnum;
import kd.tdc.cadm.common.enums.nominate.ReviewStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;
import kd.tdc.cadm.formplugin.web.workbench.pojo.TodoCard;

/**
 * 干部业务-待办列表
 */
public final class TodoList extends HRDynamicFormBasePlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the hyperlink listener of the entryentity grid, which is the
        // only way hyperLinkClick receives clicks on card titles.
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the whole card list each time data is bound, so the cards reflect the bill
        // states at that moment.
        loadData();
    }

    /**
     * Queries every pending activity, merges and sorts the results, then fills one card row per
     * to-do and sets its overdue or due-today badge; with no to-dos it shows the default panel
     * instead.
     */
    private void loadData() {
        AuditBillApplicationService auditBillApplicationService = new AuditBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        IssueBillApplicationService issueBillApplicationService = new IssueBillApplicationService();
        ReviewBillApplicationService reviewBillApplicationService = new ReviewBillApplicationService();
        ReleaseBillApplicationService releaseBillApplicationService = new ReleaseBillApplicationService();
        PublicityBillApplicationService publicityBillApplicationService = new PublicityBillApplicationService();
        // Each bill query below is filtered by this user id, a list of status numbers for that
        // bill type and the same permission-item string, so each array holds only bills in those
        // statuses.
        long currentUserId= UserServiceHelper.getCurrentUserId();

        // Nomination to-dos come first in the raw list, but that order is lost in the sort below.
        List<TodoCard> needNominateData = getNeedNominateData();
        //资格审查
        DynamicObject[] auditArr = auditBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Collections.singletonList(AppointAuditStatusEnum.TO_BE_AUDIT.getNumber()), "4715a0df000000ac");
        //考察
        DynamicObject[] examArr = examineBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Arrays.asList(ExamineStatusEnum.TO_BE_EXAMINE.getNumber(), ExamineStatusEnum.IN_EXAMINE.getNumber()), "4715a0df000000ac");
        //签发
        DynamicObject[] issueArr = issueBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Collections.singletonList(IssueStatusEnum.TOBE_ISSUE.getNumber()), "4715a0df000000ac");
        //评议
        DynamicObject[] reviewArr = reviewBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Arrays.asList(ReviewStatusEnum.BE_REVIEW.getReviewStatus(), ReviewStatusEnum.IN_REVIEW.getReviewStatus()), "4715a0df000000ac");
        //公示
        DynamicObject[] pubArr = publicityBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Arrays.asList(PublicityStatusEnum.BE_PUBLIC.getPubStatus(),
                        PublicityStatusEnum.RE_PUBLICIZED.getPubStatus(), PublicityStatusEnum.BE_EFFECTIVE.getPubStatus(),
                        PublicityStatusEnum.IN_PUBLIC.getPubStatus(),PublicityStatusEnum.BE_SUBMIT.getPubStatus()), "4715a0df000000ac");
        //发布
        DynamicObject[] releaseArr = releaseBillApplicationService.queryByPermission("id,employee.name,activityins.handlers.fbasedataid_id,createtime,deadline", currentUserId,
                Arrays.asList(ReleaseStatusEnum.BE_RELEASE.getNum(),
                        ReleaseStatusEnum.RE_PUBLICIZED.getNum(), ReleaseStatusEnum.BE_EFFECTIVE.getNum()), "4715a0df000000ac");
        Arrays.stream(auditArr);
        List<TodoCard> list = new ArrayList<>();
        list.addAll(needNominateData);
        // Each returned bill becomes one card built from its id, employee name, the form id of
        // that bill type, a localized activity label, its create time and its deadline; the form
        // id is later used to open the bill from the card.
        Arrays.stream(auditArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_appointaudit", ResManager.loadKDString("资格审查", "TodoList_0", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(examArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_examinebill", ResManager.loadKDString("考察记录", "TodoList_1", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(reviewArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_reviewbill", ResManager.loadKDString("评议记录", "TodoList_2", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(pubArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_publicity", ResManager.loadKDString("公示", "TodoList_3", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(issueArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_appointissue", ResManager.loadKDString("签发", "TodoList_4", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));
        Arrays.stream(releaseArr).forEach(p -> list.add(new TodoCard(p.getLong("id"), p.getString("employee.name"), "cadm_appointrelease", ResManager.loadKDString("发布", "TodoList_5", "tdc-cadm-formplugin", new Object[0]), p.getDate("createtime"), p.getDate("deadline"))));

        // The composite comparator is reversed as a whole, so cards run from latest deadline to
        // earliest, ties run from newest create time to oldest, and null values, treated as
        // smallest, end up last. Example: deadlines tomorrow, yesterday and null give the order
        // tomorrow, yesterday, null; nomination cards always have a null deadline and so sort
        // after every card that has one.
        List<TodoCard> sortedList = list.stream().sorted(Comparator.comparing(TodoCard::getLatestFinishTime, Comparator.nullsFirst(Date::compareTo))
                        .thenComparing(TodoCard::getCreateTime, Comparator.nullsFirst(Date::compareTo)).reversed()
                ).collect(Collectors.toList());


        // Assumes there is data; the else branch at the end swaps the panels back when the list is
        // empty.
        this.getView().setVisible(Boolean.TRUE, new String[]{"datapanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"defaultpanel"});
        // Clears rows from any earlier bind so a reload does not duplicate cards.
        this.getModel().deleteEntryData("entryentity");
        // Shows the count in full-width parentheses, for example "（3）" for three cards; it is
        // still written as "（0）" when the list is empty.
        this.getModel().setValue("size","（"+sortedList.size()+"）");
        if(sortedList.size()>0){
            // Creates all rows at once; indexArr[i] is the model row for sortedList.get(i), while
            // i is used as the card index for child visibility.
            int[] indexArr = getModel().batchCreateNewEntryRow("entryentity", sortedList.size());
            CardEntry cardEntry = this.getControl("entryentity");
            for(int i=0;i<indexArr.length;i++){
                TodoCard todoCard = sortedList.get(i);
                String activityId = todoCard.getActivityId();
                String activityName = todoCard.getActivityName();
                String title;
                // Nomination cards get a title without the word for activity, because they come
                // from judged brew bills rather than from an activity bill.
                if ("cadm_nominatebill".equals(activityId)) {
                    title = ResManager.loadKDString("请处理“{0}”的“{1}”任务", "TodoList_6", "tdc-cadm-formplugin", todoCard.getUsername(), activityName);
                } else {
                    title = ResManager.loadKDString("请处理“{0}”的“{1}”活动任务", "TodoList_7", "tdc-cadm-formplugin", todoCard.getUsername(), activityName);
                }
                this.getModel().setValue("billid",todoCard.getBillId(),indexArr[i]);
                this.getModel().setValue("depempid",todoCard.getEmpId(),indexArr[i]);
                this.getModel().setValue("activityid",activityId,indexArr[i]);
                this.getModel().setValue("activitytitle",title,indexArr[i]);
                //创建日期
                this.getModel().setValue("createtime",todoCard.getCreateTime(),indexArr[i]);
                //最晚完成时间
                Date latestFinishTime = todoCard.getLatestFinishTime();
                this.getModel().setValue("lasttime",latestFinishTime,indexArr[i]);
                // Both badges start hidden on every row, so a row with a future deadline on a
                // later day shows neither.
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"duetoday"});
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"overdue"});
                if(latestFinishTime!=null){
                    //距最晚完成时间的剩余毫秒数
                    long timeSpan = latestFinishTime.getTime() - System.currentTimeMillis();
                    // A deadline earlier than now shows only the overdue badge, even when that
                    // deadline was earlier today.
                    if (timeSpan<0L){
                        cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"overdue"});
                        cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"duetoday"});
                    }
                    // The due-today badge needs both a deadline dated today and one that has not
                    // yet passed. For example, at 10:00 a deadline of 18:00 today shows due today,
                    // and a deadline of 09:00 today shows overdue.
                    if (DateUtil.isToday(latestFinishTime) && timeSpan>=0L) {
                        cardEntry.setChildVisible(Boolean.TRUE, i, new String[]{"duetoday"});
                        cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"overdue"});
                    }
                }else{
                    // Cards without a deadline, which includes every nomination card, hide the
                    // whole deadline area.
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"deadlinepanel"});
                }
            }
        }else{
            // No to-dos at all: hide the card area and show the default panel.
            this.getView().setVisible(Boolean.FALSE, new String[]{"datapanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultpanel"});
        }
        this.getView().updateView("entryentity");
        // Clears the changed flag so that the values written above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取需要提名的待办数据
     */
    private List<TodoCard> getNeedNominateData() {
        // Returns an empty list when the user lacks the nomination permission on the app this form
        // was opened under; otherwise it returns one card per brew candidate the user must still
        // nominate.
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        List<TodoCard> list = new ArrayList<>(10);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        //获取应用内码
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        //权限点校验
        boolean hasNominatePerm = PermissionServiceHelper.checkPermission(currentUserId, appId, "cadm_nominatebill", "4715a0df000000ac");
        if (!hasNominatePerm) {
            return list;
        }
        //已研判的研判单
        DynamicObject[] brewArr = brewBillApplicationService.queryBrewByStatus("id", Collections.singletonList(BrewStatusEnum.BREWOVER.getNumber()));
        // Only brew bills in the BREWOVER status are considered.
        List<Long> brewIds = Arrays.stream(brewArr).map(p -> p.getLong("id")).collect(Collectors.toList());
        DynamicObject[] candidateArr = brewBillApplicationService.queryBrewCandidateByBrewIds("nomhandler,brewbillid,candidate", brewIds);
        // Keeps only candidate rows whose nomination handler is the current user and which have
        // both a brew bill and a candidate.
        List<DynamicObject> ownBrewCandidateArr = Arrays.stream(candidateArr).filter(p -> p.getLong("nomhandler_id") == currentUserId)
                .filter(p -> p.get("brewbillid_id") != null && p.getDynamicObject("candidate") != null)
                .collect(Collectors.toList());
        //获取对应研判的备选人
        Map<Long, List<DynamicObject>> candidateMap = new HashMap<>(16);
        // Groups candidates by brew bill id; each candidate row is appended, so a candidate listed
        // twice under one bill appears twice.
        for (DynamicObject candidate : ownBrewCandidateArr) {
            long brewBillId = candidate.getLong("brewbillid_id");
            DynamicObject candidateDy = candidate.getDynamicObject("candidate");
            List<DynamicObject> candidateList = candidateMap.get(brewBillId);
            if (CollectionUtils.isEmpty(candidateList)) {
                candidateList = new ArrayList<>();
            }
            candidateList.add(candidateDy);
            candidateMap.put(brewBillId, candidateList);
        }
        //正在提名中的员工
        DynamicObject[] nominateArr = nominateApplicationService.queryNominateByPermission("employee.id",
                currentUserId, Arrays.asList(AppointStatusEnum.WAIT_APPOINT.getVal(), AppointStatusEnum.ING_APPOINT.getVal()),
                "4715a0df000000ac");
        // Employees already in a waiting or ongoing nomination the user can see; they are excluded
        // both at the bill level and again per candidate below.
        List<Long> nominatingEmpIds = Arrays.stream(nominateArr).map(p -> p.getLong("employee.id")).collect(Collectors.toList());
        //备选人不在提名中的研判单
        List<Long> noNominateBrewIds = ownBrewCandidateArr.stream().filter(p -> !nominatingEmpIds.contains(p.getLong("candidate.id")))
                .collect(Collectors.toList()).stream().map(p -> p.getLong("brewbillid_id")).collect(Collectors.toList());
        // Loads the brew bills that still have at least one candidate not in nomination. The id
        // list can repeat a bill id once per such candidate.
        DynamicObject[] needNominateBrewData = brewBillApplicationService.queryByIds("id,brewdate,brewjob,brewposition", noNominateBrewIds);
        //已被终止提名的人员
        List<Long> needNominateBrewIds = Arrays.stream(needNominateBrewData).map(p -> p.getLong("id")).collect(Collectors.toList());
        // Maps each brew bill id to the employees whose nomination was terminated for it; those
        // candidates get no card.
        Map<Long, List<Long>> terminationEmpMap = nominateApplicationService.queryTerminationDepemp(needNominateBrewIds);
        for (DynamicObject brewBill : needNominateBrewData) {
            Long brewId = brewBill.getLong("id");
            // The brew target defaults to id 0 with an empty name; a position takes precedence
            // over a job when both are set.
            long brewObjId = 0L;
            String brewObjName = "";
            if (brewBill.getDynamicObject("brewposition") != null) {
                brewObjId = brewBill.getLong("brewposition.id");
                brewObjName = "brewposition";
            } else if (brewBill.getDynamicObject("brewjob") != null) {
                brewObjId = HRDyObjectPropUtil.getId(brewBill.getDynamicObject("brewjob"));
                brewObjName = "brewjob";
            }
            Date brewDate = brewBill.getDate("brewdate");
            List<DynamicObject> candidateList = candidateMap.get(brewId);
            //过滤已在提名中的员工
            candidateList = candidateList.stream().filter(p -> !nominatingEmpIds.contains(p.getLong("id"))).collect(Collectors.toList());
            for (DynamicObject candidate : candidateList) {
                long candidateId = 0L;
                String candidateName = "";
                if (candidate != null) {
                    candidateId = candidate.getLong("id");
                    candidateName = candidate.getString("name");
                }
                //过滤已被终止提名的人员
                List<Long> terminationEmpIds = terminationEmpMap.get(brewId);
                // A null list means no terminations are recorded for this brew bill, so every
                // remaining candidate is kept.
                if(terminationEmpIds!=null && terminationEmpIds.contains(candidateId)){
                    continue;
                }
                Map<String, Object> customParams = new HashMap<>(4);
                customParams.put("brewObjId", brewObjId);
                customParams.put("brewObjName", brewObjName);
                customParams.put("candidateId", candidateId);
                // Stores the brew target and candidate as a Base64-serialized map in the page
                // cache, keyed by brew bill and candidate. For example, brew bill 1001 with
                // candidate 55 gives the key "brew-candidateId:1001-55"; hyperLinkClick rebuilds
                // the same key to prefill the nomination form.
                String value = SerializationUtils.serializeToBase64(customParams);
                getPageCache().put("brew-candidateId:" + brewId + "-" + candidateId, value);
                TodoCard todoCard = new TodoCard();
                todoCard.setEmpId(candidateId);
                todoCard.setActivityId("cadm_nominatebill");
                todoCard.setActivityName(ResManager.loadKDString("任命提名", "TodoList_8", "tdc-cadm-formplugin", new Object[0]));
                todoCard.setBillId(brewId);
                todoCard.setUsername(candidateName);
                todoCard.setCreateTime(brewDate);
                // A null deadline puts nomination cards after every card with a deadline and hides
                // their deadline area.
                todoCard.setLatestFinishTime(null);
                list.add(todoCard);
            }
        }
        return list;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only clicks on the card title open a bill; other hyperlink fields are ignored.
        if ("activitytitle".equals(fieldName)) {
            DynamicObject entryRow = getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            //调起活动单据
            BillShowParameter billShowParameter = new BillShowParameter();
            // activityid holds the form id chosen in loadData, so it selects which bill form
            // opens.
            String activityId = entryRow.getString("activityid");
            billShowParameter.setFormId(activityId);
            long billId = entryRow.getLong("billid");
            // Nomination cards have no bill to edit: billid holds the brew bill id, and the form
            // opens with parameters read from the page cache instead of a primary key.
            if ("cadm_nominatebill".equals(activityId)) {
                long candidateId = entryRow.getLong("depempid");
                String value = getPageCache().get("brew-candidateId:" + billId + "-" + candidateId);
                // If nothing is cached under the key, the nomination form still opens, but with no
                // custom parameters.
                if (StringUtils.isNotEmpty(value)) {
                    Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(value);
                    Long brewObjId = (Long) customParams.get("brewObjId");
                    String brewObjName = (String) customParams.get("brewObjName");
                    customParams.put("candidate", String.valueOf(candidateId));
                    // The cached target name becomes the parameter key, for example "brewposition"
                    // mapped to "123", and the brew bill id is passed as a string under
                    // cadm_brewbill.
                    customParams.put(brewObjName, String.valueOf(brewObjId));
                    customParams.put("cadm_brewbill", String.valueOf(billId));
                    billShowParameter.setCustomParams(customParams);
                }
            } else {
                // Every other activity opens its existing bill by primary key in edit status.
                billShowParameter.setPkId(billId);
                billShowParameter.setStatus(OperationStatus.EDIT);
            }

            // Opens in a new main tab and registers this plugin as the close callback, identified
            // by the "aaa" key.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCloseCallBack(new CloseCallBack(this,"aaa"));
            this.getView().showForm(billShowParameter);
        }
    }
}
