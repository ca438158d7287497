/*
 * Exercises the IBM MQ helper statics: rendering a message for logs under the two logging flags,
 * masking part of a CICS body, reading bodies with and without RFH2 headers, rewriting a body
 * behind a header, and closing destinations and queue managers while swallowing MQException. The
 * logging flags are static and shared by every test, so an after-each hook puts them back to their
 * defaults, and tests that flip them rely on that reset to stay independent of each other.
 */
package com.valtevex.sdk.ibmmq;

import com.ibm.mq.MQDestination;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.headers.MQRFH2;

import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class SdkIbmMqUtilsTest {

    /**
     * Restores the flags that messageIsRenderedForLogs changes; without it, an assertion failing
     * mid-test would leave body logging off or in printable mode for every later test.
     */
    @AfterEach
    void resetFlags() {
        SdkIbmMqUtils.logMessageBody = true;
        SdkIbmMqUtils.logMessageBodyAsPrintableCharacters = false;
    }

    /**
     * Builds a message whose body is exactly the given bytes; callers pad the format to eight
     * characters, the fixed width of MQ format names.
     */
    static MQMessage message(String format, byte[] body) throws IOException {
        MQMessage message = new MQMessage();
        message.format = format;
        message.write(body);
        return message;
    }

    @Test
    void messageIsRenderedForLogs() throws Exception {
        MQMessage message = message("MQSTR   ", "hello".getBytes());
        // Two id bytes that show the hex rendering: 0x0a becomes 0A and 0xff, negative as a Java
        // byte, becomes FF, giving 0AFF.
        message.messageId = new byte[] {0x0a, (byte) 0xff};
        message.setStringProperty("colour", "blue");
        // Epoch zero in a non-UTC zone; the expected text 1970-01-01T00:00:00Z shows the put time
        // is printed as a UTC instant, not in the calendar's own zone.
        GregorianCalendar putTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        putTime.setTimeInMillis(0);
        message.putDateTime = putTime;

        String rendered = SdkIbmMqUtils.mqMessageToString(message);
        assertTrue(rendered.contains("messageId=0AFF"), rendered);
        assertTrue(rendered.contains("message=hello"), rendered);
        assertTrue(rendered.contains("putDateTime=1970-01-01T00:00:00Z"), rendered);
        // Each property is rendered as name, value and the value's class name, joined by colons.
        assertTrue(rendered.contains("colour:blue:java.lang.String"), rendered);
        // A missing put time renders as the text null instead of throwing.
        assertEquals("null", SdkIbmMqUtils.formatPutDateTime(null));

        // With body logging off, the body is replaced by a placeholder text.
        SdkIbmMqUtils.logMessageBody = false;
        assertTrue(SdkIbmMqUtils.mqMessageToString(message).contains("message=(logging message body disabled"));
        SdkIbmMqUtils.logMessageBody = true;
        SdkIbmMqUtils.logMessageBodyAsPrintableCharacters = true;
        // In printable mode 'a' stays as it is and the byte -2 becomes a backspace, a minus and
        // character 126 (~), that is -2 + 128.
        assertTrue(SdkIbmMqUtils.mqMessageToString(message("NONE    ", new byte[] {'a', -2})).contains("message=a\b-~"));

        // A 110-byte CICS body: the expected result masks bytes 92 to 99 with eight asterisks and
        // keeps the first 92 and last 10, so the length does not change.
        byte[] cics = new byte[110];
        Arrays.fill(cics, (byte) 'x');
        String masked = new String(SdkIbmMqUtils.loggableMessageBytes(message("MQCICS  ", cics)));
        assertEquals("x".repeat(92) + "********" + "x".repeat(10), masked);
    }

    @Test
    void bodiesAreReadWithTheReadPositionKeptAndRewrittenAfterRfhHeaders() throws Exception {
        MQMessage plain = message("MQSTR   ", "hello".getBytes());
        // Moves the cursor to offset 2; both reads must still return the whole body and leave the
        // cursor at 2 afterwards.
        plain.seek(2);
        assertEquals("hello", SdkIbmMqUtils.readMessageString(plain));
        assertEquals("hello", new String(SdkIbmMqUtils.readMessageBytes(plain)));
        assertEquals(2, plain.getDataOffset());

        // An RFH2-formatted message: the header holds a usr folder entry and names MQSTR as the
        // format that follows, then the body text is written after it.
        MQMessage withHeader = new MQMessage();
        withHeader.format = "MQHRF2  ";
        MQRFH2 rfh2 = new MQRFH2();
        rfh2.setFieldValue("usr", "key", "value");
        rfh2.setFormat("MQSTR   ");
        rfh2.write(withHeader);
        withHeader.writeString("a long body");
        // The header is parsed and stepped over, leaving only the body text.
        assertEquals("a long body", SdkIbmMqUtils.readMessageBodySkipHeaders(withHeader));

        // Replaces a longer body with a shorter one; the headered read must show no leftover bytes
        // and still succeed, so the header stays in front, and the raw read ends with the new
        // text.
        SdkIbmMqUtils.setMessageBody(withHeader, "short");
        assertEquals("short", SdkIbmMqUtils.readMessageBodySkipHeaders(withHeader));
        assertTrue(SdkIbmMqUtils.readMessageString(withHeader).endsWith("short"));

        // Claims RFH2 format but holds plain text, so header parsing fails and is reported as
        // IllegalArgumentException naming the message id in hex.
        MQMessage malformed = message("MQHRF2  ", "no header here, just text long enough".getBytes());
        malformed.messageId = new byte[] {0x01, 0x02};
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> SdkIbmMqUtils.readMessageBodySkipHeaders(malformed));
        assertEquals("Problem stripping RFH header for message 0102", error.getMessage());
    }

    @Test
    void destinationsAndQueueManagersAreClosedQuietly() throws Exception {
        // An MQException with completion code 2 and reason 2009, thrown by both close and
        // disconnect to show the quiet helpers swallow it.
        MQException failure = new MQException(2, 2009, "connection broken");
        MQDestination destination = mock(MQDestination.class);
        when(destination.getResolvedQName()).thenReturn("Q1");
        doThrow(failure).when(destination).close();
        // Must not throw although close fails; the verify shows close was still attempted.
        SdkIbmMqUtils.closeQuietly(destination);
        verify(destination).close();
        // The resolved name comes from the destination's getResolvedQName.
        assertEquals("Q1", SdkIbmMqUtils.resolvedDestinationName(destination));

        MQQueueManager queueManager = mock(MQQueueManager.class);
        doThrow(failure).when(queueManager).disconnect();
        SdkIbmMqUtils.disconnectQuietly(queueManager);
        // After the failing disconnect, close is never called on the queue manager.
        SdkIbmMqUtils.disconnectAndCloseQuietly(queueManager);
        verify(queueManager, never()).close();
        // Null arguments are accepted and ignored by both helpers.
        SdkIbmMqUtils.closeQuietly(null);
        SdkIbmMqUtils.disconnectQuietly(null);
    }
}
