/*
 * Base class for Handlebars helpers that runs the subclass's doApply and converts any exception
 * into either a TPHBException or an error string rendered into the template, depending on one
 * process-wide switch. The helper name shown in messages is derived from the class's simple name,
 * and errorMessageMap wraps a Context so lookups that find nothing fall back to that error text.
 */
package com.valtevex.sdk.handlebars;

import com.github.jknack.handlebars.Context;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.google.common.collect.ForwardingMap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ValteVexHelper<T> implements Helper<T> {

    /**
     * Static and volatile, so one setThrowErrors call affects every helper instance on every
     * thread.
     */
    private static volatile boolean throwErrors = false;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ValteVexHelper() {
    }

    public static void setThrowErrors(boolean throwErrors) {
        ValteVexHelper.throwErrors = throwErrors;
    }

    protected static boolean throwErrorsEnabled() {
        return throwErrors;
    }

    @Override
    public Object apply(T parameter, Options options) throws IOException {
        try {
            return doApply(parameter, options);
        } catch (ClassCastException e) {
            String message = String.format("helper '%s' received parameter of type %s but expected a different type. Check the template expression uses the correct context variable.",
                    getName(),
                    parameter == null ? "null" : parameter.getClass().getSimpleName());
            logger.error(String.format("%s: %s", getClass().getCanonicalName(), message), e);
            if (throwErrors) {
                throw new TPHBException(getName() + ": " + message, e);
            }
            // Without throwing, the error text is returned as the helper's output, e.g. "{{
            // formatDate ERROR: msg }}" for an inline helper.
            return errorMessage(message);
        } catch (Exception e) {
            logger.error(String.format("%s had a problem while transforming: %s", getClass().getCanonicalName(), e.getMessage()), e);
            if (throwErrors) {
                throw new TPHBException(getName() + ": " + e.getMessage(), e);
            }
            return errorMessage(e.getMessage());
        }
    }

    protected abstract Object doApply(T parameter, Options options) throws IOException;

    protected boolean isBlockHelper() {
        return false;
    }

    public String getName() {
        // Strips a trailing "Helper" and lowercases the first letter, e.g. "FormatDateHelper"
        // gives "formatDate".
        String name = getClass().getSimpleName().replaceAll("Helper$", "");
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    protected String errorMessage(String message) {
        return errorMessage(getName(), isBlockHelper(), message);
    }

    protected Map<String, Object> errorMessageMap(Context context, String message) {
        return new ErrorReportingMap(context, errorMessage(message));
    }

    /**
     * blockHelperErrorMessage("foo", "bad") yields "{{#foo ERROR: bad }}"; the inline form yields
     * "{{ foo ERROR: bad }}".
     */
    public static String blockHelperErrorMessage(String name, String message) {
        return errorMessage("#" + name, message);
    }

    public static String inlineHelperMessage(String name, String message) {
        return errorMessage(" " + name, message);
    }

    private static String errorMessage(String name, boolean isBlockHelper, String message) {
        if (isBlockHelper) {
            return blockHelperErrorMessage(name, message);
        }
        return inlineHelperMessage(name, message);
    }

    private static String errorMessage(String helper, String message) {
        return "{{" + helper + " ERROR: " + message + " }}";
    }

    /**
     * Shared error-reporting map: unresolvable refs return the helper's error message.
     */
    private static class ErrorReportingMap extends ForwardingMap<String, Object> {
        private final Context context;
        private final String errorMessage;

        public ErrorReportingMap(Context context, String errorMessage) {
            this.context = context;
            this.errorMessage = errorMessage;
        }

        @Override
        protected Map<String, Object> delegate() {
            // The delegate is always empty, so inherited methods such as size and containsKey
            // report an empty map; only get consults the context.
            return Collections.emptyMap();
        }

        @Override
        public Object get(Object key) {
            // Returns the context value for the stringified key, or the error message when that
            // value is null.
            return ObjectUtils.firstNonNull(context.get(String.valueOf(key)), errorMessage);
        }

        @Override
        public String toString() {
            return errorMessage;
        }
    }
}
