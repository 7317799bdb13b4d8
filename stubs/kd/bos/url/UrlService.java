/*
 * Stand-in for the host platform's URL service: the domain context URL is the "domain.contexturl"
 * system property (a run or a test sets it), or a local default.
 */
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost:8080/ierp");
    }
}
