/*
 * Builds and parses the text forms of class names used in serialization and JVM descriptors, and
 * makes alias names by adding the marker plus a suffix.
 */
package com.valtevex.sdk.internal.encoding;

import com.google.common.base.Preconditions;

import java.util.UUID;

final class JavaSerializedNames {

    static final String GENERATED_BY_TRAFFIC_PARROT = "$ValteVex$";

    private JavaSerializedNames() {
        throw new UnsupportedOperationException();
    }

    public static String classNameOf(String fieldDescriptor) {
        // Turns La/b/C; into a.b.C; only the first L and a trailing semicolon are removed.
        return fieldDescriptor.replaceFirst("L", "").replace('/', '.').replaceFirst(";$", "");
    }

    public static String arrayClassNameOf(String className) {
        return "[L" + className + ";";
    }

    public static String fieldDescriptorOf(String className) {
        return "L" + className.replace('.', '/') + ";";
    }

    public static String arrayFieldDescriptorOf(String className) {
        return "[L" + className.replace('.', '/') + ";";
    }

    public static String stripArrayPrefix(String arrayType) {
        Preconditions.checkState(arrayType.startsWith("["));
        return arrayType.substring(1);
    }

    public static String alwaysNullClassNameOf(String name) {
        return name + GENERATED_BY_TRAFFIC_PARROT + "AlwaysNull";
    }

    public static String generateClassAlias(String actual) {
        return actual + GENERATED_BY_TRAFFIC_PARROT + randomId();
    }

    static String randomId() {
        // Dashes become x, so the suffix holds only hex digits and x, which are valid in a class
        // name.
        return UUID.randomUUID().toString().replace('-', 'x');
    }
}
