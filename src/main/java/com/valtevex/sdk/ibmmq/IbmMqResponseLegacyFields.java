/*
 * Stores the JMS-typed form of a messaging destination for response classes, converting it once at
 * construction through LegacyMessagingTypes.
 */
package com.valtevex.sdk.ibmmq;

import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.jms.Destination;

/**
 * Holds the destination in its legacy JMS type.
 */
abstract class IbmMqResponseLegacyFields {

    public final Destination destination;

    IbmMqResponseLegacyFields(com.valtevex.sdk.messaging.Destination destination) {
        this.destination = LegacyMessagingTypes.jmsDestination(destination);
    }
}
