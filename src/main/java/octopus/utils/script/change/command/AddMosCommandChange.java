/*
 * Adds a MOS command. After the parent inserts the command and assigns its cmdid, applyCommand
 * stores the MOS object in an objectid child and passes the resulting id to onObjectIdChange for
 * the boundobjectid child. It then adds empty in, out, cuein, cueout and cuedur children.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;

import org.dom4j.Element;

public class AddMosCommandChange extends AddCommandChange {

  private final MosObjectId objectId;
  private final String mosObjXml;

  /**
   * Builds a MOS command with no object id and no object XML.
   */
  public AddMosCommandChange(int elementId, Location location) {
    this(elementId, null, null, location);
  }

  public AddMosCommandChange(int elementId, MosObjectId objectId, String mosObjXml, Location location) {
    super(elementId, CommandType.MOS, location);
    this.objectId = objectId;
    this.mosObjXml = mosObjXml;
  }

  @Override
  protected void applyCommand(Element command, ScriptChangeResolver resolver) throws ScriptChangeException {
    Long newObjectId = setMosObject(command, "objectid", objectId, mosObjXml, resolver);
    onObjectIdChange(newObjectId, command, getCommandId(), "boundobjectid", resolver);

    command.addElement("in");
    command.addElement("out");
    command.addElement("cuein");
    command.addElement("cueout");
    command.addElement("cuedur");
  }
}
