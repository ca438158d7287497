/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

import java.util.ArrayList;
import java.util.List;

public class arrayobj implements content {
    public final List<Object> data = new ArrayList<>();
}
