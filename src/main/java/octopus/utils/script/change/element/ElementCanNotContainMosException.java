/*
 * Script change failure that carries the story element type it concerns, readable through getType.
 */
package octopus.utils.script.change.element;

import octopus.common.StoryElementType;
import octopus.utils.script.change.ScriptChangeException;

public class ElementCanNotContainMosException extends ScriptChangeException {
    private StoryElementType type;

    public ElementCanNotContainMosException(StoryElementType type) {
        this.type = type;
    }

    public StoryElementType getType() {
        return type;
    }
}
