/*
 * Numeric configuration variable stored as the string form of a double. setup combines the lock
 * state, keeps min, max and the real flag for callers, and writes the encoded default into the
 * default map. Integer and Long readers and writers convert through Double, and createIntGetter
 * wraps getInt in a Func0 that reads the store each time it runs. The overloads without a level
 * use the user level, no user id and inheritance.
 */
package octopus.utils.config.types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import octopus.utils.Func0;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;

public class ConfigNumber extends ConfigVar {
	public ConfigNumber(String name) {
		super(name);
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Params {
		Config.IBool locked() default Config.IBool.INHERITED;

		double min() default -Double.MAX_VALUE;

		double max() default Double.MAX_VALUE;

		boolean real() default false;

		double dflt();
	}

	@Override
	public void setup(Field field, boolean defaultLocked) {
		Params params = field.getAnnotation(Params.class);
		if (params == null) {
			// The message includes how many annotations the field does carry.
			throw new RuntimeException("Missing Params for \"" + name + "\", " + field.getAnnotations().length);
		}
		this.defaultLocked = Config.calcIBool(defaultLocked, params.locked());

		// min and max are only stored for the getters; get and set apply no range check.
		min = params.min();
		max = params.max();
		real = params.real();

		dflt = params.dflt();
		Config.getDefaultMap().set(this, encode(dflt));
	}

	public Double get(ConfigStore config, ConfigVar.Level level, Long userId, boolean inherit) {
		String value = config.get(this, level, userId, inherit);
		// Double.valueOf throws NumberFormatException when the stored text is not a number.
		return value == null ? null : Double.valueOf(value);
	}

	public Double get(ConfigStore config, ConfigVar.Level level, Long userId) {
		return get(config, level, userId, true);
	}

	public Double get(ConfigStore config) {
		return get(config, ConfigVar.Level.USER, null);
	}

	public Integer getInt(ConfigStore config, ConfigVar.Level level, Long userId) {
		Double value = get(config, level, userId);
		// intValue truncates toward zero and clamps to int range, so 2.9 gives 2 and -2.9 gives
		// -2.
		return (value == null) ? null : value.intValue();
	}

	public Func0<Integer> createIntGetter(final ConfigStore config, final ConfigVar.Level level,
			final Long userId) {
		// The level and user id are captured when the getter is created, but each run reads the
		// store again and sees later changes.
		return new Func0<Integer>() {
			@Override
			public Integer run() {
				return getInt(config, level, userId);
			}
		};
	}

	public Long getLong(ConfigStore config, ConfigVar.Level level, Long userId) {
		Double value = get(config, level, userId);
		// longValue truncates toward zero the same way.
		return (value == null) ? null : value.longValue();
	}

	public Long getLong(ConfigStore config) {
		Double value = get(config, ConfigVar.Level.USER, null);
		return (value == null) ? null : value.longValue();
	}

	public Integer getInt(ConfigStore config) {
		return getInt(config, ConfigVar.Level.USER, null);
	}

	public void set(ConfigStore config, Double value, ConfigVar.Level level, Long userId) {
		config.set(this, encode(value), level, userId);
	}

	public void set(ConfigStore config, Double value) {
		set(config, value, ConfigVar.Level.USER, null);
	}

	public void set(ConfigStore config, Long value, ConfigVar.Level level, Long userId) {
		// Longs beyond 2^53 can lose precision here, e.g. 9007199254740993 becomes
		// 9007199254740992.
		Double d = (value == null) ? null : value.doubleValue();
		set(config, d, level, userId);
	}

	public void set(ConfigStore config, Long value) {
		set(config, value, ConfigVar.Level.USER, null);
	}

	public void set(ConfigStore config, Integer value, ConfigVar.Level level, Long userId) {
		Double d = (value == null) ? null : value.doubleValue();
		set(config, d, level, userId);
	}

	public void set(ConfigStore config, Integer value) {
		set(config, value, ConfigVar.Level.USER, null);
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public boolean getReal() {
		return real;
	}

	public int getDflt() {
		// The cast truncates, so a default of 2.5 returns 2.
		return (int) dflt;
	}

	private String encode(Double value) {
		// Double's string form always has a decimal part, so 5 is stored as "5.0", and values from
		// 10^7 up use exponent form such as "1.0E7".
		return value == null ? null : String.valueOf(value);
	}

	private double min;
	private double max;
	private boolean real;
	private double dflt;
}
