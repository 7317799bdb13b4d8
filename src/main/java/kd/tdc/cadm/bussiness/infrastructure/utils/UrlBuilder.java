/*
 * Builds the link to open a form of the app: domain, form id and URL parameters.
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {

    private final String domain;
    private final String formId;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public UrlBuilder(String domain, String formId) {
        this.domain = domain;
        this.formId = formId;
    }

    public UrlBuilder setParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    /** domain/index.html?formId=FORM&name=value... */
    public String builder() {
        StringBuilder url = new StringBuilder(domain.endsWith("/") ? domain : domain + "/");
        url.append("index.html?formId=").append(encode(formId));
        parameters.forEach((name, value) -> url.append('&').append(encode(name)).append('=').append(encode(value)));
        return url.toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
