/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

/**
 * An enum constant; its name is recorded in the enumconstants of its classdesc.
 */
public class enumobj implements content {
    public classdesc classdesc;
}
