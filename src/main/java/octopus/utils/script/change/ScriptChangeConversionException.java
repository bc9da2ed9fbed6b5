/*
 * Conversion failure carrying a Reason. Its localizable message key is script.conversion plus the
 * reason name, for example script.conversion.TOO_MANY_STORY_ELEMENTS.
 */
package octopus.utils.script.change;

import octopus.common.I18NMessage;
import octopus.common.LocalizedException;

public class ScriptChangeConversionException extends ScriptChangeException implements LocalizedException {

	public static enum Reason {
		TOO_MANY_STORY_ELEMENTS,
		TOO_MANY_TEMPLATE_ELEMENTS
	}

	private final Reason reason;

	public ScriptChangeConversionException(Reason reason) {
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}

	@Override
	public I18NMessage getLocalizableMessage() {
		return new I18NMessage("script.conversion." + reason.name());
	}

}
