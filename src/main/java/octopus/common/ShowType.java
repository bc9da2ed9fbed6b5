package octopus.common;

/**
 * The kind of a rundown: TIMED has a start and a scheduled date, NAMED has only a name, TEMPLATE
 * is a show template.
 */
public enum ShowType {
    /**
     * Only TIMED carries a start time and a scheduled date.
     */
    TIMED,
    NAMED,
    TEMPLATE
}
