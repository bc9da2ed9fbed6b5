/*
 * Checked script-change failure that carries the elid for which no direct child of script/body was
 * found.
 */
package octopus.utils.script.change.element;

import octopus.utils.script.change.ScriptChangeException;

public class ElementNotFoundException extends ScriptChangeException {

	private final int elementId;

	public ElementNotFoundException(int elementId) {
		super();
		this.elementId = elementId;
	}

	public int getElementId() {
		return elementId;
	}
}
