/*
 * Lets the user pick one of the examination plans handed over by the calling list and returns the
 * choice to that caller. Before binding, it sets the org, hides the restart and adjust-handler
 * flexes unless their flags are passed, limits the plan field to the passed ids and defaults it to
 * the first id. After binding, and whenever "examplan" changes, it rebuilds the plan entry grid
 * and the attachment panel from the chosen plan. The grid's cooperation handlers are worked out
 * from the serialized nominate bill. On a successful "donothing_ok", it sends the plan's sourcevid
 * and an interviewee map to the parent and closes.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;

/**
 * @Description 选择考核计划单据界面插件类
 */
public final class StartExamEdit extends HRCoreBaseBillEdit {
    private static final Log LOG = LogFactory.getLog(StartExamEdit.class);
    /**
     * Keys of the flex panels that beforeBindData hides when the matching show flag is missing or
     * false.
     */
    private static final String REPEAT_START_FLEX = "repeatstartexplore";
    private static final String ADJUST_HANDLER_FLEX = "adjusthandler";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        getModel().setValue("org", formShowParameter.getCustomParam("org"));
        // A missing flag counts as false, so both flexes stay hidden unless the caller passes
        // true.
        Boolean isRestartExamCoop = formShowParameter.getCustomParam("isRestartExamCoop") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isRestartExamCoop");
        Boolean isAdjustExamPlan = formShowParameter.getCustomParam("adjustexamplan") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("adjustexamplan");

