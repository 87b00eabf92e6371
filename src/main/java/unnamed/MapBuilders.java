/*
 * Builds maps that keep their entries' order, and sizes them for an expected count.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilders {
    private MapBuilders() {
    }

    public static Map<String, Object> mapOf(KeyValuePair[] entries) {
        Map<String, Object> map = new LinkedHashMap<>(capacity(entries.length));
        for (KeyValuePair entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * The capacity that holds expected entries under the default load factor without a resize.
     */
    public static int capacity(int expected) {
        if (expected < 3) return expected + 1;
        if (expected < (1 << 30)) return (int) (expected / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
