/*
 * Thrown when no command in the element content has the requested cmdid; it keeps the id as
 * requested.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;

public class CommandNotFoundException extends ScriptChangeException {

  private final int commandId;

  public CommandNotFoundException(int commandId) {
    this.commandId = commandId;
  }

  public int getCommandId() {
    return commandId;
  }
}
