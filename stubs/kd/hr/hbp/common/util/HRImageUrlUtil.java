/*
 * Stand-in for the HR platform's image URL helper: a stored image path under the domain URL.
 */
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
