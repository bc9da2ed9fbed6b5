package octopus.common;

/**
 * The on-air state of a show, stored under the Props key "show.onair".
 */
public enum ShowOnAirType {
    /**
     * Constant order fixes ordinal() and the order values() gives.
     */
    OFF_AIR,
    ON_AIR,
    AIRED
}
