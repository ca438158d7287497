package com.valtevex.sdk.jms;

/**
 * Implements the messaging interface so these constants can be passed wherever the newer type is
 * expected.
 */
@Deprecated /* use com.valtevex.sdk.messaging.DestinationType */
public enum DestinationType implements com.valtevex.sdk.messaging.DestinationType {

    /**
     * A point to point queue
     */
    QUEUE,

    /**
     * Publish / subscribe topic
     */
    TOPIC
}
