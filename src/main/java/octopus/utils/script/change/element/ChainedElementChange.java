/*
 * Base for element changes that run follow-up changes on the same element. apply first runs
 * applyParent, then gives each chained change this change's element id and applies the chained
 * changes in the order they were added. As a result, an id assigned inside applyParent, as
 * AddElementChange does, reaches every follower.
 */
package octopus.utils.script.change.element;

import java.util.ArrayList;
import java.util.List;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;

public abstract class ChainedElementChange extends ElementChange {
    private List<ElementChange> chained = new ArrayList<ElementChange>();

    public ChainedElementChange() {
    }

    public ChainedElementChange(int elementId) {
        super(elementId);
    }

    public void addChainedChange(ElementChange change) {
        chained.add(change);
    }

    @Override
    public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        applyParent(doc, resolver);
        for (ElementChange c : chained) {
            c.setElementId(getElementId());
            c.apply(doc, resolver);
        }
        return new ScriptChangeResult.Element(getElementId());
    }

    public abstract void applyParent(Document doc, ScriptChangeResolver resolver)
            throws ScriptChangeException;
}
