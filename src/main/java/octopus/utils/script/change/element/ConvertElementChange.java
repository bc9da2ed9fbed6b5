/*
 * Switches an existing element to another story element type, looked up through the resolver. The
 * rewrite itself is delegated to setElementType, and the element id is reported.
 */
package octopus.utils.script.change.element;

import octopus.common.StoryElementType;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Converts an element to another element type
 */
public class ConvertElementChange extends ElementChange {
    private final long elementTypeId;
    /**
     * Forwarded to setElementType as its binding flag; AddElementChange always passes true for the
     * same parameter.
     */
    private final boolean setBoundMosObj;

    public ConvertElementChange(int elementId, long elementTypeId, boolean setBoundMosObj) {
        super(elementId);
        this.elementTypeId = elementTypeId;
        this.setBoundMosObj = setBoundMosObj;
    }

    @Override
    public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        Element element = getElement(doc);
        StoryElementType type = resolver.getStoryElementType(elementTypeId);
        setElementType(element, type, elementTypeId, setBoundMosObj, resolver);
        return new ScriptChangeResult.Element(getElementId());
    }
}
