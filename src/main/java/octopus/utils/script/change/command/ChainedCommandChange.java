/*
 * Runs a parent change followed by follow-up changes on the same command. apply calls applyParent
 * first, then gives each chained change the parent's element id and command id, which an add
 * change assigns during applyParent. The chained changes are applied in the order they were added.
 * Only the parent's ids are returned; the chained results are dropped.
 */
package octopus.utils.script.change.command;

import java.util.ArrayList;
import java.util.List;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;

public abstract class ChainedCommandChange extends CommandChange {

  private final List<CommandChange> chained = new ArrayList<CommandChange>();

  public ChainedCommandChange(Integer elementId, CommandType type, Integer commandId) {
    super(elementId, type, commandId);
  }

  public void addChained(CommandChange change) {
    this.chained.add(change);
  }

  public List<CommandChange> getChained() {
    return chained;
  }

  @Override
  final public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    applyParent(doc, resolver);
    for (CommandChange c : chained) {
      c.setElementId(getElementId());
      c.setCommandId(getCommandId());
      c.apply(doc, resolver);
    }
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }

  public abstract ScriptChangeResult.Command applyParent(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException;

}
