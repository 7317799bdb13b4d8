/*
 * Runs the edit page of an appointment nomination bill: it chooses the page layout, toolbar
 * buttons and field rules from the bill's apply type, appointment type and status, and keeps
 * dependent fields in step as the user edits. Platform events drive it. Opening and binding set
 * the page up, propertyChanged sends each edited field to its handler, beforeF7Select narrows
 * lookup lists, and the operation and callback events pass work to the Cadm form and application
 * services. Handlers share state through the page cache: the brewing-bill map and default id
 * written by personOrPositionChanged, and two flags that set up a bill opened from a brewing-pass
 * message only once. Many handlers write fields inside beginInit/endInit and then call updateView,
 * so those writes do not re-enter propertyChanged.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableListUtil;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.service.TenureDomainService;
import kd.tdc.cadm.common.enums.RecommendSourceEnum;
import kd.tdc.cadm.common.enums.StatusTypeEnum;
import kd.tdc.cadm.common.enums.nominate.ApplyKindEnum;
import kd.tdc.cadm.common.enums.nominate.ApplyTypeEnum;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.cadm.common.enums.nominate.NominateStatusEnum;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;

/**
 * 任命提名
 *
 */

public final class NominatePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, BasedataEditListener {


    private final static Log logger = LogFactory.getLog(NominatePlugin.class);
    /**
     * 触发预转正日期计算的字段
     */
    private final static List<String> LISTEN_FIELDS = ImmutableListUtil.of("appointdate", "plannumber", "planunit");
    /**
     * Maps a planunit code to the java.util.Calendar field that dateValidate passes to
     * Calendar.add: "10" to 7 (DAY_OF_WEEK, which adds days), "20" to 2 (MONTH) and "30" to 1
     * (YEAR). For example, plannumber 3 with planunit "20" moves appointdate forward three months.
     * A planunit outside these keys returns null here, and unboxing that null fails inside
     * Calendar.add.
     */
    private final static Map<String, Integer> FIELD = ImmutableMapUtil.of("10", Calendar.DAY_OF_WEEK, "20", Calendar.MONTH, "30", Calendar.YEAR);


    private static final String SAVE = "save";

    //快速任职标签
    private static final String FAST_LABEL = "fastlabel";
    //保存按钮
    private static final String BAR_SAVE = "bar_save";
    //提交按钮
    private static final String BAR_SUBMIT = "bar_submit";

    private static final String BAR_DEL = "bar_del";
    //反提交按钮
    private static final String BAR_UNSUBMIT = "bar_unsubmit";

    private static final String BAR_TERMINATE = "bar_terminate";
    //查看工作流图按钮
    private static final String BAR_VIEWFLOWCHART = "bar_viewflowchart";
    //-1
    private static final String MINUS_ONE = "-1";

    //储存布雷单id
    private static final String KEY_BREW_BILL_MAP = "brewBillMap";
    //pagecache里的key
    private static final String KEY_DEFAULT_BREW_BILL_ID = "key_default_brew_bill_id";
    //布雷flex
    private static final String FLEX_POSITIONBREW = "flexpositionbrew";
    //是否有布雷消息（是否从布雷通过消息专门打开）
    private static final String CACHE_ISFROMBREWPASSMSG = "isfrombrewpassmsg";
    //是否已经从布雷消息初始化数据（防止点击头像重新加载）
    private static final String CACHE_ISINITFROMBREWBILL = "isinitfrombrewbill";

    /**
     * Appointment statuses that switch the page to its read-only layout: the view header and card
     * instead of the edit ones, and locked dposition/djob. Used by showPersonInfo,
     * commonReappointInfo and setAfterBindDataInitValueNotContinue.
     */
    private static final Set<String> VIEW_STATUS_SET = ImmutableSetUtil.of(AppointStatusEnum.ING_APPOINT.getVal(), AppointStatusEnum.SUCCESS_APPOINT.getVal(), AppointStatusEnum.TERMINATE_APPOINT.getVal());


    //快速任命权限
    private static final String FAST_APPOINT_PERM = "1ZN7/M5XXAF8";

    //正常任命权限
    private static final String NORMAL_APPOINT_PERM = "1ZN70UDYU5=+";
    private static final String TERMINATION_IDEA_FLEX = "terminationideaflex";
    private static final String TERMINATER_DATE_FLEX = "terminaterdateflex";
    /**
     * The same key is the vector control's key for click handling and the actionId that
     * closedCallBack matches when the tenure selection window closes.
     */
    private static final String APOSITION_VECTOR_AP = "apositionvectorap";
    private static final String RECOMMEND_SOURCE = "recommendsource";
    private static final String A_POSITION_CONTROL = "apositioncontrol";
    /**
     * Recommendation-source codes for the perrecommendentry rows. Rows default to "10" (referrer),
     * and setRecommendDateLimit locks the opposite recommender field on each row depending on the
     * code.
     */
    private static final String DEPT_RECOMMEND = "20";
    private static final String REFERER_RECOMMEND = "10";
    /**
     * Operations that change workflow state on the server. After any of them succeeds,
     * afterDoOperation reloads the page so buttons and labels match the new state.
     */
    private static final Set<String> NEED_REFRESH_OP_SET = ImmutableSetUtil.of("submit", "unsubmit", "terminate");


