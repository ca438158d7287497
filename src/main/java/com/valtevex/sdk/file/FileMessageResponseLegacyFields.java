/*
 * Keeps jms-typed copies of a response's destination and body type, converted once at construction
 * through LegacyMessagingTypes, so callers reading these fields get the deprecated types.
 */
package com.valtevex.sdk.file;

import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.jms.Destination;
import com.valtevex.sdk.jms.MessageBodyType;

// Holds the destination and body type as the deprecated jms types.
abstract class FileMessageResponseLegacyFields {
    public final Destination destination;
    public final MessageBodyType bodyType;

    FileMessageResponseLegacyFields(com.valtevex.sdk.messaging.Destination destination, com.valtevex.sdk.messaging.MessageBodyType bodyType) {
        this.destination = LegacyMessagingTypes.jmsDestination(destination);
        this.bodyType = LegacyMessagingTypes.jmsMessageBodyType(bodyType);
    }
}
