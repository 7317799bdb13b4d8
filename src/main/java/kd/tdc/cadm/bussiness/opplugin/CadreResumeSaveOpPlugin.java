/*
 * The save operation of a cadre resume saved from its page: marks the resume user-saved, so the
 * resume tasks keep the details the user entered.
 */
package kd.tdc.cadm.bussiness.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.OperationPlugin;

public class CadreResumeSaveOpPlugin implements OperationPlugin {

    @Override
    public void execute(String operateKey, DynamicObject row, OperateOption option) {
        row.set("usersaved", Boolean.TRUE);
    }
}
