/*
 * Stand-in for the host platform's multi-language string; one language here.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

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

    /** Sets the text of a language; the one language here takes it. */
    public void setItem(String lang, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
