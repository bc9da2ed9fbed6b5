package octopus.utils.viz;

import org.dom4j.Document;

/**
 * Caches a generated dom4j document until invalidate is called; subclasses must call invalidate in
 * every setter that changes output.
 */
public abstract class VizDocument {

    /**
     * An underlying document
     */
    private transient Document doc;

    /**
     * Invalidate an underlying document. To be called when document's properties changed.
     */
    protected synchronized void invalidate() {
        // Next getDocument rebuilds from current state.
        doc = null;
    }

    /**
     * Create an underlying document. To be overridden by all child classes.
     */
    protected abstract Document createDocument();

    /**
     * Obtain document (can re-create it if needed)
     */
    public synchronized Document getDocument() {
        if (doc == null) {
            // Built lazily under the object lock, so concurrent callers share one instance.
            doc = createDocument();
        }
        return doc;
    }

    /**
     * Override toString() so it returns XML
     */
    @Override
    public synchronized String toString() {
        // Serializes the cached document, rebuilding it first if invalidated.
        return getDocument().asXML();
    }
}
