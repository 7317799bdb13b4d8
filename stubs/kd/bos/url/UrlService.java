/*
 * Stand-in for the host platform's URL service: the domain URL comes from the system property
 * "domain.contextUrl" (this machine by default).
 */
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
