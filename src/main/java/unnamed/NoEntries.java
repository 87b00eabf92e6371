/*
 * The shared empty map.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class NoEntries {
    public static final Map<String, String> INSTANCE = Collections.emptyMap();

    private NoEntries() {
    }
}
