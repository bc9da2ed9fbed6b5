/*
 * Adds a CG command to a script element. The parent class inserts the command element and gives it
 * its cmdid. This class then adds empty template, in and out children, plus a dur child in
 * duration mode.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeResolver;

import org.dom4j.Element;

public class AddCgCommandChange extends AddCommandChange {

  private boolean cgDurationMode;

  /**
   * Builds a CG command without duration mode, so no dur child is added.
   */
  public AddCgCommandChange(int elementId, Location location) {
    this(elementId, false, location);
  }

  public AddCgCommandChange(int elementId, boolean durationMode, Location location) {
    super(elementId, CommandType.CG, location);
    this.cgDurationMode = durationMode;
  }

  @Override
  protected void applyCommand(Element command, ScriptChangeResolver resolver) {
    command.addElement("template");
    command.addElement("in");
    command.addElement("out");
    if (this.cgDurationMode) {
      command.addElement("dur");
    }
  }
}
