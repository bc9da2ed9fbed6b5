/*
 * Re-inserts a command from its saved XML at a given position in an element, building on
 * AddCommandChange. The constructor parses the XML once to derive the command type from the root
 * tag name. applyCommand parses the XML again and moves every child of the saved root into the new
 * command, replacing the saved cmdid with this change's command id. It then copies private objects
 * through the resolver.
 */
package octopus.utils.script.change.command;

import java.io.StringReader;
import java.util.List;

import octopus.utils.CannotHappenException;
import octopus.utils.mos.MosObjXml;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RestoreCommandChange extends AddCommandChange {
    private String commandXml;

    public RestoreCommandChange(Integer elementId, int pos, String commandXml, List<MosObjXml> media) {
        // The command is restored at the given position in the element's content.
        super(elementId, null, Location.createAtPosition(pos));
        try {
            // A parse failure here is rethrown as an unchecked exception, so the XML must be
            // well-formed when the change is constructed.
            setType(CommandType.getType(parseXmlText(commandXml).getRootElement().getName()));
        } catch (DocumentException e) {
            throw new CannotHappenException(e);
        }
        setMedia(media);
        this.commandXml = commandXml;
    }

    @Override
    protected void applyCommand(Element command, ScriptChangeResolver resolver) throws ScriptChangeException {
        try {
            final Integer commandId = getCommandId();
            // Clearing first means the restored children replace whatever the new command already
            // held.
            command.clearContent();
            for (Element e : parseXmlText(commandXml).getRootElement().elements()) {
                // Each child is detached from the parsed tree before it is added, because a dom4j
                // node can belong to only one parent.
                e.detach();
                if (!"cmdid".equals(e.getName())) {
                    command.add(e);
                } else {
                    // Make sure the command id is correct
                    command.addElement("cmdid").setText(commandId.toString());
                }
            }
            copyPrivateObjects(command, resolver);
        } catch (DocumentException e) {
            throw new ScriptChangeException(e);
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
