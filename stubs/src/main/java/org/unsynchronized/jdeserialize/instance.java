/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

import java.util.LinkedHashMap;
import java.util.Map;

public class instance implements content {
    public classdesc classdesc;
    /**
     * The field values of each class of the hierarchy that has serializable fields, from the top
     * superclass down: boxed primitives, null or content.
     */
    public final Map<classdesc, Map<field, Object>> fielddata = new LinkedHashMap<>();
}