        if (!isRestartExamCoop) {
            this.getView().setVisible(Boolean.FALSE, new String[]{REPEAT_START_FLEX});
        }
        //非调整考核计划时隐藏调整配合人员按钮
        if (!isAdjustExamPlan) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ADJUST_HANDLER_FLEX});
        }
        //设置过滤条件，默认值
        setExamPlanFilterAndDefaultVal();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据所选考核计划加载考核计划分录及附件
        showExamPlanEntryByExamPlanId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        //触发变动的是考核计划，则刷新考核计划分录
        if ("examplan".equals(key)) {
            showExamPlanEntryByExamPlanId();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The data is returned only when the operation succeeded; on failure the form stays open.
        if ("donothing_ok".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 返回数据给父界面
            Map<String, Object> returnData = new HashMap<>(16);
            // 考核计划id(source_vid)
            Object examPlanSourceVid = getModel().getDataEntity().getDynamicObject("examplan").getLong("sourcevid");
            returnData.put("examplan", examPlanSourceVid);
            Map<String, List<Long>> intervieweeMap = getInterviewee();
            returnData.put("interviewee", intervieweeMap);
            // Data is returned before close so the parent gets it when the form closes.
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 获取面试人员
     * key 考查项组名称，value（该考查项组下所有面试人员的masterid列表）
     *
     * @return 考查项组名称与面试人员的映射
     */
    private Map<String, List<Long>> getInterviewee() {
        // Rows are keyed by item group name, so a later row with the same name replaces an earlier
        // one; for example, rows "A" with [1, 2] and then "A" with [3] leave A mapped to [3].
        Map<String, List<Long>> rltMap = new HashMap<>(16);
        DynamicObjectCollection examPlanEntry = getModel().getDataEntity().getDynamicObjectCollection("examplanentry");
        for (DynamicObject row : examPlanEntry) {
            String itemGroupName = row.getString("itemgroup.name");
            DynamicObjectCollection interviewee = row.getDynamicObjectCollection("interviewee");
            // Each interviewee is read through fbasedataid.masterid; a row with no interviewees
            // maps to an empty list.
            List<Long> list = interviewee.stream().map(p -> p.getLong("fbasedataid.masterid")).collect(Collectors.toList());
            rltMap.put(itemGroupName, list);
        }
        return rltMap;
    }


    @SuppressWarnings("unchecked")
    private void setExamPlanFilterAndDefaultVal() {
        //获取单据列表界面传过来的考核计划id
        List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("examplan");
        BasedataEdit examPlanEdit = this.getView().getControl("examplan");
        // The plan lookup offers only the plans whose id is in the passed list.
        examPlanEdit.setQFilter(new QFilter("id", "in", ids));
        Object examPlan = getModel().getValue("examplan");
        //若当前没有选择考核计划，则默认加载第一个
        if (examPlan == null) {
            getModel().setValue("examplan", ids.get(0));
        }
    }

    /**
     * 根据考核计划id加载考核计划各项信息
     */
    private void showExamPlanEntryByExamPlanId() {
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        DynamicObject examPlan = getModel().getDataEntity().getDynamicObject("examplan");
        // With no plan chosen, nothing is reloaded, and the grid and attachments keep their
        // current state.
        if (examPlan != null) {
            Long examPlanId = examPlan.getLong("id");
            // The plan is fetched again by id through the service, and this result drives the
            // entry rows; the id alone drives the attachments.
            DynamicObject examPlanQ = examineBillApplicationService.queryExamPlanByExamPlanId(examPlanId);
            //加载分录
            loadExamPlanEntry(examPlanQ);
            //加载附件信息
            loadAttachments(examPlanId);
        }
    }

    /**
     * 加载附件信息，无附件时隐藏附件面板
     *
     * @param examPlanId 考核计划id
     */
    private void loadAttachments(Long examPlanId) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_examplan", examPlanId, "attachmentpanelap");
        // With no attachments, both the panel and its label are hidden, and the method returns
        // before binding.
        if (CollectionUtils.isEmpty(attachments)) {
            getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanelap", "labelap"});
            return;
        }
        // They are shown again explicitly because a plan selected earlier may have hidden them.
        this.getView().setVisible(Boolean.TRUE, new String[]{"attachmentpanelap", "labelap"});
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.bindData(attachments);
    }

    /**
     * 加载分录，并按配合人员映射带出各行的配合人员
     */
    private void loadExamPlanEntry(DynamicObject examPlan) {
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        String nominateStr = (String) getView().getFormShowParameter().getCustomParam("nominatebill");
        // The "nominatebill" parameter holds a Base64-serialized DynamicObject; together with the
        // plan it yields a map from each plan entry row id to handler ids.
        DynamicObject nominateBill = (DynamicObject) SerializationUtils.deSerializeFromBase64(nominateStr);
        Map<String, List<Long>> handlerMap = examineBillApplicationService.getExamCoopHandlerMap(examPlan, nominateBill);
        // Clearing first means that switching plans replaces the grid rows instead of appending to
        // them.
        getModel().deleteEntryData("examplanentry");
        DynamicObjectCollection examPlanEntryRows = examPlan.getDynamicObjectCollection("examplanentry");
        // A plan without entry rows leaves the grid empty and does not change the visibility of
        // the OK and cancel buttons.
        if (examPlanEntryRows != null && examPlanEntryRows.size() > 0) {
            // The new row indices line up with the plan rows, so plan row i is written into grid
            // row indexArr[i].
            int[] indexArr = getModel().batchCreateNewEntryRow("examplanentry", examPlanEntryRows.size());
            this.getView().setVisible(true, new String[]{"btn_ok", "btn_cancel"});
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject row = examPlanEntryRows.get(i);
                //考查计划行id
                String id = row.getString("id");
                //考查项组id
                Long itemGroupId = row.getDynamicObject("itemgroup").getLong("id");
                //计划考察项
                DynamicObjectCollection examItems = row.getDynamicObjectCollection("planexamitem");
                getModel().setValue("itemgroup", itemGroupId, indexArr[i]);
                // Plan exam items form a multi-value field, so it is set with an array of the
                // items' fbasedataid ids.
                getModel().setValue("planexamitem", examItems.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).toArray(), indexArr[i]);

                // The lookup uses the row id as a string; when the list is missing or empty, the
                // row's coophandler is left unset.
                List<Long> coopHandlerIds = handlerMap.get(id);
                LOG.info("examplanentry-id:{},coopHandlerIds：{}",id,coopHandlerIds);
                if (!CollectionUtils.isEmpty(coopHandlerIds)) {
                    getModel().setValue("coophandler", coopHandlerIds.toArray(), indexArr[i]);
                }
            }
        }
        // The grid is refreshed once after all rows are filled.
        getView().updateView("examplanentry");
    }
}
