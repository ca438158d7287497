/*
 * JSON-bound description of one JMS response. It holds the destination, an optional transformer
 * and its parameters, and a body given either as inline text or as a body file name. It also holds
 * the body type and message class name, the properties, a delay and a destination lookup.
 * Transient fields carry a ready-made javax or jakarta message and the text after template
 * resolution. Every constructor ends in the protected one, which fills in defaults: body type
 * TEXT, message type derived from the body type, an empty property list and zero delay. Factories
 * encode byte bodies as text, withResolvedText copies the response with substituted text, and
 * validate checks how the body fields combine.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.valtevex.sdk.internal.LoggedBodies;
import com.valtevex.sdk.internal.encoding.Base64Representation;
import com.valtevex.sdk.internal.encoding.ObjectJsonRepresentation;
import com.valtevex.sdk.internal.encoding.PrintableCharactersRepresentation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.jms.Message;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * JSON format for response.
 */
public class JmsResponse  extends JmsResponseLegacyFields implements Comparable<JmsResponse> {

    /**
     * Sentinel meaning no transformer; hasTransformer treats it the same as a blank name.
     */
    public static final String NO_TRANSFORMER = "NO_TRANSFORMER";

    public final Destination destination;
    public final String jmsResponseTransformerClassName;
    public final Parameters jmsResponseTransformerParameters;
    public final String text;
    public final String bodyFileName;
    public final MessageBodyType bodyType;
    public final String jmsMessageType;
    public final List<JmsProperty> properties;
    public final Optional<DestinationLookup> destinationLookup;
    public final long fixedDelayMilliseconds;

    /**
     * After transformation, this holds the resolved text of the response,
     * with template tokens already substituted. Null if not resolved.
     */
    public final transient String resolvedText;

    @Deprecated
    public final transient Optional<Message> responseMessage;

    // Jakarta JMS response message, if one was set.
    public final transient Optional<jakarta.jms.Message> jakartaResponseMessage;

    /**
     * Used by Jackson for deserialising JMS responses.
     */
    public JmsResponse(
            @JsonProperty("destination")
            Destination destination,
            @JsonProperty("jmsResponseTransformerClassName")
            String jmsResponseTransformerClassName,
            @JsonProperty("jmsResponseTransformerParameters")
            Parameters jmsResponseTransformerParameters,
            @JsonProperty("text")
            String text,
            @JsonProperty("bodyFileName")
            String bodyFileName,
            @JsonProperty("bodyType")
            MessageBodyType bodyType,
            @JsonProperty("jmsMessageType")
            String jmsMessageType,
            @JsonProperty("properties")
            List<JmsProperty> properties,
            @JsonProperty("fixedDelayMilliseconds")
            Long fixedDelayInMilliseconds,
            @JsonProperty("destinationLookup")
            Optional<DestinationLookup> destinationLookup,
            @JsonProperty("never-serialized-field")
            Optional<Message> responseMessage
    ) {
        // JSON never supplies a jakarta message or resolved text, so these start empty and null.
        this(destination, jmsResponseTransformerClassName, jmsResponseTransformerParameters, text, bodyFileName, bodyType, jmsMessageType, properties, fixedDelayInMilliseconds, destinationLookup, responseMessage, Optional.empty(), null);
    }

