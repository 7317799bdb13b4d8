/*
 * Stand-in for the HR platform's image URL helper: a stored image path becomes a full URL under
 * the image server address of the stand-in (system property "imageServer", empty by default).
 */
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return System.getProperty("imageServer", "") + "/" + path.replaceFirst("^/", "");
    }
}
