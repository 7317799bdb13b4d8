/*
 * Small replacement of the sibling app's form service: marks fields whose changes do not make the
 * page dirty.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.StandInModel;

public class FormCommonService {

    public void setPropertyNotDataChanged(IDataModel model, String... fieldKeys) {
        if (model instanceof StandInModel) {
            ((StandInModel) model).ignoreChanges(fieldKeys);
        }
    }
}
