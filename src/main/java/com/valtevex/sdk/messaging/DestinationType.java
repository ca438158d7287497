package com.valtevex.sdk.messaging;

/**
 * Type of a messaging destination.
 * QUEUE and TOPIC are the JMS destination types.
 */
public interface DestinationType {

    /**
     * Constants point at the jms implementation, so identity comparisons in Destination.equals
     * match deserialized values.
     */
    DestinationType QUEUE = com.valtevex.sdk.jms.DestinationType.QUEUE;

    DestinationType TOPIC = com.valtevex.sdk.jms.DestinationType.TOPIC;

    String name();
}
