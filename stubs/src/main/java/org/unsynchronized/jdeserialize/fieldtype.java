/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

/**
 * The field type codes B C D F I J S Z [ L of a class descriptor.
 */
public enum fieldtype {
    BYTE, CHAR, DOUBLE, FLOAT, INTEGER, LONG, SHORT, BOOLEAN, ARRAY, OBJECT
}
