/*
 * Rewrites byte arrays by replacing each non-overlapping match of one byte pattern with another,
 * scanning from left to right. The string variants encode text with DataOutputStream's modified
 * UTF-8, which adds a two-byte length prefix, so a match also needs the same encoded length. The
 * class-descriptor variant also needs the TC_CLASSDESC marker byte directly before the name, as in
 * Java serialization streams.
 */
package com.valtevex.sdk.internal.encoding;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindAndReplaceBytes {

    public static byte[] findAndReplaceShortUtf(byte[] originalBytes, String find, String replaceWith) throws IOException {
        return findAndReplaceBytes(originalBytes, utfBytes(find), utfBytes(replaceWith));
    }

    public static byte[] findAndReplaceClassDescUtf(byte[] originalBytes, String find, String replaceWith) throws IOException {
        byte[] findBytes = Bytes.concat(
                new byte[] {ObjectStreamConstants.TC_CLASSDESC},
                utfBytes(find));

        byte[] replaceBytes = Bytes.concat(
                new byte[] {ObjectStreamConstants.TC_CLASSDESC},
                utfBytes(replaceWith));

        return findAndReplaceBytes(originalBytes, findBytes, replaceBytes);
    }

    public static byte[] findAndReplaceBytes(byte[] all, byte[] find, byte[] replaceWith) {
        List<Integer> indices = findOccurrences(all, find);

        // Each match adds the unchanged slice before it and the replacement, and one trailing
        // slice follows; with two matches the array holds five pieces.
        byte[][] bytes = new byte[(indices.size() * 2) + 1][];

        int index = 0;

        for (int i = 0; i < indices.size(); i++) {
            int foundIndex = indices.get(i);

            byte[] before = Arrays.copyOfRange(all, index, foundIndex);

            bytes[2 * i] = before;
            bytes[2 * i + 1] = replaceWith;

            index = foundIndex + find.length;
        }

        byte[] after = Arrays.copyOfRange(all, index, all.length);

        bytes[indices.size() * 2] = after;

        return Bytes.concat(bytes);
    }

    public static List<Integer> findOccurrences(byte[] all, byte[] find) {
        List<Integer> occurrences = new ArrayList<>();
        // The loop stops where fewer than find.length bytes remain, so if find is longer than all,
        // no index is tried.
        for (int i = 0; i < all.length - find.length + 1; i++) {
            if (occurs(all, i, find)) {
                occurrences.add(i);
                // Jumping past the match keeps matches from overlapping: finding "aa" in "aaa"
                // gives only index 0.
                i += find.length - 1;
            }
        }
        return occurrences;
    }

    private static boolean occurs(byte[] all, int index, byte[] find) {
        for (int i = 0; i < find.length; i++) {
            if (all[index + i] != find[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] utfBytes(String string) throws IOException {
        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
             DataOutputStream dataOut = new DataOutputStream(bytesOut)) {
            dataOut.writeUTF(string);
            return bytesOut.toByteArray();
        }
    }
}
