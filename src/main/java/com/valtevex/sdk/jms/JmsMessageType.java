/*
 * Deprecated jms alias whose only method delegates to the messaging JmsMessageType mapping.
 */
package com.valtevex.sdk.jms;

@Deprecated
public class JmsMessageType extends com.valtevex.sdk.messaging.JmsMessageType {

    public static String jmsMessageType(MessageBodyType bodyType) {
        return com.valtevex.sdk.messaging.JmsMessageType.jmsMessageType(bodyType);
    }
}
