package octopus.utils.viz;

import java.util.ArrayList;
import java.util.List;

import octopus.utils.Pair;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A class to represent viz payload document
 */
public class VizPayload extends VizDocument {

    /**
     * Namespaces used
     */
    private static final Namespace NAMESPACE = new Namespace(null, "http://www.vizrt.com/types");

    /**
     * Model name
     */
    private String model;
    /**
     * Fields of the payload
     */
    private final List<Pair<String, String>> fields = new ArrayList<Pair<String, String>>();

    /**
     * Create an empty payload
     */
    public VizPayload() {
        // Null model means no model attribute in the XML.
        this(null);
    }

    /**
     * Create a payload for the provided model
     *
     * @param model a name of a model
     */
    public VizPayload(String model) {
        this.model = model;
    }

    /**
     * Get a model name
     */
    public String getModel() {
        return model;
    }

    /**
     * Set a model name
     */
    public synchronized void setModel(String model) {
        invalidate();
        this.model = model;
    }

    /**
     * Remove all fields from the payload
     */
    public synchronized void clearFields() {
        invalidate();
        fields.clear();
    }

    /**
     * Add a field (key-value pair) to the payload
     */
    public synchronized void addField(String name, String value) {
        // Duplicate names are kept as separate fields, in the order added.
        invalidate();
        fields.add(new Pair<String, String>(name, value));
    }

    @Override
    protected Document createDocument() {
        // Only the root is in the namespace; child elements are added without one.
        Element root = DocumentHelper.createElement(new QName("payload", NAMESPACE));
        if (model != null) {
            root.addAttribute("model", model);
        }
        for (Pair<String,String> f:fields) {
            Element field = root.addElement("field");
            field.addAttribute("name", f.getFirst());
            Element value = field.addElement("value");
            // Field order in the output follows insertion order.
            value.setText(f.getSecond());
        }
        return DocumentHelper.createDocument(root);
    }
}
