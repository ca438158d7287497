/*
 * Converts the newer messaging SDK types into their deprecated jms counterparts, so the legacy jms
 * classes can wrap values that the messaging API builds. Each converter returns null for null
 * input and the same instance when the value already has the target type. Otherwise it copies the
 * fields, or maps an enum-like constant by its name.
 */
package com.valtevex.sdk.internal;

import com.valtevex.sdk.jms.Destination;
import com.valtevex.sdk.jms.DestinationType;
import com.valtevex.sdk.jms.MessageBodyType;
import com.valtevex.sdk.messaging.DestinationLookup;

import java.util.Optional;

public final class LegacyMessagingTypes {

    private LegacyMessagingTypes() {
    }

    public static Destination jmsDestination(com.valtevex.sdk.messaging.Destination destination) {
        // Only a plain messaging Destination is copied, with its type converted; a jms Destination
        // passes through unchanged.
        if (destination == null || destination instanceof Destination) {
            return (Destination) destination;
        }
        return new Destination(
                destination.name,
                jmsDestinationType(destination.type),
                destination.skipDeclare,
                destination.declareArguments);
    }

    public static DestinationType jmsDestinationType(com.valtevex.sdk.messaging.DestinationType type) {
        if (type == null || type instanceof DestinationType) {
            return (DestinationType) type;
        }
        return DestinationType.valueOf(type.name());
    }

    public static MessageBodyType jmsMessageBodyType(com.valtevex.sdk.messaging.MessageBodyType bodyType) {
        if (bodyType == null || bodyType instanceof MessageBodyType) {
            return (MessageBodyType) bodyType;
        }
        return new MessageBodyType(bodyType.value);
    }

    /**
     * An empty Optional stays empty. A non-messaging element must be an Enum, otherwise the cast
     * throws ClassCastException.
     */
    public static Optional<DestinationLookup> messagingDestinationLookup(Optional<?> destinationLookup) {
        return destinationLookup.map(lookup -> lookup instanceof DestinationLookup
                ? (DestinationLookup) lookup
                : DestinationLookup.valueOf(((Enum<?>) lookup).name()));
    }

    public static Optional<com.valtevex.sdk.ibmmq.DestinationLookup> ibmMqDestinationLookup(
            Optional<DestinationLookup> destinationLookup) {
        return destinationLookup.map(lookup -> com.valtevex.sdk.ibmmq.DestinationLookup.valueOf(lookup.name()));
    }
}
