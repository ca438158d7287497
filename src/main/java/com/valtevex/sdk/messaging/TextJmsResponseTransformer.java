/*
 * Narrows both transformer hooks to text messages. The inherited hooks are final and check the
 * request type. For a non-text message they log a warning and return the mapping's response
 * unchanged; otherwise they cast and delegate to the TextMessage overloads that subclasses
 * implement.
 */
package com.valtevex.sdk.messaging;

import com.github.tomakehurst.wiremock.extension.Parameters;

import javax.jms.Message;
import javax.jms.TextMessage;

public abstract class TextJmsResponseTransformer extends JmsResponseTransformer {


    @Override
    protected final JmsResponse doTransform(Destination requestDestination, Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        if (!(requestMessage instanceof TextMessage)) {
            logger.warn("Skipping because not a text message");
            return response;
        }
        return doTransform(requestDestination, (TextMessage) requestMessage, response, parameters);
    }

    @Override
    protected final JmsResponse doTransformJakarta(Destination requestDestination, jakarta.jms.Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        if (!(requestMessage instanceof jakarta.jms.TextMessage)) {
            logger.warn("Skipping because not a text message");
            return response;
        }
        return doTransformJakarta(requestDestination, (jakarta.jms.TextMessage) requestMessage, response, parameters);
    }

    /**
     * These are overloads, not overrides: a subclass implements them, and if left alone they
     * throw, which the base class turns into an error response.
     */
    protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }


    protected JmsResponse doTransformJakarta(Destination requestDestination, jakarta.jms.TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        throw new IllegalStateException(getDisplayName() + " must implement doTransformJakarta");
    }

    @Override
    public boolean isJakartaPlugin() {
        // This must test for the TextMessage signature, because the Message variant is declared on
        // this abstract class, so a lookup on the concrete subclass could never find it.
        return declaresMethod("doTransformJakarta", Destination.class, jakarta.jms.TextMessage.class, JmsResponse.class, Parameters.class);
    }

}
