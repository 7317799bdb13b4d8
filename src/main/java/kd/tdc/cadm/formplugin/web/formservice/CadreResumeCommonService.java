/*
 * Turns employee records fetched through ExternalDataService into the text fields and entry rows
 * of a cadre resume, and supports the pop-up forms that compare resume values with the employee's
 * current records. Each record is a Map keyed by column name; records are grouped per employee id
 * by getEmployeeResult, getEmployeeAttachResult or toPersonMap, and the text builders pick one
 * record or join several, putting bracketed placeholders in place of empty parts and returning ""
 * when every part would be a placeholder. getNewData dispatches on a field key to private set*
 * helpers, which write the current value into the "newdata" label and the page cache. The entry
 * helpers rebuild a form model entry through the paired beginCreateEntry and endCreateEntry calls.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.bussiness.infrastructure.utils.DateUtil;
import kd.tdc.cadm.common.bo.TimePeriodBo;

/**
 * @description 干部履历个人信息、教育经历、工作经历公共服务
 */
public class CadreResumeCommonService {

    /**
     * Shared logger; parseDate and fistPosName log date parsing failures through it.
     */
    private static final Log LOG = LogFactory.getLog(CadreResumeCommonService.class);

    /**
     * Maps a getNewData target key to the column read from the employee info record in
     * getPersonInfo. A value ending in "_id" holds a base data id, and getPersonInfo reads the
     * display text from the column before the first underscore, so "marriagestatus_id" shows the
     * "marriagestatus" column.
     */
    private static final Map<String, String> FIELD_MAPPING = ImmutableMapUtil.of(
            "folk", "folk_id",
            "formername", "formername",
            "birthday", "birthday",
            "nativeplace", "nativeplace",
            "birthplace", "birthplace",
            "marriagestatus", "marriagestatus_id",
            "healthstatus", "healthstatus_id"
    );

    /**
     * Permission item id passed to PermissionServiceHelper.checkPermission for the "cadm_resume"
     * entity in windowUpdatePer.
     */
    private static final String UPDATE_LIMIT = "4715a0df000000ac";
    /**
     * Permission item id passed to PermissionServiceHelper.checkPermission for the "cadm_resume"
     * entity in windowPrintPer.
     */
    private static final String PRINT_LIMIT = "4730fc9e000000ac";

    /**
     * Page cache key under which every set* helper stores the plain value it also writes into the
     * label, so that later handlers can read it back without querying again.
     */
    private final String TIPS_NEW_DATA_KEY = "tips_newdata";
    /**
     * Compared with MessageBoxClosedEvent.getResultValue in coverCallBack to detect that the user
     * confirmed the overwrite.
     */
    private static final String YES = "Yes";

    /**
     * @param empMap empMap
     * @return java.lang.String
     * @description 根据员工获取主职务
     */
    public String getMainPosition(Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        // Delegates to getMainPos, which yields the primary position record with the latest start
        // date or null.
        Map<String, Object> primaryMap = getMainPos(empMap, personId);
        if (null == primaryMap) {
            return "";
        }
        // Falls back from the "position" column to the "job" column only when the position is
        // missing or an empty string; a blank string of spaces is returned as it is.
        String positionName = primaryMap.get("position") == null ? "" : primaryMap.get("position").toString();
        if ("".equals(positionName)) {
            positionName = primaryMap.get("job") == null ? "" : primaryMap.get("job").toString();
        }
        return positionName;
    }

    /**
     * @param empMap empMap
     * @return java.lang.String
     * @description 根据员工获取主要工作单位
     */
    public String getMainCompany(Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        // Reads the same record that getMainPosition uses, so the company and the position shown
        // for one employee always come from one position record.
        Map<String, Object> primaryMap = getMainPos(empMap, personId);
        if (null == primaryMap) {
            return "";
        }
        return primaryMap.get("company") == null ? "" : primaryMap.get("company").toString();
    }

    /**
     * @description 根据员工获取主任职经历
     * @param empMap empMap
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> getMainPos(Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        // Returns null rather than an empty map when there is no usable record, and both callers
        // turn that null into "".
        if (null == empMap) {
            return null;
        }
        List<Map<String, Object>> currentEmpPos = empMap.get(personId);
        if (CollectionUtils.isEmpty(currentEmpPos)) {
            return null;
        }
        // Keeps only records whose "isprimary" flag is true and orders them by "startdate" newest
        // first. Two primary records starting in 2018 and 2021 give the 2021 one. The cast and the
        // comparator both expect the flag and the date to be present on every record.
        List<Map<String, Object>> primaryList = currentEmpPos.stream().filter(map -> (Boolean) map.get("isprimary"))
                .sorted(Comparator.comparing(map -> (Date) map.get("startdate"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // An employee whose records are all non-primary gets null here, so neither a position nor
        // a company is shown.
        if (CollectionUtils.isEmpty(primaryList)) {
            return null;
        }
        return primaryList.get(0);
    }

    /**
     * @description 获取任职经历的岗位名称
     * @param posMap posMap
     * @return java.lang.String
     */
    public String getPositionName(Map<String, Object> posMap) {
        // Same position-then-job fallback as getMainPosition, but it checks for null only, so an
        // empty "position" value is returned rather than falling through to "job".
        if (posMap == null) {
            return "";
        }
        String positionName = "";
        if (posMap.get("position") != null) {
            positionName = posMap.get("position").toString();
        } else if (posMap.get("job") != null) {
            positionName = posMap.get("job").toString();
        }
        return positionName;
    }

    /**
     * @param empMap empMap
     * @param personId personId
     * @return java.lang.String
     * @description 拼装工作单位以及担任职务
     */
    public String appendWorkUnitAndPosition(Map<Long, List<Map<String, Object>>> empMap, Long personId) {
        // Builds text such as "Company APosition 1、Position 2，Company BPosition 3" from all
        // position records of one employee, grouped by company.
        if (null == empMap) {
            return "";
        }
        List<Map<String, Object>> currentEmpPos = empMap.get(personId);
        if (CollectionUtils.isEmpty(currentEmpPos)) {
            return "";
        }
        // Orders the records by "postype_id" ascending, with a missing id counted as 0, so the
        // grouping below meets the lowest type first and the LinkedHashMap keeps that order.
        List<Map<String, Object>> sortEmpPosList = currentEmpPos.stream()
                .sorted(Comparator.comparing(map -> map.get("postype_id") == null ? 0L : Long.parseLong(map.get("postype_id").toString()))).collect(Collectors.toList());
        // 根据所属单位、行政组织分组
        Map<String, List<Map<String, Object>>> sortEmpPosMap = Maps.newLinkedHashMap();
        // Groups records by the key "company,adminOrg", where a missing part becomes the empty
        // string; a record with neither part gets the key ",", which the next loop drops.
        sortEmpPosList.forEach(map -> {
            Object company = map.get("company") == null ? "" : map.get("company");
            Object adminOrg = map.get("adminOrg") == null ? "" : map.get("adminOrg");
            String key = company + "," + adminOrg;
            List<Map<String, Object>> maps = sortEmpPosMap.get(key);
            if (CollectionUtils.isEmpty(maps)) {
                maps = Lists.newArrayList();
            }
            maps.add(map);
            sortEmpPosMap.put(key, maps);
        });
        Map<String, List<String>> workUnitMap = Maps.newLinkedHashMap();
        sortEmpPosMap.forEach((org, empPosList) -> {
            // Groups whose key is blank or only the separator contribute nothing to the result.
            if (HRStringUtils.isBlank(org) || org.equals(",") || CollectionUtils.isEmpty(empPosList)) {
                return;
            }
            // Takes the text before the first comma as the company name; for a key ",Org" this
            // yields "", which is replaced by the company placeholder further down.
            String company = org.split(",")[0];
            // The list is registered under the company name alone, so the position names are
            // collected per company rather than per company and organisation pair.
            List<String> unitList = workUnitMap.computeIfAbsent(company, k -> Lists.newArrayList());
            // Applies the same postype_id ordering inside the group, so position names are listed
            // lowest type first.
            empPosList = empPosList.stream().sorted(Comparator.comparing(map -> map.get("postype_id") == null ?
                    0L : Long.parseLong(map.get("postype_id").toString()))).collect(Collectors.toList());
            empPosList.forEach(map -> {
                String positionName = getPositionName(map);
                if (HRStringUtils.isBlank(positionName)) {
                    // A record with neither a position nor a job contributes the position-name
                    // placeholder instead of being dropped.
                    positionName = defaultPositionName();
                }
                unitList.add(positionName);
            });
        });
        List<String> resultList = Lists.newArrayList();
        String defaultCompany = ResManager.loadKDString("【所属公司】", "CadreResumeCommonService_0", "tdc-cadm-formplugin");
        workUnitMap.forEach((companyName, positionNameList) -> {
            if (HRStringUtils.isBlank(companyName)) {
                companyName = defaultCompany;
            }
            // One position is used as it stands; several are joined with "、", for example "P1、P2".
            String positionName = positionNameList.size() == 1 ? positionNameList.get(0) : String.join("、", positionNameList);
            String result = companyName + positionName;
            // A company that shows only placeholders, with no company name and a single
            // placeholder position, is left out; placeholders mixed with real text are kept.
            if (defaultCompany.equals(companyName) && defaultPositionName().equals(positionName)) {
                return;
            }
            resultList.add(result);
        });
        if (CollectionUtils.isEmpty(resultList)) {
            return "";
        }
        // Separates the companies with the full-width comma "，" and returns "" when every company
        // was left out.
        return String.join("，", resultList);
    }

    /**
     * @description 获取第一次参加工作的日期和单位
     * @param empMap 任职经历列表
     * @param perWorkExpList 工作经历列表
     * @param personId 员工ID
     * @return java.lang.String
     */
    public String getFirstPos(Map<Long, List<Map<String, Object>>> empMap, List<Map<String, Object>> perWorkExpList, Long personId) {
        // 兼容没有工作经历读取任职经历的，获取开始时间最早的任职单位取值，增加“入职时间+入职单位，参加工作”
        if (CollectionUtils.isEmpty(perWorkExpList)) {
            // With no work experience the earliest position record is used instead, with the
            // "company" column as the unit. This branch reads empMap, so callers pass a filled
            // empMap whenever perWorkExpList is empty.
            List<Map<String, Object>> currentPosList = empMap.get(personId);
            return fistPosName(currentPosList, "company");
        }
        // 工作经历日期格式转换
        perWorkExpList.stream()
                .filter(map -> map.get("startdate") != null)
                .forEach(map -> {
                    // Converts the start date to a Date cut to the day, from either a Date or a
                    // "yyyy-MM-dd" string, and writes it back into the caller's map. A badly
                    // formatted string raises KDBizException.
                    Date startdate = parseDate(map, "startdate");
                    // 更新数据
                    map.put("startdate", startdate);
                });
        // 取开始时间最早的工作经历
        return fistPosName(perWorkExpList, "unitname");
    }

