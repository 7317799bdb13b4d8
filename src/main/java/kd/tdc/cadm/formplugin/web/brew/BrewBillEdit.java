/*
 * Drives the edit form of a brew bill whose target is either a position or a job: it fills the
 * target's description fields, pages through the people who hold the target, and keeps a card
 * entry of candidates with their conclusion, comment and nominate handler. Platform hooks run in
 * order: preOpenForm sets the caption, beforeBindData loads the cards, afterBindData toggles the
 * views and fills the echelon and talent-pool entries, and propertyChanged reloads everything when
 * the target changes. Candidates come from the F7, from echelon rows or from talent-pool rows, and
 * the "is added" flags of those two entries are kept in step with candidateentry. Before save and
 * submit the card entry is copied into entryentity and brewcandidate; after success the match data
 * is saved and the page refreshed. Page cache keys carry state across round trips: the brew-date
 * confirm flag, the serialized candidate entry and the merged match details.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.domain.baseconfig.service.CadreParamHelper;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;
import kd.tdc.cadm.common.enums.BrewPersonPositionMatchEnum;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillCandidateFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillEchelonFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillPositionPersonFormService;
import kd.tdc.cadm.formplugin.web.formservice.BrewBillTalentPoolFormService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;

/**
 * 酝酿动议提报表单
 *
 */
