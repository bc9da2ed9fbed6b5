package octopus.common;

/**
 * What a file that a FileInfo describes is kept for. Enum constants are Serializable, so a
 * FileInfo with its purpose can be sent whole.
 */
public enum FilePurpose {
}
