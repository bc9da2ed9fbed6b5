/*
 * Checks how ASFieldInfoProvider turns field values into display text for each ASFieldType. It
 * covers how the three modes change text and timestamp output, and how user and date formats are
 * chosen from an enum constant, a format Props or nothing. Fixed user and translation lookups, a
 * UK DateConverter and one fixed date make the expected strings exact. The Global struct and PAL
 * timing standard are set before each test and reset after it; the frame counts in the duration
 * and timecode cases are read at 25 fps.
 */
package octopus.utils.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import octopus.common.ASFieldFormat;
import octopus.common.ASFieldType;
import octopus.common.I18NTextProvider;
import octopus.utils.ASFieldInfoProvider;
import octopus.utils.ASFieldInfoProvider.Mode;
import octopus.utils.DateConverter;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Option;
import octopus.utils.Props;
import octopus.utils.Struct;
import octopus.utils.TimingStandard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FieldInfoJobsTest {

    /**
     * User 1 has all three names, user 2 only a long name and user 3 only a user name. Any other
     * id has none, which exercises the COMBINED fallbacks.
     */
    static final ASFieldInfoProvider.UserInfoProvider USERS = new ASFieldInfoProvider.UserInfoProvider() {
        public String getShortName(long id) { return id == 1 ? "JD" : null; }
        public String getLongName(long id) { return id == 1 ? "John Doe" : id == 2 ? "Ann Lee" : null; }
        public String getUserName(long id) { return id == 1 ? "jdoe" : id == 3 ? "bot" : null; }
    };

    /**
     * Translates only the keys yes and no, so booleans show ano and ne; any other key is returned
     * unchanged.
     */
    static final I18NTextProvider I18N = key -> "yes".equals(key) ? "ano" : "no".equals(key) ? "ne" : key;

    final DateConverter dc = new DateConverter(Locale.UK);
    final Date date;

    /**
     * clear() zeroes the milliseconds and any leftover fields. The date is built in the default
     * time zone, so the formatted times read 04:05:06 wherever the test runs.
     */
    public FieldInfoJobsTest() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2001, Calendar.FEBRUARY, 3, 4, 5, 6);
        date = c.getTime();
    }

    @BeforeEach
    public void setUp() {
        Global.setStruct(new Struct());
        Global.setTS(TimingStandard.getTS("PAL"));
    }

    @AfterEach
    public void tearDown() {
        // Resets the static struct and timing standard so they do not carry over into other tests.
        Global.reset();
    }

    ASFieldInfoProvider provider(Mode mode) {
        return new ASFieldInfoProvider(USERS, I18N, dc, mode);
    }

    /**
     * Format properties from name/value pairs; a value may be a string name or an enum constant.
     */
    static Props fmt(Object... values) {
        return DynProps.createFromValues(values);
    }

    @Test
    public void getFieldInfoFormatsEachType() {
        ASFieldInfoProvider p = new ASFieldInfoProvider(USERS, I18N, dc);
        assertEquals("Red", p.getFieldInfo(ASFieldType.DICTIONARY, null, new Option<>(3L, "Red")));
        assertEquals("John Doe", p.getFieldInfo(ASFieldType.USER, null, 1L));
        // The Option is formatted by its id, user 1, so its label x does not appear.
        assertEquals("jdoe", p.getFieldInfo(ASFieldType.USER, fmt("userFormat", "USERNAME"), new Option<>(1L, "x")));
        // 1638 frames at 25 fps: the default SMART rounds 13 frames up
        assertEquals("1:06", p.getFieldInfo(ASFieldType.DURATION, null, 1638));
        // 1638 frames at 25 fps are 65 seconds and 13 frames, so FULL gives 00:01:05:13.
        assertEquals("00:01:05:13", p.getFieldInfo(ASFieldType.TIMECODE, fmt("timecodeFormat", "FULL"), 1638));
        assertEquals("04:05", p.getFieldInfo(ASFieldType.TIMESTAMP, fmt("timestampMode", "TIME_HM"), date));
        assertEquals("ano", p.getFieldInfo(ASFieldType.BOOLEAN, null, true));
        assertEquals("<b>a&amp;b</b>", p.getFieldInfo(ASFieldType.TEXT, null, "<content><text bold=\"true\">a&amp;b</text></content>"));
        // A list is formatted item by item and joined with a comma and space. Under COMBINED, user
        // 2 has only a long name and user 3 only a user name.
        assertEquals("Ann Lee, bot", p.getFieldInfo(ASFieldType.USER, fmt("userFormat", "COMBINED"), Arrays.asList(2L, 3L)));
    }

    @Test
    public void getFieldInfoBranchesByTypeAndValue() {
        ASFieldInfoProvider p = provider(Mode.PRINT);
        assertNull(p.getFieldInfo(ASFieldType.TEXT, null, null));
        assertNull(p.getFieldInfo(ASFieldType.RIGHT_GROUP, null, "x"));
        assertEquals("plain", p.getFieldInfo(ASFieldType.DICTIONARY, null, "plain"));
        // a value of an unexpected class gives an empty string
        assertEquals("", p.getFieldInfo(ASFieldType.DICTIONARY, null, 5L));
        assertEquals("", p.getFieldInfo(ASFieldType.USER, null, "1"));
        assertEquals("", p.getFieldInfo(ASFieldType.DURATION, null, 5L));
        assertEquals("", p.getFieldInfo(ASFieldType.TIMECODE, null, "5"));
        assertEquals("", p.getFieldInfo(ASFieldType.TIMESTAMP, null, "x"));
        assertEquals("ne", p.getFieldInfo(ASFieldType.BOOLEAN, null, false));
        // Number lists join with a comma and space, and an empty list gives an empty string. A
        // Long under DATE is printed as its plain number.
        assertEquals("42, 1.5", p.getFieldInfo(ASFieldType.NUMBER, null, Arrays.asList(42, 1.5)));
        assertEquals("", p.getFieldInfo(ASFieldType.LIST, null, Arrays.asList()));
        assertEquals("7", p.getFieldInfo(ASFieldType.DATE, null, 7L));
        // the timecode format is read in any case; an unknown name falls back to SMART
        assertEquals("-00:01:05:13", p.getFieldInfo(ASFieldType.TIMECODE, fmt("timecodeFormat", "full"), -1638));
        // 1630 frames are 65 seconds and 5 frames, so the SMART fallback rounds down to 1:05. A
        // FULL enum constant, not only a string name, gives all four parts.
        assertEquals("1:05", p.getFieldInfo(ASFieldType.DURATION, fmt("timecodeFormat", "BAD"), 1630));
        assertEquals("00:01:05:05", p.getFieldInfo(ASFieldType.DURATION,
                fmt("timecodeFormat", ASFieldFormat.TimecodeFormat.FULL), 1630));
    }

    @Test
    public void getFieldInfoDependsOnMode() {
        String rt = "<content><text italic=\"true\">a\nb</text></content>";
        // CLIENT and PRINT render italic rich text as HTML with the line break as <br/>, while
        // EXTERNAL gives plain text. Plain text is escaped in CLIENT and left as it is in
        // EXTERNAL.
        assertEquals("<i>a<br/>b</i>", provider(Mode.CLIENT).getFieldInfo(ASFieldType.TEXT, null, rt));
        assertEquals("<i>a<br/>b</i>", provider(Mode.PRINT).getFieldInfo(ASFieldType.TEXT, null, rt));
        assertEquals("a\nb", provider(Mode.EXTERNAL).getFieldInfo(ASFieldType.TEXT, null, rt));
        assertEquals("x &lt; y", provider(Mode.CLIENT).getFieldInfo(ASFieldType.TEXT, null, "x < y"));
        assertEquals("x < y", provider(Mode.EXTERNAL).getFieldInfo(ASFieldType.TEXT, null, "x < y"));

        // SMART and SMART_HM are smart only in CLIENT; the default mode is SMART
        assertEquals("03/02/2001 04:05:06", provider(Mode.CLIENT).getFieldInfo(ASFieldType.TIMESTAMP, null, date));
        // An assignment schedule interval is formatted like a timestamp, and PRINT's default
        // spells out the month name.
        assertEquals("3 Feb 2001 04:05:06", provider(Mode.PRINT).getFieldInfo(ASFieldType.ASSIGNMENT_SCHEDULE_INTERVAL, null, date));
        assertEquals("03/02/2001 04:05",
                provider(Mode.CLIENT).getFieldInfo(ASFieldType.TIMESTAMP, fmt("timestampMode", "SMART_HM"), date));
        assertEquals("03/02/2001 04:05",
                provider(Mode.EXTERNAL).getFieldInfo(ASFieldType.TIMESTAMP, fmt("timestampMode", "SMART_HM"), date));
    }

    @Test
    public void getUsernameAndFormatDateFollowTheirFormats() {
        ASFieldInfoProvider p = provider(Mode.CLIENT);
        // getUsername takes either an enum constant or format Props. COMBINED adds the user name
        // in parentheses when both names exist; otherwise it falls back to whichever name is
        // present, or null.
        assertEquals("JD", p.getUsername(1, ASFieldFormat.UserFormat.SHORTNAME));
        assertEquals("John Doe", p.getUsername(1, ASFieldFormat.UserFormat.LONGNAME));
        assertEquals("jdoe", p.getUsername(1, fmt("userFormat", "USERNAME")));
        assertEquals("John Doe (jdoe)", p.getUsername(1, ASFieldFormat.UserFormat.COMBINED));
        assertEquals("Ann Lee", p.getUsername(2, ASFieldFormat.UserFormat.COMBINED));
        assertEquals("bot", p.getUsername(3, ASFieldFormat.UserFormat.COMBINED));
        assertNull(p.getUsername(4, ASFieldFormat.UserFormat.COMBINED));
        // an unknown name gives the default LONGNAME
        assertEquals("John Doe", p.getUsername(1, fmt("userFormat", "nick")));

        assertEquals("3 Feb 2001", p.formatDate(date, dc, ASFieldFormat.TimestampMode.DATE));
        assertEquals("3 Feb 2001 04:05:06", p.formatDate(date, dc, fmt("timestampMode", "DATETIME")));
        assertEquals("04:05:06", p.formatDate(date, dc, ASFieldFormat.TimestampMode.TIME));
        assertEquals("04:05", p.formatDate(date, dc, ASFieldFormat.TimestampMode.TIME_HM));
        // Null format Props give the default mode, the same numeric date and time as CLIENT's
        // default timestamp.
        assertEquals("03/02/2001 04:05:06", p.formatDate(date, dc, (Props) null));
    }
}
