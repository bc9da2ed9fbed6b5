/*
 * Replaces the lines of every CG command in the body whose objectid equals the given object id,
 * reusing fillCgLines. It is not tied to one element or command, so it is built with null ids and
 * returns a result with ids 0 and 0.
 */
package octopus.utils.script.change.command;

import java.util.List;

import octopus.utils.Utils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class EditCgCommandMosObjectLinesChange extends EditCgCommandChange {

  long objectId;
  List<String> lines;

  public EditCgCommandMosObjectLinesChange(long objectId, List<String> lines) {
    super(null, null, null);
    this.objectId = objectId;
    this.lines = lines;
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    for (Element command : getAllCommands(doc)) {
      if (Utils.nullEquals(getMosObjectId(command, "objectid"), objectId)) {
        fillCgLines(command, lines);
      }
    }
    return new ScriptChangeResult.Command(0, 0);
  }
}
