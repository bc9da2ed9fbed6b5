package octopus.common;

/**
 * The kinds of entity that a link or a rich text <entity type="..."> points at.
 */
public enum EntityType {
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    STORY,
    ASSIGNMENT,
    CONTACT,
    USER,
    WIRE,
    URL,
    WIRE_GUID,
    MEDIA_GUID,
    UPLOADED_FILE
}
