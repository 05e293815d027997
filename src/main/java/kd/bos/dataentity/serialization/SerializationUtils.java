/*
 * Converts objects to JSON text and back through one shared Jackson ObjectMapper. Null input gives
 * null output, and Jackson's I/O errors are rethrown as IllegalArgumentException, so callers
 * handle no checked exception.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Objects to JSON text and back.
 */
public class SerializationUtils {
    /**
     * Beans without serializable properties are written as {} instead of failing, and JSON fields
     * the target class lacks are skipped when reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            // The original exception stays as the cause.
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
