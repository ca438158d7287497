/*
 * Loads java.util.Properties either from a classpath resource or from a file path, wrapping any
 * IOException in an unchecked IllegalArgumentException, and splits comma-separated property values
 * into lists.
 */
package com.valtevex.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class PropertiesHelper {

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; String.split drops trailing
     * empties, so "a,b," gives two items, and a null or blank value gives an empty list.
     */
    public static List<String> parseList(String propertyValue) {
        if (StringUtils.isBlank(propertyValue)) {
            return Collections.emptyList();
        }
        return Arrays.asList(propertyValue.split(","));
    }

    public static Properties readPropertiesFile(String propertiesResource) {
        try {
            Properties properties = new Properties();
            // The resource is resolved through this class's class loader, so the name is a
            // classpath path without a leading slash.
            try (InputStream resourceAsStream = PropertiesHelper.class.getClassLoader().getResourceAsStream(propertiesResource)) {
                properties.load(resourceAsStream);
            }
            return properties;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Properties readPropertiesFile(Path propertiesFile) {
        try {
            Properties properties = new Properties();
            // The stream is closed by try-with-resources before the loaded Properties is returned.
            try (InputStream resourceAsStream = new FileInputStream(propertiesFile.toFile())) {
                properties.load(resourceAsStream);
            }
            return properties;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
