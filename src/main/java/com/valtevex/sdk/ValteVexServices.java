/*
 * Service lookup interface whose accessor throws UnsupportedOperationException by default; the
 * static factory returns an instance exposing one fixed DatabaseConnections.
 */
package com.valtevex.sdk;

import com.valtevex.sdk.database.DatabaseConnections;

import java.util.Objects;

public interface ValteVexServices {

    default DatabaseConnections databaseConnections() {
        throw new UnsupportedOperationException("This ValteVexServices does not provide databaseConnections()");
    }

    /**
     * Rejects null up front, so the returned instance never hands back null.
     */
    static ValteVexServices withDatabaseConnections(DatabaseConnections databaseConnections) {
        Objects.requireNonNull(databaseConnections, "databaseConnections");
        return new ValteVexServices() {
            @Override
            public DatabaseConnections databaseConnections() {
                return databaseConnections;
            }
        };
    }
}
