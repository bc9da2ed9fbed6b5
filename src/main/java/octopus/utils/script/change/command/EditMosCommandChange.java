/*
 * Edits a MOS command in one of two ways: by merging a command XML through updateFromXml, or by
 * replacing the command's object reference with a given object id and MOS object XML. The
 * constructor used picks the mode, and when commandXml is non-null the object id fields are
 * ignored.
 */
package octopus.utils.script.change.command;

import java.util.List;

import octopus.utils.Utils;
import octopus.utils.mos.MosObjXml;
import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class EditMosCommandChange extends CommandChange {
    /**
     * Passed on to updateFromXml; only the constructor that takes a media list can set it to true.
     */
    private boolean copy;
    private final MosObjectId objectId;
    private final String mosObjXml;
    private final String commandXml;

    private EditMosCommandChange(int elementId, int commandId, MosObjectId objectId, String mosObjXml, String commandXml, boolean copy) {
        super(elementId, CommandType.MOS, commandId);
        this.objectId = objectId;
        this.mosObjXml = mosObjXml;
        this.commandXml = commandXml;
        this.copy = copy;
    }

    public EditMosCommandChange(Integer elementId, Integer commandId, String commandXml, List<MosObjXml> media, boolean copy) {
        this(elementId, commandId, null, null, commandXml, copy);
        setMedia(media);
    }

    public EditMosCommandChange(Integer elementId, Integer commandId, String commandXml) {
        this(elementId, commandId, null, null, commandXml, false);
    }

    public EditMosCommandChange(int elementId, int commandId, MosObjectId objectId, String mosObjXml) {
        this(elementId, commandId, objectId, mosObjXml, null, false);
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        if (commandXml != null) {
            updateFromXml(doc, resolver, commandXml, copy);
        } else {
            Element cmd = getCommand(doc);
            // A non-negative command id edits objectid; a negative id edits boundobjectid instead.
            String tagName = getCommandId() >= 0 ? "objectid"
                    : "boundobjectid";
            Long oldObjectId = getMosObjectId(cmd, tagName);
            Long newObjectId = setMosObject(cmd, tagName, objectId, mosObjXml, resolver);
            // The confirmation check runs after setMosObject has already written the new value,
            // and it uses the id that setMosObject returned.
            checkMosObjectRemovalConfirmation(oldObjectId, newObjectId, resolver);

            // Only an objectid edit whose id actually changed triggers onObjectIdChange, using a
            // null-aware comparison; that call is given the boundobjectid tag name.
            if (getCommandId() >= 0 && !Utils.nullEquals(oldObjectId, newObjectId)) {
                onObjectIdChange(newObjectId, cmd, getCommandId(), "boundobjectid", resolver);
            }
        }

        return new ScriptChangeResult.Command(getElementId(), getCommandId());
    }
}
