/*
 * Tests the messaging JmsResponse: reading a mapping response from JSON with defaults filled in,
 * setting typed properties on javax and wrapped Jakarta messages, building responses from text,
 * bytes and objects, validation of text, body files and JSON templates, and the mapping of body
 * types to JMS message types. Responses are read with a Jackson mapper that has the Jdk8 module,
 * which handles the Optional destinationLookup field.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.valtevex.sdk.internal.encoding.Base64Representation;

import java.io.IOException;
import java.util.Optional;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JmsResponseTest {

    /**
     * Public fields let Jackson write it and let validate match JSON keys against it.
     */
    public static class Order {
        public String id;
        public int quantity;
    }

    static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());
    static final Destination REPLIES = new Destination("replies", DestinationType.QUEUE);

    @Test
    void readsAMappingResponseAndSetsItsPropertiesOnJavaxAndJakartaMessages() throws Exception {
        // No bodyType is given, so it defaults to TEXT and the JMS type to TextMessage.
        JmsResponse response = MAPPER.readValue("{\"destination\":{\"name\":\"replies\",\"type\":\"TOPIC\"},"
                + "\"jmsResponseTransformerClassName\":\"com.x.T\",\"jmsResponseTransformerParameters\":{\"a\":\"b\"},"
                + "\"text\":\"hello\",\"properties\":[{\"name\":\"count\",\"type\":\"java.lang.Integer\",\"value\":42}],"
                + "\"fixedDelayMilliseconds\":5,\"destinationLookup\":\"USE_MAPPING_RESPONSE_DESTINATION\"}", JmsResponse.class);

        assertEquals(new Destination("replies", DestinationType.TOPIC), response.destination);
        assertEquals("b", response.jmsResponseTransformerParameters.getString("a"));
        assertEquals(MessageBodyType.TEXT, response.bodyType);
        assertEquals("javax.jms.TextMessage", response.jmsMessageType);
        assertEquals(5, response.fixedDelayMilliseconds);
        assertEquals(Optional.of(DestinationLookup.USE_MAPPING_RESPONSE_DESTINATION), response.destinationLookup);
        assertTrue(response.hasTransformer());
        assertEquals("hello", response.effectiveText());
        // effectiveText of the copy returns the resolved text.
        assertEquals("resolved", response.withResolvedText("resolved").effectiveText());

        ActiveMQTextMessage javax = new ActiveMQTextMessage();
        // The JSON value 42 declared as Integer is set as an Integer property.
        response.properties.get(0).setProperty(javax);
        assertEquals(42, javax.getObjectProperty("count"));
        ActiveMQTextMessage jakarta = new ActiveMQTextMessage();
        // setProperty also takes the Jakarta wrapper and writes through to the ActiveMQ message.
        new JmsProperty("flag", "java.lang.Boolean", true).setProperty(JmsNamespaceBridge.<jakarta.jms.Message>wrapAsJakarta(jakarta));
        assertEquals(true, jakarta.getObjectProperty("flag"));
        // A type name outside the supported property types is rejected.
        assertThrows(IllegalArgumentException.class, () -> new JmsProperty("x", "java.lang.Object", 1).setProperty(javax));
    }

    @Test
    void buildsResponsesFromTextBytesAndObjects() throws Exception {
        // Bytes are stored as Base64 text with a BYTES body type.
        JmsResponse bytes = new JmsResponseBuilder().withDestination(REPLIES).withBytes(new byte[] {1, -2}).build();
        assertEquals(MessageBodyType.BYTES, bytes.bodyType);
        assertEquals("javax.jms.BytesMessage", bytes.jmsMessageType);
        assertArrayEquals(new byte[] {1, -2}, Base64Representation.decodeBase64(bytes.text));
        assertFalse(bytes.hasTransformer());
        // The printable form writes -2 as \b-~, since -2 + 128 = 126.
        assertEquals("\b-~", JmsResponse.printableCharactersBytesResponse(REPLIES, new byte[] {-2}).text);

        Order order = new Order();
        order.id = "o-1";
        order.quantity = 3;
        // An object is stored as its Jackson JSON, typed by its class name and sent as a bytes
        // message.
        JmsResponse object = new JmsResponse(REPLIES, order);
        assertEquals("{\"id\":\"o-1\",\"quantity\":3}", object.text);
        assertEquals(Order.class.getName(), object.bodyType.value);
        assertEquals("javax.jms.BytesMessage", object.jmsMessageType);
        // validate passes because the JSON text reads back as an Order.
        object.validate();
        assertEquals(object.text, new JmsResponseBuilder().withObject(order).build().text);
        assertEquals("text", new JmsResponseBuilder().like(object).withText("text").build().text);
    }

    @Test
    void validateRejectsTextWithBodyFileABodyFileThatIsNotTextAndJsonOfAnotherClass() throws IOException {
        MessageBodyType orderType = new MessageBodyType(Order.class.getName());
        // Templates with placeholders are accepted: quoted {{...}} and a bare triple-brace value
        // in a number slot still count as valid Order JSON.
        new JmsResponse(REPLIES, "t", "{\"id\":\"{{request.id}}\"}", orderType).validate();
        new JmsResponse(REPLIES, "t", "{\"quantity\": {{{request.q}}}, \"id\": \"{{request.id}}\"}", orderType).validate();

        // Rejected: text together with a body file, a body file for a BYTES body, and JSON with a
        // field Order lacks.
        assertThrows(IOException.class, () -> response("text", "body.txt", MessageBodyType.TEXT).validate());
        assertThrows(IOException.class, () -> response(null, "body.bin", MessageBodyType.BYTES).validate());
        assertThrows(IOException.class, () -> new JmsResponse(REPLIES, "t", "{\"unknown\":1}", orderType).validate());
        // A body file without a body type passes.
        response(null, "body.txt", null).validate();
        // Two responses that differ only in body file name compare as equal.
        assertEquals(0, response(null, "body.txt", null).compareTo(response(null, "other.txt", null)));
    }

    /**
     * Uses the full constructor with every other field null or empty.
     */
    private static JmsResponse response(String text, String bodyFileName, MessageBodyType bodyType) {
        return new JmsResponse(REPLIES, null, null, text, bodyFileName, bodyType, null, null, null, Optional.empty(), Optional.empty());
    }

    @Test
    void bodyTypesMapToJmsMessageTypesAndRepresentEachOther() {
        // A null body type means text; printable characters, proto types and Java class types all
        // go out as bytes messages.
        assertEquals("javax.jms.TextMessage", JmsMessageType.jmsMessageType(null));
        assertEquals("javax.jms.BytesMessage", JmsMessageType.jmsMessageType(MessageBodyType.PRINTABLE_CHARACTERS));
        assertEquals("javax.jms.BytesMessage", JmsMessageType.jmsMessageType(MessageBodyType.protoMessageType("a.B")));
        assertEquals("javax.jms.BytesMessage", JmsMessageType.jmsMessageType(MessageBodyType.anyJavaClassType()));
        // The unknown body type has no JMS message type, and the constructor fails on it as well.
        assertThrows(IllegalStateException.class, () -> JmsMessageType.jmsMessageType(MessageBodyType.UNKNOWN_BODY_TYPE));
        assertThrows(IllegalStateException.class, () -> new JmsResponse(REPLIES, "t", "x", MessageBodyType.UNKNOWN_BODY_TYPE));

        // Text can stand in for bytes but not for a Java object; the any-class type covers a named
        // class.
        assertTrue(MessageBodyType.TEXT.canRepresent(MessageBodyType.BYTES));
        assertFalse(MessageBodyType.TEXT.canRepresent(MessageBodyType.anyJavaClassType()));
        assertTrue(MessageBodyType.anyJavaClassType().canRepresent(new MessageBodyType("java.lang.Object")));

        // Java proto types join the Java and proto names with a colon, and drop the second name
        // when both are equal.
        MessageBodyType javaProto = MessageBodyType.javaProtoMessageType("a.B", "c.D");
        assertEquals("javaProto/a.B:c.D", javaProto.value);
        assertEquals("a.B", javaProto.javaProtoJavaType());
        assertEquals("c.D", javaProto.javaProtoMessageType());
        assertEquals("javaProto/a.B", MessageBodyType.javaProtoMessageType("a.B", "a.B").value);
        assertEquals("a.B", MessageBodyType.protoMessageType("a.B").protoMessageType());
        // isJavaObject is false for a proto type even with a class name, true for a loadable
        // class, and false for a name with no class behind it.
        assertFalse(MessageBodyType.protoMessageType("java.lang.String").isJavaObject());
        assertTrue(new MessageBodyType("java.lang.String").isJavaObject());
        assertFalse(new MessageBodyType("no.Such").isJavaObject());
    }
}
