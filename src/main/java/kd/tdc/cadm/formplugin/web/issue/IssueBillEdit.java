/*
 * Drives the edit page of a single issue bill. When the page opens, it checks the bill's status
 * and whether the current user is one of its handlers, and sets the caption to the employee's
 * name. After data loads, a pending bill gets default values for handler, result, issue type and
 * time. After binding, the header is always drawn, while the person card, appointment panel and
 * batch number are set up only once per page through a page-cache flag. The class also routes
 * button clicks to IssueFormService, narrows the appnoticedoc lookup to enabled templates, and
 * refreshes the page after a successful consent.
 */
package kd.tdc.cadm.formplugin.web.issue;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.common.enums.ResultEnum;
import kd.tdc.cadm.common.enums.nominate.IssueStatusEnum;
import kd.tdc.cadm.common.enums.nominate.IssueTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.IssueFormService;

/**
 * function：签发单编辑插件
 */
public final class IssueBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Key of the flex container that CadmFormService fills with the person info card.
     */
    private static final String FLEX_PERSON_INFO = "perinfoflex";
    /**
     * Page-cache key whose value "1" marks that the one-time setup in afterBindData has already
     * run, so later rebinds skip it.
     */
    private static final String KEY_HASLOADINFO = "hasloadinfo";

    /**
     * Control keys of the preview and download buttons; they are registered as click listeners and
     * matched in click.
     */
    private static final String BTN_PREVIEW_FILE = "previewfile";
    private static final String BTN_DOWNLOAD_FILE = "downloadfile";
    /**
     * Key of the header flex container, redrawn on every bind.
     */
    private static final String FLEX_HEAD_BILL_INFO= "headbillinfo";
    /**
     * Key of the flex container that receives the appointment info view.
     */
    private static final String FLEX_APPOINT_INFO = "flexnominate";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 1. 获取页面参数
        IssueBillApplicationService issueBillApplicationService = new IssueBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) e.getFormShowParameter();
        // 2. 获取主键id
        Object pkId = billShowParameter.getCustomParam("formPkId");
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
        }
        // Whether or not formPkId replaced it above, the key shown by the page is read back
        // through its string form and parsed as a Long.
        Long id = Long.valueOf(billShowParameter.getPkId().toString());
        // 3. 查询数据
        List<Long> pkIds = new ArrayList<>();
        pkIds.add(id);
        // The query asks for status, handler id and employee name. Status and name are read from
        // the first returned object only, while the handler id is collected from every returned
        // object.
        DynamicObject[] bills =
                issueBillApplicationService.queryOriginalIssueBillById("issuestatus,activityins.handlers.fbasedataid_id,employee.name", pkIds);
        DynamicObject bill = bills == null || bills.length == 0 ? null : bills[0];
        // 4. 校验单据状态
        String issueStatus = bill == null ? null : bill.getString("issuestatus");
        // 5. 如果状态是未触发（或单据已删除），提示并跳出
        if (bill == null || IssueStatusEnum.UN_TRIGGER.getNumber().equals(issueStatus)) {
            // The status check runs before the handler check, so a bill that is no longer
            // triggered gives the "link expired" message even to a user who is not a handler.
            e.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "IssueBillEdit_0", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }
        // 6. 获取处理人ID，若当前用户无权限处理则提示并终止
        List<Long> userIds = Arrays.stream(bills).map(billObj -> billObj.getLong("activityins.handlers.fbasedataid_id")).collect(Collectors.toList());
        // Passes when the current user matches the handler of any returned object; for example,
        // handlers [101, 205] with user 205 let the page open.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!userIds.contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "IssueBillEdit_1", "tdc-cadm-formplugin"));
            e.setCancel(true);
            return;
        }
        // 7. 设置页面标题
        String personName = bill.getString("employee.name");
        String caption = ResManager.loadKDString("签发-{0}", "IssueBillEdit_2", "tdc-cadm-formplugin", personName);
        // The caption is set on the show parameter before the form opens, so "签发-{0}" shows with
        // the employee name filled in.
        billShowParameter.setCaption(caption);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 1. 获取签发状态
        String issueStatus = (String)this.getModel().getValue("issuestatus");
        // 2.如果状态为待签发
        if (IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueStatus)) {
            // 设置当前用户为处理人
            this.setHandlerDefault();
            // 设置任职意见默认值
            this.setIssueResultDefault();
            // 设置签发方式默认值为线上
            this.setIssueTypeDefault();
            // 设置签发时间-默认当前时间
            this.setIssueTimeDefault();
        }
        // Clears the dirty flag so that the defaults set above do not count as user edits when the
        // page later checks for unsaved changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 显示头部信息
        this.showHeadFlex();
        // 仅首次绑定时加载以下信息
        String hasLoadInfo = getPageCache().get(KEY_HASLOADINFO);
        // Runs only on the first bind of this page. The cache flag is written at the end of this
        // block, so the person card, appointment view and code-rule number are not rebuilt on
        // later binds or refreshes.
        if (!HRStringUtils.equals("1", hasLoadInfo)) {
            // 显示个人信息卡片
            this.showPersonCardFlex();
            // 显示任免信息-任职
            this.showAppointInfoView();
            // 获取签发单识别号，无则生成
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String batchNum = dataEntity.getString("issuebatchnum");
            // A number is read from the cadm_appointissue code rule for the current org only when
            // the bill has none yet, so an existing batch number is never replaced.
            if (HRStringUtils.isBlank(batchNum)) {
                batchNum = CodeRuleServiceHelper.readNumber("cadm_appointissue", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
                this.getModel().setValue("issuebatchnum", batchNum);
            }
            // 标识个人信息卡片已经加载过
            getPageCache().put(KEY_HASLOADINFO, "1");
            // Setting the generated batch number marks the model dirty, so the flag is cleared
            // again.
            getModel().setDataChanged(false);
        }
        String issueStatus = this.getModel().getDataEntity().getString("issuestatus");
        // Checked on every bind, outside the one-time block, so a bill that becomes issued (for
        // example after consent and refresh) switches to view-only.
        if(IssueStatusEnum.HAS_ISSUED.getNumber().equals(issueStatus)){
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 注册 UI 监听（UI 事件）
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_PREVIEW_FILE ,BTN_DOWNLOAD_FILE);
        // Registers this plugin as the lookup listener of appnoticedoc, which is what makes
        // beforeF7Select run for that field.
        BasedataEdit noticeDocEdit = this.getView().getControl("appnoticedoc");
        noticeDocEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取输入框的名字
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        //根据名字进行判断
        if ("appnoticedoc".equals(fieldName)) {
            // 定义单据模板的过滤条件：限定单据模板适用的表单
            QFilter entityQFilter = new QFilter("formid.number", "in", Lists.newArrayList("cadm_appointissue", "cadm_appointrelease"));
            // 启用状态的单据模板
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 添加自定义过滤条件
            beforeF7SelectEvent.addCustomQFilter(entityQFilter);
            // Both filters are added, so the lookup lists only enabled templates whose form is
            // cadm_appointissue or cadm_appointrelease.
            beforeF7SelectEvent.addCustomQFilter(enableFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful consent triggers a refresh, which reloads the data so afterBindData
        // can switch an issued bill to view status.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("consent")) {
            // 判断操作是否成功
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                // 刷新页面
                this.getView().invokeOperation("refresh");
            }
        }
    }
    /**
     * 设置当前用户为处理人
     */
    private void setHandlerDefault() {
        DynamicObject handlerObj = (DynamicObject)this.getModel().getValue("issuehandler");
        // An existing handler is kept, and the current user is filled in only when the field is
        // empty.
        if (HRObjectUtils.isEmpty(handlerObj)) {
            long currUserId = RequestContext.get().getCurrUserId();
            this.getModel().setValue("issuehandler", currUserId);
        }
    }

    /**
     * 设置任职意见默认值
     */
    private void setIssueResultDefault() {
        String issueResult = (String) getModel().getValue("issueresult");
        // An existing opinion is kept, and only an empty one defaults to agree.
        if (HRStringUtils.isEmpty(issueResult)) {
            this.getModel().setValue("issueresult", ResultEnum.AGREE.getNumber());
        }
    }

    /**
     * 设置签发方式默认值
     */
    private void setIssueTypeDefault() {
        String issueType = (String) getModel().getValue("issuetype");
        if (HRStringUtils.isEmpty(issueType)) {
            this.getModel().setValue("issuetype", IssueTypeEnum.ONLINE.getNumber());
        }
    }

    /**
     * 设置签发时间
     */
    private void setIssueTimeDefault() {
        // Must run after setIssueTypeDefault: an empty type has already become online, and for an
        // online type the time is always reset to now even when one was stored. Only an offline
        // bill with a stored time keeps that time.
        Date issueDate = (Date) getModel().getValue("issuetime");
        // 获取签发方式
        String issueType = (String) getModel().getValue("issuetype");
        // 默认为当前时间
        if (issueDate == null || IssueTypeEnum.ONLINE.getNumber().equals(issueType)) {
            Date now = new Date();
            this.getModel().setValue("issuetime", now);
        }
    }

    /**
     * 按钮点击事件：预览、下载签发文件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IssueFormService issueFormService = new IssueFormService();
        // The event source is cast to Control to read its key; only the two registered file
        // buttons trigger work here.
        Control btnControl = (Control)evt.getSource();
        String key = btnControl.getKey();
        if(BTN_PREVIEW_FILE.equals(key)){
            // 单据预览
            issueFormService.previewIssueFile(this.getModel(), this.getView());
        }else if(BTN_DOWNLOAD_FILE.equals(key)){
            issueFormService.downloadIssueFile(this.getModel(), this.getView());
        }
    }

    /**
     * 显示头部信息
     */
    private void showHeadFlex() {
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showBillHead(this.getView(), FLEX_HEAD_BILL_INFO);
    }

    private void showPersonCardFlex() {
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.showPersonInfoCard(this.getView(), FLEX_PERSON_INFO);
    }

    private void showAppointInfoView() {
        CadmFormService cadmFormService = new CadmFormService();
        // These two sub-panels are hidden in the appointment view on the issue page.
        List<String> hideFlexList = Lists.newArrayList("recommendedsourceflex", "attachmentpanel");
        cadmFormService.showAppointInfoFlex(this.getView(), FLEX_APPOINT_INFO, hideFlexList);
    }



}
