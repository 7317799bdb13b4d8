/*
 * Builds the link that opens a form of the app: the domain URL, the form id and the parameters.
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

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

    public UrlBuilder setParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public String builder() {
        StringBuilder url = new StringBuilder(domainUrl).append("/index.html?formId=").append(formId);
        parameters.forEach((key, value) -> url.append('&').append(key).append('=').append(value));
        return url.toString();
    }
}
