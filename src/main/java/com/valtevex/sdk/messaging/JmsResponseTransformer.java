/*
 * Base class for plugins that rewrite a mapping's JMS response from the incoming request. Callers
 * use one of two final entry points. transformJakarta takes a jakarta message. transform takes a
 * javax message and routes it to the jakarta hook, wrapping the message, when the subclass
 * declares that hook, and to the javax hook otherwise. Either path then requires the result to
 * carry NO_TRANSFORMER as its transformer class name. Any exception or wrong name becomes a logged
 * error response sent to the mapping's original destination instead of propagating.
 */
package com.valtevex.sdk.messaging;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.internal.RenderableInUI;

import jakarta.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JmsResponseTransformer implements RenderableInUI {
    /**
     * Shared with subclasses; every error path below also logs through it.
     */
    protected final Logger logger;

    @SuppressWarnings("unused")
    public JmsResponseTransformer() {
        this(LoggerFactory.getLogger(JmsResponseTransformer.class));
    }

    public JmsResponseTransformer(Logger logger) {
        this.logger =  logger;
    }

    /**
     * Transforms a {@link JmsResponse} e.g. change the text of the response based on stuff sent in the request.
     * @param requestDestination destination the message is sent to
     * @param requestMessage message that needs a response
     * @param response response to extract from and to base the resulting JmsResponse on
     * @param parameters parameters from the transformer configuration
     * @return JmsResponse - the transformed response, or an error response if the transformed
     * {@code jmsResponseTransformerClassName} was not NO_TRANSFORMER or the transformation failed
     */
    public final JmsResponse transformJakarta(Destination requestDestination, Message requestMessage, JmsResponse response, Parameters parameters) {
        try {
            JmsResponse transformed = doTransformJakarta(requestDestination, requestMessage, response, parameters);
            // Even a successful result is validated, and one naming any class other than
            // NO_TRANSFORMER is replaced by an error response.
            return checkTransformerClassName(response, transformed);
        } catch (Exception e) {
            // Catching Exception means no checked or runtime exception from the plugin reaches the
            // caller; it becomes a response instead.
            return transformFailed(response, e);
        }
    }

    /**
     * See transformJakarta - but will call the javax variant of the SDK if the plugin hasn't been updated for Jakarta
     */
    public final JmsResponse transform(Destination requestDestination, javax.jms.Message requestMessage, JmsResponse response, Parameters parameters) {
        try {
            // The choice is made by reflection on every call. A subclass that declares
            // doTransformJakarta gets the javax message bridged to jakarta, otherwise the legacy
            // doTransform runs.
            JmsResponse transformed = isJakartaPlugin() ?
                    doTransformJakarta(requestDestination, JmsNamespaceBridge.wrapAsJakarta(requestMessage), response, parameters) :
                    doTransform(requestDestination, requestMessage, response, parameters);
            return checkTransformerClassName(response, transformed);
        } catch (Exception e) {
            return transformFailed(response, e);
        }
    }

    /**
     * See doTransformJakarta
     */
    protected JmsResponse doTransform(Destination requestDestination, javax.jms.Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        // The default hooks throw, so a subclass that overrides neither ends up in transformFailed
        // with this text as the reason.
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }

    /**
     * Will look to transform a {@code response} into a {@link JmsResponse}
     * @param requestDestination destination the message is sent to
     * @param requestMessage message that needs a response
     * @param response response that needs to be transformed used in conjunction with {@code requestMessage}
     * @param parameters parameters from the transformer configuration
     * @return response constructed to be sent
     */
    protected JmsResponse doTransformJakarta(Destination requestDestination, Message requestMessage, JmsResponse response, Parameters parameters) throws Exception {
        throw new IllegalStateException(getDisplayName() + " must implement doTransformJakarta");
    }

    /**
     * Method for plugins to indicate whether to use the new doTransformJakarta method
     * @return true if the plugin's class itself declares doTransformJakarta
     */
    public boolean isJakartaPlugin() {
        return declaresMethod("doTransformJakarta", Destination.class, Message.class, JmsResponse.class, Parameters.class);
    }

    final boolean declaresMethod(String name, Class<?>... paramTypes) {
        try {
            // getDeclaredMethod looks only at the runtime class itself, not its superclasses, so
            // an override inherited from an intermediate plugin class is not seen and the javax
            // path is chosen.
            this.getClass().getDeclaredMethod(name, paramTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private JmsResponse checkTransformerClassName(JmsResponse mappingResponse, JmsResponse transformed) {
        // Example: a result from JmsResponseBuilder.build() passes, since build stamps
        // NO_TRANSFORMER; a result naming any other class yields an error response quoting that
        // name.
        if (!JmsResponse.NO_TRANSFORMER.equals(transformed.jmsResponseTransformerClassName)) {
            String errorMessage = String.format("Please set the jmsResponseTransformerClassName to %s in %s (it was set to %s)",
                    JmsResponse.NO_TRANSFORMER,
                    this.getClass().getCanonicalName(),
                    transformed.jmsResponseTransformerClassName);
            logger.error(errorMessage);
            return new JmsResponse(mappingResponse.destination, errorMessage);
        }
        return transformed;
    }

    /**
     * Logs the failure and builds an error response sent to the mapping's destination
     */
    private JmsResponse transformFailed(JmsResponse mappingResponse, Exception e) {
        String errorMessage = String.format("%s had a problem while transforming: %s",
                this.getClass().getCanonicalName(),
                e.getMessage());
        logger.error(errorMessage, e);
        // Example: an exception with message "boom" in a transformer class MyTransformer gives the
        // text "<canonical name> had a problem while transforming: boom. See logs for more
        // details."
        return new JmsResponse(mappingResponse.destination, errorMessage + ". See logs for more details.");
    }

    @Override
    public String getDisplayName() {
        // Used in the default hooks' exception messages, so they name the concrete subclass rather
        // than this base class.
        return this.getClass().getSimpleName();
    }
}
