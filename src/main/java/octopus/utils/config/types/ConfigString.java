package octopus.utils.config.types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;

/**
 * Class that represents a String variable value in Config. Contains an
 * annotation for String configuration variables, Params.
 *
 */
public class ConfigString extends ConfigVar {
	/**
	 * Create String configuration variable
	 *
	 * @param name
	 *            variable name
	 */
	public ConfigString(String name) {
		super(name);
	}

	/**
	 * This annotation is used for setting parameters of String configuration
	 * variable - locked, length, dflt
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Params {
		Config.IBool locked() default Config.IBool.INHERITED;

		/**
		 * Limit for the value length; setup rejects limits above MAX_LENGTH, but set does not
		 * check it.
		 */
		int length();

		String dflt();
	}

	@Override
	public void setup(Field field, boolean defaultLocked) {
		Params params = field.getAnnotation(Params.class);
		if (params == null) {
			throw new RuntimeException("Missing Params for \"" + name + "\"");
		}
		this.defaultLocked = Config.calcIBool(defaultLocked, params.locked());
		length = params.length();
		if (length > MAX_LENGTH) {
			throw new RuntimeException(
					"The maximum length of ConfigString cannot be higher than " + MAX_LENGTH + " (" + name + ")");
		}
		dflt = params.dflt();
		if (dflt == null) {
			throw new RuntimeException("Null is not a valid configuration value");
		}
		Config.getDefaultMap().set(this, dflt);
	}

	public String get(ConfigStore config) {
		return get(config, Level.USER, null);
	}

	public String get(ConfigStore config, Level level, Long userId) {
		return get(config, level, userId, true);
	}

	public String get(ConfigStore config, Level level, Long userId, boolean inherit) {
		return config.get(this, level, userId, inherit);
	}

	/**
	 * Update the value of String configuration variable. String is stored to
	 * configuration.
	 *
	 * @param config
	 *            service for getting configuration
	 */
	public void set(ConfigStore config, String value) {
		set(config, value, Level.USER, null);
	}

	/**
	 * Update the value of String configuration variable. String is stored to
	 * configuration.
	 *
	 * @param config
	 *            service for getting configuration
	 */
	public void set(ConfigStore config, String value, Level level, Long userId) {
		config.set(this, value, level, userId);
	}

	public int getLength() {
		return length;
	}

	private int length;
	private String dflt;
	private static final int MAX_LENGTH = 100000;
}
