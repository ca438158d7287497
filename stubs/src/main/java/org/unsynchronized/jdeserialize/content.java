/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

/**
 * Marker of every item that the parser reads from a stream.
 */
public interface content {
}
