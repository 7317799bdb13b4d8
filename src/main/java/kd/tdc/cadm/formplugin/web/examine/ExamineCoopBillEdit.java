/*
 * Edits an examination cooperation bill, where a handler scores each exam item with a rate
 * control. preOpenForm settles the primary key and refuses non-handlers unless "showFromExamBill"
 * is set. It opens the form for edit only while the bill is TO_BE_HANDLED. beforeBindData builds
 * one label, an optional remark and one rate per exam item, then seeds the page cache with each
 * score under "rateap-<itemId>". onGetControl supplies those Rate controls with this plugin as
 * listener, and update writes changed scores back to the cache. On save or submit,
 * beforeDoOperation copies the cached scores into the entry rows, so the page cache is the state
 * shared from rendering to saving.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.common.enums.nominate.ApplyTypeEnum;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;

/**
 * 考察协作单 表单插件
 *
 */
public final class ExamineCoopBillEdit extends HRCoreBaseBillEdit implements  RateListener {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ExamineCoopBillEdit.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        CadmFormService cadmFormService = new CadmFormService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long id = dataEntity.getLong("id");
        String coopStatus = dataEntity.getString("coopstatus");
        long handlerId = dataEntity.getLong("handler_id");
        // A non-null value means the bill was opened from the examination bill. The form is then
        // read-only, and values are cleared unless the bill is completed or discarded with a
        // handler.
        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");

        // 评价信息
        String lock = "view,submit,audit";

