/*
 * Fills the anchor control of the cadre resume instruction page with its section headings before
 * data binding. A fixed map of anchor keys to localized headings is handed to the shared resume
 * service, together with the view and the control key "anchorcontrolap".
 */
package kd.tdc.cadm.formplugin.web.resume;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;

/**
 * web- 查阅干部简历说明插件
 */
public final class CadreResumeInstructionPlugin extends HRDynamicFormBasePlugin {
    /**
     * Maps each anchor key to its localized heading, from basic information through family members
     * to other notes, in the order the sections appear.
     */
    private final Map<String, String> anchorMap = ImmutableMapUtil.of(
            "baseinfo", ResManager.loadKDString("基本信息", "CadreResumeInstructionPlugin_0", "tdc-cadm-formplugin"),
            "personinfo", ResManager.loadKDString("个人基本情况", "CadreResumeInstructionPlugin_1", "tdc-cadm-formplugin"),
            "learninfo", ResManager.loadKDString("学习简历", "CadreResumeInstructionPlugin_2", "tdc-cadm-formplugin"),
            "workinfo", ResManager.loadKDString("工作经历", "CadreResumeInstructionPlugin_3", "tdc-cadm-formplugin"),
            "enterparty", ResManager.loadKDString("当选会议、党派代表/委员情况", "CadreResumeInstructionPlugin_4", "tdc-cadm-formplugin"),
            "familyinfo", ResManager.loadKDString("家庭成员", "CadreResumeInstructionPlugin_5", "tdc-cadm-formplugin"),
            "socialinfo", ResManager.loadKDString("重要社会关系情况", "CadreResumeInstructionPlugin_6", "tdc-cadm-formplugin"),
            "otherinfo", ResManager.loadKDString("其他需要说明的情况", "CadreResumeInstructionPlugin_7", "tdc-cadm-formplugin"));

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        CadreResumeCommonService cadreResumeCommonService = new CadreResumeCommonService();
        // Runs on every bind so the anchor items are set before the page shows its data.
        cadreResumeCommonService.setAnchorItems(anchorMap, this.getView(), "anchorcontrolap");
    }
}
