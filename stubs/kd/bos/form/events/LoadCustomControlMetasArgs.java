/*
 * Stand-in for the host platform's event where plug-ins add control metadata; its source is the
 * form's show parameter.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
