/*
 * Holds one message body in one of three forms: UTF-8 text in memory, raw bytes in memory for a
 * body that is not well-formed UTF-8, or a path to a file that is read only when asked. The public
 * constructor and the two factories pick the form, and the other two forms' fields stay null.
 * bytes() checks the file first, then the raw bytes, then encodes the text, so a caller gets the
 * content whichever form was chosen. toString follows the same order, showing only a size for the
 * file and binary forms, so a body is never read or dumped just to be logged.
 */
package com.valtevex.sdk.file;

import com.google.common.base.Utf8;
import com.valtevex.sdk.internal.LoggedBodies;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FileMessage {
    public final String fileName;
    /**
     * Null for a file message; for a binary message it is the lossy UTF-8 decoding of the bytes,
     * so read a body through bytes() rather than this field.
     */
    public final String text;

    /**
     * Byte content of a binary message that is not well-formed UTF-8, or {@code null} for a well-formed
     * UTF-8 – i.e. textual – body. Held separately because {@link #text} decodes the bytes as UTF-8,
     * and replacing each invalid sequence with the U+FFFD replacement character corrupts the body, so
     * the raw bytes are kept verbatim. Private with no getter: a binary body is read via
     * {@link #bytes}, never the lossy {@link #text}.
     */
    private final byte[] bytes;

    /**
     * The content of a message held in a file, or {@code null} for an in-memory message.
     * A file message points at its content with this path instead of carrying it in memory; the
     * content is read from the file on demand ({@link #bytes}). {@link #bytesInFile} is the size of
     * that file in bytes.
     */
    private final Path contentFile;
    private final long bytesInFile;

    /**
     * Supplied by the caller; this class never sets the time itself.
     */
    public final long timestamp;

    /**
     * A message carrying a UTF-8 text body in memory.
     *
     * @param fileName  the virtual file name of the message
     * @param text      the message body
     * @param timestamp the time the message was received or sent, in milliseconds
     */
    public FileMessage(final String fileName, final String text, final long timestamp) {
        // No raw bytes and no file, so the 0 passed for bytesInFile is never read.
        this(fileName, text, null, null, 0, timestamp);
    }

    private FileMessage(final String fileName,
                        final String text,
                        final byte[] bytes,
                        final Path contentFile,
                        final long bytesInFile,
                        final long timestamp) {
        this.fileName = fileName;
        this.text = text;
        this.bytes = bytes;
        this.contentFile = contentFile;
        this.bytesInFile = bytesInFile;
        this.timestamp = timestamp;
    }

    /**
     * A message carrying its body as bytes, for a binary or corrupt UTF-8 body.
     * A well-formed UTF-8 body is treated as textual. Other bytes are copied defensively and kept
     * verbatim; their decoded {@link #text} is not used by {@link #bytes}.
     *
     * @param fileName  the virtual file name of the message
     * @param bytes     the message body
     * @param timestamp the time the message was received or sent, in milliseconds
     */
    public static FileMessage ofBytes(final String fileName, final byte[] bytes, final long timestamp) {
        // Text is always decoded, even for a binary body. For example, {0xFF} is not well-formed,
        // so a clone of the array is kept and text holds U+FFFD. For "Hi" the array is dropped,
        // and bytes() re-encodes the text to the same two bytes. The clone stops later writes to
        // the caller's array from changing the message.
        return new FileMessage(fileName,
                new String(bytes, StandardCharsets.UTF_8),
                Utf8.isWellFormed(bytes) ? null : bytes.clone(),
                null,
                0,
                timestamp);
    }

    /**
     * A message whose content is held in a file, referenced rather than read into memory. The file size
     * is captured at creation; the content is read on demand ({@link #bytes}).
     *
     * @param fileName    the virtual file name of the message
     * @param contentFile the file holding the message content
     * @param timestamp   the time the message was received or sent, in milliseconds
     */
    public static FileMessage ofFile(final String fileName, final Path contentFile, final long timestamp) {
        try {
            // Text is null here. The size is read once, so bytesInFile keeps the size at creation
            // even if the file changes later, while bytes() reads whatever the file holds at call
            // time. A missing file makes Files.size throw, which is wrapped unchecked.
            return new FileMessage(fileName, null, null, contentFile, Files.size(contentFile), timestamp);
        } catch (final IOException e) {
            throw new UncheckedIOException("Could not read the size of " + contentFile, e);
        }
    }

    /**
     * @return the file holding the message content, or empty for an in-memory message
     */
    public Optional<Path> contentFile() {
        return Optional.ofNullable(contentFile);
    }

    /**
     * The bytes of the message content, whichever of file, bytes, or UTF-8 text it came from; never
     * the lossy, replacement-character-corrupted {@link #text} of a binary body.
     *
     * @return the message content as bytes
     */
    public byte[] bytes() {
        // The file takes precedence and is read in full on every call. A file deleted after
        // creation makes this throw UncheckedIOException instead of returning stale content.
        if (contentFile != null) {
            try {
                return Files.readAllBytes(contentFile);
            } catch (final IOException e) {
                throw new UncheckedIOException("Could not read " + contentFile, e);
            }
        }
        if (bytes != null) {
            // Returns a copy, so a caller cannot change the stored body through the result.
            return bytes.clone();
        }
        // A null text yields an empty array, so new FileMessage("a", null, 0).bytes() has length 0
        // rather than throwing.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // The file is not opened; the size captured at creation stands in for the content.
        if (contentFile != null) {
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("fileName", fileName)
                    .append("bytesInFile", bytesInFile)
                    .append("timestamp", timestamp)
                    .toString();
        }
        // A binary body is shown only by its length. For example, a three-byte body prints as
        // binaryBytes=3.
        if (bytes != null) {
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("fileName", fileName)
                    .append("binaryBytes", bytes.length)
                    .append("timestamp", timestamp)
                    .toString();
        }
        // Only the text form reaches here, where bytes and contentFile are null and bytesInFile is
        // 0; those field names are passed to LoggedBodies together with the message.
        return LoggedBodies.toStringWithTextAbbreviated(this, "bytes", "contentFile", "bytesInFile");
    }
}
