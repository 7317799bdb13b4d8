/*
 * Stand-in for the host platform's print template metadata: the template id.
 */
package kd.bos.print.api.metedata;

import java.io.Serializable;

public class PrintMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public PrintMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
