/*
 * Rewrites Java serialization bytes between alias-map keys and the names of the mapped classes by
 * replacing name strings inside the stream, and reads such bytes back into objects. Each rewrite
 * runs once per map entry, in the map's iteration order.
 */
package com.valtevex.sdk.internal.encoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

final class JavaSerializedBytesCodec {

    private JavaSerializedBytesCodec() {
        throw new UnsupportedOperationException();
    }

    /**
     * A serialized stream starts with STREAM_MAGIC 0xACED, which is -84 and -19 as signed bytes;
     * input shorter than two bytes counts as not serialized.
     */
    static boolean notJavaSerializationHeader(byte[] bytes) {
        return bytes.length < 2 || bytes[0] != -84 || bytes[1] != -19;
    }

    static Object bytesToJavaObject(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return objectInputStream.readObject();
        }
    }

    /**
     * Replaces each value class's name with its map key; replaceActualWithGenerated below does the
     * reverse swap.
     */
    static byte[] replaceGeneratedWithActual(byte[] originalBytes, Map<String, Class<?>> classAliases) throws IOException {
        byte[] bytes = originalBytes;
        for (Map.Entry<String, Class<?>> alias : classAliases.entrySet()) {
            String generated = alias.getKey();
            String actual = alias.getValue().getName();
            bytes = findAndReplaceClass(bytes, actual, generated);
        }
        return bytes;
    }

    static byte[] replaceActualWithGenerated(byte[] originalBytes, Map<String, Class<?>> classAliases) throws IOException {
        byte[] bytes = originalBytes;
        for (Map.Entry<String, Class<?>> alias : classAliases.entrySet()) {
            String generated = alias.getKey();
            String actual = alias.getValue().getName();
            bytes = findAndReplaceClass(bytes, generated, actual);
        }
        return bytes;
    }

    /**
     * Each name is sought in four encoded forms: object-array descriptor, array class name, field
     * descriptor and class descriptor. Each form is matched together with its length prefix.
     */
    private static byte[] findAndReplaceClass(byte[] originalBytes, String generated, String actual) throws IOException {
        byte[] bytes = originalBytes;
        bytes = FindAndReplaceBytes.findAndReplaceShortUtf(bytes, JavaSerializedNames.arrayFieldDescriptorOf(generated), JavaSerializedNames.arrayFieldDescriptorOf(actual));
        bytes = FindAndReplaceBytes.findAndReplaceShortUtf(bytes, JavaSerializedNames.arrayClassNameOf(generated), JavaSerializedNames.arrayClassNameOf(actual));
        bytes = FindAndReplaceBytes.findAndReplaceShortUtf(bytes, JavaSerializedNames.fieldDescriptorOf(generated), JavaSerializedNames.fieldDescriptorOf(actual));
        bytes = FindAndReplaceBytes.findAndReplaceClassDescUtf(bytes, generated, actual);
        return bytes;
    }

}