    /**
     * @description 获取人员的学历信息（只获取全日制）
     * @param educationalInfoList 教育经历列表
     * @return java.lang.String
     */
    public String getEducationInfo(List<Map<String, Object>> educationalInfoList) {
        // 1.筛选出全日制的教育经历
        // 2.判断是否有全日制教育信息
        // 3.取学历等级最高的教育经历
        // 4.取最高学历、最高学位名称
        if (CollectionUtils.isEmpty(educationalInfoList)) {
            // Returns "" when there are no records or no full-time records; otherwise it takes the
            // highest qualifying record and formats education plus degree.
            return "";
        }
        if (CollectionUtils.isEmpty(getFullTimeEducationList(educationalInfoList))) {
            return "";
        }
        List<Map<String, Object>> fullTimeEducationList = getFullTimeEducationList(educationalInfoList);
        Map<String, Object> highestEducationMap = getHighestEducationInfo(fullTimeEducationList);
        return highestEducation(highestEducationMap);
    }

    /**
     * @description 获取全日制教育信息
     * @param educationalInfoList 教育信息
     * @return List<Map<String,Object>>
     */
    private List<Map<String, Object>> getFullTimeEducationList(List<Map<String, Object>> educationalInfoList) {
        // Splits records by "edunature_id": records with a missing or zero id are ignored, and
        // only those equal to 1010 are kept. getCommonEducationList keeps the other non-zero ids,
        // so together the two lists cover every record with a set id exactly once.
        List<Map<String, Object>> fullTimeEducationList = Lists.newArrayList();
        // 全日制筛选出来
        educationalInfoList.forEach(map -> {
            Object edunatureId = map.get("edunature_id");
            if (null == edunatureId) {
                return;
            }
            if (0 == Long.parseLong(edunatureId.toString())) {
                return;
            }
            // 全日制
            if (1010 == Long.parseLong(edunatureId.toString())) {
                fullTimeEducationList.add(map);
            }
        });
        return fullTimeEducationList;
    }

    /**
     * @description 获取人员的毕业院校专业系信息（只获取非全日制）
     * @param educationalInfoList 教育经历列表
     * @return java.lang.String
     */
    public String commonGraduateInfo(List<Map<String, Object>> educationalInfoList) {
        // 1.筛选出非全日制的教育经历
        // 2.判断是否有非全日制教育信息
        // 3.取学历等级最高的教育经历
        // 4.取毕业院校、毕业专业
        List<Map<String, Object>> commonEducationList = Lists.newArrayList();
        // When the input list is null or empty, the empty list reaches getHighestEducationInfo,
        // which returns an empty map; schoolMajorInfo then gets only placeholders and returns "".
        if (!CollectionUtils.isEmpty(educationalInfoList)) {
            commonEducationList = getCommonEducationList(educationalInfoList);
            if (CollectionUtils.isEmpty(commonEducationList)) {
                return "";
            }
        }
        // Only records with a non-zero edunature_id other than 1010 are considered here, and the
        // best of them is chosen by getHighestEducationInfo.
        Map<String, Object> commonHighestEducationInfo = getHighestEducationInfo(commonEducationList);
        return schoolMajorInfo(commonHighestEducationInfo);
    }

    /**
     * @description 获取人员的学历信息（获取非全日制）
     * @param educationalInfoList 教育经历列表
     * @return java.lang.String
     */
    public String commonEducationInfo(List<Map<String, Object>> educationalInfoList) {
        // Same four steps as getEducationInfo, but over the records that getCommonEducationList
        // selects.
        if (CollectionUtils.isEmpty(educationalInfoList)) {
            return "";
        }
        // 1.筛选出非全日制的教育经历
        // 2.判断是否有非全日制教育信息
        // 3.取学历等级最高的教育经历
        // 4.取最高学历、最高学位名称
        List<Map<String, Object>> commonEducationList = getCommonEducationList(educationalInfoList);
        if (CollectionUtils.isEmpty(commonEducationList)) {
            return "";
        }
        Map<String, Object> highestEducationInfo = getHighestEducationInfo(commonEducationList);
        return highestEducation(highestEducationInfo);
    }

    /**
     * @description 获取全日制的毕业信息
     * @param educationalInfoList 教育经历列表
     * @return java.lang.String
     */
    public String fullTimeGraduateInfo(List<Map<String, Object>> educationalInfoList) {
        // 1.筛选出全日制的教育经历
        // 2.判断是否有全日制教育信息
        // 3.取学历等级最高的教育经历
        // 4.取毕业院校和毕业专业
        if (CollectionUtils.isEmpty(educationalInfoList)) {
            // Same steps as commonGraduateInfo, but over the records that getFullTimeEducationList
            // selects, and with an explicit "" for empty input.
            return "";
        }
        List<Map<String, Object>> fullTimeEducationList = getFullTimeEducationList(educationalInfoList);
        if (CollectionUtils.isEmpty(fullTimeEducationList)) {
            return "";
        }
        Map<String, Object> fullTimeHighestEducationInfo = getHighestEducationInfo(fullTimeEducationList);
        return schoolMajorInfo(fullTimeHighestEducationInfo);
    }

    /**
     * @description 毕业院校(毕业院校+所在院系+专业)
     * @param highestEducationInfo 最高学历信息
     * @return java.lang.String
     */
    public String schoolMajorInfo(Map<String, Object> highestEducationInfo) {
        // Builds school + department + major from one education record, using a bracketed
        // placeholder for each missing part. updateEducationEntryInfo also calls it with each raw
        // record.
        String defaultSchool = ResManager.loadKDString("【毕业院校】", "CadreResumeCommonService_1", "tdc-cadm-formplugin");
        String defaultCollegeDepartment = ResManager.loadKDString("【所在院系】", "CadreResumeCommonService_2", "tdc-cadm-formplugin");
        String defaultMajor = ResManager.loadKDString("【专业】", "CadreResumeCommonService_3", "tdc-cadm-formplugin");
        String school;
        // 毕业院校
        Object graduateSchoolIdObj = highestEducationInfo.get("graduateschool_id");
        // The school id is compared only when it arrives as a Long; any other type goes straight
        // to the "graduateschool" column.
        if (graduateSchoolIdObj instanceof Long) {
            Long graduateSchoolId = (Long) graduateSchoolIdObj;
            // 院校id为1386848073895945216，取学籍，否则取毕业院校
            if (1386848073895945216L == graduateSchoolId) {
                school = highestEducationInfo.get("schoolrecord") == null ? "" : highestEducationInfo.get("schoolrecord").toString();
            } else {
                school = highestEducationInfo.get("graduateschool") == null ? defaultSchool : highestEducationInfo.get("graduateschool").toString();
            }
        } else {
            school = highestEducationInfo.get("graduateschool") == null ? defaultSchool : highestEducationInfo.get("graduateschool").toString();
        }
        if (HRStringUtils.isBlank(school)) {
            school = defaultSchool;
        }
        // 所在院系
        String collegeDepartment = highestEducationInfo.get("collegedepartment") == null ?
                defaultCollegeDepartment : highestEducationInfo.get("collegedepartment").toString();
        if (HRStringUtils.isBlank(collegeDepartment)) {
            collegeDepartment = defaultCollegeDepartment;
        }
        // 专业
        String major = highestEducationInfo.get("major") == null ? defaultMajor : highestEducationInfo.get("major").toString();
        if (HRStringUtils.isBlank(major)) {
            major = defaultMajor;
        }
        // 第二专业
        Object secondMajor = highestEducationInfo.get("secondmajor");
        // A non-empty second major is appended to the major through the "{0}；{1}" resource
        // pattern, for example "Maths；Physics". Even a placeholder major then no longer equals the
        // placeholder, so the result is kept.
        if (secondMajor instanceof String && HRStringUtils.isNotEmpty(secondMajor.toString())) {
            major = ResManager.loadKDString("{0}；{1}", "CadreResumeCommonService_4", "tdc-cadm-formplugin",
                    major, highestEducationInfo.get("secondmajor"));
        }
        String result = school + collegeDepartment + major;
        // Returns "" only when school, department and major are all placeholders; any real part
        // keeps the placeholders of the others in the text.
        if (defaultSchool.equals(school) && defaultCollegeDepartment.equals(collegeDepartment) && defaultMajor.equals(major)) {
            result = "";
        }
        return result;
    }

    /**
     * @description 获取非全日制的教育列表
     * @param educationalInfoList 教育经历列表
     * @return List<Map<String,Object>>
     */
    private List<Map<String, Object>> getCommonEducationList(List<Map<String, Object>> educationalInfoList) {
        // Keeps records whose edunature_id is set, non-zero and not 1010, which is the complement
        // of getFullTimeEducationList among records with a set id.
        List<Map<String, Object>> notFullTimeEducationList = Lists.newArrayList();
        educationalInfoList.forEach(map -> {
            if (null == map.get("edunature_id")) {
                return;
            }
            if (0 == Long.parseLong(map.get("edunature_id").toString())) {
                return;
            }
            if (1010 != Long.parseLong(map.get("edunature_id").toString())) {
                notFullTimeEducationList.add(map);
            }
        });
        return notFullTimeEducationList;
    }

    /**
     * @description 学历(学历+学位)
     * @param highestEducationMap 最高学历信息
     * @return java.lang.String
     */
    private String highestEducation(Map<String, Object> highestEducationMap) {
        // Formats education followed by degree for one record. An empty map, as
        // getHighestEducationInfo returns for an empty list, yields "".
        String defaultEducation = ResManager.loadKDString("【学历】", "CadreResumeCommonService_5", "tdc-cadm-formplugin");
        String defaultDegree = ResManager.loadKDString("【学位】", "CadreResumeCommonService_6", "tdc-cadm-formplugin");
        // 最高学历
        String education = highestEducationMap.get("education") == null ?
                defaultEducation : highestEducationMap.get("education").toString();
        // 最高学位
        String degree = highestEducationMap.get("degree") == null ? defaultDegree : highestEducationMap.get("degree").toString();
        // This check runs before blank strings are replaced, so it matches only missing values; a
        // record holding two blank strings produces both placeholders in the text.
        if (defaultEducation.equals(education) && defaultDegree.equals(degree)) {
            return "";
        }
        if (HRStringUtils.isBlank(degree)) {
            degree = defaultDegree;
        }
        if (HRStringUtils.isBlank(education)) {
            education = defaultEducation;
        }
        return education + degree;
    }

