/*
 * Stand-in for the HR platform's export sheet column: a key and its title.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

public class HRExportHeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
