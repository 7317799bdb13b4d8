/*
 * Drives the edit form of an examination bill: it loads the cooperation bills linked to the bill
 * and shows them as grid rows plus one tab per bill, each tab holding an embedded read-only
 * cooperation form. Before it starts, restarts, urges or re-staffs a cooperation bill, and before
 * it opens the start-exam dialog, it reads the bill or cooperation status again from the database,
 * and it stops if that status has moved on. Confirm dialogs and popup forms return through
 * confirmCallBack and closedCallBack, and the callback id picks the branch. The "arrangeRecordId"
 * custom parameter of the show parameter switches several methods between showing arrangement
 * history and showing live data. Within loadPageCoopData, the grid, the tab metadata and the
 * embedded forms are built in that order, and the tab page keys "examdetailstabpageap-<coopId>"
 * link createAp to showExamCoopLayout.
 */
package kd.tdc.cadm.formplugin.web.examine;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.external.BosMessageService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExamCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExamineBillApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamCoopBo;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.common.enums.tenure.ExamCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExamPlanTypeEnum;
import kd.tdc.cadm.common.enums.tenure.ExamineStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * 考察单据 表单插件
 */
public final class ExamineBillEdit extends HRCoreBaseBillEdit {

    /**
     * Registers the grid's package-data listener, which hides row operation buttons by cooperation
     * status. afterDoOperation registers it again after a failed save or consent.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化状态
        this.setColItemVisible();
    }

    /**
     * Only "before_submit" is handled here. If any linked cooperation bill is still pending, the
     * operation is cancelled and a confirm dialog is shown, and confirmCallBack runs "submit" on
     * Yes. Otherwise "submit" is invoked at once and "before_submit" itself is not cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("before_submit".equals(operateKey)) {
            // 当前单据主键
            long examineId = this.getModel().getDataEntity().getLong("id");
            // 查询所有考察协作单
            DynamicObject[] coops = examineBillApplicationService.queryExamineCoopById(
                    "coopstatus", examineId);
            // anyMatch is false for an empty array, so a bill with no cooperation bills goes
            // straight to "submit".
            boolean existUnHandledCoop = Arrays.stream(coops)
                    .anyMatch(coop -> ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(
                            coop.getString("coopstatus")));
            if (existUnHandledCoop) {
                // The listener id "before_submit" is the callback id that confirmCallBack checks
                // to continue the submit.
                this.getView().showConfirm(
                        ResManager.loadKDString("操作成功后，未处理的考察协作单将关闭，确认继续？", "ExamineBillEdit_2", "tdc-cadm-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("before_submit", this));
                // Cancelling stops "before_submit" while the user decides; the submit can only
                // come later from confirmCallBack.
                args.setCancel(true);
                return;
            }

            this.getView().invokeOperation("submit");
        }
    }

    /**
     * Routes answers from the two confirm dialogs raised in this form. Only a Yes result
     * continues; any other answer leaves the form unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("before_submit".equals(callBackId)
                && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().invokeOperation("submit");
        }

        if ("donothing_restart_coop".equals(callBackId)
                && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The restart goes through startCoopByType, which checks statuses again, because the
            // confirm dialog may have stayed open for some time.
            this.startCoopByType("restart_coop");
        }
    }

    /**
     * 根据type的值（restart_coop或start_coop）重新启动考察协作或启动考察协作
     * @param type restart_coop重新启动考察协作 start_coop启动考察协作
     */
    private void startCoopByType(String type) {
        // Works on the entry row that is current in the grid, so the row the user acted on must be
        // current when this runs.
        ExamCoopBillApplicationService examCoopBillApplicationService =
                new ExamCoopBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService =
                new ExamineBillApplicationService();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        // A cooperation bill with no group members is rejected before any database query.
        DynamicObjectCollection coopHandler = entryentity.getDynamicObjectCollection("examinecoop.coophandler");
        if (coopHandler.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败。请添加至少一位考察组成员。", "ExamineBillEdit_18", "tdc-cadm-formplugin"));
            return;
        }
        // Both statuses are read from the database, not from the form, so a page opened long ago
        // cannot start or restart a bill whose state has already changed.
        long coopId = entryentity.getLong("examinecoop.id");
        DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopBillById("coopStatus", coopId);
        String coopStatus = examCoop.getString("coopStatus");
        DynamicObject examine =examineBillApplicationService.queryOne("examinestatus",
                this.getModel().getDataEntity().getPkValue());
        String examineStatus=examine.getString("examinestatus");

        //启动考察协作，协作单须为未开始；重新启动考察协作，协作单不能为未开始/废弃/终止；考察单的状态不能为已完成/终止
        if ("start_coop".equals(type)
                &&(!ExamCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                || ExamineStatusEnum.COMPLETE.getNumber().equals(examineStatus)
                ||ExamineStatusEnum.TERMINATED.getNumber().equals(examineStatus)
        )
        ) {
            // For example, a "start_coop" request on a bill that is already pending, or on any
            // bill whose examination is complete or terminated, ends here.
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。","ExamineBillEdit_6","tdc-cadm-formplugin"));
            return;
        }
        // A restart is refused when the cooperation bill is not started, discarded or terminated,
        // or when the examination is complete or terminated. This leaves pending and completed
        // cooperation bills.
        if ("restart_coop".equals(type)
                &&(ExamCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                || ExamCoopStatusEnum.DISCARD.getNumber().equals(coopStatus)
                || ExamCoopStatusEnum.TERMINATED.getNumber().equals(coopStatus)
                || ExamineStatusEnum.COMPLETE.getNumber().equals(examineStatus)
                ||ExamineStatusEnum.TERMINATED.getNumber().equals(examineStatus)
        )
        ) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败。该考察协作单状态已更新，请重新打开页面。","ExamineBillEdit_19","tdc-cadm-formplugin"));
            return;
        }
        // The option variables carry the type and the cooperation id as a string to the server
        // operation. The same operation key then comes back to afterDoOperation, which reloads the
        // coop area on success.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("coop_type", type);
        operateOption.setVariableValue("coopId", String.valueOf(coopId));

