/*
 * Covers the byte encodings used for message bodies: Base64 and the printable-characters escape
 * form, both checked to round-trip, a test of whether bytes are mostly printable, byte search and
 * replace including length-prefixed UTF strings, and abbreviation of logged body text to a
 * configurable limit. The limit is static state shared by all tests, so it is reset to its default
 * after each one.
 */
package com.valtevex.sdk.internal.encoding;

import com.valtevex.sdk.internal.LoggedBodies;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BodyEncodingsTest {

    @AfterEach
    void resetLimit() {
        LoggedBodies.setMaxLoggedCharacters(LoggedBodies.DEFAULT_MAX_LOGGED_CHARACTERS);
    }

    @Test
    void bytesRoundTripThroughBase64AndPrintableCharacters() {
        // Zero, an ASCII letter and the extreme byte values -1, -128 and 127, the edges of a
        // signed-to-character mapping.
        byte[] bytes = {0, 'a', -1, -128, 127};
        assertEquals("AGH/gH8=", Base64Representation.encodeBase64(bytes));
        assertArrayEquals(bytes, Base64Representation.decodeBase64(Base64Representation.encodeBase64(bytes)));

        String printable = PrintableCharactersRepresentation.encodePrintableCharacters(bytes);
        assertEquals("\0a\b-\u007f\b-\0\u007f", printable);
        assertArrayEquals(bytes, PrintableCharactersRepresentation.decodePrintableCharacters(printable));
        // Multi-byte UTF-8 followed by a literal minus checks that an escaped byte next to a real
        // minus still decodes back exactly.
        byte[] cyrillic = "ш-".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(cyrillic, PrintableCharactersRepresentation.decodePrintableCharacters(PrintableCharactersRepresentation.encodePrintableCharacters(cyrillic)));
        // The second argument is the fraction of bytes that must be printable; accented UTF-8 text
        // passes, while three control bytes out of four, only a quarter printable, fail a one-half
        // threshold.
        assertTrue(PrintableCharactersRepresentation.isMostlyPrintableCharacters("hello wörld\n".getBytes(StandardCharsets.UTF_8), 0.9));
        assertFalse(PrintableCharactersRepresentation.isMostlyPrintableCharacters(new byte[] {1, 2, 3, 'a'}, 0.5));
        assertTrue(PrintableCharactersRepresentation.isMostlyPrintableCharacters("żółw źrebię łąkę".getBytes(StandardCharsets.UTF_8), 0.8));
    }

    @Test
    void bytesAreFoundAndReplacedWithoutOverlaps() throws IOException {
        // Matches are found left to right without overlap: in five a's, aa matches at 0 and 2,
        // never at 1 or 3.
        assertEquals(List.of(0, 2), FindAndReplaceBytes.findOccurrences("aaaaa".getBytes(), "aa".getBytes()));
        // The replacement may be longer or empty, so the result length changes accordingly.
        assertEquals("xyzbxyzb", new String(FindAndReplaceBytes.findAndReplaceBytes("abab".getBytes(), "a".getBytes(), "xyz".getBytes())));
        assertEquals("b", new String(FindAndReplaceBytes.findAndReplaceBytes("ab".getBytes(), "a".getBytes(), new byte[0])));

        // The bytes 0, 3 before old are a two-byte big-endian length; the replacement rewrites
        // that prefix to 5 for newer and leaves the surrounding 9s alone.
        byte[] replaced = FindAndReplaceBytes.findAndReplaceShortUtf(new byte[] {9, 0, 3, 'o', 'l', 'd', 9}, "old", "newer");
        assertArrayEquals(new byte[] {9, 0, 5, 'n', 'e', 'w', 'e', 'r', 9}, replaced);
        // Only the occurrence preceded by 0x72, the Java serialization class-descriptor tag, is
        // replaced; the second A with the same length prefix stays.
        byte[] classDesc = FindAndReplaceBytes.findAndReplaceClassDescUtf(new byte[] {0x72, 0, 1, 'A', 0, 1, 'A'}, "A", "B");
        assertArrayEquals(new byte[] {0x72, 0, 1, 'B', 0, 1, 'A'}, classDesc);
    }

    @Test
    void loggedBodiesAreAbbreviatedToTheLimitWithoutSplittingASurrogatePair() {
        // A limit of 3 makes the cut visible; the suffix reports the full original length.
        LoggedBodies.setMaxLoggedCharacters(3);
        assertEquals("abc", LoggedBodies.abbreviated("abc"));
        assertEquals("abc... (5 characters)", LoggedBodies.abbreviated("abcde"));
        // The emoji is a surrogate pair starting at index 2; cutting at 3 would split it, so only
        // 2 characters are kept.
        assertEquals("ab... (4 characters)", LoggedBodies.abbreviated("ab\uD83D\uDE00"));
        // Each field is rendered as name=value with the text abbreviated; the extra argument names
        // fields to leave out.
        assertEquals("BodyEncodingsTest.Body[size=4,text=abc... (4 characters)]", LoggedBodies.toStringWithTextAbbreviated(new Body("abcd")));
        assertEquals("BodyEncodingsTest.Body[text=abc... (4 characters)]", LoggedBodies.toStringWithTextAbbreviated(new Body("abcd"), "size"));

        // A negative limit turns abbreviation off.
        LoggedBodies.setMaxLoggedCharacters(-1);
        assertEquals("abcde", LoggedBodies.abbreviated("abcde"));
    }

    /**
     * A text field plus a second field, so both the rendering of fields and the exclusion of one
     * can be seen.
     */
    static class Body {
        final String text;
        final int size;

        Body(String text) {
            this.text = text;
            this.size = text.length();
        }
    }
}