    /**
     * Registers the plugin as data-model listener so propertyChanged is called, and as
     * basedata-edit listener on empposrel so afterBindingData can replace that field's display
     * text.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getModel().addDataModelChangeListener(this);
        BasedataEdit mulEdit = getControl("empposrel");
        mulEdit.addBasedataEditListener(this);

    }

    /**
     * A formPkId custom parameter forces an existing bill to open read-only. preOpenForm applies
     * the same override, so both the metadata and the open parameters agree on the pk and status.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        /**
         * 当有参数formPkId时，设置为查看页面，并设置pkid
         */
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String formPkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(formPkId)) {
            billShowParameter.setPkId(formPkId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 新建数据后设置申请类型、申请种类
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        /**
         * 设置了是快速任命还是普通任命
         */

        String applyTypeCache = (String) formShowParameter.getCustomParam("applytype");

        // The caller's applytype parameter picks normal ("tblnew") or fast ("tblquicknew")
        // nomination. Any other value leaves applytype unset and the fast label as designed in the
        // form. applykind is always set to appointment below, and then the brewing-pass flag is
        // recorded for afterBindData.
        if (HRStringUtils.equals(applyTypeCache, "tblnew")) {
            this.getModel().setValue("applytype", ApplyTypeEnum.NORMAL.getVal());
            this.getView().setVisible(Boolean.FALSE, FAST_LABEL);
        }
        if (HRStringUtils.equals(applyTypeCache, "tblquicknew")) {
            this.getModel().setValue("applytype", ApplyTypeEnum.FAST.getVal());
            this.getView().setVisible(Boolean.TRUE, FAST_LABEL);
        }
        /**
         * 设置任命种类为任命异动
         */
        this.getModel().setValue("applykind", ApplyKindEnum.APPOINT.getNumber());
        /**
         * 布雷消息专门打开的提名（根据候选人打开）
         */
        openFromBrewPassMsg();
    }

    /**
     * 绑定数据后控制界面显示及字段值
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The brewing-message values are written first, so the employee, position and brewing bill
        // they set are already present when the button, person-card and brewing logic below read
        // the data entity.
        super.afterBindData(e);
        /**
         * 从布雷通过消息打开时初始化值
         */
        setValueFormBrewMsg();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject nominateBill = model.getDataEntity();
        IFormView view = this.getView();
        /**
         * 根据单据的状态控制按钮显示
         */
        showBtnByStatus();
        /**
         * 人员信息区
         */
        showPersonInfo();
        /**
         * 根据申请类型 控制 后面是否有快速任命标签
         */
        String applyType = dataEntity.getString("applytype");
        // The fast-appointment label shows for every apply type except normal, and the appointment
        // type name shows only when an appointment type is chosen.
        view.setVisible(!ApplyTypeEnum.NORMAL.getVal().equals(applyType), FAST_LABEL);
        view.setVisible(!HRObjectUtils.isEmpty(dataEntity.getDynamicObject("appointtype")),
                "appointtypename");
        /**
         * 根据任命状态控制是否显示进行中、已完成或无效标签
         */
        appointStatusBtnControl();

        // judgeEnableUnSubmit returns a pair whose first item decides whether the unsubmit button
        // is visible. This check runs after showBtnByStatus, so its result overrides what the
        // status table set for that button.
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        //单据Id
        long nominateId = nominateBill.getLong("id");
        //控制反提交按钮是否显示
        //布尔值  以及 一个二元组（审批状态 工作流Id）
        Tuple<Boolean, Tuple<String, String>> judgeEnableUnSubmit =
                nominateApplicationService.judgeEnableUnSubmit(nominateId);
        Boolean showUnSubmitBtn = judgeEnableUnSubmit.item1;
        //控制反提交按钮是否显示
        getView().setVisible(showUnSubmitBtn, BAR_UNSUBMIT);
        //控制布雷是否显示
        DynamicObject brewBill = dataEntity.getDynamicObject("brewingbill");
        // The brewing-bill area shows only while a brewing bill is linked. personOrPositionChanged
        // below may show or hide it again.
        getView().setVisible(brewBill == null ? Boolean.FALSE : Boolean.TRUE, FLEX_POSITIONBREW);

        //如果在草稿和待提交状态，此方法主要是为了跟change的时候并不冲突，Parameter需改为当前新的人员和任命情况
        String billStatus = (String) this.getModel().getValue("billstatus");
        // For status "A" or "G" (draft and awaiting submit, per the comment above), the list of
        // matching brewing bills is rebuilt for the current employee and position. This refills
        // the page-cache map that brewBillChanged later reads; the map does not survive from the
        // earlier page.
        if (billStatus.equals("A") || billStatus.equals("G")) {
            this.personOrPositionChanged();
        }
        /**
         * 此处只用于候选人根据布雷带出任职岗位时候
         * 根据具体布雷意见带出值
         */
        CadmFormService cadmFormService = new CadmFormService();
        // Lets the shared form service fill the brewing-comment related fields from the bound
        // model when the position came from a brewing bill.
        cadmFormService.setBrewBillRelatedField(model);
        /**
         * 再任命类型的处理
         */
        setReappointInfo();
        /*
         * 设置拟免任职务任职情况
         */
        setDisMissTenureInfo();
        /**
         * 推荐日期控制
         */
        setRecommendDateLimit();

        // All the setValue calls above come from code, not the user. Clearing the changed flag
        // keeps the page from treating a freshly opened bill as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置拟免职务任职情况
     */
    private void setDisMissTenureInfo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject dTenure = dataEntity.getDynamicObject("dismisstenure");
        /**
         * 需要判断拟免职务的id是否为0
         */
        if (dTenure != null && dTenure.getLong("id") != 0) {
            // Reloads the dismiss tenure with its relation's isprimary flag and shows "是" or "否"
            // in disprimary. The id check skips a tenure reference that exists but holds no record
            // (id 0).
            TenureDomainService tenureService = new TenureDomainService();
            dTenure = tenureService.queryOne("empposorgrel.isprimary",
                    dTenure.getLong("id"));
            model.setValue("disprimary", dTenure.getBoolean("empposorgrel.isprimary") ?
                    ResManager.loadKDString("是", "NominatePlugin_18",
                            "tdc-cadm-formplugin") :
                    ResManager.loadKDString("否", "NominatePlugin_19",
                            "tdc-cadm-formplugin"));
        }
    }


    /**
     * 再任命的时候一些值域的判断
     */
    private void setReappointInfo() {
        // Runs in afterBindData. For any appointment type other than the fixed type id that
        // compareDate names reappointment, it only applies the default field states. For
        // reappointment it locks the target-position fields to the chosen tenure.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        long appointTypeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        // The same literal type id is compared in propertyChanged, aAdminOrgChange, compareDate,
        // appointTypeChanged, aPositionChanged, setRepeatSuit and beforeF7Select, so all of them
        // must change together.
        boolean isReappointment = 1472625044948646912L == appointTypeId;
        /*
         * 如果不是再任命就不需要走以下逻辑,主要是处理再任命的任职情况，还有判断如果是欲任职务
         */
        if (!isReappointment) {
            setAfterBindDataInitValueNotContinue();
            return;
        }
        DynamicObject aTenure = dataEntity.getDynamicObject("atenure");
        TenureDomainService tenureService = new TenureDomainService();
        // Reloads atenure with only the relation's position, job, admin org and company, because
        // the bound reference may not carry those nested fields.
        if (null != aTenure) {
            aTenure = tenureService.queryOne(
                    "empposorgrel.position,empposorgrel.job,empposorgrel.adminorg,empposorgrel.company",
                    aTenure.getLong("id"));
        }
        /**
         * 欲任职务及任期结束日期必填
         */
        TextEdit textEdit = this.getControl("awillposition");
        // With reappointment, the intended-position text and the end date are required, because
        // the later date check compares appointdate against appointenddate.
        textEdit.setMustInput(true);
        DateEdit dateEdit = this.getControl("appointenddate");
        dateEdit.setMustInput(true);
        // Puts the tenure's position name (or job name) into awillposition and shows the position
        // vector control. The raw aposition/ajob pickers are then hidden, and org, primary flag
        // and relation are locked, because they come from the existing tenure.
        commonReappointInfo(aTenure, "apositioncontrol", "awillposition");
        this.getView().setVisible(Boolean.FALSE, "aposition", "ajob");
        this.getView().setEnable(Boolean.FALSE, "aadminorg", "isprimappoint",
                "empposrel");
        // Copies the tenure's admin org and company ids into the target fields. A null tenure
        // leaves them as bound.
        if (null != aTenure) {
            this.getModel().setValue("aadminorg",
                    HRDyObjectPropUtil.getId(aTenure.getDynamicObject("empposorgrel.adminorg")));
            this.getModel().setValue("acompany",
                    HRDyObjectPropUtil.getId(aTenure.getDynamicObject("empposorgrel.company")));
        }
    }

    /**
     * 设置afterbinddata初值，非再任命情况
     */
    private void setAfterBindDataInitValueNotContinue() {
        // Default state for non-reappointment bills: the vector control is hidden, the dismiss
        // pickers can be edited unless the status is read-only, and the target admin org is
        // required and can be edited.
        this.getView().setVisible(false, A_POSITION_CONTROL);
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        boolean isViewStatus = VIEW_STATUS_SET.contains(appointStatus);
        this.getView().setEnable(!isViewStatus, "dposition", "djob");
        BasedataEdit basedataEdit = this.getControl("aadminorg");
        basedataEdit.setMustInput(true);
        //非再任命，直接可编辑
        boolean aAdminOrgEnable = true;
        this.getView().setEnable(aAdminOrgEnable, "aadminorg");
    }

    /**
     * 公共的再任命任职信息设置
     *
     * @param tenure
     * @param control
     * @param fieldName
     */
    private void commonReappointInfo(DynamicObject tenure, String control, String fieldName) {
        // Shared by the reappointment paths. For apositioncontrol it shows the control and shows
        // the click vector only when the bill can be edited. For any other control it locks or
        // unlocks dposition/djob and makes the end date required. In both cases it writes the
        // tenure's display name into fieldName. A null tenure returns without changing anything.
        if (tenure == null) {
            return;
        }
        String appointStatus = this.getModel().getDataEntity().getString("appointstatus");
        boolean isViewStatus = VIEW_STATUS_SET.contains(appointStatus);

        if (A_POSITION_CONTROL.equals(control)) {
            this.getView().setVisible(true, control);
            this.getView().setVisible(!isViewStatus, APOSITION_VECTOR_AP);
        } else {
            this.getView().setEnable(!isViewStatus, "dposition", "djob");
            DateTimeEdit appointEndDateEdit = this.getControl("appointenddate");
            appointEndDateEdit.setMustInput(true);
        }
        TenureDomainService tenureService = new TenureDomainService();
        // Loads names and ids for both position and job, because a tenure relation may point at
        // either. The position name wins when present, otherwise the job name is used.
        DynamicObject tenureDy = tenureService.queryOne(
                "empposorgrel.position.name,empposorgrel.job.name,empposorgrel.position.id,empposorgrel.job.id",
                tenure.getLong("id"));
        DynamicObject position = tenureDy.getDynamicObject("empposorgrel.position");
        if (position != null) {
            this.getModel().setValue(fieldName,
                    HRDyObjectPropUtil.getName(position));
        } else {
            DynamicObject job = tenureDy.getDynamicObject("empposorgrel.job");
            this.getModel().setValue(fieldName,
                    HRDyObjectPropUtil.getName(job));
        }
    }


    /**
     * 推荐情况新增一条时候的默认值
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New recommendation rows are appended, so the last index (size - 1) is the new row. For
        // example, adding a third row sets recommendsource "10" on row 2.
        super.afterAddRow(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection =
                dataEntity.getDynamicObjectCollection("perrecommendentry");
        // Writing the source with a row index fires propertyChanged for recommendsource, and
        // recommendSourceChange then locks the department field on that row.
        this.getModel().setValue(RECOMMEND_SOURCE, REFERER_RECOMMEND,
                dynamicObjectCollection.size() -
                        1);
    }


    /**
     * 设置推荐情况的时间范围限制
     */
    private void setRecommendDateLimit() {
        // The recommendation date can never be later than today.
        DateEdit dateEdit = this.getControl("perrecmddate");
        dateEdit.setMaxDate(new Date());
        Object appointStatusObj =
                this.getModel().getValue("appointstatus");
        // Row locking runs only while the appointment waits, or when no status exists yet (a new
        // bill). Other statuses keep only the date limit.
        if (!AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatusObj) && null != appointStatusObj) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("perrecommendentry");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // Rows with no source get the referrer default. Other rows have the recommender field that
        // does not match their source disabled.
        dynamicObjectCollection.forEach(dynamicObject -> {
            String recommendSource =
                    dynamicObject.getString("recommendsource");
            // seq counts from 1 and view row indexes from 0, so seq 3 maps to row 2. Math.max
            // keeps a seq of 0 at row 0.
            int rowNo = Math.max(dynamicObject.getInt("seq") - 1, 0);
            if (HRStringUtils.isEmpty(recommendSource)) {
                this.getModel().setValue("recommendsource", REFERER_RECOMMEND, rowNo);
                return;
            }
            if (DEPT_RECOMMEND.equals(recommendSource)) {
                this.getView().setEnable(Boolean.FALSE, rowNo, "mulitreferrer");
            } else if (REFERER_RECOMMEND.equals(recommendSource)) {
                this.getView().setEnable(Boolean.FALSE, rowNo,
                        "muiltrecdept");
            }
        });

    }

    /*
     *当拟免职务变化逻辑
     */
    private void setTenureChange(DynamicObject dataEntity) {
        // Handles a change to atenure under reappointment. Clearing it empties dismisstenure and
        // the target org, company, position and job. Choosing one copies it into dismisstenure and
        // fills the target fields from the tenure's relation.
        DynamicObject tenureDynamic = dataEntity.getDynamicObject("atenure");
        if (null == tenureDynamic) {
            this.getModel().setValue("dismisstenure", null);
            // These writes sit between beginInit and endInit so they do not fire the position/org
            // change handlers. The updateView calls that follow are needed to show the new values.
            this.getModel().beginInit();
            this.getModel().setValue("aadminorg", null);
            this.getModel().setValue("acompany", null);
            this.getModel().setValue("aposition", null);
            this.getModel().setValue("ajob", null);
            this.getModel().endInit();
            this.getView().updateView("aadminorg");
            this.getView().updateView("acompany");
            this.getView().updateView("aposition");
            this.getView().updateView("ajob");
            return;
        }
        // Mirrors the target tenure into dismisstenure, which the exclusivity validation filters
        // on.
        this.getModel().setValue("dismisstenure", dataEntity.get("atenure"));
        TenureDomainService tenureService = new TenureDomainService();
        DynamicObject tenureDy = tenureService.queryOne(
                "empposorgrel.position,empposorgrel.adminorg,empposorgrel.job,empposorgrel.isprimary,empposorgrel.company",
                tenureDynamic.getLong("id"));
        // isprimappoint is a combo holding "1" or "0", taken from the relation's isprimary flag.
        this.getModel().setValue("isprimappoint",
                tenureDy.getBoolean("empposorgrel.isprimary") ? "1" : "0");
        DynamicObject positionDynamic =
                tenureDy.getDynamicObject("empposorgrel.position");
        // A tenure has either a position or a job. The one present is written and the other is
        // cleared, so aposition and ajob never both hold values.
        if (positionDynamic != null) {
            this.getModel().beginInit();
            this.getModel().setValue("aposition",
                    HRDyObjectPropUtil.getId(positionDynamic));
            this.getModel().setValue("aadminorg",
                    HRDyObjectPropUtil.getId(tenureDy.getDynamicObject("empposorgrel" +
                            ".adminorg")));
            this.getModel().setValue("acompany",
                    HRDyObjectPropUtil.getId(tenureDy.getDynamicObject("empposorgrel" +
                            ".company")));
            this.getModel().setValue("ajob", null);
            this.getModel().endInit();
            this.getView().updateView("aadminorg");
            this.getView().updateView("acompany");
            this.getView().updateView("aposition");
            this.getView().updateView("ajob");
            // Written outside the init block on purpose, so propertyChanged runs
            // willPositionChange for awillposition.
            this.getModel().setValue("awillposition",
                    HRDyObjectPropUtil.getName(positionDynamic));
        } else {
            DynamicObject jobDy = tenureDy.getDynamicObject("empposorgrel.job");
            this.getModel().beginInit();
            this.getModel().setValue("ajob", HRDyObjectPropUtil.getId(jobDy));
            this.getModel().setValue("aadminorg",
                    HRDyObjectPropUtil.getId(tenureDy.getDynamicObject("empposorgrel" +
                            ".adminorg")));
            this.getModel().setValue("acompany",
                    HRDyObjectPropUtil.getId(tenureDy.getDynamicObject("empposorgrel" +
                            ".company")));
            this.getModel().setValue("aposition", null);
            this.getModel().endInit();
            this.getView().updateView("aadminorg");
            this.getView().updateView("acompany");
            this.getView().updateView("aposition");
            this.getView().updateView("ajob");
            this.getModel().setValue("awillposition",
                    HRDyObjectPropUtil.getName(jobDy));
        }
    }


    /**
     * Fills the cadre category from the employee's tenure records, only when an employee is set
     * and no category is chosen yet, so a user's choice is never overwritten.
     */
    private void showCadreType() {
        TenureApplicationService tenureApplicationService =
                new TenureApplicationService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject personDynamic =
                (DynamicObject) dataEntity.get("employee");
        if (personDynamic == null) {
            return;
        }
        DynamicObject currentCadre = (DynamicObject) dataEntity.get("cadrecat");
        if (null != currentCadre) {
            return;
        }
        Object pkValue = personDynamic.getPkValue();
        // Queries the employee's tenure records that are not in leave status, asking for
        // cadrecat.id. When the array is not empty, the first record sets cadrecat; an empty
        // result leaves it blank.
        DynamicObject[] dynamicObjects =
                tenureApplicationService.queryNonLeaveDataByEmployee("cadrecat.id",
                        Long.parseLong(pkValue.toString()));
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            Object cadrecatId = dynamicObjects[0].getLong("cadrecat.id");
            this.getModel().setValue("cadrecat", cadrecatId);
        }
    }


    /**
     * 根据任命状态控制是否显示进行中、已完成或无效标签
     */
    private void appointStatusBtnControl() {
        // Drives the three status labels. All are hidden first. The status enum's type then
        // chooses which one shows, and all three receive the status name as text.
        IDataModel model = this.getModel();
        /**
         * 获取任命状态
         */
        String appointStatus = model.getDataEntity().getString("appointstatus");
        boolean hasAppointStatus = HRStringUtils.isNotEmpty(appointStatus);
        /**
         * 初始化隐藏3个标签
         */
        this.getView().setVisible(Boolean.FALSE, "underway", "completed", "invalid");
        /**
         * 具体控制哪个显示
         */
        if (hasAppointStatus) {
            // A status string that getEnumByVal cannot resolve would make the getStatusType call
            // fail, so appointstatus must hold one of the enum's values.
            AppointStatusEnum appointStatusEnum =
                    AppointStatusEnum.getEnumByVal(appointStatus);
            String statusType =
                    appointStatusEnum.getStatusType().name();
            String statusName = appointStatusEnum.getName();
            if (StatusTypeEnum.INVALID.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "invalid");
            }
            if (StatusTypeEnum.UNDERWAY.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "underway");
            }
            if (StatusTypeEnum.COMPLETED.name().equals(statusType)) {
                this.getView().setVisible(Boolean.TRUE, "completed");
            }
            this.getModel().setValue("underway", statusName);
            this.getModel().setValue("completed", statusName);
            this.getModel().setValue("invalid", statusName);
        }
    }


    /**
     * 防呆处理,校验人的姓名是否为空
     *
     * @return
     */
    private boolean checkAppointPersonIsEmpty() {
        // Returns true when no employee is chosen. beforeDoOperation uses it to skip the
        // add-permission check on save.
        DynamicObject person =
                this.getModel().getDataEntity().getDynamicObject(("employee"));
        return person == null;
    }

    /**
     * 从布雷通过消息打开时，根据传入参数初始化候选人、布雷单及岗位/职务（只初始化一次）
     */
    private void setValueFormBrewMsg() {
        // Runs only once per page: when the brewing-pass flag is "1" and the init flag is not yet
        // set. The init flag is written first, so rebinding the page, for example after the person
        // card reloads, does not overwrite values the user has since changed.
        String isInitFromBrewBillValue = this.getPageCache().get(CACHE_ISINITFROMBREWBILL);
        String isFormBrew = this.getPageCache().get(CACHE_ISFROMBREWPASSMSG);
        if (HRStringUtils.equals(isFormBrew, "1") && !HRStringUtils.equals(isInitFromBrewBillValue, "1")) {
            this.getPageCache().put(CACHE_ISINITFROMBREWBILL, "1");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String candidateId = (String) formShowParameter.getCustomParam("candidate");
            String positionId = (String) formShowParameter.getCustomParam("brewposition");
            String jobId = (String) formShowParameter.getCustomParam("brewjob");
            String brewBillId = (String) formShowParameter.getCustomParam("cadm_brewbill");
            // The candidate parameter is required on this path, since openFromBrewPassMsg sets the
            // flag only when it is present. Position and job are applied only together with a
            // brewing bill id.
            this.getModel().setValue("employee", Long.valueOf(candidateId));
            if (HRStringUtils.isNotEmpty(brewBillId)) {
                this.getModel().setValue("brewingbill", Long.valueOf(brewBillId));
                if (HRStringUtils.isNotEmpty(positionId)) {
                    this.getModel().setValue("aposition", Long.parseLong(positionId));
                }
                if (HRStringUtils.isNotEmpty(jobId)) {
                    this.getModel().setValue("ajob", Long.parseLong(jobId));
                }
            }
        }
    }

    /**
     * 有候选人参数时标记为从布雷通过消息打开
     */
    private void openFromBrewPassMsg() {
        // Called from afterCreateNewData. It only marks the page cache, and afterBindData does the
        // real initialization once the model is bound.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String candidate = (String) formShowParameter.getCustomParam("candidate");
        if (HRStringUtils.isEmpty(candidate)) {
            return;
        }
        this.getPageCache().put(CACHE_ISFROMBREWPASSMSG, "1");
    }


    /**
     * 按钮，状态的控制
     */
    private void showBtnByStatus() {
        // Sets toolbar button visibility from nominatestatus and appointstatus. An empty
        // nominatestatus means a new bill. The blocks are separate ifs, so they rely on the status
        // pairs being exclusive.
        String nominateStatus = (String) this.getModel().getValue("nominatestatus");
        String appointStatus = (String) this.getModel().getValue("appointstatus");
        // New bill: only save and submit are offered. Delete, unsubmit, terminate and flowchart
        // need a stored bill.
        if (HRStringUtils.isEmpty(nominateStatus)) {
            //新增时候
            this.getView().setVisible(Boolean.FALSE,
                    BAR_DEL,
                    BAR_UNSUBMIT,
                    BAR_TERMINATE,
                    BAR_VIEWFLOWCHART);
            this.getView().setVisible(Boolean.TRUE,
                    BAR_SAVE,
                    BAR_SUBMIT);
        }
        //待提名
        if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) && NominateStatusEnum.WAIT_NOMINATE.getVal().equals(nominateStatus)) {
            this.getView().setVisible(Boolean.FALSE,
                    BAR_UNSUBMIT,
                    BAR_TERMINATE,
                    BAR_VIEWFLOWCHART);
            this.getView().setVisible(Boolean.TRUE,
                    BAR_SAVE,
                    BAR_SUBMIT,
                    BAR_DEL);
        }
        //再提名
        if (AppointStatusEnum.WAIT_APPOINT.getVal().equals(appointStatus) && NominateStatusEnum.RESUBMIT_NOMINATE.getVal().equals(nominateStatus)) {
            // Resubmission keeps editing open and also offers terminate and the flowchart, because
            // a workflow already exists.
            this.getView().setVisible(Boolean.FALSE,
                    BAR_DEL,
                    BAR_UNSUBMIT);
            this.getView().setVisible(Boolean.TRUE,
                    BAR_SAVE,
                    BAR_SUBMIT,
                    BAR_TERMINATE,
                    BAR_VIEWFLOWCHART);
        }

        //审核中
        if (AppointStatusEnum.ING_APPOINT.getVal().equals(appointStatus)) {

            this.getView().setVisible(Boolean.FALSE,
                    BAR_SAVE,
                    BAR_SUBMIT,
                    BAR_DEL
            );
            this.getView().setVisible(Boolean.TRUE,
                    BAR_UNSUBMIT,
                    BAR_TERMINATE,
                    BAR_VIEWFLOWCHART);
        }

        //已终止的与成功的
        if (AppointStatusEnum.SUCCESS_APPOINT.getVal().equals(appointStatus)
                || AppointStatusEnum.TERMINATE_APPOINT.getVal().equals(appointStatus)) {
            // Finished bills, successful or terminated, allow nothing but viewing the flowchart.
            this.getView().setVisible(
                    Boolean.FALSE,
                    BAR_SAVE,
                    BAR_SUBMIT,
                    BAR_DEL,
                    BAR_UNSUBMIT,
                    BAR_TERMINATE
            );
            this.getView().setVisible(Boolean.TRUE, BAR_VIEWFLOWCHART);
        }
    }

    /**
     * 人员信息区，显示使用人员信息卡及Flex布局的变更
     */
    private void showPersonInfo() {
        // Chooses the view or edit header by status and embeds the person card for the chosen
        // employee. With no employee it hides the edit card and logs the event.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String appointStatus = dataEntity.getString("appointstatus");
        boolean isViewStatus =
                VIEW_STATUS_SET.contains(appointStatus);
        IFormView view = this.getView();
        // The two header flexes are exclusive: the view header for read-only statuses, the edit
        // header otherwise.
        view.setVisible(isViewStatus, "headflexview");
        view.setVisible(!isViewStatus, "headflexedit");
        DynamicObject employeeDy = dataEntity.getDynamicObject("employee");
        // The copy fields and the embedded card below need an employee, so the method stops here
        // when none is chosen.
        if (HRObjectUtils.isEmpty(employeeDy)) {
            logger.info(
                    MessageFormat.format("NominatePlugin showPersonInfo is fail, employee is {0}",
                            employeeDy));
            view.setVisible(Boolean.FALSE, "personinfocardedit");
            return;
        }
        //查看状态，显示人员信息卡片
        if (isViewStatus) {
            // The header copies are plain display fields filled from the bill's number, org,
            // creator ("name number") and create time. The org and creator references must be
            // present here.
            this.getModel().setValue("billnocopy", dataEntity.getString("billno"));
            this.getModel().setValue("orgcopy",
                    dataEntity.getDynamicObject("org").getString("name"));
            DynamicObject creator = dataEntity.getDynamicObject("creator");
            String creatorNameNumber =
                    String.format("%s %s", creator.getString("name"), creator.getString(
                            "number"));
            this.getModel().setValue("creatorcopy", creatorNameNumber);
            this.getModel().setValue("createtimecopy",
                    dataEntity.getDate("createtime"));
            // The termination reason and date flexes show only when the appointment was
            // terminated.
            boolean isTermination =
                    AppointStatusEnum.TERMINATE_APPOINT.getVal().equals(appointStatus);
            this.getView().setVisible(isTermination, TERMINATION_IDEA_FLEX,
                    TERMINATER_DATE_FLEX);
            // 展示人员信息卡片flex
            showPerInfoCardFlex(dataEntity, "personinfocardview");
        } else {
            view.setVisible(Boolean.TRUE, "personinfocardedit");
            // 展示人员信息卡片flex
            showPerInfoCardFlex(dataEntity, "personinfocardedit");
        }
    }

    /**
     * 展示人员信息卡片flex
     *
     * @param dataEntity 数据实体
     * @param targetKey  目标Key，卡片的flex名
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity, String targetKey) {
        // Embeds the cadm_appointbaseinfo form read-only inside the given container and passes the
        // employee id. Each call shows the form again, so the card follows the current employee.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("employee", dataEntity.getString(
                "employee.id"));
        showParameter.getOpenStyle().setTargetKey(targetKey);
        getView().showForm(showParameter);
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks before save, unsubmit and terminate. Cancelling args stops the operation before
        // it reaches the server.
        super.beforeDoOperation(args);
        NominateApplicationService nominateApplicationService =
                new NominateApplicationService();
        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();
            //保存按钮校验
            if (HRStringUtils.equals(operateKey, SAVE)) {
                // Save without an employee returns here without checking permission and lets the
                // operation's own validation run.
                if (checkAppointPersonIsEmpty()) {
                    return;
                }
                /**
                 * 快速任命和普通任命新增分别校验权限
                 */
                BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                BillOperationStatus billOperationStatus = billShowParameter.getBillStatus();
                // Only new bills check the add permission. The permission item depends on whether
                // applytype is fast or normal, and is checked against cadm_nominatebill under the
                // app the page was opened for.
                if (BillOperationStatus.ADDNEW.equals(billOperationStatus)) {
                    String permItemId = "";
                    if (ApplyTypeEnum.FAST.getVal().equals(this.getModel().getDataEntity().getString("applytype"))) {
                        permItemId = FAST_APPOINT_PERM;
                    } else {
                        permItemId = NORMAL_APPOINT_PERM;
                    }
                    String formId = "cadm_nominatebill";
                    String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                    // A user who lacks the item gets the save cancelled and an error notification.
                    // The form caption is passed as a format argument to the message.
                    boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                            formId, permItemId);
                    if (!hasPerm) {
                        LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
                        String errorMsg = ResManager.loadKDString(
                                "你没有新增权限，请联系管理员。", "NominatePlugin_11",
                                "tdc-cadm-formplugin", formName);
                        args.setCancel(true);
                        this.getView().showErrorNotification(errorMsg);
                    }

                }

            }
            //反提交前校验
            if (HRStringUtils.equals(operateKey, "unsubmit")) {
                // Unsubmit validation is delegated to the batch unsubmit service, which may cancel
                // args or ask for confirmation. The "unsubmit" confirmation answer arrives in
                // confirmCallBack.
                unSubmitFormService.callSingleBillValidatorBeforeDoOp(args, this);
            }
            //终止前校验
            if (operateKey.equals("terminate")) {
                /*****
                 * 设置终止原因
                 */
                nominateApplicationService.setDefaultReasonByDepart(this);
                // The default termination reason is set first, so the terminate validator sees it.
                // The cadm_termination dialog result then comes back through closedCallBack.
                terminateFormService.callSingleBillTerminateValidatorBeforeDoOp(args, this);
            }

        }
    }

    /**
     * 客户端操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing operation result means nothing ran, so the page is left as it is.
        super.afterDoOperation(args);
        if (args.getOperationResult() == null) {
            return;
        }
        String operateKey = args.getOperateKey();
        // After a successful save the bill has a status, so buttons are re-evaluated without
        // reloading.
        if (SAVE.equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.showBtnByStatus();
        }
        //提交、反提交和终止之后需要刷新
        if (NEED_REFRESH_OP_SET.contains(operateKey) && args.getOperationResult().isSuccess()) {
            // A successful submit, unsubmit or terminate triggers the refresh operation, which
            // reloads the bill and runs afterBindData again.
            getView().invokeOperation("refresh");
        }
    }


    /**
     * 提示窗确认回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Completes unsubmit only when the user answered Yes to the "unsubmit" message box. Other
        // callback ids are ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        AppointBatchUnSubmitFormService unSubmitFormService = new AppointBatchUnSubmitFormService();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Compares the literal first, so the check cannot be skipped by a matching constant.
        if (callBackId.equals("unsubmit") && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    /**
     * 客户端展示弹窗关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles dialogs this page opened: the termination dialog, the tenure selection window
        // opened from the vector or the dposition/djob pickers, and the empposrel chooser. A null
        // return means the user closed the dialog without choosing.
        super.closedCallBack(closedCallBackEvent);
        NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
        AppointBatchTerminateFormService terminateFormService = new AppointBatchTerminateFormService();
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("cadm_termination")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }
        /**
         * 生效拟免职务操作：欲任职务、拟免职务、是否兼职
         * 1、欲任职务意味着岗位、职务和任职部门
         * 2、拟免职务对应单据中的拟免职务 afterSelect事件；
         */
        else if (APOSITION_VECTOR_AP.equals(actionId) || "dposition".equals(actionId) ||
                "djob".equals(actionId)) {
            // The flag true lets the shared service write the chosen tenure's position, job,
            // department and primary flag into the bill.
            nominateCommonFormService.effectTenureAfterSelectClose(getView(),
                    closedCallBackEvent, true);
        }
        /**
         * 打开组织人员关系，回调值
         */

        if (actionId.equals("empposrel")) {
            // A window closed without choosing returns null, and the field stays unchanged.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Only a Map result holding a DynamicObject under "empposrel" is applied, by writing
            // its id into the field.
            if (returnData instanceof Map) {
                Map dataMap = (Map) returnData;
                DynamicObject empposrel = (DynamicObject) dataMap.get("empposrel");
                getModel().setValue("empposrel", empposrel.getLong("id"));
            }
        }
    }


    /**
     * Sends each changed field to its handler. The order matters: employee clears the form before
     * appointtype is reset, and the date checks and recommendation rows run for every change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeName = args.getProperty().getName();

        IDataModel model = getModel();
        DynamicObject dataEntity = getModel().getDataEntity();

        // Read once before any handler runs. For atenure, the reappointment test therefore uses
        // the type as it stood when this event began.
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment =
                1472625044948646912L == appointTypeId;

        // Position and job changes both rebuild the brewing-bill list, because brewing bills are
        // matched on employee plus position or job.
        if (HRStringUtils.equals(changeName, "aposition")) {
            aPositionChanged();
            personOrPositionChanged();
        }
        if (HRStringUtils.equals(changeName, "ajob")) {
            aJobChanged();
            personOrPositionChanged();

        }
        if (HRStringUtils.equals(changeName, "aadminorg")) {
            aAdminOrgChange();
        }
        // The handler runs first and applies the type's field rules. setRepeatSuit then may fill
        // atenure and brewingbill from the caller's brewing-bill parameter.
        if (HRStringUtils.equals(changeName, "appointtype")) {
            appointTypeChanged(args);
            setRepeatSuit();

        }
        // An employee change rebuilds the whole bill: history fields, dropping the brewing-pass
        // flag so later brewing choices are not forced, cadre type, and clearing all appointment
        // data.
        if (HRStringUtils.equals(changeName, "employee")) {
            //设置bpositionhis字段值
            afterSetValByDepempChanged();
            /**
             * 布雷通过消息打开的提名单：如果再变化人员，则当前欲任职岗位相关清空，用户重新选择（跟之前可以不一致）。
             */
            getPageCache().remove(CACHE_ISFROMBREWPASSMSG);
            // Runs before resetAppointInfo and does not overwrite a cadre type that is already
            // set.
            showCadreType();
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("employee");
            if (null == dynamicObject) {
                this.getView().setVisible(false, "personinfocardedit");
            }
            // Clears the tenure, org and date fields and restores the normal editable state.
            resetAppointInfo();
            // Setting appointtype to null fires propertyChanged again for appointtype, and
            // appointTypeChanged sees id 0 and resets the appointment fields once more.
            this.getModel().setValue("appointtype", null);
            this.personOrPositionChanged();
            showPersonInfo();
        }
        if (HRStringUtils.equals(args.getProperty().getName(), "brewingbill")) {
            brewBillChanged(args);
        }
        // Runs on every change and returns early unless the field is a date or plan field.
        dateValidate(changeName);
        if (RECOMMEND_SOURCE.equals(changeName)) {
            ChangeData[] changeSet = args.getChangeSet();
            recommendSourceChange(changeSet);
        }

        /*
        设置拟免职务--（主要用于排它性校验过滤的赋值）
         */

        if ("atenure".equals(changeName) && isReappointment) {
            // Reloaded from the model because earlier handlers in this event may have changed it.
            setTenureChange(model.getDataEntity());

        }
        /**
         * 改变欲任职务逻辑设置
         */
        if ("awillposition".equals(changeName)) {
            willPositionChange(args);
        }
    }

    /**
     * 欲任职务逻辑编辑
     *
     * @param args
     */
    private void willPositionChange(PropertyChangedArgs args) {
        // Keeps awillposition tied to atenure. Clearing the text clears the tenure. Any other text
        // is replaced by the name the service derives from the current tenure, so the field cannot
        // be typed freely.
        NominateCommonFormService nominateCommonFormService =
                new NominateCommonFormService();
        ChangeData changeData = args.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        // Clearing atenure fires setTenureChange under reappointment, and that handler empties the
        // target org, company, position and job.
        if (HRStringUtils.isEmpty(newValue)) {
            this.getModel().setValue("atenure", null);
            return;
        }
        DynamicObject dynamicObject =
                getModel().getDataEntity().getDynamicObject("atenure");
        // Writing the derived name fires this event again. When the value is unchanged, the
        // platform raises no further change, which ends the cycle.
        this.getModel().setValue("awillposition", nominateCommonFormService.getTenurePositionName(dynamicObject));
    }

    /**
     * 清理相关拟任职务的信息
     */
    private void commonClean() {
        // Empties every target and dismiss field plus the relation and dates. Each setValue here
        // is outside beginInit, so the matching change handlers run as well.
        this.getModel().setValue("atenure", null);
        this.getModel().setValue("aposition", null);
        this.getModel().setValue("awillposition", null);
        this.getModel().setValue("ajob", null);

        this.getModel().setValue("aadminorg", null);
        this.getModel().setValue("acompany", null);
        this.getModel().setValue("dismisstenure", null);
        this.getModel().setValue("dposition", null);
        this.getModel().setValue("djob", null);
        this.getModel().setValue("appointenddate", null);
        this.getModel().setValue("appointstartdate", null);
        this.getModel().setValue("dadminorg", null);
        this.getModel().setValue("dcompany", null);
        this.getModel().setValue("dpostype", null);
        // disprimary is a display text, so it is reset to "-" instead of null.
        this.getModel().setValue("disprimary", "-");
        this.getModel().setValue("empposrel", null);
    }

    /**
     * 人员发生变更重新给任职值域设值
     */
    private void resetAppointInfo() {
        // Returns to normal appointment: fields cleared, primary appointment "1" by default,
        // pickers enabled and shown, the vector hidden, and awillposition and the end date no
        // longer required.
        this.commonClean();
        this.getModel().setValue("isprimappoint", "1");
        this.getView().setEnable(true, "aadminorg", "isprimappoint", "empposrel",
                "aposition", "ajob");
        this.getView().setVisible(true, "aposition");
        this.getView().setVisible(true, "ajob");
        this.getView().setVisible(false, "apositioncontrol");
        //清掉欲任职务和任命结束时间必填
        TextEdit textEdit = this.getControl("awillposition");
        textEdit.setMustInput(false);
        DateEdit dateEdit = this.getControl("appointenddate");
        dateEdit.setMustInput(false);
        this.getView().setEnable(Boolean.TRUE, "dposition", "djob");

    }

    /**
     * 时间校验
     *
     * @param changeName
     */
    private void dateValidate(String changeName) {
        // Two checks. Under reappointment, a start date that is not after the end date clears the
        // field just edited and shows an error. Appointdate, plannumber and planunit changes then
        // recompute prepositivedate.
        IDataModel model = getModel();
        /**
         * 任命开始时间、结束时间的比较
         */
        if (HRStringUtils.equals(changeName, "appointdate")) {
            // Clearing appointdate fires this handler again with a null date, and compareDate
            // returns false, so the error is shown only once.
            boolean needEmptyField = compareDate();
            if (needEmptyField) {
                this.getModel().setValue("appointdate", null);
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "“拟任信息-任期计划开始日期”应晚于“拟免信息-任期计划结束日期”。",
                                "NominatePlugin_16", "tdc-cadm-formplugin"));
            }
        }
        if (HRStringUtils.equals(changeName, "appointenddate")) {
            boolean needEmptyField = compareDate();
            if (needEmptyField) {
                this.getModel().setValue("appointenddate", null);
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "“拟免信息-任期计划结束日期”应早于“拟任信息-任期计划开始日期”。",
                                "NominatePlugin_17", "tdc-cadm-formplugin"));
            }
        }
        // All three values are read again from the model, so a date just cleared by the check
        // above stops the recalculation.
        if (LISTEN_FIELDS.contains(changeName)) {
            Object appointDate = model.getValue("appointdate");
            Object planUnit = model.getValue("planunit");
            Object planNum = model.getValue("plannumber");
            // 任命开始日期、计划单位、计划数字一个都不能为空，否则不触发计算预转正日期
            if (!Objects.isNull(appointDate) && !HRStringUtils.isEmpty((String) planUnit) && (int) planNum != 0) {
                // Starting from appointdate, the planned amount is added in the unit chosen
                // through FIELD. For example, plannumber 6 and planunit "10" put prepositivedate
                // six days later, and a success notice follows.
                Calendar prePositiveDate = Calendar.getInstance();
                prePositiveDate.setTime((Date) appointDate);
                prePositiveDate.add(FIELD.get((String) planUnit), (int) planNum);
                model.setValue("prepositivedate", prePositiveDate.getTime());
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "已更新\"预转正日期\"。",
                        "NominatePlugin_20", "tdc-cadm-formplugin"));
            }
        }
    }

    /**
     * For non-reappointment bills, copies the chosen admin org's belongcompany into acompany and
     * clears a position that is missing or not standard. Reappointment leaves these fields as the
     * tenure set them.
     */
    private void aAdminOrgChange() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment =
                1472625044948646912L == appointTypeId;
        // Under reappointment, org and company come from the selected tenure and must not be
        // changed here.
        if (isReappointment) {
            return;
        }
        DynamicObject adminOrgDynamic =
                (DynamicObject) dataEntity.get("aadminorg");
        DynamicObject positionDy =
                (DynamicObject) dataEntity.get("aposition");
        // The init block covers both exits. The null branch ends init itself before returning, so
        // the model is never left in init mode.
        this.getModel().beginInit();
        if (null == adminOrgDynamic) {
            this.getModel().setValue("acompany", null);
            this.getModel().endInit();
            this.getView().updateView("acompany");
            return;
        } else {

            // The company is read directly from the org reference's belongcompany property.
            this.getModel().setValue("acompany", adminOrgDynamic.get("belongcompany"));
        }
        /*
         * 部门变更时如果没有岗位或为非标岗位则清空岗位
         */
        if (positionDy == null || !positionDy.getBoolean("isstandardpos")) {
            this.getModel().setValue("aposition", null);
        }
        // endInit suppresses change events, so the view has to be refreshed for each field
        // written.
        this.getModel().endInit();
        this.getView().updateView("acompany");
        this.getView().updateView("aposition");
    }

    /**
     * 推荐来源的变更
     * 清空相关推荐人员和部门
     *
     * @param changeSet
     */
    private void recommendSourceChange(ChangeData[] changeSet) {
        // Called for recommendsource changes. Each changed row enables the recommender field that
        // matches its source, disables the other one and clears its value, so a row never keeps
        // both a person and a department. The enum's numbers are expected to match the "10"/"20"
        // codes.
        Arrays.stream(changeSet).forEach(changeData -> {
            DynamicObject dataEntity = changeData.getDataEntity();
            String recommendSource =
                    dataEntity.getString(RECOMMEND_SOURCE);
            int rowIndex = changeData.getRowIndex();
            if (RecommendSourceEnum.PERSON.getNumber().equals(recommendSource)) {
                this.getView().setEnable(false, rowIndex,
                        "muiltrecdept");
                this.getView().setEnable(true, rowIndex,
                        "mulitreferrer");
                // The row index is passed so only the changed entry row is cleared.
                this.getModel().setValue("muiltrecdept", null, rowIndex);
            }
            if (RecommendSourceEnum.DEPT.getNumber().equals(recommendSource)) {
                this.getView().setEnable(false, rowIndex,
                        "mulitreferrer");
                this.getView().setEnable(true, rowIndex,
                        "muiltrecdept");
                this.getModel().setValue("mulitreferrer", null, rowIndex);
            }
        });
    }


    /**
     * Returns true only for reappointment when both dates are set and appointdate is not strictly
     * after appointenddate by day, for example when both fall on the same day. Every other case
     * returns false.
     */
    private boolean compareDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date appointDate = dataEntity.getDate("appointdate");
        Date appointEndDate = dataEntity.getDate("appointenddate");
        //为空不用比较
        if (appointDate == null || appointEndDate == null) {
            return false;
        }
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment = 1472625044948646912L == appointTypeId;
        //再任命才需要比较，开始日期不晚于结束日期时需要处理
        if (isReappointment) {
            if (!HRDateTimeUtils.dayAfter(appointDate, appointEndDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 任命类型的处理
     */
    private void appointTypeChanged(PropertyChangedArgs args) {
        // Applies field rules when the appointment type changes. Clearing the type or leaving
        // reappointment resets to the normal state. Entering reappointment clears data, makes the
        // intended position and end date required and locks the pickers. Changes between other
        // types just re-enable the fields.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        //为空清掉所有任职
        if (appointTypeId == 0) {
            // Id 0 means the type was cleared, for example by the employee handler setting it to
            // null.
            resetAppointInfo();
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject newValue =
                (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue =
                (DynamicObject) changeData.getOldValue();
        boolean toReappointment =
                1472625044948646912L == HRDyObjectPropUtil.getId(newValue);
        boolean fromReappointment =
                1472625044948646912L == HRDyObjectPropUtil.getId(oldValue);
        DateEdit dateEdit = this.getControl("appointenddate");

        // Leaving reappointment is checked first. A move from reappointment to another type
        // therefore always resets, even when the new type also has its own rules.
        if (fromReappointment) {
            //再任命切换其它类型需要清理拟任的信息
            resetAppointInfo();
        } else if (toReappointment) {
            //切换为再任命
            commonClean();
            //再任命任命结束时间必填
            //设置欲任职务
            TextEdit textEdit = this.getControl("awillposition");
            textEdit.setMustInput(true);
            ComboEdit primaryEdit = this.getControl("isprimappoint");
            primaryEdit.setMustInput(false);
            // Under reappointment the end date is required and the primary flag is not, because
            // isprimappoint is then taken from the chosen tenure.
            dateEdit.setMustInput(true);
            //设置不可编辑的字段
            this.getView().setEnable(false, "isprimappoint", "aadminorg", "empposrel");
            //公共字段显示
            this.getView().setVisible(true, A_POSITION_CONTROL);
            // Positions, jobs and dismiss pickers are locked. The tenure is chosen through the
            // vector control and setRepeatSuit instead.
            this.getView().setEnable(false, "aposition", "ajob", "dposition", "djob");

        } else {
            this.getView().setVisible(false, A_POSITION_CONTROL);
            // Any other type returns to the primary-appointment default "1" and unlocks the
            // fields.
            this.getModel().setValue("isprimappoint", "1");
            this.getView().setEnable(true, "aposition", "ajob", "aadminorg",
                    "isprimappoint", "empposrel", "dposition", "djob");
        }
    }

    /**
     * For non-reappointment bills, fills the target org and company from a chosen position. An
     * empty position clears them. A standard position, or one with no admin org, leaves them
     * untouched.
     */
    private void aPositionChanged() {
        /*
         * 拟任职务自动获取任职部门等字段的信息，不获取再任命的信息
         */
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment =
                1472625044948646912L == appointTypeId;
        if (isReappointment) {
            return;
        }
        DynamicObject aPosition =
                dataEntity.getDynamicObject("aposition");
        // Clearing runs inside init, so aAdminOrgChange does not also run and clear aposition
        // again.
        if (HRObjectUtils.isEmpty(aPosition)) {
            this.getModel().beginInit();
            this.getModel().setValue("aadminorg", null);
            this.getModel().setValue("acompany", null);
            this.getModel().endInit();
            this.getView().updateView("aadminorg");
            this.getView().updateView("acompany");
            return;
        }
        DynamicObject adminOrg = aPosition.getDynamicObject("adminorg");
        // For standard positions the org is not derived here. For example, a non-standard position
        // with an admin org gets that org and the company loaded from haos_adminorgdetail.
        if (aPosition.getBoolean("isstandardpos") || HRObjectUtils.isEmpty(adminOrg)) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only belongcompany is loaded. If no detail record is found, the org is still set but
        // acompany keeps its previous value.
        DynamicObject adminOrgDy = hrBaseServiceHelper.loadOne("belongcompany", adminOrg.getLong("id"));
        this.getModel().beginInit();
        this.getModel().setValue("aadminorg", adminOrg);

        if (adminOrgDy != null) {
            this.getModel().setValue("acompany", adminOrgDy.get("belongcompany"));
        }
        this.getModel().endInit();
        this.getView().updateView("aadminorg");
        this.getView().updateView("acompany");
    }

    /**
     * Choosing a job clears the position, keeping position and job exclusive. Init mode stops
     * aPositionChanged from then clearing the target org.
     */
    private void aJobChanged() {
        this.getModel().beginInit();
        this.getModel().setValue("aposition", null);
        this.getModel().endInit();
        this.getView().updateView("aposition");
    }

    /**
     * Updates brewcomment when the linked brewing bill changes. The comment comes from the bill's
     * candidate entry for the current employee, looked up in the page-cache map written by
     * personOrPositionChanged.
     */
    private void brewBillChanged(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        /*
         * 如果布雷id没有，则将原编辑意见清除
         */
        if (newValue == null) {
            setBrewBillRelatedField(null);
            return;
        }
        // The id is read from the model value instead of the change set, which holds the bill just
        // stored.
        long brewBillId = ((DynamicObject) this.getModel().getValue("brewingbill")).getLong("id");
        // 从缓存中取出布雷Map
        String brewBillMapStr = this.getView().getPageCache().get(KEY_BREW_BILL_MAP);
        if (HRStringUtils.isEmpty(brewBillMapStr)) {
            return;
        }
        // No cached map means no list of matching bills was built, so the comment is left
        // unchanged.
        Map<Long, DynamicObject> brewBillMap =
                (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(brewBillMapStr);
        DynamicObject brewBill = brewBillMap.get(brewBillId);
        if (brewBill == null) {
            setBrewBillRelatedField(null);
            return;
        }
        //布雷单据是否有对应人员
        DynamicObject person = this.getModel().getDataEntity().getDynamicObject("employee");
        Long personId = HRDyObjectPropUtil.getId(person);
        // The first entry whose candidate equals the current employee supplies the comment. With
        // no match the comment is cleared.
        Optional<DynamicObject> optionalPersonDy = brewBill.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(entity -> personId.equals(
                        HRDyObjectPropUtil.getId(entity.getDynamicObject("candidate")))).findFirst();
        String brewComment = null;
        if (optionalPersonDy.isPresent()) {
            brewComment = optionalPersonDy.get().getString("brewcomment");
        }
        setBrewBillRelatedField(brewComment);
    }


    /**
     * 设置布雷单据关联的字段
     */
    private void setBrewBillRelatedField(String brewComment) {
        // 设置依据编辑意见
        this.getModel().setValue("brewcomment", brewComment);
    }

    /**
     * 人员或欲任岗位/职务变化时联动布雷单
     */
    private void personOrPositionChanged() {
        // Finds brewing bills matching the employee plus target position (by boid) or, when there
        // is no position, the target job, limited to the current user. It caches the first bill's
        // id as the default, or "-1" when there is none, and the bills as a serialized map.
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IPageCache pageCache = this.getView().getPageCache();

        //欲任职务
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        DynamicObject position = dataEntity.getDynamicObject("aposition");
        DynamicObject job = dataEntity.getDynamicObject("ajob");
        DynamicObject[] brewBills = new DynamicObject[0];
        // The position takes priority over the job. Without an employee, or without both position
        // and job, the list stays empty.
        if (position != null && employee != null) {
            brewBills = nominateApplicationService.queryBrewBills(
                    employee.getLong("id"),
                    position.getLong("boid"),
                    RequestContext.get().getCurrUserId());
        } else if (job != null && employee != null) {
            brewBills = nominateApplicationService.queryBrewBillsByJob(
                    employee.getLong("id"),
                    job.getLong("boid"),
                    RequestContext.get().getCurrUserId());
        }

        // 保存默认选中的布雷id到pageCache
        String defaultBrewBillId = MINUS_ONE;
        // Only the first element decides the default. A null array, an empty array or a null first
        // element counts as no bill.
        boolean hasOneBrewBill = brewBills != null
                && brewBills.length > 0
                && brewBills[0] != null;
        if (hasOneBrewBill) {
            defaultBrewBillId = brewBills[0].getString("id");
        }
        pageCache.put(KEY_DEFAULT_BREW_BILL_ID, defaultBrewBillId);
        // With no match the link is cleared, which also clears brewcomment through
        // brewBillChanged. The area is hidden and the stale map is removed, so later lookups find
        // nothing.
        if (!hasOneBrewBill) {
            this.getModel().setValue("brewingbill", null);
            this.getView().setVisible(Boolean.FALSE, FLEX_POSITIONBREW);
            pageCache.remove(KEY_BREW_BILL_MAP);
            return;
        }

        // The id-to-bill map keeps the first bill for duplicate ids. It is cached before
        // brewingbill is set, because that setValue runs brewBillChanged, which reads the map at
        // once.
        this.getView().setVisible(Boolean.TRUE, FLEX_POSITIONBREW);
        // 将布雷单列表转为map，方便后续操作
        Map<Long, DynamicObject> brewBillMap = Stream.of(brewBills).collect(Collectors.toMap(dynObj -> dynObj.getLong(
                "id"), Function.identity(), (k1, k2) -> k1));
        // 保存布雷单DynamicObject列表到缓存
        pageCache.put(KEY_BREW_BILL_MAP, SerializationUtils.serializeToBase64(brewBillMap));

        long brewBillId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("brewingbill"));
        List<Long> brewBillIds = new ArrayList<>(brewBillMap.keySet());
        // When a default exists, the first matching bill becomes the linked brewingbill. This
        // fires brewBillChanged, which loads that bill's comment for the employee.
        if (!MINUS_ONE.equals(defaultBrewBillId) && !brewBillIds.contains(brewBillId)) {
            this.getModel().setValue("brewingbill", defaultBrewBillId);
        }

    }

    /**
     * 设置重任命的相关参数
     */
    private void setRepeatSuit() {
        // Runs after an appointment-type change. For reappointment opened with a cadm_brewbill
        // parameter and an employee, it finds the employee's newest tenure that is not in leave
        // status on the brewing bill's position or job, selects it as atenure and links the bill.
        NominateApplicationService nominateApplicationService =
                new NominateApplicationService();
        TenureApplicationService tenureApplicationService =
                new TenureApplicationService();
        logger.info(" setRepeatSuit switch appointType  start");

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        boolean isReappointment =
                1472625044948646912L == appointTypeId;
        /*
         * 如果不是再任命取消
         */
        if (!isReappointment) {
            return;
        }
        FormShowParameter formShowParameter =
                this.getView().getFormShowParameter();
        String brewIdStr = (String) formShowParameter.getCustomParam("cadm_brewbill");
        // A missing parameter or employee, or a bill the query does not return for this employee
        // and user, ends the method with only a log entry.
        if (HRStringUtils.isBlank(brewIdStr)) {
            logger.error("setRepeatSuit  switch appointType to repeat but brewId is empty");
            return;
        }
        DynamicObject employee =
                (DynamicObject) this.getModel().getValue("employee");
        if (null == employee) {
            logger.error("setRepeatSuit  switch appointType to repeat but employee is empty");
            return;
        }
        Long employeeId = HRDyObjectPropUtil.getId(employee);
        DynamicObject brew =
                nominateApplicationService.queryBrewById(Long.parseLong(brewIdStr), employeeId
                        , RequestContext.get().getCurrUserId());
        if (null == brew) {
            return;
        }
        QFilter filter = null;
        //设置岗位/职务过滤条件，如果布雷为职务则取职务，岗位则取岗位
        //必须选到布雷对应的任职岗位/职务是后面的逻辑

        DynamicObject brewPosition =
                brew.getDynamicObject("brewposition");
        // The brewing bill's position boid takes priority. The job boid is used only when the bill
        // has no position.
        if (brewPosition != null) {
            filter = new QFilter("position",
                    "=", brewPosition.getLong("boid"));
        } else {
            DynamicObject brewJob =
                    brew.getDynamicObject("brewjob");
            filter = new QFilter("job", "=", brewJob.getLong("boid"));
        }
        // The three filters combine: this employee, tenure status not leave, and the chosen
        // position or job. Results are ordered by createtime descending, so index 0 is the newest.
        DynamicObject[] dynamicObjects =
                tenureApplicationService.queryEmployeeTenureData("id",
                        new QFilter[]{
                                new QFilter("employee", "=", employeeId),
                                new QFilter("tenurestatus",
                                        "!=",
                                        TenureStatusEnum.LEAVE.getNumber()),
                                filter
                        }, "createtime desc");
        // No matching tenure means the brewing bill cannot apply, so the link is cleared and the
        // area hidden.
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            this.getModel().setValue("brewingbill", null);
            this.getView().setVisible(Boolean.FALSE, FLEX_POSITIONBREW);
            logger.error(
                    "setRepeatSuit  switch appointType to repeat but get tenure is null by employee {} ,filter {}",
                    employeeId,
                    filter);
            return;
        }
        //取创建时间最新的那条任职记录
        DynamicObject tenure = dynamicObjects[0];
        // Setting atenure runs setTenureChange, because the type is now reappointment. brewingbill
        // is then written with the parameter id, which runs brewBillChanged.
        this.getModel().setValue("atenure", HRDyObjectPropUtil.getId(tenure));
        this.getModel().setValue("brewingbill", Long.parseLong(brewIdStr));

    }


    /**
     * 人员变化后根据人员当前主任职设置岗位、职位、部门、公司字段值
     */
    private void afterSetValByDepempChanged() {
        // After an employee change, copies that employee's current primary assignment (position,
        // job, admin org and company) into the b*his fields. Nothing changes if no employee or no
        // primary assignment is found.
        IDataModel model = this.getModel();
        DynamicObject empDy = (DynamicObject) model.getValue("employee");
        if (empDy == null) {
            return;
        }
        long empId = empDy.getLong("id");
        /*
          人员当前主任职
        */
        Map<Long, DynamicObject> currPriEmpPosDys = IEmpPosOrgRelService
                .getInstance().getAssignmentIsPrimary(null, Lists.newArrayList(empId));
        // The service returns a map keyed by employee id. The null first argument is passed as the
        // service expects it.
        DynamicObject currPriEmpPosDy = currPriEmpPosDys.get(empId);
        if (currPriEmpPosDy != null) {
            model.setValue("bpositionhis", currPriEmpPosDy.get("position"));
            model.setValue("bjobhis", currPriEmpPosDy.get("job"));
            model.setValue("badminorghis",
                    currPriEmpPosDy.get("adminorg"));
            model.setValue("bcompanyhis",
                    currPriEmpPosDy.get("company"));
        }

    }

    /**
     * 选择前事件监听
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows lookup lists before they open: tenure pickers by employee and status, target
        // position and job by excluding ones already held, and empposrel by the employee's active
        // relations. dposition/djob replace the standard list with the tenure window.
        TenureApplicationService tenureApplicationService =
                new TenureApplicationService();
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long appointTypeId =
                HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("appointtype"));
        /*
        再任命时过滤任职情况
         */

        if ("atenure".equals(fieldName) && 1472625044948646912L == appointTypeId) {
            setTenureClickValueFilter(beforeF7SelectEvent);

        }

        // The same tenure filter applies to atenure under reappointment and to dismisstenure
        // otherwise, because each picker is the one in use for that type.
        if ("dismisstenure".equals(fieldName) && 1472625044948646912L != appointTypeId) {
            setTenureClickValueFilter(beforeF7SelectEvent);

        }

        // Removes positions the employee already holds in tenures not in leave status. For
        // example, tenures on positions 11 and 12 add the filter id not in [11, 12].
        if ("aposition".equals(fieldName)) {
            DynamicObject[] tenures =
                    tenureApplicationService.queryNonLeaveDataByEmployee("empposorgrel.position",
                            dataEntity.getLong("employee.id"));
            /**
             * 排除存在的岗位
             */
            if (HRArrayUtils.isNotEmpty(tenures)) {
                List<Long> positionIds =
                        Arrays.stream(tenures).map(tenure -> tenure.getLong(
                                "empposorgrel.position.id")).collect(Collectors.toList());
                QFilter idFilter = new QFilter("id", "not in", positionIds);
                beforeF7SelectEvent.addCustomQFilter(idFilter);
            }

        }
        // Same exclusion for jobs, based on the jobs of the employee's tenure records that are not
        // in leave status.
        if ("ajob".equals(fieldName)) {
            DynamicObject[] tenures =
                    tenureApplicationService.queryNonLeaveDataByEmployee("empposorgrel.job",
                            dataEntity.getLong("employee.id"));
            if (HRArrayUtils.isNotEmpty(tenures)) {
                List<Long> jobIds =
                        Arrays.stream(tenures).map(tenure -> tenure.getLong("empposorgrel.job" +
                                ".id")).collect(Collectors.toList());
                QFilter idFilter = new QFilter("id", "not in", jobIds);
                beforeF7SelectEvent.addCustomQFilter(idFilter);
            }

        }
        // Lists only this employee's relations that have no tenure yet, whose assignment status is
        // "1", that are not deleted, and whose end date is today or later.
        if ("empposrel".equals(fieldName)) {
            DynamicObject[] tenures = tenureApplicationService.queryNonLeaveDataByEmployee("empposorgrel.id", dataEntity.getLong("employee.id"));
            /**
             * 排除已有任职的组织人员关系
             */
            List<Long> ids = Arrays.stream(tenures).map(tenure -> tenure.getLong("empposorgrel.id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "not in", ids);
            QFilter empFilter = new QFilter("employee.id", "=", dataEntity.getLong("employee.id"));
            QFilter filter = empFilter;
            // The id exclusion is added only when tenures exist. Otherwise only the employee
            // filter applies.
            if (ids.size() > 0) {
                filter = idFilter.and(empFilter);
            }
            // Truncating removes the time of day, so a relation ending today still passes the
            // end-date filter.
            Date currDate = HRDateTimeUtils.truncateDate(new Date());
            QFilter assignmentFilter = new QFilter("assignment.assignmentstatus", "=", "1");
            QFilter isDeletedFilter = new QFilter("isdeleted", "=", "0");
            QFilter endDateFilter = new QFilter("enddate", ">=", currDate);
            beforeF7SelectEvent.addCustomQFilter(filter.and(assignmentFilter).and(isDeletedFilter).and(endDateFilter));
        }
        if ("dposition".equals(fieldName) || "djob".equals(fieldName)) {
            //取消当前操作，里面需要string重新赋值
            beforeF7SelectEvent.setCancel(true);
            // The standard list is always cancelled. The custom window opens only for a click
            // source, so other sources simply do nothing. Its result comes back through
            // closedCallBack.
            String sourceMethod = beforeF7SelectEvent.getSourceMethod();
            if ("click".equals(sourceMethod)) {
                NominateCommonFormService nominateCommonFormService = new NominateCommonFormService();
                nominateCommonFormService.openEffectTenureWindowAfterClick(getView(), fieldName, this);
            }
        }
    }

    /**
     * Restricts tenure choices to this employee's tenures whose status is assume or probation.
     */
    private void setTenureClickValueFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("employee.id",
                "=", this.getModel().getDataEntity().getLong(
                "employee.id")));
        List<String> statusList = new ArrayList<String>();
        statusList.add(TenureStatusEnum.ASSUME.getNumber());
        statusList.add(TenureStatusEnum.PROBATION.getNumber());
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("tenurestatus", "in",
                statusList));
    }


    /**
     * Listeners are attached per control: a click on the position vector, and a before-lookup on
     * the seven pickers whose lists beforeF7Select narrows. Other lookups use the standard list.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Vector aPositionVector = this.getControl(APOSITION_VECTOR_AP);
        aPositionVector.addClickListener(this);
        BasedataEdit aPosition = this.getControl("aposition");
        aPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = this.getControl("ajob");
        aJob.addBeforeF7SelectListener(this);
        BasedataEdit empPosRel = this.getControl("empposrel");
        empPosRel.addBeforeF7SelectListener(this);
        BasedataEdit disPosition = this.getControl("dposition");
        disPosition.addBeforeF7SelectListener(this);
        BasedataEdit disJob = this.getControl("djob");
        disJob.addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("atenure")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("dismisstenure")).addBeforeF7SelectListener(this);
    }

    /**
     * 监听事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // A click on the position vector opens the shared tenure selection window. The result
        // arrives in closedCallBack under the same key.
        super.click(evt);
        NominateCommonFormService nominateCommonFormService =
                new NominateCommonFormService();
        Control source =
                (Control) evt.getSource();
        /**
         * 欲任职务单击
         * 1、弹窗展示能写入任职信息的欲任职务列表供选择
         * 2、选择后需有排它性控制
         * 3、欲任职务任职信息
         */
        if (APOSITION_VECTOR_AP.equals(source.getKey())) {
            nominateCommonFormService.openEffectTenureWindowAfterClick(getView(),
                    source.getKey(), this);
        }
    }

    /**
     * 打开前根据申请类型设置标题，有formPkId时以查看状态打开
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Sets the caption before the page opens. New bills are named by the applytype parameter,
        // and existing ones by the stored applytype plus the employee name.
        super.preOpenForm(e);
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String formPkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(formPkId)) {
            billShowParameter.setPkId(formPkId);
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        OperationStatus operationStatus = billShowParameter.getStatus();
        //若是新建则加上快速任命标识
        String applyType = (String) billShowParameter.getCustomParam("applytype");
        // A formPkId parameter has already switched the status to VIEW above, so such a bill
        // always takes the stored-bill branch.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            if (HRStringUtils.equals(applyType, "tblnew")) {
                String caption = ResManager.loadKDString("新增任命提名", "NominatePlugin_12",
                        "tdc-cadm-formplugin");
                billShowParameter.setCaption(caption);
            }
            if (HRStringUtils.equals(applyType, "tblquicknew")) {
                String caption = ResManager.loadKDString("新增快速任命", "NominatePlugin_13",
                        "tdc-cadm-formplugin");
                billShowParameter.setCaption(caption);
            }
        } else {
            // Non-new statuses must carry a pk, which is parsed as a long. Only applytype and
            // employee are loaded for the caption.
            long pkId = Long.parseLong(billShowParameter.getPkId().toString());
            DynamicObject nominateBill = nominateApplicationService.queryNominateBillById("applytype,employee",
                    pkId);
            String applyTypeInDb = nominateBill.getString("applytype");
            if (HRStringUtils.equals(applyTypeInDb, ApplyTypeEnum.NORMAL.getVal())) {
                String caption = ResManager.loadKDString("任命提名-{0}", "NominatePlugin_14",
                        "tdc-cadm-formplugin", nominateBill.getString("employee.name"));
                billShowParameter.setCaption(caption);
            }
            if (HRStringUtils.equals(applyTypeInDb, ApplyTypeEnum.FAST.getVal())) {
                String caption = ResManager.loadKDString("快速任命-{0}", "NominatePlugin_15",
                        "tdc-cadm-formplugin", nominateBill.getString("employee.name"));
                billShowParameter.setCaption(caption);
            }

        }
    }

    /**
     * 参考过滤属性组织人员关系描述设置
     *
     * @param evt
     */
    @Override
    public void afterBindingData(AfterBindingDataEvent evt) {
        // Replaces the empposrel display text with the relation's position name, or its job name
        // when the position name is empty. Other basedata fields keep their default display.
        Object source = evt.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) evt.getSource();
            String key = edit.getKey();
            if ("empposrel".equals(key)) {
                DynamicObject empposrel = (DynamicObject) this.getModel().getValue("empposrel");
                String displayName = empposrel.getString("position.name");
                if (HRStringUtils.isEmpty(displayName)) {
                    displayName = empposrel.getString("job.name");
                }
                evt.setDisplayProp(displayName);
            }
        }
    }
}
