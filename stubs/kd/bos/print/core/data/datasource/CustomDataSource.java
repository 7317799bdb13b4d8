/*
 * Stand-in for the host platform's custom data source of a print template, known by its name.
 */
package kd.bos.print.core.data.datasource;

public class CustomDataSource {

    private final String dsName;

    public CustomDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
