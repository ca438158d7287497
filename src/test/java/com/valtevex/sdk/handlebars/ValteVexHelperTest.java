/*
 * Checks ValteVexHelper, the base class for Handlebars helpers. Helpers are registered under the
 * name the base class derives from the class name. When a helper fails, the template shows an
 * inline error marker by default. After setThrowErrors(true), the failure is thrown instead. That
 * flag is static and shared, so every test resets it afterwards. The block helper also shows
 * errorMessageMap, which answers values from the context and returns the error text for keys the
 * context lacks.
 */
package com.valtevex.sdk.handlebars;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.HandlebarsException;
import com.github.jknack.handlebars.Options;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValteVexHelperTest {

    static class JsonPathHelper extends ValteVexHelper<String> {
        @Override
        protected Object doApply(String path, Options options) {
            // An empty path throws, which the base class renders as an inline error instead of
            // failing the template.
            if (path.isEmpty()) {
                throw new IllegalArgumentException("empty path");
            }
            return "value of " + path;
        }
    }

    /**
     * A block helper that renders its block against the context, with the error text for what the
     * context does not hold.
     */
    static class EachMissingHelper extends ValteVexHelper<Object> {
        @Override
        protected Object doApply(Object parameter, Options options) throws IOException {
            if (parameter == null) {
                throw new IllegalStateException("no parameter");
            }
            // Renders the block against a map built from the current context; keys not in the
            // context render as an error marker carrying the text "not found".
            return options.fn(errorMessageMap(options.context, "not found"));
        }

        @Override
        protected boolean isBlockHelper() {
            // Returning true makes error markers open with "#", as in "{{#eachMissing ...".
            return true;
        }
    }

    private final Handlebars handlebars = new Handlebars();

    ValteVexHelperTest() {
        // Registers each helper under getName(), which turns JsonPathHelper into "jsonPath" and
        // EachMissingHelper into "eachMissing"; the templates below rely on these names.
        for (ValteVexHelper<?> helper : new ValteVexHelper<?>[] {new JsonPathHelper(), new EachMissingHelper()}) {
            handlebars.registerHelper(helper.getName(), helper);
        }
    }

    @AfterEach
    void resetThrowErrors() {
        // setThrowErrors is static, so resetting it after each test keeps a throwing setting from
        // leaking into tests that expect inline errors.
        ValteVexHelper.setThrowErrors(false);
    }

    private String render(String template) throws IOException {
        // Every template renders against a context where only "name" is defined, as "Ada".
        return handlebars.compileInline(template).apply(Map.of("name", "Ada"));
    }

    @Test
    void helperRendersUnderItsDerivedName() throws IOException {
        assertEquals("value of $.a", render("{{jsonPath '$.a'}}"));
    }

    @Test
    void failuresRenderInlineOrThrowOnceThrowErrorsIsSet() throws IOException {
        assertEquals("{{ jsonPath ERROR: empty path }}", render("{{jsonPath ''}}"));
        // Passing the number 7 to a String helper gives a type error naming the helper and the
        // class Integer, rendered inline.
        assertTrue(render("{{{jsonPath 7}}}").startsWith("{{ jsonPath ERROR: helper 'jsonPath' received parameter of type Integer"));
        // Handlebars passes the literal null, and the helper's exception shows up as a block-style
        // marker.
        assertEquals("{{#eachMissing ERROR: no parameter }}", render("{{#eachMissing null}}x{{/eachMissing}}"));

        ValteVexHelper.setThrowErrors(true);
        // With throwing on, the failure comes out as a HandlebarsException whose cause is a
        // TPHBException with the message "helper name: error".
        HandlebarsException thrown = assertThrows(HandlebarsException.class, () -> render("{{jsonPath ''}}"));
        assertInstanceOf(TPHBException.class, thrown.getCause());
        assertEquals("jsonPath: empty path", thrown.getCause().getMessage());
    }

    @Test
    void errorMessageMapAnswersContextValuesFirstThenTheErrorText() throws IOException {
        // "{{name}}" finds "Ada" in the context, while "{{age}}" is missing and renders the marker
        // with "not found", so the output is "Ada {{#eachMissing ERROR: not found }}".
        assertEquals("Ada {{#eachMissing ERROR: not found }}", render("{{#eachMissing 1}}{{name}} {{age}}{{/eachMissing}}"));
    }
}
