/*
 * Color configuration variable. setup records whether a default exists and whether alpha is kept,
 * and stores the encoded default, or an empty string when there is none, in the default map. Reads
 * decode the stored string and fall back to a caller-supplied color when nothing decodes; writes
 * encode the color's full ARGB value as hex.
 */
package octopus.utils.config.types;

import java.awt.Color;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;

public class ConfigColor extends ConfigVar {
	public ConfigColor(String name) {
		super(name);
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Params {
		Config.IBool locked() default Config.IBool.INHERITED;

		boolean transparent() default false;

		int dflt() default NO_DEFAULT;
	}

	/**
	 * Marks a variable without a default. No default in Config uses this value; -1 could not serve,
	 * because it is opaque white.
	 */
	public static final int NO_DEFAULT = Integer.MIN_VALUE;

	@Override
	public void setup(Field field, boolean defaultLocked) {
		Params params = field.getAnnotation(Params.class);
		if (params == null) {
			throw new RuntimeException("Missing Params for \"" + name + "\"");
		}
		this.defaultLocked = Config.calcIBool(defaultLocked, params.locked());
		// A default exists only when the annotation gave a value other than NO_DEFAULT.
		required = params.dflt() != NO_DEFAULT;
		transparent = params.transparent();
		// With transparent false the default's alpha bits are dropped and the color becomes
		// opaque; the empty string used for no default later decodes to null.
		Config.getDefaultMap().set(this,
				params.dflt() != NO_DEFAULT ? encode(new Color(params.dflt(), transparent)) : "");
	}

	public Color get(ConfigStore config) {
		return get(config, Level.USER, null, null);
	}

	public Color get(ConfigStore config, Color color) {
		return get(config, Level.USER, null, color);
	}

	public Color get(ConfigStore config, Level level, Long userId, boolean inherit) {
		return get(config, level, userId, null, inherit);
	}

	public Color get(ConfigStore config, Level level, Long userId) {
		return get(config, level, userId, null);
	}

	public Color get(ConfigStore config, Level level, Long userId, Color color) {
		return get(config, level, userId, color, true);
	}

	/**
	 * The given color is the fallback when no value is stored.
	 */
	public Color get(ConfigStore config, Level level, Long userId, Color color, boolean inherit) {
		// Missing or empty stored values decode to null and the fallback is returned, which is
		// itself null for the overloads without one.
		Color c = decode(config.get(this, level, userId, inherit));
		return c == null ? color : c;
	}

	public void set(ConfigStore config, Color value) {
		set(config, value, Level.USER, null);
	}

	public void set(ConfigStore config, Color value, Level level, Long userId) {
		config.set(this, encode(value), level, userId);
	}

	public boolean getTransparent() {
		return transparent;
	}

	public boolean isRequired() {
		return required;
	}

	private Color decode(String value) {
		if (value == null) {
			return null;
		}
		if (value.isEmpty()) {
			return null;
		}
		if (value.startsWith("#")) {
			// Parsed as long because hex such as ffff0000 exceeds int range; intValue keeps the
			// low 32 bits, so "#ffff0000" gives opaque red with alpha taken from the string.
			return new Color(Long.valueOf(value.substring(1, value.length()), 16).intValue(), true);
		}

		// A plain decimal string is read as RGB with alpha ignored, so the result is always
		// opaque.
		return new Color(Integer.parseInt(value), false);
	}

	private String encode(Color value) {
		if (value == null) {
			return null;
		}

		// getRGB includes alpha and toHexString drops leading zeros, so a fully transparent blue
		// becomes "#ff"; decode still reads it because the missing high digits mean zero alpha.
		return "#" + Integer.toHexString(value.getRGB());
	}

	private boolean transparent;
	private boolean required;
}
