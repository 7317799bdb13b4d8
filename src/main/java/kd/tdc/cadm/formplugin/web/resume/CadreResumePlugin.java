/*
 * Drives the cadre resume bill form: it builds the caption and section anchors, fills read-only
 * display fields on load, and keeps each row's shown end date, "to now" checkbox and stored end
 * date in step. It also lets the user pull newer data from other forms through hover tips and "get
 * new data" operations, overwriting fields or entry rows after a confirmation. Shared state lives
 * in the view's page cache: spouse fields kept across marriage-status changes, end dates held
 * while "to now" is ticked, returned tip data awaiting confirmation, and a flag that lets a
 * confirmed row delete skip its own prompt. Saving rewrites each row's end date and change text
 * from the shown fields, and printing first removes rows before opening the print window.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.CadmFormService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IHrCommonService;

/**
 * Also registers itself as the tips listener on selected text, date and base-data fields, so
 * beforeShowTips and the tip close callback run through this class.
 */
public final class CadreResumePlugin extends HRCoreBaseBillEdit implements TipsListener {
    private static final Log LOG = LogFactory.getLog(CadreResumePlugin.class);
    /**
     * Permission item checked for cadm_resume before hover tips open and before a "get new data"
     * form is shown; without it both are silently skipped.
     */
    private static final String VIEW_LIMIT = "47150e89000000ac";
    private static final String LOOK_INSTRUCTION = "lookeditdesc";
    private static final String WIFE_FLEX = "sflex";
    private static final String YES = "Yes";
    /**
     * Callback id of the overwrite confirmation; USE_NEW_DATA_BEFORE is the close callback id of
     * the tip form whose returned data feeds that confirmation.
     */
    private static final String USE_NEW_DATA = "usenewdata";
    private static final String USE_NEW_DATA_BEFORE = "usenewdatabefore";
    private static final String LEARN_GET_NEWDATA = "learngetnewdata";
    private static final String WORK_GET_NEWDATA = "workgetnewdata";
    private static final String FAMILY_GET_NEWDATA = "familygetnewdata";
    private static final String LEARN_ENTRY = "learnentryentity";
    private static final String WORK_ENTRY = "workentryentity";
    private static final String FAMILY_ENTRY = "familyentryentity";
    private static final String PRINT = "formprint";
    private static final String WORK_TONOW_SELECT = "worktonowselect";
    private static final String WORK_ENDDATE_SHOW = "enddateshow";
    private static final String WORK_ENDDATE = "enddate";
    private static final String LEARN_TONOW_SELECT = "learntonowselect";
    private static final String GRADUATION_DATE_SHOW = "gradutiondateshow";
    private static final String GRADUATION_DATE = "gradutiondate";
    private static final String SUPERIOR_NAME = "employee.name";
    private static final String SUPERIOR_HEADSCULPTURE = "employee.headsculpture";

    /**
     * Static but not final: these three lists are reassigned by every constructor call, so
     * registerListener and setTips only work after an instance has been created.
     */
    private static List<String> TEXT_TIPS_LIST;
    private static List<String> DATE_TIPS_LIST;
    private static List<String> BASEDATA_TIPS_LIST;

    private final Map<String, String> anchorMap = ImmutableMapUtil.of(
        "headflex",
        ResManager.loadKDString("基本信息", "CadreResumePlugin_0", "tdc-cadm-formplugin"),
        "personinfoanchor",
        ResManager.loadKDString("个人基本情况", "CadreResumePlugin_1", "tdc-cadm-formplugin"),
        "learnresume",
        ResManager.loadKDString("学习简历", "CadreResumePlugin_2", "tdc-cadm-formplugin"),
        "workresume",
        ResManager.loadKDString("工作经历", "CadreResumePlugin_3", "tdc-cadm-formplugin"),
        "advconap",
        ResManager.loadKDString("当选会议、党派代表、委员情况", "CadreResumePlugin_4", "tdc-cadm-formplugin"),
        "labelap",
        ResManager.loadKDString("家庭成员", "CadreResumePlugin_5", "tdc-cadm-formplugin"),
        "advconap1",
        ResManager.loadKDString("重要社会关系情况", "CadreResumePlugin_6", "tdc-cadm-formplugin"),
        "advconap2",
        ResManager.loadKDString("其他需要说明的情况", "CadreResumePlugin_7", "tdc-cadm-formplugin"),
        "signatureinfo",
        ResManager.loadKDString("履历签名和日期信息", "CadreResumePlugin_8", "tdc-cadm-formplugin"));

    /**
     * Operation keys of the entry delete buttons; confirmCallBack only re-runs a delete whose
     * callback id is in this list, and beforeDeleteRow builds that id as entry name plus "delete".
     */
    public static List<String> DELETE_BTN_LIST;

    /**
     * Customizing “Obtain Data” Relationships
     * key: entity name of the button regarding obtain new data
     * value:
     * A. Initial part: the bill name or form identifier containing the data
     * B. The subentry identifier of basibill in the basibill after the comma
     */
    private static final Map<String, String> MAPPING = ImmutableMapUtil.of(
        LEARN_GET_NEWDATA,
        "cadm_resumelearn,learnentryentity",
        WORK_GET_NEWDATA,
        "cadm_resumework,workentryentity",
        FAMILY_GET_NEWDATA,
        "cadm_resumefamily,familyentryentity");

    /**
     * Fields associated with the spouse
     */
    private static final List<String> WIFE_FIELD_LIST = Lists.newArrayList(
        "sname",
        "sflok",
        "snativeplace",
        "sbirthday",
        "sjoinworktime",
        "spoliticalstatus",
        "sbirthplace",
        "sproftechposition",
        "seducation",
        "scollegedeptmajor",
        "sworkunitposition"

    );

