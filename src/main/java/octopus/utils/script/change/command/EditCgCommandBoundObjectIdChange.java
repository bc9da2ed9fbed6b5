/*
 * Replaces the MOS object bound to an existing CG command. apply finds the command by element id
 * and cmdid, throwing CommandNotFoundException if it is absent. It stores the given object id and
 * object XML in the boundobjectid child through setMosObject. The result echoes the ids the change
 * was built with.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class EditCgCommandBoundObjectIdChange extends CommandChange {

  private final MosObjectId objectId;
  private final String mosObjXml;

  public EditCgCommandBoundObjectIdChange(int elementId, int commandId, MosObjectId objectId, String mosObjXml) {
    super(elementId, CommandType.CG, commandId);
    this.objectId = objectId;
    this.mosObjXml = mosObjXml;
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    Element command = getCommand(doc);

    setMosObject(command, "boundobjectid", objectId, mosObjXml, resolver);
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }
}
