/*
 * Single-choice set variable whose value is the selected option string, passed to and from
 * ConfigStore unchanged. The overloads default to the user level, no user id and inheritance.
 */
package octopus.utils.config.types;

import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;

public class ConfigCombo extends ConfigSet {
	public ConfigCombo(String name) {
		super(name);
	}

	public static final String NONE = "_NONE_";

	public String get(ConfigStore config, Level level, Long userId, boolean inherit) {
		return config.get(this, level, userId, inherit);
	}

	public String get(ConfigStore config, Level level, Long userId) {
		return get(config, level, userId, true);
	}

	public String get(ConfigStore config) {
		return get(config, Level.USER, null);
	}

	public void set(ConfigStore config, String value) {
		set(config, value, Level.USER, null);
	}

	/**
	 * The value is not checked against the options here; any string, including null, goes to the
	 * store.
	 */
	public void set(ConfigStore config, String value, Level level, Long userId) {
		config.set(this, value, level, userId);
	}
}
