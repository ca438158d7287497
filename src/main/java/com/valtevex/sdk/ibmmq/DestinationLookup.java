/*
 * Offers two deprecated lookup choices and makes the first constant the default.
 */
package com.valtevex.sdk.ibmmq;

@Deprecated
public enum DestinationLookup {
    USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION,
    USE_MAPPING_RESPONSE_DESTINATION;

    public static DestinationLookup defaultValue() {
        return USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION;
    }

    public boolean isDefault() {
        // Enum constants are singletons, so an identity comparison is enough here.
        return defaultValue() == this;
    }

}
