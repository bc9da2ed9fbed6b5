/*
 * Removes one command from its element by detaching it from the script document, then reports the
 * element and command id of the removed command.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;

/**
 * Remove the current command
 */
public class RemoveCommandChange extends CommandChange {
    public RemoveCommandChange(int elementId, Integer commandId) {
        super(elementId, null, commandId);
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        getCommand(doc).detach();
        return new ScriptChangeResult.Command(getElementId(), getCommandId());
    }
}
