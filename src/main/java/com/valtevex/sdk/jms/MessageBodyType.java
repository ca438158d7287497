/*
 * Deprecated jms-package copy of the messaging MessageBodyType, kept so older code still gets an
 * instance of this class. Each factory asks the messaging factory for its result, takes only its
 * value string and wraps that string in a new instance of this subclass. The result holds the same
 * value as the messaging one but has this runtime type. The four constants are built the same way
 * from fixed strings.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * @deprecated please use com.valtevex.sdk.messaging.MessageBodyType instead.
 */
@Deprecated
public class MessageBodyType extends com.valtevex.sdk.messaging.MessageBodyType {

    public static MessageBodyType TEXT = new MessageBodyType("TEXT");
    public static MessageBodyType BYTES = new MessageBodyType("BYTES");
    public static MessageBodyType PRINTABLE_CHARACTERS = new MessageBodyType("PRINTABLE_CHARACTERS");
    /**
     * The field is named UNKNOWN_BODY_TYPE but its value string is "UNKNOWN".
     */
    public static MessageBodyType UNKNOWN_BODY_TYPE = new MessageBodyType("UNKNOWN");

    /**
     * Jackson builds instances from a single JSON string value through this constructor.
     */
    @JsonCreator
    public MessageBodyType(String value) {
        super(value);
    }

    public static MessageBodyType protoMessageType(String typeName) {
        // Only the value string crosses over from the messaging result, so anything else that
        // result holds is rebuilt by the superclass constructor from that string.
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.protoMessageType(typeName).value);
    }

    public static MessageBodyType anyJavaProtoMessageType() {
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.anyJavaProtoMessageType().value);
    }

    public static MessageBodyType anyJavaClassType() {
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.anyJavaClassType().value);
    }

    public static MessageBodyType javaProtoMessageType(String javaAndProtoTypeName) {
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.javaProtoMessageType(
                javaAndProtoTypeName).value);
    }

    public static MessageBodyType javaProtoMessageType(String javaTypeName, String protoTypeName) {
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.javaProtoMessageType(
                javaTypeName,
                protoTypeName).value);
    }

    public static MessageBodyType javaClassType(Object object) {
        return new MessageBodyType(com.valtevex.sdk.messaging.MessageBodyType.javaClassType(object).value);
    }

    @JsonIgnore
    public boolean canRepresent(MessageBodyType bodyType) {
        // Delegates unchanged; the narrower jms-package parameter type is the only difference from
        // the inherited method.
        return super.canRepresent(bodyType);
    }

}
