/*
 * Turns arbitrary bytes into a String and back without loss. Non-negative bytes pass through,
 * while each negative byte becomes the escape bytes followed by that byte plus 128, which lands in
 * 0 to 127. decodePrintableCharacters locates escape occurrences and reverses this.
 * isMostlyPrintableCharacters scores text by the share of printable characters.
 */
package com.valtevex.sdk.internal.encoding;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import static com.google.common.primitives.Bytes.concat;
import static java.lang.Character.isLetterOrDigit;
import static java.lang.Character.isWhitespace;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.copyOfRange;
import static org.apache.commons.lang3.CharUtils.isAsciiPrintable;

/**
 * Convert a byte array into a String where by default all bytes are unchanged, but negative bytes are replaced with
 * a marker followed by a positive byte number.
 */
public class PrintableCharactersRepresentation {

    private static final String NEGATIVE_BYTE_ESCAPE = "\b-"; // backspace control character followed by minus
    private static final byte[] NEGATIVE_BYTE_ESCAPE_BYTES = NEGATIVE_BYTE_ESCAPE.getBytes(UTF_8);
    /**
     * Adding 128 maps a negative byte from -128..-1 to 0..127; decoding subtracts it again.
     */
    private static final int MAKE_POSITIVE_OFFSET = 128;

    public static String encodePrintableCharacters(byte[] bytesToEncode) {
        // The output size is exact: each negative byte adds the escape length. Example: {0x41, -1}
        // encodes as 0x41, the escape bytes, then 127.
        byte[] encoded = new byte[bytesToEncode.length + numberOfNegativeBytes(bytesToEncode) * NEGATIVE_BYTE_ESCAPE_BYTES.length];
        int position = 0;
        for (byte toEncode : bytesToEncode) {
            if (toEncode >= 0) {
                encoded[position++] = toEncode;
            }
            else {
                for (byte escape : NEGATIVE_BYTE_ESCAPE_BYTES) {
                    encoded[position++] = escape;
                }
                encoded[position++] = (byte) (toEncode + MAKE_POSITIVE_OFFSET);
            }
        }
        return new String(encoded, UTF_8);
    }

    public static byte[] decodePrintableCharacters(String text) {
        byte[] toDecode = text.getBytes(UTF_8);
        List<Integer> occurrences = FindAndReplaceBytes.findOccurrences(toDecode, NEGATIVE_BYTE_ESCAPE_BYTES);
        // The pieces alternate between the text before an escape and the restored byte, plus the
        // trailing text; skipped occurrences contribute two empty arrays.
        byte[][] pieces = new byte[occurrences.size() * 2 + 1][];
        int position = 0;
        for (int i = 0; i < occurrences.size(); i++) {
            int occurrence = occurrences.get(i);
            if (occurrence < position) {
                // This marker begins with the previous escape's byte number, so it is no marker.
                pieces[2 * i] = pieces[2 * i + 1] = new byte[0];
                continue;
            }
            byte[] before = copyOfRange(toDecode, position, occurrence);
            pieces[2 * i] = before;
            // The byte right after the escape is the shifted value; subtracting 128 restores the
            // original negative byte.
            byte b = toDecode[occurrence + NEGATIVE_BYTE_ESCAPE_BYTES.length];
            pieces[2 * i + 1] = new byte[] {(byte) (b - MAKE_POSITIVE_OFFSET)};
            // Resumes after the escape and its byte number, so that number is never copied as
            // plain text.
            position = occurrence + NEGATIVE_BYTE_ESCAPE_BYTES.length + 1;
        }
        byte[] after = copyOfRange(toDecode, position, toDecode.length);
        pieces[2 * occurrences.size()] = after;
        return concat(pieces);
    }

    public static boolean isMostlyPrintableCharacters(byte[] bytes, double mostlyPrintableThreshold) {
        // Printable characters divided by decoded characters; empty input gives 0/0, which is NaN,
        // so the comparison returns false.
        return (double) numberOfPrintableCharacters(bytes) / new String(bytes, UTF_8).length() > mostlyPrintableThreshold;
    }

    @VisibleForTesting
    static int numberOfPrintableCharacters(byte[] bytes) {
        String string = new String(bytes, UTF_8);
        int count = 0;
        for (int i = string.length() - 1; i >= 0; i--) {
            char character = string.charAt(i);
            // Counts ASCII printable characters, any Unicode letter or digit, and whitespace, so
            // non-ASCII text also scores as printable.
            if (isAsciiPrintable(character) || isLetterOrDigit(character) || isWhitespace(character)) {
                count++;
            }
        }
        return count;
    }

    private static int numberOfNegativeBytes(byte[] bytes) {
        int count = 0;
        for (byte aByte : bytes) {
            if (aByte < 0) {
                count++;
            }
        }
        return count;
    }

}
