/*
 * Drives the edit page of one tenure record for probation and confirmation, together with the list
 * of inspection bills for that record embedded in "billlistap". In beforeBindData it loads the
 * tenure, sets the two info flags, and shows the confirm button only for pending or delayed
 * records. It also embeds a read-only personal info card, orders the card entries newest first and
 * filters the list to this tenure. In afterDoOperation each successful operation is checked
 * against the record's state and opens a dialog whose CloseCallBack carries the operation key.
 * closedCallBack then switches on that key to write the dialog's result to the tenure or
 * inspection bill and refresh.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.CastUtils;
import kd.tdc.cadm.common.enums.tenure.ExpedStatusEnum;
import kd.tdc.cadm.common.enums.tenure.PositiveOperateEnum;
import kd.tdc.cadm.common.enums.tenure.PositiveStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;

/**
 * 试用及转正管理-编辑态插件
 */
public final class ProbationManageEdit extends HRDynamicFormBasePlugin implements SetFilterListener, HyperLinkClickListener {
    /**
     * Operation keys this plugin handles; afterDoOperation and closedCallBack both return early
     * for any key not listed, so a new dialog-backed operation has to be added here or its result
     * is silently ignored.
     */
    private static final List<String> OPERATE_KEY_LIST = Lists.newArrayList("donothing_exped", "donothing_stopexped", "donothing_finishexped", "donothing_apply", "donothing_seemoredetails", "donothing_list_finishexped", "donothing_list_stopexped");

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl("billlistap");
        // Runs for each cell as the list packages its rows; only cells of the operation column
        // "listoperationcolumnap" are changed, and expedstatus is read from the row being
        // packaged.
        billList.addPackageDataListener(pkEvent -> {
            String expedStatus = pkEvent.getRowData().getString("expedstatus");
            if (pkEvent.getSource() instanceof ListOperationColumnDesc && "listoperationcolumnap".equalsIgnoreCase(((ListOperationColumnDesc) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    String operationKey = operationColItem.getOperationKey();
                    // Only the row-level finish and stop items are affected; every other item in
                    // the column keeps its state.
                    if (!"donothing_list_finishexped".equals(operationKey) && !"donothing_list_stopexped".equals(operationKey))
                        continue;
                    // The row's bill is already completed or terminated, so finishing or stopping
                    // it again is taken away by both hiding and locking the item.
                    if (!ExpedStatusEnum.COMPLETE.getNumber().equals(expedStatus) && !ExpedStatusEnum.TERMINATED.getNumber().equals(expedStatus))
                        continue;
                    operationColItem.setVisible(false);
                    operationColItem.setLocked(true);
                }
            }
        });
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only a click on the plan name link opens anything; one modal inspection bill form is
        // shown for the clicked row, keyed by that row's primary key.
        String fieldName = evt.getFieldName();
        if ("expedplan_name".equals(fieldName)) {
            BillList list = this.getControl("billlistap");
            ListSelectedRow selectedRow = list.getCurrentSelectedRowInfo();
            if (selectedRow != null) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPkId(selectedRow.getPrimaryKeyValue());
                parameter.setFormId("cadm_expedbill");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
            }
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        TenureApplicationService tenureService = new TenureApplicationService();
        ExpedBillApplicationService expedService = new ExpedBillApplicationService();
        // The form's primary key is the tenure id; the same value drives the flag queries, the
        // info card and the list filter.
        Object tenureId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
        DynamicObject tenure = tenureService.queryTenureOneById("id,positiveentryentity",tenureId);
        //判断是否存在正式建议信息
        getModel().setValue("ispositiveinfo", (tenure.getDynamicObjectCollection("positiveentryentity").size()>0));
        //判断是否存在考察信息
        DynamicObject[] expedBills = expedService.queryOriByTenureIdOrderByTime("id,createtime,expedplan,expedcomment,expedresult,expedcoopratio,expedstatus",tenureId);
        // The query is only used to see whether any inspection bill exists for this tenure; its
        // fields and ordering are not read here.
        boolean existExploreData = expedBills.length > 0;
        getModel().setValue("isexpedinfo", existExploreData);

        // The two setValue calls above mark the model as changed; clearing the flag keeps the page
        // from counting as edited when the user has changed nothing.
        getModel().setDataChanged(false);

        String positiveStatus = getModel().getDataEntity().getString("positivestatus");
        // The confirm button is shown only while the confirmation status is pending or delayed,
        // the same states that the "donothing_apply" check in afterDoOperation accepts.
        getView().setVisible(PositiveStatusEnum.TODO.getNumber().equals(positiveStatus) || PositiveStatusEnum.DELAY.getNumber().equals(positiveStatus), "positivebtn");

        this.buildPerInfoCard(tenureId);


        //卡片分录排序插件

        CardEntry cardEntry = getControl("proentryentity");
        // With zero or one entry nothing is hidden or sorted.
        DynamicObjectCollection entryEntity = getModel().getDataEntity().getDynamicObjectCollection("proentryentity");
        if (entryEntity.size() > 1) {
            // Hides the "line" child on the card at the last index, which the hidden child on the
            // final card row implies is the separator line after the last card.
            cardEntry.setChildVisible(false, entryEntity.size() - 1, "line");
            // Bubble sort over the card entries: each adjacent pair is compared and the
            // earlier-dated row is moved down, so the newest operation date ends on top. For dates
            // Jan, Mar, Feb the first pass gives Mar, Jan, Feb and then Mar, Feb, Jan.
            for (int i = 0; i < entryEntity.size() - 1; i++) {
                for (int j = 0; j < entryEntity.size() - i - 1; j++) {
                    Date date1 = entryEntity.get(j).getDate("entryoperationdate");
                    Date date2 = entryEntity.get(j + 1).getDate("entryoperationdate");
                    if (date1.before(date2)) {
                        getModel().moveEntryRowDown("proentryentity", j);
                    }
                }
            }

            // The row moves change the model, so the card entry is redrawn to show the new order.
            getView().updateView("proentryentity");
        }
        BillList billList = getControl("billlistap");
        // Sets the tenure filter right away; setFilter adds the same filter on every later list
        // query.
        billList.setFilter(getQFilter());

    }

