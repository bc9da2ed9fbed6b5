/*
 * Clipboard and drag-and-drop data flavor for scripts, named "OCTOPUS Script", with one shared
 * static instance.
 */
package octopus.utils.script;

import java.awt.datatransfer.DataFlavor;

public class ScriptFlavor extends DataFlavor {
	private static ScriptFlavor inst = new ScriptFlavor();

	public ScriptFlavor() {
		super(ScriptFlavor.class, "OCTOPUS Script");
	}

	public static ScriptFlavor getInstance() {
		return inst;
	}
}
