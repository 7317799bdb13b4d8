/*
 * Sends the app's to-do messages through the host's message center: one message from a message
 * template to the given users, linking to the bill and tagged with its nomination.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class BosMessageService {

    private BosMessageService() {
    }

    /**
     * 发送模板消息
     *
     * @param contentUrl   消息打开的链接
     * @param userIds      接收人
     * @param nominateId   任免单ID
     * @param entityNumber 业务单据标识
     * @param tplScene     消息模板场景
     * @param bizDataId    业务单据ID
     */
    public static void sendTemplateMessage(String contentUrl, List<Long> userIds, Long nominateId, String entityNumber,
                                           String tplScene, Long bizDataId) {
        MessageInfo message = new MessageInfo();
        message.setContentUrl(contentUrl);
        message.setUserIds(userIds);
        message.setEntityNumber(entityNumber);
        message.setBizDataId(bizDataId);
        message.setTplScene(tplScene);
        message.setTag(String.valueOf(nominateId));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
