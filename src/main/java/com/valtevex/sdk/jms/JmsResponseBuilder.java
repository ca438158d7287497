/*
 * Deprecated jms builder that reuses the messaging builder's state and logic but returns itself
 * under the jms type from every chained call, so legacy call chains keep that type.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.core.JsonProcessingException;

@Deprecated
public class JmsResponseBuilder extends com.valtevex.sdk.messaging.JmsResponseBuilder {

    public JmsResponseBuilder like(JmsResponse response) {
        super.like(response);
        return this;
    }

    @Override
    public JmsResponseBuilder like(com.valtevex.sdk.messaging.JmsResponse response) {
        super.like(response);
        return this;
    }

    @Override
    public JmsResponseBuilder withText(String text) {
        super.withText(text);
        return this;
    }

    @Override
    public JmsResponseBuilder withBytes(byte[] bytes) {
        super.withBytes(bytes);
        return this;
    }

    @Override
    public JmsResponseBuilder withObject(Object object) throws JsonProcessingException {
        super.withObject(object);
        return this;
    }

    @Override
    public JmsResponseBuilder withDestination(com.valtevex.sdk.messaging.Destination destination) {
        super.withDestination(destination);
        return this;
    }

    /**
     * Accepts the jms destination directly and stores it through the messaging withDestination.
     */
    public JmsResponseBuilder withDestination(Destination destination) {
        super.withDestination(destination);
        return this;
    }

    @Override
    public JmsResponse build() {
        // Converts the built messaging response with JmsResponse.of. It is returned as is when it
        // is already a jms JmsResponse, and copied field by field otherwise.
        return JmsResponse.of(super.build());
    }
}
