/*
 * Shared form logic for nomination and dismissal bills. openEffectTenureWindowAfterClick shows the
 * cadm_effecttenure picker with a close callback keyed by the operate key.
 * effectTenureAfterSelectClose then reads the picked tenure back, reloads it and calls
 * setLeaveOrRemovalInfo to fill the dismissal fields and end-date bounds on the bill. Other
 * helpers filter the pubfile F7, read a tenure's position or job name, and wrap the list data
 * provider. The wrapped provider caches dismissal position names in the page cache per page and
 * flags rows of employees who are no longer employed; that page cache is the only state kept
 * between calls.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.tenure.service.TenureDomainService;
import kd.tdc.cadm.common.enums.nominate.AppointStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public class NominateCommonFormService {
    private static final String COMPANY_ID = "company.id";
    private static final String ADMIN_ORG_ID = "adminorg.id";
    private static final String dPositionVector = "dpositionvectorap";
    private static final String aPositionVector = "apositionvectorap";
    private static final String POSITION = "position";
    private static final String JOB = "job";
    private static final String STANDARD_POSITION = "standardpost";
    /**
     * This is Long.MIN_VALUE plus one millisecond; setting it as the end date's minimum removes
     * the lower bound when no tenure is chosen.
     */
    private static final Date SYS_MIN_DATE = new Date(-9223372036854775807L);

    public NominateCommonFormService() {
    }

    /**
     * 设置结束任职相关信息
     */
    public void setLeaveOrRemovalInfo(DynamicObject tenureDy, IFormView view, DateEdit dateEdit, boolean mustInput) {
        // With no tenure, every dismissal field is cleared and the end date loses its minimum.
        // Otherwise the fields are copied from the tenure's position-org relation, and dateEdit's
        // must-input flag is set from mustInput.
        IDataModel model = view.getModel();
        model.getDataEntity();
        if (HRObjectUtils.isEmpty(tenureDy)) {
            model.setValue("dposition", null);
            model.setValue("djob", null);
            model.setValue("appointstartdate", null);
            model.setValue("appointenddate", null);
            model.setValue("dcompany", null);
            model.setValue("dadminorg", null);
            model.setValue("isprimdismiss", null);
            DateEdit endDate = view.getControl("appointenddate");
            endDate.setMinDate(SYS_MIN_DATE);
        } else {
            dateEdit.setMustInput(mustInput);
            Date startDate = tenureDy.getDate("planstartdate");
            model.setValue("appointstartdate", startDate);
            Long companyId = tenureDy.getLong("empposorgrel.company.id");
            Long adminOrgId = tenureDy.getLong("empposorgrel.adminorg.id");
            model.setValue("dcompany", companyId);
            model.setValue("dadminorg", adminOrgId);
            // isprimdismiss holds the primary flag as the string 1 or 0, not as a boolean.
            model.setValue("isprimdismiss", tenureDy.getBoolean("empposorgrel.isprimary") ? "1" : "0");
            DynamicObject position = tenureDy.getDynamicObject("empposorgrel.position");
            DynamicObject job = tenureDy.getDynamicObject("empposorgrel.job");
            // Position wins over job: a tenure with both fills only dposition and clears djob.
            // With neither, both fields keep their previous values.
            if (position != null) {
                model.setValue("dposition", HRDyObjectPropUtil.getId(position));
                model.setValue("djob", (Object) null);
            } else if (job != null) {
                model.setValue("djob", HRDyObjectPropUtil.getId(job));
                model.setValue("dposition", (Object) null);
            }

            Date tenurePlanDate = tenureDy.getDate("planenddate");
            model.setValue("appointenddate", tenurePlanDate);
            // The end date may not fall before the tenure's planned start, so earlier dates cannot
            // be picked.
            DateEdit endDate = view.getControl("appointenddate");
            endDate.setMinDate(startDate);
        }
    }

    /**
     * 点击后打开有效任职选择弹窗
     */
    public void openEffectTenureWindowAfterClick(IFormView view, String operateKey, IFormPlugin formPlugin) {
        // The picker receives the bill's employee id and the operate key. The same key is used as
        // the callback id, so the plugin's closed callback can tell which button opened the
        // picker.
        IDataModel model = view.getModel();
        DynamicObject employee = model.getDataEntity().getDynamicObject("employee");
        long employeeId = HRDyObjectPropUtil.getId(employee);
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("employee", employeeId);
        customMap.put("operateKey", operateKey);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setFormId("cadm_effecttenure");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, operateKey));
        view.showForm(formShowParameter);
    }

    /**
     * 有效任职弹窗结束关闭
     */
    public void effectTenureAfterSelectClose(IFormView view, ClosedCallBackEvent closedCallBackEvent, boolean hasDisPrimary) {
        // Nothing happens when the picker returns null or something other than a map. The map is
        // read for tenure (cast to Long), operateKey, showResult and an optional postype that
        // defaults to 0; for example, postype "12" becomes 12.
        Object returnData = closedCallBackEvent.getReturnData();
        if (null == returnData) {
        } else {
            IDataModel model = view.getModel();
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map) returnData;
                Object tenure = map.get("tenure");
                Object operate = map.get("operateKey");
                Object showResult = map.get("showResult");
                Long posTypeId = map.get("postype") == null ? 0L : Long.parseLong(String.valueOf(map.get("postype")));
                // The tenure is reloaded with only the fields that setLeaveOrRemovalInfo and
                // disprimary read.
                DynamicObject tenureDy = (new TenureDomainService()).queryOne("planstartdate,empposorgrel.company,empposorgrel.adminorg,empposorgrel.isprimary,empposorgrel.position,empposorgrel.job,planenddate", (Long) tenure);
                // The dposition and djob keys fill the dismissal side: tenure fields, a required
                // end date, the displayed position text and dpostype. disprimary is written as a
                // localized yes or no only when the caller passes hasDisPrimary and the tenure was
                // found.
                if ("dposition".equals(operate) || "djob".equals(operate)) {
                    DateEdit dateEdit = view.getControl("appointenddate");
                    setLeaveOrRemovalInfo(tenureDy, view, dateEdit, true);
                    model.setValue("dismissposition", showResult);
                    model.setValue("dpostype", posTypeId);
                    if (hasDisPrimary && tenureDy != null) {
                        model.setValue("disprimary", tenureDy.getBoolean("empposorgrel.isprimary") ? ResManager.loadKDString("是", "NominateCommonFormService_1", "tdc-cadm-formplugin", new Object[0]) : ResManager.loadKDString("否", "NominateCommonFormService_0", "tdc-cadm-formplugin", new Object[0]));
                    }
                }

                // The apositionvectorap key fills the same dismissal fields and also sets atenure.
                // The post type goes to both dpostype and apostype, and disprimary is written
                // whenever the tenure exists, whatever hasDisPrimary says.
                if ("apositionvectorap".equals(operate)) {
                    DateEdit dateEdit = view.getControl("appointenddate");
                    setLeaveOrRemovalInfo(tenureDy, view, dateEdit, true);
                    model.setValue("atenure", tenure);
                    model.setValue("awillposition", showResult);
                    model.setValue("dpostype", posTypeId);
                    model.setValue("apostype", posTypeId);
                    // atenure is read back after it is set, so that empposrel receives the
                    // position-org relation from the loaded tenure object.
                    DynamicObject tenureObj = (DynamicObject) model.getValue("atenure");
                    if (tenureObj != null) {
                        model.setValue("empposrel", tenureObj.get("empposorgrel"));
                    }

                    if (tenureDy != null) {
                        model.setValue("disprimary", tenureDy.getBoolean("empposorgrel.isprimary") ? ResManager.loadKDString("是", "NominateCommonFormService_1", "tdc-cadm-formplugin", new Object[0]) : ResManager.loadKDString("否", "NominateCommonFormService_0", "tdc-cadm-formplugin", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * 通用F7事件
     */
    public void commonF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the pubfile field is filtered: its picker lists enabled entries whose form number
        // is cadm_publicity, and other fields are left as they are.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("pubfile", fieldKey)) {
            QFilter numberQFilter = new QFilter("formid.number", "=", "cadm_publicity");
            QFilter isEnable = new QFilter("enable", "=", "1");
            beforeF7SelectEvent.addCustomQFilter(numberQFilter);
            beforeF7SelectEvent.addCustomQFilter(isEnable);
        }
    }

    /**
     * 获取返回任职岗位名称
     *
     * @param tenureDynamic 有效任职动态实体
     */
    public String getTenurePositionName(DynamicObject tenureDynamic) {
        // Returns an empty string for a null tenure. Otherwise it reloads the tenure by id and
        // returns the position name, falling back to the job name and then to an empty string.
        if (null == tenureDynamic) {
            return "";
        } else {
            DynamicObject tenureDy = (new TenureDomainService()).queryOne("empposorgrel.position,empposorgrel.job", tenureDynamic.getLong("id"));
            DynamicObject position = tenureDy.getDynamicObject("empposorgrel.position");
            DynamicObject job = tenureDy.getDynamicObject("empposorgrel.job");
            if (null != position) {
                return HRDyObjectPropUtil.getName(position);
            } else {
                return null != job ? HRDyObjectPropUtil.getName(job) : "";
            }
        }
    }

    /**
     * 列表前事件
     */
    public void setNominateAndDismissList(BeforeCreateListDataProviderArgs args, IPageCache pageCache) {
        // Replaces the list's data provider. Each getData call first loads the page normally and
        // then enriches the rows, so this work runs once per page load.
        NominateApplicationService nominateApplicationService = new NominateApplicationService();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (data.isEmpty()) {
                    return data;
                } else {
                    // The bills on the current page are read again to get their dismissal position
                    // or job name, which is then stored in the page cache keyed by the bill id as
                    // a string.
                    List<Long> pkList = data.stream().map((dynamicObject) -> {
                        return dynamicObject.getLong("id");
                    }).collect(Collectors.toList());
                    DynamicObject[] dynamicObjects = nominateApplicationService.queryOriginalNominateBillsByIds("id,djob.name,dposition.name,dismisstenure.id", pkList);
                    if (null != dynamicObjects && dynamicObjects.length > 0) {
                        Map<String, String> cacheMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
                        List<String> removeKeys = Lists.newArrayListWithCapacity(dynamicObjects.length);
                        Arrays.stream(dynamicObjects).forEach((dynamicObject) -> {
                            String dJobName = dynamicObject.getString("djob.name");
                            String dPositionName = dynamicObject.getString("dposition.name");
                            long tenureId = dynamicObject.getLong("dismisstenure.id");
                            Object pkValue = dynamicObject.getLong("id");
                            // A bill with no dismissal tenure has its cache key removed. A bill
                            // with a tenure caches its position name, or else its job name, and
                            // one with neither name leaves any older cached value in place. For
                            // example, bill 101 with position Manager and job Engineer caches 101
                            // to Manager.
                            if (tenureId == 0L) {
                                removeKeys.add(pkValue.toString());
                            } else if (!HRStringUtils.isEmpty(dJobName) || !HRStringUtils.isEmpty(dPositionName)) {
                                if (HRStringUtils.isNotEmpty(dPositionName)) {
                                    cacheMap.put(pkValue.toString(), dPositionName);
                                } else if (HRStringUtils.isNotEmpty(dJobName)) {
                                    cacheMap.put(pkValue.toString(), dJobName);
                                }
                            }

                        });
                        // The removals run before the put, and both happen only when the second
                        // read found bills.
                        pageCache.batchRemove(removeKeys);
                        pageCache.put(cacheMap);
                    }
                    String fieldName = "appointstatus";
                    List<String> statusList = Arrays.asList(AppointStatusEnum.WAIT_APPOINT.getVal(), AppointStatusEnum.ING_APPOINT.getVal());
                    // The employment check runs only when the row type has both the employee and
                    // appointstatus properties. This is judged from the first row, since all rows
                    // share one type.
                    if (!data.get(0).getDataEntityType().getProperties().containsKey("employee") || !data.get(0).getDataEntityType().getProperties().containsKey(fieldName)) {
                        return data;
                    } else {
                        List<Long> empIds = data.stream().map((p) -> {
                            return p.getLong("employee.id");
                        }).distinct().collect(Collectors.toList());
                        // Employee ids are deduplicated before the status lookup, and an id
                        // missing from the result counts as employed.
                        Map<Long, Boolean> checkEmployeeStatusMap = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
                        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                        // dimissionicon is added to the row type at runtime with default 0. It is
                        // then set to 1 on rows whose status is waiting for or in appointment
                        // while the employee is not employed, so an in-progress bill for such an
                        // employee shows the icon.
                        dynamicObjectType.registerProperty("dimissionicon", String.class, "0", false);
                        data.forEach((dynamicObject) -> {
                            long personId = dynamicObject.getLong("employee.id");
                            Boolean isEmployed = checkEmployeeStatusMap.getOrDefault(personId, Boolean.TRUE);
                            String status = dynamicObject.getString(fieldName);
                            if (!CollectionUtils.isEmpty(statusList) && statusList.contains(status) && !isEmployed) {
                                dynamicObject.set("dimissionicon", "1");
                            }

                        });
                        return data;
                    }
                }
            }
        });
    }
}
