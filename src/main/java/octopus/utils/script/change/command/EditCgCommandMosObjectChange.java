/*
 * Replaces the MOS object XML of an existing CG command while keeping the object id it already
 * holds. The command's objectid child is created if it is missing. setMosObject then gets the id
 * read back from that child together with the new XML.
 */
package octopus.utils.script.change.command;

import java.util.List;

import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class EditCgCommandMosObjectChange extends CommandChange {

  private final String mosObjXml;

  public EditCgCommandMosObjectChange(int elementId, int commandId, String mosObjXml) {
    super(elementId, CommandType.CG, commandId);
    this.mosObjXml = mosObjXml;
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    Element command = getCommand(doc);
    Element objectIdElement = (Element)command.selectSingleNode("objectid");
    if (objectIdElement == null) { // no element: add it
      objectIdElement = new DefaultElement("objectid");
      Element mosDeviceElement = (Element)command.selectSingleNode("mosdevice");
      List<Element> elements = command.elements();
      // A new objectid goes just before mosdevice, or at index 3 when there is no mosdevice,
      // capped at the child count. With children cmdid, template and in, the index is min(3, 3),
      // so it is appended.
      int pos = Math.min(mosDeviceElement != null ? elements.indexOf(mosDeviceElement) : 3, elements.size());
      command.elements().add(pos, objectIdElement);
    }

    setMosObject(command, "objectid", MosObjectId.createMosObjectId(getMosObjectId(command, "objectid")),
        mosObjXml, resolver);
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }
}
