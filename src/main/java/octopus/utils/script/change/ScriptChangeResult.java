/*
 * Serializable results of script changes: Void when there is nothing to report, Element with an
 * element id, Command adding a command id to that, and Batch holding nested results in order.
 */
package octopus.utils.script.change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ScriptChangeResult implements Serializable {

	public static ScriptChangeResult VOID = new Void();

	public static class Void extends ScriptChangeResult {
	}

	public static class Element extends ScriptChangeResult {

		int elementId;

		public Element(int elementId) {
			this.elementId = elementId;
		}

		public int getElementId() {
			return elementId;
		}

	}

	public static class Command extends Element {

		int commandId;

		public Command(int elementId, int commandId) {
			super(elementId);
			this.commandId = commandId;
		}

		public int getCommandId() {
			return commandId;
		}

	}

	public static class Batch extends ScriptChangeResult {

		List<ScriptChangeResult> results = new ArrayList<>();

		public void add(ScriptChangeResult result) {
			results.add(result);
		}

		public List<ScriptChangeResult> getResults() {
			// Returns the internal list itself, so callers see and can change the batch's
			// contents.
			return results;
		}

	}

}
