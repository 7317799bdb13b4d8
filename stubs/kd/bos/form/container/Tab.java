/*
 * Stand-in for the host platform's tab: remembers the page last activated.
 */
package kd.bos.form.container;

public class Tab extends Container {

    public void activeTab(String tabPageKey) {
        state().put("activeTab", tabPageKey);
    }

    public String getCurrentTab() {
        return (String) state().get("activeTab");
    }
}
