/*
 * Inserts a new command element into a script element's content at a chosen place. applyParent
 * first turns the Location into an insertion index, splitting a text element when the position
 * falls inside it. It then creates the command tag and inserts it, takes a fresh cmdid from the
 * resolver and writes it as the first child. Last, it lets the subclass fill the rest through
 * applyCommand. ChainedCommandChange calls applyParent before its chained changes, so those
 * changes see the cmdid assigned here.
 */
package octopus.utils.script.change.command;

import java.io.Serializable;

import octopus.utils.Utils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public abstract class AddCommandChange extends ChainedCommandChange {

  private final Location location;

  /**
   * Where to insert: a character position, the end, or before or after the command with a given
   * cmdid. Only the factory methods build it, so position is set only for POSITION and commandId
   * only for the two SUBELEM types.
   */
  public static class Location implements Serializable {
    private Type type;
    private Integer position;
    private Integer commandId;

    public static enum Type {
      POSITION,
      END,
      BEFORE_SUBELEM,
      AFTER_SUBELEM
    }

    public static Location createAtPosition(int position) {
      return new Location(Type.POSITION, position, null);
    }

    public static Location createAtEnd() {
      return new Location(Type.END, null, null);
    }

    public static Location createBeforeSubelem(int commandId) {
      return new Location(Type.BEFORE_SUBELEM, null, commandId);
    }

    public static Location createAfterSubelem(int commandId) {
      return new Location(Type.AFTER_SUBELEM, null, commandId);
    }

    private Location(Type type, Integer position, Integer commandId) {
      this.type = type;
      this.position = position;
      this.commandId = commandId;
    }
  }

  public AddCommandChange(Integer elementId, CommandType type, Location location) {
    super(elementId, type, null);
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }

  @Override
  final public ScriptChangeResult.Command applyParent(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
    Element content = getElementContent(doc);

    // -1 means append at the end. It stays -1 for END, for a negative position and for a position
    // past the end of the content.
    int index = -1;
    switch (location.type) {
      case POSITION: {
        int offset = 0;
        int pos = location.position;
        if (pos == 0) {
          index = 0;
        } else if (pos > 0) {
          // walk the content, counting text characters and one unit per non-text element
          for (Element part : content.elements()) {
            // Example with content [text "Hello", cg, text "World"]: position 3 splits Hello into
            // Hel and lo and inserts between them; position 5 lands before cg; position 6 lands at
            // the start of World without a split.
            if ("text".equals(part.getName())) {
              String text = part.getText();
              int len = text.length();
              if (offset <= pos && offset + len > pos) {
                if (pos - offset > 0) {
                  // split the text element at the insert position
                  part.clearContent();
                  Utils.addStringAsCDATA(part, text.substring(0, pos - offset));
                  Element broken = part.createCopy();
                  broken.clearContent();
                  Utils.addStringAsCDATA(broken, text.substring(pos - offset));
                  // The tail copy goes right after the head. The command is later inserted at this
                  // same index, which pushes the tail one place further, so the command sits
                  // between the two halves.
                  index = content.elements().indexOf(part) + 1;
                  content.elements().add(index, broken);
                } else {
                  // The position is at the very start of this text, so the command goes before it
                  // and the text stays whole.
                  index = content.elements().indexOf(part);
                }
                break;
              } else {
                offset += len;
              }
            } else {
              // A non-text element counts as one unit, and the command goes before it when the
              // count equals the position exactly.
              if (offset == pos) {
                index = content.elements().indexOf(part);
                break;
              } else {
                offset++;
              }
            }
          }
        }
      }

      break;

      case BEFORE_SUBELEM:
      case AFTER_SUBELEM: {
        // The id is compared as text with each child's cmdid; children without cmdid give null and
        // never match. If nothing matches, index ends at the child count, which appends.
        String commandId = String.valueOf(location.commandId);
        index = 0;
        for (Element part : content.elements()) {
          if (commandId.equals(part.elementText("cmdid"))) {
            if (location.type == Location.Type.AFTER_SUBELEM) {
              index++;
            }
            break;
          }
          ++index;
        }
      }
    }
    // The command is inserted before it gets its cmdid. The cmdid is added before applyCommand, so
    // subclasses can read getCommandId and their children follow cmdid.
    Element command = new DefaultElement(getType().getTagName());
    if (index >= 0) {
      content.elements().add(index, command);
    } else {
      content.elements().add(command);
    }

    // The id comes from the resolver for this element id, so it is only known once the change is
    // applied, not when it is built.
    this.setCommandId(resolver.getNextCommandId(getElementId()));
    command.addElement("cmdid").setText(Integer.toString(getCommandId()));

    applyCommand(command, resolver);
    return new ScriptChangeResult.Command(getElementId(), getCommandId());
  }

  protected abstract void applyCommand(Element command, ScriptChangeResolver resolver) throws ScriptChangeException;
}
