/*
 * Shows a match summary for one candidate on a brewing bill and opens a detail form from it. After
 * binding, it reads the brewbillid and employeeid params and caches the candidate's primary org,
 * position and job ids. It then loads the match results into BrewMatchBo objects, caches them
 * Base64-serialized, and toggles three labels per match item to show default, fit or unfit. The
 * page cache carries this state to the later "matchdetail" click, which opens
 * "cadm_brewmatchdetail" as a modal view with the cached results and ids as custom params.
 */
package kd.tdc.cadm.formplugin.web.brew;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.models.BrewMatchBo;
import kd.tdc.cadm.common.enums.BrewPersonPositionMatchEnum;

/**
 * 匹配结果页面插件
 */
public final class PositionMatchPlugin extends HRDynamicFormBasePlugin {
    /**
     * Page cache key for the serialized match list that showMatchDetailForm reads back.
     */
    private static final String CACHE_BREWMATCHDATA = "brewmatchdata";
    private static final String BTN_MATCHDETAIL = "matchdetail";
    /**
     * Page cache key for the primary-assignment org id.
     */
    private static final String ADMIN_ORG_ID = "adminorgId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_MATCHDETAIL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String brewBillId = (String) this.getView().getFormShowParameter().getCustomParam("brewbillid");
        // Both params must be numeric strings; they are parsed with Long.valueOf further on.
        String employeeId = (String) this.getView().getFormShowParameter().getCustomParam("employeeid");
        // 查询员工主职记录并缓存
        queryEmpposorgrels(Long.valueOf(employeeId));
        // 获取酝酿匹配结果详情数据
        List<BrewMatchBo> brewMatchData = getBrewMatchData(brewBillId, employeeId);
        // The list is kept in the page cache so the click handler can reuse it without querying
        // again.
        this.getPageCache().put(CACHE_BREWMATCHDATA, SerializationUtils.serializeToBase64(brewMatchData));
        // 匹配项
        initPositionMatchLabel(brewMatchData);
        // 无匹配结果时隐藏明细按钮
        if (CollectionUtils.isEmpty(brewMatchData)) {
            // Hiding the button when the list is empty matters because showMatchDetailForm reads
            // the first element.
            this.getView().setVisible(Boolean.FALSE, BTN_MATCHDETAIL);
        }
    }

    /**
     * 查询员工主职记录
     *
     * @param empId 员工id
     */
    public void queryEmpposorgrels(Long empId) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        Map<Long, List<DynamicObject>> personEmpposorgrelMap = brewBillApplicationService.queryEmpposorgrels(Collections.singletonList(empId));
        // 员工id与主职记录的映射
        Map<Long, DynamicObject> primaryEmpposorgrelMap = new HashMap<>(16);

        // For each employee, the first record flagged isprimary becomes the primary one; employees
        // without such a record get no map entry.
        for (Map.Entry<Long, List<DynamicObject>> entry : personEmpposorgrelMap.entrySet()) {
            Optional<DynamicObject> optionalObject = entry.getValue().stream().filter(objMap -> objMap.getBoolean("isprimary")).findFirst();
            if (optionalObject.isPresent()) {
                DynamicObject primaryEmpposorgrel = optionalObject.get();
                primaryEmpposorgrelMap.put(entry.getKey(), primaryEmpposorgrel);
            }
        }
        DynamicObject primaryEmpposorgrelInfo = primaryEmpposorgrelMap.get(empId);
        // Without a primary record all three ids stay 0 and are cached as the string "0".
        Long adminorgId = 0L;
        Long positionId = 0L;
        Long jobId = 0L;
        if (primaryEmpposorgrelInfo != null) {
            adminorgId = primaryEmpposorgrelInfo.getLong("adminorg.id");
            positionId = primaryEmpposorgrelInfo.getLong("position.id");
            jobId = primaryEmpposorgrelInfo.getLong("job.id");
        }
        // Cached as strings under the keys that showMatchDetailForm copies into the detail form's
        // params.
        this.getPageCache().put(ADMIN_ORG_ID, String.valueOf(adminorgId));
        this.getPageCache().put("candcardposition", String.valueOf(positionId));
        this.getPageCache().put("candcardjob", String.valueOf(jobId));
    }

    /**
     * 匹配项标签
     *
     * @param brewMatchData 匹配结果详情数据
     */
    private void initPositionMatchLabel(List<BrewMatchBo> brewMatchData) {
        // Items whose number matches no enum constant, and constants the switch does not list,
        // change no labels.
        for (BrewMatchBo brewMatchBo : brewMatchData) {
            String matchResult = brewMatchBo.getMatchResult();
            String matchItemNumber = brewMatchBo.getMatchItemNumber();
            // 条目编码转换成枚举
            Arrays.stream(BrewPersonPositionMatchEnum.values())
                    .filter(matchEnum -> matchEnum.getNumber().equals(matchItemNumber))
                    .findFirst()
                    .ifPresent(positionMatchEnum -> {
                        // 设置不同的匹配项可见性
                        switch (positionMatchEnum) {
                            case DIPLOMA:
                                setMatchLabelVisible(matchResult, "diplomamatch1", "diplomamatch2", "diplomamatch3");
                                break;
                            case AGE:
                                setMatchLabelVisible(matchResult, "agematch1", "agematch2", "agematch3");
                                break;
                            case KNOWLEDGE:
                                setMatchLabelVisible(matchResult, "knowledgematch1", "knowledgematch2", "knowledgematch3");
                                break;
                            case SKILL:
                                setMatchLabelVisible(matchResult, "skillmatch1", "skillmatch2", "skillmatch3");
                                break;
                            case ABILITY:
                                setMatchLabelVisible(matchResult, "abilitymatch1", "abilitymatch2", "abilitymatch3");
                                break;
                            case EXPERIENCE:
                                setMatchLabelVisible(matchResult, "expmatch1", "expmatch2", "expmatch3");
                                break;
                            default:
                                break;
                        }
                    });
        }
    }

    // 设置匹配项标签可见性
    // 默认显示,匹配,不匹配不可见
    private void setMatchLabelVisible(String matchResult, String defaultLabel, String fitLabel, String unFitLabel) {
        // A FIT code shows only the fit label, and an UNFIT code only the unfit label. Any other
        // value, such as an empty string, shows the default label and hides the other two.
        if (matchResult.equals(BrewMatchBo.MatchCode.FIT.getMatchCode())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{fitLabel});
            this.getView().setVisible(Boolean.FALSE, new String[]{unFitLabel, defaultLabel});
        } else if (matchResult.equals(BrewMatchBo.MatchCode.UNFIT.getMatchCode())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{unFitLabel});
            this.getView().setVisible(Boolean.FALSE, new String[]{fitLabel, defaultLabel});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{defaultLabel});
            this.getView().setVisible(Boolean.FALSE, new String[]{fitLabel, unFitLabel});
        }
    }

    /**
     * 获取酝酿匹配数据
     *
     * @param brewBillId 酝酿单Id
     * @param employeeId 员工id
     * @return 匹配数据列表
     */
    private List<BrewMatchBo> getBrewMatchData(String brewBillId, String employeeId) {
        BrewBillApplicationService brewBillApplicationService = new BrewBillApplicationService();
        DynamicObject[] brewMatchDys = brewBillApplicationService.queryBrewMatchResult(Long.valueOf(brewBillId), Long.valueOf(employeeId));
        // Each result row becomes one BrewMatchBo; the bill id comes from the parameter rather
        // than from the row.
        return Arrays.stream(brewMatchDys).map(matchResultDy -> {
            BrewMatchBo brewMatchBo = new BrewMatchBo();
            // 酝酿单
            brewMatchBo.setBrewBillId(Long.valueOf(brewBillId));
            // 候选人员工id
            brewMatchBo.setCandEmployeeId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("candemployee")));
            // 人员岗位id
            brewMatchBo.setPersonPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("personposition")));
            // 匹配岗位id
            brewMatchBo.setMatchPositionId(HRDyObjectPropUtil.getId(matchResultDy.getDynamicObject("matchposition")));
            // 匹配结果
            brewMatchBo.setMatchResult(matchResultDy.getString("matchresult"));
            // 匹配项编码
            brewMatchBo.setMatchItemNumber(matchResultDy.getString("matchitemnumber"));
            // 候选人信息
            brewMatchBo.setPersonInfo(matchResultDy.getLocaleString("personinfo"));
            // 岗位要求
            brewMatchBo.setPositionReq(matchResultDy.getLocaleString("positionreq"));
            return brewMatchBo;
        }).collect(Collectors.toList());
    }


    /**
     * 监听点击按钮事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTN_MATCHDETAIL)) {
            showMatchDetailForm();
        }
    }

    /**
     * 构建并展示匹配明细页面
     */
    private void showMatchDetailForm() {
        // 获取岗位Id
        long positionId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("candcardposition"));
        // 获取缓存里匹配结果数据
        String matchDataBase64String = this.getPageCache().get(CACHE_BREWMATCHDATA);
        // The list must be non-empty, since its first element supplies the ids below.
        List<BrewMatchBo> brewMatchBoList = (List<BrewMatchBo>) SerializationUtils.deSerializeFromBase64(matchDataBase64String);
        // 携带参数
        // 员工Id
        Map<String, Object> customParams = new HashMap<>(16);
        // Employee, person position and matched position are taken from the first result, so all
        // results are treated as belonging to one candidate and one position.
        customParams.put("candcardemployee", String.valueOf(brewMatchBoList.get(0).getCandEmployeeId()));
        // This value is replaced below, because the later put on the same key stores the cached
        // primary position instead.
        customParams.put("candcardposition", String.valueOf(brewMatchBoList.get(0).getPersonPositionId()));
        customParams.put("brewposition", String.valueOf(brewMatchBoList.get(0).getMatchPositionId()));
        customParams.put("matchdata", SerializationUtils.serializeToBase64(brewMatchBoList));
        customParams.put("brewObject", String.valueOf(positionId));
        String adminorgId = this.getPageCache().get(ADMIN_ORG_ID);
        customParams.put("candcardadminorg", adminorgId);
        customParams.put("candcardposition", this.getPageCache().get("candcardposition"));
        customParams.put("candcardstdposition", this.getPageCache().get("candcardstdposition"));
        customParams.put("candcardjob", this.getPageCache().get("candcardjob"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_brewmatchdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(customParams);
        // VIEW status opens the detail form for viewing rather than editing.
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

}
