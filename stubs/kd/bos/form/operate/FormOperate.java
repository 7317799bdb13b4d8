/*
 * Stand-in for the host platform's form operation.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        super(operateKey, operateType, option, view);
    }
}
