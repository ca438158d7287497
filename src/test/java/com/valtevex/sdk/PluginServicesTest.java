/*
 * Checks three SDK utilities. It checks how PropertiesHelper reads property files from the
 * classpath or from a path, and how it splits lists. It checks how ValteVexServices passes on the
 * host's database connections, and which calls fail when none are supplied. It also checks the
 * order NAMED_VALUE_MATCHER_COMPARATOR gives WireMock string patterns and the display names that
 * subclassed response transformers report.
 */
package com.valtevex.sdk;

import com.github.tomakehurst.wiremock.matching.StringValuePattern;
import com.valtevex.sdk.database.DatabaseConnections;
import com.valtevex.sdk.file.FileMessageResponseTransformer;
import com.valtevex.sdk.ibmmq.IbmMqResponseTransformer;
import com.valtevex.sdk.messaging.TextJmsResponseTransformer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.valtevex.sdk.internal.NamedValueMatcherComparator.NAMED_VALUE_MATCHER_COMPARATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

class PluginServicesTest {

    @Test
    void propertiesAreReadFromTheClasspathOrAFileAndListsSplitOnCommas(@TempDir Path folder) throws Exception {
        // The expected " b" keeps its leading space, so parseList splits on commas without
        // trimming the pieces.
        assertEquals(List.of("a", " b"), PropertiesHelper.parseList(PropertiesHelper.readPropertiesFile("plugin.properties").getProperty("names")));
        // Blank input gives an empty list rather than a list with one blank element.
        assertEquals(List.of(), PropertiesHelper.parseList(" "));

        Path file = Files.writeString(folder.resolve("file.properties"), "key=value");
        assertEquals("value", PropertiesHelper.readPropertiesFile(file).getProperty("key"));
        // A path that does not exist is refused with an IllegalArgumentException, not an
        // IOException.
        assertThrows(IllegalArgumentException.class, () -> PropertiesHelper.readPropertiesFile(folder.resolve("missing.properties")));
    }

    @Test
    void servicesHandOnTheHostsDatabaseConnections() {
        DataSource orders = mock(DataSource.class);
        // DatabaseConnections can be a method reference, so dataSource(id) is its one abstract
        // method; here the id "orders" maps to the mock.
        DatabaseConnections connections = Map.of("orders", orders)::get;
        ValteVexServices services = ValteVexServices.withDatabaseConnections(connections);

        assertSame(orders, services.databaseConnections().dataSource("orders"));
        // connectionIds() is not backed by the lambda and throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> services.databaseConnections().connectionIds());
        // A ValteVexServices that overrides nothing has no connections, and asking for them throws
        // rather than returning null.
        assertThrows(UnsupportedOperationException.class, () -> new ValteVexServices() {
        }.databaseConnections());
        // A null argument fails at once in the factory, not later on first use.
        assertThrows(NullPointerException.class, () -> ValteVexServices.withDatabaseConnections(null));
    }

    @Test
    void matchersAreOrderedByNameThenExpectedValueAndTransformersDisplayTheirClassName() {
        List<StringValuePattern> matchers = new ArrayList<>(List.of(equalTo("b"), containing("z"), equalTo("a")));
        // Patterns sort by name first, so "contains" comes before both "equalTo" patterns; ties
        // are then ordered by expected value, so "a" comes before "b".
        matchers.sort(NAMED_VALUE_MATCHER_COMPARATOR);
        assertEquals(List.of(containing("z"), equalTo("a"), equalTo("b")), matchers);

        class OrderReplies extends TextJmsResponseTransformer {
        }
        class MqReplies extends IbmMqResponseTransformer {
        }
        class FileReplies extends FileMessageResponseTransformer {
        }
        // Each transformer type reports its subclass's simple class name, and this holds even for
        // local classes declared inside the test.
        assertEquals(List.of("OrderReplies", "MqReplies", "FileReplies"),
                List.of(new OrderReplies().getDisplayName(), new MqReplies().getDisplayName(), new FileReplies().getDisplayName()));
    }
}
