/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;

public class field {
    public fieldtype type;
    public String name;
    /**
     * For ARRAY and OBJECT fields the type string of the stream, such as Ljava/lang/String; or [I.
     */
    public stringobj classname;

    /**
     * The synthetic field (this$0, this$1, ...) that holds an inner class's outer instance.
     */
    public boolean isInnerClassReference() {
        return name.matches("this\\$\\d+");
    }
}
