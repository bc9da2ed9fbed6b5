/*
 * Applies its changes in insertion order to the same document and collects each result, in that
 * order, in a Batch result. The first exception stops the remaining changes, and those already
 * applied stay in the document.
 */
package octopus.utils.script.change;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class ScriptChangeBatch extends ScriptChange {

	private final List<ScriptChange> changes = new ArrayList<>();

	public void addChange(ScriptChange change) {
		changes.add(change);
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}

	@Override
	public ScriptChangeResult apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
		ScriptChangeResult.Batch result = new ScriptChangeResult.Batch();
		for (ScriptChange change : changes)
			result.add(change.apply(doc, resolver));
		return result;
	}

}
