package octopus.utils.viz;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A class to represent a scene to be rendered, sent as a document next to the payload
 */
public class VizScene extends VizDocument {

    /**
     * Namespace used, the same as the payload's
     */
    private static final Namespace NAMESPACE = new Namespace(null, "http://www.vizrt.com/types");

    /**
     * A path of the scene
     */
    private final String scenePath;

    /**
     * Create a scene for the provided path
     *
     * @param scenePath a scene path
     */
    public VizScene(String scenePath) {
        // The path is stored as given and put into the document only when it is built.
        this.scenePath = scenePath;
    }

    /**
     * Sharing the payload's namespace keeps the scene element in the same XML vocabulary as the
     * payload.
     */
    @Override
    protected Document createDocument() {
        // The path is the text of the root, like the field values of the payload.
        Element root = DocumentHelper.createElement(new QName("scene", NAMESPACE));
        root.setText(scenePath);
        return DocumentHelper.createDocument(root);
    }
}
