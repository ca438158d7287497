/*
 * Tests reading Java-serialized bytes whose classes the reader cannot load: ByteBuddy builds and
 * loads the classes, an instance is serialized with ObjectOutputStream, and the representation
 * must produce an equivalent object by generating classes of its own. Checks cover inherited
 * fields, enums, nested and shared objects, typed arrays, collections, proxies, writing generated
 * objects back out, and reloading generated class files into a fresh instance. One shared
 * REPRESENTATION serves every test; the first three tests use distinct gen packages, so no two
 * define a class of the same name.
 */
package com.valtevex.sdk.internal.encoding;

import com.valtevex.sdk.messaging.MessageBodyType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.FixedValue;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The classes of the objects read here are made in a throwaway class loader that the SDK cannot see,
 * as if they came from another application.
 */
class ObjectSerializedRepresentationTest {

    /**
     * The shared singleton under test; the restart check at the end of the first test compares
     * against the internal names this instance has assigned.
     */
    private static final ObjectSerializedRepresentation REPRESENTATION = ObjectSerializedRepresentation.OBJECT_SERIALIZED_REPRESENTATION;

    /**
     * Starts a Serializable class with the given name and a public no-argument constructor;
     * callers add fields and call make.
     */
    private static DynamicType.Builder<?> serializable(String name) {
        return new ByteBuddy().subclass(Object.class).implement(Serializable.class).name(name);
    }

    /**
     * WRAPPER puts the types into a new child loader of the platform loader, which does not see
     * the application class path; that loader is returned so classes can be found by name.
     */
    private static ClassLoader load(DynamicType.Unloaded<?> type) {
        return type.load(ClassLoader.getPlatformClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded().getClassLoader();
    }

    /**
     * Closing the stream flushes it, so the array taken afterwards holds the complete serialized
     * form.
     */
    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /**
     * Arguments after the class name alternate field name and value, written with forced access;
     * the class is initialized through the given loader and needs a public no-argument
     * constructor.
     */
    private static Object newInstance(ClassLoader loader, String className, Object... fieldsAndValues) throws Exception {
        Object object = Class.forName(className, true, loader).getConstructor().newInstance();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            FieldUtils.writeField(object, (String) fieldsAndValues[i], fieldsAndValues[i + 1], true);
        }
        return object;
    }

    /**
     * Reads a field with forced access, since the test cannot name these classes at compile time.
     */
    private static Object field(Object object, String name) throws IllegalAccessException {
        return FieldUtils.readField(object, name, true);
    }