    /**
     * @description 根据一组教育信息获取其中最高学历信息
     * @param educationList 教育经历
     * @return Map
     */
    private Map<String, Object> getHighestEducationInfo(List<Map<String, Object>> educationList) {
        // Picks one record: the first flagged "ishighestdegree" in order of graduation date,
        // newest first, or else the record with the latest graduation date.
        if (CollectionUtils.isEmpty(educationList)) {
            return Maps.newHashMap();
        }
        // 毕业日期为空取无限日
        educationList.forEach(map -> {
            Date endDate = parseDate(map, "gradutiondate");
            if (null == endDate) {
                endDate = HRDateTimeUtils.getSysMaxDate();
            }
            map.put("gradutiondate", endDate);
        });
        // 先按毕业时间倒序排
        List<Map<String, Object>> orderFullTimeEducationList = educationList.stream()
                .sorted(Comparator.comparing(map -> (Date) map.get("gradutiondate"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // 1.优先取最高学历
        // 2.没有学历最高，则取最新的一条
        List<Map<String, Object>> highestDegreeList = Lists.newArrayList();
        orderFullTimeEducationList.forEach(map -> {
            Object isHighestDegree = map.get("ishighestdegree");
            // The unboxing cast expects "ishighestdegree" to be present as a Boolean on every
            // record.
            if ((Boolean) isHighestDegree) {
                highestDegreeList.add(map);
            }
        });
        // With no flagged record, the first element of the sorted list, the latest graduation, is
        // the fallback.
        if (CollectionUtils.isEmpty(highestDegreeList) && !CollectionUtils.isEmpty(orderFullTimeEducationList)) {
            highestDegreeList.add(orderFullTimeEducationList.get(0));
        }
        if (CollectionUtils.isEmpty(highestDegreeList)) {
            return Maps.newHashMap();
        }
        return highestDegreeList.get(0);
    }

    /**
     * @description 获取员工身份证
     * @param employeeId employeeId
     * @return java.lang.String
     */
    public String getCredentialNumber(Long employeeId) {
        // Queries the "hrpi_percre" records of this one employee and keeps the "number" of the
        // first record whose "credentialstype_id" is 1010. It returns "-" when no such record
        // exists, which is the text shown in the label.
        Map<Long, List<Map<String, Object>>> perCreMap = getEmployeeAttachResult(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId)), "hrpi_percre");
        List<Map<String, Object>> perCre = getSingleEmployeeResult(employeeId, perCreMap);
        List<String> numberList = Lists.newArrayList();
        if (null != perCre) {
            perCre.forEach(map -> {
                long credentialsType = map.get("credentialstype_id") == null ?
                        0L : Long.parseLong(map.get("credentialstype_id").toString());
                if (1010 == credentialsType && null != map.get("number")) {
                    numberList.add(map.get("number").toString());
                }
            });
        }
        // getSingleEmployeeResult never returns null, so the result depends only on whether a
        // matching record with a number was found.
        return numberList.size() > 0 ? numberList.get(0) : "-";
    }

    /**
     * @description 获取专业技术职务(职称)
     * @param workTitleList workTitleList
     * @return java.lang.String
     */
    public String getWorkTitle(List<Map<String, Object>> workTitleList) {
        // Builds one line per title record in the form date + "经" + unit + "认定为" + name + level,
        // each part falling back to its bracketed placeholder, and joins the lines with ";\n".
        String getDate = ResManager.loadKDString("【授予时间】", "CadreResumeCommonService_14", "tdc-cadm-formplugin");
        String by = ResManager.loadKDString("经", "CadreResumeCommonService_15", "tdc-cadm-formplugin");
        String unit = ResManager.loadKDString("【评定单位】", "CadreResumeCommonService_16", "tdc-cadm-formplugin");
        String sure = ResManager.loadKDString("认定为", "CadreResumeCommonService_17", "tdc-cadm-formplugin");
        String name = ResManager.loadKDString("【职称名称】", "CadreResumeCommonService_18", "tdc-cadm-formplugin");
        String level = ResManager.loadKDString("【职称等级】", "CadreResumeCommonService_19", "tdc-cadm-formplugin");
        if (CollectionUtils.isEmpty(workTitleList)) {
            return "";
        }
        // Groups titles by "professional_id"; records without it are dropped, and a group whose id
        // parses to 0 is skipped below.
        Map<Object, List<Map<String, Object>>> professionalMap = workTitleList.stream()
                .filter(map -> map.get("professional_id") != null)
                .collect(Collectors.groupingBy(map -> map.get("professional_id")));
        List<String> resultList = Lists.newArrayList();
        professionalMap.forEach((professionalId, list) -> {
            if (Long.parseLong(professionalId.toString()) == 0) {
                return;
            }
            // Records whether the group holds both "ishigh" true and false values; a missing flag
            // counts as false.
            Set<Boolean> isHighSet = Sets.newHashSet();
            list.forEach(map -> {
                Boolean isHigh = (Boolean) map.get("ishigh");
                isHighSet.add(isHigh != null && isHigh);
            });
            // 存在重复，取最高的
            if (isHighSet.contains(true) && isHighSet.contains(false)) {
                // Only a group that mixes true and false is narrowed to its "ishigh" records; a
                // group that is all true or all false keeps every record, so duplicates without
                // the flag are all listed.
                list = list.stream().filter(map -> Boolean.TRUE.equals(map.get("ishigh"))).collect(Collectors.toList());
            }
            list.forEach(map -> {
                // parseDate truncates the award time to the day; a value that is neither a Date
                // nor a String gives null, and the date placeholder is used.
                Date date = parseDate(map, "awardtime");
                // 如果授予时间为空取“授予时间”
                String awardDate = map.get("awardtime") == null || date == null ? getDate :
                        HRDateTimeUtils.format(date, ResManager.loadKDString("yyyy年MM月", "CadreResumeCommonService_35", "tdc-cadm-formplugin"));
                // 评定单位为空取“评定单位”
                String awardUnit = map.get("unit") == null || HRStringUtils.isBlank(map.get("unit").toString()) ? unit : map.get("unit").toString();
                // 职称名称为空取“职称名称”
                String professionalName = map.get("professional_name") == null || HRStringUtils.isBlank(map.get("professional_name").toString()) ?
                        name : map.get("professional_name").toString();
                // 职称等级为空取“职称等级”
                String professionalLevel = map.get("prolevel_name") == null || HRStringUtils.isBlank(map.get("prolevel_name").toString()) ?
                        level : map.get("prolevel_name").toString();
                String result = awardDate + by + awardUnit + sure + professionalName + professionalLevel;
                // A record whose four parts are all placeholders adds no line; the fixed words "经"
                // and "认定为" alone do not count as content.
                if (getDate.equals(awardDate) && unit.equals(awardUnit) && name.equals(professionalName) && level.equals(professionalLevel)) {
                    return;
                }
                resultList.add(result);
            });
        });
        if (CollectionUtils.isEmpty(resultList)) {
            return "";
        }
        return String.join(";\n", resultList);
    }

    /**
     * @description 解析日期
     * @param map 主数据对象
     * @param key 字段
     * @return java.util.Date
     */
    private Date parseDate(Map<String, Object> map, String key) {
        // Returns the value as a Date cut to the day, or null when it is missing or of another
        // type. A Date is formatted to "yyyy-MM-dd" and parsed back, which drops the time; a
        // String must be in that same format.
        Date date = null;
        if (map.get(key) == null) {
            return date;
        }
        try {
            if (map.get(key) instanceof Date) {
                date = (Date) map.get(key);
                date = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else if (map.get(key) instanceof String) {
                date = HRDateTimeUtils.parseDate(map.get(key).toString(), "yyyy-MM-dd");
            }
        } catch (ParseException  e) {
            LOG.error("parse awardtime fail ", e);
            throw new KDBizException(e.getMessage());
        }
        return date;
    }

    /**
     * @description 获取语言/技能
     * @param languageSkillsList 语言
     * @param skillList 技能
     * @return java.lang.String
     */
    public String languageAndSkillInfo(List<Map<String, Object>> languageSkillsList, List<Map<String, Object>> skillList) {
        // Builds one line per language as language + grade and one per skill as name +
        // familiarity. Languages come before skills, lines with only placeholders are skipped, and
        // the lines are joined with ";\n".
        String languageType = ResManager.loadKDString("【语言种类】", "CadreResumeCommonService_20", "tdc-cadm-formplugin");
        String languageLevel = ResManager.loadKDString("【分数等级】", "CadreResumeCommonService_21", "tdc-cadm-formplugin");
        String skillName = ResManager.loadKDString("【技能名称】", "CadreResumeCommonService_22", "tdc-cadm-formplugin");
        String masterType = ResManager.loadKDString("【掌握程度】", "CadreResumeCommonService_23", "tdc-cadm-formplugin");
        List<String> resultList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(languageSkillsList)) {
            languageSkillsList.forEach(map -> {
                String language = map.get("language") == null || HRStringUtils.isBlank(map.get("language").toString()) ?
                        languageType : map.get("language").toString();
                String level = map.get("grade") == null || HRStringUtils.isBlank(map.get("grade").toString()) ?
                        languageLevel : map.get("grade").toString();
                if (languageType.equals(language) && languageLevel.equals(level)) {
                    return;
                }
                resultList.add(language + level);
            });
        }
        if (!CollectionUtils.isEmpty(skillList)) {
            skillList.forEach(map -> {
                String name = map.get("name") == null || HRStringUtils.isBlank(map.get("name").toString()) ?
                        skillName : map.get("name").toString();
                // The familiarity is shown from the raw "familiarityid" column through toString.
                String familiarity = map.get("familiarityid") == null || HRStringUtils.isBlank(map.get("familiarityid").toString()) ?
                        masterType : map.get("familiarityid").toString();
                if (skillName.equals(name) && masterType.equals(familiarity)) {
                    return;
                }
                resultList.add(name + familiarity);
            });
        }
        if (CollectionUtils.isEmpty(resultList)) {
            return "";
        }
        return String.join(";\n", resultList);
    }

    /**
     * @description 更新教育经历分录
     * @param educationalInfoList 教育信息
     * @param resume resume
     */
    public void updateEducationEntryInfo(List<Map<String, Object>> educationalInfoList, DynamicObject resume) {
        // Replaces the resume's "learnentryentity" with one row per education record. When the
        // list is empty it returns before touching the resume, so the existing entry stays as it
        // is.
        CadreResumeApplicationService cadreResumeApplicationService = new CadreResumeApplicationService();
        if (CollectionUtils.isEmpty(educationalInfoList)) {
            return;
        }
        // Takes the entry collection from CadreResumeApplicationService.newEducationEntry and
        // fills it with addNew before setting it back on the resume.
        DynamicObjectCollection dynamicObjectCollection = cadreResumeApplicationService.newEducationEntry(resume);
        educationalInfoList.forEach(map -> {
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            Date startDate = parseDate(map, "admissiondate");
            Date endDate = parseDate(map, "gradutiondate");
            // A missing graduation date is stored as the system maximum date, and the change text
            // is the localized "至今" value from getToNow; otherwise the change text is the date as
            // "yyyy-MM-dd".
            if (null == endDate) {
                // 取系统无限日
                endDate = HRDateTimeUtils.getSysMaxDate();
                dynamicObject.set("learnchangevalue", getToNow());
            } else {
                dynamicObject.set("learnchangevalue", HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
            }
            // The education record is passed to schoolMajorInfo as it is, so the department and
            // major text follows the same placeholder rules as the tip text.
            String desc = schoolMajorInfo(map);
            dynamicObject.set("admissiondate", startDate);
            dynamicObject.set("gradutiondate", endDate);
            dynamicObject.set("collegedeptmajor", desc);
        });
        resume.set("learnentryentity", dynamicObjectCollection);
    }

    /**
     * @description 更新工作经历
     * @param perWorkExpList 工作经历
     * @param empMap 任职经历
     * @param resume resume
     */
    public void updateWorkEntryInfo(List<Map<String, Object>> perWorkExpList, Map<Long, List<Map<String, Object>>> empMap, Long personId, DynamicObject resume) {
        // Rebuilds "workentryentity" from work experience rows followed by position rows, each
        // group ordered by start date. It returns early only when both sources are empty.
        CadreResumeApplicationService cadreResumeApplicationService = new CadreResumeApplicationService();
        if (CollectionUtils.isEmpty(perWorkExpList) && (empMap == null || empMap.size() == 0)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = cadreResumeApplicationService.newWorkEntry(resume);
        // 1.获取工作经历
        if (!CollectionUtils.isEmpty(perWorkExpList)) {
            // 按开始日期排序
            perWorkExpList = orderByStartDate(perWorkExpList);
            // 过滤单位名称，担任职务为空的记录
            perWorkExpList.forEach(map -> {
                Date endDate = getEndDate(map);
                String preWorkUnitName = getPreWorkUnitName(map);
                Object startDate = map.get("startdate");
                // A record with neither a unit text nor a start date gets no row.
                if (HRStringUtils.isBlank(preWorkUnitName) && startDate == null) {
                    return;
                }
                DynamicObject workRow = dynamicObjectCollection.addNew();
                String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                // 设置工作经历中 至今文本
                if (HRDateTimeUtils.getSysMaxDateStr().equals(formatEndDate)) {
                    workRow.set("workchangevalue", getToNow());
                } else {
                    workRow.set("workchangevalue", formatEndDate);
                }
                workRow.set("startdate", startDate);
                workRow.set("enddate", endDate);
                // 前雇主名称，拼接【担任职务】
                workRow.set("unitname", preWorkUnitName);
            });
        }
        // 获取任职经历
        if (empMap != null && empMap.size() > 0) {
            // Reads only this person's position records; orderByStartDate turns a missing list
            // into an empty one, so the loop below then does nothing.
            List<Map<String, Object>> maps = empMap.get(personId);
            // 按开始日期排序
            maps = orderByStartDate(maps);
            maps.forEach(map -> {
                Date endDate = getEndDate(map);
                Object startDate = map.get("startdate");
                // The unit text is company + position name from getCurrentWork, for example
                // "Company AManager".
                String currentWork = getCurrentWork(map);
                if (HRStringUtils.isBlank(currentWork) && null == startDate) {
                    return;
                }
                DynamicObject workRow = dynamicObjectCollection.addNew();
                String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                if (HRDateTimeUtils.getSysMaxDateStr().equals(formatEndDate)) {
                    workRow.set("workchangevalue", getToNow());
                } else {
                    workRow.set("workchangevalue", formatEndDate);
                }
                workRow.set("enddate", endDate);
                workRow.set("startdate", startDate);
                workRow.set("unitname", currentWork);
            });
        }
        resume.set("workentryentity", dynamicObjectCollection);
    }

    /**
     * @description 拼接右侧行政组织分录
     * @param resume resume
     * @param empPosMap 任职经历
     * @param personId 员工id
     */
    public void updateRightTable(DynamicObject resume, Map<Long, List<Map<String, Object>>> empPosMap, Long personId) {
        // Rebuilds both the "adminorgrightentity" entry and the "resumeadminorg" collection from
        // the "adminorg_id" of each position record of this person. Records without an id are
        // skipped, and both are cleared first so no earlier organisation remains.
        CadreResumeApplicationService cadreResumeApplicationService = new CadreResumeApplicationService();
        if (CollectionUtils.isEmpty(empPosMap)) {
            return;
        }
        // Always true after the early return above, so the body runs whenever empPosMap has
        // entries.
        if (!CollectionUtils.isEmpty(empPosMap)) {
            List<Map<String, Object>> maps = empPosMap.get(personId);
            if (CollectionUtils.isEmpty(maps)) {
                return;
            }
            DynamicObjectCollection adminOrgCollection = cadreResumeApplicationService.emptyEntry(resume, "adminorgrightentity");
            // Reads the existing collection from the resume and clears it in place, so the new ids
            // replace the old ones rather than being appended.
            DynamicObjectCollection resumeAdminOrgCollection = resume.getDynamicObjectCollection("resumeadminorg");
            if (!CollectionUtils.isEmpty(resumeAdminOrgCollection)) {
                resumeAdminOrgCollection.clear();
            }
            maps.forEach(map -> {
                Object adminOrgId = map.get("adminorg_id");
                if (null == adminOrgId) {
                    return;
                }
                DynamicObject dynamicObject = resumeAdminOrgCollection.addNew();
                // Each organisation id is written to the base data collection as "fbasedataid" and
                // to the entry as "empadminorg", keeping the two in step row by row.
                dynamicObject.set("fbasedataid", adminOrgId);
                DynamicObject row = adminOrgCollection.addNew();
                row.set("empadminorg", adminOrgId);
            });
            resume.set("adminorgrightentity", adminOrgCollection);
            resume.set("resumeadminorg", resumeAdminOrgCollection);
        }
    }

    /**
     * @description 获取结束时间
     * @param map map
     * @return java.util.Date
     */
    private Date getEndDate(Map<String, Object> map) {
        // 获取结束日期时间，如果结束日期为空，则为无限日
        Date endDate = parseDate(map, "enddate");
        // A missing or unparseable end date becomes the system maximum date, so open-ended records
        // sort and format like records ending on the maximum date.
        if (null == endDate) {
            endDate = HRDateTimeUtils.getSysMaxDate();
        }
        return endDate;
    }

    /**
     * @description 更新配偶
     * @param familyMemberList 配偶信息
     * @param resume resume
     */
    public void updateFamilyEntryInfo(List<Map<String, Object>> familyMemberList, DynamicObject resume) {
        // Writes every family member except those ifWife matches into "familyentryentity", and
        // copies the name of the first ifWife match into "sname". The early return leaves both
        // untouched when the list is empty.
        CadreResumeApplicationService cadreResumeApplicationService = new CadreResumeApplicationService();
        if (CollectionUtils.isEmpty(familyMemberList)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = cadreResumeApplicationService.newFamilyEntry(resume);
        List<Map<String, Object>> wifeList = Lists.newArrayList();
        familyMemberList.forEach(map -> {
            // Matched members are kept out of the entry rows and only feed "sname".
            if (ifWife(map)) {
                wifeList.add(map);
                return;
            }
            DynamicObject memberRow = dynamicObjectCollection.addNew();
            memberRow.set("familymembship", map.get("familymembship_id"));
            memberRow.set("familymembername", map.get("name"));
            memberRow.set("familybirthday", map.get("birthday"));
            memberRow.set("familypoliticalstatus", map.get("politicalstatus_id"));
            memberRow.set("familyworkunitposition", map.get("workunit"));
        });
        resume.set("familyentryentity", dynamicObjectCollection);
        // With no match, "sname" keeps whatever value it already had.
        if (CollectionUtils.isEmpty(wifeList)) {
            return;
        }
        Map<String, Object> wifeMap = wifeList.get(0);
        resume.set("sname", wifeMap.get("name"));
    }

    /**
     * @description 判断是否是妻子
     * @param map 家庭成员
     * @return boolean
     */
    public boolean ifWife(Map<String, Object> map) {
        // Parses "familymembship_id" and compares it with 1010; the record is expected to carry
        // that column.
        return Long.parseLong(map.get("familymembship_id").toString()) == 1010;
    }

    /**
     * @description 按开始时间排序
     * @param maps 数据列表
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public List<Map<String, Object>> orderByStartDate(List<Map<String, Object>> maps) {
        // Returns a new list sorted ascending by "startdate", with a missing start date treated as
        // the system maximum date so those records come last. Null or empty input gives a new
        // empty list.
        if (CollectionUtils.isEmpty(maps)) {
            return Lists.newArrayList();
        }
        maps = maps.stream().sorted(Comparator.comparing(map -> map.get("startdate") == null ?
                HRDateTimeUtils.getSysMaxDate() : (Date) map.get("startdate"))).collect(Collectors.toList());
        return maps;
    }

    /**
     * @description 获取任职经历
     * @param map map
     * @return java.lang.String
     */
    public String getCurrentWork(Map<String, Object> map) {
        // Returns company + position name, using the company placeholder when the company is
        // missing. It returns "" only when the company is missing and no position or job exists,
        // so a position without a company keeps the placeholder.
        String companyStr = ResManager.loadKDString("【公司】", "CadreResumeCommonService_24", "tdc-cadm-formplugin");
        String positionName = getPositionName(map);
        String company = map.get("company") == null ? companyStr : map.get("company").toString();
        if (companyStr.equals(company) && "".equals(positionName)) {
            return "";
        }
        return company + positionName;
    }

    /**
     * @description 前雇主名称，拼接【担任职务】
     * @param workMap 工作经历
     * @return java.lang.String
     */
    public String getPreWorkUnitName(Map<String, Object> workMap) {
        // Returns unit name + duty with bracketed placeholders, or "" only when both are missing.
        // An empty-string value is used as it stands rather than replaced.
        String preUnitName = ResManager.loadKDString("【前雇主名称】", "CadreResumeCommonService_25", "tdc-cadm-formplugin");
        String prePosition = ResManager.loadKDString("【担任职务】", "CadreResumeCommonService_26", "tdc-cadm-formplugin");
        String unitName = workMap.get("unitname") == null ? preUnitName : workMap.get("unitname").toString();
        String duty = workMap.get("duty") == null ? prePosition : workMap.get("duty").toString();
        if (preUnitName.equals(unitName) && prePosition.equals(duty)) {
            return "";
        }
        return unitName + duty;
    }

    /**
     * @description 人员档案当前值提示
     * @param targetKey targetKey
     * @param view view
     * @param employeeId employeeId
     */
    public void getNewData(String targetKey, IFormView view, long employeeId) {
        // Every branch passes the same "人员档案当前值：" prefix, and the helpers set the label text to
        // prefix + value. Unknown keys leave the label and the cache unchanged.
        String before = ResManager.loadKDString("人员档案当前值：", "CadreResumeCommonService_33", "tdc-cadm-formplugin");
        // The label is looked up by the fixed key "newdata", so the calling form has to contain a
        // Label with that key.
        Label label = view.getControl("newdata");
        IPageCache pageCache = view.getPageCache();
        switch (targetKey) {
            case "formername":
            case "birthday":
            case "folk":
            case "marriagestatus":
            case "healthstatus":
                // 人员基本信息
                getPersonInfo(targetKey, employeeId, label, pageCache, before);
                break;
            case "workunit":
            case "position":
            case "workunitposition":
                // 现工作单位、现担任职务、工作单位及职务
                setCurrentWorkExperience(targetKey, employeeId, label, pageCache, before);
                break;
            case "firstworktimeunit":
                // 第一次参加工作时间单位
                setFirstWorkExperience(employeeId, label, pageCache, before);
                break;
            case "ftdegree":
            case "ftcollegedeptmajor":
            case "inservicedegree":
            case "iscollegedeptmajor":
                // 全日制教育最高学历（学位），全日制教育毕业院校、院系、专业，在职教育最高学历（学位），在职教育毕业院校、院系、专业
                setEducationInfo(targetKey, employeeId, label, pageCache, before);
                break;
            case "idnumber":
                // 身份证号
                setIdNumber(employeeId, label, pageCache, before);
                break;
            case "dutytitle":
                // 专业技术职务（职称）
                setDutyTitle(employeeId, label, pageCache, before);
                break;
            case "religion":
            case "nativeplace":
            case "birthplace":
                // 宗教信仰、籍贯、出生地
                setReligion(employeeId, targetKey, label, pageCache, before);
                break;
            case "langskill":
                // 语言/技能
                setSkill(employeeId, label, pageCache, before);
                break;
            case "sname":
                // 配偶姓名
                setWifeName(employeeId, label, pageCache, before);
                break;
            default:
                break;
        }
    }

    /**
     * @description 显示新增弹框页面
     * @param view view
     * @param targetFormId 页面
     * @param needShowEntryEntityName 需要展示的分录名称
     * @param operateKey 操作key
     * @param formPlugin plugin
     */
    public void showNewDataEntry(IFormView view, String targetFormId, String needShowEntryEntityName, String operateKey, IFormPlugin formPlugin) {
        // Opens targetFormId as a modal child form and hands it the employee id and a
        // Base64-serialized copy of the named entry. createOriginalEntry reads that copy back on
        // the child side, and the close callback carries operateKey back to formPlugin.
        IDataModel model = view.getModel();
        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection(needShowEntryEntityName);
        // The model's "employee" value is cast to DynamicObject, so an employee has to be selected
        // before the form is opened.
        long personId = ((DynamicObject) model.getValue("employee")).getLong("id");
        Map<String, Object> customParam = Maps.newHashMap();
        customParam.put("personId", personId);
        customParam.put("entryentity", SerializationUtils.serializeToBase64(dynamicObjectCollection));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId(targetFormId);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, operateKey));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * @description 弹出form页面
     * @param targetFormId targetFormId
     * @return kd.bos.form.FormShowParameter
     */
    public FormShowParameter showForm(String targetFormId) {
        // Returns a parameter object with only the form id and the modal style set; the caller
        // adds custom parameters and opens it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(targetFormId);
        // 默认modal模式打开
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    /**
     * @description 生成原始值分录
     * @param view view
     * @param formShowParameter formShowParameter
     * @param originalFields originalFields
     */
    public void createOriginalEntry(IFormView view, FormShowParameter formShowParameter, List<String> originalFields) {
        // Rebuilds the child form's "entryentity" from the collection that showNewDataEntry
        // serialized into the custom parameters, copying originalFields in order and skipping rows
        // that autoDeleteEmptyRow reports as empty.
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (null == customParams || customParams.size() == 0) {
            return;
        }
        if (null == customParams.get("entryentity")) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) SerializationUtils.
                deSerializeFromBase64(customParams.get("entryentity").toString());
        TableValueSetter vs = beginCreateEntry(model, originalFields, "entryentity");
        dynamicObjectCollection.forEach(dynamicObject -> {
            int seq = dynamicObject.getInt("seq");
            // The row is located by its "seq" minus one, with 0 as the lowest index, so seq 3
            // reads index 2 of the same collection.
            int index = Math.max(seq - 1, 0);
            // autoDeleteEmptyRow returns true for a row that has content, so only empty rows are
            // skipped.
            if (!autoDeleteEmptyRow(index, dynamicObjectCollection)) {
                return;
            }
            List<Object> rowValues = Lists.newArrayList();
            originalFields.forEach(field -> {
                // These two fields hold base data, so the id is read through ".id" and the row
                // stores the id rather than the object.
                if ("familymembship".equals(field)) {
                    rowValues.add(dynamicObject.get(field + ".id"));
                } else if ("familypoliticalstatus".equals(field)) {
                    rowValues.add(dynamicObject.get(field + ".id"));
                } else {
                    rowValues.add(dynamicObject.get(field));
                }
            });
            vs.addRow(rowValues.toArray());
        });
        // endCreateEntry must follow the beginCreateEntry call above; updateView then refreshes
        // the grid with the new rows.
        endCreateEntry(model, "entryentity", vs);
        view.updateView("entryentity");
    }

    /**
     * @description
     * 干部履历的无限日为2199，人员档案的无限日为2999，将2199转换为2999
     * @param date 入参日期
     * @return java.util.Date
     */
    public Date updateDate(Date date) {
        // Only year 2199 is changed: adding 800 years turns 2199-12-31 into 2999-12-31 with the
        // same month and day. Any other year, and null, is returned unchanged.
        if (null == date) {
            return null;
        }
        int year = HRDateTimeUtils.getYear(date);
        // 2199转换为无限日2999
        if (year == 2199) {
            return HRDateTimeUtils.addYear(date, 800);
        }
        return date;
    }

    /**
     * @description 根据结束时间判断是否显示无限日
     * @param view view
     * @param entryName entryName
     * @param endDateField endDateField
     * @param endDateShowField 结束日期展示字段
     * @param selectKey selectKey
     */
    public void showOrHideEndDate(IFormView view, String entryName, String endDateField, String endDateShowField, String selectKey) {
        // For each row, an end date in year 2999 or 2199 ticks selectKey, clears the display field
        // and disables it for that row. Any other date, including null, is copied to the display
        // field and the tick is removed.
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(entryName);
        if (CollectionUtils.isEmpty(entityEntity)) {
            return;
        }
        entityEntity.forEach(dynamicObject -> {
            int seq = dynamicObject.getInt("seq");
            Date endDate = dynamicObject.getDate(endDateField);
            // The row index comes from "seq" minus one, with 0 as the lowest index, matching the
            // row numbering used by setValue.
            int index = Math.max(seq - 1, 0);
            if (null != endDate && (HRDateTimeUtils.format(endDate, "yyyy").equals("2999") || HRDateTimeUtils.format(endDate, "yyyy").equals("2199"))) {
                model.setValue(selectKey, Boolean.TRUE, index);
                model.setValue(endDateShowField, null, index);
                view.setEnable(Boolean.FALSE, index, endDateShowField);
            } else {
                model.setValue(endDateShowField, endDate, index);
                model.setValue(selectKey, Boolean.FALSE, index);
            }
        });
        view.updateView(entryName);
    }

    /**
     * @description 结束新增分录
     * @param model model
     * @param entryName entryName
     * @param vs vs
     */
    public void endCreateEntry(AbstractFormDataModel model, String entryName, TableValueSetter vs) {
        // Must follow beginCreateEntry: the rows collected in vs are created in one batch, and
        // endInit closes the init block that beginCreateEntry opened.
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
    }

    /**
     * @description 开始新增分录
     * @param model model
     * @param fields fields
     * @param entryName entryName
     * @return kd.bos.entity.datamodel.TableValueSetter
     */
    public TableValueSetter beginCreateEntry(AbstractFormDataModel model, List<String> fields, String entryName) {
        // Clears the entry, opens the model's init block and returns a setter whose column order
        // is the given field order; each addRow must supply values in that same order.
        model.deleteEntryData(entryName);
        model.beginInit();
        return new TableValueSetter(fields.toArray(new String[0]));
    }

    /**
     * @description 新增分录覆盖提示
     * @param view view
     * @param args args
     * @param cover cover
     * @param formPlugin formPlugin
     */
    public void entryCoverDoBefore(IFormView view, BeforeDoOperationEventArgs args, String cover, IFormPlugin formPlugin) {
        // Only the operation whose key equals cover shows the overwrite confirmation, and the
        // operation key doubles as the callback id that coverCallBack checks.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (cover.equals(operateKey)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, formPlugin);
            view.showConfirm(ResManager.loadKDString("操作成功后，当前数据将被覆盖且不可撤回，确认继续？", "CadreResumeCommonService_27", "tdc-cadm-formplugin"),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * @description 分录覆盖提示回调
     * @param view view
     * @param messageBoxClosedEvent messageBoxClosedEvent
     * @param cover cover
     */
    public void coverCallBack(IFormView view, MessageBoxClosedEvent messageBoxClosedEvent, String cover) {
        // Acts only on the confirmation opened by entryCoverDoBefore with the same key and only
        // when the user answered Yes. It then returns the "entryentitynew" rows to the parent view
        // and closes this form.
        IDataModel model = view.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (cover.equals(callBackId) && YES.equals(messageBoxClosedEvent.getResultValue())) {
            String newEntryName = "entryentitynew";
            // 获取新值分录列表
            DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection(newEntryName);
            view.returnDataToParent(dynamicObjectCollection);
            view.close();
        }
    }

    /**
     * @description 分录覆盖
     * @param view view
     * @param dynamicObjectCollection dynamicObjectCollection
     * @param fields fields
     * @param entryName entryName
     */
    public void coverUpdateEntry(IFormView view, DynamicObjectCollection dynamicObjectCollection, List<String> fields, String entryName) {
        // Replaces the entry with one row per object of the collection, reading each field from
        // its "new" counterpart through setEntryValue. An empty or null collection deletes the
        // entry data and returns without refreshing the view.
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        if (null == dynamicObjectCollection || dynamicObjectCollection.size() == 0) {
            model.deleteEntryData(entryName);
            return;
        }
        TableValueSetter vs = beginCreateEntry(model, fields, entryName);
        // Fields in this list are read as Date from their "new" column; the others follow the
        // special cases in setEntryValue.
        List<String> dateFieldList = Lists.newArrayList("admissiondate", "gradutiondate", "startdate", "enddate", "familybirthday");
        dynamicObjectCollection.forEach(dynamicObject -> {
            List<Object> result = Lists.newArrayList();
            fields.forEach(field -> setEntryValue(field, dynamicObject, result, dateFieldList));
            vs.addRow(result.toArray());
        });
        endCreateEntry(model, entryName, vs);
        view.updateView(entryName);
    }

    /**
     * @description 设置分录值
     * @param field field
     * @param newRow newRow
     * @param result result
     * @param dateFieldList dateFieldList
     */
    private void setEntryValue(String field, DynamicObject newRow, List<Object> result, List<String> dateFieldList) {
        // Adds the value for one target field to the row, read from the same name with a "new"
        // suffix. The branch chosen depends on the field name, and the value order must match the
        // field order given to beginCreateEntry.
        if ("familymembship".equals(field)) {
            result.add(newRow.getLong(field + "new.id"));
        } else if ("collegedeptmajor".equals(field) || "unitname".equals(field) || "familymembername".equals(field)) {
            // 多语言字段
            LocaleString localeString = new LocaleString();
            // The text is stored as a LocaleString under the current request language only, so
            // other languages in that field receive no value.
            String name = RequestContext.get().getLang().name();
            Lang from = Lang.from(name);
            String value = newRow.getString(field + "new");
            localeString.setItem(from.toString(), value);
            result.add(localeString);
        } else if (dateFieldList.contains(field)) {
            result.add(newRow.getDate(field + "new"));
        } else if ("learnchangevalue".equals(field)) {
            // 学历变动
            String graduateDate = HRDateTimeUtils.format(newRow.getDate("gradutiondatenew"), "yyyy-MM-dd");
            if (HRDateTimeUtils.getSysMaxDateStr().equals(graduateDate)) {
                result.add(getToNow());
            } else {
                result.add(graduateDate);
            }
        } else if ("workchangevalue".equals(field)) {
            // 工作履历变动
            String endDate = HRDateTimeUtils.format(newRow.getDate("enddatenew"), "yyyy-MM-dd");
            if (HRDateTimeUtils.getSysMaxDateStr().equals(endDate)) {
                result.add(getToNow());
            } else {
                result.add(endDate);
            }
        } else {
            result.add(newRow.get(field + "new"));
        }
    }

    /**
     * @description 分录可以跳转行
     * @param anchorMap anchorMap
     * @param view view
     * @param anchorControlName 控件key
     */
    public void setAnchorItems(Map<String, String> anchorMap, IFormView view, String anchorControlName) {
        // Builds one anchor item per map entry, with the key as target and the value as caption,
        // in the map's iteration order.
        List<AnchorItems> list = Lists.newArrayList();
        anchorMap.forEach((target, caption) -> {
            AnchorItems anchorItems = new AnchorItems();
            anchorItems.setTarget(target);
            anchorItems.setCaption(caption);
            list.add(anchorItems);
        });
        AnchorControl anchorCtl = view.getControl(anchorControlName);
        anchorCtl.setHighlight(true);
        anchorCtl.addItems(list);
    }

    /**
     * @description 根据父页面状态控制按钮
     * @param currentView 子窗口
     * @param visibleBtn visibleBtn
     */
    public void parentViewStatusVisible(IFormView currentView, String visibleBtn) {
        // Follows the parent view's status: VIEW hides the button, ADDNEW and EDIT show it, and
        // any other status leaves the visibility unchanged.
        FormShowParameter formShowParameter = currentView.getParentView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW.getValue() == status.getValue()) {
            currentView.setVisible(Boolean.FALSE, visibleBtn);
        } else if (OperationStatus.ADDNEW.getValue() == status.getValue() || OperationStatus.EDIT.getValue() == status.getValue()) {
            currentView.setVisible(Boolean.TRUE, visibleBtn);
        }
    }

    /**
     * @description 当前用户是否有权限修改
     * @param view view
     * @return boolean
     */
    public boolean windowUpdatePer(IFormView view) {
        // Checks the update permission item for the current user under the app id from the view's
        // show parameter, showing an error notification when it is denied.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getCheckRightAppId();
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume", UPDATE_LIMIT);
        if (!hasPerm) {
            view.showErrorNotification(ResManager.loadKDString("你没有修改干部履历的权限，请联系管理员。", "CadreResumeCommonService_36", "tdc-cadm-formplugin"));
        }
        return hasPerm;
    }

    /**
     * @description 当前用户是否有权限打印
     * @param view view
     * @return boolean
     */
    public boolean windowPrintPer(IFormView view) {
        // Same check as windowUpdatePer but with the print permission item and the print message.
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getCheckRightAppId();
        boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, "cadm_resume", PRINT_LIMIT);
        if (!hasPerm) {
            view.showErrorNotification(ResManager.loadKDString("你没有打印干部履历的权限，请联系管理员。", "CadreResumeCommonService_37", "tdc-cadm-formplugin"));
        }
        return hasPerm;
    }

    /**
     * @description 获取语言/技能
     * @param employeeId employeeId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setSkill(long employeeId, Label label, IPageCache pageCache, String before) {
        // Loads the "hrpi_perlgability" and "hrpi_rsmproskl" records of the employee with one
        // filter and formats them through languageAndSkillInfo, showing "-" when nothing remains.
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId));
        // 员工语言信息
        Map<Long, List<Map<String, Object>>> languageSkillsMap = getEmployeeAttachResult(null,
                employeeFilter, "hrpi_perlgability");
        // 员工主观技能
        Map<Long, List<Map<String, Object>>> skillMap = getEmployeeAttachResult(null,
                employeeFilter, "hrpi_rsmproskl");
        List<Map<String, Object>> languageSkillsList = getSingleEmployeeResult(employeeId, languageSkillsMap);
        List<Map<String, Object>> skillList = getSingleEmployeeResult(employeeId, skillMap);
        String newData = languageAndSkillInfo(languageSkillsList, skillList);
        if (HRStringUtils.isBlank(newData)) {
            newData = "-";
        }
        pageCache.put(TIPS_NEW_DATA_KEY, newData);
        label.setText(before + newData);
    }

    /**
     * @description 获取配偶姓名
     * @param employeeId employeeId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setWifeName(long employeeId, Label label, IPageCache pageCache, String before) {
        // Both "-" branches below return without writing the page cache, so the cached value from
        // an earlier tip stays in place.
        Map<Long, List<Map<String, Object>>> familyMemberMap = getEmployeeAttachResult(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId)), "hrpi_familymemb");
        List<Map<String, Object>> familyMemberList = getSingleEmployeeResult(employeeId, familyMemberMap);
        String defaultName = "-";
        if (CollectionUtils.isEmpty(familyMemberList)) {
            label.setText(before + defaultName);
            return;
        }
        // Uses the same 1010 test as ifWife, and the first matching member's name is the value
        // shown.
        List<Map<String, Object>> wifeList = familyMemberList.stream().filter(map -> Long.parseLong(map.get("familymembship_id").toString()) == 1010L).collect(Collectors.toList());
        // 不存在取-
        if (CollectionUtils.isEmpty(wifeList)) {
            label.setText(before + defaultName);
            return;
        }
        Object newData = wifeList.get(0).get("name") == null ? defaultName : wifeList.get(0).get("name");
        pageCache.put(TIPS_NEW_DATA_KEY, newData.toString());
        label.setText(before + newData);
    }

    /**
     * @description 宗教信仰、籍贯、出生地
     * @param employeeId employeeId
     * @param targetKey targetKey
     * @param label label
     */
    private void setReligion(long employeeId, String targetKey, Label label, IPageCache pageCache, String before) {
        // Reads the targetKey column, "religion", "nativeplace" or "birthplace", from the first
        // "hrpi_perregion" record of the employee.
        String defaultResult = "-";
        Map<Long, List<Map<String, Object>>> personRegionInfoMap = getEmployeeAttachResult(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId)), "hrpi_perregion");
        List<Map<String, Object>> personRegionInfoList = getSingleEmployeeResult(employeeId, personRegionInfoMap);
        String result;
        if (CollectionUtils.isEmpty(personRegionInfoList)) {
            result = defaultResult;
        } else {
            Map<String, Object> perRegion = personRegionInfoList.get(0);
            if (null == perRegion.get(targetKey) || HRStringUtils.isBlank(perRegion.get(targetKey).toString())) {
                result = defaultResult;
            } else {
                String localeValue;
                // Multilingual values are shown in the current locale through getLocaleValue;
                // other values use toString, and a blank result becomes "-".
                if (perRegion.get(targetKey) instanceof OrmLocaleValue) {
                    localeValue = ((OrmLocaleValue) perRegion.get(targetKey)).getLocaleValue();
                } else {
                    localeValue = perRegion.get(targetKey).toString();
                }
                result = HRStringUtils.isBlank(localeValue) ? "-" : localeValue;
            }
        }
        pageCache.put(TIPS_NEW_DATA_KEY, result);
        label.setText(before + result);
    }

    /**
     * @description 获取专业技术职务（职称）
     * @param employeeId employeeId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setDutyTitle(long employeeId, Label label, IPageCache pageCache, String before) {
        // Shows the getWorkTitle text for the employee's "hrpi_perprotitle" records, or "-" when
        // that text is blank.
        Map<Long, List<Map<String, Object>>> workTitleMap = getEmployeeAttachResult(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId)), "hrpi_perprotitle");
        List<Map<String, Object>> workTitleList = getSingleEmployeeResult(employeeId, workTitleMap);
        String newData = getWorkTitle(workTitleList);
        if (HRStringUtils.isBlank(newData)) {
            newData = "-";
        }
        pageCache.put(TIPS_NEW_DATA_KEY, newData);
        label.setText(before + newData);
    }

    /**
     * @description 获取身份证号码
     * @param personId personId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setIdNumber(long personId, Label label, IPageCache pageCache, String before) {
        // getCredentialNumber already returns "-" when no matching credential exists, so no blank
        // check is needed here.
        String credentialNumber = getCredentialNumber(personId);
        pageCache.put(TIPS_NEW_DATA_KEY, credentialNumber);
        label.setText(before + credentialNumber);
    }

    /**
     * @description 获取人员的教育信息
     * @param targetKey targetKey
     * @param employeeId employeeId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setEducationInfo(String targetKey, long employeeId, Label label, IPageCache pageCache, String before) {
        // Loads the employee's "hrpi_pereduexp" records and picks the formatter by target key; any
        // key other than the first three is treated as "iscollegedeptmajor".
        Map<Long, List<Map<String, Object>>> educationalInfoMap = getEmployeeAttachResult(null,
                ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId)), "hrpi_pereduexp");
        List<Map<String, Object>> educationalInfoList = getSingleEmployeeResult(employeeId, educationalInfoMap);
        String newData;
        if ("ftdegree".equals(targetKey)) {
            // 全日制教育最高学历（学位）
            newData = getEducationInfo(educationalInfoList);
        } else if ("ftcollegedeptmajor".equals(targetKey)) {
            // 全日制教育毕业院校、院系、专业
            newData = fullTimeGraduateInfo(educationalInfoList);
        } else if ("inservicedegree".equals(targetKey)) {
            // 在职教育最高学历（学位）
            newData = commonEducationInfo(educationalInfoList);
        } else {
            // 在职教育毕业院校、院系、专业
            newData = commonGraduateInfo(educationalInfoList);
        }
        if (HRStringUtils.isBlank(newData)) {
            newData = "-";
        }
        pageCache.put(TIPS_NEW_DATA_KEY, newData);
        label.setText(before + newData);
    }

    /**
     * @description 设置第一次参加工作时间
     * @param employeeId employeeId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setFirstWorkExperience(long employeeId, Label label, IPageCache pageCache, String before) {
        // Shown text comes from the earliest "hrpi_preworkexp" record, or from the earliest
        // position record when the employee has no work experience, matching how getFirstPos
        // chooses its source.
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(Collections.singletonList(employeeId));
        // 获取工作经历信息
        Map<Long, List<Map<String, Object>>> perWorkExpMap = getEmployeeAttachResult(null,
                employeeFilter, "hrpi_preworkexp");
        List<Map<String, Object>> perWorkExpList = getSingleEmployeeResult(employeeId, perWorkExpMap);
        String firstPos;
        if (CollectionUtils.isEmpty(perWorkExpList)) {
            // 获取任职经历信息
            List<Map<String, Object>> empPosList = ExternalDataService.getEmployeeEmpPosOrgRel(null, employeeFilter, null);
            Map<Long, List<Map<String, Object>>> empMap = new HashMap<>();
            empMap.put(employeeId, empPosList);
            firstPos = getFirstPos(empMap, null, employeeId);
        } else {
            firstPos = getFirstPos(null, perWorkExpList, employeeId);
        }
        if (HRStringUtils.isBlank(firstPos)) {
            firstPos = "-";
        }
        pageCache.put(TIPS_NEW_DATA_KEY, firstPos);
        label.setText(before + firstPos);
    }

    /**
     * @description 设置现工作单位、现担任职务、工作单位及职务
     * @param targetKey targetKey
     * @param personId personId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void setCurrentWorkExperience(String targetKey, long personId, Label label, IPageCache pageCache, String before) {
        // Fetches the records through getPrimaryEmpPosOrgRel and wraps them in a single-entry map
        // so the shared builders can be reused. The workunit and position keys then still go
        // through getMainPos's own primary filter.
        Map<Long, List<Map<String, Object>>> empMap = Maps.newHashMap();
        QFilter employeeFilter = ExternalDataService.getEmployeeFilter(Collections.singletonList(personId));
        List<Map<String, Object>> empPosList = ExternalDataService.getPrimaryEmpPosOrgRel(null, employeeFilter, null);
        empMap.put(personId, empPosList);
        String newData;
        if ("workunitposition".equals(targetKey)) {
            // 工作单位及职务
            newData = appendWorkUnitAndPosition(empMap, personId);
        } else if ("position".equals(targetKey)) {
            // 现担任职务
            newData = getMainPosition(empMap, personId);
        } else {
            // 现工作单位
            newData = getMainCompany(empMap, personId);
        }
        if (HRStringUtils.isBlank(newData)) {
            newData = "-";
        }
        pageCache.put(TIPS_NEW_DATA_KEY, newData);
        label.setText(before + newData);
    }

    /**
     * @description 人员基本信息
     * @param targetKey targetKey
     * @param personId personId
     * @param label label
     * @param pageCache pageCache
     * @param before before
     */
    private void getPersonInfo(String targetKey, long personId, Label label, IPageCache pageCache, String before) {
        // Reads the employee info record and shows the column FIELD_MAPPING gives for targetKey.
        // It returns without touching the label or the cache when no record or no mapping exists.
        Map<Long, List<Map<String, Object>>> employeeResult = getEmployeeResult(null,
                Collections.singletonList(personId));
        List<Map<String, Object>> singleEmployeeResult = getSingleEmployeeResult(personId, employeeResult);
        if (CollectionUtils.isEmpty(singleEmployeeResult)) {
            return;
        }
        Map<String, Object> personInfo = singleEmployeeResult.get(0);
        String field = FIELD_MAPPING.get(targetKey);
        if (HRStringUtils.isBlank(field)) {
            return;
        }
        String defaultValue = "-";
        String newData;
        if (field.contains("_id")) {
            // For base data fields the id is cached under "tips_basedataid" as text, 0 when
            // missing, and the display column before the underscore is shown. The cast expects the
            // id to arrive as a Long.
            long baseDataId = personInfo.get(field) == null ? 0L : (long) personInfo.get(field);
            newData = personInfo.get(field.split("_")[0]) == null ? defaultValue : personInfo.get(field.split("_")[0]).toString();
            pageCache.put("tips_basedataid", String.valueOf(baseDataId));
            label.setText(before + newData);
        } else if (field.equals("birthday")) {
            // 生日需要跳转日期格式
            Date date = (Date) personInfo.get(field);
            if (null != date) {
                newData = HRDateTimeUtils.format(date, ResManager.loadKDString("yyyy年MM月dd日", "CadreResumeCommonService_34", "tdc-cadm-formplugin"));
                pageCache.put("tips_date", newData);
            } else {
                newData = defaultValue;
            }
            label.setText(before + newData);
        } else {
            newData = personInfo.get(field) == null ? defaultValue : personInfo.get(field).toString();
            label.setText(before + newData);
        }
        pageCache.put(TIPS_NEW_DATA_KEY, newData);
    }

    /**
     * @description: 开始时间最小为第一次工作经历
     * @param posList posList
     * @param companyField companyField
     * @return: java.lang.String
     */
    private String fistPosName(List<Map<String, Object>> posList, String companyField) {
        // 在，参加工作，【工作单位】，【参加工作日期】
        String in = ResManager.loadKDString("在", "CadreResumeCommonService_28", "tdc-cadm-formplugin");
        // Produces date + "在" + unit + "参加工作" from the record with the earliest start date, for
        // example "2010年07月在X参加工作" with the default pattern. It returns "" when no record has a
        // start date.
        String work = ResManager.loadKDString("参加工作", "CadreResumeCommonService_29", "tdc-cadm-formplugin");
        String workUnit = ResManager.loadKDString("【工作单位】", "CadreResumeCommonService_30", "tdc-cadm-formplugin");
        String startDate = ResManager.loadKDString("【参加工作日期】", "CadreResumeCommonService_31", "tdc-cadm-formplugin");
        if (CollectionUtils.isEmpty(posList)) {
            return "";
        }
        // String start dates are parsed in place in the caller's maps. A string that fails to
        // parse is logged and set to null, so that record is left out of the earliest-date search.
        posList.forEach(map -> {
            if (map.get("startdate") instanceof String) {
                try {
                    map.put("startdate", HRDateTimeUtils.parseDate(map.get("startdate").toString(), "yyyy-MM-dd"));
                } catch (ParseException e) {
                    LOG.info("fistPosName#parse date error by {}", map.get("startdate")) ;
                    LOG.error("fistPosName#parse date error by", e);
                    map.put("startdate", null);
                }
            }
        });
        // Records without a start date are ignored when looking for the earliest one, which keeps
        // the comparator from meeting a null.
        Optional<Map<String, Object>> optional = posList.stream().filter(map -> map.get("startdate") != null)
                .min(Comparator.comparing(map -> (Date) map.get("startdate")));
        boolean present = optional.isPresent();
        String date = startDate;
        String company = workUnit;
        if (present) {
            Map<String, Object> firstEmpPosMap = optional.get();
            // 开始日期
            date = firstEmpPosMap.get("startdate") == null ? startDate : HRDateTimeUtils.format((Date) firstEmpPosMap.get("startdate"), ResManager.loadKDString("yyyy年MM月", "CadreResumeCommonService_35", "tdc-cadm-formplugin"));
            // 第一次工作经历工作单位
            company = firstEmpPosMap.get(companyField) == null ? workUnit : firstEmpPosMap.get(companyField).toString();
        }
        // Returns "" only when both the date and the unit are placeholders, which happens when no
        // record had a start date.
        if (workUnit.equals(company) && startDate.equals(date)) {
            return "";
        }
        return date + in + company + work;
    }

    /**
     * @description 任岗名称默认值
     * @return java.lang.String
     */
    private String defaultPositionName() {
        // Placeholder used by appendWorkUnitAndPosition for a record without a position or job,
        // and compared there to drop placeholder-only companies.
        return ResManager.loadKDString("【任岗名称】", "CadreResumeCommonService_32", "tdc-cadm-formplugin");
    }

    /**
     * @description 获取主任时长
     * @param postList 任职经历列表
     * @return java.math.BigDecimal
     */
    public BigDecimal setMainPostServiceLen(List<Map<String, Object>> postList) {
        // Builds one period per position record and hands them to DateUtil.getTimePeriodsUnion,
        // whose result DateUtil.getTotalYear turns into the returned BigDecimal; an empty list
        // gives 0.
        List<TimePeriodBo> periodBoList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(postList)) {
            return new BigDecimal(0);
        }
        postList.forEach(map -> {
            // 获取岗位的开始时间，结束时间
            TimePeriodBo periodBo = new TimePeriodBo();
            Date startDate = (Date) map.get("startdate");
            Date endDate = (Date) map.get("enddate");
            // An end date that is missing or falls in year 2999 or 2199 is replaced by the current
            // time, so an open-ended position counts up to now.
            if (null == endDate || HRDateTimeUtils.format(endDate, "yyyy").equals("2999") || HRDateTimeUtils.format(endDate, "yyyy").equals("2199")) {
                endDate = new Date();
            }
            periodBo.setBeginTime(startDate);
            periodBo.setEndTime(endDate);
            periodBoList.add(periodBo);
        });
        // 合并时间段
        Map<Date, Date> timePeriodsUnion = DateUtil.getTimePeriodsUnion(false, periodBoList);
        // 根据合并后的时间段，算出年
        return DateUtil.getTotalYear(timePeriodsUnion);
    }

