/*
 * Boolean configuration variable stored as the string "1" or "0". setup combines the annotation's
 * lock state with the inherited one and writes the encoded default into the default map. The get
 * and set overloads default to the user level, no user id and inheritance, and convert to and from
 * strings around the ConfigStore call.
 */
package octopus.utils.config.types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;

public class ConfigBoolean extends ConfigVar {
	public ConfigBoolean(String name) {
		super(name);
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Params {
		Config.IBool locked() default Config.IBool.INHERITED;

		boolean dflt();
	}

	@Override
	public void setup(Field field, boolean defaultLocked) {
		Params params = field.getAnnotation(Params.class);
		if (params == null) {
			throw new RuntimeException("Missing Params for \"" + name + "\"");
		}
		this.defaultLocked = Config.calcIBool(defaultLocked, params.locked());

		dflt = params.dflt();
		Config.getDefaultMap().set(this, encode(dflt));
	}

	public Boolean get(ConfigStore config) {
		return get(config, Level.USER, null);
	}

	public Boolean get(ConfigStore config, Level level, Long userId, boolean inherit) {
		return decode(config.get(this, level, userId, inherit));
	}

	public Boolean get(ConfigStore config, Level level, Long userId) {
		return get(config, level, userId, true);
	}

	public void set(ConfigStore config, Boolean value) {
		set(config, value, Level.USER, null);
	}

	public void set(ConfigStore config, Boolean value, Level level, Long userId) {
		config.set(this, encode(value), level, userId);
	}

	private String encode(Boolean value) {
		// Null passes through, so setting null hands a null value to the store.
		return value == null ? null : value ? "1" : "0";
	}

	private Boolean decode(String value) {
		// Any string other than "1", including "0" or "true", decodes as false.
		return value == null ? null : value.equals("1");
	}

	private boolean dflt;
}
