package com.valtevex.sdk.jms;

/**
 * Kept for callers of the jms package; new code takes the messaging DestinationLookup.
 */
@Deprecated /* use com.valtevex.sdk.messaging.DestinationLookup */
public enum DestinationLookup {

    /**
     * Use the reply-to destination from the request and if the request
     * does not provide one, use the mapping responses destination.
     */
    USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION,

    /**
     * Always use the mapping responses destination, even if the request specifies a reply to.
     */
    USE_MAPPING_RESPONSE_DESTINATION;

    /**
     * Falling back to the mapping destination keeps a reply routable when the request carries no
     * reply-to.
     */
    public static DestinationLookup defaultValue() {
        return USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION;
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public boolean isDefault() {
        return defaultValue() == this;
    }
}
