/*
 * Sets the in and out values of an existing CG command, found by element id and cmdid. Each is
 * written only when non-null, so passing null for one leaves that child as it was. A missing
 * command throws CommandNotFoundException.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class EditCgCommandLineInOutChange extends CommandChange {
  Integer in;
  Integer out;

  public EditCgCommandLineInOutChange(int elementId, int commandId, Integer in, Integer out) {
    super(elementId, CommandType.CG, commandId);
    this.in = in;
    this.out = out;
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    Element command = getCommand(doc);

    if (in != null) {
      createOrUpdateElement(command, "in", Integer.toString(in));
    }
    if (out != null) {
      createOrUpdateElement(command, "out", Integer.toString(out));
    }

    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }
}
