package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of a {@link Log2} scope, printed in the order they were put.
 */
final class PropertySink {
    /**
     * Insertion-ordered; putting an existing key again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    void put(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
