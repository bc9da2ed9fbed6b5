package octopus.export;

/**
 * What a MOS object offers for export.
 */
public interface MosObjectSupport {
}
