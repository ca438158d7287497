/*
 * Immutable messaging destination: a name and type, whether declaring it is skipped, and declare
 * arguments. Equality, hashing and ordering use only name and type, so instances differing only in
 * the other two fields are equal. Jackson builds it through the four-argument constructor.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ComparisonChain;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class Destination implements Comparable<Destination> {

    public final String name;
    public final DestinationType type;
    public final boolean skipDeclare;
    public final Map<String, Object> declareArguments;

    public Destination(String name, DestinationType type) {
        this(name, type, false, Collections.emptyMap());
    }

    @JsonCreator
    public Destination(@JsonProperty("name") String name,
                       @JsonProperty("type") @JsonDeserialize(as = com.valtevex.sdk.jms.DestinationType.class) DestinationType type,
                       @JsonProperty("skipDeclare") boolean skipDeclare,
                       @JsonProperty("declareArguments") Map<String, Object> declareArguments) {
        this.name = name;
        this.type = type;
        this.skipDeclare = skipDeclare;
        // A null map becomes an empty map; otherwise a read-only view is stored, so later changes
        // to the caller's map still show through.
        this.declareArguments = declareArguments == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(declareArguments);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Destination that)) return false;
        return Objects.equals(name, that.name) && type == that.type;
    }

    public int hashCode() {
        return Objects.hash(name, type);
    }

    @JsonIgnore
    public String toString() {
        // Only the name is trimmed: a name of " orders " appears as "orders" after the type's
        // string form and a colon.
        return type + ":" + name.trim();
    }

    @Override
    public int compareTo(Destination other) {
        // Sorts by name first; type only breaks ties, compared as its name() string rather than by
        // identity as in equals.
        return ComparisonChain.start()
                .compare(name, other.name)
                .compare(type.name(), other.type.name())
                .result();
    }
}
