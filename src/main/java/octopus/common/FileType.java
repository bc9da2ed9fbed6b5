package octopus.common;

/**
 * The type of a file that a FileInfo describes. Enum constants are Serializable, so a FileInfo
 * with its type can be sent whole.
 */
public enum FileType {
}
