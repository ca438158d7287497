/*
 * Converts any object to JSON text and back through a single shared Jackson ObjectMapper with
 * default settings. Each method hands its argument to that mapper and lets Jackson's checked
 * exceptions reach the caller.
 */
package com.valtevex.sdk.internal.encoding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ObjectJsonRepresentation {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String objectToJson(Object object) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(object);
    }

    public static <T> T jsonToObject(String json, Class<T> type) throws IOException {
        return OBJECT_MAPPER.readValue(json, type);
    }
}