    @Test
    void anObjectOfUnknownClassesIsReadByGeneratingThemAndTheClassFilesAreLoadedAgain() throws Exception {
        // Order extends Base, so the inherited id tests superclass fields; Unseen is left null, so
        // it appears in the stream only as the type of a field.
        DynamicType.Unloaded<?> colour = new ByteBuddy().makeEnumeration("RED", "GREEN").name("gen.a.Colour").make();
        DynamicType.Unloaded<?> item = serializable("gen.a.Item").defineField("label", String.class, Visibility.PUBLIC).make();
        DynamicType.Unloaded<?> unseen = serializable("gen.a.Unseen").make();
        DynamicType.Unloaded<?> base = serializable("gen.a.Base").defineField("id", long.class, Visibility.PUBLIC).make();
        // include bundles the helper types so all of them are loaded by the same new loader as
        // Order.
        ClassLoader loader = load(new ByteBuddy().subclass(base.getTypeDescription()).name("gen.a.Order")
                .defineField("name", String.class, Visibility.PUBLIC)
                .defineField("count", int.class, Visibility.PUBLIC)
                .defineField("colour", colour.getTypeDescription(), Visibility.PUBLIC)
                .defineField("item", item.getTypeDescription(), Visibility.PUBLIC)
                .defineField("items", TypeDescription.ArrayProjection.of(item.getTypeDescription()), Visibility.PUBLIC)
                .defineField("numbers", int[].class, Visibility.PUBLIC)
                .defineField("tags", ArrayList.class, Visibility.PUBLIC)
                .defineField("unseen", unseen.getTypeDescription(), Visibility.PUBLIC)
                .make().include(colour, item, unseen, base));
        Class<?> colourClass = Class.forName("gen.a.Colour", true, loader);
        // The array's component type is Item, so the stream records an Item array class rather
        // than Object[].
        Object[] items = (Object[]) java.lang.reflect.Array.newInstance(Class.forName("gen.a.Item", true, loader), 2);
        items[0] = newInstance(loader, "gen.a.Item", "label", "first");
        items[1] = newInstance(loader, "gen.a.Item", "label", "second");
        // colour is GREEN, index 1 of the enum constants.
        Object order = newInstance(loader, "gen.a.Order", "id", 7L, "name", "widget", "count", 3,
                "colour", colourClass.getEnumConstants()[1], "item", newInstance(loader, "gen.a.Item", "label", "nested"),
                "items", items, "numbers", new int[] {4, 5}, "tags", new ArrayList<>(List.of("a", "b")));

        // orElseThrow fails the test if the bytes could not be read.
        Object read = REPRESENTATION.tryToReadObject(serialize(order)).orElseThrow();

        // The read object is of a generated class, not the one in the throwaway loader, yet its
        // fields below match.
        assertNotEquals(order.getClass(), read.getClass());
        assertEquals(7L, field(read, "id"));
        assertEquals("widget", field(read, "name"));
        assertEquals(3, field(read, "count"));
        assertEquals("GREEN", field(read, "colour").toString());
        assertEquals("nested", field(field(read, "item"), "label"));
        assertEquals("second", field(((Object[]) field(read, "items"))[1], "label"));
        assertArrayEquals(new int[] {4, 5}, (int[]) field(read, "numbers"));
        assertEquals(List.of("a", "b"), field(read, "tags"));
        // A null field whose class never occurs in the stream still reads as null.
        assertNull(field(read, "unseen"));

        // The body type records the original class name, while javaClass returns the generated
        // class itself.
        MessageBodyType bodyType = MessageBodyType.javaClassType(read);
        assertEquals("gen.a.Order", bodyType.value);
        assertTrue(bodyType.isJavaObject());
        assertSame(read.getClass(), bodyType.javaClass());

        // The written bytes must not contain $ValteVex$ and must read back; ISO-8859-1 maps each
        // byte to one character, so the search sees the raw bytes.
        byte[] written = REPRESENTATION.writeObjectBytes(read);
        assertFalse(new String(written, StandardCharsets.ISO_8859_1).contains("$ValteVex$"));
        assertEquals("widget", field(REPRESENTATION.tryToReadObject(written).orElseThrow(), "name"));

        // A second instance on the class-file directory from a system property: before
        // loadGeneratedClasses it maps gen.a.Order to itself, and after it gives the same internal
        // names as the shared instance, so saved class files are found and reused.
        ObjectSerializedRepresentation restarted = new ObjectSerializedRepresentation(LoggerFactory.getLogger(getClass()),
                new File(System.getProperty("valtevex.serialization.class.file.location")));
        assertEquals("gen.a.Order", restarted.internalClassName("gen.a.Order"));
        restarted.loadGeneratedClasses();
        assertEquals(REPRESENTATION.internalClassName("gen.a.Order"), restarted.internalClassName("gen.a.Order"));
        assertEquals(REPRESENTATION.internalClassName("gen.a.Colour"), restarted.internalClassName("gen.a.Colour"));
    }

