/*
 * Fluent builder that assembles a JmsResponse from a destination, a body text and a body type.
 * Each body setter also fixes the type, so the text always matches how it was encoded. Call like
 * first to copy an existing response, then override only the fields that should change.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevex.sdk.internal.encoding.Base64Representation;
import com.valtevex.sdk.internal.encoding.ObjectJsonRepresentation;

public class JmsResponseBuilder {
    private Destination destination;
    private String text;
    private MessageBodyType bodyType;

    public JmsResponseBuilder like(JmsResponse response) {
        this.destination = response.destination;
        this.text = response.effectiveText();
        this.bodyType = response.bodyType;
        return this;
    }

    public JmsResponseBuilder withText(String text) {
        this.text = text;
        this.bodyType = MessageBodyType.TEXT;
        return this;
    }

    public JmsResponseBuilder withBytes(byte[] bytes) {
        // Bytes are kept as Base64 text tagged BYTES, so the body can still travel as a string.
        this.text = Base64Representation.encodeBase64(bytes);
        this.bodyType = MessageBodyType.BYTES;
        return this;
    }

    public JmsResponseBuilder withObject(Object object) throws JsonProcessingException {
        this.text = ObjectJsonRepresentation.objectToJson(object);
        this.bodyType = MessageBodyType.javaClassType(object);
        return this;
    }

    public JmsResponseBuilder withDestination(Destination destination) {
        this.destination = destination;
        return this;
    }

    public JmsResponse build() {
        // build always stamps NO_TRANSFORMER, the class name the transformer base class requires
        // on any transformed result.
        return new JmsResponse(destination, JmsResponse.NO_TRANSFORMER, text, bodyType);
    }
}
