/*
 * Multi-value set variable stored as one string in which every item ends with a pipe and pipes
 * inside items are doubled. set builds that string and enforces a length limit; get scans it back
 * into items.
 */
package octopus.utils.config.types;

import java.util.ArrayList;
import java.util.List;

import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;

public class ConfigList extends ConfigSet {
	public ConfigList(String name) {
		super(name);
	}

	private static final int MAX_LENGTH = 2000;

	public List<String> get(ConfigStore config, Level level, Long userId) {
		return get(config, level, userId, true);
	}

	public List<String> get(ConfigStore config, Level level, Long userId, boolean inherit) {
		String str = config.get(this, level, userId, inherit);
		if (str == null) {
			return null;
		} else {
			List<String> value = new ArrayList<>();

			int pos = 0;
			for (int start = 0; start < str.length();) {
				// pos is where the search for the next | begins; any |
				// between start and pos belongs to an escaped double |

				int pipePos = str.indexOf("|", pos);
				// Text after the last single pipe has no terminator and is dropped, and a string
				// with no pipes yields an empty list.
				if (pipePos == -1) {
					break;
				}

				// if exists and is | then double |
				if ((pipePos + 1 < str.length()) && (str.charAt(pipePos + 1) == '|')) {
					pos = pipePos + 2;
					// start remains the same
					continue;
				}

				value.add(str.substring(start, pipePos).replace("||", "|"));
				start = pipePos + 1;
				pos = start;
			}

			return value;
		}
	}

	public void set(ConfigStore config, List<String> value, Level level, Long userId) {
		if (value == null) {
			// Null is stored as null, while an empty list reaches the store as the empty string.
			config.set(this, null, level, userId);
			return;
		}

		StringBuffer buff = new StringBuffer();
		for (String v : value) {
			if (v.length() == 0) {
				throw new RuntimeException("ConfigList cannot store empty Strings");
			}
			buff.append(v.replace("|", "||"));
			buff.append("|");
		}
		String pipeString = buff.toString();
		// The limit applies to the encoded string, so doubled pipes and terminators count toward
		// it.
		if (pipeString.length() > MAX_LENGTH) {
			throw new RuntimeException(
					"The maximum length of ConfigList value cannot be higher than " + MAX_LENGTH + " (" + name + ")");
		}
		config.set(this, pipeString, level, userId);
	}
}