    private void buildPerInfoCard(Object tenureId) {
        // Embeds the "cadm_perbaseinfo" form inside the "probationhead" container in view status,
        // passing the tenure id as the "tenure" custom parameter for that form to load from.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_perbaseinfo");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("probationhead");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("tenure", tenureId);
        getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        TenureApplicationService tenureService = new TenureApplicationService();
        TenureFormService tenureFormService = new TenureFormService();
        ExpedBillApplicationService expedService = new ExpedBillApplicationService();
        String operateKey = args.getOperateKey();
        if (!OPERATE_KEY_LIST.contains(operateKey)) return;
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        if (args.getOperationResult().isSuccess()) {
            if ("donothing_apply".equals(operateKey)) {
                //转正申请
                //数据校验-仅可操作转正状态为“待转正/延期转正”的数据。
                if (!PositiveStatusEnum.DELAY.getNumber().equals(dataEntity.getString("positivestatus")) && !PositiveStatusEnum.TODO.getNumber().equals(dataEntity.getString("positivestatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作转正状态为“待转正/延期转正”的数据。",
                        "ProbationManageEdit_0", "tdc-cadm-formplugin",new Object[0]));
                    return;
                }
                Map<String, Object> paramMap = Maps.newHashMap();
                // Employee id and the three probation dates from the current record are passed to
                // the apply window as its starting values.
                paramMap.put("employee", dataEntity.getDynamicObject("employee").getLong("id"));
                //正式日期
                paramMap.put("prepositivedate", dataEntity.getDate("prepositivedate"));
                //计划结束日期 = 试用期计划结束日期
                paramMap.put("planenddate", dataEntity.getDate("planenddate"));
                //实际开始日期 = 开始试用日期
                paramMap.put("realstartdate", dataEntity.getDate("realstartdate"));
                // The operation key becomes the callback's action id, which is how closedCallBack
                // recognises the returned confirmation result.
                tenureFormService.showApplyWindow(getView(), paramMap, new CloseCallBack(this, operateKey));

            } else if ("donothing_exped".equals(operateKey)) {
                //发起考察
                Map<String, Object> params;
                params = Maps.newHashMap();
                params.put("employee", dataEntity.getLong("employee.id"));
                params.put("tenure", dataEntity.getPkValue());

                // The explore window is opened without a CloseCallBack, so closedCallBack gets no
                // "donothing_exped" result from it.
                tenureFormService.showExploreWindow(getView(), params);
            } else if ("donothing_finishexped".equals(operateKey)) {
                //考察完成
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
                        "ProbationManageEdit_1", "tdc-cadm-formplugin",new Object[0]));
                    return;
                }
                // The header action works on the newest inspection bill of this tenure, whose id
                // is passed to the finish window.
                DynamicObject beHandleExpedDy = expedService.queryNewestExpedOneByTenureId("id",pkValue);

