/*
 * Tests TextJmsResponseTransformer and JmsResponseTransformer through four small subclasses, each
 * overriding a different hook or none. Every test calls transform or transformJakarta with the
 * same request destination and mapping. Each test then checks the returned JmsResponse: its text,
 * its destination and its transformer class name. The cases cover bridging between the javax and
 * Jakarta hooks, non-text requests, a wrong transformer name and a missing hook.
 */
package com.valtevex.sdk.messaging;

import com.github.tomakehurst.wiremock.extension.Parameters;

import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

public class JmsResponseTransformerTest {

    /**
     * Overrides only the javax hook; putting the destination in the text also checks its string
     * form, "QUEUE:requests".
     */
    static class JavaxEcho extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
            return new JmsResponseBuilder().like(response).withText("javax " + requestMessage.getText() + " from " + requestDestination).build();
        }
    }

    /**
     * Overrides only the Jakarta hook, so a javax message passed to transform reaches it only if
     * the base class bridges the namespaces.
     */
    static class JakartaEcho extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransformJakarta(Destination requestDestination, jakarta.jms.TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
            return new JmsResponseBuilder().like(response).withText("jakarta " + requestMessage.getText()).build();
        }
    }

    /**
     * Returns the mapping unchanged, so its transformer class name stays "some.Transformer", which
     * the test expects to become an error response.
     */
    static class KeepsTransformerName extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response, Parameters parameters) {
            return response;
        }
    }

    /**
     * Overrides neither hook, so both entry points must fail, and the tests read the failure
     * message out of the error response.
     */
    static class Unimplemented extends JmsResponseTransformer {
    }

    static final Destination REQUESTS = new Destination("requests", DestinationType.QUEUE);
    static final Destination REPLIES = new Destination("replies", DestinationType.QUEUE);
    /**
     * Naming a transformer class here lets the tests see whether the result resets it to
     * NO_TRANSFORMER.
     */
    static final JmsResponse MAPPING = new JmsResponse(REPLIES, "some.Transformer", "template");

    public static ActiveMQTextMessage textMessage(String text) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText(text);
        return message;
    }

    @Test
    void transformCallsTheJavaxHookOrBridgesToTheJakartaHook() throws Exception {
        JmsResponse javax = new JavaxEcho().transform(REQUESTS, textMessage("hi"), MAPPING, Parameters.empty());
        assertEquals("javax hi from QUEUE:requests", javax.text);
        assertEquals(REPLIES, javax.destination);
        // MAPPING names some.Transformer, yet the result is expected to carry NO_TRANSFORMER.
        assertEquals(JmsResponse.NO_TRANSFORMER, javax.jmsResponseTransformerClassName);

        assertEquals("jakarta hi", new JakartaEcho().transform(REQUESTS, textMessage("hi"), MAPPING, Parameters.empty()).text);
        // wrapAsJakarta lets the Jakarta entry point be called directly with a Jakarta
        // TextMessage.
        assertEquals("jakarta hey", new JakartaEcho().transformJakarta(REQUESTS,
                JmsNamespaceBridge.wrapAsJakarta(textMessage("hey")), MAPPING, Parameters.empty()).text);
    }

    @Test
    void textTransformerReturnsTheResponseUntouchedForANonTextRequest() {
        JmsResponse untransformed = new JmsResponse(REPLIES, "template");
        // assertSame demands the very same instance back, whichever hook the subclass overrides.
        assertSame(untransformed, new JavaxEcho().transform(REQUESTS, new ActiveMQBytesMessage(), untransformed, Parameters.empty()));
        assertSame(untransformed, new JakartaEcho().transform(REQUESTS, new ActiveMQBytesMessage(), untransformed, Parameters.empty()));
    }

    @Test
    void aTransformerNameOtherThanNoTransformerOrAnExceptionBecomesAnErrorResponse() throws Exception {
        JmsResponse wrongName = new KeepsTransformerName().transform(REQUESTS, textMessage("hi"), MAPPING, Parameters.empty());
        assertEquals(REPLIES, wrongName.destination);
        // The error text uses the subclass's canonical name and quotes the wrong value it found.
        assertEquals("Please set the jmsResponseTransformerClassName to NO_TRANSFORMER in " + KeepsTransformerName.class.getCanonicalName()
                + " (it was set to some.Transformer)", wrongName.text);

        JmsResponse failed = new Unimplemented().transform(REQUESTS, textMessage("hi"), MAPPING, Parameters.empty());
        assertEquals(REPLIES, failed.destination);
        assertEquals(Unimplemented.class.getCanonicalName() + " had a problem while transforming: Unimplemented must implement doTransform."
                + " See logs for more details.", failed.text);
        // The regex keeps only the text between "transforming: " and ". See". This is the
        // exception message, which names the class by its simple name.
        assertEquals("Unimplemented must implement doTransformJakarta", new Unimplemented().transformJakarta(REQUESTS,
                JmsNamespaceBridge.wrapAsJakarta(textMessage("hi")), MAPPING, Parameters.empty()).text
                .replaceAll(".*transforming: (.*)\\. See.*", "$1"));
    }
}
