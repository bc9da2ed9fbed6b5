/*
 * Stores nothing; each put only reports a change from null to the new value.
 */
package octopus.utils;

public class NullValueHolder<K, V> extends AbstractValueHolder<K, V> {

    @Override
    public void putValue(K key, V value) {
        fireValueChanged(key, null, value);
    }
    
}
