/*
 * The adjust-members dialog of an examine bill's coop row (cadm_examadjustperson), the twin of the
 * inspection bill's ExpedAdjustPersonEdit. It shows the members ("coophandler") and interviewees
 * ("interviewee") of the examine coop on the parent's "entryentity" row given by the
 * "currentRowIndex" parameter, shows "adjusthandler" only while the members differ from the row's,
 * and on a successful "confirm" returns the row index and both lists to the parent and closes.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * @desc 调配考察人员-考察组成员、受邀人
 */
public final class ExamAdjustPersonEdit extends HRCoreBaseBillEdit {

    private static final String ADJUST_HANDLER = "adjusthandler";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject coopRow = parentRow();
        this.getModel().setValue("coophandler", coopRow.getDynamicObjectCollection("examinecoop.coophandler"));
        this.getModel().setValue("interviewee", coopRow.getDynamicObjectCollection("examinecoop.interviewee"));
        this.getView().setVisible(Boolean.FALSE, ADJUST_HANDLER);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("currentRowIndex", this.getView().getFormShowParameter().getCustomParam("currentRowIndex"));
            returnData.put("coophandler", this.getModel().getEntryEntity("coophandler"));
            returnData.put("interviewee", this.getModel().getEntryEntity("interviewee"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("coophandler".equals(e.getProperty().getName())) {
            // 考察组成员与协作单的不同时才显示“调整人员说明”
            boolean changed = !userIds(parentRow().getDynamicObjectCollection("examinecoop.coophandler"))
                .equals(userIds(this.getModel().getDataEntity().getDynamicObjectCollection("coophandler")));
            this.getView().setVisible(changed, ADJUST_HANDLER);
        }
    }

    private DynamicObject parentRow() {
        int currentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("currentRowIndex");
        return this.getView().getParentView().getModel().getEntryRowEntity("entryentity", currentRowIndex);
    }

    private static Set<Long> userIds(DynamicObjectCollection users) {
        return users.stream().map(user -> user.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }
}
