/*
 * Wraps the string naming a message body's type, which Jackson writes and reads as that bare
 * string. Plain kinds are fixed constants, while protobuf kinds carry a leading "proto/",
 * "protoBase64Bytes/" or "javaProto/" marker, and a javaProto value may pair a Java type and a
 * proto type joined by a colon. Factory methods build these strings, and the accessors strip the
 * marker or split the pair back out. Java object types hold class names mapped through
 * ObjectSerializedRepresentation and are resolved by reflection only when asked. Equality depends
 * on the string alone.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.valtevex.sdk.internal.encoding.ObjectSerializedRepresentation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Objects;

public class MessageBodyType {

    public static final MessageBodyType TEXT = new MessageBodyType("TEXT");

    public static final MessageBodyType BYTES = new MessageBodyType("BYTES");

    public static final MessageBodyType PRINTABLE_CHARACTERS = new MessageBodyType("PRINTABLE_CHARACTERS");

    public static final MessageBodyType UNKNOWN_BODY_TYPE = new MessageBodyType("UNKNOWN");

    private static final String PROTO_PREFIX = "proto/";

    private static final String PROTO_BASE64_BYTES_PREFIX = "protoBase64Bytes/";

    private static final String JAVA_PROTO_PREFIX = "javaProto/";

    /**
     * Used both to join and to split javaProto pairs, so neither type name may contain a colon or
     * the split returns the wrong parts.
     */
    private static final String MULTI_TYPE_SEPARATOR = ":";

    @JsonValue
    public final String value;

    /**
     * Any string is accepted unchecked, which lets Jackson rebuild instances from the stored
     * value.
     */
    @JsonCreator
    public MessageBodyType(String value) {
        this.value = value;
    }

    public static MessageBodyType protoMessageType(String typeName) {
        return new MessageBodyType(PROTO_PREFIX + typeName);
    }

    public static MessageBodyType anyJavaProtoMessageType() {
        return new MessageBodyType(JAVA_PROTO_PREFIX + "*");
    }

    public static MessageBodyType anyJavaClassType() {
        // Value is "java.lang.Object", the name of the root class.
        return new MessageBodyType(Object.class.getName());
    }

    public static MessageBodyType javaProtoMessageType(String javaAndProtoTypeName) {
        return new MessageBodyType(JAVA_PROTO_PREFIX + javaAndProtoTypeName);
    }

    public static MessageBodyType javaProtoMessageType(String javaTypeName, String protoTypeName) {
        // Equal names collapse to one form: ("a.B", "a.B") gives "javaProto/a.B", while ("a.B",
        // "c.D") gives "javaProto/a.B:c.D".
        if (javaTypeName.equals(protoTypeName)) {
            return javaProtoMessageType(javaTypeName);
        }
        return new MessageBodyType(JAVA_PROTO_PREFIX + javaTypeName + MULTI_TYPE_SEPARATOR + protoTypeName);
    }

    public static MessageBodyType javaClassType(Object object) {
        // For a JDK dynamic proxy, the invocation handler's class name is recorded instead of the
        // generated proxy class name.
        if (Proxy.isProxyClass(object.getClass())) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(object);
            return new MessageBodyType(ObjectSerializedRepresentation.OBJECT_SERIALIZED_REPRESENTATION.externalClassName(invocationHandler.getClass().getName()));
        } else {
            return new MessageBodyType(ObjectSerializedRepresentation.OBJECT_SERIALIZED_REPRESENTATION.externalClassName(object.getClass().getName()));
        }
    }

    @Override
    @JsonIgnore
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageBodyType that)) return false;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @JsonIgnore
    public String protoMessageType() {
        // The regex anchor strips the marker only at the start; a value without it, such as
        // "TEXT", is returned unchanged.
        return value.replaceFirst("^" + PROTO_PREFIX, "");
    }

    @JsonIgnore
    public String protoBase64BytesMessageType() {
        return value.replaceFirst("^" + PROTO_BASE64_BYTES_PREFIX, "");
    }

    @JsonIgnore
    public String javaProtoJavaType() {
        String javaProtoCombinedType = javaProtoCombinedType();
        if (javaProtoCombinedType.contains(MULTI_TYPE_SEPARATOR)) {
            // For "javaProto/a.B:c.D" this yields "a.B"; without a colon the Java and proto names
            // are the same.
            return javaProtoCombinedType.split(MULTI_TYPE_SEPARATOR)[0];
        }
        return javaProtoCombinedType;
    }

    @JsonIgnore
    public String javaProtoMessageType() {
        String javaProtoCombinedType = javaProtoCombinedType();
        if (javaProtoCombinedType.contains(MULTI_TYPE_SEPARATOR)) {
            return javaProtoCombinedType.split(MULTI_TYPE_SEPARATOR)[1];
        }
        return javaProtoCombinedType;
    }

    @JsonIgnore
    public boolean isProtoMessageType() {
        // "protoBase64Bytes/" does not start with "proto/", so the two checks never both hold.
        return value.startsWith(PROTO_PREFIX);
    }

    @JsonIgnore
    public boolean isProtoBase64BytesMessageType() {
        return value.startsWith(PROTO_BASE64_BYTES_PREFIX);
    }

    private String javaProtoCombinedType() {
        return value.replaceFirst("^" + JAVA_PROTO_PREFIX, "");
    }

    @JsonIgnore
    public boolean isJavaProtoMessageType() {
        return value.startsWith(JAVA_PROTO_PREFIX);
    }

    @JsonIgnore
    public boolean canRepresent(MessageBodyType bodyType) {
        // Equal values always match, and any two of TEXT, BYTES and PRINTABLE_CHARACTERS can stand
        // for each other, e.g. TEXT can represent BYTES; proto and Java types match only
        // themselves.
        return equals(bodyType) || (isGeneralType() && bodyType.isGeneralType());
    }

    @JsonIgnore
    public boolean isJavaObject() {
        // Known non-object kinds are rejected before any class lookup; other values, including
        // "protoBase64Bytes/" ones, fall through to the lookup.
        if (TEXT.equals(this)
                || BYTES.equals(this)
                || PRINTABLE_CHARACTERS.equals(this)
                || isProtoMessageType()
                || isJavaProtoMessageType()) {
            return false;
        }

        try {
            // The external name is mapped back to a loadable name; Class.forName also initialises
            // the class, and a missing class yields false.
            Class.forName(ObjectSerializedRepresentation.OBJECT_SERIALIZED_REPRESENTATION.internalClassName(value));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @JsonIgnore
    public Class<?> javaClass() {
        try {
            return Class.forName(ObjectSerializedRepresentation.OBJECT_SERIALIZED_REPRESENTATION.internalClassName(value));
        } catch (ClassNotFoundException e) {
            // Unlike isJavaObject, a missing class here is an error carrying the value in its
            // message.
            throw new IllegalStateException(
                    String.format("The class '%s' is not on the Traffic Parrot classpath", value),
                    e);
        }
    }

    private boolean isGeneralType() {
        return TEXT.equals(this)
                || BYTES.equals(this)
                || PRINTABLE_CHARACTERS.equals(this);
    }
}
