/*
 * Edits one element of a script, either by merging an element XML fragment into it or by replacing
 * one of its MOS object references. The XML constructor sets objectType to -1 and leaves the
 * object fields null. In object mode, apply reads the old id and writes the new one with
 * setMosObject. It asks for confirmation when an existing object is being removed, and calls
 * onObjectIdChange when the id changes.
 */
package octopus.utils.script.change.element;

import java.io.StringReader;

import octopus.utils.Utils;
import octopus.utils.XmlUtils;
import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChangeConfirmationNeededException;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EditElementChange extends ElementChange {
    /**
     * A value of 0 reads the element's own object id as the old value, and any other value reads
     * the bound object id; the value is also handed to setMosObject.
     */
    private final int objectType;
    private final MosObjectId objectId;
    private final String mosObjXml;
    private final String elementXml;

    public EditElementChange(int elementId, int objectType, MosObjectId objectId, String mosObjXml) {
        this(elementId, objectType, objectId, mosObjXml, null);
    }

    public EditElementChange(int elementId, String elementXml) {
        this(elementId, -1, null, null, elementXml);
    }

    private EditElementChange(int elementId, int objectType, MosObjectId objectId, String mosObjXml, String elementXml) {
        super(elementId);
        this.objectType = objectType;
        this.objectId = objectId;
        this.mosObjXml = mosObjXml;
        this.elementXml = elementXml;
    }

    @Override
    public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        Element element = getElement(doc);

        if (elementXml != null) {
            // Parse element
            try {
                Element update = parseXmlText(elementXml).getRootElement();

                // An update with no content leaves the element untouched, and unlike the command
                // merges, no validation hook runs afterwards.
                if (update.hasContent()) {
                    XmlUtils.merge(update, element);
                }
            } catch (DocumentException e) {
                throw new ScriptChangeException(e);
            }
        } else {
            // Individual element changes
            Long oldObjectId = objectType == 0 ? getElementMosObjectId(element) : getElementBoundMosObjectId(element);
            Long newObjectId = setMosObject(element, objectType, objectId, mosObjXml, resolver);
            checkMosObjectRemovalConfirmation(oldObjectId, newObjectId, resolver);

            // The old id is compared with the requested id rather than with the one setMosObject
            // returned; a null objectId counts as a null id.
            if (objectType >= 0 && !Utils.nullEquals(oldObjectId, objectId != null ? objectId.getObjectId() : null)) {
                onObjectIdChange(newObjectId, element, null, "objectid", resolver);
            }
        }

        return new ScriptChangeResult.Element(getElementId());
    }

    private void checkMosObjectRemovalConfirmation(Long oldObjectId,
            Long newObjectId,
            ScriptChangeResolver resolver) throws ScriptChangeConfirmationNeededException {
        // Confirmation is needed only when an existing object is removed, the resolver requires
        // it, and the change is not yet confirmed; old 42 with new null therefore throws unless
        // the change is confirmed.
        if (oldObjectId != null
                && newObjectId == null
                && resolver.clipRemovalConfirmationNeeded()
                && !isConfirmed()) {
            throw new ScriptChangeConfirmationNeededException();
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
