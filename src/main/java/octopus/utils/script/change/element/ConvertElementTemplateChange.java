/*
 * Rebuilds an element from a story template while keeping its id and content. apply detaches the
 * element's content, empties the element, then fetches and parses the template text from the
 * resolver; the template body must hold exactly one element. That template element's name and
 * children are moved into the element, with elid rewritten to the existing id. The old content
 * children are then moved into the template's content node, and finally the element's objectid is
 * passed to copyForeignMosObject.
 */
package octopus.utils.script.change.element;

import java.io.StringReader;
import java.util.List;

import octopus.utils.Utils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Converts an element to an element based on a story template
 */
public class ConvertElementTemplateChange extends ElementChange {
    private final long templateId;

    public ConvertElementTemplateChange(int elementId, long templateId, long storyId) {
        super(elementId);
        this.templateId = templateId;
        // storyId is not declared in this class, so it is stored in an inherited field.
        this.storyId = storyId;
    }

    @Override
    public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        try {
            Element element = getElement(doc);
            Integer elementId = getElementId();
            Element content = (Element) element.selectSingleNode("content");
            // The content is detached before clearContent so it survives the clearing and can be
            // moved into the template content later.
            content.detach();
            element.clearContent();

            Document template = parseXmlText(resolver.getStoryTemplate(templateId));
            List<Element> templateElements = Utils.nodesToElements(template.selectNodes("script/body/*"));
            // A body with zero top-level elements, or with several (for example two), is rejected.
            if (templateElements.size() != 1) {
                throw new WrongElementTemplateConversionException(templateId);
            }
            Element templateElement = templateElements.get(0);
            Element templateContent = (Element) templateElement.selectSingleNode("content");

            element.setName(templateElement.getName());

            for (Element t : templateElement.elements()) {
                t.detach();
                if ("elid".equals(t.getName())) {
                    element.addElement("elid").setText(elementId.toString());
                } else {
                    element.add(t);
                }
            }

            // Put old content in template
            templateContent.clearContent();
            for (Element c : content.elements()) {
                c.detach();
                templateContent.add(c);
            }
            Element objectIdElem = element.element("objectid");
            // Make sure copies of private itemchannels are copied for elements
            copyForeignMosObject(objectIdElem, resolver);

        } catch (DocumentException e) {
            throw new ScriptChangeException();
        }

        return new ScriptChangeResult.Element(getElementId());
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
