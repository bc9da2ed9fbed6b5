/*
 * Formats Dates as strings in a chosen Locale and parses typed time values. Every formatting call
 * builds a new SimpleDateFormat from the locale's date patterns. customizeFormat rewrites those
 * patterns to four-digit years and drops zone and weekday fields. The int codes are the DateFormat
 * styles plus the SMART and DATETIME constants; the smart variants pick a date pattern by how far
 * the date is from now. The locale and the day-month pattern derived from it are the only mutable
 * state, and setLocale and initFormats keep them in step. Static helpers parse h:m:s text, test
 * for today and measure a difference as a Unit scaled to a readable size.
 */
package octopus.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateConverter {

    // custom date format
    public final static int SMART_DATETIME = 1000;
    /**
     * Codes from 1000 up lie outside the DateFormat style values 0 to 3, so fDateTime can tell
     * them apart from plain styles.
     */
    public final static int SMART_DATETIME_HM = 1001;
    public final static int SMART_DATETIME_HM_SS = 1002;
    public final static int SMART_DATE = 1003;
    public final static int DATETIME_FULL = 1004;
    public final static int DATETIME_MEDIUM = 1005;
    public final static int DATETIME_SHORT = 1006;
    /**
     * Time format only, without any timezone
     */
    public final static int TIME_HMS = 2;

    // list of possible separators in extracted fields from String value
    // to assure parsing will be successfull
    public static final String INPUT_FIELD_SEPARATORS = ".,:;/\\-";
    /**
     * Defaults to the JVM default locale; change it only through setLocale so that monthDayFormat
     * is rebuilt with it.
     */
    private Locale locale = Locale.getDefault();
    /**
     * ZZZ renders the numeric zone offset, such as +0100; fTime appends it for DateFormat.FULL.
     */
    private final String timeZoneFormat = "ZZZ";
    /**
     * Day-month pattern the smart formats use for dates in the current year; initFormats sets it
     * from the locale.
     */
    private String monthDayFormat;
    /**
     * Fixed day-month patterns, looked up first by full locale, then by language alone;
     * Locale.ENGLISH carries only the language, so an unlisted English locale such as en_AU falls
     * back to dd/MM.
     */
    private static final Map<Locale, String> dayMonthFormats = new HashMap();
    static {
        dayMonthFormats.put(Locale.ENGLISH, "dd/MM"); // English is British
        dayMonthFormats.put(new Locale("en", "GB"), "dd/MM");
        dayMonthFormats.put(new Locale("en", "US"), "MM/dd");
        dayMonthFormats.put(new Locale("cs"), "dd.MM."); // keep . there in Czech
    }

    public DateConverter() {
        // Derives the day-month pattern for the default locale.
        initFormats();
    }


    public DateConverter(Locale loc) {
        // this() has already built the default locale's pattern; setLocale replaces it only when
        // loc is non-null and differs, so a null loc keeps the default locale.
        this();
        setLocale(loc);
        initFormats();
    }

    // Common Date Formats: -----------------------------------------------------
    public SimpleDateFormat getLongTimeFormat() {
        // Time patterns use the default locale, not the converter's. Each getter returns a new
        // instance, so callers never share one SimpleDateFormat.
        return new SimpleDateFormat("HH:mm:ss");
    }
    public SimpleDateFormat getShortTimeFormat() {
        return new SimpleDateFormat("HH:mm");
    }
    public SimpleDateFormat getLongDateFormat() {
        // Date styles come from the locale's DateFormat and pass through customizeFormat, e.g. a
        // pattern M/d/yy becomes M/d/yyyy.
        return customizeFormat(DateFormat.getDateInstance(DateFormat.LONG, locale));
    }
    public SimpleDateFormat getMediumDateFormat() {
        return customizeFormat(DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
    }
    public SimpleDateFormat getShortDateFormat() {
        return customizeFormat(DateFormat.getDateInstance(DateFormat.SHORT, locale));
    }

    // formatting ---------------------------------------------------------------
    public String fDate(Date date) {
        // Defaults to the SHORT date style.
        return fDate(date, DateFormat.SHORT);
    }

    public String fDate(Date date, int format) {
        String retVal;
        // Any style other than LONG and SHORT, FULL included, takes the MEDIUM branch, because the
        // default label sits above it.
        switch (format) {
            case DateFormat.LONG:
                retVal = getLongDateFormat().format(date);
                break;
            default:
            case DateFormat.MEDIUM:
                retVal = getMediumDateFormat().format(date);
                break;
            case DateFormat.SHORT:
                retVal = getShortDateFormat().format(date);
                break;
        }
        return retVal;
    }

    public String fTime(Date date) {
        // Defaults to LONG, which gives HH:mm:ss just as MEDIUM does.
        return fTime(date, DateFormat.LONG);
    }

    public String fTime(Date date, int format) {
        String retVal;
        // FULL gives e.g. 14:05:09 +0100 and SHORT gives 14:05; every other value, including
        // TIME_HMS and the SMART codes, gives 14:05:09.
        switch (format) {
            case DateFormat.FULL:
                retVal = getLongTimeFormat().format(date) + " " + getTimeZoneFormat().format(date);
                break;
            case DateFormat.SHORT:
                retVal = getShortTimeFormat().format(date);
                break;
            default: // DateFormat.MEDIUM, DEFAULT, LONG
                retVal = getLongTimeFormat().format(date);
                break;
        }
        return retVal;
    }

    public String fDateTime(Date date, int dateFormat) {
        // Passes one style to both halves, e.g. SHORT gives the short date plus 14:05; a SMART
        // code reaches the default branches and yields the medium date plus HH:mm:ss.
        return fDate(date, dateFormat) + " " + fTime(date, dateFormat);
    }

    public String fDateTime(Date date, int dateFormat, int timeFormat) {
        String retVal;

        // Cases match dateFormat only; timeFormat is read only in the default branch.
        switch (dateFormat) {

            // no date :
            case TIME_HMS:
                // TIME_HMS has the same value as DateFormat.MEDIUM (2), so a MEDIUM date style
                // lands here and yields only the time, e.g. 14:05:09.
                retVal = fTime(date, TIME_HMS);
                break;
            case SMART_DATETIME: // shows according to interval distance
                retVal = getSmartDateFormat(date).format(date);
                // The smart pattern is empty for today's dates, and then the separator is skipped:
                // today gives 14:05:09, and another day of this year gives the day-month part, a
                // space, then the time.
                retVal += (retVal.isEmpty()) ? "" : " ";
                retVal += fTime(date, TIME_HMS);
                break;
            case SMART_DATETIME_HM: // shows according to interval distance
                retVal = getSmartDateFormat(date).format(date);
                retVal += (retVal.isEmpty()) ? "" : " ";
                // DateFormat.SHORT gives hours and minutes only.
                retVal += fTime(date, DateFormat.SHORT);
                break;
            case SMART_DATETIME_HM_SS: // shows according to interval distance
                retVal = getSmartDateFormat(date).format(date);
                retVal += (retVal.isEmpty()) ? "" : " ";
                // Seconds appear only when they are non-zero.
                retVal += optionalSecondsFormat(date);
                break;
            case SMART_DATE: // shows according to interval distance
                // Date only, which is an empty string for a date that falls today.
                retVal = getSmartDateFormat(date).format(date);
                break;
            case DATETIME_MEDIUM:
                retVal = fDate(date, DateFormat.MEDIUM) + " " + fTime(date, DateFormat.MEDIUM);
                break;
            case DATETIME_FULL:
                retVal = fDate(date, DateFormat.LONG) + " " + fTime(date, DateFormat.LONG);
                break;
            case DATETIME_SHORT:
                retVal = fDate(date, DateFormat.SHORT) + " " + fTime(date, DateFormat.SHORT);
                break;
            default:
                // Plain DateFormat styles, with date and time formatted independently.
                retVal = fDate(date, dateFormat) + " " + fTime(date, timeFormat);
                break;
        }
        return retVal;
    }

    public String fmt(Date date) {
        // Smart date plus HH:mm:ss, e.g. just 14:05:09 for a moment today.
        return fDateTime(date, SMART_DATETIME, SMART_DATETIME);
    }

    public String fmt(Date date, int format) {
        // The same code serves date and time, so a plain style such as SHORT gives the short date
        // plus 14:05.
        return fDateTime(date, format, format);
    }

    public String fmt(Date date, String format) {

        String dateFormat  = format;
        // Placeholders become the locale's customized patterns, e.g. with a short pattern
        // d.M.yyyy, "{SHORT} HH:mm" becomes "d.M.yyyy HH:mm"; other text passes through as
        // SimpleDateFormat pattern syntax.
        dateFormat = dateFormat.replaceAll("\\{LONG\\}", getLongDateFormat().toPattern());
        dateFormat = dateFormat.replaceAll("\\{MEDIUM\\}", getMediumDateFormat().toPattern());
        dateFormat = dateFormat.replaceAll("\\{SHORT\\}", getShortDateFormat().toPattern());
        // {SMART} depends on the date itself and becomes empty for today, leaving any literal text
        // around it.
        dateFormat =
                dateFormat.replaceAll("\\{SMART\\}", ((SimpleDateFormat)getSmartDateFormat(date)).toPattern());

        // The assembled pattern is applied with the default locale, not the converter's; an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(dateFormat).format(date);
    }

    // shortcuts
    /**
     * a shortcut for fDate()
     */
    public String formatDate(Date date, int format) {
        return fDate(date, format);
    }

    /**
     * a shortcut for fTime()
     */
    public String formatTime(Date date, int format) {
        return fTime(date, format);
    }

    /**
     * a shortcut for fDateTime()
     */
    public String formatDateTime(Date date, int format) {
        // Goes to the two-argument fDateTime, which applies the same style to date and time.
        return fDateTime(date, format);
    }

    /**
     * a shortcut for fDateTime()
     */
    public String formatDateTime(Date date, int dateFormat, int timeFormat) {
        return fDateTime(date, dateFormat, timeFormat);
    }

    /**
     * a shortcut for fmt()
     */
    public String format(Date date) {
        return fmt(date);
    }

    /**
     * a shortcut for fmt()
     */
    public String format(Date date, int format) {
        return fmt(date, format);
    }

    /**
     * a shortcut for fmt()
     */
    public String format(Date date, String format) {
        return fmt(date, format);
    }

    /**
     * Returns format for date depending on given date.
     *
     * @param date for example today
     * @return for example dd.MM.yy
     */
    private DateFormat getSmartDateFormat(Date date) {

        // Year fields are compared in the default time zone.
        Calendar now = Calendar.getInstance();
        Calendar given = Calendar.getInstance();
        given.setTime(date);

        DateFormat retVal;
        // An empty pattern formats any date as an empty string, which callers use to detect today.
        retVal = new SimpleDateFormat("");

        // Today gives no date, the current year gives the day-month pattern such as dd/MM, and any
        // other year, past or future, gives the short date with a four-digit year.
        if (!isToday(date)) {
            if (now.get(Calendar.YEAR) == given.get(Calendar.YEAR)) {
                retVal = getMonthDayFormat();
            } else {
                retVal = getShortDateFormat();
            }
        }
        return retVal;
    }

    /**
     * True if input date is today, now.
     *
     * @param date
     * @return if today
     */
    public static boolean isToday(Date date) {
        // Compares day, month and year in the default time zone, so any instant between the two
        // local midnights counts, whether past or future.
        Calendar now = Calendar.getInstance();
        Calendar given = Calendar.getInstance();
        given.setTime(date);

        return (now.get(Calendar.DAY_OF_MONTH) == given.get(Calendar.DAY_OF_MONTH)
                && now.get(Calendar.MONTH) == given.get(Calendar.MONTH)
                && now.get(Calendar.YEAR) == given.get(Calendar.YEAR));
    }

    /**
     * Accepts strings as followed: 50, 10.50, 11,20; 12:00, 23:59, 0:30,1:30,
     * 12:13:00 (h:mm)
     *
     * @param value to be parsed
     * @return Date with given timecode or null if the value is empty
     */
    public static Date parseTime(String value) throws InvalidFormatException{

        // parts holds up to three fields, with parts[0] the last field in the text.
        int[] parts = new int[3];
        int h, m, s;

        // Zero fields means null or blank input, which yields null rather than an exception.
        int len = parseParts(parts, value);
        if (len == 0)
            return null;

        // parts are stored right to left, so the leftmost field is always hours: one field is
        // hours, two are hours and minutes, three add seconds; e.g. "9.30" gives parts {30, 9},
        // h=9, m=30.
        h = parts[len - 1];
        m = (len > 1) ? parts[len - 2] : 0;
        s = (len > 2) ? parts[len - 3] : 0;

        // Ranges are checked after splitting, so "24:00" fails on hours and "1299" fails on
        // minutes (99).
        if (h > 23 || h < 0)
            throw new InvalidFormatException("Invalid hours part in a value '" + value + "'");
        if (m > 59 || m < 0)
            throw new InvalidFormatException("Invalid minutes part in a value '" + value + "'");
        if (s > 59 || s < 0)
            throw new InvalidFormatException("Invalid seconds part in a value '" + value + "'");

        // The result is a time of day on the epoch date. Starting from minus the default zone's
        // offset at the epoch makes the Date read 00:00 local time, and then the h:m:s
        // milliseconds are added; e.g. 12:30 adds 45000000 ms.
        Calendar c = Calendar.getInstance();
        c.clear();
        // timezone offset
        c.setTimeInMillis(-TimeZone.getDefault().getOffset(0));
        // add hours
        c.add(Calendar.MILLISECOND, h * 3600000 + m * 60000 + s * 1000);
        return c.getTime();
    }

    /**
     * @param parts
     * @param val
     * @return number of parts indeed (0 for a null or empty value)
     */
    public static int parseParts(int[] parts, String val) throws InvalidFormatException{

        // Null or blank input returns 0 before any slot is written, leaving parts untouched.
        if (val == null)
            return 0;
        val = val.trim();
        if (val.isEmpty())
            return 0;

        // unification
        val  = val.replaceAll("[.,:;/\\-]", ":");
        int i, j, c;
        int curr = 0;
        // part counts the filled slots, curr builds the current field and digits counts how many
        // of its digits have been read.
        int part = 0, pos, digits = 0;

        // h:m:s
        String[] pa = val.split(":");
        // Four fields are read whole, last field first, and their count is returned, when parts has
        // four slots; otherwise, as for any other count, the digit scan rejects too many fields.
        if (pa.length == 4 && parts.length >= 4) {
            for (i = pa.length - 1, j = 0; i >= 0; i--) {
                try {
                    parts[j++] = (pa[i].length() > 0) ? Integer.parseInt(pa[i]) : 0;
                } catch (NumberFormatException e) {
                    throw new InvalidFormatException("Invalid character in timecode: " + pa[i]);
                }
            }
            return pa.length;
        }
        // Scans right to left so that parts[0] receives the last field. Two digits close a field
        // on their own while any slot but the last is free, so "1230" splits into 30 and 12 just
        // like "12:30".
        for (pos = val.length() - 1; pos >= 0; pos--) {
            c = val.charAt(pos);
            // Starting a new field while the last slot is in use means too many fields, e.g.
            // "1:2:3:4" with a three-slot array.
            if (c == ':' || (digits == 2 && part < parts.length - 1)) {
                if (part == parts.length - 1)
                    throw new InvalidFormatException("Value '"+val+"' contains too many fields");
                parts[part++] = curr;
                curr = 0;
                digits = 0;
                // A colon only ends a field; a digit that forced the split is still added below as
                // the first digit of the next field.
                if (c == ':')
                    continue;
            }

            // Only ASCII digits may remain; pos is an index into the unified string, not the
            // caller's text.
            if (c < 48 || c > 57)
                throw new InvalidFormatException("Invalid character in '"+val+"' at position "+pos);
            // Reading backwards, the first digit is the units and the second the tens; e.g. "05"
            // reads 5, then adds 0*10.
            curr += (c - 48) * ((digits++ == 1) ? 10 : 1);
        }
        // Stores the leftmost field; for ":30" it is empty, so hours become 0 and minutes 30.
        parts[part++] = curr;
        return part;
    }

    /**
     * Thrown by parseParts and parseTime for bad characters, too many fields or out-of-range
     * values; because its constructor is private, only code inside DateConverter can create it.
     */
    public static class InvalidFormatException extends Exception {
        private InvalidFormatException(String message) {
            super(message);
        }
    }

    /**
     * A duration paired with a calendar unit and a rounded count for display; ordering, equality
     * and hashing use the milliseconds alone.
     */
    public static class Unit implements Comparable<Unit> {
        /**
         * Zero milliseconds, giving the MILLISECOND unit and value 0.
         */
        public final static Unit ZERO = new Unit(0);
        /**
         * One minute, 60000 ms.
         */
        public final static Unit NEW_AGE = new Unit(Calendar.MINUTE, 1); // just a time constant for value greater than 0

        private int unit;
        private int value;
        /**
         * Signed milliseconds, kept as given; unit selection uses the absolute value.
         */
        private long ms;

        public Unit(long ms) {
            this.ms = ms;
            boolean sign = ms < 0;
            if (sign)
                ms = -ms;

            // Bands end at one and a half units, except the day, week and month bands, which end
            // at 6, 30 and 360 days.
            if (ms < 1500) { // 1.5 s
                unit = Calendar.MILLISECOND;
            } else if (ms < 90000) { // 1.5 min
                unit = Calendar.SECOND;
            } else if (ms < 5400000) { // 1.5 hr
                unit = Calendar.MINUTE;
            } else if (ms < 129600000) { // 1.5 day
                unit = Calendar.HOUR;
            } else if (ms < 518400000) { // 6 days
                unit = Calendar.DAY_OF_MONTH;
            } else if (ms < 2592000000l) { // 30 days
                unit = Calendar.WEEK_OF_YEAR;
            } else if (ms < 31104000000l) { // 360 days
                unit = Calendar.MONTH;
            } else
                unit = Calendar.YEAR;

            // Rounds the absolute ms to the chosen unit, e.g. 100000 ms falls in the minute band
            // and gives round(1.67)=2, while -100000 ms gives -2.
            value = Math.round((float)ms / getMs(unit));
            if (sign)
                value = -value;
        }

        public Unit(int unit, int value) {
            this.unit = unit;
            this.value = value;
            // A unit getMs does not know maps to 0 ms, so such a Unit equals ZERO.
            ms = getMs(unit, value);
        }

        public int getUnit() {
            return unit;
        }

        public int getValue() {
            return value;
        }

        /**
         * Milliseconds per unit; several day fields share one length, as do both week fields, and
         * month and year use averages of 30.4375 and 365.25 days.
         */
        public static long getMs(int u) {
            switch (u) {
                case Calendar.MILLISECOND:
                    return 1;
                case Calendar.SECOND:
                    return 1000;
                case Calendar.MINUTE:
                    return 60000;
                case Calendar.HOUR:
                case Calendar.HOUR_OF_DAY:
                    return 3600000;
                case Calendar.DAY_OF_MONTH:
                case Calendar.DAY_OF_WEEK:
                case Calendar.DAY_OF_WEEK_IN_MONTH:
                case Calendar.DAY_OF_YEAR:
                    return 86400000;
                case Calendar.WEEK_OF_MONTH:
                case Calendar.WEEK_OF_YEAR:
                    return 604800000;
                case Calendar.MONTH:
                    return 2629800000l; // avg.
                case Calendar.YEAR:
                    return 31557600000l; // avg.
                default:
                    return 0;
            }
        }

        public long getMs() {
            return ms;
        }

        public static long getMs(int u, int value) {
            // Zero returns early; for any other value, a unit unknown to getMs still gives 0.
            if (value == 0)
                return 0;
            return getMs(u) * value;
        }

        @Override
        public int compareTo(Unit o) {
            // Unit and value are ignored here, so Unit(SECOND, 60) and Unit(MINUTE, 1) compare
            // equal.
            return Long.valueOf(this.ms).compareTo(o.ms);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof Unit))
                return false;

            Unit o = (Unit)obj;
            // Agrees with compareTo: equal milliseconds mean equal, whatever the unit.
            return this.ms == o.ms;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // Folds all 64 bits of ms into the hash, so units that are equal by equals hash alike.
            hash = 53 * hash + (int) (this.ms ^ (this.ms >>> 32));
            return hash;
        }
    }

    /**
     * Computes difference in the best proportional scale
     * @return scale, where rounded value gives maybe the best view entity count
     */
    public static Unit diff(Date start, Date stop) {
        // A null bound yields null rather than a Unit.
        if (start == null || stop == null)
            return null;

        // Positive when stop is after start; e.g. 29 days apart falls in the week band and gives
        // value 4.
        return new Unit(stop.getTime() - start.getTime());
    }

    //--------------------------------------------------------------------------

    public Locale getLocale() {
        return locale;
    }

    public final void setLocale(Locale locale) {
        // Null or an equal locale changes nothing; otherwise the day-month pattern is rebuilt.
        // Being final, it cannot be overridden, so the constructor's call always runs this code.
        if (locale != null && !locale.equals(this.locale)) {
            this.locale = locale;
            initFormats();
        }
    }

    private void initFormats() {
        // A full-locale entry wins over a language-only entry, which wins over a pattern derived
        // from the locale's short date; e.g. a short pattern yyyy-MM-dd loses its y's to give
        // -MM-dd, then its leading hyphen, leaving MM-dd.
        Locale langLocale = new Locale(locale.getLanguage());
        if (dayMonthFormats.containsKey(locale)) {
            monthDayFormat = dayMonthFormats.get(locale);
        } else if (dayMonthFormats.containsKey(langLocale)) {
            monthDayFormat = dayMonthFormats.get(langLocale);
        } else {
            // Strip the year and any leading or trailing characters other than M, d and .(period)
            monthDayFormat = getShortDateFormat().toPattern()
                    .replaceAll("y", "")
                    .replaceAll("[^Md\\.]+$", "")
                    .replaceAll("^[^Md\\.]+", "")
                    .trim();
        }
    }

    public DateFormat getTimeZoneFormat() {
        return new SimpleDateFormat(timeZoneFormat, locale);
    }

    /** @return eg. dd.MM or MM/dd */
    public DateFormat getMonthDayFormat() {
        // Pattern comes from initFormats, e.g. dd/MM for en_GB or dd.MM. for Czech.
        return new SimpleDateFormat(monthDayFormat, locale);
    }

    private SimpleDateFormat customizeFormat(DateFormat dFormat) {
        // The DateFormat must be a SimpleDateFormat; otherwise the cast throws ClassCastException.
        String pattern = ((SimpleDateFormat)dFormat).toPattern();
        // Each run of y becomes yyyy unless yyyy is already present, e.g. d.M.yy becomes d.M.yyyy.
        if (pattern.contains("y") && !pattern.contains("yyyy"))
            pattern = pattern.replaceAll("[y]+", "yyyy");
        // replace timezone pattern
        if (pattern.contains("z") || pattern.contains("Z")) {
            // Zone and weekday letters are removed and the ends trimmed, so separators that stood
            // next to them can remain inside the pattern.
            pattern = pattern.replaceAll("[z]+", "");
            pattern = pattern.replaceAll("[Z]+", "");
        }
        if (pattern.contains("E"))
            pattern = pattern.replaceAll("[E]+", "");
        // Built with the converter's locale, so month names follow it.
        return new SimpleDateFormat(pattern.trim(), locale);
    }

    /**
     * Format used for date input.
     */
    public DateFormat getInputDateFormat() {
        // The same customized short pattern that SHORT output uses.
        return getShortDateFormat();
    }

    /**
     * Shows seconds just if not equals zero.
     */
    private String optionalSecondsFormat(Date date) {
        // Reads seconds in the default time zone; 14:05:00 gives 14:05 and 14:05:09 gives
        // 14:05:09.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return (cal.get(Calendar.SECOND) == 0) ? getShortTimeFormat().format(date) : getLongTimeFormat().format(date);
    }
}
