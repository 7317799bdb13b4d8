/*
 * Fills an employee basic-info card for the id passed in the "employee" custom parameter.
 * beforeBindData first writes the job level and grade from the employment record. It then takes
 * name, number, avatar, gender, company, department, position or job, first direct superior and
 * labor relation type from IEmployeeService card data. Every text goes through setLabelVal, which
 * hides a label and its icon when the value is empty. Clicking the resume label checks the view
 * permission, which is waived when the grandparent view is "wf_msg_center", and then opens
 * "cadm_personresume" as a modal for the same employee.
 */
package kd.tdc.cadm.formplugin.web.baseorder;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public final class AppointBaseInfoPlugin extends HRDataBaseEdit{

    private static final Log logger = LogFactory.getLog(AppointBaseInfoPlugin.class);
    /**
     * 岗位
     */
    private static final String POSITION = "position";

    /**
     * 职位
     */
    private static final String JOB = "job";

    /**
     * 部门
     */
    private static final String ADMIN_ORG = "adminorg";

    /**
     * 职等
     */
    private static final String JOBGRADE_NAME = "jobgrade.name";

    /**
     * 公司
     */
    private static final String COMPANY = "company";


    /**
     * 性别
     */
    private static final String GENDER = "gender";


    /**
     * 头像
     */
    private static final String HEAD_SCULPTURE = "headsculpture";

    /**
     * 职级
     */
    private static final String JOB_LEVEL = "joblevel";


    /**
     * 工号
     */
    private static final String EMP_NUMBER = "empnumber";


    /**
     * 头像
     */
    private static final String IMAGE_AP = "imageap";

    /**
     * 直上领导头像
     */
    private static final String IMAGE_AP_1 = "imageap1";


    /**
     * 直上领导
     */
    private static final String SUPERIOR_NAME = "superior.name";


    /**
     * 直上领导头像
     */
    private static final String SUPERIOR_HEADSCULPTURE = "superior.headsculpture";

    /**
     * 职级名称
     */
    private static final String JOB_LEVEL_NAME = "joblevel.name";
    /**
     * Suffix joined to a field key to get its icon control key, e.g. "gender" becomes
     * "gender_icon".
     */
    public static final String ICON = "_icon";

    /**
     * 直上领导名称
     */
    private static final String FIELD_SUPERIOR_NAME = "superiorname";

    /**
     * 个人履历控件
     */
    private static final String VIEW_PERSON_RESUME = "personresume";
    /**
     * 查看权限项
     */
    private static final String VIEW = "47150e89000000ac";

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String employeeId = (String) formShowParameter.getCustomParam("employee");
        // Without an employee id, every control keeps its designed default, and none is hidden.
        if (HRStringUtils.isEmpty(employeeId)) {
            return;
        }
        // The id arrives as a string; a non-numeric value makes parseLong throw before anything is
        // shown.
        final Long empId = Long.parseLong(employeeId);
        DynamicObject empJobRel = this.getEmpJobRel(empId);
        // The job level is written before the card lookup, so it still shows when the card data
        // turns out to be empty below.
        this.setJobLevel(empJobRel);
        //基础信息
        final Map<Long, Map<String, Object>> cardField = IEmployeeService.getInstance().getCardField(Lists.newArrayList(empId));
        Map<String, Object> objectMap =  cardField.get(empId);
        if(HRMapUtils.isEmpty(objectMap)){
            // With no card data, the remaining labels are left as designed rather than hidden.
            return;
        }
        String name = (String) objectMap.get("name");
        String number = (String) objectMap.get("number");

        String headSculpture = (String) objectMap.get(HEAD_SCULPTURE);
        String gender = (String)objectMap.get(GENDER);
        String company = (String)objectMap.get(COMPANY);
        String adminOrg = (String)objectMap.get(ADMIN_ORG);
        String position = (String)objectMap.get(POSITION);

        String job = (String)objectMap.get(JOB);
        setLabelVal("name", name, "");
        setLabelVal(EMP_NUMBER, number, "");

        Image image = this.getControl(IMAGE_AP);
        // The stored avatar path is turned into a full URL for the image control.
        image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        setLabelVal(GENDER, gender, GENDER + ICON);
        setLabelVal(COMPANY, company, COMPANY + ICON);
        setLabelVal(ADMIN_ORG, adminOrg, ADMIN_ORG + ICON);
        // The tooltip on the position icon says which value the label shows: "岗位" when a position
        // exists, otherwise "职位" for the job fallback below.
        final Vector positionIcon = this.getView().getControl(POSITION + ICON);
        Tips tips = new Tips();
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        LocaleString tipsShow = new LocaleString(ResManager.loadKDString("岗位", "AppointBaseInfoPlugin_1", "tdc-cadm-formplugin", new Object[0]));
        if (HRStringUtils.isEmpty(position)){
            tipsShow = new LocaleString(ResManager.loadKDString("职位", "AppointBaseInfoPlugin_2", "tdc-cadm-formplugin", new Object[0]));
        }
        tips.setContent(tipsShow);
        positionIcon.addTips(tips);
        // A missing position falls back to the job. If both are empty, setLabelVal hides the label
        // together with its icon.
        final String showPos = HRStringUtils.isEmpty(position)? job : position;
        setLabelVal(POSITION, showPos, POSITION + ICON);


        List<HashMap<String, Object>> directSuperiorList = new ArrayList<>();
        // Superior data is used only when it arrives as a List; any other value leaves the list
        // empty and takes the hiding branch.
        if (objectMap.get("superiorinfo") instanceof List) {
            directSuperiorList = (List<HashMap<String, Object>>) objectMap.get("superiorinfo");
        }

        if (directSuperiorList.size() > 0) {
            // Only the first entry of the superior list is shown.
            String superiorName = (String) directSuperiorList.get(0).get("name");
            String supHeadSculpture = (String) directSuperiorList.get(0).get(HEAD_SCULPTURE);

            // The icon key here is the whole "superiorflex" container, so an empty superior name
            // hides the entire superior block, avatar included.
            setLabelVal(FIELD_SUPERIOR_NAME, superiorName, "superiorflex");
            Image image1 = this.getControl(IMAGE_AP_1);
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        } else {
            //未维护直上，直接隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"superiorflex"});
        }

        // getOrDefault turns a missing key into "", so a missing labor relation type hides its
        // label and icon.
        String laborRelType = (String)objectMap.getOrDefault("laborreltype","");
        setLabelVal("laborreltype", laborRelType, "laborreltype" + ICON);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label label = this.getControl(VIEW_PERSON_RESUME);
        // Only the resume label gets a click listener, so clicks reaching this plugin come from
        // that label.
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        long currUserId = RequestContext.get().getCurrUserId();
        // The permission is checked against the parent view's entity, using the app id from this
        // form's show parameter and the VIEW permission item.
        String entityId = this.getView().getParentView().getEntityId();
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        // 个人履历权限验证
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, checkRightAppId, entityId, VIEW);
        IFormView currentView = this.getView();
        String grandEntityId = "";
        // Both ancestors are null-checked, because the form may be opened with no grandparent
        // view; grandEntityId then stays "".
        if (null != currentView.getParentView() && null != currentView.getParentView().getParentView()) {
            grandEntityId = this.getView().getParentView().getParentView().getEntityId();
        }
        String systemType = "tdc-cadm-formplugin";
        logger.info("hasPerm:{}, grandEntityId:{}",hasPerm,grandEntityId);
        // The resume opens when the user holds the permission or when the form sits under the
        // message-center view; only when both are false is the error shown.
        if (!hasPerm && !"wf_msg_center".equals(grandEntityId)) {
            String message = ResManager.loadKDString("你没有查询个人履历的权限，请联系管理员。", "AppointBaseInfoPlugin_0", systemType, new Object[0]);
            getView().showErrorNotification(message);
            return;
        }
        // The permission check above runs before this key check, so the check is done for any
        // click this plugin receives.
        if (VIEW_PERSON_RESUME.equals(source.getKey())) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            String employeeId = (String) showParameter.getCustomParam("employee");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cadm_personresume");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The same employee id string that was received is passed on unchanged to the resume
            // form.
            formShowParameter.setCustomParam("employee",employeeId);
            this.getView().showForm(formShowParameter);
        }
    }

    private DynamicObject getEmpJobRel(final long employeeId) {
        // 查询员工任职经历
        return ExternalDataService.getEmpJobRelByEmployee(employeeId, "joblevel, jobgrade, job, company, adminorg, position");
    }

    private void setJobLevel(DynamicObject empJobRel){
        String jobLevel = "";
        // A null record or a record with id 0 counts as no record; the empty string then hides the
        // job level label and its icon.
        if (empJobRel != null && empJobRel.getLong("id") != 0) {
            //职级职等
            jobLevel = empJobRel.getString(JOB_LEVEL_NAME) == null ? "" : empJobRel.getString(JOB_LEVEL_NAME);
            if(HRStringUtils.isNotEmpty(empJobRel.getString(JOBGRADE_NAME))){
                // The grade is appended directly with no separator, e.g. level "P5" with grade
                // "G2" gives "P5G2"; an empty grade leaves just "P5".
                jobLevel = jobLevel+empJobRel.getString(JOBGRADE_NAME);
            }
        }
        this.setLabelVal(JOB_LEVEL, jobLevel, JOB_LEVEL+ICON);
    }

    private void setLabelVal(final String label, final String val, final String iconKey) {
        final Label control = this.getView().getControl(label);
        // A non-empty value only sets the text and does not make the control visible again. A null
        // or empty value hides both the label and the control named by iconKey.
        if(HRStringUtils.isNotEmpty(val)){
            control.setText(val);
        }else{
            //当字段值为空时，默认隐藏字段和对应的icon
            this.getView().setVisible(Boolean.FALSE, new String[]{label,iconKey});
        }

    }

}
