/*
 * Stand-in for the host platform's org tree query parameter.
 */
package kd.bos.org.model;

public class OrgTreeParam {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
