/*
 * Callback that receives a key with its old and new value when that value changes.
 */
package octopus.utils;

public interface ValueChangeListener<K, V> {
	public void valueChanged(K key, V oldValue, V newValue);
}
