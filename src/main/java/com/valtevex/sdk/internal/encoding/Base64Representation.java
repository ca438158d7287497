/*
 * Converts between raw bytes and Base64 text using Commons Codec, treating the Base64 characters
 * as UTF-8 bytes.
 */
package com.valtevex.sdk.internal.encoding;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class Base64Representation {

    public static String encodeBase64(byte[] bytes) {
        return new String(Base64.encodeBase64(bytes), StandardCharsets.UTF_8);
    }

    public static byte[] decodeBase64(String base64Representation) {
        return Base64.decodeBase64(base64Representation.getBytes(StandardCharsets.UTF_8));
    }
}
