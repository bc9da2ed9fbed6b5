package octopus.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The format settings of a field, each stored in the field's format Props under its property name.
 * An enum setting is stored as the constant's name.
 */
public class ASFieldFormat {

    /**
     * Stored by constant name, so renaming a constant leaves values stored under the old name
     * unreadable.
     */
    public enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT;

        public static HorizontalAlign getDefault() {
            return LEFT;
        }

        /**
         * The key in the format Props; changing it leaves settings stored under the old key
         * behind.
         */
        public static String getPropertyName() {
            return "horizontalAlign";
        }
    }

    public enum TextOverflow {
        CLIP,
        ELLIPSIS,
        WRAP;

        public static TextOverflow getDefault() {
            return ELLIPSIS;
        }

        public static String getPropertyName() {
            return "textOverflow";
        }
    }

    /**
     * The same names as TimeCodeFormat, so the stored text reads as either type.
     */
    public enum TimecodeFormat {
        /**
         * Renaming either constant breaks reading the stored text as a TimeCodeFormat.
         */
        FULL,
        SMART;

        /** The same default as TimeCodeFormat.get(null). */
        public static TimecodeFormat getDefault() {
            return SMART;
        }

        public static String getPropertyName() {
            return "timecodeFormat";
        }
    }

    public enum TimecodeMode {
        ABSOLUTE,
        RELATIVE;

        public static TimecodeMode getDefault() {
            return ABSOLUTE;
        }

        public static String getPropertyName() {
            return "timecodeMode";
        }
    }

    public enum TimestampMode {
        DATE,
        DATETIME,
        TIME,
        SMART,
        SMART_HM,
        TIME_HM;

        public static TimestampMode getDefault() {
            return SMART;
        }

        public static String getPropertyName() {
            return "timestampMode";
        }
    }

    public enum UserFormat {
        USERNAME,
        SHORTNAME,
        LONGNAME,
        COMBINED;

        public static UserFormat getDefault() {
            return LONGNAME;
        }

        public static String getPropertyName() {
            return "userFormat";
        }
    }

    /**
     * The rounding step of a time, stored as an int; 0 means no rounding.
     */
    public static class TimeRounding {

        /**
         * Zero, the no-rounding value.
         */
        public static int getDefault() {
            return 0;
        }

        public static String getPropertyName() {
            return "timeRounding";
        }
    }

    /**
     * What a story content field shows: the form of each MOS and CG device, the rule groups, and
     * which parts of the elements appear.
     */
    public static class StoryContentFormat {

        public Map<Long, Long> mosDeviceFormIds = new HashMap<>();
        public Map<Long, Long> cgDeviceFormIds = new HashMap<>();
        /**
         * A TreeSet keeps the group names sorted and without duplicates.
         */
        public Set<String> ruleGroupNames = new TreeSet<>();
        /**
         * A new format shows CG, element names and cue words, and hides tapes.
         */
        public boolean showCG = true;
        public boolean showTapes = false;
        public boolean showElemName = true;
        public boolean showCueWords = true;

        public StoryContentFormat() {
        }
    }
}