    /**
     * Rebuilds the shared static field lists on each construction; all instances see the same
     * contents, so the reassignment does not change behaviour between forms.
     */
    public CadreResumePlugin() {
        DELETE_BTN_LIST = Lists.newArrayList("learnentryentitydelete", "workentryentitydelete",
            "entryentitydelete", "familyentryentitydelete", "cadresocialreentryentitydelete");
        TEXT_TIPS_LIST = Lists.newArrayList("workunit", "position", "formername", "nativeplace", "birthplace",
            "idnumber", "ftdegree", "ftcollegedeptmajor", "inservicedegree", "iscollegedeptmajor", "workunitposition",
            "firstworktimeunit", "dutytitle", "religion", "langskill", "sname");
        DATE_TIPS_LIST = Lists.newArrayList("birthday");
        BASEDATA_TIPS_LIST = Lists.newArrayList("folk", "marriagestatus", "healthstatus");
    }

    /**
     * Sets the tab caption before the form opens as the localized default caption, followed by "-"
     * and the employee name when the bill's employee has one.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // set caption
        CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = new CadreResumeApplicationService();
        // The event source is assumed to be a BillShowParameter; the primary key is read through
        // its string form, so Long.parseLong throws if that string is not a number.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        long pkId = Long.parseLong(billShowParameter.getPkId().toString());
        DynamicObject[] dynamicObjects = CADRE_RESUME_APPLICATION_SERVICE.
            queryBills("employee", Lists.newArrayList(new Object[] {pkId}));
        String defaultCaption = ResManager.loadKDString("干部履历", "CadreResumePlugin_14", "tdc-cadm-formplugin");
        String name = "";
        // When no bill is found or it has no employee, name stays empty and the caption falls back
        // to the default text alone.
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            DynamicObject person = dynamicObjects[0].getDynamicObject("employee");
            if (null != person) {
                name = person.getString("name");
            }
        }
        String caption = HRStringUtils.isEmpty(name) ? defaultCaption : defaultCaption + "-" + name;
        billShowParameter.setCaption(caption);
    }

    /**
     * Runs before the data is bound: fills the anchor control with anchorMap's section captions
     * and attaches hover tips, then clears the changed flag so this setup does not mark the bill
     * dirty.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        // set anchor items
        CADRE_RESUME_COMMON_SERVICE.setAnchorItems(anchorMap, this.getView(), "anchorcontrolap");
        setTips();
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Runs after the data is bound and writes several display-only values; the final
     * setDataChanged(FALSE) keeps these programmatic writes from counting as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        // Show the employee number as work number
        String number = this.getModel().getDataEntity().getDynamicObject("employee").getString("empnumber");
        this.getModel().setValue("workno", number);
        // Get the direct superior
        setImmediateSuperior();
        // Hide toolbars in view status
        viewStatusVisible();
        // Set service period
        setLenLab();
        // Display the hide end time in the intermediate table
        CADRE_RESUME_COMMON_SERVICE.showOrHideEndDate(this.getView(), LEARN_ENTRY, GRADUATION_DATE, GRADUATION_DATE_SHOW, LEARN_TONOW_SELECT);
        CADRE_RESUME_COMMON_SERVICE.showOrHideEndDate(this.getView(), WORK_ENTRY, WORK_ENDDATE, WORK_ENDDATE_SHOW, WORK_TONOW_SELECT);
        // Display prompts when hiding or divorcing spouse data
        wifeTipsHideOrPerformance();
        // Sync display fields and hide labels without value
        this.getModel().setValue("company", this.getModel().getValue("workunit"));
        this.getModel().setValue("positionlabel", this.getModel().getValue("position"));
        hideNotValueLabel();
        this.getModel().setDataChanged(Boolean.FALSE);
    }



    /**
     * Hide labels without value
     */
    private void hideNotValueLabel() {
        // Reads the employee's labor relation type and status from hrpi_empentrel and shows each
        // control only when that reference is set; when no record is returned both keep their
        // current visibility. Then applies setLabelVisible to the other display fields.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject person = dataEntity.getDynamicObject("employee");
        long employeeId = HRDyObjectPropUtil.getId(person);
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId));
        DynamicObject[] empDys = IHrCommonService.getInstance()
            .queryAttachInfo("hrpi_empentrel", "laborreltype,laborrelstatus", employeeFilter, null);
        if (HRArrayUtils.isNotEmpty(empDys)) {
            DynamicObject empDy = empDys[0];
            this.getView().setVisible(null != empDy.getDynamicObject("laborreltype"), "laborreltype");
            this.getView().setVisible(null != empDy.getDynamicObject("laborrelstatus"), "laborrelstatus");
        }
        setLabelVisible("poststatus", "poststatus");
        setLabelVisible("cadrecategory", "cadrecategory");
        setLabelVisible("gendervector", "gender");
        setLabelVisible("companyvectorap", "company");
        setLabelVisible("adminorgvectorap", "adminorg");
        setLabelVisible("positionnamevector", "positionlabel");

    }

    /**
     * Shows the label control only when the value field is non-null and has non-empty text. When
     * the two keys differ the value control follows the same rule, e.g. ("gendervector", "gender")
     * hides both when gender is empty, while ("poststatus", "poststatus") toggles one control.
     */
    private void setLabelVisible(String labelKey, String valueKey) {
        Object value = this.getModel().getValue(valueKey);
        this.getView().setVisible(null != value && HRStringUtils.isNotEmpty(value.toString()), labelKey);
        if (!labelKey.equals(valueKey)) {
            this.getView().setVisible(null != value && HRStringUtils.isNotEmpty(value.toString()), valueKey);
        }
    }

    /**
     * Display or hide divorce spouse prompts
     * The tip is shown when the marriage status is 1010, otherwise it is hidden.
     */
    private void wifeTipsHideOrPerformance() {
        // Runs on load only; marryChange applies the same show/hide rule to wifetip when the
        // status is edited later.
        DynamicObject marriageStatus = (DynamicObject) this.getModel().getValue("marriagestatus");
        if (null == marriageStatus) {
            // No marriage status selected: hide the tip
            this.getView().setVisible(Boolean.FALSE, "wifetip");
            return;
        }
        long marriageStatusId = HRDyObjectPropUtil.getId(marriageStatus);
        if (1010L == marriageStatusId) {
            this.getView().setVisible(Boolean.TRUE, "wifetip");
        } else {
            this.getView().setVisible(Boolean.FALSE, "wifetip");
        }
    }

    /**
     * Turns the three numeric service lengths into display strings via setLenCommon; called after
     * binding and again after a successful save so the strings follow the saved values.
     */
    private void setLenLab() {
        // Enterprise service period
        Object entServiceLenObj = this.getModel().getValue("entservicelen");
        setLenCommon(entServiceLenObj, "entservicelenstr");
        // Service period
        Object serviceLen = this.getModel().getValue("servicelen");
        setLenCommon(serviceLen, "servicelenstr");
        // Management post service period
        Object managerLenObj = this.getModel().getValue("manpostservicelen");
        setLenCommon(managerLenObj, "manpostservicelenstr");
    }

    /**
     * A null length shows "-". Otherwise the value is rounded to one decimal with HALF_UP and put
     * into the localized "{0}年" pattern, e.g. 3.25 becomes 3.3 and displays as "3.3年".
     */
    private void setLenCommon(Object len, String key) {
        if (null == len) {
            this.getModel().setValue(key, "-");
            return;
        }
        // Built from the string form, so a value whose text is not a plain number makes the
        // BigDecimal constructor throw NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(len.toString());
        BigDecimal resultDecimal = bigDecimal.setScale(1, RoundingMode.HALF_UP);
        String result = ResManager.loadKDString("{0}年", "CadreResumePlugin_12", "tdc-cadm-formplugin", resultDecimal.toString());
        this.getModel().setValue(key, result);
    }

    /**
     * Hides the add, delete and move buttons of every entry toolbar, plus advcontoolbarap2, when
     * the form is opened in view status; in add or edit status nothing changes.
     */
    private void viewStatusVisible() {
        // If it is not view, return
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW.getValue() != status.getValue()) {
            return;
        }
        // Toolbar hidden
        List<String> btnList = Lists.newArrayList("learnaddnewentry", "learndeleteentry", "moveentryup",
            "moveentrydown", "workaddentry", "workdelete", "workmoveentryup", "workmoveentrydown", "addparyentry",
            "partydeleteentry", "partymoveentryup", "partymoveentrydown", "familyaddnewentry", "familydeleteentry",
            "familymoveentryup", "familymoveentrydown", "socialaddnewentry", "socialdeleteentry", "socialmoveentryup",
            "socialmoveentrydown", "advcontoolbarap2");
        this.getView().setVisible(false, btnList.toArray(new String[0]));
    }

    /**
     * Dispatches by the changed field name. changeSet[0] is read before any branch, so an empty
     * change set would throw here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        CadmFormService cadmFormService = new CadmFormService();
        String changeField = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        if ("marriagestatus".equals(changeField)) {
            marryChange(changeData);
        }
        // Called for every change; it only acts on the "to now" checkboxes and the shown end-date
        // fields.
        toNowChange(changeSet, changeField);
        if (changeField.equals("idnumber")) {
            idNumberChange();
        }
        //When you modify the workunit field, modify the display area synchronously.
        if (changeField.equals("workunit")) {
            // Only marks company as not changed and shows its container when the new value is
            // non-null; a cleared workunit leaves the container visible.
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[] {"company"});
            if (changeData.getNewValue() != null) {
                this.getView().setVisible(true, "companyvectorap", "company");
            }
        }

        //When you modify the position field, modify the display area synchronously.
        if (changeField.equals("position")) {
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[] {"positionlabel"});
            if (changeData.getNewValue() != null) {
                this.getView().setVisible(true, "positionnamevector", "positionlabel");
            }
        }
    }

    /**
     * Checks a non-blank ID number with ExternalDataService.validateIdNumber and shows an error
     * notification on failure; the value is kept either way.
     */
    private void idNumberChange() {
        Object idNumber = getModel().getValue("idnumber");
        if (null == idNumber || HRStringUtils.isBlank(idNumber.toString())) {
            return;
        }
        boolean isPass = ExternalDataService.validateIdNumber(idNumber.toString());
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("“公民身份证号”格式有误，请重新填写。", "CadreResumePlugin_13", "tdc-cadm-formplugin"));
        }
    }

    /**
     * Routes the work and learning entries to the same helpers with their own field keys: the
     * checkbox path reacts to ticking "to now", the shown-date path to typing an end date.
     */
    private void toNowChange(ChangeData[] changeSet, String changeField) {
        if (WORK_TONOW_SELECT.equals(changeField)) {
            toNowSelectChange(changeSet, WORK_TONOW_SELECT, WORK_ENDDATE_SHOW, WORK_ENDDATE);
        }
        if (LEARN_TONOW_SELECT.equals(changeField)) {
            toNowSelectChange(changeSet, LEARN_TONOW_SELECT, GRADUATION_DATE_SHOW, GRADUATION_DATE);
        }
        //Modify "to now" when the end date is empty
        if ("enddateshow".equals(changeField)) {
            // Both calls work per changed row: the first flags the shown field unchanged when it
            // already matches the stored date, the second copies a differing shown date to the
            // stored field.
            setEndDateShowNotDataChange(WORK_ENTRY, WORK_ENDDATE_SHOW, WORK_ENDDATE, changeSet);
            setEndDateValue(WORK_ENDDATE_SHOW, WORK_ENDDATE, WORK_TONOW_SELECT, changeSet);
        }
        if ("gradutiondateshow".equals(changeField)) {
            setEndDateShowNotDataChange(LEARN_ENTRY, GRADUATION_DATE_SHOW, GRADUATION_DATE, changeSet);
            setEndDateValue(GRADUATION_DATE_SHOW, GRADUATION_DATE, LEARN_TONOW_SELECT, changeSet);
        }
    }

    /**
     * Handles a marriage status change. A cleared status or id 1010 removes the spouse-name tip,
     * unticks repeatmarry and shows wifetip. Any other status restores cached spouse fields,
     * re-adds the tip and hides wifetip; repeatmarry is unticked unless the new id is 1020.
     * Leaving id 1020 snapshots the spouse fields into the page cache.
     */
    private void marryChange(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if (null == newValue || newValue.getLong("id") == 1010L) {
            TextEdit textEdit = this.getControl("sname");
            textEdit.hideTips();

            // Unchecking re-marriage
            Boolean repeatMarry = (Boolean) this.getModel().getValue("repeatmarry");
            // repeatmarry is unboxed directly, so a null value here would throw
            // NullPointerException.
            if (repeatMarry) {
                this.getModel().setValue("repeatmarry", Boolean.FALSE);
            }

            this.getView().setVisible(Boolean.TRUE, "wifetip");
        } else {
            // Restore spouse data from cache
            getDataFromCache();
            // The restore runs before the snapshot below, so moving from id 1020 to another
            // non-1010 status first reads any older snapshot, then overwrites it with the current
            // spouse values.
            TextEdit textEdit = this.getControl("sname");
            textEdit.addTips(getTip());
            this.getView().setVisible(Boolean.FALSE, "wifetip");

            if (newValue.getLong("id") != 1020L) {
                Boolean repeatMarry = (Boolean) this.getModel().getValue("repeatmarry");
                if (repeatMarry) {
                    this.getModel().setValue("repeatmarry", Boolean.FALSE);
                }
            }
        }
        // The snapshot uses the bill's primary key as cache key; getDataFromCache reads and
        // removes it, and a save with status 1010 also removes it.
        if (null != oldValue && oldValue.getLong("id") == 1020L) {
            // cache data
            cacheWifeValue();
        }
        // Refreshes the spouse panel so restored values and tip changes appear on the client.
        this.getView().updateView(WIFE_FLEX);
    }

    /**
     * For each changed row, when the stored date and the shown date are equal (both null, or equal
     * by equals()), the shown field for that row is flagged as not changed, so a sync that left
     * the values equal adds no pending change.
     */
    private void setEndDateShowNotDataChange(String entryName, String showField, String field,
                                             ChangeData[] changeSet) {
        CadmFormService cadmFormService = new CadmFormService();
        Arrays.stream(changeSet).forEach(changeData -> {
            int rowIndex = changeData.getRowIndex();
            Object date = getModel().getValue(field, rowIndex);
            Object dateShow = getModel().getValue(showField, rowIndex);
            boolean equals = (date == null && dateShow == null) ||
                (date != null && date.equals(dateShow)) ||
                (dateShow != null && dateShow.equals(date));
            if (equals) {
                cadmFormService.setEntryPropertyNotDataChangedByRow(getModel(), entryName, rowIndex,
                    new String[] {showField});
            }
        });
    }


    /**
     * Before closing, clears the changed flag on the stored end dates and both "to now" checkboxes
     * through setPropertyNotDataChanged; these fields are written by code during editing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CadmFormService cadmFormService = new CadmFormService();
        cadmFormService.setPropertyNotDataChanged(getModel(), new String[] {GRADUATION_DATE, WORK_ENDDATE,
            WORK_TONOW_SELECT, LEARN_TONOW_SELECT});

    }

    /**
     * Obtain the set intermediate table end date
     *
     * @param showField Tag fields that are displayed, entering the date or set to date
     * @param endDateKey The entity fields that store the dates
     * @param selectKey To flag the selection of a now
     * @param changeSet Batch modification of data
     */
    private void setEndDateValue(String showField, String endDateKey, String selectKey, ChangeData[] changeSet) {
        //Sync the end date of each changed row with the displayed end date
        Arrays.stream(changeSet).forEach(changeData -> {
            // Dates are read from the changed row entity rather than by row index on the model.
            DynamicObject dataEntity = changeData.getDataEntity();
            //The end date to be displayed
            Date endDateShow = dataEntity.getDate(showField);
            //end date
            Date endDate = dataEntity.getDate(endDateKey);
            int rowIndex = changeData.getRowIndex();
            // Same day in both fields: nothing to sync, and no extra setValue that would fire
            // another change event.
            if (null != endDateShow && HRDateTimeUtils.dayEquals(endDateShow, endDate)) {
                return;
            }
            // With date, but different from the date display, and the date display is synchronously assigned to the end date
            if (null != endDateShow && !HRDateTimeUtils.dayEquals(endDateShow, endDate)) {
                Date newValue = (Date) changeData.getNewValue();
                this.getModel().setValue(endDateKey, newValue, rowIndex);
                return;
            }
            //No displayed date: use the max date when "to now" is selected
            boolean select = (Boolean) this.getModel().getValue(selectKey, rowIndex);
            // Shown date was cleared: with "to now" ticked, a real stored end date is first saved
            // as "yyyy.MM.dd" text, then the row gets the system max date. getEndDateFromCache
            // later reads the text back when the box is unticked.
            if (select) {
                IPageCache pageCache = this.getView().getPageCache();
                Object endDateObj = this.getModel().getValue(endDateKey, rowIndex);
                // A stored year of 2999 is not cached, so an existing max date is never written to
                // the cache as if it were a real end date.
                if (null != endDateObj && !HRDateTimeUtils.format((Date) endDateObj, "yyyy").equals("2999")) {
                    // Caching dates
                    String endDateStr = HRDateTimeUtils.format((Date) endDateObj, "yyyy.MM.dd");
                    // Key is primary key + field key + row index, e.g. pk 100, "enddate", row 2
                    // gives "100enddate2"; it must match the key built in getEndDateFromCache.
                    String key = getModel().getDataEntity().getPkValue() + endDateKey + rowIndex;
                    pageCache.put(key, endDateStr);
                }
                Date maxEndDate = HRDateTimeUtils.getSysMaxDate();
                this.getModel().setValue(endDateKey, maxEndDate, rowIndex);
            } else {
                this.getModel().setValue(endDateKey, null, rowIndex);
            }
        });
    }


    /**
     * Handle the selection of "to now"
     *
     * @param changeSet Data that changes
     * @param selectKey To flag a now
     * @param lockShowKey The field that needs to be displayed when a date is selected and locked
     * @param endDateKey end date
     */
    private void toNowSelectChange(ChangeData[] changeSet, String selectKey, String lockShowKey, String endDateKey) {
        // Ticked: the shown date is locked and cleared and the stored date set to the system max
        // date. Unticked: the shown field is unlocked and refilled from the stored date or from
        // the page cache.
        Arrays.stream(changeSet).forEach(changeData -> {
            DynamicObject dataEntity = changeData.getDataEntity();
            boolean selectValue = dataEntity.getBoolean(selectKey);
            int rowIndex = changeData.getRowIndex();
            if (selectValue) {
                // Selection
                this.getView().setEnable(Boolean.FALSE, rowIndex, lockShowKey);
                // Set to blank end date
                this.getModel().setValue(lockShowKey, null, rowIndex);
                // Writing the stored field through setValue fires propertyChanged for it, but
                // toNowChange only reacts to the checkbox and shown-date fields, so this does not
                // loop.
                Date maxEndDate = HRDateTimeUtils.getSysMaxDate();
                this.getModel().setValue(endDateKey, maxEndDate, rowIndex);
            } else {
                // Unselected
                this.getView().setEnable(Boolean.TRUE, rowIndex, lockShowKey);
                Date end = (Date) this.getModel().getValue(endDateKey, rowIndex);
                //Obtain date from cache
                getEndDateFromCache(end, endDateKey, lockShowKey, rowIndex);
            }
        });
    }

    /**
     * Get the end date from the cache
     *
     * @param currentEnd current end date
     * @param endDateKey end date field
     * @param lockShowKey Locked obtains the date field that needs to be displayed when
     * @param rowIndex row index
     */
    private void getEndDateFromCache(Date currentEnd, String endDateKey, String lockShowKey, int rowIndex) {
        // A stored date whose year is not 2999 is a real end date and is copied straight to the
        // shown field; the cache is not consulted.
        if (null != currentEnd && !HRDateTimeUtils.format(currentEnd, "yyyy").equals("2999")) {
            this.getModel().setValue(lockShowKey, currentEnd, rowIndex);
            return;
        }
        // Restore from cache
        String key = getModel().getDataEntity().getPkValue() + endDateKey + rowIndex;
        // Otherwise the date saved by setEndDateValue under the same pk + field + row key is used,
        // if any.
        String endDateStr = this.getView().getPageCache().get(key);
        Date endDate = null;
        if (HRStringUtils.isNotEmpty(endDateStr)) {
            // The finally block removes the key even when parsing fails, so a bad cached string is
            // not retried.
            try {
                endDate = HRDateTimeUtils.parseDate(endDateStr, "yyyy.MM.dd");
            } catch (ParseException e) {
                LOG.error("toNowSelectChange parse date from cache error {}", endDateStr, e);
                // A cache string that does not parse as "yyyy.MM.dd" is logged and rethrown as
                // KDBizException, aborting the rest of the change handling.
                throw new KDBizException(e.getMessage());
            } finally {
                // Clear cache
                this.getView().getPageCache().remove(key);
            }
        }
        // Assign value
        this.getModel().setValue(lockShowKey, endDate, rowIndex);
        // When "to now" is unticked and no cached date exists, the stored max date is cleared so
        // the row has no end date at all.
        if (HRDateTimeUtils.format(currentEnd, "yyyy").equals("2999") && null == endDate) {
            this.getModel().setValue(endDateKey, null, rowIndex);
        }
        this.getView().getPageCache().remove(key);
    }

    /**
     * Handles the two confirmations this form opens: the overwrite after a tip form returns data,
     * and the delete of non-empty entry rows. Any result other than "Yes" leaves data unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Overwrite the current data with the cached new data when clicking Yes
        if (USE_NEW_DATA.equals(callBackId) && YES.equals(messageBoxClosedEvent.getResultValue())) {
            String tipsNewDataCache = this.getView().getPageCache().get("tipsNewDataCache");
            // The cache holds the tip form's return data as Base64; it is cast to Map<String,
            // Object> and each key is written as a header field name, so every key must be a field
            // of this bill.
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(tipsNewDataCache);
            paramMap.forEach((key, value) -> {
                this.getModel().setValue(key, value);
            });
        }
        // Sets the "1" flag under the callback id, reruns the delete operation so beforeDeleteRow
        // sees the flag and lets it through without asking again, then removes the flag so the
        // next delete prompts again.
        if (DELETE_BTN_LIST.contains(callBackId) && YES.equals(messageBoxClosedEvent.getResultValue())) {
            getView().getPageCache().put(callBackId, "1");
            this.getView().invokeOperation(callBackId);
            getView().getPageCache().remove(callBackId);
        }
    }

    /**
     * Handles data returned from child forms. The tip form's data waits in the cache for
     * confirmation; "get new data" returns overwrite the learning, work or family entry rows; the
     * print form's return opens a preview.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        CadmFormService cadmFormService = new CadmFormService();
        PrintFormService PRINT_FORM_SERVICE = new PrintFormService();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Cache the returned data and ask for confirmation before overwriting
        if (USE_NEW_DATA_BEFORE.equals(actionId) && null != returnData) {
            // The return data is serialized to Base64 so it survives until confirmCallBack reads
            // it from the same cache key.
            getView().getPageCache().put("tipsNewDataCache", SerializationUtils.serializeToBase64(returnData));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(USE_NEW_DATA, this);
            this.getView().showConfirm(ResManager.loadKDString("操作成功后，当前数据将被覆盖且不可撤回，确认继续？", "CadreResumePlugin_9", "tdc-cadm-formplugin"),
                MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
        // Overwrite the entry with the data returned from the pop-up form
        if (LEARN_GET_NEWDATA.equals(actionId) && null != returnData) {
            // Intermediate table field to be assigned
            List<String> fieldList = Lists.newArrayList("admissiondate", "gradutiondate", "gradutiondateshow",
                "learntonowselect", "graduation", "collegedeptmajor", "learnreterence", "learnchangevalue");
            // Only the listed fields are copied into the entry rows by coverUpdateEntry; the date
            // and checkbox fields are then flagged unchanged so this import does not itself mark
            // them as edits.
            updateEntry(fieldList, LEARN_ENTRY, returnData);
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[] {GRADUATION_DATE, GRADUATION_DATE_SHOW,
                LEARN_TONOW_SELECT
            });
        }
        if (WORK_GET_NEWDATA.equals(actionId) && null != returnData) {
            List<String> fieldList = Lists.newArrayList("startdate", "enddate", "enddateshow",
                "worktonowselect", "unitname", "workreterence", "workchangevalue");
            updateEntry(fieldList, WORK_ENTRY, returnData);
            cadmFormService.setPropertyNotDataChanged(getModel(), new String[] {WORK_ENDDATE, WORK_ENDDATE_SHOW,
                WORK_TONOW_SELECT
            });
        }
        // Family rows have no "to now" fields, so no changed-flag reset follows.
        if (FAMILY_GET_NEWDATA.equals(actionId) && null != returnData) {
            List<String> fieldList = Lists.newArrayList("familymembship", "familymembername", "familybirthday",
                "familypoliticalstatus", "familyworkunitposition");
            updateEntry(fieldList, FAMILY_ENTRY, returnData);
        }

        // The print form's return value is used as text for the preview, shown in a new main tab.
        if (PRINT.equals(actionId) && null != returnData) {
            PRINT_FORM_SERVICE.previewFile(this.getView(), returnData.toString(), ShowType.MainNewTabPage);
        }
    }

    /**
     * returnData is cast to DynamicObjectCollection; any other type throws ClassCastException
     * before the entry is touched.
     */
    private void updateEntry(List<String> fieldList, String entryName, Object returnData) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) returnData;
        CADRE_RESUME_COMMON_SERVICE.coverUpdateEntry(this.getView(), dynamicObjectCollection, fieldList, entryName);
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        // Without the VIEW_LIMIT permission on cadm_resume for the current app, the tip is
        // cancelled and never shown.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume", VIEW_LIMIT);
        if (!hasPerm) {
            beforeShowTipsEvent.setCancel(true);
            return;
        }
        // A FormShowParameter is created when the event has none, so the close callback below can
        // always be attached.
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
            beforeShowTipsEvent.setFormshowParameter(formshowParameter);
        }
        // Links the tip form's close to closedCallBack with USE_NEW_DATA_BEFORE, which starts the
        // confirm-then-overwrite flow.
        formshowParameter.setCloseCallBack(new CloseCallBack(this, USE_NEW_DATA_BEFORE));
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    /**
     * Intercepts an entry row delete. Rows are checked with autoDeleteEmptyRow; if it returns true
     * for any selected row, the delete is cancelled and a confirmation is shown whose Yes reruns
     * the delete via confirmCallBack.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        IPageCache pageCache = getView().getPageCache();
        Object entryEntityName = e.getVarMap().get("entryProp.name");
        // e.g. entry workentryentity gives workentryentitydelete, which is both the delete
        // operation key in DELETE_BTN_LIST and the cache flag key.
        String callId = entryEntityName + "delete";
        String result = pageCache.get(callId);
        // Flag "1" is set by confirmCallBack only while it reruns a confirmed delete, so this pass
        // must not prompt again.
        if ("1".equals(result)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(
            entryEntityName.toString());
        int[] rowIndex = e.getRowIndexs();
        List<Boolean> rowResult = Lists.newArrayListWithCapacity(rowIndex.length);
        for (int index : rowIndex) {
            rowResult.add(CADRE_RESUME_COMMON_SERVICE.autoDeleteEmptyRow(index, dynamicObjectCollection));
        }
        if (rowResult.contains(true)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callId, this);
            this.getView().showConfirm(ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "CadreResumePlugin_10", "tdc-cadm-formplugin"),
                MessageBoxOptions.OKCancel, confirmCallBackListener);
            // Cancelling here keeps the rows until the user confirms; when every check returns
            // false the rows are deleted without a prompt.
            e.setCancel(Boolean.TRUE);
        }
    }



    /**
     * Registers this class as tips listener on every field of the three tip lists; getControl must
     * return the matching edit type, or the cast fails.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TEXT_TIPS_LIST.forEach(field -> {
            TextEdit textEdit = this.getControl(field);
            textEdit.addTipsListener(this);
        });
        DATE_TIPS_LIST.forEach(field -> {
            DateEdit dateEdit = this.getControl(field);
            dateEdit.addTipsListener(this);
        });
        BASEDATA_TIPS_LIST.forEach(field -> {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addTipsListener(this);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // On save, the stored end date and change text of each learning and work row are
        // recomputed from the shown fields before the save runs.
        if ("save".equals(operateKey)) {
            // Add the end date of "to the present"
            setEndDate(LEARN_ENTRY, GRADUATION_DATE_SHOW, GRADUATION_DATE, LEARN_TONOW_SELECT, "learnchangevalue");
            setEndDate(WORK_ENTRY, WORK_ENDDATE_SHOW, WORK_ENDDATE, WORK_TONOW_SELECT, "workchangevalue");
            // Clear cached spouse data when the marriage status is 1010
            DynamicObject marriageStatus = (DynamicObject) this.getModel().getValue("marriagestatus");
            // Status id 1010 leaves no spouse data to restore, so the cached snapshot under the
            // bill's key is dropped.
            if (null != marriageStatus && HRDyObjectPropUtil.getId(marriageStatus) == 1010L) {
                String key = this.getModel().getDataEntity().getPkValue().toString();
                IPageCache pageCache = getView().getPageCache();
                pageCache.remove(key);
            }
        }

        // Rows are removed before the print operation; afterDoOperation then opens the print
        // window.
        if (PRINT.equals(operateKey)) {
            // Delete empty rows
            autoSaveDeleteEmptyRow();
        }
    }

    /**
     * Collects the learning, work, family, entryentity and social-relation entries from the data
     * entity and passes them to setDeleteEntry in one call.
     */
    private void autoSaveDeleteEmptyRow() {
        DynamicObjectCollection learnEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(
            LEARN_ENTRY);
        DynamicObjectCollection workEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(
            WORK_ENTRY);
        DynamicObjectCollection familyEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(
            FAMILY_ENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).
            getDynamicObjectCollection("entryentity");
        DynamicObjectCollection socialEntryEntity = this.getModel().getDataEntity(true).
            getDynamicObjectCollection("cadresocialreentryentity");
        setDeleteEntry(learnEntryEntity, workEntryEntity, familyEntryEntity, entryEntity, socialEntryEntity);
    }

    /**
     * For each non-empty entry, deletes the rows for which autoDeleteEmptyRow returns false; empty
     * or null collections are skipped.
     */
    private void setDeleteEntry(DynamicObjectCollection... collections) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        Arrays.stream(collections).forEach(collection -> {
            List<Integer> needDeleteRowList = Lists.newArrayList();
            if (!CollectionUtils.isEmpty(collection)) {
                collection.forEach(dynamicObject -> {
                    int seq = dynamicObject.getInt("seq");
                    // seq is 1-based, so seq 3 gives row index 2; a seq of 0 or below is clamped
                    // to index 0.
                    int index = Math.max(seq - 1, 0);
                    if (!CADRE_RESUME_COMMON_SERVICE.autoDeleteEmptyRow(index, collection)) {
                        needDeleteRowList.add(index);
                    }
                });
                int[] indexArrays = Arrays.stream(needDeleteRowList.toArray(new Integer[0])).mapToInt(Integer::valueOf).
                    toArray();
                // The entry key comes from the first row's entity type name, which is only read
                // after the non-empty check above.
                this.getModel().deleteEntryRows(collection.get(0).getDataEntityType().getName(), indexArrays);
            }
        });
    }

    /**
     * For every row, the stored end date is set to the shown date, or to the system max date when
     * the shown date is empty and "to now" is ticked. A non-null result also writes the change
     * text: getToNow() for the max date, otherwise the date as "yyyy-MM-dd".
     */
    private void setEndDate(String entryEntityName, String endDateShowKey, String endDateKey, String selectKey,
                            String changeField) {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(Boolean.TRUE).
            getDynamicObjectCollection(entryEntityName);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Date maxEndDate = HRDateTimeUtils.getSysMaxDate();
        entryEntity.forEach(dynamicObject -> {
            // Shown date empty and box unticked gives null, which clears the stored date and
            // leaves the change text as it was.
            Date endDate = (dynamicObject.getDate(endDateShowKey) == null) && dynamicObject.getBoolean(selectKey) ? maxEndDate
                : dynamicObject.getDate(endDateShowKey);
            dynamicObject.set(endDateKey, endDate);
            if (null == endDate) {
                return;
            }
            String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
            // Compares the formatted date with getSysMaxDateStr(), e.g. a shown date of 2020-06-30
            // yields the change text "2020-06-30".
            if (HRDateTimeUtils.getSysMaxDateStr().equals(formatEndDate)) {
                dynamicObject.set(changeField, CADRE_RESUME_COMMON_SERVICE.getToNow());
            } else {
                dynamicObject.set(changeField, formatEndDate);
            }
        });
    }

    /**
     * Acts only on successful operations: "get new data" keys open the source form, lookeditdesc
     * opens the instructions form, print opens the print window, and save refreshes the
     * service-length strings.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Get data from other forms
        if (MAPPING.containsKey(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Repeats the tip permission check; without it the source form is not opened and no
            // error is shown.
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume", VIEW_LIMIT);
            if (!hasPerm) {
                return;
            }
            // MAPPING values are "form,entry", e.g. "cadm_resumework,workentryentity" splits into
            // form cadm_resumework and entry workentryentity; the operation key is passed along
            // and matches the action ids closedCallBack checks.
            CADRE_RESUME_COMMON_SERVICE.showNewDataEntry(this.getView(), MAPPING.get(operateKey).split(",")[0],
                MAPPING.get(operateKey).split(",")[1], operateKey, this);
        }
        if (LOOK_INSTRUCTION.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = CADRE_RESUME_COMMON_SERVICE.showForm("cadm_resumeinstruction");
            this.getView().showForm(formShowParameter);
        }
        if (PRINT.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showPrintWindow();
        }
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            setLenLab();
        }
    }

    /**
     * Opens cadm_resumeprint with the current bill's primary key passed as a one-element list
     * under "id", and routes its close to closedCallBack with PRINT to preview the result.
     */
    private void showPrintWindow() {
        CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = new CadreResumeCommonService();
        FormShowParameter formShowParameter = CADRE_RESUME_COMMON_SERVICE.showForm("cadm_resumeprint");
        Map<String, Object> paramMap = Maps.newHashMap();
        List<Object> pkIdList = Lists.newArrayList(this.getModel().getDataEntity().getPkValue());
        paramMap.put("id", pkIdList);
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PRINT));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Save the spouse-related field cache
     */
    private void cacheWifeValue() {
        // Stores the current values of all WIFE_FIELD_LIST fields as one Base64 map under the
        // bill's primary key; a later snapshot overwrites an earlier one.
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Object> cacheMap = Maps.newHashMap();
        WIFE_FIELD_LIST.forEach(field -> {
            cacheMap.put(field, this.getModel().getValue(field));
        });
        pageCache.put(this.getModel().getDataEntity().getPkValue().toString(),
            SerializationUtils.serializeToBase64(cacheMap));
    }

    /**
     * Restore the spouse-related fields from the cache and clear it
     */
    private void getDataFromCache() {
        // Restores the spouse fields from the snapshot made by cacheWifeValue; when no snapshot
        // exists the fields are left as they are.
        CadmFormService cadmFormService = new CadmFormService();
        IPageCache pageCache = this.getView().getPageCache();
        String key = this.getModel().getDataEntity().getPkValue().toString();
        if (pageCache.get(key) == null) {
            return;
        }
        Map<String, Object> cacheMap = SerializationUtils
            .deSerializeFromBase64(pageCache.get(key));
        WIFE_FIELD_LIST.forEach(field -> {
            this.getModel().setValue(field, cacheMap.get(field));
        });
        // The snapshot is removed once applied, and the restored fields are flagged unchanged so a
        // restore alone does not make the bill dirty.
        pageCache.remove(key);
        cadmFormService.setPropertyNotDataChanged(getModel(), WIFE_FIELD_LIST.toArray(new String[0]));
    }

    /**
     * Adds the history hover tip to every tip-list field, except that sname only gets it when
     * isGetMarried is true; marryChange adds or hides that tip later as the status changes.
     */
    private void setTips() {
        TEXT_TIPS_LIST.forEach(field -> {
            //In the unmarried state, no tip is added to the spouse name
            if ("sname".equals(field) && !isGetMarried()) {
                return;
            }
            TextEdit textEdit = this.getControl(field);
            textEdit.addTips(getTip());
        });
        DATE_TIPS_LIST.forEach(field -> {
            DateEdit dateEdit = this.getControl(field);
            dateEdit.addTips(getTip());
        });
        BASEDATA_TIPS_LIST.forEach(field -> {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addTips(getTip());
        });
    }

    /**
     * Returns false for an empty status or id 1010 and true for any other status, matching the
     * rule marryChange uses for the spouse tip.
     */
    private boolean isGetMarried() {
        Object marriedStatus = this.getModel().getValue("marriagestatus");
        if (null == marriedStatus) {
            return Boolean.FALSE;
        }
        long marriedStatusId = ((DynamicObject) marriedStatus).getLong("id");
        if (1010L == marriedStatusId) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Builds a new hover tip on each call that opens the cadm_resumetips bill with an icon; the
     * tip form's close is routed through beforeShowTips.
     */
    private Tips getTip() {
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("bill");
        tips.setBillno("cadm_resumetips");
        tips.setIconClassName("kdfont kdfont-lishichaxun");
        tips.setShowIcon(true);
        return tips;
    }

    /**
     * Show the direct superior of the employee
     */
    private void setImmediateSuperior() {
        // Get current employee ID
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Reads the bill's employee, then finds the superior through the employee's primary
        // position relation.
        DynamicObject person = dataEntity.getDynamicObject("employee");
        long personId = HRDyObjectPropUtil.getId(person);
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(Collections.singletonList(personId));
        //Obtain the employee's current position relationship
        List<Map<String, Object>> primaryList = ExternalDataService.getPrimaryEmpPosOrgRel(null, employeeFilter, null);
        // No primary relation leaves the superior panel as it is; only the two later branches hide
        // superiorflex.
        if (CollectionUtils.isEmpty(primaryList)) {
            return;
        }
        // Only the first relation's "id" is used; a missing id becomes 0 and ends the method here.
        Long empPosOrgIds = (Long) primaryList.stream().findFirst().map(map -> map.get("id")).orElse(0L);
        if (empPosOrgIds == null || empPosOrgIds.longValue() == 0L) {
            return;
        }
        //Get the corresponding supervisor of employee's position
        Map<Long, List<Map<String, Object>>> superiorList = IHrCommonService.getInstance()
            .queryDirectSuperiorByEmpPosOrgRelId(Lists.newArrayList(empPosOrgIds), new Date());
        // Superiors are looked up as of the current date; an empty result, or no list for this
        // relation id, hides the superior panel.
        if (superiorList != null && superiorList.size() > 0) {
            List<Map<String, Object>> empPosOrgIdsColl = superiorList.get(empPosOrgIds);
            if (CollectionUtils.isEmpty(empPosOrgIdsColl)) {
                this.getView().setVisible(Boolean.FALSE, "superiorflex");
                return;
            }
            // Shows the first superior in the list: name in the label, and the head picture turned
            // into a full URL for the image control.
            String superiorName = (String) superiorList.get(empPosOrgIds).get(0).get(SUPERIOR_NAME);
            String supHeadSculpture = (String) superiorList.get(empPosOrgIds).get(0).get(SUPERIOR_HEADSCULPTURE);
            Label label = this.getControl("supername");
            label.setText(superiorName);
            Image image = this.getControl("superiorimage");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        } else {
            this.getView().setVisible(Boolean.FALSE, "superiorflex");
        }
    }

}
