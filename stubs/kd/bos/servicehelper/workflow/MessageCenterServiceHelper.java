/*
 * Stand-in for the host platform's message center: a sent message is a "bos_message" row in the
 * stand-in store (receivers, url, entitynumber, bizdataid, tplscene, tag).
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** Sends the message and returns its id. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_message"));
        row.set("receivers", new java.util.ArrayList<>(message.getUserIds()));
        row.set("url", message.getContentUrl());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("tplscene", message.getTplScene());
        row.set("tag", message.getTag());
        return (Long) Store.get().save(row);
    }
}
