/*
 * Describes one IBM MQ reply and turns it into an MQMessage. Every public constructor funnels into
 * one private constructor, which fills in defaults. createMessage either hands back a prebuilt
 * message or writes the headers and the effective text into a new one through the static
 * writeMessage. The object is immutable: withResolvedText returns a copy carrying the body read
 * from a file, and effectiveText prefers that body over the inline text. validate rejects inline
 * text combined with a body file, and rejects a body file with any format other than MQFMT_STRING,
 * while the lookup and transformer helpers answer routing questions from the stored fields.
 */
package com.valtevex.sdk.ibmmq;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.ibm.mq.MQMessage;
import com.valtevex.sdk.internal.LegacyMessagingTypes;
import com.valtevex.sdk.internal.LoggedBodies;
import com.valtevex.sdk.internal.encoding.PrintableCharactersRepresentation;
import com.valtevex.sdk.messaging.Destination;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class IbmMqResponse extends IbmMqResponseLegacyFields implements Comparable<IbmMqResponse> {

    /**
     * Sentinel transformer name meaning no transformation applies; hasTransformer treats it like a
     * blank name, and the simple constructors set it.
     */
    public static final String NO_TRANSFORMER = "NO_TRANSFORMER";

    /**
     * Hides the superclass field of the same name: code typed as IbmMqResponse reads this
     * messaging Destination, while code typed as IbmMqResponseLegacyFields reads the JMS form
     * built from it.
     */
    public final Destination destination;

    public final String text;

    public final IbmMqMessageFormat format;

    /**
     * Never null after construction, because a null argument becomes 0.
     */
    public final long fixedDelayMilliseconds;

    /**
     * Unlike format and characterSet, this is not defaulted by the constructor; an empty Optional
     * counts as the default lookup in useDefaultDestinationLookup.
     */
    public final Optional<DestinationLookup> destinationLookup;

    public final IbmMqCharacterSet characterSet;

    /**
     * A blank value or NO_TRANSFORMER means the response is sent without transformation; see
     * hasTransformer.
     */
    public final String ibmMqResponseTransformerClassName;

    // Only valid with MQFMT_STRING.
    public final String bodyFileName;

    public final String replyToQueueManagerName;

    public final String replyToQueueName;

    // The resolved response text - this object is immutable.

    public final transient String resolvedText;

    /**
     * When present, createMessage returns this message unchanged and ignores the format, the text
     * and the correlation and reply-to arguments.
     */
    public final transient Optional<MQMessage> responseMessage;

    /**
     * Jackson creator for mapping files: each JSON property binds to one parameter, and
     * resolvedText is always left null, so a freshly read response has only its inline text.
     */
    public IbmMqResponse(
        @JsonProperty("destination") Destination destination,
        @JsonProperty("ibmMqResponseTransformerClassName") String ibmMqResponseTransformerClassName,
        @JsonProperty("format") IbmMqMessageFormat format,
        @JsonProperty("text") String text,
        @JsonProperty("bodyFileName") String bodyFileName,
        @JsonProperty("fixedDelayMilliseconds") Long fixedDelayInMilliseconds,
        @JsonProperty("characterSet") IbmMqCharacterSet characterSet,
        @JsonProperty("destinationLookup") Optional<DestinationLookup> destinationLookup,
        @JsonProperty("never-serialized-field") Optional<MQMessage> responseMessage,
        @JsonProperty("replyToQueueManagerName") String replyToQueueManagerName,
        @JsonProperty("replyToQueueName") String replyToQueueName) {

        this(
            destination,
            ibmMqResponseTransformerClassName,
            format,
            text,
            bodyFileName,
            fixedDelayInMilliseconds,
            characterSet,
            destinationLookup,
            responseMessage,
            replyToQueueManagerName,
            replyToQueueName,
            null);
    }

    private IbmMqResponse(
        Destination destination,
        String ibmMqResponseTransformerClassName,
        IbmMqMessageFormat format,
        String text,
        String bodyFileName,
        Long fixedDelayInMilliseconds,
        IbmMqCharacterSet characterSet,
        Optional<DestinationLookup> destinationLookup,
        Optional<MQMessage> responseMessage,
        String replyToQueueManagerName,
        String replyToQueueName,
        String resolvedText) {

        // The superclass stores the JMS form of the same destination in its own field.
        super(destination);

        this.destination = destination;
        this.ibmMqResponseTransformerClassName = ibmMqResponseTransformerClassName;
        // Nulls become defaults here, so later code can rely on format, delay and characterSet
        // being set; for example, a JSON mapping without a format yields MQFMT_STRING and UTF_8.
        this.format = ObjectUtils.firstNonNull(format, IbmMqMessageFormat.MQFMT_STRING);
        this.text = text;
        this.bodyFileName = bodyFileName;
        this.fixedDelayMilliseconds = ObjectUtils.firstNonNull(fixedDelayInMilliseconds, 0L);
        this.characterSet = ObjectUtils.firstNonNull(characterSet, IbmMqCharacterSet.UTF_8);
        this.destinationLookup = destinationLookup;
        this.responseMessage = responseMessage;
        this.replyToQueueManagerName = replyToQueueManagerName;
        this.replyToQueueName = replyToQueueName;
        this.resolvedText = resolvedText;
    }

    /**
     * Convenience form without a body file or reply-to names; all three become null.
     */
    public IbmMqResponse(
        Destination destination,
        String ibmMqResponseTransformerClassName,
        IbmMqMessageFormat format,
        String text,
        Long fixedDelayInMilliseconds,
        IbmMqCharacterSet characterSet,
        Optional<DestinationLookup> destinationLookup,
        Optional<MQMessage> responseMessage) {

        this(
            destination,
            ibmMqResponseTransformerClassName,
            format,
            text,
            null,
            fixedDelayInMilliseconds,
            characterSet,
            destinationLookup,
            responseMessage,
            null,
            null);
    }

    public IbmMqResponse(
        Destination destination,
        String ibmMqResponseTransformerClassName,
        IbmMqMessageFormat format,
        String text,
        Long fixedDelayInMilliseconds,
        Optional<DestinationLookup> destinationLookup,
        Optional<MQMessage> responseMessage) {

        // Passes a null character set, which the private constructor turns into UTF_8.
        this(destination, ibmMqResponseTransformerClassName, format, text, fixedDelayInMilliseconds, null, destinationLookup, responseMessage);
    }

    public IbmMqResponse(Destination destination, String text) {
        // Plain text reply with no transformer, MQFMT_STRING, zero delay and the
        // USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION lookup.
        this(
            destination,
            NO_TRANSFORMER,
            IbmMqMessageFormat.MQFMT_STRING,
            text,
            null,
            0L,
            null,
            Optional.of(DestinationLookup.USE_REQUEST_MESSAGE_REPLY_TO_QUEUE_NAME_OR_MAPPING_RESPONSE_DESTINATION),
            Optional.empty(),
            null,
            null);
    }

    public IbmMqResponse(Destination destination, MQMessage responseMessage, long fixedDelayMilliseconds, Optional<DestinationLookup> destinationLookup) {
        // Prebuilt message reply: the format, text and character set are left null and so default
        // to MQFMT_STRING and UTF_8, but createMessage does not read them while the message is
        // present.
        this(
            destination,
            NO_TRANSFORMER,
            null,
            null,
            null,
            fixedDelayMilliseconds,
            null,
            destinationLookup,
            Optional.of(responseMessage),
            null,
            null);
    }

    public IbmMqResponse(
        com.valtevex.sdk.jms.Destination destination,
        String ibmMqResponseTransformerClassName,
        IbmMqMessageFormat format,
        String text,
        Long fixedDelayInMilliseconds,
        Optional<DestinationLookup> destinationLookup,
        Optional<MQMessage> responseMessage) {

        // The cast selects the messaging-typed overload rather than this one, so the call does not
        // recurse.
        this((Destination) destination, ibmMqResponseTransformerClassName, format, text, fixedDelayInMilliseconds, destinationLookup, responseMessage);
    }

    public IbmMqResponse(com.valtevex.sdk.jms.Destination destination, String text) {
        this((Destination) destination, text);
    }

    public IbmMqResponse(com.valtevex.sdk.jms.Destination destination, MQMessage responseMessage, long fixedDelayMilliseconds, Optional<DestinationLookup> destinationLookup) {
        this((Destination) destination, responseMessage, fixedDelayMilliseconds, destinationLookup);
    }

    public static IbmMqResponse withResponseMessage(
        Destination destination,
        MQMessage responseMessage,
        long fixedDelayMilliseconds,
        Optional<com.valtevex.sdk.messaging.DestinationLookup> destinationLookup) {

        // Converts the messaging lookup into this package's DestinationLookup; a null Optional is
        // passed on as null.
        return new IbmMqResponse(
            destination,
            responseMessage,
            fixedDelayMilliseconds,
            destinationLookup == null ? null : LegacyMessagingTypes.ibmMqDestinationLookup(destinationLookup));
    }

    public MQMessage createMessage(
        byte[] correlationId,
        String replyToQueueManagerNameHeader,
        String replyToQueueNameHeader)

        throws IOException {

        // An empty Optional, like a null field, leads to a freshly built message.
        if (responseMessage != null && responseMessage.isPresent()) {
            return responseMessage.get();
        } else {
            MQMessage mqMessage = new MQMessage();
            createMessage(mqMessage, correlationId, replyToQueueManagerNameHeader, replyToQueueNameHeader);
            return mqMessage;
        }
    }

    @VisibleForTesting
    void createMessage(
        MQMessage mqMessage,
        byte[] correlationId,
        String replyToQueueManagerName,
        String replyToQueueName)

        throws IOException {

        // The header values come from the parameters, which hide the fields of the same names, so
        // the reply-to names stored on this response are not read here.
        mqMessage.correlationId = correlationId;
        mqMessage.replyToQueueManagerName = replyToQueueManagerName;
        mqMessage.replyToQueueName = replyToQueueName;
        mqMessage.format = format.value;
        // The body is effectiveText, so a resolved body file wins over inline text, and it is
        // encoded with the configured character set's CCSID.
        writeMessage(mqMessage, format, effectiveText(), characterSet.ccsid);
    }

    public static void writeMessage(
        MQMessage mqMessage,
        IbmMqMessageFormat format,
        String text)

        throws IOException {

        // Uses the UTF_8 CCSID for callers that have no configured character set.
        writeMessage(mqMessage, format, text, IbmMqCharacterSet.UTF_8.ccsid);
    }

    public static void writeMessage(
        MQMessage mqMessage,
        IbmMqMessageFormat format,
        String text,
        int characterSet)

        throws IOException {

        // A format outside the four cases leaves the body empty, and a null format throws
        // NullPointerException from the switch.
        switch (format) {

            case MQFMT_RF_HEADER_1:
            case MQFMT_RF_HEADER_2:
            case MQFMT_NONE:
                // For these formats the text is treated as a printable-characters encoding of raw
                // bytes, and the decoded bytes are written unchanged, with no character set
                // applied.
                mqMessage.write(PrintableCharactersRepresentation.decodePrintableCharacters(text));
                break;
            case MQFMT_STRING:
                // The CCSID is set before writeString because writeString encodes the text using
                // the message's current characterSet.
                mqMessage.characterSet = characterSet;
                mqMessage.writeString(text);
                break;
        }
    }

    /**
     * Returns a copy of this response with the given resolved text.
     */
    public IbmMqResponse withResolvedText(String resolvedText) {
        // The copy shares the same responseMessage Optional and other references; only
        // resolvedText differs.
        return new IbmMqResponse(
            destination,
            ibmMqResponseTransformerClassName,
            format,
            text,
            bodyFileName,
            fixedDelayMilliseconds,
            characterSet,
            destinationLookup,
            responseMessage,
            replyToQueueManagerName,
            replyToQueueName,
            resolvedText);
    }

    /**
     * The text that should actually be sent back: the file-backed body if it was resolved, otherwise the inline text.
     */
    public String effectiveText() {
        return resolvedText != null ? resolvedText : text;
    }

    public void validate() throws IOException {
        // Blank counts as absent, so text made only of spaces alongside a bodyFileName passes this
        // check.
        if (StringUtils.isNotBlank(text) && StringUtils.isNotBlank(bodyFileName)) {
            throw new IOException(
                "An IBM MQ response cannot set both inline 'text' and 'bodyFileName' ('" + bodyFileName + "'). Use one or the other.");
        }
        // A null format has already become MQFMT_STRING, so a file body with no format given is
        // accepted.
        if (StringUtils.isNotBlank(bodyFileName) && format != IbmMqMessageFormat.MQFMT_STRING) {
            throw new IOException(
                "An IBM MQ response 'bodyFileName' ('" + bodyFileName + "') is only supported with the "
                    + IbmMqMessageFormat.MQFMT_STRING + " message format but was '" + format
                    + "'. File-backed binary response bodies are not supported in this version of Traffic Parrot.");
        }
    }

    public boolean useDefaultDestinationLookup() {
        // An empty Optional counts as the default, as does any lookup whose isDefault is true.
        return !destinationLookup.isPresent() || destinationLookup.get().isDefault();
    }

    public boolean forceMappingDestinationLookup() {
        // Only the exact USE_MAPPING_RESPONSE_DESTINATION constant forces this; an empty lookup
        // does not.
        return destinationLookup.isPresent() && destinationLookup.get() == DestinationLookup.USE_MAPPING_RESPONSE_DESTINATION;
    }

    public boolean hasTransformer() {
        // For example, null, blank and NO_TRANSFORMER all give false, while any other name gives
        // true.
        return StringUtils.isNotBlank(ibmMqResponseTransformerClassName) && !NO_TRANSFORMER.equals(ibmMqResponseTransformerClassName);
    }

    @JsonIgnore
    @Override
    public String toString() {
        return LoggedBodies.toStringWithTextAbbreviated(this);
    }

    @Override
    public int compareTo(IbmMqResponse o) {
        // Orders by destination and then text only, so responses that differ only in format, delay
        // or reply-to names compare as 0.
        return ComparisonChain.start()
            .compare(destination, o.destination)
            .compare(text, o.text, Ordering.natural().nullsFirst())
            .result();
    }
}
