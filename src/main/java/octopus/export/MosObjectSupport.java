package octopus.export;

/**
 * What a MOS object offers for export.
 */
public interface MosObjectSupport {

    /**
     * The value of an "obj.*" field, such as "obj.objSlug" or "obj.col7"; null for an unknown
     * name.
     */
    Object getFieldValue(String fieldName);
}
