/*
 * Base class for user code that rewrites a template IBM MQ response based on the incoming request.
 * transform is the only public entry point: it calls doTransform, insists that the result names
 * NO_TRANSFORMER, and turns any failure into a plain text response carrying the error. The
 * doTransform overloads form a chain that alternates between the messaging and JMS destination
 * types, from the four-argument messaging form down to the three-argument JMS form, which throws.
 * A subclass may therefore override whichever signature it prefers, and the chain reaches it.
 */
package com.valtevex.sdk.ibmmq;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.ibm.mq.MQMessage;
import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.internal.RenderableInUI;
import com.valtevex.sdk.messaging.Destination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IbmMqResponseTransformer implements RenderableInUI {

    protected final Logger logger;

    public IbmMqResponseTransformer() {
        // The default logger is named after this base class, not after the subclass.
        this(LoggerFactory.getLogger(IbmMqResponseTransformer.class));
    }

    public IbmMqResponseTransformer(Logger logger) {
        this.logger = logger;
    }

    /**
     * Transforms the response from a template response. The transformed response must have its
     * transformer class name set to NO_TRANSFORMER.
     *
     * On any errors, returns a text response describing the transformation error.
     */
    public final IbmMqResponse transform(
        Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response,
        Parameters parameters) {

        try {
            IbmMqResponse ibmMqResponse;

            // A null result makes the class name check below throw NullPointerException, which the
            // catch block turns into an error response.
            ibmMqResponse = doTransform(requestDestination, requestMessage, response, parameters);

            // Requiring NO_TRANSFORMER makes hasTransformer false on the returned response.
            if (IbmMqResponse.NO_TRANSFORMER.equals(ibmMqResponse.ibmMqResponseTransformerClassName)) {
                return ibmMqResponse;
            } else {
                String errorMessage = String.format("Please set the ibmMqResponseTransformerClassName to %s in %s (it was set to %s)",
                    IbmMqResponse.NO_TRANSFORMER,
                    getClass().getCanonicalName(),
                    ibmMqResponse.ibmMqResponseTransformerClassName);

                logger.error(errorMessage);

                // The error is sent as an ordinary string response to the template's destination,
                // in place of the transformed response.
                return new IbmMqResponse(response.destination, errorMessage);
            }

        } catch (Exception e) {

            // Catches everything thrown by doTransform, including the IllegalStateException raised
            // when a subclass overrides no overload.
            String errorMessage = String.format(
                "%s had a problem while transforming: %s",
                getClass().getCanonicalName(),
                e.getMessage());

            logger.error(errorMessage, e);

            return new IbmMqResponse(response.destination, errorMessage + ". See logs for more details.");
        }
    }

    public final IbmMqResponse transform(
        com.valtevex.sdk.jms.Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response,
        Parameters parameters) {
        // The cast picks the messaging-typed overload, so the call does not loop back here.
        return transform(
            (Destination) requestDestination,
            requestMessage,
            response,
            parameters);
    }

    protected IbmMqResponse doTransform(
        Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response,
        Parameters parameters) throws Exception {
        // First step of the chain: converts to the JMS type and calls the deprecated four-argument
        // form.
        return doTransform(
            LegacyMessagingTypes.jmsDestination(requestDestination),
            requestMessage,
            response,
            parameters);
    }

    /**
     * Override this method to implement a transformation of the response based on a template response and
     * request.
     *
     * @param requestDestination the request destination
     * @param requestMessage the request message
     * @param response - the template response
     * @param parameters - the WireMock parameters
     */
    @Deprecated
    protected IbmMqResponse doTransform(
        com.valtevex.sdk.jms.Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response,
        Parameters parameters) throws Exception {
        // Drops the parameters and casts back, which reaches the three-argument messaging form.
        return doTransform(
            (Destination) requestDestination,
            requestMessage,
            response);
    }

    /**
     * Override this method to implement a transformation of the response based on a template response and
     * request.
     *
     * @param requestDestination the request destination
     * @param requestMessage the request message
     * @param response - the template response
     */
    @Deprecated
    protected IbmMqResponse doTransform(
        Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response) throws Exception {

        // Converts again, so the last overload receives the JMS type.
        return doTransform(
            LegacyMessagingTypes.jmsDestination(requestDestination),
            requestMessage,
            response);
    }

    /**
     * Override this method to transform the response based on the template response and
     * the request message. By default it throws an IllegalStateException.
     */
    @Deprecated
    protected IbmMqResponse doTransform(
        com.valtevex.sdk.jms.Destination requestDestination,
        MQMessage requestMessage,
        IbmMqResponse response) throws Exception {

        // End of the chain when a subclass overrides none of the forms; transform catches this and
        // returns its message as the response text.
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }

    @Override
    public String getDisplayName() {
        return getClass().getSimpleName();
    }
}
