package com.valtevex.sdk.database;

import java.util.Set;

import javax.sql.DataSource;

/**
 * Provides access to the {@link DataSource} for a given connection id.
 */
@FunctionalInterface
public interface DatabaseConnections {

    DataSource dataSource(String connectionId);

    /**
     * Optional listing; implementations that cannot enumerate their ids throw instead of returning
     * an empty set.
     */
    default Set<String> connectionIds() {
        throw new UnsupportedOperationException("This DatabaseConnections does not list its connection ids");
    }
}
