/*
 * Reads Java-serialized bytes into objects even when their classes are missing from, or
 * incompatible with, the classpath, by generating replacement classes at runtime with ByteBuddy. A
 * normal read is tried first. On a class error, the bytes are parsed by jdeserialize into a tree
 * without loading classes. loadValue then walks that tree depth-first, generating interfaces,
 * enums, always-null classes and field-bearing classes. Finally the bytes are passed through
 * replaceActualWithGenerated with the alias map and read again. classAliases (original name to
 * generated alias class) persists across reads and is also used by writeObjectBytes in the
 * opposite direction. The per-read sets are reset for each regeneration, which runs while
 * JavaSerializedClassLoadingLock is held.
 */
package com.valtevex.sdk.internal.encoding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.unsynchronized.jdeserialize.arrayobj;
import org.unsynchronized.jdeserialize.classdesc;
import org.unsynchronized.jdeserialize.classobj;
import org.unsynchronized.jdeserialize.content;
import org.unsynchronized.jdeserialize.enumobj;
import org.unsynchronized.jdeserialize.field;
import org.unsynchronized.jdeserialize.fieldtype;
import org.unsynchronized.jdeserialize.instance;
import org.unsynchronized.jdeserialize.jdeserialize;
import org.unsynchronized.jdeserialize.stringobj;

import static com.valtevex.sdk.internal.encoding.JavaSerializedBytesCodec.bytesToJavaObject;
import static com.valtevex.sdk.internal.encoding.JavaSerializedBytesCodec.notJavaSerializationHeader;
import static com.valtevex.sdk.internal.encoding.JavaSerializedBytesCodec.replaceActualWithGenerated;
import static com.valtevex.sdk.internal.encoding.JavaSerializedBytesCodec.replaceGeneratedWithActual;
import static com.valtevex.sdk.internal.encoding.JavaSerializedClassFileBootstrap.classNameFor;
import static com.valtevex.sdk.internal.encoding.JavaSerializedClassFileBootstrap.loadGeneratedAliases;
import static com.valtevex.sdk.internal.encoding.JavaSerializedClassFileBootstrap.saveAndLoad;
import static com.valtevex.sdk.internal.encoding.JavaSerializedNames.alwaysNullClassNameOf;
import static com.valtevex.sdk.internal.encoding.JavaSerializedNames.classNameOf;
import static com.valtevex.sdk.internal.encoding.JavaSerializedNames.fieldDescriptorOf;
import static com.valtevex.sdk.internal.encoding.JavaSerializedNames.generateClassAlias;
import static com.valtevex.sdk.internal.encoding.JavaSerializedNames.stripArrayPrefix;
import static com.valtevex.sdk.internal.encoding.JavaSerializedStructure.alwaysNull;
import static com.valtevex.sdk.internal.encoding.JavaSerializedStructure.classFields;
import static com.valtevex.sdk.internal.encoding.JavaSerializedStructure.fieldModifiers;
import static com.valtevex.sdk.internal.encoding.JavaSerializedStructure.proxyInterfaces;
import static com.valtevex.sdk.internal.encoding.JavaSerializedTypeResolver.alreadyLoadedClass;
import static com.valtevex.sdk.internal.encoding.JavaSerializedTypeResolver.existingEnumConstants;
import static com.valtevex.sdk.internal.encoding.JavaSerializedTypeResolver.typeOf;
import static java.lang.System.getProperty;

/**
 * Dynamically generate Java classes at runtime so they can be deserialized by the real class.
 */
