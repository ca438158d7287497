/*
 * Checks FileMessageResponse and FileMessageResponseTransformer. Responses are read from JSON with
 * a plain ObjectMapper, checked with validate(), and turned into FileMessage objects whose text,
 * Base64 bytes or body file become the message body. The transformer tests show the base class's
 * behaviour. A subclass result comes through unchanged. If a subclass returns the mapping
 * untouched, it is replaced with a NO_TRANSFORMER hint. A missing doTransform produces an error
 * response to the mapping's destination.
 */
package com.valtevex.sdk.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.valtevex.sdk.messaging.Destination;
import com.valtevex.sdk.messaging.DestinationType;
import com.valtevex.sdk.messaging.MessageBodyType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileMessageTest {

    static final Destination OUTBOX = new Destination("outbox", DestinationType.QUEUE);

    /**
     * Uses a default ObjectMapper, so the JSON field names in these tests must match what
     * FileMessageResponse accepts without any extra modules.
     */
    static FileMessageResponse read(String json) throws IOException {
        return new ObjectMapper().readValue(json, FileMessageResponse.class);
    }

    @Test
    void responsesReadFromJsonCreateTextAndBytesMessages() throws IOException {
        FileMessageResponse text = read("{\"destination\":{\"name\":\"outbox\",\"type\":\"QUEUE\"},\"fileName\":\"a.txt\",\"text\":\"hello\","
                + "\"bodyType\":\"TEXT\"}");
        text.validate();
        assertEquals(OUTBOX, text.destination);
        // withResolvedText replaces the template text while keeping fileName and destination, so
        // the message carries "resolved" under "a.txt".
        FileMessage textMessage = text.withResolvedText("resolved").createResponseMessage();
        assertEquals("a.txt", textMessage.fileName);
        assertEquals("resolved", textMessage.text);

        byte[] binary = {(byte) 0xff, 0, 'x'};
        // The Base64 text has an escaped newline appended; validate and decoding still accept it,
        // so whitespace around Base64 is tolerated.
        FileMessageResponse bytes = read("{\"fileName\":\"b.bin\",\"bodyType\":\"BYTES\",\"text\":\"" + Base64.getEncoder().encodeToString(binary) + "\\n\"}");
        bytes.validate();
        FileMessage bytesMessage = bytes.createResponseMessage();
        assertArrayEquals(binary, bytesMessage.bytes());
        // The message's toString reports the byte count (3) instead of the bytes themselves.
        assertEquals("FileMessage[fileName=b.bin,binaryBytes=3,timestamp=" + bytesMessage.timestamp + "]", bytesMessage.toString());
        // The response's toString reports the Base64 length: three bytes encode to 4 characters,
        // plus the trailing newline, giving 5.
        assertTrue(bytes.toString().contains("base64Length=5"), bytes.toString());
        // The five-argument constructor takes destination, transformer name, file name, text and
        // body type; BYTES text "aGk=" decodes to "hi".
        assertEquals("hi", new String(new FileMessageResponse(OUTBOX, "t", "c.bin", "aGk=", MessageBodyType.BYTES).createResponseMessage().bytes()));
    }

    @Test
    void bodyFilesAreReadOnDemandAndMissingFilesOrFoldersAreRefused(@TempDir Path folder) throws IOException {
        Path body = Files.writeString(folder.resolve("body.txt"), "from file");
        // ofFile keeps the path rather than loading it; the message reads the file only when
        // bytes() is called.
        FileMessageResponse fromFile = FileMessageResponse.ofFile(OUTBOX, "out.txt", body);
        FileMessage message = fromFile.createResponseMessage();
        assertArrayEquals("from file".getBytes(), message.bytes());
        assertEquals(body, message.contentFile().orElseThrow());
        // Neither toString includes file contents, so logging a response or message does not dump
        // the body.
        assertFalse(message.toString().contains("from file"));
        assertFalse(fromFile.toString().contains("from file"));
        // "from file" is 9 bytes, and resolvedBodyFileBytes reports that size.
        assertEquals(9L, fromFile.resolvedBodyFileBytes());
        // Ordering gives 0 for two responses that differ only in output file name, so fileName is
        // not part of compareTo.
        assertEquals(0, fromFile.compareTo(FileMessageResponse.ofFile(OUTBOX, "other.txt", body)));

        // A response read with only bodyFileName gets its real path and size from
        // withResolvedBodyFile before a message can be built from it.
        FileMessageResponse resolved = read("{\"fileName\":\"r.txt\",\"bodyFileName\":\"body.txt\"}").withResolvedBodyFile(body, 9);
        assertArrayEquals("from file".getBytes(), resolved.createResponseMessage().bytes());

        // ofFile checks the path up front; a missing path fails with a message ending "does not
        // exist", and a directory fails with one ending "is a directory".
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> FileMessageResponse.ofFile(OUTBOX, "x", folder.resolve("missing")));
        assertTrue(missing.getMessage().endsWith("does not exist"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> FileMessageResponse.ofFile(OUTBOX, "x", folder))
                .getMessage().endsWith("is a directory"));
    }

    @Test
    void validateRejectsTextWithBodyFileOtherBodyFileTypesAndBytesThatAreNotBase64() throws IOException {
        // A body file with BYTES is allowed, since the file is sent as raw bytes.
        read("{\"bodyFileName\":\"b.bin\",\"bodyType\":\"BYTES\"}").validate();
        // Inline text and a body file together are contradictory and fail validation with an
        // IOException.
        assertThrows(IOException.class, () -> read("{\"text\":\"t\",\"bodyFileName\":\"b.txt\"}").validate());
        // A body file with PRINTABLE_CHARACTERS is refused; the only body-file case this test
        // accepts is BYTES.
        assertThrows(IOException.class, () -> read("{\"bodyFileName\":\"b\",\"bodyType\":\"PRINTABLE_CHARACTERS\"}").validate());
        // BYTES text must be valid Base64; the space and "!" make this text invalid.
        assertThrows(IOException.class, () -> read("{\"text\":\"not base64!\",\"bodyType\":\"BYTES\"}").validate());
    }

    static class Renames extends FileMessageResponseTransformer {
        @Override
        protected FileMessageResponse doTransform(Destination requestDestination, FileMessage requestMessage, FileMessageResponse response,
                                                  Parameters parameters) {
            // Uses the current overload and builds a fresh response, so its file name and text
            // come from the request rather than the mapping.
            return new FileMessageResponse(response.destination, requestMessage.fileName + ".reply", new String(requestMessage.bytes()));
        }
    }

    static class Legacy extends FileMessageResponseTransformer {
        @Override
        protected FileMessageResponse doTransform(com.valtevex.sdk.jms.Destination requestDestination, FileMessage requestMessage,
                                                  FileMessageResponse response) {
            // Overrides the older overload that takes the jms Destination and no parameters; when
            // the request text is empty it returns the mapping unchanged, which triggers the
            // NO_TRANSFORMER hint.
            return requestMessage.text.isEmpty() ? response : new FileMessageResponse(response.destination, "legacy", requestDestination.toString());
        }
    }

    /**
     * Overrides neither doTransform overload, so transform has to turn the missing implementation
     * into an error response.
     */
    static class Unimplemented extends FileMessageResponseTransformer {
    }

    @Test
    void transformerChainNoTransformerCheckAndErrorResponse() {
        // The mapping names "com.x.T" as its transformer; that name reappears in the
        // NO_TRANSFORMER hint below.
        FileMessageResponse mapping = new FileMessageResponse(OUTBOX, "com.x.T", "template.txt", "t", MessageBodyType.TEXT);
        FileMessage request = new FileMessage("in.txt", "ping", 1);
        Destination inbox = new Destination("inbox", DestinationType.QUEUE);

        FileMessageResponse renamed = new Renames().transform(inbox, request, mapping, Parameters.empty());
        assertEquals("in.txt.reply", renamed.fileName);
        assertEquals("ping", renamed.text);
        // transform also reaches the older overload; the converted destination prints as
        // "QUEUE:inbox".
        assertEquals("QUEUE:inbox", new Legacy().transform(inbox, request, mapping, Parameters.empty()).text);

        FileMessageResponse wrongName = new Legacy().transform(inbox, new FileMessage("in.txt", "", 1), mapping, Parameters.empty());
        assertEquals("template.txt", wrongName.fileName);
        // Returning the mapping unchanged is read as "no transformation". The file name stays
        // "template.txt", and the text becomes a hint naming the subclass and the configured class
        // name.
        assertEquals("Please set the fileMessageResponseTransformerClassName to NO_TRANSFORMER in " + Legacy.class.getCanonicalName()
                + " (it was set to com.x.T)", wrongName.text);
        // The failure becomes a normal response to the mapping's destination (OUTBOX), with the
        // cause in its text, instead of an exception.
        FileMessageResponse failed = new Unimplemented().transform(inbox, request, mapping, Parameters.empty());
        assertEquals(OUTBOX, failed.destination);
        assertEquals(Unimplemented.class.getCanonicalName() + " had a problem while transforming: Unimplemented must implement doTransform."
                + " See logs for more details.", failed.text);
    }
}
