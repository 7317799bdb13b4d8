/*
 * Builds the data for a candidate comparison view and pushes it to the custom control
 * "customcontrolap". On bind it reads a Base64-serialized map from the form's
 * "candidateCompareData" parameter, caches that string in the page cache, and sends the control a
 * payload of job name, three comparison dimensions and one data map per candidate. The cached map
 * is the shared state for everything after that. The "addNewCandidate" event preloads the
 * addcandf7 multi-select with the current ids and opens it. A change to that field replaces the
 * cached id list, capped at 50, and redraws the view. The "delCurrentCandidate" event removes one
 * id from the cached map and does not redraw. Each handler returns without action when the cache
 * is empty or deserializes to an empty map.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.EmployeeAttachRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;

/**
 * @desc 候选人对比
 */
public final class BrewCandidateCompPlugin extends HRDataBaseEdit {

	private static final Log LOG = LogFactory.getLog(BrewCandidateCompPlugin.class);

	/**
	 * Key for the display label. Dimension maps, requirement rows and candidate cells all use it.
	 */
	private static final String DES = "des";

	private static final String KEY = "key";

	private static final String KEY_PERSON_INFO = "personInfo";

	private static final String KEY_JOB_REQUIREMENT = "jobRequirement";

	private static final String KEY_IS_MATCH = "isMatch";

	/**
	 * Key under which each dimension map holds its list of rows.
	 */
	private static final String INFORMATION = "infomation";

	private static final String REQUESTED = "requested";

	/**
	 * Links a dimension row to the candidate map key that holds that candidate's value. For
	 * example, the row tagged "workYear" is filled from each candidate map's "workYear" entry.
	 */
	private static final String DES_SIGN = "desSign";

	private static final String AVATAR = "avatar";

	/**
	 * Page cache key for the Base64 string of the comparison map. Every handler reads it, and the
	 * F7 and delete paths write it back.
	 */
	private static final String PARAM = "param";

	private static final String WORK_YEAR = "workYear";

	private static final String COMPANY_YEAR = "companyYear";

	private static final String AGE = "age";

	private static final String EDUCATION = "education";

	/**
	 * Key that every candidate cell built here sets to "0".
	 */
	private static final String IS_N = "isN";

