package org.n52.security.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URLUtils {

    private URLUtils() {
    }

    /**
     * Encodes a query name or value as UTF-8.
     */
    public static String encodeForURL(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends each non-empty segment after exactly one '/'. With only empty segments the endpoint
     * comes back unchanged.
     */
    public static String buildSubUrl(String endpoint, String... subpath) {
        String url = endpoint;
        for (String segment : subpath) {
            if (!segment.isEmpty())
            {
                url = url.replaceAll("/+$", "") + "/" + segment.replaceAll("^/+", "");
            }
        }
        return url;
    }
}
