/*
 * Rebuilds a MessageBodyType from JSON, pairing with MessageBodyTypeSerializer, which writes the
 * type as a single string.
 */
package com.valtevex.sdk.internal.messaging;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.valtevex.sdk.jms.MessageBodyType;

import java.io.IOException;

public class MessageBodyTypeDeserializer extends JsonDeserializer<MessageBodyType> {

    @Override
    public MessageBodyType deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException {
        // The current token's text is passed through unchanged, with no validation.
        return new MessageBodyType(parser.getText());
    }
}
