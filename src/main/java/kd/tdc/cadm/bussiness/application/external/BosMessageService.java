/*
 * Sends the app's notification messages. A template message is kept as a message record
 * (bos_message): the template, the business entity and record, the nomination, the receivers and
 * the link the message opens.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BosMessageService {

    private BosMessageService() {
    }

    /**
     * Sends the template message templateNumber about the record bizId of entityNumber (for the
     * nomination nominateId) to the receivers, linking contentUrl.
     */
    public static void sendTemplateMessage(String contentUrl, List<Long> receivers, Long nominateId,
                                           String entityNumber, String templateNumber, Long bizId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_message");
        DynamicObject message = helper.generateEmptyDynamicObject();
        message.set("template", templateNumber);
        message.set("entitynumber", entityNumber);
        message.set("bizdataid", bizId);
        message.set("nominatebill", nominateId);
        message.set("contenturl", contentUrl);
        message.set("sender", RequestContext.get().getCurrUserId());
        message.set("sendtime", new Date());
        DynamicObjectCollection receiverRows = message.getDynamicObjectCollection("receivers");
        receivers.forEach(receiver -> receiverRows.addNew().set("fbasedataid", receiver));
        helper.saveOne(message);
    }
}
