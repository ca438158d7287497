/*
 * Base class for user-written transformers of a file message response. transform() is the only
 * entry point: it runs doTransform, catches any exception, and requires the result to carry
 * NO_TRANSFORMER, replacing any failure with a TEXT response that carries the error. The
 * doTransform overloads form a chain — messaging with parameters, then jms with parameters, then
 * messaging without, then jms without, which throws — converting the destination type at each
 * step. A subclass overrides any one of them, and the chain stops there.
 */
package com.valtevex.sdk.file;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.internal.RenderableInUI;
import com.valtevex.sdk.messaging.Destination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileMessageResponseTransformer implements RenderableInUI {

    /**
     * Shared with subclasses. The no-argument constructor names it after this base class, not
     * after the subclass.
     */
    protected final Logger logger;

    public FileMessageResponseTransformer() {
        this(LoggerFactory.getLogger(FileMessageResponseTransformer.class));
    }

    public FileMessageResponseTransformer(final Logger logger) {
        this.logger = logger;
    }

    public final FileMessageResponse transform(final Destination requestDestination,
                                               final FileMessage requestMessage,
                                               final FileMessageResponse response,
                                               final Parameters parameters) {
        try {
            final FileMessageResponse fileMessageResponse = doTransform(requestDestination, requestMessage, response, parameters);
            // A null result throws NullPointerException here, which the catch below turns into an
            // error response.
            if (FileMessageResponse.NO_TRANSFORMER.equals(fileMessageResponse.fileMessageResponseTransformerClassName)) {
                return fileMessageResponse;
            } else {
                final String errorMessage = String.format("Please set the fileMessageResponseTransformerClassName to %s in %s (it was set to %s)",
                        FileMessageResponse.NO_TRANSFORMER, getClass().getCanonicalName(), fileMessageResponse.fileMessageResponseTransformerClassName);
                logger.error(errorMessage);
                // The error replaces the transformed body. It reuses the original response's
                // destination and file name, with no transformer and a TEXT body.
                return new FileMessageResponse(response.destination, response.fileName, errorMessage);
            }
        } catch (final Exception e) {
            // For example, "com.example.MyT had a problem while transforming: boom"; an exception
            // with no message shows "null".
            final String errorMessage = String.format("%s had a problem while transforming: %s", getClass().getCanonicalName(), e.getMessage());
            logger.error(errorMessage, e);
            return new FileMessageResponse(response.destination, response.fileName, errorMessage + ". See logs for more details.");
        }
    }

    // Legacy double Destination method signature
    public final FileMessageResponse transform(final com.valtevex.sdk.jms.Destination requestDestination,
                                               final FileMessage requestMessage,
                                               final FileMessageResponse response,
                                               final Parameters parameters) {
        // Casts to the messaging type and delegates; a value that is not an instance of it throws
        // ClassCastException.
        return transform((Destination) requestDestination, requestMessage, response, parameters);
    }

    protected FileMessageResponse doTransform(final Destination requestDestination,
                                              final FileMessage requestMessage,
                                              final FileMessageResponse response,
                                              final Parameters parameters) throws Exception {
        // Default step one: converts to the jms destination and calls the jms overload with
        // parameters. Overriding this method ends the chain here.
        return doTransform(LegacyMessagingTypes.jmsDestination(requestDestination), requestMessage, response, parameters);
    }

    @Deprecated // Legacy double Destination method signature
    protected FileMessageResponse doTransform(final com.valtevex.sdk.jms.Destination requestDestination,
                                              final FileMessage requestMessage,
                                              final FileMessageResponse response,
                                              final Parameters parameters) throws Exception {
        // Drops the parameters and moves on to the three-argument messaging overload.
        return doTransform((Destination) requestDestination, requestMessage, response);
    }

    @Deprecated
    protected FileMessageResponse doTransform(final Destination requestDestination,
                                              final FileMessage requestMessage,
                                              final FileMessageResponse response) throws Exception {
        // Converts back to the jms type for the last step of the chain.
        return doTransform(LegacyMessagingTypes.jmsDestination(requestDestination), requestMessage, response);
    }

    @Deprecated // Legacy double Destination method signature
    protected FileMessageResponse doTransform(final com.valtevex.sdk.jms.Destination requestDestination,
                                              final FileMessage requestMessage,
                                              final FileMessageResponse response) throws Exception {
        // Reached only when a subclass overrides none of the overloads; transform() catches this
        // and returns the error as the response body.
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }

    @Override
    public String getDisplayName() {
        // The simple class name, such as "MyTransformer", which is also used in the error thrown
        // when doTransform is not implemented.
        return getClass().getSimpleName();
    }
}
