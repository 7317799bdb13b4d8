/*
 * Stand-in for the host platform's answer to a message box; getValue is the answer's number.
 */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
