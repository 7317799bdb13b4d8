/*
 * Stand-in for the host platform's operation of a form.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {

    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final IFormView view;

    public AbstractOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
