/*
 * Sends the app's template messages (to-do notices) to users: one message record per receiver,
 * with the template, the bill it is about, its nomination and the link that opens it.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BosMessageService {

    private static final String MESSAGE_ENTITY = "bos_message";

    private BosMessageService() {
    }

    public static void sendTemplateMessage(String contentUrl, List<Long> userIds, Long nominateId, String entityNumber,
                                           String templateNumber, Long billId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MESSAGE_ENTITY);
        for (Long userId : userIds) {
            DynamicObject message = new DynamicObject(new DynamicObjectType(MESSAGE_ENTITY));
            message.set("template", templateNumber);
            message.set("entitynumber", entityNumber);
            message.set("bizdataid", billId);
            message.set("nominatebill", nominateId);
            message.set("receiver", userId);
            message.set("contenturl", contentUrl);
            message.set("createtime", new Date());
            helper.saveOne(message);
        }
    }
}
