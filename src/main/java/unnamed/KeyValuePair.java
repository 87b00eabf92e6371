/*
 * One named entry of a map under construction.
 */
package unnamed;

import java.util.AbstractMap;

public final class KeyValuePair extends AbstractMap.SimpleImmutableEntry<String, Object> {
    public KeyValuePair(String key, Object value) {
        super(key, value);
    }
}
