package octopus.utils.script.change.command;

import java.util.List;

import octopus.utils.Utils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Edits either a single CG-command line at a position, or sets the command lines
 * from an array, adding lines where the array is longer.
 */
public class EditCgCommandLineChange extends CommandChange {

  private int position; // assumed >= 0, or ignored if == -1
  private String text;
  private String[] lines;

  public EditCgCommandLineChange(Integer elementId, Integer commandId, int position, String text) {
    super(elementId, CommandType.CG, commandId);
    this.position = position;
    this.text = text;
  }

  public EditCgCommandLineChange(Integer elementId, Integer commandId, String[] lines) {
    super(elementId, CommandType.CG, commandId);
    this.position = -1;
    this.lines = lines;
  }

  @Override
  public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    // Position -1 selects the array mode; a single line with null text is cleared.
    if (position == -1) {
      Element command = getCommand(doc);
      List<Element> commandLines = Utils.nodesToElements(command.selectNodes("line"));
      // Extra existing lines beyond the array are left unchanged; missing ones are appended.
      for (int i = 0; i < Math.max(lines.length, commandLines.size()); i++) {
        if (i < lines.length && i < commandLines.size()) {
          commandLines.get(i).setText(lines[i]);
        } else if (lines.length > commandLines.size()) {
          command.addElement("line").setText(lines[i]);
        }
      }
      return getResult();
    }

    // In single-line mode a position past the last line changes nothing.
    int i = 0;
    for (Element line : Utils.nodesToElementIterator(getCommand(doc).selectNodes("line"))) {
      if (i++ == position) {
        line.setText(Utils.nullToBlank(text));
      }
    }
    return getResult();
  }
}
