/*
 * Stand-in for the host platform's tips of a control.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String triggerType;
    private boolean showIcon;
    private LocaleString content;
    private String billno;
    private String iconClassName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    /** The form a "bill" tip opens. */
    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }
}