        // 待处理的协作单 非从考察中心打开 才能真正锁定控件不可修改操作 其余都不可以修改提交
        if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) || showFromExamBill != null) {
            // Any status other than TO_BE_HANDLED, or opening from the examination bill, also
            // locks new and edit and hides the save and submit buttons.
            lock = "new,edit,view,submit,audit";
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
        }

        // 核查信息
        DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopBillById("entryentity.examitem,entryentity.itemremark,entryentity.score", id);

        // The list order decides the label numbering and the rate control keys built below.
        List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(examCoop);

        // 处理完成状态打开浏览架页面时 后清除数据
        if (showFromExamBill != null) {
            // 处理完成 结果或岗位或备注回显
            setValueFromParent(coopStatus, examItemBoList, handlerId);
        }

        /*-------------------------动态控件动态表单开始------------------------------*/

        FlexPanelAp flexPanelAp = createAp(examItemBoList, lock);
        Container flexPanel = this.getView().getControl("rateflex");
        // Adding the runtime items lets the view resolve the "rateap-" keys. getControl on them
        // goes through onGetControl, which builds a Rate bound to this listener.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            BigDecimal score = examItemBo.getScore();
            String key = "rateap-" + examItemId;
            // Every item must be seeded here because beforeDoOperation parses the cached text with
            // new BigDecimal. score must be non-null for toString.
            this.getView().getPageCache().put(key, score.toString());
            Rate rate = this.getView().getControl(key);
            rate.setRateScore(score);
        }

        // Sends the generated panel metadata to the client so the new controls render.
        this.getView().updateControlMetadata("rateflex", flexPanelAp.createControl());
        /*-------------------------------end--------------------------------------*/

        /*-------------------------被考察人弹框显示------------------------------*/
        // 发起没有选上 默认全候岗位
        DynamicObjectCollection interviewee = this.getModel().getDataEntity().getDynamicObjectCollection("interviewee");
        // The default-interviewee control is shown only when no interviewee was chosen.
        this.getView().setVisible(CollectionUtils.isEmpty(interviewee), new String[]{"defaultinterviewee"});
        /*-------------------------------end--------------------------------------*/

        /*-------------------------单据头 人员信息 任职信息显示------------------------------*/
        Map<String, Object> customParams = buildCustomParams();
        cadmFormService.showBillHead(this.getView(), "headbillinfo", customParams);
        cadmFormService.showPersonInfoCard(this.getView(), "personcardflex");
        cadmFormService.showAppointInfoFlex(this.getView(), "tabpageap");
        /*-------------------------------end--------------------------------------*/

        /*-------------------------剩余时间回显------------------------------*/
        // 过滤数据 不能依赖于数据情况 根据状态来限定
        calculateRemainingDays(dataEntity);
        /*-------------------------------end--------------------------------------*/

        // 设置结果 预处理考察协作单 指定结果
        setCoopResultCombo();

        // 协作状态标签
        getModel().setValue("coopstatuslab", ExamCoopStatusEnum.getEnumByVal(coopStatus).getName());
        // Values set while binding, such as the status label, remaining days and cleared fields,
        // are not reported as user changes.
        getModel().setDataChanged(false);

    }

    /**
     * Keeps stored results when the bill is COMPLETED, or DISCARD with a nonzero handler.
     * Otherwise it blanks the result, comment and score and zeroes the in-memory item scores. For
     * example, DISCARD with handlerId 0 is cleared.
     */
    private void setValueFromParent(String coopStatus, List<ExamItemBo> examItemBoList, long handlerId) {

        // 如果是处理完成 且处理人存在 (处理完成考察协作单实际处理人可能不一样 人员被调岗了 或 因为异动调岗了)
        // 处理人被放弃
        final boolean isCompleted = ExamCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus);
        final boolean isDiscard =
                ExamCoopStatusEnum.DISCARD.getNumber().equals(coopStatus) && handlerId != 0L;

        if (!isCompleted && !isDiscard) {
            this.getModel().setValue("coopresult", "");
            this.getModel().setValue("coopcomment", "");
            this.getModel().setValue("score", 0);
            // 考察项分数默认全部设置为0
            examItemBoList.forEach(p->p.setScore(BigDecimal.ZERO));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载附件
        loadAttachments();

        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");
        if (showFromExamBill != null){
            // The cast requires the id value to be a Long.
            long id = (Long) this.getModel().getValue("id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_examinecooperate", id, "attachmentpanelap");
            // Attachments are bound only when some exist and the bill is COMPLETED; otherwise the
            // panel and its label are both hidden.
            if (!CollectionUtils.isEmpty(attachments)
                    &&
                    ExamCoopStatusEnum.COMPLETED.getNumber().equals(this.getModel().getDataEntity().getString("coopstatus"))) {
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
                attachmentPanel.bindData(attachments);
            }else {
                this.getView().setVisible(Boolean.FALSE,new String[]{"attachmentpanelap","attachlap"});
            }
        }
    }

    /**
     * Runs only when the bill was not opened from the examination bill, and shows the exam plan's
     * attachments. It is called after binding and again after save or submit.
     */
    private void loadAttachments() {
        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");
        if (showFromExamBill == null) {
            DynamicObject examPlan = (DynamicObject) this.getModel().getValue("examplan");
            long examPlanId = examPlan.getLong("id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_examplan", examPlanId, "attachmentpanelap");
            logger.info("attachments:{}", attachments);
            if (CollectionUtils.isEmpty(attachments)) {
                // 从考察方案取 没有附件不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"examplanpanel", "attachlab"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"examplanpanel", "attachlab"});
                AttachmentPanel attachmentPanel = this.getView().getControl("examplanpanel");
                attachmentPanel.bindData(attachments);
            }
        }
    }

    /**
     * Collects the values that showBillHead renders in the header. nominatebill must be present,
     * and the handler name and number are added only when a handler exists.
     */
    private Map<String, Object> buildCustomParams() {
        DynamicObject bill = this.getModel().getDataEntity();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("billno", bill.getString("billno"));
        DynamicObject nominateBill = bill.getDynamicObject("nominatebill");
        customParams.put("appointtype", nominateBill.getString("appointtype.name"));
        customParams.put("orgname", nominateBill.getString("org.name"));

        // 考察协作
        customParams.put("billtypename",
                ResManager.loadKDString("考察协作", "ExamineCoopBillEdit_2", "tdc-cadm-formplugin"));
        // 审批状态
        final ExamCoopStatusEnum coopStatusEnum =
                ExamCoopStatusEnum.getEnumByVal(bill.getString("coopstatus"));
        customParams.put("statusname", coopStatusEnum.getName());
        // 状态颜色
        customParams.put("statustype", coopStatusEnum.getStatusType());
        // 处理人
        DynamicObject handler = bill.getDynamicObject("handler");
        if (!Objects.isNull(handler)) {
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            customParams.put("handlername", handlerName);
            customParams.put("handlernumber", handlerNumber);
        }
        // 处理时间
        customParams.put("handletime", bill.getDate("handletime"));
        // 速发判断
        String applyType = bill.getString("nominatebill.applytype");
        // True only when the nominate bill's apply type equals the FAST value.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(applyType));

        return customParams;
    }

    /**
     * Fills the result combo from the bill's own result plan, or from the exam plan's result plan
     * loaded by id. Each entry's result text serves as both caption and value.
     */
    private void setCoopResultCombo() {
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        DynamicObject examResultPlan = (DynamicObject)this.getModel().getValue("examresultplan");
        if (examResultPlan == null) {
            DynamicObject examPlan = (DynamicObject) this.getModel().getValue("examplan");
            Long examResultPlanId = examPlan.getDynamicObject("examresultplan").getLong("id");
            examResultPlan = examCoopBillApplicationService.queryExamResultPlanByExamResultPlanId(examResultPlanId);
        }
        ComboEdit comboEdit = this.getControl("coopresult");
        List<ComboItem> data = new ArrayList<>();
        // 获取考察结果方案条目
        DynamicObjectCollection resultPlanEntry = examResultPlan.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : resultPlanEntry) {
            String result = entryRow.getString("result");
            data.add(new ComboItem(new LocaleString(result),result));
        }
        comboEdit.setComboItems(data);
    }


    /**
     * 计算剩余天数（剩余天数 = 考察协作单创建时间 + 时效 - 当前时间）
     *
     * @param dataEntity 考察协作单对象
     */
    private void calculateRemainingDays(DynamicObject dataEntity) {
        String coopStatus = dataEntity.getString("coopstatus");
        // Only pending bills get a number. For a bill created 36 hours ago with examsla 3, it
        // shows 3 − 1.5 = "1.5". Overdue bills go negative, and every other status shows "-".
        if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            // 创建时间+时效 = 最晚完成时间
            long dateTime = calculateLatestCompletionTimeMills(dataEntity);
            long remainingTimeMillis = dateTime - System.currentTimeMillis();
            // Rounds to one decimal place with HALF_UP.
            BigDecimal remainingDays = BigDecimal.valueOf(remainingTimeMillis).
                    divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            this.getModel().setValue("remainingdays", remainingDays.toString());
        } else {
            this.getModel().setValue("remainingdays", "-");
        }
    }

    /**
     * 计算最晚完成时间 时间戳
     */
    private long calculateLatestCompletionTimeMills(DynamicObject dataEntity) {
        Date createTime = dataEntity.getDate("createtime");
        BigDecimal examSla = dataEntity.getBigDecimal("examsla");
        // examsla counts days and may be fractional; the product is cut to whole milliseconds by
        // longValue.
        return createTime.getTime() + examSla.multiply(AppointCommonConstants.MILLISECONDS_IN_A_DAY).longValue();
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // A new Rate is created for each matching key, with this plugin as listener so that update
        // receives score changes.
        if (key.startsWith("rateap-")) {
            Rate rate = new Rate();
            rate.setKey(key);
            rate.setView(this.getView());
            rate.addRateListener(this);
            args.setControl(rate);
        }
    }

    /**
     *  提交操作 比对rate中的分数 是否有0分
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Before save or submit, each entry row's score is replaced by its item's cached rate
        // score, so rate changes reach the model.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {

            boolean hasZero = false;
            // 获取页面缓存中的分数
            Map<String, String> rateScoreMap = this.getView().getPageCache().getAll();


            // 遍历拿到的分数 封装到参数里去
            DynamicObjectCollection examItemScoreRows = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            for (int i = 0; i < examItemScoreRows.size(); i++) {
                DynamicObject row = examItemScoreRows.get(i);
                String examItemId = row.getDynamicObject("examitem").getString("id");
                String key = "rateap-" + examItemId;
                // Looks up the cached score by the same "rateap-<examItemId>" key used when
                // seeding, so every entry row's item must have a cache entry.
                BigDecimal score = new BigDecimal(rateScoreMap.get(key));
                // Writes the score into entry row i, keeping rows and scores aligned by index.
                this.getModel().setValue("score", score, i);
                if (BigDecimal.ZERO.compareTo(score) == 0) {
                    hasZero = true;
                }
            }
        }
    }

    /**
   * 保存或提交单据操作完后
   * 重新加载附件
   *
   * @param afterDoOperationEventArgs 参数
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if ("save".equals(operateKey) || "submit".equals(operateKey)) {
      // Refreshes the exam plan attachment panel after the operation.
      loadAttachments();
    }
  }

  /**
   * 创建容器面板对象
    * @param examItemBoList 考察项
   */
  private FlexPanelAp createAp(List<ExamItemBo> examItemBoList, String lock) {

        // Numbers the items from 1 and adds a remark label only when the remark is non-empty. Each
        // rate is given the lock statuses chosen in beforeBindData.
        CadmFormService cadmFormService = new CadmFormService();
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("rateflex");
        int index = 1;
        for (ExamItemBo examItemBo : examItemBoList) {

            String examItemId = examItemBo.getExamItemId();
            // 3.1: 构建考察项label
            LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
            containerAp.getItems().add(labelAp);

            // 3.2：考察项备注
            if (HRStringUtils.isNotEmpty(examItemBo.getItemRemark())) {
                LabelAp remarkLabelAp = cadmFormService.createRemarkLabelAp(examItemBo);
                containerAp.getItems().add(remarkLabelAp);
            }
            // 3.3：构建rate控件
            RateAp rateAp = cadmFormService.createRateAp(examItemId, lock);
            containerAp.getItems().add(rateAp);
            index++;
        }
        return containerAp;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        BillShowParameter baseShowParameter =  (BillShowParameter) e.getSource();
        // A "formPkId" custom param, which must be a String, replaces the primary key before the
        // id is parsed as a Long.
        String pkId = (String) baseShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            baseShowParameter.setPkId(pkId);
        }
        Long id = Long.valueOf(baseShowParameter.getPkId().toString());

        // 考察协作单状态控制
        DynamicObject bill = examCoopBillApplicationService.queryExamCoopBillById("coopstatus,coophandler,employee", id);
        // 考察协作单的审批状态
        String examineCoopStatus = bill.getString("coopstatus");

        // Collects the user ids of the multi-valued coophandler field for the permission check.
        List<Long> userIds = bill.getDynamicObjectCollection("coophandler").stream()
                .map((value) -> (value.getLong("fbasedataid_id")))
                .collect(Collectors.toList());
        // 当前登陆用户
        long currUserId = RequestContext.get().getCurrUserId();
        Object showFromExamBill = baseShowParameter.getCustomParam("showFromExamBill");
        // 只能处理给自己的
        if (showFromExamBill == null && !userIds.contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。",
                    "ExamineCoopBillEdit_1", "tdc-cadm-formplugin"));
            e.setCancel(true);
        }

        //如果单据状态是待处理，那么则是可编辑状态；否则都是查看状态
        final boolean opStatus = ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(examineCoopStatus);
        // Only TO_BE_HANDLED bills open for edit; every other status opens in view.
        baseShowParameter.setStatus(opStatus ? OperationStatus.EDIT : OperationStatus.VIEW);
        String empName = bill.getString("employee.name");
        // The employee name fills the {0} placeholder of the caption.
        String caption = ResManager.loadKDString("考察协作-{0}", "ExamineCoopBillEdit_3", "tdc-cadm-formplugin",empName);
        baseShowParameter.setCaption(caption);

    }


    @Override
    public void update(RateEvent rateEvent) {
        // Overwrites the seeded cache entry under the control's key with the latest score, which
        // beforeDoOperation reads on save or submit.
        Control rate = (Control) rateEvent.getSource();
        String key = rate.getKey();
        Number rateScore = rateEvent.getRateScore();
        // 插件界面缓存
        this.getView().getPageCache().put(key, rateScore.toString());
    }
}
