/*
 * Base for changes that act on one command inside a script element, named by element id and cmdid.
 * It looks commands up by cmdid within the element content, or collects every command of its type
 * across the body. It also offers steps the add and edit changes share: replacing a command's
 * children from an XML string, setting the CG template, and setting a default bound MOS object
 * when the template or MOS device changes. Subclasses implement apply, whose return type here is
 * ScriptChangeResult.Command.
 */
package octopus.utils.script.change.command;

import java.io.StringReader;
import java.util.List;

import octopus.utils.CannotHappenException;
import octopus.utils.Utils;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeConfirmationNeededException;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;
import octopus.utils.script.change.element.ElementChange;
import octopus.utils.script.change.element.ElementNotFoundException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class CommandChange extends ElementChange {

  private CommandType type;
  private Integer commandId;

  public static enum CommandType {

    MOS("mos"), CG("cg");

    private String tagName;

    public String getTagName() {
      return this.tagName;
    }

    /**
     * Finds the type by linear scan over the tag names; an unknown or null tag name throws
     * CannotHappenException.
     */
    public static CommandType getType(String tagName) {
      for (CommandType t : CommandType.values()) {
        if (t.getTagName().equals(tagName)) {
          return t;
        }
      }
      throw new CannotHappenException("Unknown command type of " + tagName);
    }

    private CommandType(String tagName) {
      this.tagName = tagName;
    }
  }

  public CommandChange(Integer elementId, CommandType type, Integer commandId) {
    super(elementId);
    this.setType(type);
    this.commandId = commandId;
  }

  protected void setType(CommandType type) {
    this.type = type;
  }

  @Override
  abstract public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException;

  protected Element getCommand(Document doc) throws ElementNotFoundException, CommandNotFoundException {
    return getCommand(doc, commandId);
  }

  /**
   * Selects the child of the element content whose cmdid equals the id. A negative id stands for
   * -id-1, so -1 finds cmdid 0 and -5 finds cmdid 4. The exception carries the id as passed, not
   * the mapped one.
   */
  protected Element getCommand(Document doc, int commandId) throws ElementNotFoundException, CommandNotFoundException {
    Element command = (Element)getElementContent(doc).selectSingleNode("*[cmdid="+(commandId >= 0 ? commandId : -commandId-1)+"]");
    if (command == null) {
      throw new CommandNotFoundException(commandId);
    }
    return command;
  }

  protected List<Element> getAllCommands(Document doc) throws ElementNotFoundException {
    return Utils.nodesToElements(
        getBody(doc).selectNodes("*/content/" + type.getTagName()));
  }

  protected Integer getCommandId() {
    return commandId;
  }

  protected void setCommandId(Integer commandId) {
    this.commandId = commandId;
  }

  @Override
  protected void setElementId(Integer elementId) {
    super.setElementId(elementId);
  }

  public CommandType getType() {
    return type;
  }

  protected ScriptChangeResult.Command getResult() {
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }

  /**
   * Replaces the children of the existing command with the children of the root element of
   * commandXml. The command is looked up first, so a missing command fails before any parsing.
   * Parse errors, including a failure to switch off the entity features, surface as
   * ScriptChangeException and leave the command unchanged.
   */
  protected void updateFromXml(Document doc, ScriptChangeResolver resolver, String commandXml, boolean copy) throws ScriptChangeException {
    try {
      Element command = getCommand(doc);

      // parse without resolving external entities
      SAXReader reader = new SAXReader();
      try {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException e) {
        throw new DocumentException(e);
      }
      Document updatedDoc = reader.read(new StringReader(commandXml));
      Element updatedCommand = updatedDoc.getRootElement();
      // The current cmdid is written into the parsed root, so the command keeps its id whatever
      // the XML carried.
      createOrUpdateElement(updatedCommand, "cmdid", command.elementText("cmdid"));
      // The old children are cleared only once the XML has parsed, before the parsed ones are
      // moved in, so the command ends up with only the new children.
      command.elements().clear();

      // Each child is detached from the parsed document before it is added, since a dom4j node can
      // belong to only one parent. Attributes and text placed directly on the parsed root are not
      // carried over.
      for (Element ue : updatedCommand.elements()) {
        ue.detach();
        command.add(ue);
      }
      if (copy) {
        copyPrivateObjects(command, resolver);
      }
    } catch (DocumentException e) {
      throw new ScriptChangeException(e);
    }
  }

  protected void setCGTemplate(Long template, Element command, ScriptChangeResolver resolver) throws ScriptChangeException {
    String newTemplate = template == null ? null : Long.toString(template);
    createOrUpdateElement(command, "template", newTemplate);
  }

  /**
   * Compares template and mosdevice in a snapshot taken before the edit with the current command,
   * counting blank values as null. A null snapshot counts as empty, so any value set now counts as
   * a change. Example: template 12 unchanged and mosdevice changed from 3 to 4 calls the hook with
   * template 12.
   */
  protected void checkCGTemplateOrDeviceChange(Element oldCommand, Element command, ScriptChangeResolver resolver) throws ScriptChangeException {
    String oldTemplate = oldCommand == null ? null : Utils.blankToNull(oldCommand.elementText("template"));
    String oldMosdevice = oldCommand == null ? null : Utils.blankToNull(oldCommand.elementText("mosdevice"));

    String newTemplate = Utils.blankToNull(command.elementText("template"));
    String newMosdevice = Utils.blankToNull(command.elementText("mosdevice"));

    if (!Utils.nullEquals(oldTemplate, newTemplate) || !Utils.nullEquals(oldMosdevice, newMosdevice)) {
      Long template;
      try {
        // A non-numeric template is logged and the hook is skipped, leaving the command as edited.
        template = newTemplate == null ? null : Long.parseLong(newTemplate);
      } catch (NumberFormatException e) {
        Logger.getLogger(LogTopic.Desktop.Gui.SCRIPT).error(e);
        return;
      }
      onCGTemplateOrDeviceChange(template, command, resolver);
    }
  }

  /**
   * Only a template triggers work. The default bound object id for that template, this element and
   * this command is looked up, and when there is one it is stored in boundobjectid.
   */
  protected void onCGTemplateOrDeviceChange(Long template, Element cmd, ScriptChangeResolver resolver) throws ScriptChangeException {
    if (template == null) {
      return;
    }
    final Long boundObjectId = getDefaultBoundMosObjectId_forCG(
        template, getElementId(), commandId, cmd, cmd.getDocument().getRootElement(), resolver);
    if (boundObjectId == null) { // nothing to set!
      return;
    }
    setMosObject(cmd, "boundobjectid", MosObjectId.createMosObjectId(boundObjectId), null, resolver);
  }

  /**
   * Throws only when an object is being removed (old id set, new id null), the resolver asks for
   * clip removal confirmation and this change is not yet confirmed.
   */
  protected void checkMosObjectRemovalConfirmation(Long oldObjectId, Long newObjectId, ScriptChangeResolver resolver) throws ScriptChangeConfirmationNeededException {
    if (oldObjectId != null && newObjectId == null
        && resolver.clipRemovalConfirmationNeeded() && !isConfirmed()) {
      throw new ScriptChangeConfirmationNeededException();
    }
  }
}
