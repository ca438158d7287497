/*
 * Two reply-destination lookup choices; defaultValue returns the first, and isDefault checks it by
 * identity.
 */
package com.valtevex.sdk.messaging;

public enum DestinationLookup {

    USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION,

    USE_MAPPING_RESPONSE_DESTINATION;

    public static DestinationLookup defaultValue() {
        return USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION;
    }

    public boolean isDefault() {
        return defaultValue() == this;
    }
}
