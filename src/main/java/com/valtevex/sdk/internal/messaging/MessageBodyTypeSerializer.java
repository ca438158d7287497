/*
 * Writes a MessageBodyType to JSON as one string, the inverse of MessageBodyTypeDeserializer, so a
 * value round-trips unchanged.
 */
package com.valtevex.sdk.internal.messaging;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valtevex.sdk.jms.MessageBodyType;

import java.io.IOException;

public class MessageBodyTypeSerializer extends JsonSerializer<MessageBodyType> {

    @Override
    public void serialize(
            MessageBodyType messageBodyType,
            JsonGenerator gen,
            SerializerProvider serializers)
            throws IOException {
        // Emits the public value field directly as a JSON string, not as an object.
        gen.writeString(messageBodyType.value);
    }
}
