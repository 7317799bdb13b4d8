/*
 * Stand-in for the host platform's print template lookup.
 */
package kd.bos.print.business.metedata;

import kd.bos.print.api.metedata.PrintMetadata;

public final class PrintMetadataUtil {

    private PrintMetadataUtil() {
    }

    public static PrintMetadata getPrintMetadata(String templateId) {
        return new PrintMetadata(templateId);
    }
}
