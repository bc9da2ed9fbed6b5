package octopus.utils.script.change.element;

import java.io.StringReader;
import java.util.List;

import octopus.common.StoryElementType;
import octopus.utils.mos.MosObjXml;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class AddElementChange extends ChainedElementChange {
    private boolean copy;
    private final long elementTypeId;
    private final Integer referenceElementId;
    private final boolean beforeElement;
    private final String elementXml;

    /**
     * Constructor
     * 
     * @param elementTypeId the story element type id
     * @param beforeElementId the element id of the element where the new element has to be placed
     *            before
     */
    public AddElementChange(long elementTypeId, Integer beforeElementId) {
        this(elementTypeId, null, beforeElementId, true);
    }

    /**
     * Constructor
     * 
     * @param elementTypeId the story element type id
     * @param referenceElementId the element id of the element to add the new element next to
     * @param beforeElement true if the new element has to be placed before the reference element,
     *            false if it has to be placed after
     *            the reference element
     */
    public AddElementChange(long elementTypeId, Integer referenceElementId, boolean beforeElement) {
        this(elementTypeId, null, referenceElementId, beforeElement);
    }

    /**
     * Adds an element based on the given element xml
     * 
     * @param copy if <code>true</code>, private media objects will be copied.
     * @param beforeElementId the element id of the element where the new element has to be placed
     *            before
     * @param beforeElement true if the new element has to be placed before the reference element,
     *            false if it has to be placed after
     *            the reference element
     */
    public AddElementChange(String elementXml, List<MosObjXml> media, boolean copy,
            Integer beforeElementId, boolean beforeElement) {
        this(0, elementXml, beforeElementId, beforeElement);
        setMedia(media);
        this.copy = copy;
    }

    /**
     * See {@link #AddElementChange(String, List, boolean, Integer, boolean)}. This is equal to
     * calling AddElementChange(elementXml, media, copy, beforeElementId, true)
     */
    public AddElementChange(String elementXml, List<MosObjXml> media, boolean copy, Integer beforeElementId) {
        this(0, elementXml, beforeElementId, true);
        setMedia(media);
        this.copy = copy;
    }

    private AddElementChange(long elementTypeId, String elementXml, Integer beforeElementId, boolean beforeElement) {
        this.elementTypeId = elementTypeId;
        this.elementXml = elementXml;
        this.referenceElementId = beforeElementId;
        this.beforeElement = beforeElement;
    }

    @Override
    public void applyParent(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        // A fresh element id is always assigned, so any elid in the supplied XML is overwritten.
        setElementId(resolver.getNextElementId());
        Element element;
        if (elementXml != null) {
            // Parse element
            try {
                element = parseXmlText(elementXml).getRootElement();
                Element elid = (Element) element.selectSingleNode("elid");
                if (elid == null) {
                    // Supplied XML must contain an elid element, otherwise the new id could not be
                    // written.
                    throw new ElementNotFoundException(0);
                }
                elid.setText(Integer.toString(getElementId()));
            } catch (DocumentException e) {
                throw new ScriptChangeException(e);
            }
            // Private media objects are copied only when asked, so a plain add keeps references to
            // the same objects.
            if (copy) {
                copyPrivateObjects(element, resolver);
            }
        } else {
            // Create element based on type
            StoryElementType type = resolver.getStoryElementType(elementTypeId);
            element = new DefaultElement("element");
            // When the element type has an object bound to it, setElementType binds a copy of that
            // object, not the original.
            setElementType(element, type, elementTypeId, true, resolver);
            element.addElement("elid").setText(Integer.toString(getElementId()));

            element.addElement("content");
        }

        // New elements go in through the live list that getBody(doc).elements() returns, which
        // changes the body itself.
        List<Element> elements = getBody(doc).elements();
        if (referenceElementId != null) {
            if (beforeElement) {
                // If the reference element is not in the body, the new element is appended at the
                // end.
                int i = elements.indexOf(getElement(doc, referenceElementId));
                if (i >= 0) {
                    elements.add(i, element);
                } else {
                    elements.add(element);
                }
            } else {
                int i = elements.indexOf(getElement(doc, referenceElementId));
                if (i >= 0) {
                    // Inserting at i + 1 places the element directly after the reference element.
                    elements.add(i + 1, element);
                } else {
                    elements.add(element);
                }
            }
        } else {
            elements.add(element);
        }
    }

    private static Document parseXmlText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(text));
    }
}
