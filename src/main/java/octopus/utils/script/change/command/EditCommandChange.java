/*
 * Merges an XML fragment into an existing command of a script element. apply parses the stored
 * text with external entities and external DTD loading switched off. It merges the parsed root
 * into the command only when the root has content, then calls the internalValidate hook, which
 * subclasses override to recompute derived fields. A null XML string leaves the command untouched,
 * and parse failures surface as ScriptChangeException.
 */
package octopus.utils.script.change.command;

import java.io.StringReader;

import octopus.utils.XmlUtils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Contains an XML description of a command that gets merged with the existing command
 */
public class EditCommandChange extends CommandChange {
    private final String commandXml;

    public EditCommandChange(Integer elementId, Integer commandId, String commandXml) {
        super(elementId, null, commandId);
        this.commandXml = commandXml;
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        Element command = getCommand(doc);
        if (commandXml != null) {
            try {
                Element update = parseXmlText(commandXml).getRootElement();
                if (update.hasContent()) {
                    XmlUtils.merge(update, command);
                }
                // internalValidate runs even when the update is empty, so derived values are
                // recomputed on every apply that carries XML.
                internalValidate(update, command);
            } catch (DocumentException e) {
                throw new ScriptChangeException(e);
            }
        }
        return getResult();
    }

    /**
     * Does nothing by default; subclasses override it to adjust the command after the merge.
     */
    protected void internalValidate(Element update, Element command) throws ScriptChangeException {
    }

    private static Document parseXmlText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // With these features off, the parser does not fetch external entities or DTDs named
            // in the supplied text.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(text));
    }

    @Override
    public String toString() {
        return "[" + super.toString() + ", " + commandXml + "]";
    }

}
