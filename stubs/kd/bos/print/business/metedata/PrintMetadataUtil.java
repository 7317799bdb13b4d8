/*
 * Stand-in for the host platform's print template reader: the template row of the store.
 */
package kd.bos.print.business.metedata;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.stub.Store;

public final class PrintMetadataUtil {

    private PrintMetadataUtil() {
    }

    public static PrintMetadata getPrintMetadata(String templateId) {
        return new PrintMetadata(Store.get().load("bos_manageprinttpl", templateId));
    }
}
