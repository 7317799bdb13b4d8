/*
 * Stand-in for the HR platform's export sheet column: a row-map key and its caption.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

public class HRExportHeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldAlias;
    private final String displayName;

    public HRExportHeadObject(String fieldAlias, String displayName) {
        this.fieldAlias = fieldAlias;
        this.displayName = displayName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