	/**
	 * Used as both the model field key and the control key of the multi-select candidate picker.
	 */
	private static final String ADD_CAND_F7 = "addcandf7";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The map is expected to carry "brewposition" or "brewjob" as DynamicObject and "employee"
		// as List<Long>.
		String param = (String) getView().getFormShowParameter().getCustomParam("candidateCompareData");
		if (HRStringUtils.isEmpty(param)) {
			return;
		}
		Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
		if (CollectionUtils.isEmpty(compareMap)) {
			return;
		}
		// The string is cached only after it deserializes to a non-empty map, so later events can
		// rebuild the map from the cache.
		getView().getPageCache().put(PARAM, param);
		showCandidateInfo(compareMap);
	}

	// 显示候选人对比信息
	private void showCandidateInfo(Map<String, Object> compareMap) {
		// Runs on bind and again after each picker change, and always sends all three sections so
		// the control redraws completely.
		Map<String, Object> paramsMap = new HashMap<>(3);
		paramsMap.put("jobName", getJobNameMap(compareMap));
		paramsMap.put("compareDimensions", getCompareDimensions(compareMap));
		paramsMap.put("candidateList", getCandidateList((List<Long>) compareMap.get("employee")));
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		LOG.info("showCandidateInfo send paramsMap:{}", paramsMap);
		proxy.setEntryProperty("customcontrolap", "data", paramsMap);
	}

	// 获取岗位及职位名称
	private Map<String, String> getJobNameMap(Map<String, Object> compareMap) {
		// A position takes precedence over a job. If both are absent, department and title are
		// sent as empty strings.
		Map<String, String> jobNameMap = new HashMap<>(2);
		if (CollectionUtils.isEmpty(compareMap)) {
			return jobNameMap;
		}
		String department = "";
		String title = "";
		DynamicObject brewPosition = (DynamicObject) compareMap.get("brewposition");
		DynamicObject brewJob = (DynamicObject) compareMap.get("brewjob");
		if (brewPosition != null) {
			department = brewPosition.getString("adminorg.name");
			title = brewPosition.getString("name");
		} else if (brewJob != null) {
			department = brewJob.getString("adminorg.name");
			title = brewJob.getString("name");
		}
		jobNameMap.put("department", department);
		jobNameMap.put("title", title);
		return jobNameMap;
	}

	// 获取对比维度信息
	private List<Map<String, Object>> getCompareDimensions(Map<String, Object> compareMap) {
		// The list order is fixed: personal info, job requirements, match legend.
		List<Map<String, Object>> list = new ArrayList<>(3);
		// 获取个人信息
		Map<String, Object> personMap = getCompareDimensionsPersonInfo();
		DynamicObject brewPositionOrJob = null;
		if (compareMap.get("brewposition") instanceof DynamicObject) {
			brewPositionOrJob = (DynamicObject) compareMap.get("brewposition");
		} else if (compareMap.get("brewjob") instanceof DynamicObject) {
			brewPositionOrJob = (DynamicObject) compareMap.get("brewjob");
		}
		// 获取岗位要求信息
		Map<String, Object> positionMap = getCompareDimensionsPositionInfo(brewPositionOrJob);
		// 获取是否匹配信息
		Map<String, Object> matchMap = getCompareDimensionsMatch();
		list.add(personMap);
		list.add(positionMap);
		list.add(matchMap);
		return list;
	}

	// 获取个人信息（死数据）
	private Map<String, Object> getCompareDimensionsPersonInfo() {
		// Both personal rows have "-" as their requirement. The real values come from the
		// candidate maps through desSign.
		Map<String, Object> personMap = new HashMap<>(2);
		personMap.put(DES, ResManager.loadKDString("个人信息", "BrewCandidateCompPlugin_0", "tdc-cadm-formplugin"));
		personMap.put(KEY, KEY_PERSON_INFO);
		List<Map<String, String>> informationList = new ArrayList<>();
		Map<String, String> personAgeMap = new HashMap<>(3);
		personAgeMap.put(DES, ResManager.loadKDString("工龄", "BrewCandidateCompPlugin_1", "tdc-cadm-formplugin"));
		personAgeMap.put(REQUESTED, "-");
		personAgeMap.put(DES_SIGN, WORK_YEAR);
		informationList.add(personAgeMap);
		Map<String, String> companyAgeMap = new HashMap<>(3);
		companyAgeMap.put(DES, ResManager.loadKDString("司龄", "BrewCandidateCompPlugin_2", "tdc-cadm-formplugin"));
		companyAgeMap.put(REQUESTED, "-");
		companyAgeMap.put(DES_SIGN, COMPANY_YEAR);
		informationList.add(companyAgeMap);
		personMap.put(INFORMATION, informationList);
		return personMap;
	}

	// 获取岗位要求信息
	private Map<String, Object> getCompareDimensionsPositionInfo(DynamicObject position) {
		// Each requirement is read only when the object is non-null and declares the property, so
		// a missing position or a job without a field shows "-" and does not fail. Performance and
		// qualification requirements are always "-".
		Map<String, Object> positionMap = new HashMap<>(3);
		positionMap.put(DES, ResManager.loadKDString("岗位要求", "BrewCandidateCompPlugin_3", "tdc-cadm-formplugin"));
		positionMap.put(KEY, KEY_JOB_REQUIREMENT);
		List<Map<String, String>> informationList = new ArrayList<>();
		Map<String, String> educationMap = new HashMap<>(3);
		educationMap.put(DES, ResManager.loadKDString("学历", "BrewCandidateCompPlugin_4", "tdc-cadm-formplugin"));
		DynamicObject eduDO = null;
		// diplomareq is a reference, so its "name" is shown rather than the object itself.
		if (position != null && position.containsProperty("diplomareq")) {
			eduDO = position.getDynamicObject("diplomareq");
		}
		educationMap.put(REQUESTED, eduDO == null ? "-" : eduDO.getString("name"));
		educationMap.put(DES_SIGN, EDUCATION);
		informationList.add(educationMap);
		Map<String, String> ageMap = new HashMap<>(3);
		ageMap.put(DES, ResManager.loadKDString("年龄", "BrewCandidateCompPlugin_5", "tdc-cadm-formplugin"));
		ageMap.put(REQUESTED,
				position != null && position.containsProperty("agereq") ? position.getString("agereq") : "-");
		ageMap.put(DES_SIGN, AGE);
		informationList.add(ageMap);
		Map<String, String> expMap = new HashMap<>(3);
		expMap.put(DES, ResManager.loadKDString("相关从业经验", "BrewCandidateCompPlugin_6", "tdc-cadm-formplugin"));
		expMap.put(REQUESTED,
				position != null && position.containsProperty("experiencereq") ? position.getString("experiencereq")
						: "-");
		expMap.put(DES_SIGN, "experience");
		informationList.add(expMap);
		Map<String, String> performanceMap = new HashMap<>(3);
		performanceMap.put(DES, ResManager.loadKDString("近三年绩效", "BrewCandidateCompPlugin_7", "tdc-cadm-formplugin"));
		performanceMap.put(REQUESTED, "-");
		performanceMap.put(DES_SIGN, "performance");
		informationList.add(performanceMap);
		Map<String, String> quaMap = new HashMap<>(3);
		quaMap.put(DES, ResManager.loadKDString("任职资格", "BrewCandidateCompPlugin_8", "tdc-cadm-formplugin"));
		quaMap.put(REQUESTED, "-");
		quaMap.put(DES_SIGN, "qualification");
		informationList.add(quaMap);
		Map<String, String> knowledgeMap = new HashMap<>(3);
		knowledgeMap.put(DES, ResManager.loadKDString("知识", "BrewCandidateCompPlugin_9", "tdc-cadm-formplugin"));
		knowledgeMap.put(REQUESTED,
				position != null && position.containsProperty("knowledgereq") ? position.getString("knowledgereq")
						: "-");
		knowledgeMap.put(DES_SIGN, "knowledge");
		informationList.add(knowledgeMap);
		Map<String, String> skillMap = new HashMap<>(3);
		skillMap.put(DES, ResManager.loadKDString("技能", "BrewCandidateCompPlugin_10", "tdc-cadm-formplugin"));
		skillMap.put(REQUESTED,
				position != null && position.containsProperty("skillreq") ? position.getString("skillreq") : "-");
		skillMap.put(DES_SIGN, "skill");
		informationList.add(skillMap);
		positionMap.put(INFORMATION, informationList);
		return positionMap;
	}

	// 获取是否匹配信息
	private Map<String, Object> getCompareDimensionsMatch() {
		// Legend of match codes to labels, in the order "3", "2", "1". Each entry is a separate
		// single-key map.
		Map<String, Object> matchMap = new HashMap<>(3);
		matchMap.put(DES, ResManager.loadKDString("是否匹配", "BrewCandidateCompPlugin_11", "tdc-cadm-formplugin"));
		matchMap.put(KEY, KEY_IS_MATCH);
		List<Map<String, String>> list = new ArrayList<>(3);
		Map<String, String> map3 = new HashMap<>();
		map3.put("3", ResManager.loadKDString("不符合-强校验", "BrewCandidateCompPlugin_12", "tdc-cadm-formplugin"));
		Map<String, String> map2 = new HashMap<>();
		map2.put("2", ResManager.loadKDString("不符合-中度校验", "BrewCandidateCompPlugin_13", "tdc-cadm-formplugin"));
		Map<String, String> map1 = new HashMap<>();
		map1.put("1", ResManager.loadKDString("符合", "BrewCandidateCompPlugin_14", "tdc-cadm-formplugin"));
		list.add(map3);
		list.add(map2);
		list.add(map1);
		matchMap.put(INFORMATION, list);
		return matchMap;
	}

	/**
	 * Loads employees and their service lengths in two batch queries keyed by employee id. It then
	 * builds one map per entry of idEmpMap, so ids the first query does not return get no card,
	 * and card order follows that map's iteration. An empty or null id list returns an empty list
	 * without querying.
	 */
	private List<Map<String, Object>> getCandidateList(List<Long> empIds) {
		List<Map<String, Object>> list = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(empIds)) {
			return list;
		}
		Map<Long, DynamicObject> idEmpMap = HRPIEmployeeRepository
				.queryEmployeesById("id,name,empnumber,headsculpture,age,gender", empIds);
		Map<Long, DynamicObject> empIdPerSerLenMap = EmployeeAttachRepository
				.queryBatchPerSerLenByEmpIds("employee.id,comserviceyear,socialworkage", empIds);
		// A null employee object still gets a card, with "-" placeholders for its own fields.
		idEmpMap.forEach((empId, empDy) -> {
			Map<String, Object> map = new HashMap<>(16);
			map.put("id", empId);
			if (empDy == null) {
				map.put(WORK_YEAR, "-");
				map.put(COMPANY_YEAR, "-");
				map.put("name", "-");
				map.put("Tnumber", "-");
				map.put(AVATAR, "-");
				map.put(AGE, createEmptyBusMap());
			} else {
				DynamicObject perSerLenDy = empIdPerSerLenMap.get(empId);
				// When no service-length row exists, workYear and companyYear are left out of the
				// map entirely instead of being set to "-".
				if (perSerLenDy != null) {
					// A null value becomes 0, and values are rounded half-up to one decimal. For
					// example, 3.25 becomes 3.3 and null becomes 0.0. socialworkage goes under
					// workYear and comserviceyear under companyYear.
					BigDecimal serviceLengthValue = new BigDecimal(
							perSerLenDy.get("socialworkage") == null ? "0"
									: String.valueOf(perSerLenDy.get("socialworkage")))
							.setScale(1, RoundingMode.HALF_UP);
					BigDecimal entServiceLenValue = new BigDecimal(
							perSerLenDy.get("comserviceyear") == null ? "0"
									: String.valueOf(perSerLenDy.get("comserviceyear")))
							.setScale(1, RoundingMode.HALF_UP);
					map.put(WORK_YEAR, serviceLengthValue);
					map.put(COMPANY_YEAR, entServiceLenValue);
				}
				map.put("name", empDy.getString("name"));
				map.put("Tnumber", empDy.getString("empnumber"));
				Object headImageObject = empDy.get("headsculpture");
				// The stored headsculpture value is turned into a full image URL. An empty value
				// gives "-".
				if (!HRObjectUtils.isEmpty(headImageObject)) {
					map.put(AVATAR, HRImageUrlUtil.getImageFullUrl(String.valueOf(headImageObject)));
				} else {
					map.put(AVATAR, "-");
				}
				if (HRObjectUtils.isEmpty(empDy.getString(AGE))) {
					map.put(AGE, createEmptyBusMap());
				} else {
					Map<String, String> ageMap = new HashMap<>(2);
					ageMap.put(DES, empDy.get(AGE).toString());
					ageMap.put(IS_N, "0");
					map.put(AGE, ageMap);
				}
			}
			// Education and qualification are looked up per employee, even when the employee
			// object is null, so each candidate costs extra service calls.
			String highestEdu = ExternalDataService.getHighestEdu(empId);
			if (HRStringUtils.isEmpty(highestEdu)) {
				map.put(EDUCATION, createEmptyBusMap());
			} else {
				Map<String, String> educationMap = new HashMap<>(2);
				educationMap.put(DES, highestEdu);
				educationMap.put(IS_N, "0");
				map.put(EDUCATION, educationMap);
			}
			// These dimensions have no data source here and always show the "-" placeholder.
			map.put("experience", createEmptyBusMap());
			map.put("performance", createEmptyBusMap());
			map.put("knowledge", createEmptyBusMap());
			map.put("skill", createEmptyBusMap());
			map.put("qualification", getQualification(empId));
			list.add(map);
		});
		return list;
	}

	/**
	 * Placeholder cell with label "-" and isN "0". Each call returns a new map, so cells share no
	 * state.
	 */
	private Map<String, String> createEmptyBusMap() {
		Map<String, String> map = new HashMap<>(2);
		map.put(DES, "-");
		map.put(IS_N, "0");
		return map;
	}

	/**
	 * Each call creates a new service instance. An empty result shows "-".
	 */
	private Map<String, String> getQualification(long personId) {
		BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
		Map<String, String> map = new HashMap<>(2);
		String qualificationString = brewBillApplicationService.getCerProService(personId);
		if (HRStringUtils.isEmpty(qualificationString)) {
			map.put(DES, "-");
		} else {
			map.put(DES, qualificationString);
		}
		map.put(IS_N, "0");
		return map;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
		String eventName = e.getEventName();
		// Reopens the picker with the currently compared ids preselected.
		if ("addNewCandidate".equals(eventName)) {
			String param = getView().getPageCache().get(PARAM);
			if (HRStringUtils.isEmpty(param)) {
				return;
			}
			Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
			if (CollectionUtils.isEmpty(compareMap)) {
				return;
			}
			showSelectCandidateF7((List<Long>) compareMap.get("employee"));
		}
		// The client sends only the employee number under "Tnumber", so the id is resolved through
		// a base-info lookup before it is removed from the cached list.
		if ("delCurrentCandidate".equals(eventName)) {
			String eventArgs = e.getEventArgs();
			Map map = (Map) SerializationUtils.fromJsonString(eventArgs, Map.class);
			String number = HRObjectUtils.isEmpty(map.get("Tnumber")) ? "" : map.get("Tnumber").toString();
			if (HRStringUtils.isEmpty(number)) {
				return;
			}
			DynamicObject employeeDy =
					brewBillApplicationService.getPersonBaseInfoByNumber(number);
			if (HRObjectUtils.isEmpty(employeeDy)) {
				return;
			}
			long employeeId = employeeDy.getLong("id");
			String param = getView().getPageCache().get(PARAM);
			if (HRStringUtils.isEmpty(param)) {
				return;
			}
			Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
			if (CollectionUtils.isEmpty(compareMap)) {
				return;
			}
			List<Long> employeeList = (List<Long>) compareMap.get("employee");
			// Removes by object, the first element equal to the id. An id that is not in the list
			// leaves it unchanged.
			employeeList.remove(Long.valueOf(employeeId));
			compareMap.put("employee", employeeList);
			// Only the cache is updated. The view is not redrawn here.
			getView().getPageCache().put(PARAM, SerializationUtils.serializeToBase64(compareMap));
		}
	}

	private void showSelectCandidateF7(List<Long> employeeList) {
		// The preset is written in model init mode, so it loads as initial data rather than as a
		// user change that would run propertyChanged.
		this.getModel().beginInit();
		Object[] employeeIds = employeeList.toArray();
		this.getModel().setValue(ADD_CAND_F7, employeeIds);
		this.getModel().endInit();
		BasedataEdit addCandidateF7 = getControl(ADD_CAND_F7);
		// Opens the picker programmatically. The page cache flag "isaddcandidate" is then set to
		// "1".
		addCandidateF7.click();
		this.getPageCache().put("isaddcandidate","1");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (propertyName.equals(ADD_CAND_F7)) {
			String param = getView().getPageCache().get(PARAM);
			if (HRStringUtils.isEmpty(param)) {
				return;
			}
			Map<String, Object> compareMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
			if (CollectionUtils.isEmpty(compareMap)) {
				return;
			}
			MulBasedataDynamicObjectCollection employeeIdDOC = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue(ADD_CAND_F7);
			// Only the first 50 selected rows are kept. For example, 60 selections keep the first
			// 50 and show a tip with {0} filled as 50.
			if (employeeIdDOC.size() > 50) {
				final List<DynamicObject> subList = employeeIdDOC.subList(0, 50);
				employeeIdDOC = new MulBasedataDynamicObjectCollection();
				employeeIdDOC.addAll(subList);
				getView().showTipNotification(ResManager.loadKDString("对比人数添加超过{0}人时，默认选择前{0}位。",
						"BrewCandidateCompPlugin_15", "tdc-cadm-formplugin", 50));
			}
			List<Long> employeeList = new ArrayList();
			if (!CollectionUtils.isEmpty(employeeIdDOC)) {
				// Each selection row holds the employee object under "fbasedataid", and its id is
				// taken from there.
				employeeList = employeeIdDOC.stream()
						.map(dynamicObject -> ((DynamicObject) dynamicObject.get("fbasedataid"))
								.getLong("id"))
						.collect(Collectors.toList());
			}
			// The list is replaced rather than merged, so deselected candidates drop out. An empty
			// selection sends an empty candidate list.
			compareMap.put("employee", employeeList);
			getView().getPageCache().put(PARAM, SerializationUtils.serializeToBase64(compareMap));
			showCandidateInfo(compareMap);
		}
	}
}
