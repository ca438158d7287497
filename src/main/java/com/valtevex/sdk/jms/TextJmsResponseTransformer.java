/*
 * Base class for transformers that act only on text request messages, in both the javax and the
 * jakarta JMS APIs. The final entry points check the request type and do one of two things. For a
 * non-text message they log a warning and return the response untouched. For a text message they
 * downcast it and call the overridable text hooks. The javax hook that takes parameters falls back
 * to the older three-argument hook, which throws unless overridden, and the jakarta hook throws
 * unless overridden. isJakartaPlugin reports whether the concrete class declares its own jakarta
 * text hook.
 */
package com.valtevex.sdk.jms;

import com.github.tomakehurst.wiremock.extension.Parameters;

import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A JMS response transformer that only supports text responses.
 */
@Deprecated
public abstract class TextJmsResponseTransformer extends JmsResponseTransformer {

    /**
     * Final, so a subclass cannot skip the text-message check and receive other message kinds.
     */
    @Override
    protected final JmsResponse doTransform(Destination requestDestination, Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        if (!(requestMessage instanceof TextMessage)) {
            logger.warn("Skipping because not a text message");
            return response;
        }

        // Overload resolution on the TextMessage cast routes this call to the text hook below, not
        // back to this method.
        return doTransform(requestDestination, (TextMessage)requestMessage, response, parameters);
    }

    @Override
    protected final JmsResponse doTransformJakarta(com.valtevex.sdk.messaging.Destination requestDestination, jakarta.jms.Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        if (!(requestMessage instanceof jakarta.jms.TextMessage)) {
            logger.warn("Skipping because not a text message");
            return response;
        }

        return doTransformJakarta(requestDestination, (jakarta.jms.TextMessage) requestMessage, response, parameters);
    }

    /**
     * Override this to take advantage of earlier logic in this class.
     */
    @Deprecated
    protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response) throws Exception {
        // Reached only when a subclass overrides neither javax text hook.
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }

    /**
     * Override this to take advantage of earlier logic in this class.
     */
    protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        // By default the parameters are dropped and the call goes to the deprecated three-argument
        // hook, so subclasses that override only that older signature still run.
        return doTransform(requestDestination, requestMessage, response);
    }

    /**
     * Override this to take advantage of earlier logic in this class.
     */
    protected JmsResponse doTransformJakarta(com.valtevex.sdk.messaging.Destination requestDestination, jakarta.jms.TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        // Reached only when a subclass handles jakarta messages without overriding this hook.
        throw new IllegalStateException(getDisplayName() + " must implement doTransformJakarta");
    }

    @Override
    public boolean isJakartaPlugin() {
        try {
            // getDeclaredMethod searches only the runtime class itself, so an override inherited
            // from an intermediate subclass is not found and the result is false.
            getClass().getDeclaredMethod("doTransformJakarta",
                    com.valtevex.sdk.messaging.Destination.class,
                    jakarta.jms.TextMessage.class,
                    JmsResponse.class,
                    Parameters.class);

            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
