/*
 * Builds the single data row for the publish announcement print template when the print engine
 * asks for the "publish" custom data source. The release parameters decide whether release or
 * issue bills are read and which time field becomes the date. Dismissal and appointment bills are
 * turned into business objects, grouped per person and written out as one content text. A title is
 * chosen from which kinds of bills are present, and the row gets a title, a content and a date
 * field.
 */
package kd.tdc.cadm.formplugin.web.release;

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
 * <p>发布公示打印插件</p >
 */
public class PublishPrintPlugin extends AbstractPrintPlugin {
    private static final Log logger = LogFactory.getLog(PublishPrintPlugin.class);
    /**
     * Name of the only custom data source this plugin fills; any other data source passes through
     * untouched.
     */
    private static final String PUBLISH = "publish";

    /**
     * The super call runs first, so data from the base plugin is loaded before the publish row is
     * added.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        if (!PUBLISH.equals(dataSource.getDsName())) {
            return;
        }
        publishData(evt);
    }

    /**
     * Reads the print extension parameters, loads the bills grouped by apply kind, and appends at
     * most one row to the event's custom data rows.
     */
    private void publishData(CustomDataLoadEvent evt) {
        PrintFormService printFormService = new PrintFormService();
        // data
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // publish param
        Map<String, Object> extParam = getExtParam();
        Object targetEntityName = extParam.get("entity");
        Map<String, List<DynamicObject>> map;

        Date releaseTime;
        // Any entity value other than "cadm_appointrelease", including null, falls to the issue
        // branch, which reads "issuetime" instead of "releasetime".
        if ("cadm_appointrelease".equals(targetEntityName)) {
            map = printFormService.getReleaseBills(extParam, "cadm_appointrelease");
            releaseTime = (Date) extParam.get("releasetime");
        } else {
            map = printFormService.getReleaseBills(extParam, "cadm_appointissue");
            releaseTime = (Date) extParam.get("issuetime");
        }
        // get bill data
        List<DynamicObject> preventList = map.get(ApplyKindEnum.DISMISS.getNumber());
        List<DynamicObject> commissionList = map.get(ApplyKindEnum.APPOINT.getNumber());
        // When neither appointment nor dismissal bills exist, no row is added, so the template
        // prints without publish data.
        if (CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
            return;
        }
        // bill to bo
        List<CommissionPersonBo> boList = printFormService.parseToBo(commissionList);
        // Appointment objects come first and dismissal objects after them, but appendContent
        // regroups them by person anyway.
        boList.addAll(printFormService.parseToBo(preventList));
        String content = appendContent(boList, commissionList, preventList);
        DataRowSet dataRowSet = new DataRowSet();
        String title = getTitle(commissionList, preventList);
        dataRowSet.put("title", new TextField(title));
        dataRowSet.put("content", new TextField(content));
        // The release or issue time is passed through the shared date formatter so the printed
        // date matches the other print forms.
        dataRowSet.put("date", new TextField(printFormService.getCommonDate(releaseTime)));
        customDataRows.add(dataRowSet);
    }


    /**
     * 构造标题
     */
    public String getTitle(List<DynamicObject> commissionList, List<DynamicObject> preventList) {
        // Returns an empty title when the organization root name is empty, so the header stays
        // blank instead of showing a half-filled sentence.
        PrintFormService printFormService = new PrintFormService();
        String company = printFormService.getOrgRootName();
        if(HRStringUtils.isEmpty(company)){
            return "";
        }
        String title;
        // The choice depends only on which lists are non-empty: only dismissals gives a dismissal
        // notice, only appointments gives an appointment notice, and both gives the combined
        // appointment-and-dismissal notice.
        if (!CollectionUtils.isEmpty(preventList) && CollectionUtils.isEmpty(commissionList)) {
            //免职
            title = ResManager.loadKDString("关于{0}的人事免职通知", "PublishPrintPlugin_2", "tdc-cadm-formplugin", new Object[] {company});
        } else if (CollectionUtils.isEmpty(preventList) && !CollectionUtils.isEmpty(commissionList)) {
            //任命
            title = ResManager.loadKDString("关于{0}的人事任命通知", "PublishPrintPlugin_1", "tdc-cadm-formplugin", new Object[] {company});
        } else {
            //任命免职
            title = ResManager.loadKDString("关于{0}的人事任免通知", "PublishPrintPlugin_0", "tdc-cadm-formplugin", new Object[] {company});
        }
        return title;
    }


