/*
 * Stand-in for the host platform's multi-language value as the ORM reads it; one language here.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }
}
