/*
 * Tests timecodes of the PAL, NTSC and NTSCD timing standards: parsing and formatting frame
 * counts, drop-frame numbering, padding to the full form, smart short forms, and durations, which
 * outside PAL are written in milliseconds. It also covers DateConverter formatting and time
 * parsing, and the day buckets of DateInterval. The three standards are looked up once by name and
 * shared by every test.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;

import octopus.common.TimeCodeFormat;

class TimeJobsTest {

    private static final TimingStandard PAL = TimingStandard.getTS("PAL");
    private static final TimingStandard NTSC = TimingStandard.getTS("NTSC");
    private static final TimingStandard NTSCD = TimingStandard.getTS("NTSCD");

    @Test
    void timecodesParseAndFormatPerStandard() throws Exception {
        // One hour at 25 frames per second: 3600 * 25 = 90000.
        assertEquals(90000, PAL.getFrames("01:00:00:00"));
        assertEquals("01:00:00:00", PAL.getTC(90000));
        // Drop-frame numbering skips frames 00 and 01 at minute 1, so 00:01:00:02 is frame 60 * 30
        // = 1800, written back with semicolons.
        assertEquals(1800, NTSCD.getFrames("00:01:00:02"));
        assertEquals("00;01;00;02", NTSCD.getTC(1800));
        // Ten minutes are 18000 nominal frames. Minutes 1 to 9 each drop two, so the count is
        // 18000 - 18 = 17982.
        assertEquals(17982, NTSCD.getFrames("00:10:00:00"));
        assertEquals("00;10;00;00", NTSCD.getTC(17982));
        assertFalse(NTSCD.isValidTC("00:01:00;00"));
        // Without frames the lowest valid frame is taken.
        assertEquals(1800, NTSCD.getFrames("0:01:00"));
        // A negative count is written as a sign before the timecode of its absolute value: 25
        // frames are one second.
        assertEquals("-00:00:01:00", PAL.getTC(-25));

        // Each field is padded to two digits.
        assertEquals("01:02:03:04", PAL.polishTC("1:2:3:4"));
        // 1 second 13 frames is 1.52 s at PAL, which the smart m:ss form rounds up to 0:02.
        assertEquals("0:02", PAL.polishSmartTC("00:00:01:13"));
        // 59:59 and 20 frames is 59:59.8, which rounds up to a full hour, so the smart form gains
        // an hour field.
        assertEquals("1:00:00", PAL.getSmartTC(PAL.getFrames("00:59:59:20")));
        // Frame 30 exceeds PAL's 25 frames per second; the exception carries a suggested text,
        // here the input unchanged.
        TimingStandard.InvalidFormatException e = assertThrows(TimingStandard.InvalidFormatException.class,
                () -> PAL.polishTC("00:00:00:30"));
        assertEquals("00:00:00:30", e.getSuggested());
        // A field holding a non-digit cannot be parsed.
        assertThrows(TimingStandard.InvalidFormatException.class, () -> PAL.getFrames("00:00:x0:00"));
    }

    @Test
    void durationsUseMillisecondsOutsidePal() throws Exception {
        // PAL durations stay in frames: 25 frames are one second.
        assertEquals("00:00:01:00", PAL.getDurationTC(25));
        // NTSC runs at 30000/1001 frames per second, so 30 frames last 30 * 1001 / 30000 = 1.001
        // s.
        assertEquals("00:00:01.001", NTSC.getDurationTC(30));
        // 1.000 s is 29.97 frames, which reads back as 29.
        assertEquals(29, NTSC.getDurationFrames("00:00:01.000"));
        // what getDurationTC writes reads back as the same count
        for (int n : new int[] { 30, 1800 }) {
            assertEquals(n, NTSC.getDurationFrames(NTSC.getDurationTC(n)));
            assertEquals(n, NTSCD.getDurationFrames(NTSCD.getDurationTC(n)));
        }

        // 31 frames are 1034 ms: the smart forms round by milliseconds, as polishing does.
        assertEquals("0:01", NTSC.polishDurationTC("00:00:01.034", TimeCodeFormat.SMART));
        // 31 frames are about 1034 ms and round down to 0:01. 46 frames are 46 * 1001 / 30 = about
        // 1535 ms and round up to 0:02.
        assertEquals("0:01", NTSC.getDurationTC(31, TimeCodeFormat.SMART));
        assertEquals("0:02", NTSC.getDurationTC(46, TimeCodeFormat.SMART));
        assertEquals("0:01", NTSC.getSmartDurationTC(31));
        // The diff form puts a '+' before a positive value.
        assertEquals("+0:01", NTSC.getSmartDiffTC(31));
        // 36 and 37 frames, that is 1 s 11 frames and 1 s 12 frames, fall on either side of the
        // point where a PAL smart duration rounds up.
        assertEquals("0:01", PAL.getSmartDurationTC(36));
        assertEquals("0:02", PAL.getSmartDurationTC(37));
        assertEquals("-00:00:01:00", PAL.getDiffTC(-25));
    }

    @Test
    void palDurationsRoundTripInFrames() throws Exception {
        // The counts cover less than a second, two seconds and a frame count above one hour: 90061
        // is 1:00:02 and 11 frames.
        for (int n : new int[] { 24, 55, 90061 }) {
            assertEquals(n, PAL.getDurationFrames(PAL.getDurationTC(n)));
        }
    }

    @Test
    void timingStandardMainRuns() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TimingStandard.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints six durations, one per line, compared in order.
        assertEquals(Arrays.asList("00:01:00.000", "00:01:00.000", "00:01:00:00", "00:00:50.050", "00:00:50.050", "00:01:00:00"),
                Arrays.asList(buf.toString().trim().split("\\R")));
    }

    /**
     * Wraps the date in a default-zone Calendar so the tests can read its fields.
     */
    private static Calendar time(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    @Test
    void dateConverterFormatsParsesAndConverts() throws Exception {
        Date date = new GregorianCalendar(2020, Calendar.JANUARY, 2, 13, 5, 7).getTime();
        DateConverter us = new DateConverter(Locale.US);
        // As the US outputs show, "{MEDIUM}" and "{SHORT}" become the locale's medium and short
        // date styles, while the rest of the pattern is a plain date pattern.
        assertEquals("Jan 2, 2020 13:05", us.fmt(date, "{MEDIUM} HH:mm"));
        assertEquals("1/2/2020", us.fmt(date, "{SHORT}"));
        assertEquals("02.01.2020 13:05:07", new DateConverter(Locale.GERMANY).fmt(date, DateConverter.DATETIME_MEDIUM));
        // Smart formats leave out today's date and the current year.
        Date now = new Date();
        // For a date of today the smart format prints only the time; the 2020 date keeps its full
        // date.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(now), us.fmt(now));
        assertEquals("1/2/2020 13:05:07", us.fmt(date));

        // Four digits with no separator read as 12:30. Only the time is set, so the date stays in
        // 1970.
        Calendar t = time(DateConverter.parseTime("1230"));
        assertEquals(Arrays.asList(1970, 12, 30, 0), Arrays.asList(t.get(Calendar.YEAR), t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND)));
        // '.' and ',' are accepted as separators.
        t = time(DateConverter.parseTime("23.59,58"));
        assertEquals(Arrays.asList(23, 59, 58), Arrays.asList(t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND)));
        assertEquals(7, time(DateConverter.parseTime("7")).get(Calendar.HOUR_OF_DAY));
        // Blank input gives null rather than an exception.
        assertNull(DateConverter.parseTime("  "));
        // Hour 25, minute 61, four or five fields, and a trailing letter are each rejected.
        for (String bad : new String[] { "25:00", "12:61", "1:2:3:4", "12a", "1:2:3:4:5" }) {
            assertThrows(DateConverter.InvalidFormatException.class, () -> DateConverter.parseTime(bad), bad);
        }

        // 100000 ms is 1 min 40 s, which the Unit holds as 2 minutes, the nearest whole count of
        // the largest fitting unit.
        DateConverter.Unit unit = new DateConverter.Unit(100000);
        assertEquals(Calendar.MINUTE, unit.getUnit());
        assertEquals(2, unit.getValue());
        // The sign follows the order of the arguments: from 100 s to 0 is -2 minutes.
        assertEquals(-2, DateConverter.diff(new Date(100000), new Date(0)).getValue());
        // Equality compares the span, not the unit: one minute equals sixty seconds.
        assertEquals(new DateConverter.Unit(Calendar.MINUTE, 1), new DateConverter.Unit(Calendar.SECOND, 60));
    }

    @Test
    void dateIntervalPlacesDatesInDayBuckets() {
        // The reference is 15:00 on March 10; every bucket spans whole calendar days around it.
        Date today = new GregorianCalendar(2024, Calendar.MARCH, 10, 15, 0).getTime();
        Date yesterday = new GregorianCalendar(2024, Calendar.MARCH, 9, 0, 0).getTime();
        // Midnight on the 9th is YESTERDAY, 23:59 on the 8th is BEFORE, 23:59 on the 10th is still
        // TODAY, midnight on the 11th is TOMORROW and midnight on the 12th is AFTER.
        assertEquals(DateInterval.YESTERDAY, DateInterval.getInterval(yesterday, today));
        assertEquals(DateInterval.BEFORE, DateInterval.getInterval(new GregorianCalendar(2024, Calendar.MARCH, 8, 23, 59).getTime(), today));
        assertEquals(DateInterval.TODAY, DateInterval.getInterval(new GregorianCalendar(2024, Calendar.MARCH, 10, 23, 59).getTime(), today));
        assertEquals(DateInterval.TOMORROW, DateInterval.getInterval(new GregorianCalendar(2024, Calendar.MARCH, 11, 0, 0).getTime(), today));
        assertEquals(DateInterval.AFTER, DateInterval.getInterval(new GregorianCalendar(2024, Calendar.MARCH, 12, 0, 0).getTime(), today));
        // A range from midnight yesterday to 08:00 tomorrow touches three buckets.
        assertEquals(EnumSet.of(DateInterval.YESTERDAY, DateInterval.TODAY, DateInterval.TOMORROW),
                DateInterval.getIntervals(yesterday, new GregorianCalendar(2024, Calendar.MARCH, 11, 8, 0).getTime(), today));
        assertEquals("dateInterval.TODAY", DateInterval.TODAY.getLongNameKey());
    }
}
