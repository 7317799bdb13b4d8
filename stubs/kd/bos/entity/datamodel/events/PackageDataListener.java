/*
 * Stand-in for the host platform's listener of cell formatting.
 */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
