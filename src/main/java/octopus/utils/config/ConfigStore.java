package octopus.utils.config;

import java.util.List;

import octopus.utils.Option;

/**
 * Interface for a configuration store. Null value retrieved from configuration
 * store is to be understood as non-existent value.
 */
public interface ConfigStore {
	/**
	 * Retrieves configuration variable
	 *
	 * @param var
	 *            configuration variable to be retrieved
	 * @param level
	 *            level the value is read at
	 * @param userId
	 *            user whose value is read
	 * @param inherit
	 *            should a missing value be taken from the parent level?
	 * @return configuration variable value
	 */
	public String get(ConfigVar var, ConfigVar.Level level, Long userId, boolean inherit);

	/**
	 * Sets value of configuration variable
	 *
	 * @param var
	 *            configuration variable
	 * @param val
	 *            value to be set
	 */
	public void set(ConfigVar var, String val, ConfigVar.Level level, Long userId);

	/**
	 * Returns null when no override exists, and the default lock state then applies.
	 */
	public Boolean getLockedOverride(ConfigVar var);

	public void setLockedOverride(ConfigVar var, Boolean locked);

	public void clearUserLevel(ConfigVar var);

	/**
	 * Loads the choices for a variable.
	 */
	public List<Option<String>> loadOptions(ConfigSet var);
}
