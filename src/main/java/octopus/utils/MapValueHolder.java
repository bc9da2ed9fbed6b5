/*
 * Keeps values in a map, a new HashMap by default, and calls fireValueChanged with old and new
 * value only when Utils.nullEquals reports that they differ.
 */
package octopus.utils;

import java.util.HashMap;
import java.util.Map;

public class MapValueHolder<K, V> extends AbstractValueHolder<K, V> {
    private final Map<K, V> map;
    
    public MapValueHolder() {
        this.map = new HashMap<>();
    }
    
    public MapValueHolder(Map<K, V> map) {
        this.map = map;
    }

    @Override
    public void putValue(K key, V value) {
        V oldValue = map.get(key);
        if (!Utils.nullEquals(oldValue, value)) {
            map.put(key, value);
            fireValueChanged(key, oldValue, value);
        }
    }
}
