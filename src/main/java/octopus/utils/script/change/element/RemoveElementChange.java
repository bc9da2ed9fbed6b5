/*
 * Removes from the document the script/body child whose elid matches the given id. A missing id
 * raises ElementNotFoundException. The removed elid is returned.
 */
package octopus.utils.script.change.element;

import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;

public class RemoveElementChange extends ElementChange {
	public RemoveElementChange(int elid) {
		super(elid);
	}

	@Override
	public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver)
			throws ElementNotFoundException {
		getElement(doc).detach();

		return new ScriptChangeResult.Element(getElementId());
	}
}
