/*
 * Stand-in for the host platform's show types of a form.
 */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm, NewTabPage
}