    /**
     * Builds one sentence per business object, with each person's objects next to each other, and
     * ends the whole text with a full stop.
     */
    private String appendContent(List<CommissionPersonBo> boList, List<DynamicObject> commissionList, List<DynamicObject> preventList) {
        logger.info("appendContent start");
        //同个人员多个任免信息排到一起
        Map<Long, List<CommissionPersonBo>> boMap = boList.stream()
                .collect(Collectors.groupingBy(CommissionPersonBo::getEmpId));
        // get person base info
        Set<Long> empIds = boList.stream().map(CommissionPersonBo::getEmpId).collect(Collectors.toSet());
        // Name and gender are taken from the person base info looked up by employee id, not from
        // the bill objects themselves.
        Map<Long, CommissionPersonBo> personBaseInfo = ExternalDataService.getPersonBaseInfo(empIds);
        StringBuilder contentBuilder = new StringBuilder();
        // Grouping keeps each person's entries in their original list order; the order between
        // persons follows the grouping map's iteration order.
        boMap.forEach((empId, list) -> {
            // gender
            CommissionPersonBo commissionPersonBo = personBaseInfo.get(empId);
            String personGender = commissionPersonBo.getPersonGender();
            // name
            String personName = commissionPersonBo.getPersonName();
            list.forEach(bo -> {
                String sentence;
                //如果仅仅是免职，无需解析其它字段
                if (CollectionUtils.isEmpty(commissionList) && !CollectionUtils.isEmpty(preventList)) {
                    sentence = ResManager.loadKDString("免去{0},{1},{2}{3}", "PublishPrintPlugin_5", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getPreventDeptName(), bo.getPreventPositionName()});
                } else if (!CollectionUtils.isEmpty(commissionList) && CollectionUtils.isEmpty(preventList)) {
                    //若没有免职信息，则使用任命信息的免职字段中的方案来展示
                    String preventPositionName = bo.getPreventPositionName();
                    //为空，则只显示任命岗位
                    if (HRStringUtils.isEmpty(preventPositionName)) {
                        // With no dismissal position on an appointment-only object, only the new
                        // department and position are printed, with no probation period.
                        sentence = ResManager.loadKDString("任命{0}，{1}，为{2}{3}", "PublishPrintPlugin_4", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName()});
                    } else {
                        // Example: an appointment object that also carries a dismissal position
                        // prints the new post, the probation number and unit from getPlanNum and
                        // getPlanUnit, then the old department and position being removed.
                        sentence = ResManager.loadKDString("任命{0}，{1}，为{2}{3}，试用期{4}{5}，同时免去其{6}{7}职务",
                                "PublishPrintPlugin_3", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName(), bo.getPlanNum(), bo.getPlanUnit(), bo.getPreventDeptName(), bo.getPreventPositionName()});
                    }
                } else {
                    //任命和免职都不为空 才解析
                    if (HRStringUtils.isNotEmpty(bo.getPreventPositionName()) && HRStringUtils.isNotEmpty(bo.getCommissionPositionName())) {
                        //任命和免职都有岗位，显示完整的任免信息
                        sentence = ResManager.loadKDString("任命{0}，{1}，为{2}{3}，试用期{4}{5}，同时免去其{6}{7}职务", "PublishPrintPlugin_3", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName(), bo.getPlanNum(), bo.getPlanUnit(), bo.getPreventDeptName(), bo.getPreventPositionName()});
                    } else if (HRStringUtils.isBlank(bo.getPreventPositionName()) && HRStringUtils.isNotEmpty(bo.getCommissionPositionName())) {
                        //任命有岗位，免职没有岗位。相当于换部门但不免职，没有试用期
                        sentence = ResManager.loadKDString("任命{0}，{1}，为{2}{3}", "PublishPrintPlugin_4", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getCommissionDeptName(), bo.getCommissionPositionName()});
                    } else {
                        //任命没有岗位，免职有岗位 相当于原来非经理人，免去经理人 。
                        sentence = ResManager.loadKDString("免去{0},{1},{2}{3}", "PublishPrintPlugin_5", "tdc-cadm-formplugin", new Object[]{personName, personGender, bo.getPreventDeptName(), bo.getPreventPositionName()});
                    }

                }

                // Each sentence ends with a comma and two configured line separators, which leaves
                // a blank line between entries.
                contentBuilder.append(sentence)
                        .append(",").append(ConfigurationUtil.getString("line.separator"))
                        .append(ConfigurationUtil.getString("line.separator"));

            });
        });
        // 最后一个字符串的分隔符要用句号
        int i = contentBuilder.lastIndexOf(",");
        // The appended comma is always the last comma in the text, so only the final entry's
        // ending changes; for example "A,⏎⏎B,⏎⏎" becomes "A,⏎⏎B。⏎⏎".
        return contentBuilder.replace(i, i + 1, "。").toString();
    }

}
