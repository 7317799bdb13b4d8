/*
 * Stand-in for the host platform's multi-language string; one language here.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
