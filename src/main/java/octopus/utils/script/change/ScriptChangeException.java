package octopus.utils.script.change;

/**
 * Base of the exceptions a script change raises when it cannot be applied.
 */
public class ScriptChangeException extends Exception {

	/**
	 * This is a checked exception, so callers must catch it or declare it.
	 */
	public ScriptChangeException() {
	}

	public ScriptChangeException(String message) {
		super(message);
	}

	public ScriptChangeException(Throwable cause) {
		super(cause);
	}
}
