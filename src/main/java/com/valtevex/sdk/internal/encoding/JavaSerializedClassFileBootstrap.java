/*
 * Finds and loads alias classes saved as class files under a directory, and writes newly built
 * ByteBuddy types there before injecting them into a class loader. The walk turns each file path
 * into a binary class name, then cuts the marker and everything after it to get the key. It
 * records that key against the loaded class in the shared alias map.
 */
package com.valtevex.sdk.internal.encoding;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.regex.Pattern;

import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import org.slf4j.Logger;

final class JavaSerializedClassFileBootstrap {

    private JavaSerializedClassFileBootstrap() {
        throw new UnsupportedOperationException();
    }

    static void loadGeneratedAliases(
            File classFileLocation,
            Map<String, Class<?>> classAliases,
            Logger logger) throws IOException {

        // Creating the directory first lets the walk succeed on a first run with no saved classes.
        Files.createDirectories(classFileLocation.toPath());

        Files.walkFileTree(classFileLocation.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attributes) {
                if (attributes.isRegularFile()) {
                    loadGeneratedAlias(filePath, classFileLocation, classAliases, logger);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void loadGeneratedAlias(
            Path classFile,
            File classFileLocation,
            Map<String, Class<?>> classAliases,
            Logger logger) {
        String internalClassName = classNameFor(classFile, classFileLocation);
        // For a.B$ValteVex$1f2x the marker and suffix are cut, leaving a.B; names without the
        // marker stay the same and are skipped below.
        String externalClassName = internalClassName.replaceAll(Pattern.quote(JavaSerializedNames.GENERATED_BY_TRAFFIC_PARROT) + ".*", "");
        if (!internalClassName.equals(externalClassName)) {
            try {
                classAliases.put(externalClassName, Class.forName(internalClassName));
                logger.info("Loaded: " + externalClassName);
            } catch (ClassNotFoundException e) {
                logger.error("Could not load: " + externalClassName, e);
            }
        }
    }

    /**
     * The leading .* lets a relative directory path match inside the absolute file path. For
     * example, root/a/B.class gives a.B once the prefix and .class are removed and separators
     * become dots.
     */
    static String classNameFor(Path classFile, File classFileLocation) {
        return classFile.toAbsolutePath()
                .toString()
                .replaceFirst(".*" + Pattern.quote(classFileLocation.getPath() + File.separator), "")
                .replace(".class", "")
                .replace(File.separatorChar, '.');
    }

    static Class<?> saveAndLoad(DynamicType.Builder<?> builder, File classFileLocation, ClassLoader classLoader) throws IOException {
        DynamicType.Unloaded<?> unloaded = builder.make();
        unloaded.saveIn(classFileLocation);
        return unloaded.load(classLoader, ClassLoadingStrategy.Default.INJECTION).getLoaded();
    }
}
