/*
 * Stand-in for the host platform's form metadata: its top-level control layouts.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
