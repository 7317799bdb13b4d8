/*
 * Stand-in for the host platform's result of an operation: success, the pks that passed, and the
 * messages about those that did not.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {

    private boolean showMessage = true;

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private int billCount;
    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** Bill numbers of the bills the operation ran on, by primary key. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /** Records a failure of one bill. */
    public void addError(Object pkValue, String text) {
        success = false;
        allErrorOrValidateInfo.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getTitle() {
                return text;
            }
        });
    }
}
