/*
 * Shows, for one candidate, how each match item compares with a brewing position or job, and hands
 * the results back to the form that opened it. Before binding, the header fields are filled from
 * custom params. The "matchentry" grid is then rebuilt from the Base64-serialized BrewMatchBo list
 * in "matchdata", with one row per BrewPersonPositionMatchEnum constant. Clicking "btnok" reads
 * the grid back into a map keyed by employee id, serializes it to Base64, returns it to the parent
 * and closes the form.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;
import kd.tdc.cadm.common.enums.BrewPersonPositionMatchEnum;

/**
 * 酝酿匹配结果明细页面插件
 */
public final class BrewMatchDetailPlugin extends HRDynamicFormBasePlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化数据
        initInfoFromParent();
        // 初始化匹配明细
        initMatchEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below only fires for controls registered here.
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            // The map always has exactly one key, the header employee id.
            Map<Long, List<BrewMatchBo>> matchResult = getBrewMatchData();
            getView().returnDataToParent(SerializationUtils.serializeToBase64(matchResult));
            getView().close();
        }
    }

    /**
     * 获取匹配数据
     *
     * @return 员工id与匹配数据的映射
     */
    private Map<Long, List<BrewMatchBo>> getBrewMatchData() {
        List<BrewMatchBo> brewMatchBoList = new ArrayList<>();
        DynamicObject dataEntity = getModel().getDataEntity();
        Long employeeId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("employee"));
        Long brewPositionId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("brewposition"));
        DynamicObjectCollection matchEntry = this.getModel().getEntryEntity("matchentry");
        for (DynamicObject entry : matchEntry) {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            // Every entry takes the same header position id, so rows differ only by result and
            // item number; person info and requirements are not sent back.
            brewMatchBo.setMatchPositionId(brewPositionId);
            brewMatchBo.setMatchResult(entry.getString("matchresult"));
            brewMatchBo.setMatchItemNumber(entry.getString("itemkey"));
            brewMatchBoList.add(brewMatchBo);
        }
        Map<Long, List<BrewMatchBo>> matchResult = new HashMap<>(16);
        matchResult.put(employeeId, brewMatchBoList);
        return matchResult;
    }

    /**
     * 匹配项详情
     */
    private void initMatchEntry() {
        // 获取父页面的匹配结果明细
        String dataBase64String = (String) this.getView().getFormShowParameter().getCustomParam("matchdata");
        // The caller must pass a Base64 string of a List<BrewMatchBo>. When two entries share an
        // item number, the map below keeps the first one.
        List<BrewMatchBo> matchData = (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(dataBase64String);
        // 匹配结果按条目编码建立的map
        Map<String, BrewMatchBo> brewMatchBoMap = matchData.stream().collect(Collectors.toMap(BrewMatchBo::getMatchItemNumber, data -> data, (k1, k2) -> k1));
        BrewPersonPositionMatchEnum[] matchItems = BrewPersonPositionMatchEnum.values();
        // 获取到所有的枚举值，包含number和name
        this.getModel().deleteEntryData("matchentry");
        // Rows are created per enum constant, not per received entry. The loop uses i as the row
        // index, which relies on the cleared entry giving new rows 0..n-1.
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow("matchentry", matchItems.length);
        for (int i = 0; i < newEntryRow.length; i++) {
            // 匹配条目代码
            String matchItemNumber = matchItems[i].getNumber();
            // 匹配条目名称
            String matchItemName = matchItems[i].getName();
            // Every enum number is expected to be in matchdata, because the result is dereferenced
            // without a check.
            BrewMatchBo brewMatchBo = brewMatchBoMap.get(matchItemNumber);
            this.getModel().setValue("itemkey", matchItemNumber, i);
            this.getModel().setValue("matchitem", matchItemName, i);
            this.getModel().setValue("personinfo", brewMatchBo.getPersonInfo().getLocaleValue(), i);
            // A position requirement wins over a job requirement. For example, matchPositionId 0
            // with matchJobId 5 shows the job requirement. If both are 0, positioninfo stays
            // empty.
            if (brewMatchBo.getMatchPositionId() != 0) {
                this.getModel().setValue("positioninfo", brewMatchBo.getPositionReq(), i);
            } else if (brewMatchBo.getMatchJobId() != 0) {
                this.getModel().setValue("positioninfo", brewMatchBo.getJobReq(), i);
            }
            String matchResult = brewMatchBo.getMatchResult();
            // The result is copied as-is unless it is empty or "30", in which case the matchresult
            // cell is left unset.
            if (!HRStringUtils.isEmpty(matchResult) && !"30".equals(matchResult)) {
                this.getModel().setValue("matchresult", matchResult, i);
            }
        }
    }

    /**
     * 从父页面获取数据
     */
    private void initInfoFromParent() {
        // Ids arrive as strings, while the admin org is passed through untouched as an Object.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String employeeId = (String) customParams.get("candcardemployee");
        String positionId = (String) customParams.get("candcardposition");
        String jobId = (String) customParams.get("candcardjob");
        Object adminOrgId = customParams.get("candcardadminorg");
        // 酝酿岗位或者岗位
        String brewPositionId = (String) customParams.get("brewposition");
        String brewJobId = (String) customParams.get("brewjob");
        TextEdit positionInfoText = getControl("positioninfo");
        // 表头酝酿信息
        if (HRStringUtils.isNotEmpty(brewPositionId) && !"0".equals(brewPositionId)) {
            this.getModel().setValue("brewposition", Long.valueOf(brewPositionId));
            positionInfoText.setCaption(new LocaleString(ResManager.loadKDString("酝酿岗位要求", "BrewMatchDetailPlugin_1", "tdc-cadm-formplugin", new Object[0])));
        } else if (HRStringUtils.isNotEmpty(brewJobId) && !"0".equals(brewJobId)) {
            this.getModel().setValue("brewjob", Long.valueOf(brewJobId));
            positionInfoText.setCaption(new LocaleString(ResManager.loadKDString("酝酿职位要求", "BrewMatchDetailPlugin_2", "tdc-cadm-formplugin", new Object[0])));
        }
        // 表头员工信息
        this.getModel().setValue("employee", Long.valueOf(employeeId));
        // A null position or job param becomes 0; the employee param has no such fallback.
        this.getModel().setValue("personposition", positionId == null ? 0 : Long.parseLong(positionId));
        this.getModel().setValue("personjob", jobId == null ? 0 : Long.parseLong(jobId));
        this.getModel().setValue("candcardadminorg", adminOrgId);
    }
}
