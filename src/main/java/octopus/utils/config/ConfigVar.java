package octopus.utils.config;

import java.lang.reflect.Field;

/**
 * This should be the base class for all configuration variables. It contains
 * and handles name and default lock state for the configuration variables. All
 * values are read and written as strings. Every configuration variable class
 * defines its own Params annotation, which is mandatory; it is necessary to
 * set <a
 * href="http://docs.oracle.com/javase/1.5.0/docs/api/java/lang/annotation/Retention.html">Retention</a>
 * to RUNTIME.
 *
 */
public abstract class ConfigVar {
	/**
	 * Create configuration variable
	 *
	 * @param name
	 *            variable name
	 */
	public ConfigVar(String name) {
		this.name = name;
	}

	/**
	 * Get variable name
	 *
	 * @return variable name
	 */
	public String getName() {
		return name;
	}

	/**
	 * A stored override wins over the default lock state from setup.
	 */
	public boolean isLocked(ConfigStore store) {
		Boolean override = store.getLockedOverride(this);
		return override == null ? defaultLocked : override;
	}

	public boolean isLockedByDefault() {
		return defaultLocked;
	}

	/**
	 * Setup from the annotation at field
	 *
	 * @param field
	 *            annotated field
	 * @param locked
	 *            inherited default lock state
	 */
	public abstract void setup(Field field, boolean locked);

	protected String name;
	protected boolean defaultLocked;

	/**
	 * Levels a value can be read or written at.
	 */
	public enum Level {
		DEFAULT, ADMIN, USER
	};
}
