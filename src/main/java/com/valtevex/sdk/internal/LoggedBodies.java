/*
 * Shortens message bodies before they are logged, using a character limit kept in a volatile
 * static so every later call on any thread sees a change. The reflective toString abbreviates only
 * a String field named text.
 */
package com.valtevex.sdk.internal;

import java.lang.reflect.Field;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class LoggedBodies {

    public static final int DEFAULT_MAX_LOGGED_CHARACTERS = 10_000;

    private static volatile int maxLoggedCharacters = DEFAULT_MAX_LOGGED_CHARACTERS;

    private LoggedBodies() {
    }

    public static void setMaxLoggedCharacters(int maxLoggedCharacters) {
        // Negative limits fall back to the default. Zero is kept, and it cuts every non-empty body
        // down to just its length note.
        LoggedBodies.maxLoggedCharacters = maxLoggedCharacters < 0
                ? DEFAULT_MAX_LOGGED_CHARACTERS
                : maxLoggedCharacters;
    }

    public static String abbreviated(String body) {
        int max = maxLoggedCharacters;
        if (body == null || body.length() <= max) {
            return body;
        }
        // Steps back one character when the cut would split a surrogate pair, and the max > 0
        // check avoids charAt(-1). With max 10000 and a 12345-character body, the result is the
        // first 10000 characters followed by "... (12345 characters)".
        int end = max > 0 && Character.isHighSurrogate(body.charAt(max - 1)) ? max - 1 : max;
        return body.substring(0, end)
                + "... (" + body.length() + " characters)";
    }

    public static String toStringWithTextAbbreviated(Object object, String... excludedFieldNames) {
        return new ReflectionToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE) {
            @Override
            protected Object getValue(Field field) throws IllegalAccessException {
                Object value = super.getValue(field);
                return "text".equals(field.getName()) && value instanceof String
                        ? abbreviated((String) value)
                        : value;
            }
        }.setExcludeFieldNames(excludedFieldNames).toString();
    }
}