    protected JmsResponse(Destination destination,
                          String jmsResponseTransformerClassName,
                          Parameters jmsResponseTransformerParameters,
                          String text,
                          String bodyFileName,
                          MessageBodyType bodyType,
                          String jmsMessageType,
                          List<? extends JmsProperty> properties,
                          Long fixedDelayInMilliseconds,
                          Optional<DestinationLookup> destinationLookup,
                          Optional<Message> responseMessage,
                          Optional<jakarta.jms.Message> jakartaResponseMessage,
                          String resolvedText) {
        // The superclass receives the same TEXT default for a null body type as the field below.
        super(destination, ObjectUtils.firstNonNull(bodyType, MessageBodyType.TEXT));
        this.destination = destination;
        this.jmsResponseTransformerClassName = jmsResponseTransformerClassName;
        this.jmsResponseTransformerParameters = jmsResponseTransformerParameters;
        this.text = text;
        this.bodyFileName = bodyFileName;
        this.bodyType = ObjectUtils.firstNonNull(bodyType, MessageBodyType.TEXT);
        // For example, a BYTES body type with a null jmsMessageType gives
        // "javax.jms.BytesMessage". The mapping runs even when jmsMessageType is supplied, so a
        // body type it does not recognise makes construction throw.
        this.jmsMessageType = ObjectUtils.firstNonNull(jmsMessageType, JmsMessageType.jmsMessageType(this.bodyType));
        // The given list is stored as is, without a copy; a null list becomes an immutable empty
        // list.
        this.properties = ObjectUtils.firstNonNull((List<JmsProperty>)properties, Collections.emptyList());
        // A null delay becomes 0 milliseconds.
        this.fixedDelayMilliseconds = ObjectUtils.firstNonNull(fixedDelayInMilliseconds, 0L);
        this.destinationLookup = destinationLookup;
        this.responseMessage = responseMessage;
        this.jakartaResponseMessage = jakartaResponseMessage;
        this.resolvedText = resolvedText;
    }

    public JmsResponse(Destination destination,
                       String jmsResponseTransformerClassName,
                       String text,
                       MessageBodyType bodyType,
                       String jmsMessageType,
                       List<JmsProperty> properties,
                       Long fixedDelayInMilliseconds) {
        // No transformer parameters, body file, lookup or ready-made message: those fields get
        // null or empty values.
        this(destination, jmsResponseTransformerClassName, null, text, null, bodyType, jmsMessageType, properties, fixedDelayInMilliseconds, Optional.empty(), Optional.empty());
    }

    public JmsResponse(Destination destination,
                       String jmsResponseTransformerClassName,
                       String text,
                       MessageBodyType bodyType,
                       List<JmsProperty> properties,
                       long fixedDelayInMilliseconds) {
        // The message type is derived here from the body type; the protected constructor keeps
        // this value because it is non-null.
        this(destination, jmsResponseTransformerClassName, text, bodyType, JmsMessageType.jmsMessageType(bodyType), properties, fixedDelayInMilliseconds);
    }

    public JmsResponse(Destination destination,
                       String jmsResponseTransformerClassName,
                       String text,
                       MessageBodyType bodyType) {
        this(destination, jmsResponseTransformerClassName, text, bodyType, JmsMessageType.jmsMessageType(bodyType), Collections.<JmsProperty>emptyList(), 0L);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, String text) {
        this(destination, jmsResponseTransformerClassName, text, MessageBodyType.TEXT);
    }

    public JmsResponse(Destination destination, String text) {
        this(destination, NO_TRANSFORMER, text);
    }

    public JmsResponse(Destination destination, String jmsResponseTransformerClassName, Object object) throws JsonProcessingException {
        // The object is serialised to JSON as the text, and its class is recorded in the body type
        // so validate can parse the text back into that class.
        this(destination, jmsResponseTransformerClassName, ObjectJsonRepresentation.objectToJson(object), MessageBodyType.javaClassType(object));
    }

    public JmsResponse(Destination destination, Object object) throws JsonProcessingException {
        this(destination, NO_TRANSFORMER, object);
    }

    public static JmsResponse base64BytesResponse(Destination destination, byte[] bytes) {
        return base64BytesResponse(destination, NO_TRANSFORMER, bytes);
    }

    public static JmsResponse base64BytesResponse(Destination destination, String jmsResponseTransformerClassName, byte[] bytes) {
        // The bytes travel as Base64 text, marked with the BYTES body type.
        return new JmsResponse(destination, jmsResponseTransformerClassName, Base64Representation.encodeBase64(bytes), MessageBodyType.BYTES);
    }

