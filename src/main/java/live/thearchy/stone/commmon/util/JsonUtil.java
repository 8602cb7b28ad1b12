/*
 * Serializes values to JSON text with one shared ObjectMapper, which can be reused across threads.
 * Jackson's checked failure is rethrown unchecked, so callers need no try block.
 */
package live.thearchy.stone.commmon.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
