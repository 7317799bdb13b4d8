/*
 * Builds the link that opens a form of the app: the domain URL, the form id and query parameters.
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {

    private final String domainUrl;
    private final String formId;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public UrlBuilder(String domainUrl, String formId) {
        this.domainUrl = domainUrl;
        this.formId = formId;
    }

    public UrlBuilder setParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public String builder() {
        StringBuilder url = new StringBuilder(domainUrl).append("/index.html?formId=").append(formId);
        parameters.forEach((name, value) -> url.append('&').append(name).append('=')
            .append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return url.toString();
    }
}