public final class BrewBillEdit extends HRCoreBaseBillEdit implements HyperLinkClickListener, BeforeF7SelectListener,
    ClickListener, ItemClickListener {

    /** 单据内容容器 */
    private static final String FLEX_BILL_CONTENT = "flexbillcontent";
    /** 单据空白容器 */
    private static final String FLEX_BILL_BLANK = "flexbillblank";
    /** 候选人大卡片容器 */
    private static final String FLEX_CANDIDATE_INFO = "flexcandidateinfo";
    /** 候选人空容器 */
    private static final String FLEX_CANDIDATE_BLANK = "flexcandidateblank";
    /** 添加候选人按钮 */
    private static final String BTN_ADDCANDIDATE = "btnaddcandidate";
    /** 添加人才按钮 */
    private static final String BTN_ADDTALENT = "btnaddtalent";
    /** 快速录入酝酿结论按钮 */
    private static final String BTN_QUICKINPUTBREW = "quickinputbrew";
    /** 候选人对比 */
    private static final String BTN_CANDIDATE_COMP = "candidatecomp";
    /** 是按钮标识*/
    private static final String OP_BREWPASS = "brewpass";
    /** 否按钮标识 */
    private static final String OP_BREWNOPASS = "brewnopass";
    /** 删除标识 */
    private static final String OP_DELETEENTRY = "deleteentry";
    /** 查看匹配度明细 */
    private static final String OP_MATCHDETAIL = "matchdetail";
    /** 添加候选人F7 */
    private static final String FIELD_ADDCANDF7 = "addcandf7";
    /** 确认删除参数 */
    private static final String OPPARAM_ISOK = "isok";
    /** 保存 */
    private static final String OP_SAVE = "save";
    /** 提交 */
    private static final String OP_SUBMIT = "submit";
    /** 刷新 */
    private static final String OP_REFRESH = "refresh";
    /** 展开按钮 */
    private static final String BTN_EXPAND = "btnexpand";
    /** 折叠按钮 */
    private static final String BTN_COLLAPSE = "btncollapse";
    /** 基础信息容器 */
    private static final String FLEX_BILLINFO = "flexbillinfo";
    /** 年龄容器 */
    private static final String CARDFLEX_AGE = "cardflexage";
    /** 工龄容器 */
    private static final String CARDFLEX_SERVICELEN = "cardflexservicelen";
    /** 司龄容器 */
    private static final String CARDFLEX_ENTSERVICELEN = "cardflexentservicelen";
    /** 职级信息容器 */
    private static final String CARDFLEX_JOBLEVEL = "cardflexjoblevel";
    /** 现岗信息容器 */
    private static final String CARDFLEX_CARDPOS = "cardpos";
    /** 现管理岗信息容器 */
    private static final String CARDFLEX_CARDMANAGEPOS = "cardmanagepos";
    /** 缓存标识 */
    private static final String CACHE_ISCHECKBREWDATE = "ischeckbrewdate";
    /**
     * Page cache key under which updateCandidateMatchData keeps a Base64-serialized map from
     * candidate employee id to that candidate's BrewMatchBo list. Each return from the match
     * detail form is merged into it with putAll, so a later edit for the same employee replaces
     * that employee's earlier list.
     */
    private static final String CACHE_BREWMATCHDETAIL = "brewmatchdetail";

    /** 梯队页签 */
    private static final String TAB_ECHELON = "echelonap";

    /**
     * Registers handlers for the expand and collapse buttons, the advcontoolbarap toolbar,
     * hyperlinks in candidate cards, the F7 of brewposition and brewjob, and the nextpage and
     * prepage vectors. Only candidateentry is null-checked, so the layout must contain every other
     * control named here.
     */
    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_EXPAND, BTN_COLLAPSE);
        this.addItemClickListeners("advcontoolbarap");

        CardEntry candidateEntry = getControl("candidateentry");
        if (candidateEntry != null) {
            candidateEntry.addHyperClickListener(this);
        }
        BasedataEdit brewPosition = this.getControl("brewposition");
        BasedataEdit brewJob = this.getControl("brewjob");
        brewPosition.addBeforeF7SelectListener(this);
        brewJob.addBeforeF7SelectListener(this);

        Vector nextPage = this.getControl("nextpage");
        nextPage.addClickListener(this);
        Vector prePage = this.getControl("prepage");
        prePage.addClickListener(this);
    }

    /**
     * Sets the window caption before the form opens. A new bill gets a fixed caption. A bill
     * opened for view or edit is loaded by its pk with only brewposition and brewjob, and its
     * caption takes the position name, then the job name, then an empty name when neither is set.
     * Any other status keeps the caption it came with.
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        OperationStatus operationStatus = billShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            String caption = ResManager.loadKDString("新增酝酿动议", "BrewBillEdit_5", "tdc-cadm-formplugin", new Object[0]);
            billShowParameter.setCaption(caption);
            return;
        }
        if (OperationStatus.VIEW.equals(operationStatus) || OperationStatus.EDIT.equals(operationStatus)) {
            // The pk is parsed from its string form. This branch always has a saved bill, because
            // the ADDNEW case returned above.
            long pkId = Long.parseLong(billShowParameter.getPkId().toString());
            String brewName = "";
            DynamicObject brewBill = brewBillApplicationService.getBrewBillById("brewposition,brewjob", pkId);
            if (HRStringUtils.isNotEmpty(brewBill.getString("brewposition.name"))) {
                brewName = brewBill.getString("brewposition.name");
            } else if (HRStringUtils.isNotEmpty(brewBill.getString("brewjob.name"))) {
                brewName = brewBill.getString("brewjob.name");
            }
            String caption = ResManager.loadKDString("酝酿动议-{0}", "BrewBillEdit_6", "tdc-cadm-formplugin", brewName);
            billShowParameter.setCaption(caption);
        }
    }

    /**
     * Order matters here. The brew date is defaulted first, then the target's texts and labels are
     * loaded, then page 1 of the people holding the target. The candidate cards are loaded next,
     * and their derived data is calculated last, once the cards exist.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        BrewBillPositionPersonFormService positionPersonFormService = new BrewBillPositionPersonFormService();
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();

        this.initBrewDate();

        this.loadInfoByType();
        positionPersonFormService.loadPositionPersonCardEntry(this, 1);
        candidateFormService.loadCandidateCardEntry(this);
        candidateFormService.calculateCandidateEntryData(this);

    }

    /**
     * After binding, the form shows the content or the blank layout and starts with the bill info
     * expanded. It passes isbrewpass, candbrewcomment and nominatehandler to
     * CadmFormService.setPropertyNotDataChanged. The echelon and talent-pool tabs are shown or
     * hidden by cadre parameters and then filled. syncEchelonInfoToCandidate runs last because it
     * reads the echelon entry that loadEchelonData has just rebuilt.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        CadmFormService cadmFormService = new CadmFormService();
        // Passing true means that a bill with neither a position nor a job shows only the blank
        // layout and skips the candidate view.
        this.setViewVisible(true);
        this.expandBillInfoFlex();
        cadmFormService.setPropertyNotDataChanged(this.getModel(), "isbrewpass", "candbrewcomment", "nominatehandler");

        this.setEchelonTabVisible();
        this.loadEchelonData();
        this.setTalentPoolTabVisible();
        this.loadTalentPoolData();
        this.syncEchelonInfoToCandidate();
    }

    /**
     * 根据控制参数动态设置梯队页签的可见性
     */
    private void setEchelonTabVisible() {
        // The parameter is cast to Boolean. A null or false value hides the echelon tab; only TRUE
        // shows it.
        Boolean isEchelon = (Boolean)new CadreParamHelper().getCadmParam("isechelon");
        this.getView().setVisible(Boolean.TRUE.equals(isEchelon), TAB_ECHELON);
    }

    /**
     * Key of the talent-pool tab page. setTalentPoolTabVisible shows or hides it from the
     * talentpool cadre parameter.
     */
    private static final String TAB_TALENTPOOL = "talentpoolap";

    /**
     * Works like setEchelonTabVisible but for the talent-pool tab: only a TRUE talentpool
     * parameter shows it.
     */
    private void setTalentPoolTabVisible() {
        Boolean isTalentPool = (Boolean)new CadreParamHelper().getCadmParam("talentpool");
        this.getView().setVisible(Boolean.TRUE.equals(isTalentPool), TAB_TALENTPOOL);
    }

    /**
     * 加载人才池分录数据
     * 查询有权限的人才池及其预备人才，转换为卡片展示
     */
    private void loadTalentPoolData() {
        // When the talentpool switch is off, the method returns without touching talpentity, so
        // rows from an earlier load stay as they are.
        Boolean isTalentPool = (Boolean)new CadreParamHelper().getCadmParam("talentpool");
        if (!Boolean.TRUE.equals(isTalentPool)) {
            return;
        }
        CadreParamHelper paramHelper = new CadreParamHelper();
        Object recommendParam = paramHelper.getCadmParam("recommendintopool");
        Object targetParam = paramHelper.getCadmParam("targetcompetency");
        Object matchParam = paramHelper.getCadmParam("currmatchdegree");
        // Each of recommendintopool, targetcompetency and currmatchdegree must be non-null, and
        // non-empty when it is a List. If any of them fails, the method returns before the entry
        // is cleared.
        if (recommendParam == null || (recommendParam instanceof List && ((List<?>)recommendParam).isEmpty())
            || targetParam == null || (targetParam instanceof List && ((List<?>)targetParam).isEmpty())
            || matchParam == null || (matchParam instanceof List && ((List<?>)matchParam).isEmpty())) {
            return;
        }
        BrewBillTalentPoolFormService poolService = new BrewBillTalentPoolFormService();

        // 清空分录
        this.getModel().deleteEntryData("talpentity");

        // 1. 查询有权限的人才池
        List<DynamicObject> permittedPools =
            poolService.queryPermittedTalentPools(this.getView().getFormShowParameter().getCheckRightAppId());
        // The entry has already been cleared. So when no pool is permitted for the form's
        // check-right app, or the permitted pools have no reserve talents, talpentity stays empty.
        if (CollectionUtils.isEmpty(permittedPools)) {
            return;
        }

        // 2. 查询预备人才
        List<Long> poolIds = permittedPools.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> reserveTalents = poolService.queryReserveTalents(poolIds);
        if (CollectionUtils.isEmpty(reserveTalents)) {
            return;
        }

        // 3. 查询员工任职关系（获取企业、组织、岗位、职务），不限时间
        List<Long> empIds =
            reserveTalents.stream().map(dy -> dy.getLong("employee")).filter(id -> id != null && !id.equals(0L))
                .distinct().collect(Collectors.toList());
        // Null and 0 employee ids are dropped and duplicates removed before the query. If no ids
        // remain, the query is skipped and an empty map is used, and every row then falls back to
        // 0 for company, org, position and job.
        Map<Long, DynamicObject> emp2PosRel =
            CollectionUtils.isEmpty(empIds) ? Collections.emptyMap()
                : ExternalService.queryPrimaryEmpPosOrgRelUnlimited(empIds);

        // 4. 查询候选人分录中已有的员工ID
        Set<Long> addedEmpIds = this.getAddedCandidateEmpIds();

        // 5. 按员工聚合人才池/目标能力名称（员工可能同时是多个人才池的预备人才）
        Map<Long, StringBuilder> empTalpInfoMap = new LinkedHashMap<>();
        // Builds one text per employee, in first-seen order. It holds one bracketed "pool ·
        // competency" line per reserve-talent record, separated by newlines. An employee listed in
        // two pools gets two lines. A missing pool or competency name becomes an empty string, not
        // "null".
        for (DynamicObject talent : reserveTalents) {
            Long empId = talent.getLong("employee");
            String poolName = talent.getString("talentpool.name") == null ? "" : talent.getString("talentpool.name");
            String competencyName =
                talent.getString("targetcompetency.name") == null ? "" : talent.getString("targetcompetency.name");
            StringBuilder info = empTalpInfoMap.computeIfAbsent(empId, k -> new StringBuilder());
            if (info.length() > 0) {
                info.append("\n");
            }
            info.append("【").append(poolName).append(" · ").append(competencyName).append("】");
        }

        // 6. 填充分录：每条预备人才一行
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("talpentity", reserveTalents.size());
        for (int i = 0; i < reserveTalents.size(); i++) {
            DynamicObject talent = reserveTalents.get(i);
            Long empId = talent.getLong("employee");
            this.getModel().setValue("talpemployee", empId, rowIndex[i]);

            DynamicObject empPosRel = emp2PosRel.get(empId);
            // When the employee has no position relation, each of the four ids is written as 0
            // rather than null.
            Long companyId = empPosRel == null ? 0L : empPosRel.getLong("company_id");
            Long adminOrgId = empPosRel == null ? 0L : empPosRel.getLong("adminorg_id");
            Long positionId = empPosRel == null ? 0L : empPosRel.getLong("position_id");
            Long jobId = empPosRel == null ? 0L : empPosRel.getLong("job_id");
            this.getModel().setValue("talpcompany", companyId, rowIndex[i]);
            this.getModel().setValue("talpadminorg", adminOrgId, rowIndex[i]);
            this.getModel().setValue("talpposition", positionId, rowIndex[i]);
            this.getModel().setValue("talpjob", jobId, rowIndex[i]);

            StringBuilder talpInfo = empTalpInfoMap.get(empId);
            if (talpInfo != null) {
                this.getModel().setValue("cardtalpinfo", talpInfo.toString(), rowIndex[i]);
            }

            // talpisadded holds the string "1" or "0". It is checked against the candidate
            // employee ids that were collected before the loop.
            boolean isAdded = addedEmpIds.contains(empId);
            // 判断是否已添加至候选人分录
            this.getModel().setValue("talpisadded", isAdded ? "1" : "0", rowIndex[i]);
        }
        // 提交缓存
        this.getModel().updateCache();
        // 更新视图
        this.getView().updateView("talpentity");
    }

    /**
     * Shows the bill info container and the collapse button, and hides the expand button.
     * collapseBillInfoFlex does exactly the reverse, and click switches between the two.
     */
    private void expandBillInfoFlex() {
        this.getView().setVisible(Boolean.TRUE, FLEX_BILLINFO, BTN_COLLAPSE);
        this.getView().setVisible(Boolean.FALSE, BTN_EXPAND);
    }

    private void collapseBillInfoFlex() {
        this.getView().setVisible(Boolean.TRUE, BTN_EXPAND);
        this.getView().setVisible(Boolean.FALSE, FLEX_BILLINFO, BTN_COLLAPSE);
    }

    /**
     * 初始化BrewDate
     */
    private void initBrewDate() {
        // Only EDIT status with an empty brewdate gets today's date. ADDNEW and VIEW keep whatever
        // value is bound.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Date brewDate = (Date)this.getModel().getValue("brewdate");
        if (brewDate == null && status.equals(OperationStatus.EDIT)) {
            this.getModel().setValue("brewdate", new Date());
        }
    }

    /**
     * Dispatches on the control key. Paging through nextpage and prepage is bounded by the
     * currentpage and totalpage model values. Any other key is ignored.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            case BTN_COLLAPSE:
                this.collapseBillInfoFlex();
                break;
            case BTN_EXPAND:
                this.expandBillInfoFlex();
                break;
            case "nextpage":
                this.loadNextPage();
                break;
            case "prepage":
                this.loadPrePage();
                break;
            default:
                break;
        }
    }

    /**
     * The add-candidate and add-talent items open the same candidate F7 through
     * BrewBillCandidateFormService. Quick input and candidate compare each open their own modal
     * form.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADDCANDIDATE:
            case BTN_ADDTALENT:
                candidateFormService.showSelectCandidateF7(this);
                break;
            case BTN_QUICKINPUTBREW:
                this.showQuickInputConclusion();
                break;
            case BTN_CANDIDATE_COMP:
                this.showCandidateComp();
                break;
            default:
                break;
        }
    }

    private void loadPrePage() {
        BrewBillPositionPersonFormService positionPersonFormService = new BrewBillPositionPersonFormService();

        // On page 1 nothing is loaded; otherwise the previous page number is passed to the
        // service. For example, currentpage 3 loads page 2.
        int currentPage = (int)this.getModel().getValue("currentpage");
        boolean isFirstPage = currentPage == 1;
        if (!isFirstPage) {
            int prePage = currentPage - 1;
            positionPersonFormService.loadPositionPersonCardEntry(this, prePage);
        }
    }

    private void loadNextPage() {
        BrewBillPositionPersonFormService positionPersonFormService = new BrewBillPositionPersonFormService();

        // The >= test treats a currentpage already past totalpage as the last page. With
        // currentpage 2 of 3 this loads page 3; with 3 of 3 it loads nothing.
        int totalPage = (int)this.getModel().getValue("totalpage");
        int currentPage = (int)this.getModel().getValue("currentpage");
        boolean isLastPage = currentPage >= totalPage;
        if (!isLastPage) {
            int nextPage = currentPage + 1;
            positionPersonFormService.loadPositionPersonCardEntry(this, nextPage);
        }
    }

    /**
     * Intercepts three operations before they run. deleteentry is cancelled and replaced by a
     * confirm dialog unless it carries isok=1. save copies the candidate cards into entryentity
     * and the page cache, unless no position or job is chosen. submit first checks the brew date,
     * using the ischeckbrewdate cache flag to avoid asking twice.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // The first deleteentry has no isok option, so it is cancelled here. confirmCallBack
        // re-invokes it with isok set to "1" when the user answers Yes, and that second call
        // passes this check.
        if (operateKey.equals(OP_DELETEENTRY) && !this.isConfirmDelete(formOperate)) {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString(
                        "操作成功后，已选中的候选人及其相关酝酿结论信息将被删除且不可撤回，确认继续？", "BrewBillEdit_0",
                        "tdc-cadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener(OP_DELETEENTRY, this));
            args.setCancel(true);
            return;
        }
        if (operateKey.equals(OP_SAVE)) {
            // With neither a position nor a job selected, the method returns without syncing the
            // entries. The save itself is not cancelled here.
            if (this.checkBrewPositionIsEmpty()) {
                return;
            }
            this.updateCandidateDBEntry();
            this.cacheCandidateCardEntry();
        }
        if (operateKey.equals(OP_SUBMIT)) {
            // A flag of "1" means this submit was re-invoked from the date confirm dialog, so the
            // flag is reset and the check is skipped. The entries were already synced on the first
            // pass, because the sync below still runs after setCancel.
            String isCheckBrewDate = this.getPageCache().get(CACHE_ISCHECKBREWDATE);
            if (HRStringUtils.equals(isCheckBrewDate, "1")) {
                this.getPageCache().put(CACHE_ISCHECKBREWDATE, "0");
                return;
            }
            // A future brew date cancels this submit and opens a confirm dialog. The entry sync
            // below runs whatever the outcome.
            if (!this.checkBrewDate()) {
                args.setCancel(true);
            }
            this.updateCandidateDBEntry();
            this.cacheCandidateCardEntry();
        }
    }

    /**
     * 判断动议日期大于当前日期的提示
     *
     * @return boolean
     */
    private boolean checkBrewDate() {
        // When HRDateTimeUtils.dayAfter reports brewDate as after now, a confirm dialog with
        // callback id submit is shown. The cache flag is set to "1" before returning false, so the
        // re-invoked submit can recognize itself in beforeDoOperation.
        Date brewDate = this.getModel().getDataEntity().getDate("brewdate");
        Date nowDate = new Date();
        if (HRDateTimeUtils.dayAfter(brewDate, nowDate)) {
            this.getView()
                .showConfirm(
                    ResManager.loadKDString("“酝酿动议日期”大于当前日期，请谨慎选择。", "BrewBillEdit_4", "tdc-cadm-formplugin",
                        new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OP_SUBMIT, this));
            this.getPageCache().put(CACHE_ISCHECKBREWDATE, "1");
            return false;
        }
        return true;
    }

    /**
     * 缓存候选人卡片分录
     */
    private void cacheCandidateCardEntry() {
        // Stores the whole candidate card entry, Base64-serialized, under the page cache key
        // candidateentry. This runs right after the entry has been copied into entryentity.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        this.getPageCache().put("candidateentry", SerializationUtils.serializeToBase64(candidateEntry));
    }

    /**
     * 更新后台候选人分录
     */
    private void updateCandidateDBEntry() {
        // Rebuilds entryentity from scratch out of the candidate card entry, one row per card in
        // the same order, and writes every candidate employee id into brewcandidate. With no
        // cards, entryentity is left empty and brewcandidate is set to null.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        this.getModel().deleteEntryData("entryentity");
        if (candidateEntry.isEmpty()) {
            this.getModel().setValue("brewcandidate", null);
            this.getModel().updateCache();
            return;
        }
        int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", candidateEntry.size());
        Long[] candidateIds = new Long[candidateEntry.size()];
        for (int i = 0; i < candidateEntry.size(); i++) {
            DynamicObject candidateObj = candidateEntry.get(i);
            // Ids are taken with HRDyObjectPropUtil.getId from each reference. Array index i
            // always matches entryentity row i.
            long candidateId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardemployee"));
            candidateIds[i] = candidateId;
            long companyId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardcompany"));
            long adminorgId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("candcardadminorg"));
            String isBrewPass = candidateObj.getString("isbrewpass");
            String brewComment = candidateObj.getString("candbrewcomment");
            long nominateHandlerId = HRDyObjectPropUtil.getId(candidateObj.getDynamicObject("nominatehandler"));
            this.getModel().setValue("candidate", candidateId, entryRow[i]);
            this.getModel().setValue("candcompany", companyId, entryRow[i]);
            this.getModel().setValue("candadminorg", adminorgId, entryRow[i]);
            this.getModel().setValue("brewconclusion", isBrewPass, entryRow[i]);
            this.getModel().setValue("brewcomment", brewComment, entryRow[i]);
            // nomhandler is kept only when the conclusion is "1". Any other conclusion, including
            // an empty one, writes null, so a handler picked before switching to "0" is not
            // carried into entryentity.
            if (HRStringUtils.equals(isBrewPass, "1")) {
                this.getModel().setValue("nomhandler", nominateHandlerId, entryRow[i]);
            } else {
                this.getModel().setValue("nomhandler", null, entryRow[i]);
            }
        }
        this.getModel().setValue("brewcandidate", candidateIds);
        this.getModel().updateCache();
    }

    /**
     * 检查岗位或职务是否为空
     *
     * @return boolean
     */
    private boolean checkBrewPositionIsEmpty() {
        // Returns true only when both are null. Either a position or a job is enough for save to
        // go on with the sync.
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        return brewPosition == null && brewJob == null;
    }

    /**
     * 判断是否为确定删除
     *
     * @param formOperate formOperate
     * @return boolean
     */
    private boolean isConfirmDelete(final FormOperate formOperate) {
        // Without an option, the call is an unconfirmed delete. With an option, only isok equal to
        // "1" counts, and a missing isok defaults to "0".
        if (formOperate.getOption() == null) {
            return false;
        }
        return HRStringUtils.equals(formOperate.getOption().getVariableValue(OPPARAM_ISOK, "0"), "1");
    }

    /**
     * Handles the two confirm dialogs. For deleteentry, only Yes re-runs the delete with isok=1
     * and then switches the candidate area between its blank and content views. For submit, Yes
     * re-runs submit while the ischeckbrewdate flag is still "1", so beforeDoOperation skips the
     * date check once. Any other answer resets the flag, so the next submit checks again.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        if (callBackId.equals(OP_DELETEENTRY) && resultValue.equals(MessageBoxResult.Yes)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_ISOK, "1");
            this.getView().invokeOperation(OP_DELETEENTRY, operateOption);
            this.setCandidateViewVisible();
        }

        if (callBackId.equals(OP_SUBMIT)) {
            if (resultValue.equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation(OP_SUBMIT);
                return;
            }
            // 点击否，重置检查提交酝酿日期
            this.getPageCache().put(CACHE_ISCHECKBREWDATE, "0");
        }
    }

    /**
     * Runs after an operation. brewpass and brewnopass set the current candidate's conclusion
     * unless the form is in VIEW. Keys starting with echelonadd or talpadd add a candidate and
     * refresh the echelon text on the cards. deleteentry recalculates the cards and both "is
     * added" flags. The remaining keys handle the revocation permission, the match detail form,
     * saving match data and the refresh.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!operateKey.equals(OP_BREWPASS) && !operateKey.equals(OP_BREWNOPASS)) {
            // These keys are matched by prefix, and they are handled whether or not the operation
            // succeeded.
            if (operateKey.startsWith("echelonadd")) {
                this.handleEchelonAddClick();
                this.syncEchelonInfoToCandidate();
                return;
            }
            if (operateKey.startsWith("talpadd")) {
                this.handleTalentPoolAddClick();
                this.syncEchelonInfoToCandidate();
                return;
            }
            // 删除候选人后，重新计算卡片信息
            if (operateKey.equals(OP_DELETEENTRY)) {
                // After a delete, the card data is recalculated first. Then every echelon and
                // talent-pool row is re-marked against the remaining candidates, so deleted people
                // can be added again.
                candidateFormService.calculateCandidateEntryData(this);
                syncEchelonAfterDelete();
                syncTalentPoolAfterDelete();
                return;
            }
            // 查看是否有撤销权限
            if (HRStringUtils.equals(operateKey, "hasrevocationperm")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // judgeEnableRevocation returns a tuple: item1 tells whether revocation is
                // allowed, and item2.item2 is the message shown when it is not. Only when it is
                // allowed does the reason form open; its close callback runs the revocation.
                long pkValue = this.getModel().getDataEntity().getLong("id");
                Tuple<Boolean, Tuple<String, String>> judgeResult =
                    brewBillApplicationService.judgeEnableRevocation(pkValue, "revocation");
                if (!judgeResult.item1) {
                    this.getView().showErrorNotification(judgeResult.item2.item2);
                    return;
                }
                this.showRevocationForm();
                return;
            }
            // 查看匹配度明细
            if (HRStringUtils.equals(operateKey, OP_MATCHDETAIL)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.showMatchDetailForm();
                return;
            }
            // 保存匹配度信息
            if ((HRStringUtils.equals(operateKey, OP_SUBMIT) || HRStringUtils.equals(operateKey, OP_SAVE))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Builds a map from each card's employee id to that row's match detail list and
                // saves it against the bill id. If two rows share an employee, the later row's
                // list replaces the earlier one. This happens before the refresh below reloads the
                // page.
                long billId = this.getModel().getDataEntity().getLong("id");
                DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
                Map<Long, List<BrewMatchBo>> brewMatchResult = new HashMap<>(16);
                for (int i = 0; i < candidateEntry.size(); i++) {
                    long employeeId = HRDyObjectPropUtil.getId(candidateEntry.get(i).getDynamicObject("candcardemployee"));
                    List<BrewMatchBo> matchDetailData = this.getMatchDetailData(i);
                    brewMatchResult.put(employeeId, matchDetailData);
                }
                brewBillApplicationService.saveBrewMatchData(billId, brewMatchResult);
            }
            // 保存、提交或撤销成功后，刷新页面
            if ((HRStringUtils.equals(operateKey, OP_SAVE) || HRStringUtils.equals(operateKey, OP_SUBMIT)
                || HRStringUtils.equals(operateKey, "revocation"))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Only a successful save, submit or revocation triggers the refresh. A failed one
                // keeps the current state on screen.
                this.getView().invokeOperation(OP_REFRESH);
            }
            return;
        }
        // brewpass and brewnopass are ignored in VIEW status. Otherwise the conclusion is set and
        // the card data recalculated.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            return;
        }

        this.setEntryBrewConclusion(operateKey);
        candidateFormService.calculateCandidateEntryData(this);
    }

    /**
     * Reacts to three fields. A change of brewposition or brewjob resets org and company and
     * reloads people page 1, the target texts and the echelon and talent-pool entries; choosing a
     * job also clears the position. A change of addcandf7 adds the chosen candidates and resyncs
     * both "is added" flags and the echelon text. A change of currentpage loads that page after
     * clamping it into range.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        BrewBillPositionPersonFormService positionPersonFormService = new BrewBillPositionPersonFormService();
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();
        String propertyName = e.getProperty().getName();
        // 岗位或职务变化时，加载组织、公司、岗位信息及岗位管理人员列表；选择职务时清空岗位。
        if (propertyName.equals("brewposition") || propertyName.equals("brewjob")) {
            if (propertyName.equals("brewjob")) {
                // The position is cleared inside beginInit/endInit, so that clearing does not come
                // back through propertyChanged as a brewposition change. updateView then redraws
                // the field. It is cleared first, so the org and the people list come from the job,
                // not the old position.
                this.getModel().beginInit();
                this.getModel().setValue("brewposition", null);
                this.getModel().endInit();
                this.getView().updateView("brewposition");
            }

            this.setAdminorgAndCompany();
            positionPersonFormService.loadPositionPersonCardEntry(this, 1);
            // Passing false here means the content layout is shown even when both targets are now
            // empty, unlike the first binding.
            this.setViewVisible(false);

            // loadInfoByType runs after the position is cleared, so a job change always loads the
            // job's texts, never the position's.
            this.loadInfoByType();
            this.loadEchelonData();
            this.loadTalentPoolData();
        }
        if (propertyName.equals(FIELD_ADDCANDF7)) {
            candidateFormService.candidateF7Changed(this);
            this.setCandidateViewVisible();
            this.syncEchelonAfterDelete();
            this.syncTalentPoolAfterDelete();
            this.syncEchelonInfoToCandidate();
        }
        if ("currentpage".equals(propertyName)) {
            this.currentPageChanged();
        }
    }

    private void currentPageChanged() {
        BrewBillPositionPersonFormService positionPersonFormService = new BrewBillPositionPersonFormService();

        // Out-of-range pages are corrected rather than loaded: below 1 becomes 1, above totalpage
        // becomes totalpage, and the method returns after writing the corrected value. For
        // example, 0 becomes 1, and 7 with totalpage 5 becomes 5.
        int currentPage = (int)this.getModel().getValue("currentpage");
        if (currentPage < 1) {
            this.getModel().setValue("currentpage", 1);
            return;
        }

        int totalPage = (int)this.getModel().getValue("totalpage");
        if (currentPage > totalPage) {
            this.getModel().setValue("currentpage", totalPage);
            return;
        }

        positionPersonFormService.loadPositionPersonCardEntry(this, currentPage);
    }

    /**
     * With a target selected, the labels are renamed and the target's texts loaded. When both are
     * set, the job is loaded first and the position second, so the position's texts and org name
     * overwrite the job's. With neither set, every text field and the people entry are cleared.
     */
    private void loadInfoByType() {
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        if (brewPosition != null || brewJob != null) {
            this.loadLabelName(brewPosition, brewJob);
            if (brewJob != null) {
                this.loadJob(brewJob);
            }
            if (brewPosition != null) {
                this.loadPosition(brewPosition);
            }
        } else {
            this.clearBrewObject(brewPosition, brewJob);
        }
    }

    /**
     * On this path both arguments are null, so loadLabelName formats the labels with an empty
     * name. brewposition and brewjob are also written as null.
     */
    private void clearBrewObject(DynamicObject brewPosition, DynamicObject brewJob) {
        this.loadLabelName(brewPosition, brewJob);
        this.getModel().setValue("brewposition", null);
        this.getModel().setValue("brewjob", null);

        this.getModel().setValue("adminorgname", null);
        this.getModel().setValue("positionname", null);
        this.getModel().setValue("orientation", null);
        this.getModel().setValue("duty", null);
        this.getModel().setValue("standard", null);

        this.getModel().setValue("diplomareqname", null);
        this.getModel().setValue("agereq", null);
        this.getModel().setValue("knowledgereq", null);
        this.getModel().setValue("skillreq", null);
        this.getModel().setValue("abilityreq", null);
        this.getModel().setValue("experiencereq", null);
        this.getModel().deleteEntryData("pospersonentry");
        this.getView().updateView("pospersonentry");
    }

    /**
     * 若酝酿对象为岗位，带出岗位的所属组织、名称、定位、职责、标准及岗位要求
     *
     */
    private void loadPosition(DynamicObject brewObj) {
        // Copies the position's org name and text fields straight into the header fields. A null
        // value on the position is copied as null.
        if (brewObj == null) {
            return;
        }
        // 1.【所属组织】带出岗位的行政组织名称
        String adminorgname = brewObj.getString("adminorg.name");
        this.getModel().setValue("adminorgname", adminorgname);
        // 2.【岗位名称】自取岗位名称。
        String name = brewObj.getString("name");
        this.getModel().setValue("positionname", name);
        // 3.【岗位定位】自取岗位定位
        String posorientation = brewObj.getString("posorientation");
        this.getModel().setValue("orientation", posorientation);
        // 4.【岗位职责】自取岗位职责。
        String posduty = brewObj.getString("posduty");
        this.getModel().setValue("duty", posduty);
        // 5.【岗位标准】自取岗位标准。
        String posstandard = brewObj.getString("posstandard");
        this.getModel().setValue("standard", posstandard);
        // 6.【岗位要求】
        this.setRequireValue(brewObj);
    }

    /**
     * 若酝酿对象为职位，清空并隐藏所属组织，带出职位的名称、定位、职责、标准及岗位要求
     *
     */
    private void loadJob(DynamicObject brewObj) {
        // For a job, the org name is cleared and its field hidden. Nothing in this class makes
        // adminorgname visible again, including loadPosition.
        if (brewObj == null) {
            return;
        }
        // 1.【所属组织】清空并隐藏。
        this.getModel().setValue("adminorgname", null);
        this.getView().setVisible(Boolean.FALSE, "adminorgname");
        // 2. 【职位名称】自取职位名称。
        String name = brewObj.getString("name");
        this.getModel().setValue("positionname", name);
        // 3. 【职位定位】自取职位定位。
        String joborientation = brewObj.getString("joborientation");
        this.getModel().setValue("orientation", joborientation);
        // 4.【职位职责】自取职位职责。
        String jobduty = brewObj.getString("jobduty");
        this.getModel().setValue("duty", jobduty);
        // 5.【职位标准】自取职位标准。
        String jobstandard = brewObj.getString("jobstandard");
        this.getModel().setValue("standard", jobstandard);
        // 6.【岗位要求】
        this.setRequireValue(brewObj);
    }

    /**
     * 根据岗位或职位加载标签名称
     *
     */
    private void loadLabelName(DynamicObject brewPosition, DynamicObject brewJob) {
        // The position wins when both are set, and with neither set the name stays empty. The same
        // key, BrewBillEdit_14, formats both dutytab and posdutylab.
        String name = "";
        if (brewPosition != null) {
            name = ResManager.loadKDString("岗位", "BrewBillEdit_11", "tdc-cadm-formplugin", new Object[0]);
        } else if (brewJob != null) {
            name = ResManager.loadKDString("职位", "BrewBillEdit_12", "tdc-cadm-formplugin", new Object[0]);
        }
        this.setControlVal("positiontitlelab", ResManager.loadKDString("{0}信息", "BrewBillEdit_13", "tdc-cadm-formplugin", name));
        this.setControlVal("dutytab", ResManager.loadKDString("{0}职责", "BrewBillEdit_14", "tdc-cadm-formplugin", name));
        this.setControlVal("reqtab", ResManager.loadKDString("{0}要求", "BrewBillEdit_17", "tdc-cadm-formplugin", name));
        this.setControlVal("orientationlab",
            ResManager.loadKDString("{0}定位", "BrewBillEdit_15", "tdc-cadm-formplugin", name));
        this.setControlVal("posdutylab", ResManager.loadKDString("{0}职责", "BrewBillEdit_14", "tdc-cadm-formplugin", name));
        this.setControlVal("standardlab",
            ResManager.loadKDString("{0}衡量标准", "BrewBillEdit_18", "tdc-cadm-formplugin", name));
    }

    /**
     * 设置控件值
     *
     * @param key key
     * @param val val
     */
    private void setControlVal(final String key, final String val) {
        // A missing control is skipped. An empty text hides the control instead of setting it.
        // Labels get plain text, tab pages get a LocaleString, and any other control type gets
        // nothing.
        Control control = this.getView().getControl(key);
        if (!HRObjectUtils.isEmpty(control)) {
            if (HRStringUtils.isNotEmpty(val)) {
                if (control instanceof Label) {
                    Label label = (Label)control;
                    label.setText(val);
                }
                if (control instanceof TabPage) {
                    TabPage tabPage = (TabPage)control;
                    tabPage.setText(new LocaleString(val));
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, key);
            }
        }
    }

    /**
     * 设置【岗位要求】各项内容
     *
     * @param brewObject brewObject
     *
     */
    private void setRequireValue(DynamicObject brewObject) {
        // Works for both positions and jobs because both objects are read with the same property
        // names. The diploma requirement is read through its name.
        String diplomareqname = brewObject.getString("diplomareq.name");
        this.getModel().setValue("diplomareqname", diplomareqname);

        String agereq = brewObject.getString("agereq");
        this.getModel().setValue("agereq", agereq);

        String knowledgereq = brewObject.getString("knowledgereq");
        this.getModel().setValue("knowledgereq", knowledgereq);

        String skillreq = brewObject.getString("skillreq");
        this.getModel().setValue("skillreq", skillreq);

        String abilityreq = brewObject.getString("abilityreq");
        this.getModel().setValue("abilityreq", abilityreq);

        String experiencereq = brewObject.getString("experiencereq");
        this.getModel().setValue("experiencereq", experiencereq);
    }

    /**
     * 设置组织与公司
     *
     */
    private void setAdminorgAndCompany() {
        // Returns early when neither target is set, leaving adminorg and company unchanged. For a
        // position, adminorg is the position's org; for a job, orgValue stays null and is passed
        // to getId as it is. company is then taken from belongcompany of the org read back from
        // the model.
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        if (brewPosition == null && brewJob == null) {
            return;
        }
        DynamicObject orgValue = null;
        if (brewPosition != null) {
            orgValue = brewPosition.getDynamicObject("adminorg");
        }
        this.getModel().setValue("adminorg", HRDyObjectPropUtil.getId(orgValue));
        DynamicObject adminorg = (DynamicObject)this.getModel().getValue("adminorg");
        if (adminorg != null) {
            DynamicObject company = adminorg.getDynamicObject("belongcompany");
            this.getModel().setValue("company", HRDyObjectPropUtil.getId(company));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Uses the current row of the candidate card entry. candcardposnum is read as a String and
        // parsed, so it must hold digits. A count of 0 current positions opens no popup.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("candidateentry");
        int posNumber = Integer.parseInt((String)this.getModel().getValue("candcardposnum", currentRowIndex));
        if (posNumber == 0) {
            return;
        }
        DynamicObject candidateEmp = (DynamicObject)this.getModel().getValue("candcardemployee", currentRowIndex);
        Long candidateEmpId = HRDyObjectPropUtil.getId(candidateEmp);
        this.showCandidatePositionInfoView(candidateEmpId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both pickers are cancelled when the creating org (org) is empty, with the error shown by
        // checkOrgIsEmpty. The position picker is also limited to positions whose
        // positiontype.ismanagetype is "1". The job picker has no extra filter.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.equals("brewposition")) {
            // 当“创建组织”字段为空时，提示并取消选择
            if (this.checkOrgIsEmpty()) {
                beforeF7SelectEvent.setCancel(true);
            }
            beforeF7SelectEvent
                .addCustomQFilter(new QFilter("positiontype.ismanagetype", "=", "1"));
        } else if (name.equals("brewjob")) {
            // 当“创建组织”字段为空时，提示并取消选择
            if (this.checkOrgIsEmpty()) {
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * Handles the returns of three child forms. Quick conclusion input returns a Base64 candidate
     * entry. Revocation returns a reason string, which runs the revocation operation with
     * withdrawreason. Match detail returns a Base64 map of match data. A null return, or a
     * non-String return for revocation, is ignored.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("cadm_inputconclusion")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.updateCandidateEntryByInput(returnData);
            }
        }
        if (HRStringUtils.equals(actionId, "revocation")
            && closedCallBackEvent.getReturnData() instanceof String) {
            String revokeReason = (String)closedCallBackEvent.getReturnData();
            OperateOption option = OperateOption.create();
            option.setVariableValue("withdrawreason", revokeReason);
            this.getView().invokeOperation("revocation", option);
            return;
        }
        if (HRStringUtils.equals(actionId, "cadm_brewmatchdetail")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.updateCandidateMatchData(returnData);
            }
        }
    }

    private void updateCandidateMatchData(final Object returnData) {
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();

        // returnData must be a Base64 string of a Map from employee id to BrewMatchBo lists, and
        // an empty map changes nothing. Otherwise it is merged into the cached map under
        // brewmatchdetail; the first return is stored as it is.
        String matchDataBase64String = (String)returnData;
        Map<Long, List<BrewMatchBo>> currentRowMatchData =
            (Map<Long, List<BrewMatchBo>>)SerializationUtils.deSerializeFromBase64(matchDataBase64String);
        if (CollectionUtils.isEmpty(currentRowMatchData)) {
            return;
        }
        String allMatchDataBase64String = this.getPageCache().get(CACHE_BREWMATCHDETAIL);
        if (HRStringUtils.isEmpty(allMatchDataBase64String)) {
            this.getPageCache().put(CACHE_BREWMATCHDETAIL, matchDataBase64String);
        } else {
            Map<Long, List<BrewMatchBo>> allMatchData =
                (Map<Long, List<BrewMatchBo>>)SerializationUtils.deSerializeFromBase64(allMatchDataBase64String);
            allMatchData.putAll(currentRowMatchData);
            this.getPageCache().put(CACHE_BREWMATCHDETAIL, SerializationUtils.serializeToBase64(allMatchData));
        }
        // Each match result is written into the card field mapped from its match item number, on
        // the current candidate row. The list used is the one keyed by that row's employee id.
        Map<String, String> propertyMapping = candidateFormService.getCardMatchFieldMapping();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("candidateentry");
        DynamicObject employee = (DynamicObject)this.getModel().getValue("candcardemployee", currentRowIndex);
        List<BrewMatchBo> matchDataList = currentRowMatchData.get(HRDyObjectPropUtil.getId(employee));
        for (BrewMatchBo matchData : matchDataList) {
            String matchResult = matchData.getMatchResult();
            this.getModel().setValue(propertyMapping.get(matchData.getMatchItemNumber()), matchResult, currentRowIndex);
        }
        this.getView().updateView("candidateentry");
        this.setCandidateCardVisible();
    }

    /**
     * Maps each match item number to the property of the brew position or job that holds its
     * requirement text. getMatchDetailData reads it with getLocaleString. Only six items are
     * mapped, so any other enum value gets a null property name.
     */
    private Map<String, String> getMatchItemPropertyMapping() {
        Map<String, String> propertyMapping = new HashMap<>(16);
        propertyMapping.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), "diplomareq.name");
        propertyMapping.put(BrewPersonPositionMatchEnum.AGE.getNumber(), "agereq");
        propertyMapping.put(BrewPersonPositionMatchEnum.KNOWLEDGE.getNumber(), "knowledgereq");
        propertyMapping.put(BrewPersonPositionMatchEnum.SKILL.getNumber(), "skillreq");
        propertyMapping.put(BrewPersonPositionMatchEnum.ABILITY.getNumber(), "abilityreq");
        propertyMapping.put(BrewPersonPositionMatchEnum.EXPERIENCE.getNumber(), "experiencereq");
        return propertyMapping;
    }

    /**
     * Builds one BrewMatchBo per BrewPersonPositionMatchEnum value for the candidate card at the
     * given row. Each carries the row's result from the mapped card field, the bill id, the
     * candidate's position, job and employee ids, the person value from getPersonInfo, and the
     * requirement text from the brew position and/or job. getPersonInfo fills only the diploma and
     * age items, so the other items get a LocaleString built from null.
     */
    private List<BrewMatchBo> getMatchDetailData(int currentRowIndex) {
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();

        DynamicObject employee = (DynamicObject)this.getModel().getValue("candcardemployee", currentRowIndex);
        DynamicObject candBrewPosition = (DynamicObject)this.getModel().getValue("candcardposition", currentRowIndex);
        DynamicObject candBrewJob = (DynamicObject)this.getModel().getValue("candcardjob", currentRowIndex);
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        Long billId = (Long)this.getModel().getValue("id");

        BrewPersonPositionMatchEnum[] matchEnums = BrewPersonPositionMatchEnum.values();
        Map<String, String> matchFieldMapping = candidateFormService.getCardMatchFieldMapping();
        Map<String, String> propertyMapping = this.getMatchItemPropertyMapping();
        Map<String, String> personInfo = this.getPersonInfo(HRDyObjectPropUtil.getId(employee));
        List<BrewMatchBo> brewMatchBoList = new ArrayList<>(matchEnums.length);
        // The list follows the enum's declaration order.
        for (BrewPersonPositionMatchEnum matchEnum : matchEnums) {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            String matchItemNumber = matchEnum.getNumber();
            String itemMatchResult = (String)this.getModel()
                .getValue(matchFieldMapping.get(matchItemNumber), currentRowIndex);

            brewMatchBo.setMatchItemNumber(matchItemNumber);
            brewMatchBo.setMatchResult(itemMatchResult);
            brewMatchBo.setBrewBillId(billId);
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(candBrewPosition));
            brewMatchBo.setPersonJobId(HRDyObjectPropUtil.getId(candBrewJob));
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(employee));
            brewMatchBo.setPersonInfo(new LocaleString(personInfo.get(matchItemNumber)));

            // The position and the job are handled independently. A bill with both set fills both
            // the position and the job fields of each item.
            if (brewPosition != null) {
                brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(brewPosition));
                brewMatchBo.setPositionReq(brewPosition.getLocaleString(propertyMapping.get(matchItemNumber)));
            }
            if (brewJob != null) {
                brewMatchBo.setMatchJobId(HRDyObjectPropUtil.getId(brewJob));
                brewMatchBo.setJobReq(brewJob.getLocaleString(propertyMapping.get(matchItemNumber)));
            }

            brewMatchBoList.add(brewMatchBo);
        }
        return brewMatchBoList;
    }

    private void updateCandidateEntryByInput(final Object returnData) {
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();

        // The returned rows are keyed by candidate employee id, and if an employee repeats, the
        // later row wins. Candidate rows whose employee is not in the returned data keep their
        // values.
        String entryBase64String = (String)returnData;
        DynamicObjectCollection entryObjs =
            (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(entryBase64String);
        Map<Long, DynamicObject> entryDataMap = entryObjs.stream().collect(Collectors
            .toMap(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("candcardemployee")),
                entryRow -> entryRow, (v1, v2) -> v2));
        int size = this.getModel().getEntryEntity("candidateentry").size();
        for (int row = 0; row < size; row++) {
            DynamicObject person = (DynamicObject)this.getModel().getValue("candcardemployee", row);
            DynamicObject inputData = entryDataMap.get(HRDyObjectPropUtil.getId(person));
            if (inputData != null) {
                this.getModel().setValue("isbrewpass", inputData.getString("isbrewpass"), row);
                this.getModel().setValue("candbrewcomment", inputData.getString("candbrewcomment"),
                    row);
                this.getModel().setValue("nominatehandler",
                    HRDyObjectPropUtil.getId(inputData.getDynamicObject("nominatehandler")), row);
            }
        }
        this.getModel().updateCache();
        candidateFormService.calculateCandidateEntryData(this);
    }

    /**
     * 快速录入酝酿结论
     *
     */
    private void showQuickInputConclusion() {
        // Passes the whole candidate entry to the cadm_inputconclusion modal as a Base64 custom
        // param. Its close callback id matches the check in closedCallBack.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_inputconclusion");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(
            ResManager.loadKDString("录入酝酿结论", "BrewBillEdit_1", "tdc-cadm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("candidatedata", SerializationUtils.serializeToBase64(candidateEntry));
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cadm_inputconclusion"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取酝酿岗位
     *
     * @return DynamicObject
     */
    private DynamicObject getBrewPosition() {
        // Both getters read the bound data entity, so they reflect every value set through the
        // model, including the null written when a job is chosen.
        return this.getModel().getDataEntity().getDynamicObject("brewposition");
    }

    /**
     * 获取酝酿职位
     *
     * @return DynamicObject
     */
    private DynamicObject getBrewJob() {
        return this.getModel().getDataEntity().getDynamicObject("brewjob");
    }

    /**
     * 显示候选人对比。
     */
    private void showCandidateComp() {
        // Collects the brew position, the job and the candidate employee ids into one map, passes
        // it Base64-serialized to the comparison modal, and opens that modal read-only. Only the
        // first 50 cards are compared: with 60 candidates a tip is shown and rows 0 to 49 are
        // used. Cards without an employee are skipped.
        Map<String, Object> candidateCompMap = new HashMap<>(16);
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        candidateCompMap.put("brewposition", brewPosition);
        candidateCompMap.put("brewjob", brewJob);
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        if (candidateEntry.size() > 50) {
            this.getView().showTipNotification(ResManager
                .loadKDString("对比人数添加超过{0}人时，默认选择前{0}位。", "BrewBillEdit_19", "tdc-cadm-formplugin", 50));
            // The first 50 rows are added to a new collection, so the model's own entry is not
            // changed.
            List<DynamicObject> subList = candidateEntry.subList(0, 50);
            candidateEntry = new DynamicObjectCollection();
            candidateEntry.addAll(subList);
        }
        List<Long> employList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(candidateEntry)) {
            employList = candidateEntry.stream()
                .filter(p -> p.getDynamicObject("candcardemployee") != null)
                .map(dynamicObject -> dynamicObject.getDynamicObject("candcardemployee").getLong("id"))
                .collect(Collectors.toList());
        }
        candidateCompMap.put("employee", employList);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewcandidatecomp");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter
            .setCaption(ResManager.loadKDString("候选人对比", "BrewBillEdit_9", "tdc-cadm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("candidateCompareData", SerializationUtils.serializeToBase64(candidateCompMap));
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据是/否操作设置当前行的酝酿结论，结论未变化时不处理。
     *
     * @param operateKey operateKey
     */
    private void setEntryBrewConclusion(String operateKey) {
        // Acts only when the conclusion actually changes. Pass sets "1" if it was not already "1".
        // No-pass first clears nominatehandler on the current row and then sets "0". Repeating the
        // same choice leaves the row untouched, though updateCache still runs.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("candidateentry");
        String oldConclusion = (String)this.getModel().getValue("isbrewpass", currentRowIndex);
        // 结论为否时清空提名处理人
        if (operateKey.equals(OP_BREWPASS) && !HRStringUtils.equals(oldConclusion, "1")) {
            this.getModel().setValue("isbrewpass", "1");
        } else if (operateKey.equals(OP_BREWNOPASS) && !HRStringUtils.equals(oldConclusion, "0")) {
            this.getModel().setValue("nominatehandler", null, currentRowIndex);
            this.getModel().setValue("isbrewpass", "0");
        }
        this.getModel().updateCache();
    }

    /**
     * Only diploma (highest education) and age are filled. Age is added only when present, as
     * BigDecimal text; for example, 45 becomes "45". Every other match item gets no entry here.
     */
    private Map<String, String> getPersonInfo(long personId) {
        Map<String, String> personInfo = new HashMap<>(16);

        String education = ExternalDataService.getHighestEdu(personId);
        personInfo.put(BrewPersonPositionMatchEnum.DIPLOMA.getNumber(), education);

        DynamicObject employee = HRPIEmployeeRepository.queryEmployeeById("age", personId);
        BigDecimal age = employee.getBigDecimal("age");
        if (age != null) {
            personInfo.put(BrewPersonPositionMatchEnum.AGE.getNumber(), age.toString());
        }

        return personInfo;
    }

    /**
     * 候选人分录中，当候选人某项信息不存在时，设置隐藏
     *
     */
    private void setCandidateCardVisible() {
        // Hides a card section on each row when its source value is empty or "0", and hides the
        // job level section when it is empty or "-". This method only hides sections and never
        // shows them.
        CardEntry cardEntry = this.getControl("candidateentry");
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");

        for (int i = 0; i < candidateEntry.size(); i++) {
            String ageValue = candidateEntry.get(i).getString("candcardage");
            if (HRStringUtils.isEmpty(ageValue) || HRStringUtils.equals(ageValue, "0")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_AGE);
            }
            String positionNum = candidateEntry.get(i).getString("candcardposnum");
            if (HRStringUtils.isEmpty(positionNum) || HRStringUtils.equals(positionNum, "0")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_CARDPOS);
            }
            String managePositionNum = candidateEntry.get(i).getString("candcardmanageposnum");
            if (HRStringUtils.isEmpty(managePositionNum) || HRStringUtils.equals(managePositionNum, "0")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_CARDMANAGEPOS);
            }
            String serviceLenValue = candidateEntry.get(i).getString("candcardservicelen");
            if (HRStringUtils.isEmpty(serviceLenValue) || HRStringUtils.equals(serviceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_SERVICELEN);
            }
            String entServiceLenValue = candidateEntry.get(i).getString("candcardentservicelen");
            if (HRStringUtils.isEmpty(entServiceLenValue) || HRStringUtils.equals(entServiceLenValue, "0")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_ENTSERVICELEN);
            }
            String jobLevelInfo = candidateEntry.get(i).getString("candcardjoblevel");
            if (HRStringUtils.isEmpty(jobLevelInfo) || HRStringUtils.equals(jobLevelInfo, "-")) {
                cardEntry.setChildVisible(false, i, CARDFLEX_JOBLEVEL);
            }
        }
    }

    /**
     * With neither a position nor a job, the blank bill layout is shown, and when isNew is true
     * the method stops there. Otherwise, including false with no target, the content layout and
     * the candidate blank/content view are shown.
     */
    private void setViewVisible(boolean isNew) {
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        if (brewPosition == null && brewJob == null) {
            this.showBillBlankView();
            if (isNew) {
                return;
            }
        }
        this.showBillContentView();
        this.setCandidateViewVisible();
    }

    private void setCandidateViewVisible() {
        // An empty candidate entry shows the candidate blank container and hides both the card
        // container and flexstatistics.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        if (CollectionUtils.isEmpty(candidateEntry)) {
            this.showCandidateBlankView();
        } else {
            this.showCandidateContentView();
        }
    }

    private void showBillBlankView() {
        this.getView().setVisible(Boolean.FALSE, FLEX_BILL_CONTENT);
        this.getView().setVisible(Boolean.TRUE, FLEX_BILL_BLANK);
    }

    private void showBillContentView() {
        this.getView().setVisible(Boolean.TRUE, FLEX_BILL_CONTENT);
        this.getView().setVisible(Boolean.FALSE, FLEX_BILL_BLANK);
    }

    private void showCandidateBlankView() {
        this.getView().setVisible(Boolean.TRUE, FLEX_CANDIDATE_BLANK);
        this.getView().setVisible(Boolean.FALSE, FLEX_CANDIDATE_INFO, "flexstatistics");
    }

    private void showCandidateContentView() {
        this.getView().setVisible(Boolean.TRUE, FLEX_CANDIDATE_INFO, "flexstatistics");
        this.getView().setVisible(Boolean.FALSE, FLEX_CANDIDATE_BLANK);
    }

    /**
     * Opens the candidate's full list of current positions, passing the employee id as a string
     * custom param. No close callback is set.
     */
    private void showCandidatePositionInfoView(Long candidateEmpId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_candidateposition");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("candidateempid", String.valueOf(candidateEmpId));
        formShowParameter.setShowTitle(true);
        formShowParameter
            .setCaption(ResManager.loadKDString("全部现岗信息", "BrewBillEdit_2", "tdc-cadm-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断组织是否为空
     *
     * @return boolean
     */
    private boolean checkOrgIsEmpty() {
        // Only a null org counts as empty. The error is shown here, so callers only need to
        // cancel.
        Object orgDy = this.getModel().getValue("org");
        if (orgDy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“创建组织”。", "BrewBillEdit_3", "tdc-cadm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * The cadm_unsubmitbrew modal returns the revocation reason through the revocation callback
     * id.
     */
    private void showRevocationForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "revocation"));
        this.getView().showForm(formShowParameter);
    }

    private void showMatchDetailForm() {
        // Collects the ids of the current candidate card and of the brew target as strings (the
        // org as a long), plus the serialized list from getMatchDetailData, and opens
        // cadm_brewmatchdetail. The child form opens for editing only when billstatus is "A" or
        // "G" and this form is not in VIEW; in every other case it opens in VIEW.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("candidateentry");
        DynamicObject employee = (DynamicObject)this.getModel().getValue("candcardemployee", currentRowIndex);
        DynamicObject candPosition = (DynamicObject)this.getModel().getValue("candcardposition", currentRowIndex);
        DynamicObject candJob = (DynamicObject)this.getModel().getValue("candcardjob", currentRowIndex);
        long adminOrgId = HRDyObjectPropUtil.getId(
            (DynamicObject)this.getModel().getValue("candcardadminorg", currentRowIndex));

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("candcardadminorg", adminOrgId);
        customParams.put("candcardemployee", String.valueOf(HRDyObjectPropUtil.getId(employee)));
        customParams.put("candcardposition", String.valueOf(HRDyObjectPropUtil.getId(candPosition)));
        customParams.put("candcardjob", String.valueOf(HRDyObjectPropUtil.getId(candJob)));

        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        customParams.put("brewposition", String.valueOf(HRDyObjectPropUtil.getId(brewPosition)));
        customParams.put("brewjob", String.valueOf(HRDyObjectPropUtil.getId(brewJob)));

        List<BrewMatchBo> matchDetailData = this.getMatchDetailData(currentRowIndex);
        customParams.put("matchdata", SerializationUtils.serializeToBase64(matchDetailData));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewmatchdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cadm_brewmatchdetail"));
        formShowParameter.setCustomParams(customParams);
        String billStatus = (String)this.getModel().getValue("billstatus");
        OperationStatus status =
            !billStatus.equals("A") && !billStatus.equals("G") ? OperationStatus.VIEW
                : OperationStatus.EDIT;
        status = this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW ? OperationStatus.VIEW : status;
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Before the form closes, every field except a fixed whitelist is marked as not data-changed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.setPropertyNotDataChanged();
    }

    private void setPropertyNotDataChanged() {
        // Gathers the names of all bill properties plus the item properties of candidateentry. It
        // removes the whitelist from getCanDataChangedFieldKey and passes the rest to
        // FormCommonService.setPropertyNotDataChanged. Item fields of the other entries are not
        // added to the list.
        DataEntityPropertyCollection billProperties = this.getModel().getDataEntityType().getProperties();
        // 候选人分录属性
        EntryProp candidateEntryProp = (EntryProp)billProperties.get("candidateentry");
        List<IDataEntityProperty> allProperties = new ArrayList<>();
        // 单据字段
        allProperties.addAll(billProperties);
        // 候选人分录字段
        allProperties.addAll(candidateEntryProp.getDynamicCollectionItemPropertyType().getProperties());
        List<String> allFieldKeys = allProperties.stream().map(IMetadata::getName).collect(Collectors.toList());
        List<String> canShowDataChangeFieldKey = this.getCanDataChangedFieldKey();
        allFieldKeys.removeAll(canShowDataChangeFieldKey);
        new FormCommonService().setPropertyNotDataChanged(this.getModel(), allFieldKeys.toArray(new String[0]));
    }

    private List<String> getCanDataChangedFieldKey() {
        // The whitelist covers the target, the date, participants, follow-up, description, the
        // candidate entry itself and the three conclusion fields.
        List<String> canShowDataChangeFieldKey = new ArrayList<>();
        canShowDataChangeFieldKey.add("brewposition");
        canShowDataChangeFieldKey.add("brewjob");
        canShowDataChangeFieldKey.add("brewdate");
        canShowDataChangeFieldKey.add("brewparticipant");
        canShowDataChangeFieldKey.add("brewfollowupper");
        canShowDataChangeFieldKey.add("brewdescription");
        canShowDataChangeFieldKey.add("candidateentry");
        canShowDataChangeFieldKey.add("isbrewpass");
        canShowDataChangeFieldKey.add("candbrewcomment");
        canShowDataChangeFieldKey.add("nominatehandler");
        return canShowDataChangeFieldKey;
    }

    /**
     * 加载梯队分录数据
     * 根据当前岗位/职位匹配关键岗位，查询梯队成员，转换为卡片展示
     */
    private void loadEchelonData() {
        // 1. 控制参数判断：梯队分录开关
        Boolean isechelon = (Boolean)new CadreParamHelper().getCadmParam("isechelon");
        // If the isechelon switch is off, or the ready parameter is null or an empty List, the
        // method returns before clearing. echelonentity and its blank/content views then stay as
        // they were.
        if (!Boolean.TRUE.equals(isechelon)) {
            return;
        }
        // 2. 准备度参数校验
        CadreParamHelper paramHelper = new CadreParamHelper();
        Object readyParam = paramHelper.getCadmParam("ready");
        if (readyParam == null || (readyParam instanceof List && ((List<?>)readyParam).isEmpty())) {
            return;
        }

        BrewBillEchelonFormService echelonFormService = new BrewBillEchelonFormService();
        DynamicObject brewPosition = this.getBrewPosition();
        DynamicObject brewJob = this.getBrewJob();
        // A missing target gives a null id, not 0, and matchKeyPositions receives both ids.
        Long brewPositionId = brewPosition == null ? null : brewPosition.getLong("id");
        Long brewJobId = brewJob == null ? null : brewJob.getLong("id");

        // 清空现有分录
        this.getModel().deleteEntryData("echelonentity");

        // 3. 查询匹配的关键岗位
        List<DynamicObject> keyPositions = echelonFormService.matchKeyPositions(brewPositionId, brewJobId);
        // Each empty stage shows the blank area over an entry that is already cleared: no key
        // positions, none permitted for the form's check-right app, or no successors.
        if (CollectionUtils.isEmpty(keyPositions)) {
            this.showEchelonBlank(true);
            return;
        }

        // 4. 过滤有权限的关键岗位
        List<DynamicObject> permittedKeyPositions =
            echelonFormService.filterPermittedKeyPositions(keyPositions, this.getView().getFormShowParameter().getCheckRightAppId());
        if (CollectionUtils.isEmpty(permittedKeyPositions)) {
            this.showEchelonBlank(true);
            return;
        }

        // 5. 查询梯队成员
        List<Long> targetIds =
            permittedKeyPositions.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> successors = echelonFormService.querySuccessors(targetIds);
        if (CollectionUtils.isEmpty(successors)) {
            this.showEchelonBlank(true);
            return;
        }

        // 6. 转换为分录数据
        successors = echelonFormService.sortSuccessors(successors);
        this.loadEchelonEntryData(successors, permittedKeyPositions);
        this.showEchelonBlank(false);
    }

    /**
     * 将梯队成员数据转换为梯队分录数据
     * 按梯队成员聚合：同一成员对应多个关键岗位时，合并为一行卡片展示
     */
    private void loadEchelonEntryData(List<DynamicObject> successors, List<DynamicObject> keyPositions) {
        // Maps key position id to name; for duplicate ids the first name is kept.
        Map<Long, String> keyPosNameMap = keyPositions.stream()
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name"), (v1, v2) -> v1));

        // 获取候选人分录中已有的员工ID，用于判断是否已添加
        Set<Long> addedEmpIds = this.getAddedCandidateEmpIds();

        // 按梯队成员聚合（successors已排序，LinkedHashMap保持排序顺序）
        Map<Long, List<DynamicObject>> successorGroupMap = successors.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("id"), LinkedHashMap::new, Collectors.toList()));

        // 批量查询员工任职关系（企业、组织、岗位、职务），不限时间
        List<Long> empIds = successorGroupMap.values().stream()
            .map(list -> list.get(0).getLong("employee")).filter(id -> id != null && !id.equals(0L))
            .distinct().collect(Collectors.toList());
        // Employee ids come from the first record of each group, with 0 and null dropped and
        // duplicates removed. With no ids, an empty map is used and every row shows 0 for company,
        // org, position and job.
        Map<Long, DynamicObject> employee2EmpPosRelDy =
            CollectionUtils.isEmpty(empIds) ? Collections.emptyMap() : ExternalService.queryPrimaryEmpPosOrgRelUnlimited(empIds);

        // One row per successor id, in sorted order, because groupingBy into a LinkedHashMap keeps
        // the order of first appearance.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("echelonentity", successorGroupMap.size());
        int i = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : successorGroupMap.entrySet()) {
            List<DynamicObject> groupSuccessors = entry.getValue();
            DynamicObject firstSuccessor = groupSuccessors.get(0);
            Long empId = firstSuccessor.getLong("employee");

            this.getModel().setValue("echelonemployee", empId, rowIndex[i]);

            // 从任职关系查询结果中填充企业、行政组织、岗位、职务
            DynamicObject empPosRelDy = employee2EmpPosRelDy.get(empId);
            Long companyId = empPosRelDy == null ? 0L : empPosRelDy.getLong("company_id");
            Long adminOrgId = empPosRelDy == null ? 0L : empPosRelDy.getLong("adminorg_id");
            Long positionId = empPosRelDy == null ? 0L : empPosRelDy.getLong("position_id");
            Long jobId = empPosRelDy == null ? 0L : empPosRelDy.getLong("job_id");
            this.getModel().setValue("echeloncompany", companyId, rowIndex[i]);
            this.getModel().setValue("echelonadminorg", adminOrgId, rowIndex[i]);
            this.getModel().setValue("echelonposition", positionId, rowIndex[i]);
            this.getModel().setValue("echelonjob", jobId, rowIndex[i]);

            boolean isAdded = addedEmpIds.contains(empId);
            this.getModel().setValue("echelonisadded", isAdded ? "1" : "0", rowIndex[i]);

            // 拼接梯队信息文本：【关键岗位名称 · 准备度名称 · 培养X年】
            StringBuilder echelonInfo = new StringBuilder();
            // Each record in the group adds one bracketed "key position · readiness · training
            // years" line, separated by newlines. A missing key position or readiness name becomes
            // an empty string, and a missing effective time leaves the training part empty.
            for (DynamicObject successor : groupSuccessors) {
                Long targetPosId = successor.getLong("entryentity.targetpos.id");
                String keyPosName = keyPosNameMap.getOrDefault(targetPosId, "");
                String readyName = successor.getString("entryentity.ready.name") == null
                    ? "" : successor.getString("entryentity.ready.name");
                Date effectiveTime = successor.getDate("entryentity.effectivetime");

                String trainStr = "";
                if (effectiveTime != null) {
                    // Days since effectivetime are turned into years rounded to one decimal, and a
                    // trailing ".0" is dropped. For example, 548 days gives 548/365 = 1.501, times
                    // 10 = 15.01, rounded to 15, shown as "1.5"; 730 days gives 2.0, shown as "2".
                    double days = (System.currentTimeMillis() - effectiveTime.getTime()) / (1000.0 * 60 * 60 * 24);
                    double years = Math.round(days / 365.0 * 10.0) / 10.0;
                    String yearsStr = (years == (long)years) ? String.valueOf((long)years) : String.valueOf(years);
                    trainStr = ResManager.loadKDString("培养{0}年", "BrewBillEdit_20", "tdc-cadm-formplugin", yearsStr);
                }

                if (echelonInfo.length() > 0) {
                    echelonInfo.append("\n");
                }
                echelonInfo.append("【").append(keyPosName).append(" · ").append(readyName)
                    .append(" · ").append(trainStr).append("】");
            }
            this.getModel().setValue("cardecheloninfo", echelonInfo.toString(), rowIndex[i]);
            i++;
        }

        this.getModel().updateCache();
        this.getView().updateView("echelonentity");
    }

    /**
     * 获取候选人分录中已有的员工ID集合
     */
    private Set<Long> getAddedCandidateEmpIds() {
        // Returns an empty set when there are no candidates, and skips cards without an employee.
        // The empty set comes from Collections.emptySet, so callers must not add to it.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        if (CollectionUtils.isEmpty(candidateEntry)) {
            return Collections.emptySet();
        }
        return candidateEntry.stream()
            .map(dy -> dy.getDynamicObject("candcardemployee"))
            .filter(Objects::nonNull)
            .map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }

    /**
     * 切换梯队分录区域的空白/内容视图
     */
    private void showEchelonBlank(boolean showBlank) {
        // After each call, exactly one of the blank and content containers is visible.
        this.getView().setVisible(showBlank, "flexechelonblank");
        this.getView().setVisible(!showBlank, "flexecheloncontent");
    }

    /**
     * 梯队分录"添加"按钮点击处理
     * 仅当该行"是否已添加"为否时添加为候选人，并同步梯队与人才池分录的"是否已添加"标识。
     */
    private void handleEchelonAddClick() {
        // Works on the echelon entry's current row. The click is ignored when the row index is out
        // of range, the row is already flagged "1", or the row has no employee.
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();

        int rowIndex = this.getModel().getEntryCurrentRowIndex("echelonentity");
        DynamicObjectCollection echelonEntry = this.getModel().getEntryEntity("echelonentity");
        if (rowIndex < 0 || rowIndex >= echelonEntry.size()) {
            return;
        }
        DynamicObject rowData = echelonEntry.get(rowIndex);
        // 防止重复：已添加的行不再触发添加
        String isAdded = rowData.getString("echelonisadded");
        if ("1".equals(isAdded)) {
            return;
        }
        DynamicObject employee = rowData.getDynamicObject("echelonemployee");
        if (employee == null) {
            return;
        }
        Long empId = employee.getLong("id");

        // 已在候选人列表中，直接同步"是否已添加"状态，避免重复添加
        Set<Long> addedEmpIds = this.getAddedCandidateEmpIds();
        // If the person is already a candidate, for example added from the talent pool, no card is
        // added; only the flags in both entries are set to "1".
        if (addedEmpIds.contains(empId)) {
            this.syncEchelonAddedStatus(empId, true);
            this.syncTalentPoolAddedStatus(empId, true);
            return;
        }

        // 缓存"添加候选人"标识后加载候选人卡片信息
        this.getPageCache().put("isaddcandidate", "1");
        // isaddcandidate is put in the page cache before loadCandidateCardInfo runs. The employee
        // is passed as a one-item list, with "1" as the first argument.
        candidateFormService.loadCandidateCardInfo("1", Collections.singletonList(empId), this);

        // 候选人视图切换
        this.setCandidateViewVisible();
        // 同步梯队与人才池分录"是否已添加"标识
        this.syncEchelonAddedStatus(empId, true);
        this.syncTalentPoolAddedStatus(empId, true);
    }

    /**
     * 人才池分录"添加"按钮点击处理
     */
    private void handleTalentPoolAddClick() {
        // Same flow as handleEchelonAddClick, but on talpentity: the current row, guards for
        // range, a talpisadded of "1" and a missing employee, the existing-candidate shortcut,
        // then the card load and the flag sync in both entries.
        BrewBillCandidateFormService candidateFormService = new BrewBillCandidateFormService();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("talpentity");
        DynamicObjectCollection talpEntry = this.getModel().getEntryEntity("talpentity");
        if (rowIndex < 0 || rowIndex >= talpEntry.size()) {
            return;
        }
        DynamicObject rowData = talpEntry.get(rowIndex);
        // "是否已添加"=1(是)，不重复添加
        String isAdded = rowData.getString("talpisadded");
        if ("1".equals(isAdded)) {
            return;
        }
        DynamicObject employee = rowData.getDynamicObject("talpemployee");
        if (employee == null) {
            return;
        }
        Long empId = employee.getLong("id");

        // 已在候选人列表中，直接同步"是否已添加"状态
        Set<Long> addedEmpIds = this.getAddedCandidateEmpIds();
        if (addedEmpIds.contains(empId)) {
            this.syncTalentPoolAddedStatus(empId, true);
            this.syncEchelonAddedStatus(empId, true);
            return;
        }

        this.getPageCache().put("isaddcandidate", "1");
        candidateFormService.loadCandidateCardInfo("1", Collections.singletonList(empId), this);
        this.setCandidateViewVisible();
        this.syncTalentPoolAddedStatus(empId, true);
        this.syncEchelonAddedStatus(empId, true);
    }

    /**
     * 同步人才池分录中对应员工的"是否已添加"标识
     */
    private void syncTalentPoolAddedStatus(Long empId, boolean isAdded) {
        // Sets the flag on every talent-pool row of that employee, since one employee can fill
        // several rows. The == comparison unboxes empId, so empId must not be null. The entry is
        // redrawn even when no row matched.
        DynamicObjectCollection talpEntry = this.getModel().getEntryEntity("talpentity");
        if (CollectionUtils.isEmpty(talpEntry)) {
            return;
        }
        for (int i = 0; i < talpEntry.size(); i++) {
            DynamicObject row = talpEntry.get(i);
            DynamicObject emp = row.getDynamicObject("talpemployee");
            if (emp != null && emp.getLong("id") == empId) {
                this.getModel().setValue("talpisadded", isAdded ? "1" : "0", i);
            }
        }
        this.getView().updateView("talpentity");
    }

    /**
     * 同步梯队分录中对应员工的"是否已添加"标识（可能对应多行）
     *
     * @param empId 员工ID
     * @param isAdded 是否已添加
     */
    private void syncEchelonAddedStatus(Long empId, boolean isAdded) {
        DynamicObjectCollection echelonEntry = this.getModel().getEntryEntity("echelonentity");
        if (CollectionUtils.isEmpty(echelonEntry)) {
            return;
        }
        // Matches rows the same way as syncTalentPoolAddedStatus. Every echelon row of that
        // employee gets the flag, and the entry is redrawn even when no row matched.
        String addedFlag = isAdded ? "1" : "0";
        for (int i = 0; i < echelonEntry.size(); i++) {
            DynamicObject emp = echelonEntry.get(i).getDynamicObject("echelonemployee");
            if (emp != null && emp.getLong("id") == empId) {
                this.getModel().setValue("echelonisadded", addedFlag, i);
            }
        }
        this.getView().updateView("echelonentity");
    }

    /**
     * 候选人变化后，重新计算所有梯队行的"是否已添加"标识
     */
    private void syncEchelonAfterDelete() {
        // 收集当前候选人列表中所有员工ID
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        // The candidate ids are collected before the echelon entry is checked. Echelon rows
        // without an employee keep their current flag.
        Set<Long> currentCandidateEmpIds = new HashSet<>();
        for (int i = 0; i < candidateEntry.size(); i++) {
            DynamicObject emp = (DynamicObject)this.getModel().getValue("candcardemployee", i);
            if (emp != null) {
                currentCandidateEmpIds.add(emp.getLong("id"));
            }
        }

        // 遍历所有梯队行，在候选人列表中的标记为已添加，不在的标记为未添加
        DynamicObjectCollection echelonEntry = this.getModel().getEntryEntity("echelonentity");
        if (CollectionUtils.isEmpty(echelonEntry)) {
            return;
        }
        for (int i = 0; i < echelonEntry.size(); i++) {
            DynamicObject emp = echelonEntry.get(i).getDynamicObject("echelonemployee");
            if (emp != null) {
                Long empId = emp.getLong("id");
                boolean isAdded = currentCandidateEmpIds.contains(empId);
                this.getModel().setValue("echelonisadded", isAdded ? "1" : "0", i);
            }
        }
        this.getView().updateView("echelonentity");
    }

    /**
     * 候选人变化后，重新计算所有人才池行的"是否已添加"标识
     */
    private void syncTalentPoolAfterDelete() {
        // Does for talpentity what syncEchelonAfterDelete does for the echelon entry. Every row
        // with an employee gets "1" or "0" depending on whether that employee is still a
        // candidate, so removed candidates can be added again.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        Set<Long> currentCandidateEmpIds = new HashSet<>();
        for (int i = 0; i < candidateEntry.size(); i++) {
            DynamicObject emp = (DynamicObject)this.getModel().getValue("candcardemployee", i);
            if (emp != null) {
                currentCandidateEmpIds.add(emp.getLong("id"));
            }
        }
        DynamicObjectCollection talpEntry = this.getModel().getEntryEntity("talpentity");
        if (CollectionUtils.isEmpty(talpEntry)) {
            return;
        }
        for (int i = 0; i < talpEntry.size(); i++) {
            DynamicObject emp = talpEntry.get(i).getDynamicObject("talpemployee");
            if (emp != null) {
                Long empId = emp.getLong("id");
                boolean isAdded = currentCandidateEmpIds.contains(empId);
                this.getModel().setValue("talpisadded", isAdded ? "1" : "0", i);
            }
        }
        this.getView().updateView("talpentity");
    }

    /**
     * 将梯队分录中的梯队信息同步到候选人卡片分录
     */
    private void syncEchelonInfoToCandidate() {
        // Copies echelon text onto the candidate cards by employee id. Nothing happens when either
        // entry is empty or no echelon row has text. Candidates without echelon text keep their
        // current cardcanecheloninfo.
        DynamicObjectCollection candidateEntry = this.getModel().getEntryEntity("candidateentry");
        if (CollectionUtils.isEmpty(candidateEntry)) {
            return;
        }
        DynamicObjectCollection echelonEntry = this.getModel().getEntryEntity("echelonentity");
        if (CollectionUtils.isEmpty(echelonEntry)) {
            return;
        }
        // 构建 员工ID → 梯队信息 映射
        Map<Long, String> empEchelonInfoMap = new HashMap<>();
        // If two echelon rows share an employee, the later row's text wins. This can happen
        // because loadEchelonEntryData groups by successor id, not by employee.
        for (DynamicObject row : echelonEntry) {
            DynamicObject emp = row.getDynamicObject("echelonemployee");
            if (emp == null) continue;
            Long empId = emp.getLong("id");
            String echelonInfo = row.getString("cardecheloninfo");
            if (HRStringUtils.isNotEmpty(echelonInfo)) {
                empEchelonInfoMap.put(empId, echelonInfo);
            }
        }
        if (empEchelonInfoMap.isEmpty()) {
            return;
        }
        // 更新候选人分录中的梯队信息字段
        for (int i = 0; i < candidateEntry.size(); i++) {
            DynamicObject emp = candidateEntry.get(i).getDynamicObject("candcardemployee");
            if (emp != null) {
                Long empId = emp.getLong("id");
                String info = empEchelonInfoMap.get(empId);
                // Newlines become "、", so a two-line text "【A · B · 培养2年】\n【C · D · 】" shows on
                // one line as "【A · B · 培养2年】、【C · D · 】".
                if (HRStringUtils.isNotEmpty(info)) {
                    // 候选人侧显示紧凑格式，用"、"分隔每条梯队
                    this.getModel().setValue("cardcanecheloninfo", info.replace("\n", "、"), i);
                }
            }
        }
        this.getModel().updateCache();
        // 触发视图刷新
        this.getView().updateView("candidateentry");
    }

}
