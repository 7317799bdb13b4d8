/*
 * Fills a read-only header card for one tenure record. The tenure id comes from the "tenure"
 * custom parameter of the show parameter. TenureApplicationService loads the tenure fields, and
 * IEmployeeService returns the employee's card fields keyed by employee id. The card-field map
 * feeds the person, leader and labor sections, and the tenure record feeds the org and status
 * sections. Each section sets a label's text when its value is present, and otherwise hides that
 * label with its title or icon control. The view is then set to VIEW status with the data marked
 * unchanged.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.common.enums.tenure.TenureStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public final class TenureHeadFormPlugin extends HRCoreBaseBillList  {
	/**
	 * 劳动关系类型
	 */
	private static final String LABOR_REL_TYPE = "laborreltype";
	/**
	 * 劳动关系状态
	 */
	private static final String LABOR_REL_STATUS = "laborrelstatus";
	/**
	 * 任职状态
	 */
	private static final String TENURE_STATUS = "tenurestatus";
	/**
	 * 岗位职级
	 */
	private static final String CADRE_CAT = "cadrecat";
	/**
	 * 性别
	 */
	private static final String GENDER = "gender";
	/**
	 * 公司
	 */
	private static final String COMPANY = "company";
	/**
	 * 业务单元
	 */
	private static final String BU_TITLE = "butitle";
	/**
	 * 任职行政组织标签
	 */
	private static final String ADMIN_ORG_TITLE= "adminorgtitle";
	/**
	 * 任职雇员组名称
	 */
	private static final String EMP_GROUP_TITLE = "empgrouptitle";
	/**
	 * 性别组件
	 */
	private static final String SEX_ICON = "sexicon";
	/**
	 * 公司组件
	 */
	private static final String COMPANY_ICON = "companyicon";
	/**
	 * 行政组织组件
	 */
	private static final String ORG_ICON = "orgicon";
	/**
	 * 岗位组件
	 */
	private static final String POSITION_ICON = "positionicon";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		TenureApplicationService tenureApplicationService = new TenureApplicationService();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Long tenureId = (Long)formShowParameter.getCustomParam("tenure");
		// The dotted "empposorgrel.adminorg" reads the admin org through the empposorgrel
		// reference; it is later passed to showOrgInfo as the business unit.
		String selectFields = "employee,affiliateadminorg,empgroup,createtime,tenurestatus,cadrecat,empposorgrel.adminorg";
		DynamicObject tenureDy = tenureApplicationService.queryTenureOneById(selectFields, tenureId);
		// A missing employee reference gives id 0, which is still sent to the card-field lookup as
		// a one-element list.
		long employeeId = tenureDy.getDynamicObject("employee") == null ? 0
				: tenureDy.getDynamicObject("employee").getLong("id");
		// The result is keyed by employee id, so every section below reads the entry for the same
		// employeeId.
		Map<Long, Map<String, Object>> cardFieldInfo= IEmployeeService.getInstance().getCardField(Lists.newArrayList(employeeId));
		//设置头部分的信息
		showPersonInfo(tenureDy,cardFieldInfo.get(employeeId));
		//设置上级的信息
		showLeaderInfo(cardFieldInfo.getOrDefault(employeeId, Collections.emptyMap()));
		//人员状态信息
		showLaborLabelInfo( cardFieldInfo.getOrDefault(employeeId, Collections.emptyMap()));
		//人员考察信息
		showProPeriodLabelInfo(tenureDy);
		// These run after all labels are filled, so the values written while filling (such as
		// personimg) are not reported as data changes.
		getView().setStatus(OperationStatus.VIEW);
		getModel().setDataChanged(false);
	}

	/**
	 * 设置头部分的信息
	 */
	private  void showPersonInfo(DynamicObject tenureDO,Map<String, Object> cardFieldInfo){
		// Null or empty card info leaves the whole header untouched, including the org labels that
		// come from the tenure record.
		if (CollectionUtils.isEmpty(cardFieldInfo)) {
			return ;
		}
		//人员姓名
		Label nameLabel = this.getView().getControl("name");
		// The name and number entries are converted with toString, so both are expected to be
		// present whenever the map is non-empty.
		nameLabel.setText(cardFieldInfo.get("name").toString());
		//人员工号
		Label numberLabel = this.getView().getControl("number");
		numberLabel.setText(cardFieldInfo.get("number").toString());
		//性别图标和性别文字信息
		showIconInfo(cardFieldInfo.get(GENDER),cardFieldInfo);
		// The head image is stored in personimg as given; the leader image, by contrast, is first
		// turned into a full URL.
		this.getView().getModel().setValue("personimg",cardFieldInfo.get("headsculpture"));
		//业务单元、行政组织、雇员组
		showOrgInfo(tenureDO.getDynamicObject("empposorgrel.adminorg"),tenureDO.getDynamicObject("affiliateadminorg"),tenureDO.getDynamicObject("empgroup"));
	}
	/**
	 * Gender is passed in separately, while company, admin org and position are read from the map.
	 * Each value fills its own label or hides that label together with its icon. A position value
	 * P is shown as "P(岗位)", with the suffix loaded through ResManager so it can be localized.
	 */
	private void showIconInfo(Object sex,Map<String, Object>cardFieldInfo){
		Object company = cardFieldInfo.get(COMPANY);
		Object org = cardFieldInfo.get("adminorg");
		Object position = cardFieldInfo.get("position");
		Label sexLabel = this.getView().getControl("sex");
		Label companyLabel = this.getView().getControl("company");
		Label orgLabel = this.getView().getControl("org");
		Label positionLabel = this.getView().getControl("position");
		// Gender is tested with HRObjectUtils.isEmpty, but the other three values are only tested
		// against null.
		if (HRObjectUtils.isEmpty(sex)){
			this.getView().setVisible(false, SEX_ICON);
			this.getView().setVisible(false, "sex");
		}else {
			sexLabel.setText(sex.toString());
		}
		if (company ==null){
			this.getView().setVisible(false, "companyicon");
			this.getView().setVisible(false, "company");
		}else {
			companyLabel.setText(String.valueOf(company));
		}
		if (org ==null){
			this.getView().setVisible(false, "orgicon");
			this.getView().setVisible(false, "org");
		}else {
			orgLabel.setText(String.valueOf(org));
		}
		if (position != null ){
			String type=  ResManager.loadKDString("岗位", "TenureHeadFormPlugin_0", "tdc-cadm-formplugin", new Object[0]);
			positionLabel.setText(position +"("+type+")");
		}else {
			this.getView().setVisible(false, "positionicon");
			this.getView().setVisible(false, "position");
		}


	}

	/**
	 * Each of the three references shows its "name" field. When a reference is empty, both its
	 * title control and its label are hidden.
	 */
	private  void showOrgInfo(DynamicObject bu, DynamicObject adminOrg, DynamicObject empGroup){
		Label buLabel = this.getView().getControl("bu");
		Label adminLabel = this.getView().getControl("adminorg");
		Label empGroupLabel = this.getView().getControl("empgroup");
		if (HRObjectUtils.isEmpty(bu)){
			this.getView().setVisible(false,BU_TITLE);
			this.getView().setVisible(false,"bu");
		}else {
			buLabel.setText(bu.getString("name"));
		}
		if (HRObjectUtils.isEmpty(adminOrg)){
			this.getView().setVisible(false,ADMIN_ORG_TITLE);
			this.getView().setVisible(false,"adminorg");
		}else {
			adminLabel.setText(adminOrg.getString("name"));
		}
		if (HRObjectUtils.isEmpty(empGroup)){
			this.getView().setVisible(false,EMP_GROUP_TITLE);
			this.getView().setVisible(false,"empgroup");
		}else {
			empGroupLabel.setText(empGroup.getString("name"));
		}
	}

	/**
	 * 设置上级的信息
	 */
	private  void showLeaderInfo(Map<String, Object> cardFieldInfo){
		// Only the first superior in the list is shown; the raw List cast takes each entry as a
		// map with name, number and headsculpture keys.
		List<Map<String, Object>> superiorinfo = (List)cardFieldInfo.get("superiorinfo");
		if (HRCollUtil.isNotEmpty(superiorinfo)) {
			Map<String, Object>  objectMap  = superiorinfo.get(0);
			String superiorName = (String)objectMap.get("name");
			String superiorNumber = (String)objectMap.get("number");
			String supHeadSculpture = (String)objectMap.get("headsculpture");
			// The leader block is hidden only when all three values are blank, and the labels and
			// image are still written afterwards.
			if(HRStringUtils.isEmpty(superiorName) && HRStringUtils.isEmpty(superiorNumber) && HRStringUtils.isEmpty(supHeadSculpture)) {
				this.getView().setVisible(false,"leaderflex");
			}
			Label leaderNameLabel = this.getView().getControl("leadername");
			Label leaderNumberLabel = this.getView().getControl("leadernumber");
			leaderNameLabel.setText(superiorName);
			leaderNumberLabel.setText(superiorNumber);
			// Unlike personimg, the leader image is stored as the full URL built by
			// HRImageUrlUtil.
			this.getView().getModel().setValue("leaderimg",HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
		} else {
			this.getView().setVisible(false,"leaderflex");
		}
	}

	/**
	 * 劳动关系类型、劳动关系状态
	 */
	private  void showLaborLabelInfo(  Map<String, Object> cardFieldInfo) {

		// The laborreltype value drives two labels: "labortype" here and "laborreltypestr" further
		// below. An empty value hides its label.
		Label laborTypeLabel = this.getView().getControl("labortype");
		if (cardFieldInfo.get(LABOR_REL_TYPE) == null){
			this.getView().setVisible(false,"labortype");
		}else {
			laborTypeLabel.setText(cardFieldInfo.get(LABOR_REL_TYPE).toString());
		}

		Label formalLabel = this.getView().getControl("formal");
		if (cardFieldInfo.get(LABOR_REL_STATUS) == null){
			this.getView().setVisible(false,"formal");
		}else {
			formalLabel.setText(cardFieldInfo.get(LABOR_REL_STATUS).toString());
		}

		// Both controls are hidden first and shown again only for a non-empty string; getOrDefault
		// with "" makes a missing key behave like an empty value.
		this.getView().setVisible(false,"laborreltypestr","laborreltypestricon");
		Label laborRelTypeLabel = this.getView().getControl("laborreltypestr");
		String laborRelType = (String)cardFieldInfo.getOrDefault("laborreltype", "");
		if (HRStringUtils.isNotEmpty(laborRelType)) {
			laborRelTypeLabel.setText(laborRelType);
			this.getView().setVisible(true,"laborreltypestr","laborreltypestricon");
		}
	}

	/**
	 * 人员考察信息
	 */
	private  void showProPeriodLabelInfo(DynamicObject tenureDO){
		Label proPeriodLabel = this.getView().getControl("properiod");
		// The stored tenurestatus code is mapped through TenureStatusEnum.getEnumByVal, and its
		// display name is shown.
		if (HRStringUtils.isEmpty(tenureDO.getString(TENURE_STATUS))){
			this.getView().setVisible(false,"properiod");
		}else {
			proPeriodLabel.setText(TenureStatusEnum.getEnumByVal(tenureDO.getString(TENURE_STATUS)).getName());
		}

		Label jobLevelLabel = this.getView().getControl("joblevel");
		// The cadrecat field is tested as a string for emptiness, then read as a reference to show
		// its "name".
		if (HRStringUtils.isEmpty(tenureDO.getString(CADRE_CAT))){
			this.getView().setVisible(false,"joblevel");
		}else {
			jobLevelLabel.setText(tenureDO.getDynamicObject(CADRE_CAT).getString("name"));
		}
	}

}
