/*
 * Base class whose constructor converts the given destination and body type, through
 * LegacyMessagingTypes, into final public fields that are set once per instance.
 */
package com.valtevex.sdk.messaging;

import com.valtevex.sdk.internal.LegacyMessagingTypes;

// Exposes the destination and body type as the legacy jms SDK types
abstract class JmsResponseLegacyFields {
    public final com.valtevex.sdk.jms.Destination destination;
    public final com.valtevex.sdk.jms.MessageBodyType bodyType;

    JmsResponseLegacyFields(Destination destination, MessageBodyType bodyType) {
        this.destination = LegacyMessagingTypes.jmsDestination(destination);
        this.bodyType = LegacyMessagingTypes.jmsMessageBodyType(bodyType);
    }
}
