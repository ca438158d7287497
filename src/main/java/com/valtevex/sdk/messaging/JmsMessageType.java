/*
 * Maps a message body type to the class name of the javax JMS message interface that carries it.
 * Text, or a null body type, maps to TextMessage, and every other recognised type maps to
 * BytesMessage.
 */
package com.valtevex.sdk.messaging;

import javax.jms.BytesMessage;
import javax.jms.TextMessage;

public class JmsMessageType {

    public static String jmsMessageType(MessageBodyType bodyType) {
        // A null body type is treated as TEXT, so callers without a body type get a text message.
        if (bodyType == null || MessageBodyType.TEXT.equals(bodyType)) {
            return TextMessage.class.getName();
        } else if (MessageBodyType.BYTES.equals(bodyType) || MessageBodyType.PRINTABLE_CHARACTERS.equals(bodyType)) {
            return BytesMessage.class.getName();
        } else if (bodyType.isJavaObject()) {
            // There is no Java specific JMS message, so just use the conventional BytesMessage.
            return BytesMessage.class.getName();
        } else if (bodyType.isProtoMessageType() || bodyType.isJavaProtoMessageType()) {
            // There is no proto specific JMS message, so just use the conventional BytesMessage.
            return BytesMessage.class.getName();
        } else {
            // Reached for UNKNOWN and for any other type that none of the branches above
            // recognise.
            throw new IllegalStateException("Unknown JMS message type: " + bodyType);
        }
    }
}
