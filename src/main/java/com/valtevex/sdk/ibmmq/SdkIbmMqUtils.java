/*
 * Static helpers for IBM MQ objects. They close destinations and queue managers while only logging
 * MQ failures, render a message as a multi-line log string, and read or rewrite a message body.
 * The readers save the current read position, seek to the start, read, and then seek back, so
 * logging a message leaves its cursor where the caller had it. Two public static flags, shared by
 * every caller, decide whether bodies appear in mqMessageToString and whether they are shown as
 * printable characters or as UTF-8. Body bytes bound for logs pass through loggableMessageBytes,
 * which masks a fixed span in MQCICS messages.
 */
package com.valtevex.sdk.ibmmq;

import com.ibm.mq.MQDestination;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.MQHeaderIterator;
import com.valtevex.sdk.internal.LoggedBodies;
import com.valtevex.sdk.internal.encoding.PrintableCharactersRepresentation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkIbmMqUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SdkIbmMqUtils.class);

    /**
     * Bounds of the span that is masked in MQCICS messages; a message needs at least 92 + 8 = 100
     * bytes for the masking to happen.
     */
    private static final int MQCIH_AUTHENTICATOR_OFFSET = 92;

    private static final int MQCIH_AUTHENTICATOR_LENGTH = 8;

    /**
     * Read on every mqMessageToString call; when false, the body is replaced by a fixed notice.
     */
    public static boolean logMessageBody = true;

    /**
     * When true, the body is logged through PrintableCharactersRepresentation instead of being
     * decoded as UTF-8.
     */
    public static boolean logMessageBodyAsPrintableCharacters = false;

    public static String resolvedDestinationName(MQDestination mqDestination) throws MQException {
        // Returns the first non-blank of the resolved queue name, the resolved object string and
        // the plain name, or null if all three are blank.
        return StringUtils.firstNonBlank(
            mqDestination.getResolvedQName(),
            mqDestination.getResolvedObjectString(),
            mqDestination.getName());
    }

    public static void closeQuietly(MQDestination mqDestination) {
        try {
            if (mqDestination != null) {
                // The name lookup can itself throw MQException, which the same catch swallows, so
                // a failed lookup before closing skips the close.
                LOGGER.info("Closing " + resolvedDestinationName(mqDestination));
                mqDestination.close();
                LOGGER.info("Closed " + resolvedDestinationName(mqDestination));
            }
        } catch (MQException e) {
            LOGGER.debug("Closing problem", e);
        }
    }

    public static void disconnectQuietly(MQQueueManager mqQueueManager) {
        try {
            if (mqQueueManager != null) {
                LOGGER.info("Disconnecting from QM " + mqQueueManager.getName());
                mqQueueManager.disconnect();
            }
        } catch (MQException e) {
            LOGGER.debug("Disconnect problem", e);
        }
    }

    public static void disconnectAndCloseQuietly(MQQueueManager mqQueueManager) {
        try {
            if (mqQueueManager != null) {
                LOGGER.info("Disconnecting and closing QM " + mqQueueManager.getName());
                // If disconnect throws, close is skipped and only a debug log is written.
                mqQueueManager.disconnect();
                mqQueueManager.close();
            }
        } catch (MQException e) {
            LOGGER.debug("Disconnecting and closing problem", e);
        }
    }

    public static String mqMessageToString(MQMessage message) {
        try {
            // The class name is spliced into the format string while every other value goes
            // through a placeholder; the properties block starts on its own line.
            return String.format(
                message.getClass().getName() + "%n" +
                "format=%s%n" +
                "messageId=%s%n" +
                "correlationId=%s%n" +
                "replyToQueueName=%s%n" +
                "replyToQueueManagerName=%s%n" +
                "message=%s%n" +
                "messageSequenceNumber=%d%n" +
                "userId=%s%n" +
                "putApplicationName=%s%n" +
                "putDateTime=%s%n" +
                "characterSet=%s%n" +
                "properties=%n%s",
                message.format,
                messageIdToString(message),
                correlationIdToString(message),
                message.replyToQueueName,
                message.replyToQueueManagerName,
                logMessageBody ? LoggedBodies.abbreviated(toString(message)) : "(logging message body disabled, to enable set the required property)",
                message.messageSequenceNumber,
                StringUtils.defaultIfBlank(message.userId, ""),
                StringUtils.defaultIfBlank(message.putApplicationName, ""),
                putDateTime(message),
                message.characterSet,
                properties(message));
        } catch (Exception e) {
            // Any failure, such as an unreadable body or property, falls back to the MQMessage's
            // own toString, so the caller gets a string instead of an exception.
            LOGGER.error("Error converting MQMessage to string. Message: " + message.toString(), e);
            return "Error converting MQMessage to string:\n" + message.toString();
        }
    }

    private static String toString(MQMessage message) throws IOException {
        return logMessageBodyAsPrintableCharacters ? readPrintableCharacters(message) : utf8String(message);
    }

    private static String utf8String(MQMessage message) throws IOException {
        return new String(loggableMessageBytes(message), StandardCharsets.UTF_8);
    }

    private static String properties(MQMessage message) throws MQException {
        // The % pattern matches every property name, and each property is printed indented as
        // name:value:class.
        Enumeration<String> propertyNames = message.getPropertyNames("%");
        StringBuilder result = new StringBuilder();
        while (propertyNames.hasMoreElements()) {
            String name = propertyNames.nextElement();
            Object value = message.getObjectProperty(name);
            result.append("      ");
            result.append(name);
            result.append(":");
            result.append(value);
            result.append(":").append(value == null ? null : value.getClass().getName());
            result.append(System.lineSeparator());
        }
        return result.toString();
    }

    public static String messageIdToString(MQMessage message) {
        return byteArrayAsHexString(message.messageId);
    }

    public static String correlationIdToString(MQMessage message) {
        return byteArrayAsHexString(message.correlationId);
    }

    /**
     * <p>
     * Converts the given <code>byte[]</code> to an upper case hex <code>String</code>.
     * All bytes are consumed.
     * </p>
     *
     * @param bytes the byte array to convert to a hex <code>String</code>
     * @return the byte array as a hex <code>String</code>
     */
    public static String byteArrayAsHexString(byte[] bytes) {
        // For example, the bytes 0x0a and 0xff give 0AFF: two upper-case hex digits per byte.
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    public static String readMessageString(MQMessage message) throws IOException {
        // getDataLength counts the bytes left after the current position, so seeking to 0 first
        // makes it cover the whole message, and the saved offset is restored afterwards.
        int offset = message.getDataOffset();
        message.seek(0);
        String data = message.readStringOfByteLength(message.getDataLength());
        message.seek(offset);
        return data;
    }

    public static byte[] readMessageBytes(MQMessage message) throws IOException {
        int offset = message.getDataOffset();
        message.seek(0);
        byte[] data = new byte[message.getDataLength()];
        message.readFully(data);
        message.seek(offset);
        return data;
    }

    public static byte[] loggableMessageBytes(MQMessage message) throws IOException {
        byte[] bytes = readMessageBytes(message);
        // The format name is compared with its padding to eight characters; the bytes are a fresh
        // array from readMessageBytes, so masking leaves the message itself untouched.
        if ("MQCICS  ".equals(message.format) && bytes.length >= MQCIH_AUTHENTICATOR_OFFSET + MQCIH_AUTHENTICATOR_LENGTH) {
            // Overwrite the password field with asterisks in the message that will be printed to logs - this applies only to MQCICS format
            Arrays.fill(bytes, MQCIH_AUTHENTICATOR_OFFSET, MQCIH_AUTHENTICATOR_OFFSET + MQCIH_AUTHENTICATOR_LENGTH, (byte) '*');
        }
        return bytes;
    }

    private static String readPrintableCharacters(MQMessage message) throws IOException {
        return PrintableCharactersRepresentation.encodePrintableCharacters(loggableMessageBytes(message));
    }

    public static String putDateTime(MQMessage message) {
        return formatPutDateTime(message.putDateTime);
    }

    public static String formatPutDateTime(GregorianCalendar putDateTime) {
        // A missing put time prints as the word null instead of failing.
        if (putDateTime == null) {
            return "null";
        } else {
            // ISO_INSTANT prints the instant in UTC with a trailing Z.
            return Instant
                .ofEpochMilli(putDateTime.getTimeInMillis())
                .atZone(putDateTime.getTimeZone().toZoneId())
                .format(DateTimeFormatter.ISO_INSTANT);
        }
    }

    /**
     * Reads the message body as a string, skipping any RFH headers, and restores the read position.
     */
    public static String readMessageBodySkipHeaders(MQMessage message) throws IOException {
        int offset = message.getDataOffset();
        message.seek(0);
        // After the headers are skipped, getDataLength counts only the remaining body bytes, so
        // the headers are left out of the string.
        skipHeaders(message);
        String data = message.readStringOfByteLength(message.getDataLength());
        message.seek(offset);
        return data;
    }

    public static void setMessageBody(MQMessage message, String body) throws IOException {
        message.seek(0);
        skipHeaders(message);
        // Overwrites from the start of the body, encoding with the message's characterSet.
        message.writeString(body);
        // Truncating at the write position drops the leftover bytes of a longer old body; for
        // example, replacing a 10-byte body with 4 bytes would otherwise keep 6 stale bytes.
        message.resizeBuffer(message.getDataOffset());
    }

    private static void skipHeaders(MQMessage message) throws IOException {
        // Headers are skipped only for these two format names, padded to eight characters; any
        // other format leaves the position at 0.
        if (IbmMqMessageFormat.MQFMT_RF_HEADER_2.value.equals(message.format) || IbmMqMessageFormat.MQFMT_RF_HEADER_1.value.equals(message.format)) {
            MQHeaderIterator it = new MQHeaderIterator(message);
            try {
                it.skipHeaders();
            } catch (MQDataException | RuntimeException e) {
                // A malformed header surfaces as an IllegalArgumentException that names the
                // message id in hex.
                throw new IllegalArgumentException("Problem stripping RFH header for message " + byteArrayAsHexString(message.messageId), e);
            }
        }
    }
}
