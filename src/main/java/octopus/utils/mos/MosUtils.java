package octopus.utils.mos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import octopus.utils.Props;
import octopus.utils.Utils;
import octopus.utils.logger2.Logger;

/**
 * Parses values as MOS devices write them. Blank text gives null; text that cannot be parsed gives
 * null and is logged.
 */
public class MosUtils {

    /** yyyy-MM-ddTHH:mm:ss, then an optional fraction after "." or ",", then an optional Z or +-hh[:]mm. */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:[.,](\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * Parses a MOS timestamp. Without a zone it is local time; with "Z" or an offset it is
     * converted from that zone.
     */
    public static Date parseMOSTimestamp(Props dev, String text, Logger log) {
        text = Utils.blankToNull(text);
        if (text == null) {
            return null;
        }
        // The match runs on the trimmed text, but the log lines show the text as given.
        Matcher m = TIMESTAMP.matcher(text.trim());
        if (!m.matches()) {
            log.warning("Invalid MOS timestamp: " + text);
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        // Non-lenient parsing rejects fields the regex lets through, such as month 13 or day 30 of
        // February. That case ends up in the ParseException branch.
        format.setLenient(false);
        String zone = m.group(3);
        if (zone != null) {
            // "+02:00" becomes "GMT+02:00" and "+0200" becomes "GMT+0200". TimeZone accepts both
            // forms.
            format.setTimeZone(TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + zone));
        }
        try {
            long millis = format.parse(m.group(1)).getTime();
            if (m.group(2) != null) {
                // "5" gives 0.5 s = 500 ms, and "123456" gives 123.456 ms, rounded to 123. Digits
                // past the third only affect rounding.
                millis += Math.round(Double.parseDouble("0." + m.group(2)) * 1000);
            }
            return new Date(millis);
        } catch (ParseException e) {
            log.warning("Invalid MOS timestamp: " + text, e);
            return null;
        }
    }

    /** Parses a whole number; a number with a fraction is rounded. */
    public static Integer parseMOSInteger(Props dev, String text, Logger log) {
        Double num = parseMOSNumber(dev, text, log);
        // "2,5" gives 2.5, which rounds to 3.
        return num == null ? null : (int) Math.round(num);
    }

    /** Parses a number, with "." or "," as the decimal separator. */
    public static Double parseMOSNumber(Props dev, String text, Logger log) {
        text = Utils.blankToNull(text);
        if (text == null) {
            return null;
        }
        try {
            // "1,5" parses as 1.5. Double.valueOf also accepts forms such as "1e3" and "NaN".
            return Double.valueOf(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            log.warning("Invalid MOS number: " + text);
            return null;
        }
    }
}
