/*
 * Fills the publicity print template's custom data source with one row holding a title, the body
 * text, the root organisation name and the publicity start and end dates. loadCustomData only acts
 * on the data source named by PUBLICITY_PRINT_MARK. constructData loads the released appointment
 * and dismissal bills and turns them into CommissionPersonBo objects. appendPublicityPrintContent
 * then adds personal, education and political details to each object, looked up by employee id.
 * commonAppend turns each object into one sentence, with the wording chosen by whether the batch
 * has appointments, dismissals or both.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.util.ConfigurationUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.application.external.ExternalDataService;
import kd.tdc.cadm.common.bo.CommissionPersonBo;
import kd.tdc.cadm.common.enums.nominate.ApplyKindEnum;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * 送批任免公示打印
 */
public class PublicityPrintPlugin extends AbstractPrintPlugin {

    private static final Log logger = LogFactory.getLog(PublicityPrintPlugin.class);
    /*
     * 公示打印标识
     */
    private static final String PUBLICITY_PRINT_MARK  = "publictiy";

    /**
     * 任命模板
     */
    private static final String COMMISSION_TEMPLATE = "commission";

    /**
     * 免职模板
     */
    private static final String PREVENT_TEMPLATE = "prevent";

    /**
     * 任免模板
     */
    private static final String COMMISSION_AND_PREVENT = "commissionAndPrevent";



    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        // The parent loads first; any other data source in the template is left to it and gets no
        // rows here.
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        if(!PUBLICITY_PRINT_MARK.equals(dataSource.getDsName())){
            return;
        }

