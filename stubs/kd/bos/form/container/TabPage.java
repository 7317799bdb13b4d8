/*
 * Stand-in for the host platform's tab page.
 */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        state().put("text", text == null ? null : text.getLocaleValue());
    }
}
