/*
 * Joins the configured base URL to path parts and appends encoded query strings. The system
 * property is read on every call, so a change to it applies to the next URL built.
 */
package com.garvelia.wordcraft.utility;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the server's URLs. The base URL is a setting: the system property "wordcraft.api",
 * http://localhost:8080 when it is not set.
 */
public class Api {
    private static final String TAG = "Api";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080";

    /**
     * The base URL followed by the parts joined as given.
     */
    public static String getEndpoint(String... parts) {
        StringBuilder url = new StringBuilder(System.getProperty("wordcraft.api", DEFAULT_BASE_URL));
        for (String part : parts) {
            url.append(part);
        }
        return url.toString();
    }

    /**
     * Appends the parameters as a URL-encoded query string.
     */
    public static String addParameters(String url, Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // The first pair gets ? and later pairs get &, so url must not already hold a query.
            // An empty map returns url unchanged, and pairs follow the map's iteration order.
            query.append(query.length() == 0 ? "?" : "&")
                    .append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        return url + query;
    }
}