        // Any type other than the two known values does nothing here.
        if ("restart_coop".equals(type)) {
            this.getView().invokeOperation("restart_coop", operateOption);
        } else if ("start_coop".equals(type)) {
            this.getView().invokeOperation("start_coop", operateOption);
        }
    }

    /**
     * 展示考察记录
     */
    private void showExamHistory() {
        // Opens the examination history form as a modal dialog and passes this bill's id as the
        // "id" custom parameter.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("id", dataEntity.getLong("id"));
        parameter.setFormId("cadm_examinehisdynamic");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "examHisCloseCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * 调配考察人员
     */
    private void adjustPerson() {
        // Staff can be adjusted only while the cooperation bill is not started or pending and the
        // examination is in progress. All three statuses are read from the database for the
        // current grid row.
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService=new ExamineBillApplicationService();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        long coopId = entryentity.getLong("examinecoop.id");
        DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopBillById("coopStatus", coopId);
        String coopStatus = examCoop.getString("coopStatus");
        DynamicObject examine =examineBillApplicationService.queryOne("examinestatus",
                this.getModel().getDataEntity().getPkValue());
        String examineStatus=examine.getString("examinestatus");

        boolean isAllow =
                ( ExamCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                        || ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) &&
                        ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus) ;
        if (!isAllow) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineBillEdit_6","tdc-cadm-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // The row index travels to the popup and comes back in its return data; closedCallBack
        // uses it to find the row to update.
        parameter.setCustomParam("currentRowIndex",currentRowIndex);
        parameter.setFormId("cadm_examadjustperson");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "examAdjustPersonCloseCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 考察协作单催办,更新单据属性，刷新页面
     */
    private void urge(){
        // Urging needs the cooperation bill to be pending in the database. After the "urge"
        // operation runs, the grid rows are rebuilt from a new query so that row values such as
        // the urge link match the saved data.
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();

        //获取选中行数据
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        // The cooperation id is read here through the nested "examinecoop" object; the other row
        // handlers use the "examinecoop.id" path.
        long examCoopId = entryRow.getDynamicObject("examinecoop").getLong("id");
        DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopById(examCoopId);
        String coopStatus = examCoop.getString("coopStatus");
        if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber()
                .equals(coopStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineBillEdit_6", "tdc-cadm-formplugin"));
            return;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("id", String.valueOf(examCoopId));
        this.getView().invokeOperation("urge", operateOption);

        // 再把最新的协作单数据查询出来，刷新到界面上
        Long id = (Long) this.getModel().getValue("id");
        DynamicObject[] examCoopArr = this.getExamCoopDataByExamineId(id);
        List<ExamCoopBo> examCoopBos = this.parseCoopBills(examCoopArr);
        this.loadExamCoopEntry(examCoopBos);
    }

    /**
     * Loads the coop area before the head, person card and appointment panels. It then clears the
     * changed flag so that the values set by code during loading do not count as user edits.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.loadPageCoopData();
        // 初始化头Flex面板
        this.initHeadFlex();
        // 初始化人员卡片Flex
        this.initPersonCardFlex();
        // 初始化任用信息
        this.initAppointInfoTab();
        this.getModel().setDataChanged(false);
    }

    /**
     * A completed examination is switched to view status after binding, so its fields cannot be
     * edited.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 考察完成的状态，修改成查看状态
        String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
        if (ExamineStatusEnum.COMPLETE.getNumber().equals(examineStatus)){
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 加载页面考察协作信息
     */
    private void loadPageCoopData() {
        // 考察单ID
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // With zero cooperation bills only the visibility switch runs. Otherwise it fills the
        // grid, applies history values, builds the tab container, refreshes the header values and
        // the statistics, and then shows one embedded form per tab.
        Long id = dataEntity.getLong("id");
        DynamicObject[] coopBills = this.getExamCoopDataByExamineId(id);
        if (coopBills.length > 0) {
            // 解析协作单数据
            List<ExamCoopBo> examCoopBos = this.parseCoopBills(coopBills);
            // 考察协作信息
            this.setExamCoopEntryVisible(true);
            this.loadExamCoopEntry(examCoopBos);
            // 加载历史考察数据
            this.loadHisData(examCoopBos);
            // 加载考察协作分录
            FlexPanelAp flexPanelAp = this.createAp(examCoopBos);
            // The runtime items of the built panel are added to the live container, then its
            // metadata is pushed to the client and redrawn. Without this step the target tabs used
            // by showExamCoopLayout would not exist.
            Container flexPanel = this.getView().getControl("examdetailsflex");
            flexPanel.getItems().addAll(((Container)flexPanelAp.buildRuntimeControl()).getItems());
            this.getView().updateControlMetadata("examdetailsflex", flexPanelAp.createControl());
            this.getView().updateView("examdetailsflex");
            // 刷新考察单值
            this.refreshValue(id);
            // 设置结果统计值
            this.setResultStatistics(examCoopBos);
            // 显示所有考察组Flex
            Tab tab = getControl("examdetailstabap");
            // Each tab gets its embedded form and is activated in turn. Activating the first tab
            // afterwards leaves it selected. get(0) cannot fail because this branch needs at least
            // one bill.
            for (ExamCoopBo examCoopBo: examCoopBos){
                String key = "examdetailstabpageap" + "-" + examCoopBo.getCoopId();
                this.showExamCoopLayout(key);
                tab.activeTab(key);
            }
            // 默认激活第一个考察组的考察项目和受邀人
            String firstKey = "examdetailstabpageap" + "-" + examCoopBos.get(0).getCoopId();
            tab.activeTab(firstKey);
        } else {
            // 考察协作信息隐藏起来
            this.setExamCoopEntryVisible(false);
        }
    }

    /**
     * 加载历史考察数据
     *
     * @param examCoopBos 考察协作分析
     */
    private void loadHisData(List<ExamCoopBo> examCoopBos) {
        // Does something only in arrangement-history mode, where the ratio and plan come from the
        // history record instead of the stored bill values.
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        // 查询下历史参数
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        if (arrangeRecordId != null) {
            // 调配的历史详情，需要计算处理率并回显
            long handlerNum = examCoopBos.stream().filter(p -> p.getHandlerId() != 0).count() * 100;
            BigDecimal ratio = BigDecimal.ZERO;
            if (handlerNum != 0) {
                ratio = new BigDecimal(handlerNum)
                        .divide(new BigDecimal(examCoopBos.size()),
                                1, RoundingMode.HALF_UP);
            }
            String ratioStr = ratio.toString() + "%";
            this.getModel().setValue("examcoopratio", ratioStr);
            // 查询历史拟任用考察方案
            DynamicObject examArrange = examineBillApplicationService.getExamArrangeHisById("examplanid.id", Long.parseLong(arrangeRecordId.toString()));
            long examplanid = examArrange.getLong("examplanid.id");
            this.getModel().setValue("examplan", examplanid);
        }
    }

    /**
     * 根据当前主键ID查询关联的考察协作单据
     *
     * @param id 考察单主键ID
     * @return 考察协作单据
     */
    private DynamicObject[] getExamCoopDataByExamineId(Long id){
        // Returns the cooperation bills either of the chosen arrangement record or of this
        // examination bill, with the listed fields loaded. Every caller parses this array into
        // ExamCoopBo objects.
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        // 需要查询的字段
        String selectProperties = "coopstatus,examplan,examplan.examplanentry,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score,entryentity.itemremark,examarrrecordid,startTime,handler,handletime";
        //如果是调配考察，则需要用选中的调配考察方案ID来查询考察协作单
        DynamicObject[] coops ;
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        if (arrangeRecordId != null){
           coops= examineBillApplicationService.queryExamineCoopByArrangeRecordId(selectProperties,Long.parseLong(arrangeRecordId.toString()));
        }else {
          coops = examineBillApplicationService.queryExamineCoopById(selectProperties,id);
        }
        // In live mode, the result, the comment and every item score of a bill that is not
        // completed are blanked on the loaded objects, so unfinished scoring is never shown.
        // History mode keeps the values as stored.
        if(arrangeRecordId == null){
            Arrays.stream(coops).forEach(coop ->{
                if (!ExamCoopStatusEnum.COMPLETED.getNumber().equals(coop.getString("coopstatus"))){
                    coop.set("coopresult",StringUtils.EMPTY);
                    coop.set("coopcomment",StringUtils.EMPTY);
                    DynamicObjectCollection entryEntity = coop.getDynamicObjectCollection("entryentity");
                    entryEntity.forEach(element -> element.set("score",0));
                }
            });
        }
        // The order service is called only when there are bills; the tab order and the grid order
        // both follow the order it returns.
        if (coops.length > 0){
            coops = examCoopBillApplicationService.adjustCoopsBySeq(coops);
        }
        return coops;
    }

    /**
     * 考察协作信息区域的可见性
     *
     * @param visible 可见性
     */
    private void setExamCoopEntryVisible(boolean visible) {
        // The grid, its panels and the details area are shown together, and the empty placeholder
        // is shown only when they are hidden.
        this.getView().setVisible(visible, "entryentity",
                "flexpanelap1", "flexpanelap2",
                "examdetailsflex");
        this.getView().setVisible(!visible, "examcoopisemptyflex");
        String examineStatus =(String)this.getModel().getValue("examinestatus");
        // "nodataflex" is hidden by default. It is shown, and the not-started panel hidden, only
        // when there are no cooperation bills and the examination is complete or terminated.
        this.getView().setVisible(Boolean.FALSE,"nodataflex");
        if (!visible&&(ExamineStatusEnum.COMPLETE.getNumber().equals(examineStatus)
                ||ExamineStatusEnum.TERMINATED.getNumber().equals(examineStatus))) {
            this.getView().setVisible(Boolean.TRUE,"nodataflex");
            this.getView().setVisible(Boolean.FALSE,"nonstartexamflex");
        }
    }

    /**
     * 刷新页面字段值
     *
     * @param id 考察单主键 ID
     */
    private void refreshValue(Long id) {
        // Runs in live mode only. In history mode loadHisData has already set the plan and the
        // ratio, and this method returns early so they are not overwritten.
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        //如果是调配考察，考察协作比例不为调配数据的比例，重新计算
        if(arrangeRecordId!=null){
            return ;
        }
        DynamicObject examine = examineBillApplicationService.queryOne("examplan,examcoopratio", id);
        String examcoopratio = examine.getString("examcoopratio");
        // "examplan_id" reads the plan's id column directly; it is the same key used in
        // loadHisData.
        long examplanId = examine.getLong("examplan_id");
        this.getModel().setValue("examplan", examplanId);
        // A blank stored ratio is shown as "-".
        if (StringUtils.isBlank(examcoopratio)) {
            this.getModel().setValue("examcoopratio", "-");
        } else {
            this.getModel().setValue("examcoopratio", examcoopratio);
        }
        this.getView().updateView("examcoopratio");
    }

    /**
     * 设置考察结果统计值，例如：推荐任用 5     不推荐任用 3
     *
     * @param examCoopBos 考察协作传输对象
     */
    private void setResultStatistics(List<ExamCoopBo> examCoopBos) {
        // 考察协作结果 key-结果 value-数量
        Map<String, Long> resultStatisticsMap;
        // In history mode only bills with a non-null, non-zero handler count. In both modes empty
        // results are dropped before grouping.
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        if (arrangeRecordId != null){
            resultStatisticsMap = examCoopBos.stream().filter(p-> p.getHandlerId() != null && p.getHandlerId() != 0)
                    .map(ExamCoopBo::getCoopResult).filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        }else{
            resultStatisticsMap = examCoopBos.stream().map(ExamCoopBo::getCoopResult).filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        }

        // 格式化
        String resultStatisticsStr = resultStatisticsMap.entrySet().stream().map(entry -> {
            // Each group becomes "result count", and the groups are joined by five spaces. For
            // example, results A, A, B give "A 2     B 1". The grouping map is a HashMap, so the
            // order of the groups is not fixed.
            return MessageFormat.format("{0} {1}", entry.getKey(), entry.getValue());
        }).collect(Collectors.joining("     "));
        Label resultStatisticsLabel = this.getControl("resultstatistics");
        // If no result survives the filters, "-" is shown.
        if (StringUtils.isBlank(resultStatisticsStr))
            resultStatisticsStr = "-";
        resultStatisticsLabel.setText(resultStatisticsStr);
    }

    /**
     * 加载考察协作分录数据
     *
     * @param examCoopBos 考察协作分析
     */
    private void loadExamCoopEntry(List<ExamCoopBo> examCoopBos) {
        // Deletes every row and creates one new row per ExamCoopBo in list order; indexArr maps
        // list positions to the new row indexes.
        this.getModel().deleteEntryData("entryentity");
        int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", examCoopBos.size());
        for (int i = 0; i < indexArr.length; i++) {
            ExamCoopBo examCoopBo = examCoopBos.get(i);
            this.getModel().setValue("examinecoop", examCoopBo.getCoopId(), indexArr[i]);
            this.getModel().setValue("timeused", examCoopBo.getTimeUsed(), indexArr[i]);
            // 只有考察协作状态为已完成，才显示真正的结果
            if (ExamCoopStatusEnum.COMPLETED.getNumber().equals(examCoopBo.getCoopStatus())) {
                this.getModel().setValue("coopresultvalue", examCoopBo.getCoopResult(), indexArr[i]);
                this.getModel().setValue("coopcomment", examCoopBo.getCoopComment(),indexArr[i]);

            }
            Boolean canUrge = examCoopBo.getCanUrge();
            String urge = ResManager.loadKDString("催办", "ExamineBillEdit_3", "tdc-cadm-formplugin");
            // The urge column holds the localized link text or an empty string, based on the flag
            // set in parseCoopBills, which is true only for pending bills.
            this.getModel().setValue("urge", canUrge ? urge  : "", indexArr[i]);
            List<ExamItemBo> examItemBoList = examCoopBo.getExamItemBoList();
            Object[] examItemIdArr = examItemBoList.stream().map(item -> item.getExamItemId()).toArray();
            // The plan items are stored as an array of examination item ids in a multi-value field
            // of the row.
            this.getModel().setValue("planexamitem", examItemIdArr, indexArr[i]);
        }

        this.getView().updateView("entryentity");
        // Rebuilding rows is not a user edit, so the changed flag is cleared after the grid is
        // reloaded.
        this.getModel().setDataChanged(false);
    }

    /**
     * 初始化人员卡片
     */
    private void initPersonCardFlex(){
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showPersonInfoCard(this.getView(), "personcardflex");
    }

    /**
     * 初始化Flex
     */
    private void initHeadFlex() {
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showBillHead(this.getView(), "headbillinfo");
    }

    /**
     * 初始化人员任用信息
     */
    private void initAppointInfoTab() {
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showAppointInfoFlex(this.getView(), "tabpageap");
    }


    /**
     * Dispatches on the operation key. Apart from the failure branch at the end, each branch runs
     * only when the operation succeeded, and several reload the coop area because the operation
     * changed the data.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        ExamineFormService examineFormService = new ExamineFormService();
        String operateKey = args.getOperateKey();
        if ("consent".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 确认完成性，刷新当前页面
            this.getView().invokeOperation("refresh");
        }
        // 启动考察协作
        if ("start_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 加载页面考察协作信息
            this.loadPageCoopData();
        }
        // 重新启动考察协作
        if ("restart_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 加载页面考察协作信息
            this.loadPageCoopData();
        }

        // Checks that the bill is still waiting for or in examination, then opens the start-exam
        // dialog with the plans allowed for the bill's organisation and the appointment-exam type.
        // With no allowed plan, only an error is shown.
        if ("donothing_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 需要判断当前单据的状态，因为上面的提示界面可能停留的非常久
            // 根据【考察单ID】查询得到具体的考察方案
            // 通过考察单的组织过滤后得到可用的【考察方案】
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long id = dataEntity.getLong("id");
            DynamicObject bill = examineBillApplicationService.queryOne("examinestatus", id);
            String examineStatus = bill.getString("examinestatus");
            if (!ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus) && !ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineBillEdit_6","tdc-cadm-formplugin"));
                return;
            }
            DynamicObject nominateBill = dataEntity.getDynamicObject("nominatebill");
            List<Long> planIds = examineBillApplicationService.queryExamPlanIds(dataEntity.getLong("id"));
            List<Long> ids= examineFormService.getControlledExamPlanData(planIds,this.getModel().getDataEntity().getLong("org.id"),ExamPlanTypeEnum.APPOINT_EXAM);
            if(CollectionUtils.isEmpty(ids)){
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确。", "ExamineBillEdit_5","tdc-cadm-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            // The nomination bill object is serialized to Base64 so that it can travel as a custom
            // parameter of the dialog.
            parameter.setCustomParam("nominatebill", SerializationUtils.serializeToBase64(nominateBill));
            DynamicObjectCollection entryentityList = dataEntity.getDynamicObjectCollection("entryentity");
            boolean isRestartExamCoop = false, isAdjustExamPlan = false;
            // With rows present, any row that is pending or completed marks a restart; otherwise
            // the rows mark a plan adjustment. For example, two not-started rows give
            // adjustexamplan=true, and a row with a completed bill gives isRestartExamCoop=true.
            // With no rows both flags stay false.
            if (!entryentityList.isEmpty()) {
                long count = entryentityList.stream().filter(p -> p.get("examinecoop.coopstatus").equals(ExamCoopStatusEnum.TO_BE_HANDLED.getNumber())
                        || p.get("examinecoop.coopstatus").equals(ExamCoopStatusEnum.COMPLETED.getNumber())).count();
                if (count > 0) {
                    isRestartExamCoop = true;
                } else {
                    isAdjustExamPlan = true;
                }
            }
            parameter.setCustomParam("isRestartExamCoop", isRestartExamCoop);
            parameter.setCustomParam("adjustexamplan", isAdjustExamPlan);
            // 可用考察方案
            parameter.setCustomParam("examplan", ids);
            parameter.setCustomParam("org", this.getModel().getDataEntity().getLong("org.id"));
            parameter.setCustomParam("id", dataEntity.getLong("id"));
            parameter.setFormId("cadm_startexam");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog's close returns to closedCallBack under "startExamCloseCallBack", which
            // hands the event to ExamineFormService.
            parameter.setCloseCallBack(new CloseCallBack(this, "startExamCloseCallBack"));
            this.getView().showForm(parameter);
        }

        if ("showexamhistory".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.showExamHistory();
        }

        if ("donothing_start_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.startCoopByType("start_coop");
        }

        // Only checks the examination status and asks for confirmation here. The restart itself
        // runs from confirmCallBack and then through startCoopByType.
        if ("donothing_restart_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject examine =examineBillApplicationService.queryOne("examinestatus",
                    this.getModel().getDataEntity().getPkValue());
            String examineStatus=examine.getString("examinestatus");
            //根据考察单的状态判断，是否允许操作
            if(!ExamineStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus)&&!ExamineStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus)){
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineBillEdit_6","tdc-cadm-formplugin"));
                return;
            }
            this.getView().showConfirm(
                    ResManager.loadKDString("操作成功后，将废弃之前已启动的考察协作任务，并生成新的任务，且不可撤回，确认继续？", "ExamineBillEdit_7", "tdc-cadm-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("donothing_restart_coop", this));
        }

        if ("adjust_person".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.adjustPerson();
        }

        // 调配考察方案，单据已错变更，需要更新差异分录
        if ("save_startexam".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.loadPageCoopData();
        }
        // 考察协作单催办
        if ("donothing_urge".equals(operateKey)
                && args.getOperationResult().isSuccess()) {
            this.urge();
        }

        // 保存成功,重新刷新界面数据
        if ("save".equals(operateKey) &&
                args.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }

        // 保存失败后，重新显示分录控件的颜色和样式
        if(args.getOperationResult() != null && !args.getOperationResult().isSuccess() &&
                ("save".equals(operateKey) || "consent".equals(operateKey))){
            this.loadPageCoopData();
            this.setColItemVisible();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 设置按钮的可见性
     */
    private void setColItemVisible() {
        // The listener runs each time the grid packages a cell. It acts only on the
        // "operationcolumnap" column and reads the status of the row's cooperation bill.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            String coopstatus = pkEvent.getRowData().getString("examinecoop." + "coopstatus");
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey()))
            {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems)
                {
                    String operationKey = operationColItem.getOperationKey();
                    // && binds tighter than ||, so each operation key has its own clause. Urge
                    // shows only for pending bills, start only for not-started ones, restart for
                    // pending or completed ones, and adjust for not-started or pending ones. For
                    // example, a completed row keeps only restart; other keys are left unchanged.
                    boolean isHide = "donothing_urge".equals(operationKey) && !ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus) ||
                            "donothing_start_coop".equals(operationKey) && !ExamCoopStatusEnum.NOT_START.getNumber().equals(coopstatus) ||
                            "donothing_restart_coop".equals(operationKey) && !ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus)
                                    && !ExamCoopStatusEnum.COMPLETED.getNumber().equals(coopstatus) ||
                            "adjust_person".equals(operationKey) && !ExamCoopStatusEnum.NOT_START.getNumber().equals(coopstatus)
                                    && !ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus);
                    if (isHide) {
                        // Hidden items are also locked, so the operation cannot run from that row.
                        operationColItem.setVisible(Boolean.FALSE);
                        operationColItem.setLocked(Boolean.TRUE);
                    }
                }
            }
        });
    }

    /**
     * 弹窗关闭回调处理
     *
     * @param evt 返回值事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles the returns of the start-exam dialog and the staff-adjust popup. Any other
        // action id only reaches the base class.
        super.closedCallBack(evt);
        ExamCoopBillApplicationService examCoopBillApplicationService = new ExamCoopBillApplicationService();
        ExamineFormService examineFormService = new ExamineFormService();
        String actionId = evt.getActionId();
        if ("startExamCloseCallBack".equals(actionId)) {
            examineFormService.examStartOpAfterCloseCallBack(this.getView(), evt);
        }

        if("examAdjustPersonCloseCallBack".equals(actionId)){
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            // An empty return map means the popup closed without data, and nothing changes.
            if (!returnData.isEmpty()){
                int currentRowIndex = (int) returnData.get("currentRowIndex");
                DynamicObjectCollection coophandler = ((DynamicObjectCollection) returnData.get("coophandler"));
                DynamicObjectCollection interviewee = (DynamicObjectCollection) returnData.get("interviewee");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
                long coopId = entryRowEntity.getLong("examinecoop.id");
                DynamicObject examCoop = examCoopBillApplicationService.queryExamCoopById(coopId);
                String coopStatus = examCoop.getString("coopStatus");
                // The database status is checked again because the popup may have been open for
                // some time.
                if (!ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) && !ExamCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineBillEdit_6", "tdc-cadm-formplugin"));
                    return;
                }
                // 获取操作之前的组成员集合
                DynamicObjectCollection beforeCoopHandler = entryRowEntity.getDynamicObjectCollection("examinecoop.coophandler");
                // 用一个相同的维度去筛选操作之后的新组成员，获取过滤后的fbasedataid
                Set<Long>  before= beforeCoopHandler.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toSet());
                Set<Long> after = coophandler.stream().map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toSet());
                HashSet<Long> addHandler=new HashSet<>(16);
                addHandler.addAll(after);
                addHandler.removeAll(before);
                // 为了刷新表单，需要同时更新分录行数据和数据对象数据
                entryRowEntity.set("examinecoop.coophandler",coophandler);
                entryRowEntity.set("examinecoop.interviewee",interviewee);
                examCoop.set("coophandler",coophandler);
                examCoop.set("interviewee",interviewee);
                examCoopBillApplicationService.updateExamCoop(examCoop);
                // Given the status check above, a message is sent only for pending bills with at
                // least one new member. The link opens the cooperation form with "formPkId" set to
                // the bill id.
                if (!CollectionUtils.isEmpty(addHandler) && !ExamCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)){
                    Long billId = examCoop.getLong("id");
                    Long nominateId = examCoop.getLong("nominatebill.id");
                    String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(),"cadm_examinecooperate").setParameter("formPkId",String.valueOf(billId)).builder();
                    //发送一条待办消息。
                    BosMessageService.sendTemplateMessage(contentUrl,new ArrayList<>(addHandler),nominateId,"cadm_examinecooperate","cadm_startexam",billId);
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ExamineBillEdit_20", "tdc-cadm-formplugin"));
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Passes the model and the "examcoopratio" key to the shared form service before closing;
        // that field is written by loadHisData and refreshValue, not by the user.
        super.beforeClosed(e);
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.setPropertyNotDataChanged(this.getModel(), new String[]{"examcoopratio"});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ExamineBillApplicationService examineBillApplicationService = new ExamineBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // A "formPkId" string parameter, as used in message links, replaces the primary key before
        // the bill is loaded. Long.valueOf throws if the string is not numeric.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
        }
        DynamicObject bill = examineBillApplicationService.queryOne("examinestatus,activityins.handlers,employee.name", billShowParameter.getPkId());
        String examineStatus = bill.getString("examinestatus");
        // A bill whose examination has not been triggered cannot be opened; the open is cancelled
        // with a message.
        if (ExamineStatusEnum.NOT_TRIGGER.getNumber().equals(examineStatus)) {
            e.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。",
                    "ExamineBillEdit_0", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }

        List<Long> userIds = bill.getDynamicObjectCollection("activityins.handlers").stream()
                .map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
        long currUserId = RequestContext.get().getCurrUserId();
        Object checkPerm = billShowParameter.getCustomParam("checkPerm");
        // Unless "checkPerm" is exactly the string "0", the current user must be one of the
        // handlers of the bill's activity instance. A numeric 0 does not match the string check.
        if (!"0".equals(checkPerm) && !userIds.contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。"
                    , "ExamineBillEdit_1", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }
        String empName = bill.getString("employee.name");
        String customCaption = (String) billShowParameter.getCustomParam("caption");
        // The default caption is built from the employee name; a non-empty "caption" parameter
        // replaces it.
        String caption = ResManager.loadKDString("考察记录-{0}", "ExamineBillEdit_4", "tdc-cadm-formplugin", empName);
        if (HRStringUtils.isNotEmpty(customCaption)) {
            caption = customCaption;
        }
        billShowParameter.setCaption(caption);
    }

    /**
     * Tab页签的加载
     *
     * @param examCoopBos 考察协作传输对象
     * @return 考察详情容器
     */
    private FlexPanelAp createAp(List<ExamCoopBo> examCoopBos) {
        // Builds a tab container inside "examdetailsflex" with one page per cooperation bill, in
        // list order. Each page key ends in "-" plus the coop id and each page title is the item
        // group name; loadPageCoopData and showExamCoopLayout rely on these keys.
        CadmFormService cadmFormService = new CadmFormService();
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("examdetailsflex");

        // TabAp
        TabAp tabAp = new TabAp();
        tabAp.setKey("examdetailstabap");
        tabAp.setTabStyle(3);
        tabAp.setCanSlide(true);
        tabAp.setShowDropdownIcon(true);
        for (ExamCoopBo examCoopBo : examCoopBos) {
            String itemGroupName = examCoopBo.getItemGroupName();
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("examdetailstabpageap" + "-" + examCoopBo.getCoopId());
            tabPageAp.setName(new LocaleString(itemGroupName));
            tabAp.getItems().add(tabPageAp);
        }
        containerAp.getItems().add(tabAp);
        return containerAp;
    }

    /**
     * 解析考察协作数据
     *
     * @param coopBills 考察协作单据
     * @return 传输对象
     */
    private List<ExamCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        // Turns each cooperation bill into an ExamCoopBo with its group name, result, comment,
        // status, handler, handle time, items, time used and urge flag; the grid, the tabs and the
        // statistics all read these objects.
        CadmFormService cadmFormService = new CadmFormService();
        List<ExamCoopBo> examCoopBos = new ArrayList<>(coopBills.length);
        for (DynamicObject coopBill : coopBills) {
            Long coopBillId = coopBill.getLong("id");
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            String coopResult = coopBill.getString("coopresult");
            String coopStatus = coopBill.getString("coopstatus");
            String coopComment =coopBill.getString("coopcomment");
            long handlerId =coopBill.getLong("handler.id");
            Date handleTime = coopBill.getDate("handletime");
            Date startTime =coopBill.getDate("starttime");
            BigDecimal timeUsed;
            // Completed bills show their stored time taken; other bills get a value computed from
            // their start time.
            if (ExamCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus)){
                timeUsed=coopBill.getBigDecimal("cooptaketime");
            }else{
                timeUsed=this.calculateProcessedTime(coopStatus,startTime);
            }
            Boolean showUrgeBtn = Boolean.FALSE;
            // The urge flag is true only for pending bills, and it drives the link text in
            // loadExamCoopEntry.
            if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
                // 只有状态为待处理的协作单才支持催办
                showUrgeBtn =  Boolean.TRUE;
            }
            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);
            ExamCoopBo examCoopBo = new ExamCoopBo(coopBillId, itemGroupName, coopResult, timeUsed, showUrgeBtn, examItemBoList);
            examCoopBo.setCoopComment(coopComment);
            examCoopBo.setCoopStatus(coopStatus);
            examCoopBo.setHandlerId(handlerId);
            examCoopBo.setHandleTime(handleTime);
            examCoopBos.add(examCoopBo);
        }
        return examCoopBos;
    }

    /**
     * 封装处理时间
     *
     * @param coopStatus 考察协作状态
     * @param startTime  开始时间(协作时间)
     */
    private BigDecimal calculateProcessedTime(String coopStatus, Date startTime)
    {
        // Only a pending bill with a start time gets elapsed days: milliseconds divided by a day's
        // length, at one decimal with HALF_UP. For example, 129,600,000 ms divided by 86,400,000
        // gives 1.5. Any other status, or a null start time, gives zero.
        if (ExamCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) && startTime != null) {
            Date currentDate = new Date();
           long costMillis= currentDate.getTime() - startTime.getTime();
            BigDecimal costTimeMills=BigDecimal.valueOf(costMillis);
            BigDecimal costDay=costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY, 1, RoundingMode.HALF_UP);
            return costDay;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 显示 表单
     *
     * @param tabKey 目标页签标识，格式为 前缀-协作单ID
     */
    private void showExamCoopLayout(String tabKey) {
        // The key prefix contains no "-", so the second part of the split is the cooperation id
        // placed there by createAp.
        String[] split = tabKey.split("-");
        Long coopId = Long.valueOf(split[1]);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(coopId);
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("showFromExamBill", true);
        billShowParameter.setCustomParams(customMap);
        // The cooperation bill opens in view status inside the tab page named by the key, and
        // "showFromExamBill" tells the embedded form where it is opened from.
        billShowParameter.setFormId("cadm_examcoop_embed");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.getOpenStyle().setTargetKey(tabKey);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
    }

}
