/*
 * Repositions one element among the children of script/body in one of three ways, chosen from the
 * constructor arguments. A direction moves the element one step up or down. A beforeElementId
 * places it directly before that element. Neither appends it at the end of the body. All moves go
 * through dom4j's live element lists, so detach and insert change the document in place.
 */
package octopus.utils.script.change.element;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

public class MoveElementChange extends ElementChange {
	private final Integer beforeElementId;
	private final Direction direction;

	public enum Direction {
		UP,
		DOWN
	}

	public MoveElementChange(int elementId, Integer beforeElementId) {
		this(elementId, beforeElementId, null);
	}

	public MoveElementChange(int elementId, Direction direction) {
		this(elementId, null, direction);
	}

	private MoveElementChange(int elementId, Integer beforeElementId, Direction direction) {
		super(elementId);

		this.beforeElementId = beforeElementId;
		this.direction = direction;
	}

	@Override
	public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver)
			throws ScriptChangeException {
		Element element = getElement(doc);

		if (direction != null) {
			Element body = getBody(doc);

			// For an element at index 0, UP gives -1, and for the last element DOWN gives size;
			// both fall outside the range check, so nothing moves.
			final int position = body.elements().indexOf(getElement(doc)) + (direction == Direction.UP ? -1 : 1);

			// The size is taken before detaching, but a valid DOWN target still fits: for 3
			// elements, moving index 1 down gives 2, which equals the new size of 2 and so
			// appends.
			if (position >= 0 && position < body.elements().size()) {
				element.detach();
				body.elements().add(position, element);
			}
		} else if (beforeElementId == null) {
			// With no target, the element moves to the end of the body.
			element.detach();
			getBody(doc).add(element);
		} else {
			Element beforeElement = getElement(doc, beforeElementId);

			int i = beforeElement.getParent().elements().indexOf(beforeElement);

			if (i < 0)
				throw new ScriptChangeException();

			element.detach();
			// position may have shifted after detaching
			i = beforeElement.getParent().elements().indexOf(beforeElement);
			beforeElement.getParent().elements().add(i, element);
		}

		return new ScriptChangeResult.Element(getElementId());
	}
}
