/*
 * Backs the exped bill edit page. It steers employee selection to the tenure field and fills the
 * employee and person card from the chosen tenure record. On binding, it loads the bill's coop
 * bills into the entry grid, builds one tab per coop bill holding a read-only embedded view, and
 * shows result counts and a completion ratio. Row buttons are hidden per coop status by a
 * package-data listener. Status-changing operations re-read the status from the database before
 * acting, and their modal forms report back through closedCallBack. The page cache holds
 * "isDefault", so defaults are filled once, and "invokeByFinishExped", so the save message is
 * hidden after finish or stop.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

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
import java.util.Objects;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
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
import kd.tdc.cadm.bussiness.application.external.CallRuleEngineService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.tenure.models.ExpedCoopBo;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.cadm.common.constants.AppointCommonConstants;
import kd.tdc.cadm.common.enums.tenure.ExamPlanTypeEnum;
import kd.tdc.cadm.common.enums.tenure.ExpedCoopStatusEnum;
import kd.tdc.cadm.common.enums.tenure.ExpedStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 selection on the employee field so that picking an employee can be sent through
 * the tenure field instead.
 */
public final class ExpedBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Adds the employee F7 hook after the base plugin has registered its own listeners; without it
     * beforeF7Select never fires for the employee field.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit basedataEdit = this.getView().getControl("employee");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Cancels every employee lookup dialog, so the employee field is never filled from its own
     * list. Only a real click on the F7 button clicks the tenure field instead; other triggers are
     * just cancelled. The employee is then set in propertyChanged from the chosen tenure record.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if (HRStringUtils.equals(fieldName, "employee")) {
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            boolean f7Click = basedataEdit.isF7Click();
            // The cancel happens before the click check, so even typed or non-click lookups on the
            // employee field are blocked.
            event.setCancel(true); // cancel F7 dialog
            if (!f7Click) {
                return;
            }
            BasedataEdit control =  this.getControl("tenure");
            control.click();  // open the tenure selection instead
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        setColItemVisible();
    }

    /**
     * Registers a listener that runs as each cell of the entry grid is packaged and filters the
     * row's operation column items by the row's coop status. Urge shows only when to be handled,
     * start only when not started, restart when to be handled or completed, and adjust person when
     * not started or to be handled. For example, a completed row keeps only restart among these
     * four.
     */
    private void setColItemVisible() {
        EntryGrid entryGrid =  this.getView().getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            // The coop status is read for every packaged cell, but it is used only when the cell
            // belongs to the operation column named below.
            String coopstatus = pkEvent.getRowData().getString("expedcoop.coopstatus");
            if ((pkEvent.getSource() instanceof OperationColumn)
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) (pkEvent.getSource()))
                    .getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    String operationKey = operationColItem.getOperationKey();
                    // Each clause hides one operation key when the row status is outside that
                    // key's allowed set; keys not named here are never hidden.
                    boolean isHide = ("donothing_urge".equals(operationKey)
                            && !ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus))
                            || ("donothing_start_coop".equals(operationKey)
                            && !ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopstatus))
                            || ("donothing_restart_coop".equals(operationKey)
                            && (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus)
                            && !ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopstatus)))
                            || ("adjust_person".equals(operationKey)
                            && (!ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopstatus)
                            && !ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopstatus)));
                    // Items are both hidden and locked, so a hidden button also cannot be
                    // triggered on that row.
                    if (isHide) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    /**
     * Receives the answer to the restart confirmation shown in afterDoOperation; the callback id
     * must match the one given to ConfirmCallBackListener there. Only a Yes result goes on to
     * restart the current row's coop bill.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("donothing_restart_coop".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                startCoopByType("restart_coop");
            }
        }
    }

    /**
     * Fills defaults for a new bill. Once the "isDefault" cache entry is "false", nothing at all
     * is set again, not even creator and create time. Launch parameters, when present, supply
     * employee, empposrel (stored in empposorgrel) and tenure, and they set that flag.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isDefault = this.getPageCache().get("isDefault");
        if (HRStringUtils.equals(isDefault, "false")) {
            return;
        }
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
        this.getModel().setValue("createtime", new Date());
        // The cache flag is written only when launch parameters exist, so a bill opened without
        // them gets creator and time reset on each new-data event.
        if (!CollectionUtils.isEmpty(customParams)) {
            this.getPageCache().put("isDefault", "false");
            this.getModel().setValue("employee", customParams.get("employee"));
            this.getModel().setValue("empposorgrel", customParams.get("empposrel"));
            this.getModel().setValue("tenure", customParams.get("tenure"));
        }
    }


    /**
     * Coop data is loaded before binding so the dynamic tabs and entry rows exist when the view is
     * bound; the dirty flag is then cleared so loading does not count as an edit.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        loadPageCoopData();
        this.getModel().setDataChanged(false);
    }

    /**
     * Rebuilds everything derived from the coop bills. It loads the coop bills, converts them,
     * fills the entry grid, sets the arrange-record ratio and plan, builds the tab metadata,
     * refreshes the stored ratio and plan, computes result counts, and opens each coop bill into
     * its tab. It runs at bind time, after start, restart and save_startexped succeed, and after a
     * failed save or submit. The tab page keys built in createAp must match those used here and in
     * showExamCoopLayout.
     */
    private void loadPageCoopData() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long expedId =  dataEntity.getLong("id");
        DynamicObject[] coopBills = getExpedCoopDataByExpedId(expedId);
        // With no coop bills, only the empty-state panel is shown and no tabs are built.
        if (coopBills.length > 0) {
            List<ExpedCoopBo> expedCoopBos = parseCoopBills(coopBills);
            // 设置考察协作单的分录可见
            setExpedCoopEntryVisible(true);
            // 加载分录信息
            loadExamCoopEntry(expedCoopBos);
            loadHisData(expedCoopBos);
            // 加载考察协作单流程信息
            FlexPanelAp flexPanelAp = createAp(expedCoopBos);
            Container flexPanel =  this.getView().getControl("examdetailsflex");
            // Runtime items are added to the live container and its metadata is replaced before
            // updateView, so the tab pages exist before forms are shown into them.
            flexPanel.getItems().addAll(((Container)flexPanelAp.buildRuntimeControl()).getItems());
            this.getView().updateControlMetadata("examdetailsflex", flexPanelAp.createControl());
            this.getView().updateView("examdetailsflex");
            // Runs after loadHisData; when opened from an arrange record it returns at once, so
            // the ratio and plan set by loadHisData are kept.
            refreshValue(expedId);
            setResultStatistics(expedCoopBos);
            // 在各标签页中显示考察协作单
            for (ExpedCoopBo examCoopBo : expedCoopBos) {
                String key = "examdetailstabpageap-" + examCoopBo.getCoopId();
                this.showExamCoopLayout(key);
            }
            Tab tab =  this.getControl("examdetailstabap");
            // Index zero is safe here because this branch runs only when at least one coop bill
            // exists.
            String firstKey = "examdetailstabpageap-" + expedCoopBos.get(0).getCoopId();
            // 默认展示第一个协作办理单
            tab.activeTab(firstKey);
        } else {
            setExpedCoopEntryVisible(false);
        }
        // Cleared again because the entry rows and values set above mark the model as changed.
        this.getModel().setDataChanged(false);
    }


    /**
     * Lays out the header by bill status. For the NOT status the read-only header is hidden, and
     * so is the editable person card when no tenure has been chosen. A blank status is set to NOT.
     * Any other status copies the header into the "copy" fields of the read-only header, hides the
     * editable header and shows the view person card.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A blank ratio is shown as "-" on the loaded entity only, not through setValue.
        if (HRStringUtils.isEmpty(dataEntity.getString("expedcoopratio"))) {
            dataEntity.set("expedcoopratio", "-");
        }
        String expedStatus = dataEntity.getString("expedstatus");
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        if (ExpedStatusEnum.NOT.getNumber().equals(expedStatus)) {
            this.getView().setVisible(Boolean.FALSE, "headflexview");
            // 若未选择转正档案，则不显示人员信息卡片
            if (Objects.isNull(employee)) {
                this.getView().setVisible(Boolean.FALSE, "personinfocardedit");
            }
        } else {
            // Blank status on a new bill becomes NOT here; the first save then moves it on in
            // beforeDoOperation.
            if (HRStringUtils.isEmpty(expedStatus)) {
                this.getModel().setValue("expedstatus", ExpedStatusEnum.NOT.getNumber());
            } else {
                this.getModel().setValue("billnocopy", dataEntity.getString("billno"));
                // Needs org to be set on any bill whose status is neither blank nor NOT, since org
                // is read without a null check.
                this.getModel().setValue("orgcopy", dataEntity.getDynamicObject("org").getString("name"));
                this.getModel().setValue("createtimecopy", dataEntity.getDate("createtime"));
                this.getModel().setValue("createdatenew", dataEntity.getDate("createtime"));
                this.getModel().setValue("creatorcopy", dataEntity.get("creator"));
                this.getView().setVisible(Boolean.FALSE, "headflexedit");
                // 展示员工信息卡片
                this.showPerInfoCardFlex(dataEntity, "personinfocardview");
            }
        }
        // The editable person card is opened whenever an employee exists, in every status branch.
        if (!Objects.isNull(employee)) {
            this.showPerInfoCardFlex(dataEntity, "personinfocardedit");
        }
        // 控制按钮显隐
        this.getView().setVisible(ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus), "bestart");
        this.getView().setVisible(ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus), "inexplore");
        this.getView().setVisible(ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus), "finishstatus");
        this.getView().setVisible(ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus), "stopstatus");
        this.getModel().setDataChanged(false);
    }

    /**
     * Looks up the tenure record's employee id through the tenure service and opens the base-info
     * form in view mode inside the container named by targetKey. Requires tenure to be set on the
     * entity; the employee id is passed as a string parameter.
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity, String targetKey) {
        TenureApplicationService tenureService = new TenureApplicationService();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("employee.id",
                dataEntity.getDynamicObject("tenure").getPkValue());
        showParameter.setCustomParam("employee", tenureDy.getString("employee.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the coop bills to show. If an "arrangeRecordId" launch parameter is present (the page
     * was opened from an examination record), the bills come from that record; otherwise they are
     * the bill's non-abandoned coop bills. Non-empty results pass through adjustCoopsBySeq, whose
     * output replaces the array.
     */
    private DynamicObject[] getExpedCoopDataByExpedId(Long expedId) {
        ExpedCoopBillApplicationService expedCoopService = new ExpedCoopBillApplicationService();
        String selectProperties = "coopstatus,expedplan,expedplan.examplanentry,coopresult,coopcomment,examsla,isurge,"
                + "createtime,cooptaketime,itemgroup"
                + ",entryentity.examitem,entryentity.score,entryentity.itemremark,examarrrecordid,"
                   + "startTime,handler,handletime";
        // The record id is parsed from its string form, so it may arrive as a number or a numeric
        // string.
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        // 如果是通过考察跳转过来的，通过考察记录id获取表单数据
        DynamicObject[] coops;
        if (arrangeRecordId != null) {
            coops = expedCoopService.queryExpedCoopByArrangeRecordId(selectProperties, Long.parseLong(arrangeRecordId.toString()));
        } else {
            coops = expedCoopService.queryNotAbandonedDataByExpedId(selectProperties, expedId);
        }
        // Only for the bill's own coop bills, unfinished ones have result and comment blanked and
        // every item score set to zero. This changes only the loaded objects; nothing is saved
        // here.
        if (arrangeRecordId == null) {
            Arrays.stream(coops).forEach(value -> {
                if (!ExpedCoopStatusEnum.COMPLETED.getNumber().equals(value.getString("coopstatus"))) {
                    value.set("coopresult", "");
                    value.set("coopcomment", "");
                    DynamicObjectCollection entryEntity =  value.getDynamicObjectCollection("entryentity");
                    entryEntity.forEach(element -> element.set("score", 0));
                }
            });
        }
        if (coops.length > 0) {
            coops = expedCoopService.adjustCoopsBySeq(coops);
        }
        return coops;
    }

    /**
     * Shows the coop areas and hides the empty panel, or the reverse. The no-data panel starts
     * hidden, and for complete or terminated bills it appears only when there is no coop data. In
     * those two states the records panel is always disabled.
     */
    private void setExpedCoopEntryVisible(boolean visible) {
        this.getView().setVisible(visible, "entryentity", "expedinfoflex", "expeddetailflex", "examdetailsflex");
        this.getView().setVisible(!visible, "emptyexpedcoopflex");
        String expedStatus = this.getModel().getDataEntity().getString("expedstatus");
        this.getView().setVisible(Boolean.FALSE, "nodataflex");
        if (ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus)
                || ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus)) {
            this.getView().setVisible(!visible, "nodataflex");
            this.getView().setEnable(Boolean.FALSE, "recordsflex");
        }
    }

    /**
     * Counts coop results and formats them as "result count" pairs joined by five spaces. For
     * example, results A, A, B give "A 2     B 1"; the pair order follows the grouping map and is
     * not fixed. When opened from an arrange record, only coop bills with a non-null, non-zero
     * handler are counted. No results shows "-".
     */
    private void setResultStatistics(List<ExpedCoopBo> expedCoopBos) {
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        Map<String, Long> resultStatisticsMap;
        if (arrangeRecordId != null) {
            resultStatisticsMap = expedCoopBos.stream()
                    .filter(p -> p.getHandlerId() != null && p.getHandlerId() != 0L)
                    .map(ExpedCoopBo::getCoopResult)
                    .filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        } else {
            // 先统计办理结果
            resultStatisticsMap = expedCoopBos.stream()
                    .map(ExpedCoopBo::getCoopResult)
                    .filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        }
        // 将办理结果转换成字符串满足页面格式要求
        String resultStatisticsStr = resultStatisticsMap.entrySet().stream()
                .map(entry -> MessageFormat.format("{0} {1}", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("     "));
        Label resultStatisticsLabel =  this.getControl("resultstatistics");
        if (HRStringUtils.isEmpty(resultStatisticsStr)) {
            resultStatisticsStr = "-";
        }
        resultStatisticsLabel.setText(resultStatisticsStr);
    }

    /**
     * Replaces all entry rows with one row per coop bill. batchCreateNewEntryRow returns the new
     * row indexes in order, so indexArr[i] matches expedCoopBos.get(i). Result and comment are
     * filled only for completed coop bills. The urge cell holds the localized label only for
     * to-be-handled rows and is empty otherwise. The planned items cell gets the array of exam
     * item ids.
     */
    private void loadExamCoopEntry(List<ExpedCoopBo> expedCoopBos) {
        this.getModel().deleteEntryData("entryentity");
        int[] indexArr =  this.getModel()
                .batchCreateNewEntryRow("entryentity", expedCoopBos.size());
        for (int i = 0; i < indexArr.length; i++) {
            ExpedCoopBo expedCoopBo = expedCoopBos.get(i);
            // 设置协作办理单
            this.getModel().setValue("expedcoop", expedCoopBo.getCoopId(), indexArr[i]);
            // 设置协作办理单耗时
            this.getModel().setValue("timeused", expedCoopBo.getTimeUsed(), indexArr[i]);
            if (ExpedCoopStatusEnum.COMPLETED.getNumber().equals(expedCoopBo.getCoopStatus())) {
                // 设置办理结果和办理结论
                this.getModel().setValue("coopresultvalue", expedCoopBo.getCoopResult(), indexArr[i]);
                this.getModel().setValue("coopcomment", expedCoopBo.getCoopComment(), indexArr[i]);
            }
            boolean canUrge = HRStringUtils.equals(expedCoopBo.getCoopStatus(), ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber());
            String urge = ResManager.loadKDString("催办", "ExpedBillEdit_0",
                    "tdc-cadm-formplugin", new Object[0]);
            this.getModel().setValue("urge",canUrge ? urge : "", indexArr[i]);
            // 设置考察项目
            List<ExamItemBo> examItemBoList = expedCoopBo.getExamItemBoList();
            Object[] examItemIdArr = examItemBoList.stream()
                    .map(item -> item.getExamItemId())
                    .toArray();
            this.getModel().setValue("planexpeditem", examItemIdArr, indexArr[i]);
        }
        this.getView().updateView("entryentity");
    }


    /**
     * On save, a blank or NOT status becomes TO_BE_EXAMINE before the save runs, so the first save
     * takes the bill out of draft; other statuses are left as they are.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "save")) {
            String expedStatus = this.getModel().getDataEntity().getString("expedstatus");
            if (HRStringUtils.isEmpty(expedStatus) || ExpedStatusEnum.NOT.getNumber().equals(expedStatus)) {
                this.getModel().setValue("expedstatus", ExpedStatusEnum.TO_BE_EXAMINE.getNumber());
            }
        }
    }

    /**
     * Builds metadata for the details container: a tab control with style 3, sliding and a
     * dropdown icon, holding one page per coop bill. Each page key is the shared prefix plus the
     * coop id, and its title is the item group name. Pages follow list order.
     */
    private FlexPanelAp createAp(List<ExpedCoopBo> expedCoopBos) {
        CadmFormService cadmFormService = new CadmFormService();
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("examdetailsflex");
        TabAp tabAp = new TabAp();
        tabAp.setKey("examdetailstabap");
        // 标签
        tabAp.setTabStyle(3);
        // 可拖拽
        tabAp.setCanSlide(true);
        // 显示下拉
        tabAp.setShowDropdownIcon(true);

        for (ExpedCoopBo expedCoopBo : expedCoopBos) {
            String itemGroupName = expedCoopBo.getItemGroupName();
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("examdetailstabpageap-" + expedCoopBo.getCoopId());
            // 名称为考察项目组
            tabPageAp.setName(new LocaleString(itemGroupName));
            tabAp.getItems().add(tabPageAp);
        }
        containerAp.getItems().add(tabAp);
        return containerAp;
    }

    /**
     * Converts loaded coop bills into ExpedCoopBo objects, in the same order. Every coop bill
     * needs an item group, since its name is read without a null check. Time used comes from the
     * stored take time for completed coop bills; otherwise it is computed live by
     * calculateProcessedTime.
     */
    private List<ExpedCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        CadmFormService cadmFormService = new CadmFormService();
        List<ExpedCoopBo> expedCoopBos = new ArrayList<>(coopBills.length);
        for (DynamicObject coopBill : coopBills) {
            // 考察协作单id
            Long coopBillId = coopBill.getLong("id");
            // 项目组名称
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            // 办理结果
            String coopResult = coopBill.getString("coopresult");
            // 办理结论
            String coopComment = coopBill.getString("coopcomment");
            String coopStatus = coopBill.getString("coopstatus");
            long handlerId = coopBill.getLong("handler.id");
            Date handleTime = coopBill.getDate("handletime");
            // 考察开始时间
            Date startTime = coopBill.getDate("starttime");
            // 办理耗时
            BigDecimal timeUsed;
            if (ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus)) {
                timeUsed = coopBill.getBigDecimal("cooptaketime");
            } else {
                timeUsed = calculateProcessedTime(coopStatus, startTime);
            }
            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);
            ExpedCoopBo expedCoopBo =
                    new ExpedCoopBo(coopBillId, itemGroupName, coopResult, coopComment, timeUsed, examItemBoList, coopStatus);
            expedCoopBo.setHandlerId(handlerId);
            expedCoopBo.setHandleTime(handleTime);
            expedCoopBos.add(expedCoopBo);
        }
        return expedCoopBos;
    }

    /**
     * Elapsed time for a to-be-handled coop bill with a start time: milliseconds since start
     * divided by MILLISECONDS_IN_A_DAY, to one decimal place, HALF_UP. For example, an elapsed
     * time of 1.25 divisors gives 1.3. Every other status, or a missing start time, gives zero.
     */
    private BigDecimal calculateProcessedTime(String coopStatus, Date startTime) {
        if (ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) && startTime != null) {
            Date currentDate = new Date();
            BigDecimal costTimeMills = BigDecimal.valueOf(currentDate.getTime() - startTime.getTime());
            return costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY,
                    1, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * When tenure is set to a non-null value, the tenure record's employee is copied into the
     * employee field and the person card is reopened. The tenure property is then passed to
     * setPropertyNotDataChanged, so choosing a tenure is not counted as a change. Clearing tenure
     * does nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        TenureApplicationService tenureService = new TenureApplicationService();
        CadmFormService cadmService = new CadmFormService();
        String name = e.getProperty().getName();
        if ((HRStringUtils.equals(name, "tenure")) && !Objects.isNull(this.getModel().getValue("tenure"))) {
            ChangeData[] changeSet = e.getChangeSet();
            // Tenure is a header field, so the change set holds one entry and its first element
            // carries the new value.
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("employee",
                    newValue.getPkValue());
            this.getModel().setValue("employee", tenureDy.get("employee"));
            cadmService.setPropertyNotDataChanged(this.getModel(), new String[]{"tenure"});
            // 显示人员信息卡片
            this.getView().setVisible(Boolean.TRUE, "personinfocardedit");
            showPerInfoCardFlex(this.getModel().getDataEntity(), "personinfocardedit");
        }
    }

    /**
     * Dispatches post-operation work by operate key, and each branch acts only when the operation
     * succeeded. The status used by several checks is read from the page model at entry, not from
     * the database. Modal forms opened here use the operate key as their close-callback id so
     * closedCallBack can route the reply.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        TenureApplicationService tenureService = new TenureApplicationService();
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        TenureFormService tenureFormService = new TenureFormService();
        CallRuleEngineService ruleService = new CallRuleEngineService();
        ExamineFormService examineFormService = new ExamineFormService();
        String operateKey = args.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String expedStatus =  dataEntity.getString("expedstatus");

        // 保存之后更新转正档案的转正状态
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 若是结束或终止，则此时隐藏保存成功的弹窗
            String invokeByFinishExped = this.getPageCache().get("invokeByFinishExped");
            // The flag is set by closedCallBack just before it invokes save for finish or stop. It
            // hides that save's success message and is removed so later saves show it again.
            if (invokeByFinishExped != null) {
                args.getOperationResult().setShowMessage(false);
                this.getPageCache().remove("invokeByFinishExped");
            }
            // After each successful save, the bill's status and ratio are pushed to its tenure
            // record, so tenure must be set. The page is then refreshed.
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("expedstatus",  dataEntity.getString("expedstatus"));
            paramMap.put("expedcoopratio",  dataEntity.getString("expedcoopratio"));
            paramMap.put("expedresult", " ");
            long tenureId = dataEntity.getDynamicObject("tenure").getLong("id");
            tenureService.updateExpedBillInfo(tenureId, dataEntity.getLong("id"), paramMap);
            this.getView().invokeOperation("refresh");
        }

        // 启动考察协作办理单之后刷新分录
        if ("start_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Starting a coop bill changes its row and tab, so all coop data is reloaded.
            loadPageCoopData();
        }

        // 重启考察协作办理单
        if ("restart_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            loadPageCoopData();
        }

        // 重新转正考察
        if ("donothing_startexped".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The status is re-read from the database because another user may have moved the bill
            // on. Only to-be-examine, in-examine or blank status continue; a missing bill also
            // continues.
            long id =  dataEntity.getLong("id");
            DynamicObject bill = expedBillApplicationService.queryOne("expedstatus", id);
            if (bill != null) {
                String examineStatus = bill.getString("expedstatus");
                if (StringUtils.isNotBlank(examineStatus)
                        && (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(examineStatus)
                        && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(examineStatus))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                            "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
                    return;
                }
            }
            // Creator and org are copied onto the loaded tenure object so the rule engine sees
            // them when matching plans. The matches are then narrowed to plans controlled for the
            // bill's org and of the positive exam type.
            DynamicObject tenureDy =  dataEntity.getDynamicObject("tenure");
            tenureDy.set("creator", dataEntity.get("creator"));
            tenureDy.set("org", dataEntity.get("org"));
            List<Long> planIds = ruleService.matchExpedPlan(tenureDy);
            // 获取受控的考察方案
            List<Long> ids = examineFormService.getControlledExamPlanData(planIds, this.getModel().getDataEntity().getLong("org.id"),
                    ExamPlanTypeEnum.POSITIVE_EXAM);
            if (CollectionUtils.isEmpty(ids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到可用的考察方案，请检查考察方案或规则策略是否配置正确。",
                        "ExpedBillEdit_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            // Builds the start form's input: the tenure object serialized to Base64, the bill id,
            // the plan ids and two option flags. Its close callback returns under
            // "donothing_startexped".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("tenure",
                    SerializationUtils.serializeToBase64(dataEntity.getDynamicObject("tenure")));
            parameter.setCustomParam("id",  dataEntity.getLong("id"));
            // 调整考察方案
            DynamicObjectCollection entryentityList =  dataEntity.getDynamicObjectCollection("entryentity");
            boolean isRestartExamCoop = false;
            // 展示“调整考察方案”、“重启协作”复选框
            boolean isAdjustExamPlan = false;
            // If any row is to be handled or completed, the restart option is shown; if rows exist
            // but none is in those states, plan adjustment is offered. With no rows both flags
            // stay false. For example, rows [not started, completed] give restart true and adjust
            // false.
            if (!entryentityList.isEmpty()) {
                long count = entryentityList.stream()
                        .filter(p -> p.get("expedcoop.coopstatus").equals(ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber())
                                || p.get("expedcoop.coopstatus").equals(ExpedCoopStatusEnum.COMPLETED.getNumber()))
                        .count();
                if (count > 0) {
                    isRestartExamCoop = true;
                } else {
                    isAdjustExamPlan = true;
                }
            }
            parameter.setCustomParam("isRestartExamCoop", isRestartExamCoop);
            parameter.setCustomParam("adjustexamplan", isAdjustExamPlan);
            parameter.setFormId("cadm_startexped");
            parameter.setCustomParam("expedplan", ids);
            parameter.setFormId("cadm_startexped");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(parameter);
        }

        if ("showexamhistory".equals(operateKey) && args.getOperationResult().isSuccess()) {
            showExamHistory();
        }

        // 启动考察协作办理单
        if ("donothing_start_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            startCoopByType("start_coop");
        }

        // 重启考察协作办理单
        if ("donothing_restart_coop".equals(operateKey) && args.getOperationResult().isSuccess()) {
            expedStatus = expedBillApplicationService.queryOne("expedstatus",
                    Long.parseLong(this.getModel().getDataEntity().getPkValue().toString())).getString("expedstatus");
            // This check uses the status re-read from the database. The actual restart waits for the
            // confirmation handled in confirmCallBack.
            if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus)
                    && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                        "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("操作成功后，将废弃之前已启动的考察协作任务，并生成新的任务，且不可撤回，确认继续？",
                    "ExpedBillEdit_10", "tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("donothing_restart_coop", this));
        }

        // 调整转正考察办理人
        if ("adjust_person".equals(operateKey) && args.getOperationResult().isSuccess()) {
            adjustPerson();
        }

        if ("save_startexped".equals(operateKey) && args.getOperationResult().isSuccess()) {
            loadPageCoopData();
        }

        if ("donothing_urge".equals(operateKey) && args.getOperationResult().isSuccess()) {
            urge();
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));

        // 结束转正考察
        if ("donothing_finishexped".equals(operateKey) && args.getOperationResult().isSuccess()) {
            if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus)
                    && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
                        "ExpedBillEdit_2", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            tenureFormService.showFinishWindow(this.getView(), this.getModel().getDataEntity().getPkValue(),
                    new CloseCallBack(this, operateKey));
        } else if ("donothing_stopexped".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 终止转正考察
            if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedStatus)
                    && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。",
                        "ExpedBillEdit_3", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            expedBillApplicationService.setDefaultReasonByDepart(this);
            tenureFormService.showTerminateWindow(this.getView(), dataEntity.get("employee.name"),
                    null, new CloseCallBack(this, operateKey));
        }

        // 单据校验不通过时，重新加载分录数据
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                // 需重新加载分录
                this.loadPageCoopData();
                // 设置操作按钮可见
                this.setColItemVisible();
                this.getView().updateView("entryentity");
            }
        }

    }

    /**
     * Urges the coop bill on the grid's current row. Its status is re-read from the database and
     * must still be to be handled. The "urge" operation gets the coop id as variable "id", then
     * the entry rows are rebuilt from fresh data; the tabs are not rebuilt.
     */
    private void urge() {
        ExpedCoopBillApplicationService expedCoopService = new ExpedCoopBillApplicationService();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        long examCoopId = entryRow.getDynamicObject("expedcoop").getLong("id");
        DynamicObject examCoop = expedCoopService.queryExpedCoopById(examCoopId);
        String coopStatus = examCoop.getString("coopStatus");
        // 不是待办理状态，提示并刷新页面
        if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
            return;
        }
        OperateOption operateOption = OperateOption.create();
        //考察协作单id
        operateOption.setVariableValue("id", String.valueOf(examCoopId));
        this.getView().invokeOperation("urge", operateOption);
        // 更新页面视图
        Long id = (Long) this.getModel().getValue("id");
        DynamicObject[] examCoopArr = this.getExpedCoopDataByExpedId(id);
        List<ExpedCoopBo> expedCoopBos = this.parseCoopBills(examCoopArr);
        this.loadExamCoopEntry(expedCoopBos);
    }

    /**
     * Opens the handler adjustment form for the current row. It is allowed only when the coop
     * bill, read from the database, is not started or to be handled and the bill itself is in
     * examine. The row filter hides the button by coop status alone, so the bill status check
     * happens only here. The row index goes to the form and comes back in its reply.
     */
    private void adjustPerson() {
        ExpedCoopBillApplicationService expedCoopService = new ExpedCoopBillApplicationService();
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        long coopId = entryentity.getLong("expedcoop.id");
        DynamicObject examCoop = expedCoopService.queryExpedCoopBillById("coopStatus", coopId);
        String coopStatus = examCoop.getString("coopStatus");
        DynamicObject exped = expedBillApplicationService.queryOne("expedstatus",
                Long.parseLong(this.getModel().getDataEntity().getPkValue().toString()));
        String expedStatus = exped.getString("expedstatus");
        boolean isAllow = (ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                || ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus))
                && ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedStatus);
        if (!isAllow) {
            // 不是未启动、考察中状态，提示并刷新页面
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("currentRowIndex", currentRowIndex);
        parameter.setFormId("cadm_expedadjustperson");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "expedAdjustPersonCloseCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the history form for this bill in a modal, passing the bill id.
     */
    private void showExamHistory() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("id", dataEntity.getLong("id"));
        parameter.setFormId("cadm_expedhisdynamic");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "expedHisCloseCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Shared by start, called from afterDoOperation, and restart, called after confirmation. The
     * current row's coop bill needs at least one handler. Coop and bill status are re-read from
     * the database. Start needs a not-started coop bill on a bill that is neither complete nor
     * terminated. Restart is refused for not-started, abandoned or terminated coop bills, or for a
     * complete or terminated bill. The invoked operation's success returns to afterDoOperation,
     * which reloads the page data.
     */
    private void startCoopByType(String type) {
        ExpedCoopBillApplicationService expedCoopService = new ExpedCoopBillApplicationService();
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        DynamicObjectCollection coopHandler = entryentity.getDynamicObjectCollection("expedcoop.coophandler");
        if (coopHandler.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败。请添加至少一位考察组成员。",
                    "ExpedBillEdit_9", "tdc-cadm-formplugin", new Object[0]));
            return;
        }
        long coopId = entryentity.getLong("expedcoop.id");
        DynamicObject examCoop = expedCoopService.queryExpedCoopBillById("coopStatus", coopId);
        String coopStatus = examCoop.getString("coopStatus");
        DynamicObject exped = expedBillApplicationService.queryOne("expedstatus",
                Long.parseLong(this.getModel().getDataEntity().getPkValue().toString()));
        String expedStatus = exped.getString("expedstatus");
        // 点击启动按钮，考察状态非[未启动]，表单内容有更新，提示并刷新页面
        if ("start_coop".equals(type) && (!ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                || ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus)
                || ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
            return;
        }
        // 点击重启按钮，考察状态是[未启动，废弃，终止]，表单内容有更新，提示并刷新页面
        if ("restart_coop".equals(type) && (ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)
                || ExpedCoopStatusEnum.ABANDONED.getNumber().equals(coopStatus)
                || ExpedCoopStatusEnum.TERMINATED.getNumber().equals(coopStatus)
                || ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus)
                || ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus))) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败。该考察协作单状态已更新，请重新打开页面。",
                    "ExpedBillEdit_11", "tdc-cadm-formplugin", new Object[0]));
            return;
        }
        // The coop type and coop id go into operation variables as strings; the invoked operation
        // key is the same as the type.
        OperateOption operateOption = OperateOption.create();
        // 考察协作单操作类型
        operateOption.setVariableValue("coop_type", type);
        //考察协作单id
        operateOption.setVariableValue("coopId", String.valueOf(coopId));
        if ("restart_coop".equals(type)) {
            this.getView().invokeOperation("restart_coop", operateOption);
        } else if ("start_coop".equals(type)) {
            this.getView().invokeOperation("start_coop", operateOption);
        }
    }

    /**
     * Only when opened from an arrange record: sets the completion ratio and the plan from
     * history. The ratio is coop bills with a handler × 100 divided by all coop bills, to one
     * decimal place, HALF_UP, plus "%". For example, 2 of 3 gives 200/3 = "66.7%", and none gives
     * "0%".
     */
    private void loadHisData(List<ExpedCoopBo> examCoopBos) {
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        if (arrangeRecordId != null) {
            // Multiplying by 100 before dividing keeps the single decimal place meaningful.
            long handlerNum = examCoopBos.stream().filter(p -> p.getHandlerId() != 0L).count() * 100L;
            // 已办结比例
            BigDecimal ratio = BigDecimal.ZERO;
            if (handlerNum != 0L) {
                ratio = new BigDecimal(handlerNum).divide(new BigDecimal(examCoopBos.size()), 1,
                        RoundingMode.HALF_UP);
            }
            String ratioStr = ratio.toString() + "%";
            this.getModel().setValue("expedcoopratio", ratioStr);
            DynamicObject expedArrange = expedBillApplicationService.getExpedArrangeHisById(
                    "examplanid.id", Long.parseLong(arrangeRecordId.toString()));
            long expedplanid = expedArrange.getLong("examplanid.id");
            this.getModel().setValue("expedplan", expedplanid);
        }
    }

    /**
     * For the bill's own view, reads the stored ratio and plan from the database into the model,
     * replacing anything set during loading. A blank or whitespace-only ratio shows as "-". When
     * opened from an arrange record it does nothing, leaving loadHisData's values in place.
     */
    private void refreshValue(Long expedId) {
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        Object arrangeRecordId = this.getView().getFormShowParameter().getCustomParams().get("arrangeRecordId");
        if (arrangeRecordId != null) {
            return;
        }
        DynamicObject exped = expedBillApplicationService.queryOne("expedcoopratio,expedplan", expedId);
        String expedcoopratio = exped.getString("expedcoopratio");
        long expedplanId = exped.getLong("expedplan_id");
        this.getModel().setValue("expedplan", expedplanId);
        if (StringUtils.isBlank(expedcoopratio)) {
            this.getModel().setValue("expedcoopratio", "-");
        } else {
            this.getModel().setValue("expedcoopratio", expedcoopratio);
        }
        this.getView().updateView("expedcoopratio");
    }

    /**
     * Handles replies from the modal forms opened by this plugin, routed by action id. Every reply
     * reads the tenure id first, so tenure must be set on the bill.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ExpedCoopBillApplicationService expedCoopService = new ExpedCoopBillApplicationService();
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        TenureFormService tenureFormService = new TenureFormService();
        String actionId = evt.getActionId();
        long tenureId = this.getModel().getDataEntity().getDynamicObject("tenure").getLong("id");

        // 结束转正考察
        if ("donothing_finishexped".equals(actionId) && (evt.getReturnData() instanceof Map)) {
            Object returnData = evt.getReturnData();
            Boolean success = (Boolean) ((Map<String, Object>) returnData).get("success");
            if (success) {
                this.getPageCache().put("invokeByFinishExped", "true");
                this.getView().invokeOperation("save");
                expedBillApplicationService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE,
                        null, tenureId, (Long) this.getModel().getDataEntity().getPkValue(), RequestContext.get().getCurrUserId());
                this.getView().showSuccessNotification(ResManager.loadKDString("考察已完成。",
                        "ExpedBillEdit_4", "tdc-cadm-formplugin", new Object[0]));
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }

        // 终止转正考察
        if ("donothing_stopexped".equals(actionId) && (evt.getReturnData() instanceof Map)) {
            Object returnData = evt.getReturnData();
            Boolean success = (Boolean) ((Map<String, Object>) returnData).get("success");
            if (success) {
                this.getPageCache().put("invokeByFinishExped", "true");
                this.getView().invokeOperation("save");
                expedBillApplicationService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED,
                        ((Map<String, Object>) returnData).get("terminatereason"), tenureId,
                        (Long) this.getModel().getDataEntity().getPkValue(), RequestContext.get().getCurrUserId());
                this.getView().showSuccessNotification(ResManager.loadKDString("考察已终止。",
                        "ExpedBillEdit_5", "tdc-cadm-formplugin", new Object[0]));
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        }

        // 重新转正考察
        if ("donothing_startexped".equals(actionId) && (evt.getReturnData() instanceof Map)) {
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            Boolean success = (Boolean) returnData.get("success");
            if (success) {
                tenureFormService.expedStartOpAfterCloseCallBack(this.getView(), evt);
            }
        }

        // 调整转正考察办理人
        if ("expedAdjustPersonCloseCallBack".equals(actionId)) {
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            if (!returnData.isEmpty()) {
                int currentRowIndex = (int) returnData.get("currentRowIndex");
                DynamicObjectCollection coophandler = (DynamicObjectCollection) returnData.get("coophandler");
                DynamicObjectCollection interviewee = (DynamicObjectCollection) returnData.get("interviewee");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",
                        currentRowIndex);
                long coopId = entryRowEntity.getLong("expedcoop.id");
                DynamicObject expedCoop = expedCoopService.queryExpedCoopById(coopId);
                String coopStatus = expedCoop.getString("coopStatus");
                if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus)
                        && !ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                            "ExpedBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection beforeCoopHandler = entryRowEntity.getDynamicObjectCollection("expedcoop.coophandler");
                Set<Long> before = beforeCoopHandler.stream()
                        .map(p -> p.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                Set<Long> after = coophandler.stream()
                        .map(p -> p.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                HashSet<Long> addHandler = new HashSet<Long>(16);
                addHandler.addAll(after);
                addHandler.removeAll(before);
                entryRowEntity.set("expedcoop.coophandler", coophandler);
                entryRowEntity.set("expedcoop.interviewee", interviewee);
                expedCoop.set("coophandler", coophandler);
                expedCoop.set("interviewee", interviewee);
                // The update and the message send share one required transaction. Any failure
                // marks it for rollback and is rethrown as KDBizException with the same message,
                // and the handle is always closed.
                TXHandle txhandle = TX.required();
                try {
                    expedCoopService.updateExpedCoop(expedCoop);
                    // 办理人发生变化，且考察协作单已启动时，向新增办理人发送消息
                    if (!CollectionUtils.isEmpty(addHandler)
                            && !ExpedCoopStatusEnum.NOT_START.getNumber().equals(coopStatus)) {
                        String contentUrl = new UrlBuilder(UrlService.getDomainContextUrl(),"cadm_expedcooperate")
                                .setParameter("formPkId", String.valueOf(coopId)).builder();
                        BosMessageService.sendTemplateMessage(contentUrl, new ArrayList<>(addHandler), coopId,
                                "cadm_expedcooperate", "cadm_startexplore", coopId);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                            "ExpedBillEdit_12", "tdc-cadm-formplugin", new Object[0]));
                    this.getView().updateView("entryentity");
                } catch (Exception exc) {
                    txhandle.markRollback();
                    throw new KDBizException(exc.getMessage());
                } finally {
                    txhandle.close();
                }
            }
        }
    }

    /**
     * Before the form opens, a "formPkId" string parameter becomes the primary key. For a non-zero
     * key, the bill's employee name and status are loaded. For the bill form itself, the caption
     * is the employee-name resource text unless a "caption" parameter overrides it. Statuses that
     * ExpedStatusEnum.isViewStatus accepts open the form in view mode.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        ExpedBillApplicationService expedBillApplicationService = new ExpedBillApplicationService();
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        String pkValue = (String) showParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkValue)) {
            showParameter.setPkId(Long.valueOf(pkValue));
        }
        Long pkId = (Long) showParameter.getPkId();
        if (!Objects.isNull(pkId) && pkId != 0L) {
            DynamicObject dynamicObject = expedBillApplicationService.queryExpedOneById(
                    "employee.name,expedstatus", pkId);
            if ("cadm_expedbill".equals(showParameter.getFormId())) {
                String customCaption = (String)showParameter.getCustomParam("caption");
                String caption = ResManager.loadKDString("转正考察记录-%s", "ExpedBillEdit_6",
                        "tdc-cadm-formplugin", new Object[]{dynamicObject.getString("employee.name")});
                if (HRStringUtils.isNotEmpty(customCaption)) {
                    caption = customCaption;
                }
                showParameter.setCaption(caption);
            }
            if (ExpedStatusEnum.isViewStatus(dynamicObject.getString("expedstatus"))) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Opens the embedded coop form in view mode inside the tab page named by tabKey, with
     * showFromExamBill set. The coop id is the part after the hyphen; the key prefix contains no
     * hyphen, so split[1] is the whole id.
     */
    private void showExamCoopLayout(String tabKey) {
        String[] split = tabKey.split("-");
        Long coopId = Long.valueOf(split[1]);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(coopId);
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("showFromExamBill", true);
        billShowParameter.setCustomParams(customMap);
        billShowParameter.setFormId("cadm_expedcoop_embed");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.getOpenStyle().setTargetKey(tabKey);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
    }
}