public class ObjectSerializedRepresentation {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectSerializedRepresentation.class);

    /**
     * Taken from a system property, falling back to a relative lib/.../generated path; the
     * constructor makes it absolute.
     */
    private static final File CLASS_FILE_LOCATION = new File(
            getProperty("valtevex.serialization.class.file.location",
                    "lib" + File.separator + "valtevex" + File.separator + "generated"));

    /**
     * Shared instance built from the static logger and the configured class file location.
     */
    public static final ObjectSerializedRepresentation OBJECT_SERIALIZED_REPRESENTATION =
            new ObjectSerializedRepresentation(LOGGER, CLASS_FILE_LOCATION);

    /**
     * Maps an original class name to the generated class used in its place; recordAlias replaces
     * entries and deletes the superseded class file.
     */
    private final ConcurrentHashMap<String, Class<?>> classAliases = new ConcurrentHashMap<>();
    /**
     * Maps a class name to the names of classes depending on it; when its alias changes,
     * invalidateDependents drops those dependents' aliases recursively. typeOf receives this map
     * while field types are resolved.
     */
    private final ConcurrentHashMap<String, Set<String>> aliasDependents = new ConcurrentHashMap<>();
    /**
     * Names whose classpath version failed with InvalidClassException during the current
     * regeneration; passed to alreadyLoadedClass so such classes are generated again. Cleared in
     * the finally block of each regeneration.
     */
    private final Set<String> incompatibleClasses = Sets.newConcurrentHashSet();
    /**
     * Types of object fields, or array components, seen with a null value; once types seen
     * non-null are removed, each remaining one gets an empty Serializable class.
     */
    private final Set<String> nullClasses = Sets.newConcurrentHashSet();
    /**
     * Types seen with at least one non-null value, plus every class whose instance was processed.
     */
    private final Set<String> notNullClasses = Sets.newConcurrentHashSet();
    /**
     * Inner class name to its enclosing class name, filled from each instance's
     * classdesc.innerclasses and read by appendOuterClassNames.
     */
    private final ConcurrentHashMap<String, String> enclosingClasses = new ConcurrentHashMap<>();
    /**
     * Instances entered by loadNormalInstance; one seen again before it is in loaded means a
     * reference cycle.
     */
    private final Set<instance> seen = Sets.newConcurrentHashSet();
    /**
     * Instances whose class has been fully generated, so repeated references return immediately.
     */
    private final Set<instance> loaded = Sets.newConcurrentHashSet();
    
    private final Logger logger;
    private final File classFileLocation;

    @VisibleForTesting
    public ObjectSerializedRepresentation(Logger logger, File classFileLocation) {
        this.logger = logger;
        // Resolved once here, so the relative default is fixed against the working directory at
        // construction time.
        this.classFileLocation = classFileLocation.getAbsoluteFile();
        logger.info("Storing dynamic class files in: " + classFileLocation.getAbsolutePath());
    }

    public void loadGeneratedClasses() throws IOException {
        // Fills classAliases from class files kept in the location, so aliases survive restarts.
        loadGeneratedAliases(classFileLocation, classAliases, logger);
    }

    @VisibleForTesting
    public String className(Path classFile) {
        return classNameFor(classFile, classFileLocation);
    }

    /**
     * Returns the alias class's name when the original name has an alias, otherwise the name
     * unchanged.
     */
    public String internalClassName(String value) {
        Class<?> alias = classAliases.get(value);
        if (alias != null) {
            return alias.getName();
        }
        return value;
    }

    public String externalClassName(String name) {
        // Drops the alias marker and everything after it, turning an alias name back into the
        // original name; names without the marker are unchanged. Pattern.quote is needed because
        // '$' is a regex metacharacter.
        return name.replaceAll(Pattern.quote("$ValteVex$") + ".*", "");
    }

    public byte[] writeObjectBytes(Object object) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
            objectOutputStream.writeObject(object);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // Alias class names in the written stream are mapped back via classAliases, so readers
            // with the real classes can read the bytes.
            return replaceGeneratedWithActual(bytes, classAliases);
        }
    }

    public Optional<Object> tryToReadObject(byte[] bytes) {
        // Input without the Java serialization header yields empty without attempting a read.
        if (notJavaSerializationHeader(bytes)) {
            return Optional.empty();
        }
        try {
            return Optional.of(bytesToJavaObject(bytes));
        } catch (ClassNotFoundException | InvalidObjectException | InvalidClassException original) {
            try {
                // Only InvalidClassException carries a class name. Recording it makes that class
                // count as incompatible, so it is regenerated instead of reused from the
                // classpath.
                String incompatibleClassName = original instanceof InvalidClassException ? ((InvalidClassException)original).classname : null;
                return tryToReadShadowObjectAsJavaObject(bytes, incompatibleClassName);
            } catch (Throwable shadowClassException) {
                String errorMessage = original instanceof InvalidClassException ?
                        "The serialized object class is on the Traffic Parrot classpath but is incompatible and could not be dynamically regenerated" :
                        "The serialized object class is not on the Traffic Parrot classpath and could not be dynamically generated";
                // Keeps the original message with the regeneration failure as the cause; the
                // failure is logged and empty is returned rather than rethrown.
                ClassNotFoundException withCause = new ClassNotFoundException(original.getMessage(), shadowClassException);
                logger.error(errorMessage, withCause);
                return Optional.empty();
            }
        } catch (EOFException | StreamCorruptedException e) {
            LOGGER.debug("Does not look like this is a serialized Java object", e);
            return Optional.empty();
        } catch (Throwable e) {
            logger.error("Problem while reading object", e);
            return Optional.empty();
        }
    }

    public Optional<content> tryToReadShadowObject(byte[] bytes) throws IOException {
        if (notJavaSerializationHeader(bytes)) {
            return Optional.empty();
        }
        jdeserialize deserializer = new jdeserialize();
        // Parses the stream structurally, so class descriptors and field values are available
        // without the classes existing.
        deserializer.run(new ByteArrayInputStream(bytes), true);
        List<content> contents = deserializer.getContent();
        // Exactly one top-level object is required; zero or several yields a warning and empty.
        if (contents.size() != 1) {
            LOGGER.warn("Expected a single Java serialized object but found " + contents.size());
            return Optional.empty();
        }
        return Optional.of(contents.get(0));
    }

    private Optional<Object> tryToReadShadowObjectAsJavaObject(byte[] bytes,
                                                               String incompatibleClassName) throws IOException, ClassNotFoundException {
        // Held for the whole regeneration, because classAliases and the per-read sets are instance
        // state shared with every caller.
        JavaSerializedClassLoadingLock.acquire();
        try {
            if (incompatibleClassName != null) {
                incompatibleClasses.add(incompatibleClassName);
            }
            Optional<content> shadowObject = tryToReadShadowObject(bytes);
            if (shadowObject.isPresent()) {
                // Per-read state is reset so cycle detection and null tracking start fresh;
                // classAliases and aliasDependents deliberately persist.
                seen.clear();
                loaded.clear();
                nullClasses.clear();
                notNullClasses.clear();
                enclosingClasses.clear();
                loadValue(shadowObject.get());

                // The second read uses bytes rewritten with the current aliases; any failure
                // propagates to tryToReadObject, which logs it.
                byte[] generated = replaceActualWithGenerated(bytes, classAliases);
                return Optional.of(bytesToJavaObject(generated));
            }
            return Optional.empty();
        } finally {
            // Incompatible names apply to one read only, so later reads may again use the
            // classpath version.
            incompatibleClasses.clear();
            JavaSerializedClassLoadingLock.release();
        }
    }

    /**
     * Generate missing classes so that instances can be deserialized to their concrete types.
     *
     * @param instanceData The instance representation containing missing classes to generate.
     */
    private void loadInstance(instance instanceData) throws ClassNotFoundException, IOException {
        // Enclosing names are recorded before any class is generated, so appendOuterClassNames can
        // qualify inner class names during this walk.
        for (classdesc innerClass : instanceData.classdesc.innerclasses) {
            enclosingClasses.put(innerClass.name, instanceData.classdesc.name);
        }
        switch (instanceData.classdesc.classtype) {
            case NORMALCLASS:
                loadNormalInstance(instanceData, false);
                break;
            case PROXYCLASS:
                loadProxyInstance(instanceData);
                break;
            default:
                throw new ClassNotFoundException("Unknown class type: " + instanceData.classdesc.classtype);
        }
    }

    /**
     * A proxy instance must carry exactly one field value, its invocation handler; otherwise
     * checkState throws IllegalStateException. Missing interfaces become empty interfaces, and the
     * handler's class is generated implementing InvocationHandler.
     */
    private void loadProxyInstance(instance instanceData) throws ClassNotFoundException, IOException {
        Collection<Map<field, Object>> instanceFieldData = instanceData.fielddata.values();
        Preconditions.checkState(instanceFieldData.size() == 1);
        Collection<Object> fieldValues = instanceFieldData.iterator().next().values();
        Preconditions.checkState(fieldValues.size() == 1);
        instance handler = (instance) fieldValues.iterator().next();

        // Non-empty annotations hold data written by annotateProxyClass, which cannot be
        // reproduced from the stream.
        if (!instanceData.classdesc.annotations.isEmpty()) {
            throw new ClassNotFoundException(String.format(
                    "Proxy class handler '%s' could not be generated since it has been annotated with a custom annotateProxyClass method",
                    handler.classdesc.name));
        }

        for (String proxyInterface : proxyInterfaces(instanceData.classdesc)) {
            loadInterface(proxyInterface);
        }

        loadNormalInstance(handler, true);
    }

    /**
     * Depth-first: field values are processed first, then always-null classes, then this
     * instance's own class. An instance already in seen but not in loaded is being processed
     * further up the stack, so reaching it again is a cycle and throws.
     */
    private void loadNormalInstance(instance instanceData, boolean isInvocationHandler) throws ClassNotFoundException, IOException {
        if (loaded.contains(instanceData)) {
            return;
        }
        if (seen.contains(instanceData)) {
            throw new ClassNotFoundException(String.format(
                    "Class '%s' could not be generated since it is part of a circular dependency",
                    instanceData.classdesc.name));
        }
        seen.add(instanceData);

        for (Map<field, Object> classFields : instanceData.fielddata.values()) {
            for (Map.Entry<field, Object> entry : classFields.entrySet()) {
                field fieldDef = entry.getKey();
                Object value = entry.getValue();

                // Example: a field of type Foo that is null in one instance and non-null in
                // another puts Foo in both sets, and the removeAll below drops it, so Foo is not
                // treated as null-only.
                if (fieldDef.type == fieldtype.OBJECT) {
                    String fieldClassName = classNameOf(fieldDef.classname.value);
                    if (value == null) {
                        nullClasses.add(fieldClassName);
                    } else {
                        notNullClasses.add(fieldClassName);
                    }
                } else if (fieldDef.type == fieldtype.ARRAY) {
                    arrayobj array = (arrayobj) value;
                    String fieldComponentClassName = classNameOf(stripArrayPrefix(fieldDef.classname.value));
                    if (alwaysNull(array)) {
                        nullClasses.add(fieldComponentClassName);
                    } else {
                        notNullClasses.add(fieldComponentClassName);
                    }
                }

                // Skips references back to an enclosing instance already entered; recursing into
                // it would otherwise be reported as a circular dependency.
                if (innerClassReferenceAlreadyLoaded(fieldDef, value)) {
                    continue;
                }

                loadValue(value);
            }
        }

        // The class being generated is never turned into an always-null class.
        notNullClasses.add(instanceData.classdesc.name);
        // Both sets span the whole read, so a type seen non-null anywhere so far is excluded.
        nullClasses.removeAll(notNullClasses);

        for (String nullClass : nullClasses) {
            // The loop re-visits the whole set on each instance; loadNullClass returns early for
            // existing or aliased classes.
            loadNullClass(nullClass);
        }

        loadClass(instanceData.classdesc, isInvocationHandler);
        loaded.add(instanceData);
    }

    private boolean innerClassReferenceAlreadyLoaded(field fieldDef, Object value) {
        // True only for an instance value that is already in seen and whose field is an
        // inner-class reference or has a type known to be an inner class.
        return value instanceof instance &&
                (fieldDef.isInnerClassReference() || enclosingClasses.containsKey(classNameOf(fieldDef.classname.value))) &&
                seen.contains(value);
    }

    private void loadValue(Object value) throws ClassNotFoundException, IOException {
        // Strings, nulls and boxed primitives need no classes; any other jdeserialize content type
        // throws UnsupportedOperationException.
        if (value instanceof enumobj enumObject) {
            loadEnum(enumObject.classdesc);
        } else if (value instanceof instance fieldInstance) {
            loadInstance(fieldInstance);
        } else if (value instanceof arrayobj array) {
            for (Object element : array.data) {
                loadValue(element);
            }
        } else if (value instanceof classobj classObject) {
            loadClass(classObject.classdesc, false);
        } else if (!(value instanceof content) || value instanceof stringobj) {
            // nothing to do for string values, nulls or primitive types
        } else {
            throw new UnsupportedOperationException("Unsupported field type: " + value.getClass());
        }
    }

    private void loadInterface(String name) throws IOException {
        // A loadable interface is reused unless its class is marked incompatible for this read.
        Optional<? extends Class<?>> alreadyLoadedClass = alreadyLoadedClass(name, incompatibleClasses);
        if (alreadyLoadedClass.isPresent()) {
            return;
        }
        saveAndLoad(new ByteBuddy().makeInterface().name(name), classFileLocation, getClass().getClassLoader());
    }

    private void loadNullClass(String name) throws IOException {
        // Fields of this type were only ever null, so an empty Serializable class under an
        // always-null alias name is enough to read them.
        Optional<? extends Class<?>> alreadyLoadedClass = alreadyLoadedClass(name, incompatibleClasses);
        if (alreadyLoadedClass.isPresent()) {
            return;
        }

        // An existing alias is kept, since it may be a fully generated class from an earlier read.
        if (classAliases.containsKey(name)) {
            return;
        }

        String alwaysNullClassName = alwaysNullClassNameOf(name);
        Class<?> loaded = saveAndLoad(
                new ByteBuddy()
                        .subclass(Object.class)
                        .implement(Serializable.class)
                        .name(alwaysNullClassName),
                classFileLocation,
                getClass().getClassLoader());
        recordAlias(name, loaded);

        logger.warn(String.format("Class '%s' was partially generated. " +
                "Only null values are supported for fields of this type since Traffic Parrot did not see the serialized class definition.", name));
    }

    /**
     * Generates an enum holding the union of constants already known and those in the stream.
     * Example: existing {A, B} and stream {B, C} give new constants {C} and a generated enum {A,
     * B, C}. With no new constants nothing is generated.
     */
    private void loadEnum(classdesc classDesc) throws IOException {
        Optional<? extends Class<?>> alreadyLoadedClass = alreadyLoadedClass(classDesc.name, incompatibleClasses);
        if (alreadyLoadedClass.isPresent()) {
            return;
        }

        Set<String> existingEnumConstants = existingEnumConstants(classDesc, classAliases);
        Set<String> newConstants = Sets.difference(classDesc.enumconstants, existingEnumConstants);
        if (newConstants.isEmpty()) {
            return;
        }

        Set<String> allConstants = Sets.union(existingEnumConstants, classDesc.enumconstants);
        String alias = generateClassAlias(classDesc.name);
        Class<?> loaded = saveAndLoad(
                new ByteBuddy()
                        .makeEnumeration(allConstants)
                        .name(alias),
                classFileLocation,
                getClass().getClassLoader());
        recordAlias(classDesc.name, loaded);

        logger.info(String.format("Enum '%s' was generated successfully with constants %s", classDesc.name, allConstants));
    }

    private void deleteClassFile(String name) {
        // The binary name maps to a path under the location, for example a.b.C to a/b/C.class. A
        // failed delete is only logged.
        Path toDelete = classFileLocation.toPath().resolve(name.replace('.', File.separatorChar) + ".class");
        try {
            Files.delete(toDelete);
        } catch (IOException e) {
            logger.warn("Could not delete class file: " + toDelete, e);
        }
    }

    /**
     * Generates a class with the stream's fields and serialVersionUID, so the stream descriptor
     * matches the generated class. The superclass is generated first through the recursive
     * superClass call. A classpath class is returned directly unless it is marked incompatible.
     */
    private Class<?> loadClass(classdesc classDesc, boolean isInvocationHandler) throws ClassNotFoundException, IOException {
        // An inner class name is qualified with its known enclosing names, for example Inner
        // inside Outer becomes Outer$Inner.
        String originalClassName = classDesc.isInnerClass() ? appendOuterClassNames(classDesc.name) : classDesc.name;

        Optional<? extends Class<?>> alreadyLoadedClass = alreadyLoadedClass(originalClassName, incompatibleClasses);
        if (alreadyLoadedClass.isPresent()) {
            return alreadyLoadedClass.get();
        }

        // Class annotations hold data written by annotateClass, which cannot be rebuilt from field
        // definitions.
        if (!classDesc.annotations.isEmpty()) {
            throw new ClassNotFoundException(String.format(
                    "Class '%s' could not be generated since it has been annotated with a custom annotateClass method",
                    originalClassName));
        }
        // SC_WRITE_METHOD marks a class with a custom writeObject, whose extra stream data plain
        // generated fields cannot consume.
        if ((classDesc.descflags & ObjectStreamConstants.SC_WRITE_METHOD) == ObjectStreamConstants.SC_WRITE_METHOD) {
            throw new ClassNotFoundException(String.format(
                    "Class '%s' could not be generated since it has a custom writeObject method",
                    originalClassName));
        }

        // An alias is needed when any field type is already aliased, or when the real name is
        // taken by an incompatible classpath class.
        boolean needsAlias = hasPartiallyLoadedFields(classDesc) || incompatibleClasses.contains(originalClassName);
        String className = needsAlias ? generateClassAlias(originalClassName) : originalClassName;

        Class<?> superClass = superClass(classDesc);
        DynamicType.Builder<?> builder = new ByteBuddy()
                .subclass(superClass)
                .implement(Serializable.class)
                .name(className)
                .serialVersionUid(classDesc.serialVersionUID);

        if (isInvocationHandler) {
            builder = builder.implement(InvocationHandler.class);
        }

        for (field classField : classFields(classDesc)) {
            if (classField.type == fieldtype.OBJECT) {
                String fieldClass = classNameOf(classField.classname.value);
                // Mutates the parsed descriptor in place, so the field type carries its
                // outer-qualified name when typeOf resolves it.
                classField.classname.value = fieldDescriptorOf(appendOuterClassNames(fieldClass));
            }
            builder = builder.defineField(
                    classField.name,
                    typeOf(originalClassName, classField, classAliases, aliasDependents, incompatibleClasses),
                    fieldModifiers(classField));
        }
        Class<?> loaded = saveAndLoad(builder, classFileLocation, getClass().getClassLoader());

        if (needsAlias) {
            recordAlias(originalClassName, loaded);

            logger.warn(String.format("Class '%s' was partially generated", originalClassName));
        } else {
            // Generated under its real name, so any earlier alias is dropped and its class file
            // deleted, letting lookups reach the real class.
            removeAlias(originalClassName);

            logger.info(String.format("Class '%s' was generated successfully", originalClassName));
        }
        return loaded;
    }

    private void recordAlias(String className, Class<?> aliasClass) {
        // Order matters: the old alias class file is deleted first, then the new alias is stored,
        // then classes depending on this name lose their aliases.
        removeAlias(className);
        classAliases.put(className, aliasClass);
        invalidateDependents(className);
    }

    private void invalidateDependents(String className) {
        // remove() takes each dependents entry once, so the recursion ends even if dependencies
        // form a cycle.
        Set<String> dependents = aliasDependents.remove(className);
        if (dependents != null) {
            for (String dependent : dependents) {
                removeAlias(dependent);
                invalidateDependents(dependent);
            }
        }
    }

    private void removeAlias(String className) {
        Class<?> oldAlias = classAliases.remove(className);
        if (oldAlias != null) {
            deleteClassFile(oldAlias.getName());
        }
    }

    /**
     * Prefix the class name with its known outer class name(s), joined with '$'.
     *
     * @param className The class name that should be prefixed with the relevant outer class/classes.
     * @return the class name with its outer class/classes in front.
     */
    private String appendOuterClassNames(String className) {
        Deque<String> parts = new ArrayDeque<>();
        parts.addLast(className);

        String enclosing = enclosingClasses.get(className);
        while (enclosing != null) {
            parts.addFirst(enclosing);
            enclosing = enclosingClasses.get(enclosing);
        }
        // Example: with entries C to B and B to A, "C" becomes "A$B$C"; a name with no entry is
        // returned unchanged.
        return StringUtils.join(parts, "$");
    }

    private boolean hasPartiallyLoadedFields(classdesc classDesc) {
        // True when any object field's type, or array field's component type, has an alias; a
        // class referencing aliased types must be aliased itself.
        return Iterables.any(classFields(classDesc), Predicates.or(notLoadedObject(), notLoadedArray()));
    }

    private Predicate<? super field> notLoadedArray() {
        return (classField) -> classField.type == fieldtype.ARRAY &&
                classAliases.containsKey(classNameOf(stripArrayPrefix(classField.classname.value)));
    }

    private Predicate<field> notLoadedObject() {
        return (classField) -> classField.type == fieldtype.OBJECT &&
                classAliases.containsKey(classNameOf(classField.classname.value));
    }

    private Class<?> superClass(classdesc classDesc) throws ClassNotFoundException, IOException {
        classdesc superclass = classDesc.superclass;
        // A null superclass means the class directly extends Object; otherwise the superclass
        // chain is generated recursively first.
        if (superclass != null) {
            return loadClass(superclass, false);
        }
        return Object.class;
    }

}
