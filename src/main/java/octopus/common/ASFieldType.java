package octopus.common;

/**
 * The kinds of value a field holds; the plain kinds are formatted by their value's class.
 */
public enum ASFieldType {
    /**
     * Constant order fixes ordinal() and the order values() gives.
     */
    TEXT,
    NUMBER,
    BOOLEAN,
    LIST,
    DATE,
    DICTIONARY,
    USER,
    DURATION,
    TIMECODE,
    TIMESTAMP,
    ASSIGNMENT_SCHEDULE_INTERVAL,
    RIGHT_GROUP
}
