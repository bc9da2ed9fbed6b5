/*
 * Thread-safe map from variable names to string values, with an optional parent map that supplies
 * missing values when inheritance is requested. A read-write lock guards each map's own entries.
 */
package octopus.utils.config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import octopus.utils.Utils;

public class ConfigMap {
	public ConfigMap(ConfigMap parent) {
		this.parent = parent;
	}

	public boolean set(ConfigVar var, String value) {
		lock.writeLock().lock();
		try {
			String original = values.put(var.getName(), value);
			// Returns true only when the value actually changed, so putting the same value, or
			// null for a missing key, reports no change.
			return !Utils.nullEquals(original, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public String get(ConfigVar var, boolean inherit) {
		String value;
		lock.readLock().lock();
		try {
			value = values.get(var.getName());
		} finally {
			lock.readLock().unlock();
		}
		// The lock is released before the parent is asked, so each map holds only its own lock. A
		// miss at the root with inherit set throws instead of returning null.
		if (value == null && inherit) {
			if (parent == null) {
				throw new RuntimeException("Config variable value has null default value");
			}
			return parent.get(var, inherit);
		}
		return value;
	}

	public void clear() {
		lock.writeLock().lock();
		try {
			values.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	protected ConfigMap parent;
	protected Map<String, String> values = new HashMap<>();
	protected ReadWriteLock lock = new ReentrantReadWriteLock();
}