    public static JmsResponse printableCharactersBytesResponse(Destination destination, byte[] bytes) {
        return printableCharactersBytesResponse(destination, NO_TRANSFORMER, bytes);
    }

    public static JmsResponse printableCharactersBytesResponse(Destination destination, String jmsResponseTransformerClassName, byte[] bytes) {
        return new JmsResponse(
                destination,
                jmsResponseTransformerClassName,
                PrintableCharactersRepresentation.encodePrintableCharacters(bytes),
                MessageBodyType.PRINTABLE_CHARACTERS
        );
    }

    public static JmsResponse withJakartaResponseMessage(
            Destination destination,
            jakarta.jms.Message jakartaMessage,
            long fixedDelayMilliseconds,
            Optional<DestinationLookup> destinationLookup
    ) {
        // All body fields are null, so the defaults apply: TEXT body type, TextMessage type and
        // empty properties. The content travels in the jakarta message instead.
        return new JmsResponse(
                destination,
                NO_TRANSFORMER,
                null,
                null,
                null,
                null,
                null,
                null,
                fixedDelayMilliseconds,
                destinationLookup,
                Optional.empty(),
                Optional.of(jakartaMessage),
                null
        );
    }

    /**
     * Returns a copy of this response with the resolved (post-template-substitution)
     * text set. All other fields are carried over unchanged.
     */
    public JmsResponse withResolvedText(String resolvedText) {
        // Both optional messages and the same properties list instance are carried into the copy.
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
                resolvedText
        );
    }

    /**
     * Returns the resolved text if available, otherwise falls back to the static text.
     */
    public String effectiveText() {
        // Only null falls back to the static text; an empty resolved text is returned as it is.
        return resolvedText != null ? resolvedText : text;
    }

    @Override
    @JsonIgnore
    public String toString() {
        return LoggedBodies.toStringWithTextAbbreviated(this);
    }

    @Override
    public int compareTo(JmsResponse other) {
        // Orders by destination, then by text. Two responses that differ only in other fields
        // compare as 0.
        return ComparisonChain.start()
                .compare(destination, other.destination)
                .compare(text, other.text, Ordering.natural().nullsFirst())
                .result();
    }

    public boolean hasTransformer() {
        // For example, null, "" and "NO_TRANSFORMER" all give false.
        return StringUtils.isNotBlank(jmsResponseTransformerClassName) && !NO_TRANSFORMER.equals(jmsResponseTransformerClassName);
    }

    public void validate() throws IOException {
        // Inline text and a body file are mutually exclusive; whitespace-only values count as
        // absent.
        if (StringUtils.isNotBlank(text) && StringUtils.isNotBlank(bodyFileName)) {
            throw new IOException("A JMS response cannot set both inline 'text' and 'bodyFileName' ('" + bodyFileName + "'). Use one or the other.");
        }
        // bodyType is never null here, because the constructor defaults it to TEXT.
        if (StringUtils.isNotBlank(bodyFileName) && !MessageBodyType.TEXT.equals(bodyType)) {
            throw new IOException("A JMS response 'bodyFileName' ('" + bodyFileName + "') is only supported with a TEXT body type but was '" + bodyType + "'. File-backed binary response bodies are not supported in this version of Traffic Parrot.");
        }
        if (text != null && bodyType.isJavaObject()) {
            // Template tokens are replaced with a literal null so the remaining text can be parsed
            // as JSON. Each token, {{x}} or {{{x}}}, is matched on its own, for example {"id":"{{x}}"}
            // becomes {"id":"null"}.
            String textWithoutTemplateTokens = text.replaceAll("\\{\\{\\{.*?}}}|\\{\\{.*?}}", "null");
            // The parsed object is discarded; the call exists only so that text that cannot be
            // read as the body type's Java class fails validate.
            ObjectJsonRepresentation.jsonToObject(textWithoutTemplateTokens, bodyType.javaClass());
        }
    }
}
