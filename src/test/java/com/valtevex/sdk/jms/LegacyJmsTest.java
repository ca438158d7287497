/*
 * Checks the javax-based legacy jms API against the messaging types it mirrors: transformer
 * subclasses that override only the old javax or Jakarta hooks, the fallback responses for a
 * non-text request, a missing override and a transformer that returns its input, and legacy
 * JmsResponse objects read from JSON, converted from messaging responses or built with legacy
 * lookup values. Each nested transformer overrides one hook and marks its output, so a test can
 * see which hook a transform call reached.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.messaging.JmsNamespaceBridge;

import java.util.List;
import java.util.Optional;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import static com.valtevex.sdk.messaging.JmsResponseTransformerTest.textMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class LegacyJmsTest {

    /**
     * Overrides only the javax text hook and appends the request destination type, showing which
     * destination reached the hook.
     */
    static class LegacyText extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response) throws Exception {
            return new JmsResponseBuilder().like(response).withText(requestMessage.getText() + " via " + requestDestination.type).build();
        }
    }

    /**
     * Overrides only the Jakarta hook, which takes the messaging Destination and the Parameters;
     * it is reached both from transform with a javax message and from transformJakarta.
     */
    static class LegacyJakartaText extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransformJakarta(com.valtevex.sdk.messaging.Destination requestDestination, jakarta.jms.TextMessage requestMessage,
                                                 JmsResponse response, Parameters parameters) throws Exception {
            return new JmsResponseBuilder().like(response).withText("jakarta " + requestMessage.getText()).build();
        }
    }

    /**
     * Extends the base transformer for any javax Message, so a bytes request reaches its hook too.
     */
    static class LegacyAnyMessage extends JmsResponseTransformer {
        @Override
        protected JmsResponse doTransform(Destination requestDestination, Message requestMessage, JmsResponse response) {
            return new JmsResponse(response.destination, "any " + requestMessage.getClass().getSimpleName());
        }
    }

    /**
     * Overrides nothing, so a transform call produces the error response checked below.
     */
    static class Unimplemented extends TextJmsResponseTransformer {
    }

    /**
     * REQUESTS is a queue, so the text hook's output ends in QUEUE; REPLIES is the destination
     * every result must keep.
     */
    static final Destination REQUESTS = new Destination("requests", DestinationType.QUEUE);
    static final Destination REPLIES = new Destination("replies", DestinationType.TOPIC);

    @Test
    void legacyTransformersReachTheOldHooksAndHandBackJmsTypes() throws Exception {
        // Mapping response with a transformer class name, template text and TEXT body; the
        // transformers copy it with like, keeping its destination.
        JmsResponse mapping = new JmsResponse(REPLIES, "com.x.Legacy", "template", MessageBodyType.TEXT);

        JmsResponse text = new LegacyText().transform(REQUESTS, textMessage("hi"), mapping, Parameters.empty());
        assertEquals("hi via QUEUE", text.text);
        assertEquals(REPLIES, text.destination);
        // The javax request reaches the Jakarta hook wrapped by the namespace bridge.
        assertEquals("jakarta hi", new LegacyJakartaText().transform(REQUESTS, textMessage("hi"), mapping, Parameters.empty()).text);
        assertEquals("jakarta ho", new LegacyJakartaText().transformJakarta(REQUESTS,
                JmsNamespaceBridge.wrapAsJakarta(textMessage("ho")), mapping, Parameters.empty()).text);
        assertEquals("any ActiveMQBytesMessage", new LegacyAnyMessage().transform(REQUESTS, new ActiveMQBytesMessage(), mapping, Parameters.empty()).text);

        JmsResponse untransformed = new JmsResponse(REPLIES, "template");
        // A text transformer given a bytes request hands back the very same response object.
        assertSame(untransformed, new LegacyText().transform(REQUESTS, new ActiveMQBytesMessage(), untransformed, Parameters.empty()));
        // A missing override is not thrown to the caller: the response text names the class and
        // the missing hook, and the destination is kept.
        JmsResponse failed = new Unimplemented().transform(REQUESTS, textMessage("hi"), mapping, Parameters.empty());
        assertEquals(Unimplemented.class.getCanonicalName() + " had a problem while transforming: Unimplemented must implement doTransform."
                + " See logs for more details.", failed.text);
        assertEquals(REPLIES, failed.destination);
        // A transformer returning its input unchanged yields an error response asking for
        // NO_TRANSFORMER; the trailing location part of the text is stripped before comparing.
        JmsResponse wrongName = new LegacyAnyMessage() {
            @Override
            protected JmsResponse doTransform(Destination requestDestination, Message requestMessage, JmsResponse response) {
                return response;
            }
        }.transform(REQUESTS, textMessage("hi"), mapping, Parameters.empty());
        assertEquals(REPLIES, wrongName.destination);
        assertEquals("Please set the jmsResponseTransformerClassName to NO_TRANSFORMER", wrongName.text.replaceAll(" in .*", ""));
    }

    @Test
    void legacyResponsesKeepTheirJmsTypes() throws Exception {
        // Jackson reads a legacy response with a BYTES body and a Long property given as the
        // string 7; the property comes back as a legacy JmsProperty and the message type follows
        // the body type.
        JmsResponse response = new ObjectMapper().registerModule(new Jdk8Module()).readValue("{\"destination\":{\"name\":\"r\",\"type\":\"QUEUE\"},"
                + "\"text\":\"t\",\"bodyType\":\"BYTES\",\"properties\":[{\"name\":\"n\",\"type\":\"java.lang.Long\",\"value\":\"7\"}]}", JmsResponse.class);
        assertInstanceOf(JmsProperty.class, response.properties.get(0));
        assertEquals("javax.jms.BytesMessage", response.jmsMessageType);
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        // The value is converted to its declared type, so the message holds 7L, not the string.
        response.properties.get(0).setProperty(message);
        assertEquals(7L, message.getObjectProperty("n"));

        // withResolvedText gives a copy whose effective text is the new one and which shares the
        // same property list.
        JmsResponse resolved = response.withResolvedText("resolved");
        assertEquals("resolved", resolved.effectiveText());
        assertSame(response.properties, resolved.properties);

        com.valtevex.sdk.messaging.JmsResponse messaging = new com.valtevex.sdk.messaging.JmsResponse(REPLIES, "c", "t",
                com.valtevex.sdk.messaging.MessageBodyType.TEXT, List.of(new com.valtevex.sdk.messaging.JmsProperty("m", "java.lang.String", "v")), 0L);
        // Converting a messaging response turns its properties into legacy JmsProperty objects.
        JmsResponse converted = JmsResponse.of(messaging);
        assertEquals("m", converted.properties.get(0).name);
        assertInstanceOf(JmsProperty.class, converted.properties.get(0));

        // A legacy lookup value is stored as the matching messaging DestinationLookup.
        JmsResponse withLegacyLookup = new JmsResponse(REPLIES, "c", null, "t", MessageBodyType.TEXT, null, null, 0L,
                Optional.of(DestinationLookup.USE_MAPPING_RESPONSE_DESTINATION), Optional.empty());
        assertEquals(Optional.of(com.valtevex.sdk.messaging.DestinationLookup.USE_MAPPING_RESPONSE_DESTINATION), withLegacyLookup.destinationLookup);
        // The legacy protoMessageType factory returns the legacy MessageBodyType with the proto/
        // prefix.
        assertInstanceOf(MessageBodyType.class, MessageBodyType.protoMessageType("a.B"));
        assertEquals("proto/a.B", MessageBodyType.protoMessageType("a.B").value);
    }
}
