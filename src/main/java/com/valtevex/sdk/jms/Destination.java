/*
 * Legacy jms Destination that extends the messaging Destination and exposes its type as the jms
 * DestinationType, converting a messaging type through LegacyMessagingTypes.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevex.sdk.internal.LegacyMessagingTypes;

import java.util.Map;

@Deprecated
public class Destination extends com.valtevex.sdk.messaging.Destination {

    /**
     * Hides the superclass type field; the constructor sets both to the same value.
     */
    public final DestinationType type;

    public Destination(String name, com.valtevex.sdk.messaging.DestinationType type) {
        this(name, LegacyMessagingTypes.jmsDestinationType(type), false, null);
    }

    public Destination(String name, DestinationType type) {
        this(name, type, false, null);
    }

    /**
     * Jackson creates instances through this constructor from the name, type, skipDeclare and
     * declareArguments properties.
     */
    @JsonCreator
    public Destination(
            @JsonProperty("name") String name,
            @JsonProperty("type") DestinationType type,
            @JsonProperty("skipDeclare") boolean skipDeclare,
            @JsonProperty("declareArguments") Map<String, Object> declareArguments) {
        super(name, type, skipDeclare, declareArguments);
        this.type = type;
    }

    public int compareTo(Destination other) {
        return super.compareTo(other);
    }
}