    /**
     * @description 空行自动删除
     * @param rowIndex 删除的行号
     * @param dynamicObjectCollection 分录数据集合
     * @return boolean
     */
    public boolean autoDeleteEmptyRow(int rowIndex, DynamicObjectCollection dynamicObjectCollection) {
        // Returns true when the row holds any content and false when every considered property is
        // empty. "seq", "learntonowselect" and "worktonowselect" are ignored, and so is a missing
        // or zero "id".
        DynamicObject dynamicObject = dynamicObjectCollection.get(rowIndex);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        List<Boolean> rowResult = Lists.newArrayList();
        List<String> returnFieldList = Lists.newArrayList("seq", "learntonowselect", "worktonowselect");
        properties.forEach(property -> {
            String name = property.getName();
            // 序号不需要参与
            if (returnFieldList.contains(name)) {
                return;
            }
            if ("id".equals(name) && (null == property.getValue(dynamicObject) || 0L == Long.parseLong(property.getValue(dynamicObject).toString()))) {
                return;
            }
            // 基础资料、日期，只要存在就是非空行
            Object value = property.getValue(dynamicObject);
            // Any base data object or date counts as content even when its fields are empty.
            if (value instanceof DynamicObject) {
                rowResult.add(false);
            } else if (value instanceof Date) {
                rowResult.add(false);
            } else if (value instanceof String) {
                // 字符串判断
                String strValue = (String) value;
                if (HRStringUtils.isBlank(strValue)) {
                    rowResult.add(true);
                } else {
                    rowResult.add(false);
                }
            } else if (value instanceof OrmLocaleValue) {
                rowResult.add(HRStringUtils.isBlank(((OrmLocaleValue) value).getLocaleValue()));
            } else if (value instanceof BigDecimal) {
                rowResult.add(((BigDecimal) value).signum() == 0);
            } else { // 数字
                // Any other value is parsed as a whole number, so null or 0 counts as empty and
                // any non-zero number counts as content.
                if (null == value || 0L == Long.parseLong(value.toString())) {
                    rowResult.add(true);
                } else {
                    rowResult.add(false);
                }
            }
        });
        // 非空行自动不删除
        return rowResult.contains(false);
    }

