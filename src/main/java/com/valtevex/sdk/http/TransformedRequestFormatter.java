/*
 * Renders headers and cookies as indented lines for TransformedRequest.toString, one entry per
 * line, each ending with the platform line separator; an empty collection gives an empty string.
 */
package com.valtevex.sdk.http;

import com.github.tomakehurst.wiremock.http.Cookie;
import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.google.common.collect.ImmutableMap;

final class TransformedRequestFormatter {

    private static final String NL = System.lineSeparator();

    private TransformedRequestFormatter() {
        // static utility class
    }

    static String asString(ImmutableMap<String, Cookie> cookies) {
        StringBuilder result = new StringBuilder();
        for (String key : cookies.keySet()) {
            // Cookie values are joined with commas, e.g. a cookie named session with values a and
            // b gives "    session: a,b".
            result.append("    ").append(key).append(": ").append(String.join(",", cookies.get(key).getValues())).append(NL);
        }
        return result.toString();
    }

    static String asString(HttpHeaders httpHeaders) {
        StringBuilder result = new StringBuilder();
        for (HttpHeader httpHeader : httpHeaders.all()) {
            // Header values are appended through the list's own toString, so they appear in
            // brackets, e.g. "    Accept: [text/html]".
            result.append("    ").append(httpHeader.key()).append(": ").append(httpHeader.values()).append(NL);
        }
        return result.toString();
    }
}
