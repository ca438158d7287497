/*
 * Stand-in for the jdeserialize library, which no registry here serves: written from its callers in
 * com.valtevex.sdk.internal.encoding and from the Java Object Serialization Stream Protocol
 * specification, not from that library's source.
 */
package org.unsynchronized.jdeserialize;


import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.io.ObjectStreamConstants.*;

/**
 * Reads a whole serialization stream into content items, loading none of its classes.
 */
public class jdeserialize {

    /**
     * Block data, which is read so that the stream stays in step.
     */
    private static class blockdata implements content {
    }

    private final List<content> contents = new ArrayList<>();
    private final List<content> handles = new ArrayList<>();
    private DataInputStream in;

    public jdeserialize() {
    }

    /**
     * @param dofilter leave top-level block data out of {@link #getContent()}
     */
    public void run(InputStream is, boolean dofilter) throws IOException {
        in = new DataInputStream(is);
        try {
            if (in.readShort() != STREAM_MAGIC || in.readShort() != STREAM_VERSION) {
                throw new StreamCorruptedException("Not a Java serialization stream");
            }
            for (int tc = in.read(); tc != -1; tc = in.read()) {
                content item = readContent((byte) tc);
                if (item != null && !(dofilter && item instanceof blockdata)) {
                    contents.add(item);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed Java serialization stream", e);
        }
    }

    public List<content> getContent() {
        return contents;
    }

    private content readContent(byte tc) throws IOException {
        switch (tc) {
            case TC_OBJECT:
                return readInstance();
            case TC_CLASS:
                classobj classObject = new classobj();
                classObject.classdesc = read(classdesc.class);
                return newHandle(classObject);
            case TC_ARRAY:
                return readArray();
            case TC_STRING:
                return newHandle(new stringobj(in.readUTF()));
            case TC_LONGSTRING:
                return newHandle(new stringobj(readLongUtf()));
            case TC_ENUM:
                return readEnum();
            case TC_CLASSDESC:
            case TC_PROXYCLASSDESC:
                return readClassDesc(tc);
            case TC_REFERENCE:
                int handle = in.readInt() - baseWireHandle;
                if (handle < 0 || handle >= handles.size()) {
                    throw new StreamCorruptedException("Unknown handle: " + (handle + baseWireHandle));
                }
                return handles.get(handle);
            case TC_NULL:
                return null;
            case TC_BLOCKDATA:
                return readBlockData(in.readUnsignedByte());
            case TC_BLOCKDATALONG:
                return readBlockData(in.readInt());
            case TC_RESET:
                handles.clear();
                return null;
            // TC_EXCEPTION falls to this branch and throws in this stub, unlike jdeserialize,
            // which reads the exception object that the stream carries.
            default:
                throw new StreamCorruptedException(String.format("Unexpected type code: 0x%02x", tc));
        }
    }

    private <T extends content> T read(Class<T> type) throws IOException {
        content item = readContent(in.readByte());
        if (item != null && !type.isInstance(item)) {
            throw new StreamCorruptedException("Expected " + type.getSimpleName() + " but found " + item.getClass().getSimpleName());
        }
        return type.cast(item);
    }

    private <T extends content> T newHandle(T item) {
        handles.add(item);
        return item;
    }

    private classdesc readClassDesc(byte tc) throws IOException {
        classdesc desc = new classdesc();
        if (tc == TC_PROXYCLASSDESC) {
            desc.classtype = classdesctype.PROXYCLASS;
            newHandle(desc);
            desc.interfaces = new String[in.readInt()];
            for (int i = 0; i < desc.interfaces.length; i++) {
                desc.interfaces[i] = in.readUTF();
            }
            desc.fields = new field[0];
        } else {
            desc.classtype = classdesctype.NORMALCLASS;
            desc.name = in.readUTF();
            desc.serialVersionUID = in.readLong();
            newHandle(desc);
            desc.descflags = in.readByte();
            desc.fields = new field[in.readShort()];
            for (int i = 0; i < desc.fields.length; i++) {
                desc.fields[i] = readField();
            }
        }
        readAnnotation(desc.annotations);
        desc.superclass = read(classdesc.class);
        return desc;
    }

    private field readField() throws IOException {
        field classField = new field();
        classField.type = fieldType((char) in.readByte());
        classField.name = in.readUTF();
        if (classField.type == fieldtype.ARRAY || classField.type == fieldtype.OBJECT) {
            classField.classname = read(stringobj.class);
        }
        return classField;
    }

    private static fieldtype fieldType(char code) throws StreamCorruptedException {
        switch (code) {
            case 'B': return fieldtype.BYTE;
            case 'C': return fieldtype.CHAR;
            case 'D': return fieldtype.DOUBLE;
            case 'F': return fieldtype.FLOAT;
            case 'I': return fieldtype.INTEGER;
            case 'J': return fieldtype.LONG;
            case 'S': return fieldtype.SHORT;
            case 'Z': return fieldtype.BOOLEAN;
            case '[': return fieldtype.ARRAY;
            case 'L': return fieldtype.OBJECT;
            default: throw new StreamCorruptedException("Unknown field type code: " + code);
        }
    }

    /**
     * Reads contents up to TC_ENDBLOCKDATA, as written by annotateClass or a writeObject method.
     */
    private void readAnnotation(List<content> annotation) throws IOException {
        for (byte tc = in.readByte(); tc != TC_ENDBLOCKDATA; tc = in.readByte()) {
            content item = readContent(tc);
            if (item != null) {
                annotation.add(item);
            }
        }
    }

    private instance readInstance() throws IOException {
        instance object = new instance();
        object.classdesc = read(classdesc.class);
        if (object.classdesc == null) {
            throw new StreamCorruptedException("An object without a class descriptor");
        }
        newHandle(object);
        Deque<classdesc> hierarchy = new ArrayDeque<>();
        for (classdesc desc = object.classdesc; desc != null; desc = desc.superclass) {
            hierarchy.push(desc);
        }
        for (classdesc desc : hierarchy) {
            if ((desc.descflags & SC_EXTERNALIZABLE) != 0) {
                if ((desc.descflags & SC_BLOCK_DATA) == 0) {
                    throw new StreamCorruptedException("Externalizable data without block data cannot be read: " + desc.name);
                }
                readAnnotation(new ArrayList<>());
                continue;
            }
            Map<field, Object> values = new LinkedHashMap<>();
            for (field classField : desc.fields) {
                values.put(classField, readValue(classField.type));
            }
            if (!values.isEmpty()) {
                object.fielddata.put(desc, values);
            }
            if ((desc.descflags & SC_WRITE_METHOD) != 0) {
                // The data written by a writeObject method is read into a list that is then
                // dropped in this stub, unlike jdeserialize, which keeps each class's annotations
                // on the instance.
                readAnnotation(new ArrayList<>());
            }
        }
        return object;
    }

    private Object readValue(fieldtype type) throws IOException {
        switch (type) {
            case BYTE: return in.readByte();
            case CHAR: return in.readChar();
            case DOUBLE: return in.readDouble();
            case FLOAT: return in.readFloat();
            case INTEGER: return in.readInt();
            case LONG: return in.readLong();
            case SHORT: return in.readShort();
            case BOOLEAN: return in.readBoolean();
            default: return readContent(in.readByte());
        }
    }

    private arrayobj readArray() throws IOException {
        classdesc desc = read(classdesc.class);
        arrayobj array = newHandle(new arrayobj());
        fieldtype componentType = fieldType(desc.name.charAt(1));
        for (int i = in.readInt(); i > 0; i--) {
            array.data.add(readValue(componentType));
        }
        return array;
    }

    private enumobj readEnum() throws IOException {
        enumobj constant = new enumobj();
        constant.classdesc = read(classdesc.class);
        newHandle(constant);
        constant.classdesc.enumconstants.add(read(stringobj.class).value);
        return constant;
    }

    private blockdata readBlockData(int size) throws IOException {
        // The bytes of a block are read and dropped in this stub, so its blockdata carries no
        // data, unlike jdeserialize, whose blockdata keeps them in a buffer.
        in.readFully(new byte[size]);
        return new blockdata();
    }

    /**
     * Decodes modified UTF-8 with an eight-byte length, one char of one to three bytes at a time.
     */
    private String readLongUtf() throws IOException {
        byte[] bytes = new byte[Math.toIntExact(in.readLong())];
        in.readFully(bytes);
        StringBuilder text = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ) {
            int b = bytes[i++] & 0xff;
            if (b < 0x80) {
                text.append((char) b);
            } else if (b < 0xe0) {
                text.append((char) (((b & 0x1f) << 6) | (bytes[i++] & 0x3f)));
            } else {
                text.append((char) (((b & 0x0f) << 12) | ((bytes[i++] & 0x3f) << 6) | (bytes[i++] & 0x3f)));
            }
        }
        return text.toString();
    }
}
