/*
 * Stand-in for the host platform's event fired while the page's control metadata loads; its
 * source is the form's show parameter.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
