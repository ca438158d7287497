/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

public class stringobj implements content {
    public String value;

    public stringobj(String value) {
        this.value = value;
    }
}
