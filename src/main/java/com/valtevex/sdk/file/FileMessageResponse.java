/*
 * Describes how a file response is built and sent: a destination, a virtual file name, and a body
 * given as inline text, base64 for BYTES, a named body file, or a file path. Instances are
 * immutable. Jackson and the constructors set the configured fields, and the with-methods return
 * copies that carry one piece of resolved state. Call validate() before createResponseMessage():
 * it turns a malformed BYTES body into an IOException, which would otherwise surface as an
 * IllegalArgumentException at send time. createResponseMessage() checks the resolved body file
 * first, then a BYTES type, then text, and maps each case to the matching FileMessage form.
 */
package com.valtevex.sdk.file;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.valtevex.sdk.internal.LoggedBodies;
import com.valtevex.sdk.messaging.Destination;
import com.valtevex.sdk.messaging.MessageBodyType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A file message response sent to {@link #destination} with {@link #fileName} as its virtual file name.
 * The response can, optionally, be transformed by running the class named by
 * {@link #fileMessageResponseTransformerClassName} (it is ignored if it is blank or
 * {@code "NO_TRANSFORMER"}).
 *
 * ## The body: inline {@link #text}, or a {@link #bodyFileName body file}
 *
 * A response's body is either {@link #text} (inline, held in memory) or named by {@link #bodyFileName}.
 * {@link #validate()} rejects a response that sets both, a {@code bodyFileName} with a body type other
 * than {@link MessageBodyType#TEXT} or {@link MessageBodyType#BYTES}, and a
 * {@link MessageBodyType#BYTES} body that is not base64.
 *
 * ### A body held in a file
 *
 * A {@link #ofFile file-backed} response pairs a destination and file name with the message body held
 * in a {@link #resolvedBodyFile file} – read on demand when the response message is created, not loaded
 * into memory up front. It carries no transformer.
 *
 * ## Resolution state
 *
 * {@link #resolvedText} and the resolved body file are set only by {@link #withResolvedText} and
 * {@link #withResolvedBodyFile}. {@link #effectiveText()} returns the resolved text if set, otherwise
 * {@link #text}.
 */
public class FileMessageResponse extends FileMessageResponseLegacyFields implements Comparable<FileMessageResponse> {

    /**
     * Marks a response as untransformed. hasTransformer() treats it the same as a blank name, and
     * FileMessageResponseTransformer requires every transformed result to carry it.
     */
    public static final String NO_TRANSFORMER = "NO_TRANSFORMER";
    /**
     * Hides the superclass field of the same name, which holds the jms form of this value. Code
     * that sees the object as FileMessageResponseLegacyFields reads that field, not this one; the
     * same holds for bodyType.
     */
    public final Destination destination;
    public final String fileMessageResponseTransformerClassName;
    public final String fileName;
    public final String text;

    /**
     * Name of a file holding this response's body, or blank.
     */
    public final String bodyFileName;

    /**
     * The message type the response's body is sent as.
     */
    public final MessageBodyType bodyType;

    /**
     * Transient: the resolved body text, or {@code null}. Never serialized; use
     * {@link #effectiveText()} to read it.
     */
    public final transient String resolvedText;

    /**
     * Transient: the response's body held in a file, or {@code null} – read on demand, never loaded
     * into memory up front. Never serialized.
     */
    private final transient Path resolvedBodyFile;

    /**
     * Transient: the size of {@link #resolvedBodyFile} in bytes. Never serialized.
     */
    private final transient long resolvedBodyFileBytes;

    /**
     * Parameters are named after the JSON properties. Resolved state always starts empty, so a
     * deserialized response has neither resolved text nor a resolved body file.
     */
    public FileMessageResponse(@JsonProperty("destination") final Destination destination,
                               @JsonProperty("fileMessageResponseTransformerClassName") final String fileMessageResponseTransformerClassName,
                               @JsonProperty("fileName") final String fileName,
                               @JsonProperty("text") final String text,
                               @JsonProperty("bodyFileName") final String bodyFileName,
                               @JsonProperty("bodyType") final MessageBodyType bodyType) {
        this(destination, fileMessageResponseTransformerClassName, fileName, text, bodyFileName, bodyType, null, null, 0);
    }

    /**
     * The canonical constructor; every other constructor and factory delegates here.
     */
    private FileMessageResponse(final Destination destination,
                                final String fileMessageResponseTransformerClassName,
                                final String fileName,
                                final String text,
                                final String bodyFileName,
                                final MessageBodyType bodyType,
                                final String resolvedText,
                                final Path resolvedBodyFile,
                                final long resolvedBodyFileBytes) {
        // The superclass converts the same destination and body type to the jms types, so both
        // pairs of fields are set from the same arguments.
        super(destination, bodyType);
        this.destination = destination;
        this.fileMessageResponseTransformerClassName = fileMessageResponseTransformerClassName;
        this.fileName = fileName;
        this.text = text;
        this.bodyFileName = bodyFileName;
        this.bodyType = bodyType;
        this.resolvedText = resolvedText;
        this.resolvedBodyFile = resolvedBodyFile;
        this.resolvedBodyFileBytes = resolvedBodyFileBytes;
    }

    /**
     * A response whose body is held in memory.
     *
     * @param bodyType the message type the body is sent as
     */
    public FileMessageResponse(final Destination destination,
                               final String fileMessageResponseTransformerClassName,
                               final String fileName,
                               final String text,
                               final MessageBodyType bodyType) {
        // Inline body only: bodyFileName is null and there is no resolved state.
        this(destination, fileMessageResponseTransformerClassName, fileName, text, null, bodyType, null, null, 0);
    }

    public FileMessageResponse(final Destination destination,
                               final String fileName,
                               final String text) {
        // Defaults to no transformer and a TEXT body.
        this(destination, NO_TRANSFORMER, fileName, text, MessageBodyType.TEXT);
    }

    // Legacy jms Destination and body type constructor
    public FileMessageResponse(final com.valtevex.sdk.jms.Destination destination,
                               final String fileMessageResponseTransformerClassName,
                               final String fileName,
                               final String text,
                               final com.valtevex.sdk.jms.MessageBodyType bodyType) {
        // Casts the jms arguments to the messaging types and delegates; an argument that is not an
        // instance of the messaging type throws ClassCastException.
        this((Destination) destination, fileMessageResponseTransformerClassName, fileName, text, (MessageBodyType) bodyType);
    }

    // Legacy jms Destination constructor
    public FileMessageResponse(final com.valtevex.sdk.jms.Destination destination,
                               final String fileName,
                               final String text) {
        this((Destination) destination, fileName, text);
    }

    /**
     * A response whose body stays in {@code bodyFile}: it is read on demand when the response message
     * is created, and is never loaded into memory up front. It carries no transformer and no body type.
     *
     * @param destination the destination of the response
     * @param fileName    the virtual file name of the response
     * @param bodyFile    the file holding the response body
     * @throws IllegalArgumentException if {@code bodyFile} does not exist, is a directory, or is not a
     *                                  readable regular file
     */
    public static FileMessageResponse ofFile(final Destination destination,
                                             final String fileName,
                                             final Path bodyFile) {
        // Both checks follow symbolic links. A failing path gets a reason appended, such as "… and
        // /tmp/x does not exist".
        if (!Files.isRegularFile(bodyFile) || !Files.isReadable(bodyFile)) {
            throw new IllegalArgumentException("A file message response is copied from a file, and " + bodyFile + " " + whyItCannotBeCopiedFrom(bodyFile));
        }
        try {
            // Text, bodyFileName and bodyType are all null. The resolved body file alone decides
            // how the message is created, because createResponseMessage checks it before the body
            // type.
            return new FileMessageResponse(destination, NO_TRANSFORMER, fileName, null, null, null, null, bodyFile, Files.size(bodyFile));
        } catch (final IOException e) {
            throw new UncheckedIOException("Could not read the size of " + bodyFile, e);
        }
    }

    /**
     * Checks run in order and the first match is returned. A path whose existence cannot be
     * determined fails notExists and falls through to "cannot be read".
     */
    private static String whyItCannotBeCopiedFrom(final Path file) {
        if (Files.notExists(file)) {
            return "does not exist";
        }
        if (Files.isDirectory(file)) {
            return "is a directory";
        }
        if (Files.exists(file) && !Files.isRegularFile(file)) {
            return "is not a regular file";
        }
        return "cannot be read";
    }

    /**
     * @param resolvedText the resolved body text; clears any resolved body file
     */
    public FileMessageResponse withResolvedText(final String resolvedText) {
        // Clears the resolved body file and sets its size to 0, so at most one kind of resolution
        // is held; the configured text and bodyFileName are kept.
        return new FileMessageResponse(destination, fileMessageResponseTransformerClassName, fileName, text, bodyFileName, bodyType, resolvedText, null, 0);
    }

    /**
     * @param bodyFile the file holding the response body, read on demand
     * @param bytes    the size of {@code bodyFile} in bytes
     */
    public FileMessageResponse withResolvedBodyFile(final Path bodyFile, final long bytes) {
        // Clears resolvedText. The given size is stored as passed and is not checked against the
        // file.
        return new FileMessageResponse(destination, fileMessageResponseTransformerClassName, fileName, text, bodyFileName, bodyType, null, bodyFile, bytes);
    }

    /**
     * @return the body file, or empty for a response whose body is held in memory
     */
    public Optional<Path> resolvedBodyFile() {
        return Optional.ofNullable(resolvedBodyFile);
    }

    /**
     * @return the size of {@link #resolvedBodyFile} in bytes, or {@code null} if there is no body file
     */
    public Long resolvedBodyFileBytes() {
        // Boxed so that "no file" is null rather than 0. After withResolvedText, this returns null
        // even if a body file was resolved earlier.
        return resolvedBodyFile == null ? null : resolvedBodyFileBytes;
    }

    /**
     * @return {@link #resolvedText} if set, otherwise {@link #text}. For a
     *         {@link MessageBodyType#BYTES BYTES} body it is base64 of the raw bytes
     */
    public String effectiveText() {
        // A resolved body file has no effect here; a response built only by ofFile returns null.
        return resolvedText != null ? resolvedText : text;
    }

    /**
     * Rejects responses that set both inline {@link #text} and a {@link #bodyFileName}, that set a
     * {@code bodyFileName} with a {@link #bodyType} other than TEXT or BYTES, or whose
     * {@link MessageBodyType#BYTES BYTES} body is not base64.
     *
     * @throws IOException if the response is invalid
     */
    public void validate() throws IOException {
        // Blank strings count as unset, so text of "  " together with a bodyFileName passes this
        // check.
        if (StringUtils.isNotBlank(text) && StringUtils.isNotBlank(bodyFileName)) {
            throw new IOException("A file message response cannot set both inline 'text' and 'bodyFileName' ('" + bodyFileName + "'). Use one or the other.");
        }
        // A null bodyType passes, so a bodyFileName with no type given is accepted.
        if (StringUtils.isNotBlank(bodyFileName) && bodyType != null
                && !MessageBodyType.TEXT.equals(bodyType) && !MessageBodyType.BYTES.equals(bodyType)) {
            throw new IOException("A file message response 'bodyFileName' ('" + bodyFileName + "') is only supported with a TEXT or BYTES body type but was '" + bodyType + "'.");
        }
        // A malformed BYTES body is reported here rather than as a decode error when the response is
        // finally sent.
        if (MessageBodyType.BYTES.equals(bodyType) && StringUtils.isNotBlank(effectiveText())) {
            try {
                // Only the exception matters and the decoded bytes are discarded. Whitespace is
                // stripped first, so line-wrapped base64 passes, and a blank body is never
                // decoded.
                decodeBase64(effectiveText());
            } catch (final IllegalArgumentException e) {
                // The message names the response's virtual fileName, not its bodyFileName.
                throw new IOException("A file message response with a BYTES body type must hold its body as base64, but the body of '" + fileName + "' is not: " + e.getMessage(), e);
            }
        }
    }

    @Override
    @JsonIgnore
    public String toString() {
        // Checked before the body type, so a file-backed BYTES response also prints here without
        // its body.
        if (resolvedBodyFile != null) {
            // A file-backed response's body is abbreviated to its size and location.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("destination", destination)
                    .append("fileMessageResponseTransformerClassName", fileMessageResponseTransformerClassName)
                    .append("fileName", fileName)
                    .append("bodyFileName", bodyFileName)
                    .append("bodyType", bodyType)
                    .append("bodyFileBytes", resolvedBodyFileBytes)
                    .append("bodyFile", resolvedBodyFile)
                    .toString();
        }
        if (MessageBodyType.BYTES.equals(bodyType)) {
            // A BYTES response's text is base64 of the raw bytes – abbreviate it to its length, so the
            // encoded document is never dumped into the log.
            final String body = effectiveText();
            // Only the length of the encoded text is printed; for example, "QUJD" prints as
            // base64Length=4, and a null body prints 0.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append("destination", destination)
                    .append("fileMessageResponseTransformerClassName", fileMessageResponseTransformerClassName)
                    .append("fileName", fileName)
                    .append("bodyFileName", bodyFileName)
                    .append("bodyType", bodyType)
                    .append("base64Length", body == null ? 0 : body.length())
                    .toString();
        }
        // TEXT, null or any other in-memory body type goes to LoggedBodies.
        return LoggedBodies.toStringWithTextAbbreviated(this);
    }

    @Override
    public int compareTo(final FileMessageResponse other) {
        // Orders by destination, then by inline text. The file name, body type and resolved state
        // are not compared, so responses that differ only in those compare as 0.
        return ComparisonChain
                .start()
                .compare(destination, other.destination)
                .compare(text, other.text, Ordering.natural().nullsFirst())
                .result();
    }

    public FileMessage createResponseMessage() {
        // Precedence: a resolved file, then BYTES, then text. Each message is stamped with the
        // current time when it is created.
        if (resolvedBodyFile != null) {
            return FileMessage.ofFile(fileName, resolvedBodyFile, System.currentTimeMillis());
        }
        // Decoding throws IllegalArgumentException on malformed base64 unless validate() has
        // already rejected it. For example, "SGk=" decodes to "Hi", which is well-formed UTF-8, so
        // ofBytes keeps it as text; only non-UTF-8 bytes are kept raw.
        if (MessageBodyType.BYTES.equals(bodyType)) {
            // A BYTES body is held as base64 text: decode it to the raw in-memory bytes, so the
            // replayed message carries the verbatim bytes rather than their base64 rendering.
            return FileMessage.ofBytes(fileName, decodeBase64(effectiveText()), System.currentTimeMillis());
        }
        // TEXT, null and any other non-BYTES type send effectiveText() as is, which may be null.
        return new FileMessage(fileName, effectiveText(), System.currentTimeMillis());
    }

    /**
     * Decodes base64, ignoring any whitespace such as line wrapping. Throws
     * {@link IllegalArgumentException} on malformed base64.
     */
    private static byte[] decodeBase64(final String base64) {
        // Null decodes to an empty array. All whitespace is removed before decoding, so "SG\nk="
        // decodes like "SGk=".
        return base64 == null ? new byte[0] : Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
    }

    public boolean hasTransformer() {
        // Null, "", "  " and "NO_TRANSFORMER" give false; any other name, such as "com.example.T",
        // gives true.
        return StringUtils.isNotBlank(fileMessageResponseTransformerClassName) && !NO_TRANSFORMER.equals(fileMessageResponseTransformerClassName);
    }
}
