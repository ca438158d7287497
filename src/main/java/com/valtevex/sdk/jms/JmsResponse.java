/*
 * Deprecated jms JmsResponse that wraps the messaging JmsResponse, so legacy code keeps jms-typed
 * properties. Every constructor and factory ends in one private constructor, which converts the
 * property list to jms JmsProperty elements before passing all fields to the superclass. Overloads
 * that take jms types cast their arguments up to the messaging types and reuse the messaging
 * overloads. The methods of and withResolvedText copy a messaging response into this type, so
 * builders and transformers can always hand back a jms JmsResponse.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.internal.encoding.Base64Representation;
import com.valtevex.sdk.internal.encoding.ObjectJsonRepresentation;
import com.valtevex.sdk.internal.encoding.PrintableCharactersRepresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.jms.Message;

@Deprecated
public class JmsResponse extends com.valtevex.sdk.messaging.JmsResponse {

    /**
     * Always the same object as the superclass properties, viewed with the jms element type.
     */
    public final List<JmsProperty> properties;

    /**
     * Names each argument after its JSON property, and binds the javax response message to
     * never-serialized-field. The jakarta message always starts empty and the resolved text always
     * starts null.
     */
    public JmsResponse(@JsonProperty("destination") com.valtevex.sdk.messaging.Destination destination,
                       @JsonProperty("jmsResponseTransformerClassName") String jmsResponseTransformerClassName,
                       @JsonProperty("jmsResponseTransformerParameters") Parameters jmsResponseTransformerParameters,
                       @JsonProperty("text") String text,
                       @JsonProperty("bodyFileName") String bodyFileName,
                       @JsonProperty("bodyType") com.valtevex.sdk.messaging.MessageBodyType bodyType,
                       @JsonProperty("jmsMessageType") String jmsMessageType,
                       @JsonProperty("properties") List<JmsProperty> properties,
                       @JsonProperty("fixedDelayMilliseconds") Long fixedDelayInMilliseconds,
                       @JsonProperty("destinationLookup") Optional<com.valtevex.sdk.messaging.DestinationLookup> destinationLookup,
                       @JsonProperty("never-serialized-field") Optional<Message> responseMessage) {
        this(destination, jmsResponseTransformerClassName, jmsResponseTransformerParameters, text, bodyFileName, bodyType, jmsMessageType,
                properties, fixedDelayInMilliseconds, destinationLookup, responseMessage, Optional.empty(), null);
    }

    /**
     * All construction passes through here. The properties are converted first, so the list given
     * to the superclass holds only jms JmsProperty elements or null.
     */
    private JmsResponse(com.valtevex.sdk.messaging.Destination destination,
                       String jmsResponseTransformerClassName,
                       Parameters jmsResponseTransformerParameters,
                       String text,
                       String bodyFileName,
                       com.valtevex.sdk.messaging.MessageBodyType bodyType,
                       String jmsMessageType,
                       List<? extends com.valtevex.sdk.messaging.JmsProperty> properties,
                       Long fixedDelayInMilliseconds,
                       Optional<com.valtevex.sdk.messaging.DestinationLookup> destinationLookup,
                       Optional<Message> responseMessage,
                       Optional<jakarta.jms.Message> jakartaResponseMessage,
                       String resolvedText) {
        super(destination, jmsResponseTransformerClassName, jmsResponseTransformerParameters, text, bodyFileName, bodyType,
                jmsMessageType, jmsProperties(properties), fixedDelayInMilliseconds, destinationLookup, responseMessage,
                jakartaResponseMessage, resolvedText);
        // Views the superclass list under the jms element type instead of keeping a second list,
        // so both fields refer to one object.
        this.properties = (List<JmsProperty>) (List<?>) super.properties;
    }

    /**
     * Leaves the transformer parameters and body file null. The destination lookup and response
     * message are empty Optionals rather than null.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String jmsResponseTransformerClassName, String text,
                       com.valtevex.sdk.messaging.MessageBodyType bodyType, String jmsMessageType,
                       List<JmsProperty> properties, Long fixedDelayInMilliseconds) {
        this(destination, jmsResponseTransformerClassName, null, text, null, bodyType, jmsMessageType,
                properties, fixedDelayInMilliseconds, Optional.empty(), Optional.empty());
    }

    /**
     * Derives the JMS message type from the body type instead of taking it as an argument.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String jmsResponseTransformerClassName, String text,
                       com.valtevex.sdk.messaging.MessageBodyType bodyType,
                       List<JmsProperty> properties, long fixedDelayInMilliseconds) {
        this(destination, jmsResponseTransformerClassName, text, bodyType,
                com.valtevex.sdk.messaging.JmsMessageType.jmsMessageType(bodyType), properties, fixedDelayInMilliseconds);
    }

    /**
     * Starts with an empty property list and a zero delay.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String jmsResponseTransformerClassName, String text,
                       com.valtevex.sdk.messaging.MessageBodyType bodyType) {
        this(destination, jmsResponseTransformerClassName, text, bodyType,
                com.valtevex.sdk.messaging.JmsMessageType.jmsMessageType(bodyType), Collections.emptyList(), 0L);
    }

    /**
     * Defaults the body type to TEXT.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String jmsResponseTransformerClassName, String text) {
        this(destination, jmsResponseTransformerClassName, text, com.valtevex.sdk.messaging.MessageBodyType.TEXT);
    }

    /**
     * Uses NO_TRANSFORMER as the transformer class name.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String text) {
        this(destination, NO_TRANSFORMER, text);
    }

    /**
     * Serialises the object to JSON for the text and takes the body type from the object's class.
     * A serialisation failure surfaces as JsonProcessingException.
     */
    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, String jmsResponseTransformerClassName, Object object) throws JsonProcessingException {
        this(destination, jmsResponseTransformerClassName, ObjectJsonRepresentation.objectToJson(object), com.valtevex.sdk.messaging.MessageBodyType.javaClassType(object));
    }

    public JmsResponse(com.valtevex.sdk.messaging.Destination destination, Object object) throws JsonProcessingException {
        this(destination, NO_TRANSFORMER, object);
    }

    /**
     * Accepts any Optional lookup, so legacy enum values can be passed. A null Optional stays null
     * instead of becoming empty, and a non-null one is converted element by element to the
     * messaging DestinationLookup. The body file name is always null here.
     */
    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, Parameters jmsResponseTransformerParameters,
                       String text, MessageBodyType bodyType, String jmsMessageType, List<JmsProperty> properties,
                       Long fixedDelayInMilliseconds, Optional<?> destinationLookup, Optional<Message> responseMessage) {
        this(destination, jmsResponseTransformerClassName, jmsResponseTransformerParameters, text, null, bodyType,
                jmsMessageType, properties, fixedDelayInMilliseconds,
                destinationLookup == null ? null : LegacyMessagingTypes.messagingDestinationLookup(destinationLookup),
                responseMessage);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, String text,
                       MessageBodyType bodyType, String jmsMessageType, List<JmsProperty> properties,
                       Long fixedDelayInMilliseconds) {
        // The upcasts make overload resolution pick the messaging-typed constructor. Without them
        // the call would resolve to this same constructor and fail to compile as a recursive
        // invocation.
        this((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, text,
                (com.valtevex.sdk.messaging.MessageBodyType) bodyType, jmsMessageType, properties, fixedDelayInMilliseconds);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, String text,
                       MessageBodyType bodyType, List<JmsProperty> properties, long fixedDelayInMilliseconds) {
        this((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, text,
                (com.valtevex.sdk.messaging.MessageBodyType) bodyType, properties, fixedDelayInMilliseconds);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, String text, MessageBodyType bodyType) {
        this((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, text,
                (com.valtevex.sdk.messaging.MessageBodyType) bodyType);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, String text) {
        this((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, text);
    }

    public JmsResponse(Destination destination, String text) {
        this((com.valtevex.sdk.messaging.Destination) destination, text);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, Object object) throws JsonProcessingException {
        // As with the other jms overloads, the cast routes the call to the messaging overload,
        // which serialises the object.
        this((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, object);
    }

    public JmsResponse(Destination destination, Object object) throws JsonProcessingException {
        this((com.valtevex.sdk.messaging.Destination) destination, object);
    }

    public static JmsResponse base64BytesResponse(com.valtevex.sdk.messaging.Destination destination, byte[] bytes) {
        return base64BytesResponse(destination, NO_TRANSFORMER, bytes);
    }

    public static JmsResponse base64BytesResponse(com.valtevex.sdk.messaging.Destination destination,
                                                  String jmsResponseTransformerClassName, byte[] bytes) {
        // Stores the bytes as Base64 text, marked with body type BYTES.
        return new JmsResponse(destination, jmsResponseTransformerClassName, Base64Representation.encodeBase64(bytes), com.valtevex.sdk.messaging.MessageBodyType.BYTES);
    }

    public static JmsResponse printableCharactersBytesResponse(com.valtevex.sdk.messaging.Destination destination, byte[] bytes) {
        return printableCharactersBytesResponse(destination, NO_TRANSFORMER, bytes);
    }

    public static JmsResponse printableCharactersBytesResponse(com.valtevex.sdk.messaging.Destination destination,
                                                               String jmsResponseTransformerClassName, byte[] bytes) {
        // Encodes the bytes with PrintableCharactersRepresentation and marks the body as
        // PRINTABLE_CHARACTERS.
        return new JmsResponse(destination, jmsResponseTransformerClassName, PrintableCharactersRepresentation.encodePrintableCharacters(bytes),
                com.valtevex.sdk.messaging.MessageBodyType.PRINTABLE_CHARACTERS);
    }

    public static JmsResponse base64BytesResponse(Destination destination, byte[] bytes) {
        // The jms-typed factories upcast the destination so the call reaches the messaging
        // overload. Without the cast, the call would invoke this same method and recurse until the
        // stack overflows.
        return base64BytesResponse((com.valtevex.sdk.messaging.Destination) destination, bytes);
    }

    public static JmsResponse base64BytesResponse(Destination destination, String jmsResponseTransformerClassName, byte[] bytes) {
        return base64BytesResponse((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, bytes);
    }

    public static JmsResponse printableCharactersBytesResponse(Destination destination, byte[] bytes) {
        return printableCharactersBytesResponse((com.valtevex.sdk.messaging.Destination) destination, bytes);
    }

    public static JmsResponse printableCharactersBytesResponse(Destination destination,
                                                               String jmsResponseTransformerClassName, byte[] bytes) {
        return printableCharactersBytesResponse((com.valtevex.sdk.messaging.Destination) destination, jmsResponseTransformerClassName, bytes);
    }

    public static JmsResponse withJakartaResponseMessage(com.valtevex.sdk.messaging.Destination destination,
                                                         jakarta.jms.Message jakartaMessage,
                                                         long fixedDelayMilliseconds,
                                                         Optional<com.valtevex.sdk.messaging.DestinationLookup> destinationLookup) {
        // Carries a ready jakarta message in place of a body. Text, body type, message type,
        // properties, the javax message and the resolved text are all left null or empty, while
        // the delay and lookup are kept.
        return new JmsResponse(destination, NO_TRANSFORMER, null, null, null, null, null,
                null, fixedDelayMilliseconds, destinationLookup, Optional.empty(), Optional.of(jakartaMessage), null);
    }

    static JmsResponse of(com.valtevex.sdk.messaging.JmsResponse response) {
        // Returns null for null, and the same instance when the response is already a jms
        // JmsResponse. Otherwise it copies every field, including both messages and the resolved
        // text, and converts the properties on the way.
        if (response == null || response instanceof JmsResponse) {
            return (JmsResponse) response;
        }
        return new JmsResponse(
                response.destination,
                response.jmsResponseTransformerClassName,
                response.jmsResponseTransformerParameters,
                response.text,
                response.bodyFileName,
                response.bodyType,
                response.jmsMessageType,
                response.properties,
                response.fixedDelayMilliseconds,
                response.destinationLookup,
                response.responseMessage,
                response.jakartaResponseMessage,
                response.resolvedText);
    }

    @Override
    public JmsResponse withResolvedText(String resolvedText) {
        // Builds a new response that copies every field and replaces only resolvedText; the
        // receiver is left unchanged.
        return new JmsResponse(
                destination,
                jmsResponseTransformerClassName,
                jmsResponseTransformerParameters,
                text,
                bodyFileName,
                bodyType,
                jmsMessageType,
                properties,
                fixedDelayMilliseconds,
                destinationLookup,
                responseMessage,
                jakartaResponseMessage,
                resolvedText);
    }

    /**
     * Jms-typed overload that keeps the superclass ordering and adds no rule of its own.
     */
    public int compareTo(JmsResponse other) {
        return super.compareTo(other);
    }

    /**
     * Null stays null. When every element is already a jms JmsProperty or null, the caller's list
     * itself is returned without copying; otherwise a new list is built. Example: [jmsA,
     * messagingB, null] becomes a new list [jmsA, a JmsProperty with messagingB's name, type and
     * value, null].
     */
    private static List<JmsProperty> jmsProperties(List<? extends com.valtevex.sdk.messaging.JmsProperty> properties) {
        if (properties == null) {
            return null;
        }
        // allMatch is true for an empty list, so an empty list is also returned as is.
        boolean allDeprecatedType = properties.stream()
                .allMatch(property -> property == null || property instanceof JmsProperty);
        if (allDeprecatedType) {
            return (List<JmsProperty>) properties;
        }

        List<JmsProperty> converted = new ArrayList<>(properties.size());
        for (com.valtevex.sdk.messaging.JmsProperty property : properties) {
            // Keeps the order and size of the input, and copies nulls as null.
            converted.add(property == null || property instanceof JmsProperty
                    ? (JmsProperty) property
                    : new JmsProperty(property.name, property.type, property.value));
        }
        return converted;
    }
}
