/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class classdesc implements content {
    public classdesctype classtype;
    /**
     * The class name as written in the stream, such as com.x.Outer$Inner; null for a proxy class.
     */
    public String name;
    public long serialVersionUID;
    public byte descflags;
    public field[] fields;
    /**
     * The interface names of a proxy class.
     */
    public String[] interfaces;
    /**
     * The class annotation written by annotateClass or annotateProxyClass.
     */
    public final List<content> annotations = new ArrayList<>();
    public classdesc superclass;
    /**
     * The names of this enum's constants seen in the stream.
     */
    public final Set<String> enumconstants = new LinkedHashSet<>();
    /**
     * Always empty: every class is kept under its full name.
     */
    public final List<classdesc> innerclasses = new ArrayList<>();

    public boolean isInnerClass() {
        return false;
    }
}