        // The finally block removes the PrintFormService thread-local even when building the row
        // throws, so nothing set during this print stays on the thread for later work.
        try {
            constructData(evt);
        }finally {
            PrintFormService.THREAD_LOCAL.remove();
        }
    }

    private void constructData(CustomDataLoadEvent evt){
        PrintFormService printFormService = new PrintFormService();

        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        Map<String, Object> extParam = getExtParam();

        // Released cadm_publicity bills are keyed by apply-kind number, so either list below is
        // null when the batch has no bill of that kind.
        Map<String, List<DynamicObject>> resultMap = printFormService.getReleaseBills(extParam, "cadm_publicity");

        List<DynamicObject> commissionList = resultMap.get(ApplyKindEnum.APPOINT.getNumber());

        List<DynamicObject> preventList = resultMap.get(ApplyKindEnum.DISMISS.getNumber());

        // With neither appointments nor dismissals no row is added and the data source stays
        // empty.
        if (CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
            return;
        }

        // Both kinds share one list, appointments first; an employee with both kinds of bill is
        // grouped together later.
        List<CommissionPersonBo> boList = printFormService.parseToBo(commissionList);
        boList.addAll(printFormService.parseToBo(preventList));

        // 构建数据源参数
        String content = appendPublicityPrintContent(boList, commissionList, preventList);

        DataRowSet dataRowSet = new DataRowSet();

        // getTitle reads the root organisation name again, so an empty name gives an empty title
        // while the content is still built.
        String title = getTitle(commissionList, preventList);

        dataRowSet.put("title", new TextField(title));

        dataRowSet.put("content", new TextField(content));

        dataRowSet.put("org",new TextField(printFormService.getOrgRootName()));

        // The dates arrive in the print's ext parameters as Date objects; a missing date leaves
        // its field out of the row.
        Date startDate = (Date)extParam.get("pubstartdate");
        Date endDate = (Date)extParam.get("pubenddate");

        if (null != startDate) {
            dataRowSet.put("publicStartDate", new TextField(printFormService.getCommonDate(startDate)));
        }

        if (null != endDate) {
            dataRowSet.put("publicEndDate", new TextField(printFormService.getCommonDate(endDate)));
        }

        customDataRows.add(dataRowSet);
    }


    /**
     * Chooses the heading from which bill lists are filled. For example, dismissals only give the
     * 免职 heading and appointments only give the 任命 heading. Both filled, or both empty when called
     * directly, fall to the combined 任免 heading.
     */
    public String getTitle(List<DynamicObject> commissionList,
                           List<DynamicObject> preventList) {

        PrintFormService printFormService = new PrintFormService();

        String company = printFormService.getOrgRootName();

        if (HRStringUtils.isEmpty(company)) {
            return "";
        }
        String title;

        if (!CollectionUtils.isEmpty(preventList) && CollectionUtils.isEmpty(commissionList)) {
            title = ResManager.loadKDString("关于{0}的人事免职公示", "PublicityPrintPlugin_2", "tdc-cadm-formplugin", company);
        } else if (CollectionUtils.isEmpty(preventList) && !CollectionUtils.isEmpty(commissionList)) {
            title = ResManager.loadKDString("关于{0}的人事任命公示", "PublicityPrintPlugin_1", "tdc-cadm-formplugin", company);
        } else {
            title = ResManager.loadKDString("关于{0}的人事任免公示", "PublicityPrintPlugin_0", "tdc-cadm-formplugin", company);
        }

        return title;
    }

    /**
     * Builds the body text, one paragraph per CommissionPersonBo. Each lookup runs once for the
     * whole employee id set, not once per person. The template is picked per object from the batch
     * composition. In a mixed batch, an object with an empty prevent position id gets the
     * appointment sentence, one that also names a proposed post gets the combined sentence, and
     * any other object gets the dismissal sentence.
     */
    private String appendPublicityPrintContent(List<CommissionPersonBo> boList, List<DynamicObject> commissionList,List<DynamicObject> preventList){
        logger.info("appendPublicityPrintContent start");
        // 个人 - 教育情况 - 政治面貌
        Set<Long> empIdSet = boList.stream().map(CommissionPersonBo::getEmpId).collect(Collectors.toSet());
        // Grouping by employee id lets one base-info record be copied onto each of that person's
        // objects; paragraph order follows this map's iteration order.
        Map<Long, List<CommissionPersonBo>> boMap = boList.stream().collect(Collectors.groupingBy(CommissionPersonBo::getEmpId));

        // 人员基本信息
        Map<Long, CommissionPersonBo> personBaseInfoMap = ExternalDataService.getPersonBaseInfo(empIdSet);

        // 教育信息
        Map<Long, CommissionPersonBo> educationInfoMap = ExternalDataService.getEducationInfoList(empIdSet);

        // 政治面貌
        Map<Long, CommissionPersonBo> politicInfoMap = ExternalDataService.getPoliticInfoList(empIdSet);

        // 公告内容
        StringBuilder contentBuilder = new StringBuilder();

        // 任职模版 - CommissionTemplate  - 免职模版 - PreventTemplate - 任免模版 - CommissionAndPreventTemplate
        boMap.forEach((personId, list) -> {
            // 基本信息
            CommissionPersonBo commissionPersonBo = personBaseInfoMap.get(personId);
            String personGender = commissionPersonBo.getPersonGender();
            String personName = commissionPersonBo.getPersonName();
            String number = commissionPersonBo.getNumber();
            String birthDay = HRStringUtils.isBlank(commissionPersonBo.getBirthDay())  ? "" : commissionPersonBo.getBirthDay();
            String nation = HRStringUtils.isBlank(commissionPersonBo.getNation()) ? "" : commissionPersonBo.getNation();

            // 学历信息
            CommissionPersonBo educationBo = educationInfoMap.get(personId);

            CommissionPersonBo politicBo = politicInfoMap.get(personId);

            list.forEach(bo -> {
                bo.setPersonGender(personGender);
                bo.setPersonName(personName);
                bo.setNumber(number);
                bo.setBirthDay(birthDay);
                bo.setNation(nation);
                // Education and political details are optional; without a lookup entry the object
                // keeps whatever value it already had.
                if (null != educationBo) {
                    bo.setHighLeve(educationBo.getHighLeve());
                }

                if (null != politicBo) {
                    bo.setPolitic(politicBo.getPolitic());
                }

                String preventPositionName = bo.getPreventPositionName();

                String sentence;

                if (CollectionUtils.isEmpty(commissionList) && !CollectionUtils.isEmpty(preventList)) {
                    sentence = commonAppend(bo, PREVENT_TEMPLATE);
                } else if (!CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
                    // In an appointment-only batch, a non-empty prevent position name selects the
                    // combined sentence, which names both the post given up and the one proposed.
                    if (HRStringUtils.isEmpty(preventPositionName)) {
                        sentence = commonAppend(bo, COMMISSION_TEMPLATE);
                    } else {
                        sentence = commonAppend(bo, COMMISSION_AND_PREVENT);
                    }
                } else {
                    // In a mixed batch the prevent position id, not its name, together with the
                    // proposed position name, separates dismissal objects from appointment objects.
                    if (HRStringUtils.isEmpty(bo.getPreventPositionId())) {
                        sentence = commonAppend(bo, COMMISSION_TEMPLATE);
                    } else if (!HRStringUtils.isEmpty(bo.getCommissionPositionName())) {
                        sentence = commonAppend(bo, COMMISSION_AND_PREVENT);
                    } else {
                        sentence = commonAppend(bo, PREVENT_TEMPLATE);
                    }
                }

                // Two configured line separators leave a blank line between paragraphs.
                contentBuilder.append(sentence).append(ConfigurationUtil.getString("line.separator")).append(ConfigurationUtil.getString("line.separator"));
            });
        });

        return contentBuilder.toString();
    }

    /**
     * Every field is first turned into an empty string when missing, so no placeholder receives a
     * null. Any template value other than the first two falls to the combined wording.
     */
    private String commonAppend(CommissionPersonBo bo, String template) {

        String preventDeptName = HRStringUtils.isEmpty(bo.getPreventDeptName()) ? "" : bo.getPreventDeptName();
        String preventPositionName = HRStringUtils.isEmpty(bo.getPreventPositionName()) ? "" : bo.getPreventPositionName();

        String currentDept = HRStringUtils.isEmpty(bo.getCurrentDept()) ? "" : bo.getCurrentDept();
        String currentPosition = HRStringUtils.isEmpty(bo.getCurrentPosition()) ? "" : bo.getCurrentPosition();

        String commissionDeptName = HRStringUtils.isEmpty(bo.getCommissionDeptName()) ? "" : bo.getCommissionDeptName();
        String commissionPositionName = HRStringUtils.isEmpty(bo.getCommissionPositionName()) ? "" : bo.getCommissionPositionName();

        String personGender = HRStringUtils.isEmpty(bo.getPersonGender()) ? "" : bo.getPersonGender();
        String personName = HRStringUtils.isEmpty(bo.getPersonName()) ? "" : bo.getPersonName();
        String number = HRStringUtils.isEmpty(bo.getNumber()) ? "" : bo.getNumber();
        String birthDay = HRStringUtils.isEmpty(bo.getBirthDay()) ? "" : bo.getBirthDay();
        String nation = HRStringUtils.isEmpty(bo.getNation()) ? "" : bo.getNation();
        String highLeve = HRStringUtils.isEmpty(bo.getHighLeve()) ? "" : bo.getHighLeve();
        String politic = HRStringUtils.isEmpty(bo.getPolitic()) ? "" : bo.getPolitic();

        String sentence;
        // The personal details come first, then the current department and position, then the
        // proposed ones.
        if (COMMISSION_TEMPLATE.equals(template)) {
            sentence = ResManager.loadKDString("{0}，{1}，{2}，{3}，{4}出生，{5}，{6}，现任{7}{8}，拟任{9}{10}。",
                    "PublicityPrintPlugin_3", "tdc-cadm-formplugin",
                    personName, number,personGender,nation,birthDay,highLeve,politic,currentDept,currentPosition,commissionDeptName,commissionPositionName);
        } else if (PREVENT_TEMPLATE.equals(template)) {
            // Only the name and the prevent department and position are used here.
            sentence = ResManager.loadKDString("免去{0}的{1}{2}职务。",
                    "PublicityPrintPlugin_4", "tdc-cadm-formplugin", personName, preventDeptName, preventPositionName);
        } else {
            // The personal details are repeated, but the prevent department and position take the
            // place of the current post.
            sentence = ResManager.loadKDString("{0}，{1}，{2}，{3}，{4}出生，{5}，{6}，免去现任的{7}{8}职务，拟任{9}{10}。",
                    "PublicityPrintPlugin_5", "tdc-cadm-formplugin",
                    personName, number,personGender,nation,birthDay,highLeve,politic,preventDeptName, preventPositionName,
                    commissionDeptName, commissionPositionName);
        }

        return sentence;
    }
}
