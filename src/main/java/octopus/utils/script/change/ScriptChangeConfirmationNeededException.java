/*
 * Subtype with no state of its own, so callers can tell this failure apart by type.
 */
package octopus.utils.script.change;

public class ScriptChangeConfirmationNeededException extends ScriptChangeException {
}
