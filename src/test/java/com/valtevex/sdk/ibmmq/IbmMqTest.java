/*
 * Checks IbmMqResponse and IbmMqResponseTransformer. Responses come from JSON or constructors and
 * become MQMessage objects through createMessage, which applies the reply's correlation id and
 * reply-to names and writes text by format and character set. The tests also check validate's
 * rules and the destination-lookup flags. The transformer tests show that a subclass result is
 * used as it is. An untouched mapping is replaced with a NO_TRANSFORMER hint, and a missing
 * doTransform becomes an error response.
 */
package com.valtevex.sdk.ibmmq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.ibm.mq.MQMessage;
import com.valtevex.sdk.messaging.Destination;
import com.valtevex.sdk.messaging.DestinationType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IbmMqTest {

    static final Destination REQUESTS = new Destination("REQUESTS", DestinationType.QUEUE);
    static final Destination REPLIES = new Destination("REPLIES", DestinationType.QUEUE);

    static IbmMqResponse read(String json) throws IOException {
        // Jdk8Module is needed because IbmMqResponse has Optional fields.
        return new ObjectMapper().registerModule(new Jdk8Module()).readValue(json, IbmMqResponse.class);
    }

    static byte[] body(MQMessage message) throws IOException {
        return SdkIbmMqUtils.readMessageBytes(message);
    }

    @Test
    void aResponseReadFromJsonWritesItsMessage() throws IOException {
        IbmMqResponse response = read("{\"destination\":{\"name\":\"REPLIES\",\"type\":\"QUEUE\"},\"text\":\"héllo\","
                + "\"characterSet\":\"ISO_8859_1\",\"replyToQueueName\":\"IGNORED\"}");
        assertEquals(REPLIES, response.destination);
        assertFalse(response.hasTransformer());

        // The arguments are the correlation id, reply-to queue manager and reply-to queue; the
        // JSON's replyToQueueName "IGNORED" does not override them.
        MQMessage message = response.createMessage(new byte[] {1, 2}, "QM1", "REPLY.Q");

        assertArrayEquals(new byte[] {1, 2}, message.correlationId);
        // MQ pads name fields with spaces, so the values are trimmed before comparing.
        assertEquals("QM1", message.replyToQueueManagerName.trim());
        assertEquals("REPLY.Q", message.replyToQueueName.trim());
        // The MQ format field is 8 characters wide, so "MQSTR" is padded with three spaces.
        assertEquals("MQSTR   ", message.format);
        // The ISO_8859_1 setting gives CCSID 819, and the text is encoded with that charset, so
        // "é" takes one byte.
        assertEquals(819, message.characterSet);
        assertArrayEquals("héllo".getBytes(StandardCharsets.ISO_8859_1), body(message));
    }

    @Test
    void createMessagePrefersAPrebuiltMessageAndWritesRawBytesForRfHeadersAndNone() throws IOException {
        MQMessage prebuilt = new MQMessage();
        // Wraps an already built message; the Optional asks for the mapping's response destination
        // to be used.
        IbmMqResponse withMessage = IbmMqResponse.withResponseMessage(REPLIES, prebuilt, 3,
                Optional.of(com.valtevex.sdk.messaging.DestinationLookup.USE_MAPPING_RESPONSE_DESTINATION));
        // A prebuilt message is returned as the same instance, and the createMessage arguments are
        // not applied.
        assertSame(prebuilt, withMessage.createMessage(null, null, null));
        assertTrue(withMessage.forceMappingDestinationLookup());
        assertFalse(withMessage.useDefaultDestinationLookup());
        // compareTo gives 0 even though the message, the number and the lookup differ, so ordering
        // does not use them.
        assertEquals(0, withMessage.compareTo(IbmMqResponse.withResponseMessage(REPLIES, new MQMessage(), 0, Optional.empty())));

        for (IbmMqMessageFormat format : new IbmMqMessageFormat[] {IbmMqMessageFormat.MQFMT_RF_HEADER_2, IbmMqMessageFormat.MQFMT_NONE}) {
            // For MQFMT_RF_HEADER_2 and MQFMT_NONE the text is written as raw bytes, not as a
            // string; this input gives the two bytes expected below.
            MQMessage message = new IbmMqResponse(REPLIES, "t", format, "a\b-~", 0L, Optional.empty(), Optional.empty())
                    .createMessage(null, null, null);
            assertEquals(format.value, message.format);
            assertArrayEquals(new byte[] {'a', -2}, body(message));
        }
        // Resolved text replaces the inline text and, with the two-argument constructor, is
        // written as UTF-8.
        assertArrayEquals("resolved".getBytes(StandardCharsets.UTF_8),
                body(new IbmMqResponse(REPLIES, "inline").withResolvedText("resolved").createMessage(null, null, null)));
    }

    @Test
    void validateAndDestinationLookupRules() throws IOException {
        IbmMqResponse plain = new IbmMqResponse(REPLIES, "text");
        plain.validate();
        assertTrue(plain.useDefaultDestinationLookup());
        assertFalse(plain.forceMappingDestinationLookup());
        // A response with only a body file and no lookup setting uses the default lookup.
        assertTrue(read("{\"bodyFileName\":\"b.txt\"}").useDefaultDestinationLookup());
        read("{\"bodyFileName\":\"b.txt\"}").validate();

        assertThrows(IOException.class, () -> read("{\"text\":\"t\",\"bodyFileName\":\"b.txt\"}").validate());
        // A body file with MQFMT_NONE fails validation, as does inline text combined with a body
        // file.
        assertThrows(IOException.class, () -> read("{\"bodyFileName\":\"b.bin\",\"format\":\"MQFMT_NONE\"}").validate());
    }

    static class RepliesWithRequest extends IbmMqResponseTransformer {
        @Override
        protected IbmMqResponse doTransform(Destination requestDestination, MQMessage requestMessage, IbmMqResponse response, Parameters parameters)
                throws Exception {
            // Reads the request body as a string and adds the "prefix" parameter, so "ping"
            // becomes "got ping".
            return new IbmMqResponse(response.destination, parameters.getString("prefix") + SdkIbmMqUtils.readMessageString(requestMessage));
        }
    }

    static class LegacyPlugin extends IbmMqResponseTransformer {
        @Override
        protected IbmMqResponse doTransform(com.valtevex.sdk.jms.Destination requestDestination, MQMessage requestMessage, IbmMqResponse response) {
            // Overrides the older overload that takes the jms Destination; for a queue named
            // "WRONG" it returns the mapping unchanged.
            return requestDestination.name.equals("WRONG") ? response : new IbmMqResponse(response.destination, "legacy " + requestDestination);
        }
    }

    static class Unimplemented extends IbmMqResponseTransformer {
    }

    @Test
    void transformerChainNoTransformerCheckAndErrorResponse() throws IOException {
        MQMessage request = new MQMessage();
        request.writeString("ping");
        // The mapping names RepliesWithRequest as its transformer; that name shows up in the
        // NO_TRANSFORMER hint for LegacyPlugin.
        IbmMqResponse mapping = new IbmMqResponse(REPLIES, RepliesWithRequest.class.getName(), IbmMqMessageFormat.MQFMT_STRING, "x", 0L,
                Optional.empty(), Optional.empty());

        assertEquals("got ping", new RepliesWithRequest().transform(REQUESTS, request, mapping, Parameters.one("prefix", "got ")).text);
        // The converted destination prints as "QUEUE:REQUESTS".
        assertEquals("legacy QUEUE:REQUESTS", new LegacyPlugin().transform(REQUESTS, request, mapping, Parameters.empty()).text);

        // Returning the mapping untouched leaves the destination REPLIES but replaces the text
        // with a hint to set NO_TRANSFORMER.
        IbmMqResponse wrongName = new LegacyPlugin().transform(new Destination("WRONG", DestinationType.QUEUE), request, mapping, Parameters.empty());
        assertEquals(REPLIES, wrongName.destination);
        assertEquals("Please set the ibmMqResponseTransformerClassName to NO_TRANSFORMER in " + LegacyPlugin.class.getCanonicalName()
                + " (it was set to " + RepliesWithRequest.class.getName() + ")", wrongName.text);
        // Having no doTransform override becomes a response whose text names the class and says
        // doTransform must be implemented.
        assertEquals(Unimplemented.class.getCanonicalName() + " had a problem while transforming: Unimplemented must implement doTransform."
                + " See logs for more details.", new Unimplemented().transform(REQUESTS, request, mapping, Parameters.empty()).text);
    }
}