    /**
     * @description 转换为人员map
     * @param list 数据列表
     * @return java.util.Map<java.lang.Long,java.util.List<java.util.Map<java.lang.String,java.lang.Object>>>
     */
    public Map<Long, List<Map<String, Object>>> toPersonMap(List<Map<String, Object>> list) {
        // Groups records by "employee_id" in their original order, skipping records whose id is
        // missing or parses to 0.
        if (CollectionUtils.isEmpty(list)) {
            return Maps.newHashMap();
        }
        Map<Long, List<Map<String, Object>>> personMap = Maps.newHashMap();
        list.forEach(map -> {
            Object personObj = map.get("employee_id");
            if (null == personObj || 0L == Long.parseLong(personObj.toString())) {
                return;
            }
            // The cast expects "employee_id" to hold a Long.
            long personId = (long) personObj;
            List<Map<String, Object>> maps = personMap.get(personId);
            if (null == maps) {
                maps = Lists.newArrayList();
            }
            maps.add(map);
            personMap.put(personId, maps);
        });
        return personMap;
    }

    /**
     * @description 数据规则校验
     * @param view 人员干部履历界面
     * @param args args
     * @return boolean
     */
    public boolean dataRuleValidate(IFormView view, BeforeDoOperationEventArgs args) {
        // Looks for the list page one or two levels up. When that page's show parameter has
        // isCancelDataRight set, it shows a message, cancels the operation if args is given and
        // returns true so the caller can stop.
        IFormView parentView = view.getParentView();
        // 父页面不是列表时取上一级页面
        if (!(parentView instanceof ListView)) {
            parentView = parentView.getParentView();
        }
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        boolean cancelDataRight = formShowParameter.isCancelDataRight();
        if (cancelDataRight) {
            view.showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作。", "CadreResumeCommonService_39", "tdc-cadm-formplugin"),
                    MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("CadreResumePrintWindowPlugin"));
            if (null != args) {
                args.setCancel(true);
            }
        }
        return cancelDataRight;
    }

    /**
     * @description 获取目标数据
     * @param result result
     * @param targetName 入参参数名字
     * @return java.util.Map<java.lang.Long,java.util.List<java.util.Map<java.lang.String,java.lang.Object>>>
     */
    public Map<Long, List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String targetName) {
        // Converts a map keyed by person id strings into person id to the list stored under
        // targetName, skipping persons with no map or no value under that name.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }
        Map<Long, List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            if (null == map) {
                return;
            }
            // 人员id
            Long personId = Long.parseLong(personIdStr);
            // 获取目标数据
            Object targetValue = map.get(targetName);
            if (null == targetValue) {
                return;
            }
            // The value is turned into a list of plain maps by a JSON round trip through
            // SerializationUtils, so nested values arrive as the types that JSON parsing produces.
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(targetValue), ArrayList.class);
            // 证件需要过滤出身份证
            if ("hrpi_percre".equals(targetName) && !CollectionUtils.isEmpty(targetMapList) &&
                    1010L != Long.parseLong(targetMapList.get(0).get("credentialstype_id").toString())) {
                return;
            }
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }

    /**
     * @description 转换‘至今’中文
     * @return kd.bos.dataentity.entity.LocaleString
     */
    public LocaleString getToNow() {
        // Returns the "至今" resource as a LocaleString; the work and education change fields store
        // this value for open-ended records.
        return ResManager.getLocaleString(ResManager.loadKDString("至今", "CadreResumeCommonService_38", "tdc-cadm-formplugin"),
                "CadreResumeCommonService_38", "tdc-cadm-formplugin");
    }

    /**
     * 获取单个员工信息
     * @param employeeId 员工id
     * @param resultMap 查询结果map
     * @return {@link List<Map<String, Object>>}
     */
    private List<Map<String, Object>> getSingleEmployeeResult(long employeeId, Map<Long, List<Map<String, Object>>> resultMap) {
        // 初始化默认节点数据
        List<Map<String, Object>> personInfo = new ArrayList<>(10);
        // Never returns null: a missing map or a missing employee gives a new empty list, so
        // callers can iterate without a null check.
        if (HRMapUtils.isEmpty(resultMap)) {
            return personInfo;
        }
        List<Map<String, Object>> attList = resultMap.get(employeeId);
        if (CollectionUtils.isEmpty(attList)) {
            return personInfo;
        }
        return attList;
    }

    /**
     * 获取员工信息
     *
     * @param props
     *            查询属性
     * @param employeeIdList
     *            员工列表
     * @return {@link Map<Long,List<Map<String,Object>>>}
     */
    public Map<Long, List<Map<String, Object>>> getEmployeeResult(String props, List<Long> employeeIdList) {
        // Queries employee info for the given ids and groups the records by their "id" column,
        // which the cast expects to be a Long. An empty id list gives an empty map without a
        // query.
        if (CollectionUtils.isEmpty(employeeIdList)) {
            return new HashMap<>();
        }
        Map<Long, List<Map<String, Object>>> personBaseMap = new HashMap<>(employeeIdList.size());
        // 查询员工信息
        List<Map<String, Object>> employeeInfoList = ExternalDataService.getEmployeeInfo(props, employeeIdList, null);
        // 员工信息
        if (!CollectionUtils.isEmpty(employeeInfoList)) {
            personBaseMap = employeeInfoList.stream().collect(Collectors.groupingBy(eInfo -> (Long) eInfo.get("id")));
        }
        return personBaseMap;
    }

    /**
     * 查询附表信息
     *
     * @param props
     *            查询属性
     * @param qFilter
     *            查询条件
     * @param entityNum
     *            实体编码
     * @return {@link Map<Long,List<Map<String,Object>>>}
     */
    public Map<Long, List<Map<String, Object>>> getEmployeeAttachResult(String props, QFilter qFilter, String entityNum) {
        // Queries the given entity with the filter and groups the records by "employee_id". A null
        // props value is passed through to ExternalDataService unchanged, and no records give an
        // empty map.
        Map<Long, List<Map<String, Object>>> employeeAttInfoMap = new HashMap<>(16);
        // 获取员工附表信息
        List<Map<String, Object>> employeeAttInfoList = ExternalDataService.getHrpiCommonInfoByFilter(props, qFilter,
                entityNum, null);
        // 按员工分组
        if (!CollectionUtils.isEmpty(employeeAttInfoList)) {
            employeeAttInfoMap = employeeAttInfoList.stream().
                    collect(Collectors.groupingBy(eInfo -> (Long) eInfo.get("employee_id")));
        }
        return employeeAttInfoMap;
    }
}
