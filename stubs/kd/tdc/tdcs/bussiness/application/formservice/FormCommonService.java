/*
 * Small replacement of the sibling app's form service: fields kept out of the host's data-changed
 * check when the page closes.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.entity.datamodel.IDataModel;

public class FormCommonService {

    public void setPropertyNotDataChanged(IDataModel model, String... fieldKeys) {
        for (String key : fieldKeys) {
            model.getDataEntity().getDataEntityState().setBizChanged(key, false);
        }
    }
}
