package octopus.common;

import java.util.Locale;

/**
 * How a timecode is written: FULL gives every part, SMART rounds to whole seconds and leaves out
 * zero hours.
 */
public enum TimeCodeFormat {
    FULL,
    SMART;

    /** The format itself, or the default SMART for null. */
    public static TimeCodeFormat get(TimeCodeFormat fmt) {
        return fmt == null ? SMART : fmt;
    }

    /** The format of the given name, in any case; null when the name is null or unknown. */
    public static TimeCodeFormat parseFormat(String name) {
        if (name == null) {
            return null;
        }
        try {
            // Trimmed and upper-cased, so " smart " reads as SMART; Locale.ENGLISH keeps the
            // i-to-I mapping fixed under a Turkish default locale.
            return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
