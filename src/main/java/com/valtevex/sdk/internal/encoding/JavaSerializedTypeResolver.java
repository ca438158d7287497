/*
 * Maps jdeserialize field descriptions to ByteBuddy type descriptions for classes being generated.
 * Primitives and primitive arrays resolve to loaded types. Object types are tried in this order:
 * the alias map, the class being generated, a class the JVM can load, and finally an empty
 * placeholder that extends Object. Each use of an alias is recorded in aliasDependents, keyed by
 * alias name, so callers can tell which generated classes refer to it.
 */
package com.valtevex.sdk.internal.encoding;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.TargetType;
import net.bytebuddy.dynamic.scaffold.InstrumentedType;

import org.unsynchronized.jdeserialize.classdesc;
import org.unsynchronized.jdeserialize.field;
import org.unsynchronized.jdeserialize.fieldtype;

final class JavaSerializedTypeResolver {

    /**
     * Keys are JVM descriptors of one-dimensional primitive arrays; multi-dimensional arrays are
     * not in this table.
     */
    private static final Map<String, Class<?>> PRIMITIVE_ARRAY_TYPES = Map.ofEntries(
            Map.entry("[B", byte[].class),
            Map.entry("[C", char[].class),
            Map.entry("[D", double[].class),
            Map.entry("[F", float[].class),
            Map.entry("[I", int[].class),
            Map.entry("[J", long[].class),
            Map.entry("[S", short[].class),
            Map.entry("[Z", boolean[].class)
    );

    /**
     * Keyed by jdeserialize field kind; ARRAY and OBJECT are absent, so they reach the switch
     * below.
     */
    private static final Map<fieldtype, Class<?>> SCALAR_PRIMITIVE_TYPES = scalarPrimitiveTypes();

    private JavaSerializedTypeResolver() {
        throw new UnsupportedOperationException();
    }

    private static Map<fieldtype, Class<?>> scalarPrimitiveTypes() {
        Map<fieldtype, Class<?>> types = new EnumMap<>(fieldtype.class);
        types.put(fieldtype.BYTE, byte.class);
        types.put(fieldtype.CHAR, char.class);
        types.put(fieldtype.DOUBLE, double.class);
        types.put(fieldtype.FLOAT, float.class);
        types.put(fieldtype.INTEGER, int.class);
        types.put(fieldtype.LONG, long.class);
        types.put(fieldtype.SHORT, short.class);
        types.put(fieldtype.BOOLEAN, boolean.class);
        return types;
    }

    static TypeDescription typeOf(
            String classBeingGenerated,
            field classField,
            Map<String, Class<?>> classAliases,
            Map<String, Set<String>> aliasDependents,
            Set<String> incompatibleClasses) throws ClassNotFoundException {
        Class<?> scalarPrimitive = SCALAR_PRIMITIVE_TYPES.get(classField.type);
        if (scalarPrimitive != null) {
            return new TypeDescription.ForLoadedType(scalarPrimitive);
        }
        switch (classField.type) {
            case ARRAY:
                return arrayType(classBeingGenerated, classField, classAliases, aliasDependents, incompatibleClasses);
            case OBJECT:
                return classType(classBeingGenerated, classField.classname.value, classAliases, aliasDependents, incompatibleClasses);
            default:
                // Any other field kind is reported as ClassNotFoundException, so callers handle it
                // like a class that cannot be resolved.
                throw new ClassNotFoundException("Unsupported field type: " + classField.type);
        }
    }

    /**
     * fieldDescriptor comes in La/b/C; form and is turned into a.b.C before lookup.
     */
    static TypeDescription classType(
            String classBeingGenerated,
            String fieldDescriptor,
            Map<String, Class<?>> classAliases,
            Map<String, Set<String>> aliasDependents,
            Set<String> incompatibleClasses) {
        String className = JavaSerializedNames.classNameOf(fieldDescriptor);
        Class<?> alias = classAliases.get(className);
        if (alias != null) {
            trackDependency(className, classBeingGenerated, aliasDependents);
            return new TypeDescription.ForLoadedType(alias);
        }
        // A field whose type is the class itself, such as a next pointer in a linked node, maps to
        // ByteBuddy's self-reference, so the type need not exist yet.
        if (classBeingGenerated.equals(className)) {
            return TargetType.DESCRIPTION;
        }
        // Names listed as incompatible are never taken from the JVM, even if they can be loaded,
        // and fall through to the placeholder.
        Optional<? extends Class<?>> alreadyLoadedClass = alreadyLoadedClass(className, incompatibleClasses);
        if (alreadyLoadedClass.isPresent()) {
            return new TypeDescription.ForLoadedType(alreadyLoadedClass.get());
        }
        // Placeholder with the field's type name, Object as superclass and no modifiers, so the
        // field keeps its declared type name without loading that type.
        return InstrumentedType.Default.of(className, TypeDescription.Generic.OBJECT, 0);
    }

    static TypeDescription arrayType(
            String classBeingGenerated,
            field classField,
            Map<String, Class<?>> classAliases,
            Map<String, Set<String>> aliasDependents,
            Set<String> incompatibleClasses)
            throws ClassNotFoundException {
        String arrayType = classField.classname.value;
        Class<?> primitiveArray = PRIMITIVE_ARRAY_TYPES.get(arrayType);
        if (primitiveArray != null) {
            return new TypeDescription.ForLoadedType(primitiveArray);
        }
        if (arrayType.startsWith("[L")) {
            String fieldDescriptor = JavaSerializedNames.stripArrayPrefix(arrayType);
            TypeDescription componentDescription = classType(
                    classBeingGenerated,
                    fieldDescriptor,
                    classAliases,
                    aliasDependents,
                    incompatibleClasses);
            return TypeDescription.ArrayProjection.of(componentDescription);
        }
        throw new ClassNotFoundException("Unsupported array type: " + arrayType);
    }

    /**
     * Returns the toString names of the enum constants of the class aliased under this
     * description's name, or an empty set when there is no alias.
     */
    static Set<String> existingEnumConstants(classdesc classDesc, Map<String, Class<?>> classAliases) {
        Set<String> existingConstants = new HashSet<>();
        if (classAliases.containsKey(classDesc.name)) {
            Class<?> existing = classAliases.get(classDesc.name);
            for (Object constant : existing.getEnumConstants()) {
                existingConstants.add(constant.toString());
            }
        }
        return existingConstants;
    }

    static Optional<? extends Class<?>> alreadyLoadedClass(String name, Set<String> incompatibleClasses) {
        if (incompatibleClasses.contains(name)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Creates the dependents set for an alias on first use as a ConcurrentHashMap key set, then
     * adds the generating class; repeated adds collapse into one entry.
     */
    private static void trackDependency(String dependencyClassName, String dependentClassName, Map<String, Set<String>> aliasDependents) {
        aliasDependents
                .computeIfAbsent(dependencyClassName, k -> ConcurrentHashMap.newKeySet())
                .add(dependentClassName);
    }
}
