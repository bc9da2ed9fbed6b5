/*
 * Edits an existing CG command in one of two modes, chosen by whether commandXml is set. With XML,
 * the command's children are replaced from it, optionally copying private objects. Without XML,
 * template, device, mosdevice, in, out and the lines are written field by field. In both modes a
 * clone taken before the edit is compared afterwards, so a changed template or MOS device can set
 * a default bound MOS object.
 */
package octopus.utils.script.change.command;

import java.util.ArrayList;
import java.util.List;

import octopus.utils.Utils;
import octopus.utils.mos.MosObjXml;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class EditCgCommandChange extends CommandChange {

  private boolean copy;
  private final Long deviceId, mosDeviceId, template;
  private final Integer in, out;
  private final List<String> lines;
  private final String commandXml;

  private EditCgCommandChange(Integer elementId, Integer commandId, Long template, Long deviceId,
      Long mosDeviceId, Integer in, Integer out, List<String> lines, String commandXml, List<MosObjXml> media, boolean copy) {
    super(elementId, CommandType.CG, commandId);
    this.deviceId = deviceId;
    this.mosDeviceId = mosDeviceId;
    this.template = template;
    this.in = in;
    this.out = out;
    this.lines = (lines != null) ? (new ArrayList<String>(lines)) : null; // make sure the list is modifiable
    this.commandXml = commandXml;
    setMedia(media);
    this.copy = copy;
  }

  public EditCgCommandChange(Integer elementId, Integer commandId,
      Long template, Long deviceId, Long mosDeviceId, Integer in, Integer out, List<String> lines) {
    this(elementId, commandId, template, deviceId, mosDeviceId, in, out, lines, null, null, false);
  }

  /**
   * XML mode: media is handed to setMedia, and copy decides whether private objects are copied.
   */
  public EditCgCommandChange(Integer elementId, Integer commandId, String commandXml, List<MosObjXml> media, boolean copy) {
    this(elementId, commandId, null, null, null, null, null, null, commandXml, media, copy);
  }

  /**
   * XML mode without media and without copying.
   */
  public EditCgCommandChange(Integer elementId, Integer commandId, String commandXml) {
    this(elementId, commandId, commandXml, null, false);
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    Element command = getCommand(doc);
    // The clone is taken before any edit because both modes change the command in place, and the
    // later check needs the old template and mosdevice.
    Element oldCommand = command == null ? null : (Element)command.clone(); // only for mosdevice and template check in checkCGTemplateOrDeviceChange

    if (commandXml != null) {
      updateFromXml(doc, resolver, commandXml, copy);
    } else {
      setCGTemplate(template, command, resolver);

      // Device and mosdevice are removed when null. In and out are different: they are only
      // written when non-null and otherwise keep their values.
      if (deviceId == null) {
        removeElement(command, "device");
      } else {
        createOrUpdateElement(command, "device", Long.toString(deviceId));
      }

      if (mosDeviceId == null) {
        removeElement(command, "mosdevice");
      } else {
        createOrUpdateElement(command, "mosdevice", Long.toString(mosDeviceId));
      }

      if (in != null) {
        createOrUpdateElement(command, "in", Integer.toString(in));
      }
      if (out != null) {
        createOrUpdateElement(command, "out", Integer.toString(out));
      }

      fillCgLines(command, lines);
    }

    // Runs after either mode and compares against the clone taken before the edit.
    checkCGTemplateOrDeviceChange(oldCommand, command, resolver);
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }

  /**
   * Removes every line child, then appends one line per string at the end of the command, so lines
   * follow all other children. A null or empty list just leaves the command without lines.
   */
  public void fillCgLines(Element command, List<String> lines) {
    for (Element line : Utils.nodesToElementIterator(command.selectNodes("line"))) {
      line.detach();
    }
    if (lines != null) { // fill lines
      for (String line : lines) {
        command.addElement("line").setText(line);
      }
    }
  }
}