    @Test
    void sharedObjectsArraysOfAliasedClassesAndNullArraysAreRead() throws Exception {
        DynamicType.Unloaded<?> item = serializable("gen.c.Item").defineField("label", String.class, Visibility.PUBLIC).make();
        // Pair holds one Item in both fields, so serialization writes the second reference as a
        // back-reference.
        ClassLoader pairLoader = load(serializable("gen.c.Pair").defineField("left", item.getTypeDescription(), Visibility.PUBLIC)
                .defineField("right", item.getTypeDescription(), Visibility.PUBLIC).make().include(item));
        Object both = newInstance(pairLoader, "gen.c.Item", "label", "both");
        Object pair = REPRESENTATION.tryToReadObject(serialize(newInstance(pairLoader, "gen.c.Pair", "left", both, "right", both))).orElseThrow();
        // The back-reference must resolve to the same read object, not a copy.
        assertSame(field(pair, "left"), field(pair, "right"));
        assertEquals("both", field(field(pair, "left"), "label"));

        // Crate holds an array of Pieces, each with an enum, and an array of Part that stays null,
        // so no Part or Part array is written as an object.
        DynamicType.Unloaded<?> shade = new ByteBuddy().makeEnumeration("DARK", "LIGHT").name("gen.c.Shade").make();
        DynamicType.Unloaded<?> piece = serializable("gen.c.Piece").defineField("shade", shade.getTypeDescription(), Visibility.PUBLIC).make();
        DynamicType.Unloaded<?> part = serializable("gen.c.Part").make();
        ClassLoader crateLoader = load(serializable("gen.c.Crate").defineField("name", String.class, Visibility.PUBLIC)
                .defineField("pieces", TypeDescription.ArrayProjection.of(piece.getTypeDescription()), Visibility.PUBLIC)
                .defineField("parts", TypeDescription.ArrayProjection.of(part.getTypeDescription()), Visibility.PUBLIC)
                .make().include(shade, piece, part));
        Object[] shades = Class.forName("gen.c.Shade", true, crateLoader).getEnumConstants();
        Object[] pieces = (Object[]) java.lang.reflect.Array.newInstance(Class.forName("gen.c.Piece", true, crateLoader), 2);
        pieces[0] = newInstance(crateLoader, "gen.c.Piece", "shade", shades[0]);
        pieces[1] = newInstance(crateLoader, "gen.c.Piece", "shade", shades[1]);
        Object crate = REPRESENTATION.tryToReadObject(serialize(newInstance(crateLoader, "gen.c.Crate", "name", "h-1", "pieces", pieces))).orElseThrow();
        // Enum constants inside array elements come back by name: index 1 is LIGHT.
        assertEquals("LIGHT", field(((Object[]) field(crate, "pieces"))[1], "shade").toString());
        assertEquals("h-1", field(crate, "name"));
        assertNull(field(crate, "parts"));
    }

    @Test
    void aProxyIsReadWithItsInterfaceAndHandlerGenerated() throws Exception {
        // The proxy's interface and handler class exist only in the throwaway loader; the handler
        // is Serializable and its invoke returns null, as it is never called here.
        DynamicType.Unloaded<?> greeter = new ByteBuddy().makeInterface().name("gen.b.Greeter").make();
        ClassLoader loader = load(serializable("gen.b.Handler").implement(InvocationHandler.class)
                .defineField("greeting", String.class, Visibility.PUBLIC)
                .method(named("invoke")).intercept(FixedValue.nullValue())
                .make().include(greeter));
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] {Class.forName("gen.b.Greeter", true, loader)},
                (InvocationHandler) newInstance(loader, "gen.b.Handler", "greeting", "hello"));

        Object read = REPRESENTATION.tryToReadObject(serialize(proxy)).orElseThrow();

        // The read proxy implements a generated interface bearing the original name.
        assertEquals("gen.b.Greeter", read.getClass().getInterfaces()[0].getName());
        assertEquals("hello", field(Proxy.getInvocationHandler(read), "greeting"));
        // For a proxy, the body type names the handler class, not the proxy class.
        assertEquals("gen.b.Handler", MessageBodyType.javaClassType(read).value);
    }

    @Test
    void knownObjectsRoundTripAndBytesThatAreNotJavaSerializationGiveEmpty() throws IOException {
        ArrayList<String> list = new ArrayList<>(List.of("x", "y"));
        // A JDK class needs no generation and comes back equal.
        assertEquals(Optional.of(list), REPRESENTATION.tryToReadObject(REPRESENTATION.writeObjectBytes(list)));

        // Text without the stream header, the first byte of the stream magic alone, and a stream
        // cut in half each give empty instead of an exception.
        assertEquals(Optional.empty(), REPRESENTATION.tryToReadObject("plain text".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Optional.empty(), REPRESENTATION.tryToReadObject(new byte[] {-84}));
        byte[] truncated = REPRESENTATION.writeObjectBytes(list);
        assertEquals(Optional.empty(), REPRESENTATION.tryToReadObject(java.util.Arrays.copyOf(truncated, truncated.length / 2)));
    }
}