                tenureFormService.showFinishWindow(getView(), beHandleExpedDy.getPkValue(), new CloseCallBack(this, operateKey));

            } else if ("donothing_stopexped".equals(operateKey)) {
                //终止考察
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(dataEntity.getString("expedstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。",
                        "ProbationManageEdit_2", "tdc-cadm-formplugin",new Object[0]));
                    return;
                }
                tenureFormService.showTerminateWindow(getView(), dataEntity.get("employee.name"), null, new CloseCallBack(this, operateKey));
            } else if ("donothing_seemoredetails".equals(args.getOperateKey())) {
                BillList billList = this.getControl("billlistap");
                // The selected row's primary key is cast to long, so the key has to be a Long; the
                // bill opens view-only in a modal "cadm_moredetail" form.
                long expedBillId = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setFormId("cadm_moredetail");
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setPkId(expedBillId);
                billShowParameter.setCustomParam("pkId", expedBillId);
                getView().showForm(billShowParameter);
            } else if ("donothing_list_finishexped".equals(args.getOperateKey())) {
                BillList billList = this.getControl("billlistap");
                long expedBillId = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // The list variant checks the status of the selected bill itself, read fresh by
                // id, not the status on the tenure record.
                DynamicObject expedBill = expedService.queryOne("expedstatus", expedBillId);
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedBill.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedBill.getString("expedstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
                        "ProbationManageEdit_1", "tdc-cadm-formplugin",new Object[0]));
                    return;
                }
                tenureFormService.showFinishWindow(getView(), expedBillId, new CloseCallBack(this, operateKey));
            } else if ("donothing_list_stopexped".equals(operateKey)) {
                BillList billList = this.getControl("billlistap");
                long expedBillId = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject expedBill = expedService.queryOne("expedstatus,employee", expedBillId);
                if (!ExpedStatusEnum.TO_BE_EXAMINE.getNumber().equals(expedBill.getString("expedstatus")) && !ExpedStatusEnum.IN_EXAMINE.getNumber().equals(expedBill.getString("expedstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。仅可终止考察状态为“待启动/考察中”的数据。",
                        "ProbationManageEdit_2", "tdc-cadm-formplugin",new Object[0]));
                    return;
                }
                // Called with this plugin before the terminate window opens for a list row; the
                // header stop path does not call it.
                tenureService.setDefaultReasonByDepart(this);
                tenureFormService.showTerminateWindow(getView(), expedBill.get("employee.name"), expedBillId, new CloseCallBack(this, operateKey));
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        TenureApplicationService tenureService = new TenureApplicationService();
        ExpedBillApplicationService expedService = new ExpedBillApplicationService();
        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();
        // Results come back keyed by the action id set in afterDoOperation; anything else,
        // including a missing or non-Map return value, changes nothing.
        if (!OPERATE_KEY_LIST.contains(actionId)) return;
        Object pkValue = getModel().getDataEntity().getPkValue();
        if ("donothing_apply".equals(actionId) && returnData instanceof Map) {
            // Reloads the tenure with its confirmation entries and status and date fields, so the
            // new entry and status changes are applied to a stored copy and saved through the
            // service.
            DynamicObject tenureDy = tenureService.queryTenureOneById("id,positiveentryentity,positiveentryentity.operation,positiveentryentity.operationdate,positiveentryentity.planunit,positiveentryentity.opinion,positiveentryentity.plannumber,positiveentryentity.prepositivedateentry,tenurestatus,positivestatus,realpositivedate,prepositivedate",pkValue);

            String operation = (String) ((Map) returnData).get("operation");
            //添加建议分录
            DynamicObjectCollection positiveEntryEntity = tenureDy.getDynamicObjectCollection("positiveentryentity");
            DynamicObject entry = positiveEntryEntity.addNew();
            // currDate is today at midnight, used for the effective-date comparisons, while the
            // entry's operationdate below keeps the full current time.
            Date currDate = HRDateTimeUtils.truncateDate(new Date());
            entry.set("operation", operation);
            entry.set("operationdate", new Date());
            entry.set("opinion", ((Map) returnData).get("opinion"));
            //正常转正-普通提前延期不通过
            if (HRStringUtils.equals(operation, PositiveOperateEnum.NORMAL.getNumber())) {
                Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");

                tenureDy.set("realpositivedate", realPositiveDate);
                //转正生效：实际转正日期不晚于当前时间，转正状态“已转正”，任职状态“任职中”
                if (HRDateTimeUtils.dayAfter(realPositiveDate, currDate)) {
                    tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                } else {
                    tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                    tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                }

            } else if (HRStringUtils.equals(operation, PositiveOperateEnum.ADVANCED.getNumber())) {
                // Early confirmation uses the same rule written the other way round: a date on or
                // before today's midnight is done and assumed, a later date is not effective.
                Date realPositiveDate = (Date) ((Map) returnData).get("realpositivedate");
                tenureDy.set("realpositivedate", realPositiveDate);
                if (realPositiveDate.compareTo(currDate) <= 0) {
                    tenureDy.set("tenurestatus", TenureStatusEnum.ASSUME.getNumber());
                    tenureDy.set("positivestatus", PositiveStatusEnum.DONE.getNumber());
                } else {
                    //转正状态-转正不生效
                    tenureDy.set("positivestatus", PositiveStatusEnum.INEFFECTIVE.getNumber());
                }
            } else if (HRStringUtils.equals(operation, PositiveOperateEnum.DELAY.getNumber())) {
                // Delay records the planned extension number, unit and new expected date on the
                // entry, and copies the new date to the tenure's expected confirmation date.
                entry.set("plannumber", ((Map) returnData).get("plannumber"));
                entry.set("planunit", ((Map) returnData).get("planunit"));
                entry.set("prepositivedateentry", ((Map) returnData).get("delaypreposdate"));
                //正式建议提交后，如操作为“延期转正”，转正状态-延期转正，正式日期=当前期望转正日期
                tenureDy.set("prepositivedate", ((Map) returnData).get("delaypreposdate"));
                tenureDy.set("positivestatus", PositiveStatusEnum.DELAY.getNumber());
            } else if (HRStringUtils.equals(operation, PositiveOperateEnum.REFUSE.getNumber())) {
                //转正拒绝，转正状态-拒绝转正
                tenureDy.set("positivestatus", PositiveStatusEnum.REFUSE.getNumber());
            }

            // Operations other than the four handled above still add the entry here but change no
            // status.
            tenureService.update(tenureDy);

            getView().showSuccessNotification(ResManager.loadKDString("转正结果已确认。",
                "ProbationManageEdit_3", "tdc-cadm-formplugin",new Object[0]));
            // Refreshing reloads the page so beforeBindData runs again with the saved flags,
            // button visibility and card order.
            getView().invokeOperation("refresh");
        }
        if ("donothing_finishexped".equals(actionId) && returnData instanceof Map) {
            Boolean success = (Boolean) ((Map) returnData).get("success");
            // The returned "success" Boolean is unboxed here, so the result map has to contain it.
            if (success) {
                // The header finish passes the tenure pk and 0L for the bill id; the list paths
                // below pass the specific bill id and the tenure id read from that bill.
                expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, pkValue, 0L, RequestContext.get().getCurrUserId());
                getView().showSuccessNotification(ResManager.loadKDString("考察已完成。",
                    "ProbationManageEdit_4", "tdc-cadm-formplugin",new Object[0]));
                getView().invokeOperation("refresh");
            }
        }
        if ("donothing_stopexped".equals(actionId) && returnData instanceof Map) {
            Boolean success = (Boolean) ((Map) returnData).get("success");
            if (success) {
                // Same call as the header finish but with the terminated status and the reason
                // returned from the terminate window.
                expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, ((Map) returnData).get("terminatereason"), pkValue, 0L, RequestContext.get().getCurrUserId());
                getView().showSuccessNotification(ResManager.loadKDString("考察已终止。",
                    "ProbationManageEdit_5", "tdc-cadm-formplugin",new Object[0]));
                getView().invokeOperation("refresh");
            }
        }
        if ("donothing_list_finishexped".equals(actionId) && returnData instanceof Map) {
            Map<String, Object> rltMap = CastUtils.castMap(returnData, String.class);
            Boolean success = (Boolean) rltMap.get("success");
            if (success) {
                // The list finish window returns the bill id under "pkValue", parsed from its
                // string form.
                long expedId = Long.parseLong(rltMap.get("pkValue").toString());
                DynamicObject expedBill = expedService.queryOne("tenure.id", expedId);
                // The bill's tenure is read through "tenure_id", which is how the "tenure.id"
                // field is exposed on the queried object.
                expedService.completeOrTerminateExpedBill(ExpedStatusEnum.COMPLETE, null, expedBill.getLong("tenure_id"), expedId, RequestContext.get().getCurrUserId());
                getView().showSuccessNotification(ResManager.loadKDString("考察已完成。",
                    "ProbationManageEdit_4", "tdc-cadm-formplugin",new Object[0]));
                getView().invokeOperation("refresh");
            }
        }

        if ("donothing_list_stopexped".equals(actionId) && returnData instanceof Map) {
            Map<String, Object> rltMap = CastUtils.castMap(returnData, String.class);
            Boolean success = (Boolean) rltMap.get("success");
            if (success) {
                // The list terminate window returns the bill id under "expedBillId", a different
                // key from the finish window's "pkValue".
                long expedId = Long.parseLong(rltMap.get("expedBillId").toString());
                DynamicObject expedBill = expedService.queryOne("tenure.id", expedId);
                expedService.completeOrTerminateExpedBill(ExpedStatusEnum.TERMINATED, ((Map) returnData).get("terminatereason"), expedBill.getLong("tenure_id"), expedId, RequestContext.get().getCurrUserId());
                getView().showSuccessNotification(ResManager.loadKDString("考察已终止。",
                    "ProbationManageEdit_5", "tdc-cadm-formplugin",new Object[0]));
                getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        TenureApplicationService tenureService = new TenureApplicationService();
        BaseShowParameter showParameter = (BaseShowParameter) args.getFormShowParameter();
        // The pk is cast to Long, so the key has to be a Long or null; for null or zero (a new
        // record) the default caption stays.
        Long pkId = (Long) showParameter.getPkId();
        if (!Objects.isNull(pkId) && 0 != pkId) {
            // Reads only the employee name, which fills the %s placeholder of the caption.
            DynamicObject dynamicObject = tenureService.queryTenureOriginalOneById("employee.name",pkId);
            showParameter.setCaption(ResManager.loadKDString("干部试用及转正-%s", "ProbationManageEdit_6",
                "tdc-cadm-formplugin", new Object[]{dynamicObject.getString("employee.name")}));
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Registers this plugin for the list's filter and hyperlink events, so setFilter and
        // hyperLinkClick below receive them.
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Added on every list query so the embedded list only ever shows this tenure's inspection
        // bills.
        setFilterEvent.addCustomQFilter(getQFilter());
    }

    private QFilter getQFilter() {
        // Matches bills whose "tenure" field equals the pk of the form being shown.
        Object tenureId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
        return new QFilter("tenure", "=", tenureId);
    }
}
