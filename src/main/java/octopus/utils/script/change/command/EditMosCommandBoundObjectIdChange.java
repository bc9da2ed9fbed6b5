package octopus.utils.script.change.command;

import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;

/**
 * Change the bound object id of a media command
 */
public class EditMosCommandBoundObjectIdChange extends CommandChange {
    private final Long boundObjectId;

    public EditMosCommandBoundObjectIdChange(int elementId, int commandId, Long boundObjectId) {
        super(elementId, CommandType.MOS, commandId);
        this.boundObjectId = boundObjectId;
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        // The old id is read before the new object is set, so removing a bound object can ask for
        // confirmation first.
        Long oldBoundObjectId = getMosObjectId(getCommand(doc), "boundobjectid");
        checkMosObjectRemovalConfirmation(oldBoundObjectId, boundObjectId, resolver);
        // The command is looked up again here, so this acts on the command as it is after the
        // confirmation check.
        setMosObject(getCommand(doc), "boundobjectid", MosObjectId.createMosObjectId(boundObjectId), null, resolver);
        // Don't need to worry about onObjectIdChange, since we are changing the bound object id
        return new ScriptChangeResult.Command(getElementId(), getCommandId());
    }

}
