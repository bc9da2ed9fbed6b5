/*
 * Script-change exception that holds the id of a template, given at construction.
 */
package octopus.utils.script.change.element;

import octopus.utils.script.change.ScriptChangeException;

public class WrongElementTemplateConversionException extends ScriptChangeException {
	private final long templateId;

	public WrongElementTemplateConversionException(long templateId) {
		this.templateId = templateId;
	}

}
