/*
 * Adapts the messaging JmsResponseTransformer for legacy subclasses written against jms types. The
 * final overrides of doTransform and doTransformJakarta convert the response, and for javax
 * requests the destination, before dispatching to overridable jms-typed hooks. Those hooks throw
 * IllegalStateException unless a subclass overrides them. The public transform methods delegate to
 * the superclass and wrap the result with JmsResponse.of, and isJakartaPlugin inspects the
 * concrete class to see which hook it implements.
 */
package com.valtevex.sdk.jms;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.internal.LegacyMessagingTypes;

import jakarta.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms JMS responses before they are published.
 *
 * Implement {@link JmsResponseTransformer#doTransform(Destination, javax.jms.Message, JmsResponse, Parameters)}
 * or {@link JmsResponseTransformer#doTransformJakarta(com.valtevex.sdk.messaging.Destination, Message, JmsResponse, Parameters)};
 * the messaging types are converted to the legacy jms types before they are called.
 *
 * @see JmsResponse
 */
@Deprecated
public abstract class JmsResponseTransformer extends com.valtevex.sdk.messaging.JmsResponseTransformer {

    /**
     * Logs under the JmsResponseTransformer class name, not the concrete subclass.
     */
    public JmsResponseTransformer() {
        this(LoggerFactory.getLogger(JmsResponseTransformer.class));
    }

    public JmsResponseTransformer(Logger log) {
        super(log);
    }

    public final JmsResponse transformJakarta(com.valtevex.sdk.messaging.Destination requestDestination,
                                              Message requestMessage,
                                              JmsResponse response,
                                              Parameters jmsResponseTransformerParameters) {
        return JmsResponse.of(super.transformJakarta(requestDestination, requestMessage, response, jmsResponseTransformerParameters));
    }

    public final JmsResponse transform(com.valtevex.sdk.messaging.Destination requestDestination,
                                       javax.jms.Message requestMessage,
                                       JmsResponse response,
                                       Parameters jmsResponseTransformerParameters) {
        return JmsResponse.of(super.transform(requestDestination, requestMessage, response, jmsResponseTransformerParameters));
    }

    public final JmsResponse transform(Destination requestDestination,
                                       javax.jms.Message requestMessage,
                                       JmsResponse response,
                                       Parameters jmsResponseTransformerParameters) {
        // The upcast selects the messaging-typed transform overload. Without it, the call would
        // resolve to this method and recurse until the stack overflows.
        return transform((com.valtevex.sdk.messaging.Destination) requestDestination, requestMessage, response, jmsResponseTransformerParameters);
    }

    @Override
    protected final com.valtevex.sdk.messaging.JmsResponse doTransform(com.valtevex.sdk.messaging.Destination requestDestination,
                                                                            javax.jms.Message requestMessage,
                                                                            com.valtevex.sdk.messaging.JmsResponse response,
                                                                            Parameters jmsResponseTransformerParameters) throws Exception {
        // Copies a messaging destination into a jms Destination and wraps the response with
        // JmsResponse.of. Either one stays the same instance when it is already a jms type.
        return doTransform(LegacyMessagingTypes.jmsDestination(requestDestination), requestMessage, JmsResponse.of(response),
                jmsResponseTransformerParameters);
    }

    @Override
    protected final com.valtevex.sdk.messaging.JmsResponse doTransformJakarta(com.valtevex.sdk.messaging.Destination requestDestination,
                                                                                   Message requestMessage,
                                                                                   com.valtevex.sdk.messaging.JmsResponse response,
                                                                                   Parameters jmsResponseTransformerParameters) throws Exception {
        // Unlike doTransform, this passes the destination on as the messaging type; only the
        // response is converted.
        return doTransformJakarta(requestDestination, requestMessage, JmsResponse.of(response), jmsResponseTransformerParameters);
    }

    @Deprecated
    protected JmsResponse doTransform(Destination requestDestination,
                                      javax.jms.Message requestMessage,
                                      JmsResponse response) throws Exception {
        // Reached when a subclass overrides neither doTransform overload, because the
        // four-argument default delegates here.
        throw new IllegalStateException(getDisplayName() + " must implement doTransform");
    }

    protected JmsResponse doTransform(Destination requestDestination,
                                      javax.jms.Message requestMessage,
                                      JmsResponse response,
                                      Parameters jmsResponseTransformerParameters) throws Exception {
        // The default drops the parameters, so a subclass that overrides only the three-argument
        // form still works.
        return doTransform(requestDestination, requestMessage, response);
    }

    protected JmsResponse doTransformJakarta(com.valtevex.sdk.messaging.Destination requestDestination,
                                             Message requestMessage,
                                             JmsResponse response,
                                             Parameters jmsResponseTransformerParameters) throws Exception {
        // Subclasses that handle Jakarta messages must override this, because the default always
        // throws.
        throw new IllegalStateException(getDisplayName() + " must implement doTransformJakarta");
    }

    @Override
    public boolean isJakartaPlugin() {
        try {
            // getDeclaredMethod sees only methods that the runtime class itself declares with
            // exactly these parameter types. Example: if A overrides doTransformJakarta, A returns
            // true, but B, which extends A without redeclaring it, returns false.
            getClass().getDeclaredMethod("doTransformJakarta", com.valtevex.sdk.messaging.Destination.class, Message.class,
                    JmsResponse.class, Parameters.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
