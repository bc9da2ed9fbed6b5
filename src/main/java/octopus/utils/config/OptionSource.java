/*
 * Supplier of a list of value and display-text option pairs.
 */
package octopus.utils.config;

import java.util.List;

import octopus.utils.Option;

public interface OptionSource {
	public List<Option<String>> getOptions();
}
