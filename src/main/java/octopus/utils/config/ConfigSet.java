/*
 * Base for configuration variables whose value is chosen from a set of choices. setup reads the
 * field's Params annotation, requires exactly one way of getting the choices (inline options, a
 * copy of another variable's options, a named option source, or an eql string), and registers the
 * default in the default map. getOptions resolves inline and copied options; the source and eql
 * settings are only exposed through getters for callers to handle.
 */
package octopus.utils.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import octopus.utils.Option;

public abstract class ConfigSet extends ConfigVar {
	public ConfigSet(String name) {
		super(name);
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Params {
		Config.IBool locked() default Config.IBool.INHERITED;

		COption[] options() default {};

		String optionCopy() default "";

		String eql() default "";

		String optionSource() default "";

		String dflt();

		boolean req() default true;
	}

	@Override
	public void setup(Field field, boolean defaultLocked) {
		Params params = field.getAnnotation(Params.class);
		if (params == null) {
			throw new RuntimeException("Missing Params for \"" + name + "\"");
		}
		this.defaultLocked = Config.calcIBool(defaultLocked, params.locked());

		int cnt = params.options().length;
		if (cnt > 0) {
			options = new ArrayList<>();
			for (int optNum = 0; optNum < cnt; optNum++) {
				COption option = params.options()[optNum];
				// Only the display text is checked, so an empty option value is accepted.
				if (option.text().length() == 0) {
					throw new RuntimeException("COption values must not be empty (" + name + ")");
				}
				options.add(new Option<>(option.value(), option.text()));
			}
		} else {
			options = null;
		}

		// The annotation's string attributes default to empty, so empty is turned into null to
		// mean "not given", which the count below relies on.
		optionCopy = params.optionCopy();
		if (optionCopy.length() == 0) {
			optionCopy = null;
		}

		optionSource = params.optionSource();
		if (optionSource.length() == 0) {
			optionSource = null;
		}

		eql = params.eql();
		if (eql.length() == 0) {
			eql = null;
		}

		// Example: options together with eql counts 2, and giving none counts 0; both throw.
		if (boolToInt(options != null) + boolToInt(optionCopy != null) + boolToInt(optionSource != null)
				+ boolToInt(eql != null) != 1) {
			throw new RuntimeException(
					"You must specify exactly one of the \"options\", \"optionCopy\", \"optionSource\" and \"eql\" attributes in annotation of "
							+ name);
		}

		req = params.req();

		dflt = params.dflt();
		if (dflt == null) {
			throw new RuntimeException("Null is not a valid configuration value");
		}
		Config.getDefaultMap().set(this, dflt);
	}

	public List<Option<String>> getOptions() {
		if (options != null) {
			return options;
		}
		if (optionCopy != null) {
			// Resolved by name on each call, so a chain of optionCopy references is followed until
			// it reaches a variable with inline options or with none.
			ConfigSet sourceVar = Config.getVar(optionCopy, ConfigSet.class);
			return sourceVar.getOptions();
		}
		// Reached for optionSource and eql variables, whose choices are not held here.
		return null;
	}

	public String getEql() {
		return eql;
	}

	public String getOptionSource() {
		return optionSource;
	}

	public boolean getReq() {
		return req;
	}

	private int boolToInt(boolean b) {
		return b ? 1 : 0;
	}

	protected List<Option<String>> options;
	protected String optionCopy;
	protected String optionSource;
	protected String eql;
	protected String dflt;
	protected boolean req;
}
