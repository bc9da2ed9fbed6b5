/*
 * Checks that FieldFormatHelper reads display settings from a Props bag, falling back to each
 * enum's default, and that a StoryContentFormat written to Props reads back unchanged. Before each
 * test a new Struct is put into Global, and afterwards Global is reset, so no test sees settings
 * left by another.
 */
package octopus.utils.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import octopus.common.ASFieldFormat.HorizontalAlign;
import octopus.common.ASFieldFormat.StoryContentFormat;
import octopus.common.ASFieldFormat.TextOverflow;
import octopus.common.ASFieldFormat.TimecodeFormat;
import octopus.common.ASFieldFormat.TimecodeMode;
import octopus.common.ASFieldFormat.TimestampMode;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.Struct;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FieldFormatJobsTest {

    @BeforeEach
    public void setUp() {
        // Replacing the Struct here and resetting Global in tearDown gives every test the same
        // empty starting state.
        Global.setStruct(new Struct());
    }

    @AfterEach
    public void tearDown() {
        Global.reset();
    }

    @Test
    public void settingsAreReadFromPropsWithTheirDefaults() {
        // Keys come from each enum's getPropertyName. Values are given as constant names in text,
        // except TextOverflow, which is passed as the constant itself. Both forms must read back
        // as the enum.
        Props set = DynProps.createFromValues(
                HorizontalAlign.getPropertyName(), "RIGHT",
                TextOverflow.getPropertyName(), TextOverflow.WRAP,
                TimecodeFormat.getPropertyName(), "FULL",
                TimecodeMode.getPropertyName(), "RELATIVE",
                TimestampMode.getPropertyName(), "TIME_HM",
                "timeRounding", "15");
        assertEquals(HorizontalAlign.RIGHT, FieldFormatHelper.getHAlign(set));
        assertEquals(TextOverflow.WRAP, FieldFormatHelper.getTextOverflow(set));
        assertEquals(TimecodeFormat.FULL, FieldFormatHelper.getTimecodeFormat(set));
        assertEquals(TimecodeMode.RELATIVE, FieldFormatHelper.getTimecodeMode(set));
        assertEquals(TimestampMode.TIME_HM, FieldFormatHelper.getTimestampMode(set));
        // timeRounding is read as an int, so the text "15" becomes 15.
        assertEquals(15, FieldFormatHelper.getTimeRounding(set));

        // absent, unknown or unreadable values, and null props, give the defaults
        Props bad = DynProps.createFromValues("horizontalAlign", "middle", "timecodeFormat", "full", "timeRounding", "x");
        // Three inputs are tried: an empty bag, the bag above and null. Lowercase "middle" and
        // "full" do not match, and "x" is not a number, so each getter falls back to its default
        // and time rounding falls back to 0.
        for (Props p : new Props[]{new DynProps(), bad, null}) {
            assertEquals(HorizontalAlign.getDefault(), FieldFormatHelper.getHAlign(p));
            assertEquals(TextOverflow.getDefault(), FieldFormatHelper.getTextOverflow(p));
            assertEquals(TimecodeFormat.getDefault(), FieldFormatHelper.getTimecodeFormat(p));
            assertEquals(TimecodeMode.getDefault(), FieldFormatHelper.getTimecodeMode(p));
            assertEquals(TimestampMode.getDefault(), FieldFormatHelper.getTimestampMode(p));
            assertEquals(0, FieldFormatHelper.getTimeRounding(p));
        }
    }

    @Test
    public void storyContentFormatRoundTripsThroughProps() {
        StoryContentFormat format = new StoryContentFormat();
        format.mosDeviceFormIds.put(1L, 10L);
        format.cgDeviceFormIds.put(2L, 20L);
        format.ruleGroupNames.add("news");
        // These flags are set to the opposite of the defaults checked at the end (CG, element
        // names and cue words shown, tapes hidden), so a flag lost on the way through Props fails
        // its assertion.
        format.showCG = false;
        format.showTapes = true;
        format.showElemName = false;
        format.showCueWords = false;

        // Writing the format out and reading it back checks both directions at once: maps, the
        // rule group set and all four flags.
        Props props = FieldFormatHelper.getStoryContentFormatProps(format);
        StoryContentFormat read = FieldFormatHelper.getStoryContentFormat(props);
        assertEquals(Map.of(1L, 10L), read.mosDeviceFormIds);
        assertEquals(Map.of(2L, 20L), read.cgDeviceFormIds);
        // Set equality compares contents only, so the TreeSet just gives an expected value of the
        // same kind.
        assertEquals(new TreeSet<>(java.util.Set.of("news")), read.ruleGroupNames);
        assertFalse(read.showCG);
        assertTrue(read.showTapes);
        assertFalse(read.showElemName);
        assertFalse(read.showCueWords);

        // empty props and null props give empty collections, tapes hidden and the rest shown
        for (StoryContentFormat d : new StoryContentFormat[]{
                FieldFormatHelper.getStoryContentFormat(new DynProps()), FieldFormatHelper.getStoryContentFormat(null)}) {
            // Map equality ignores the map class, so an empty TreeMap matches any empty map.
            assertEquals(new TreeMap<Long, Long>(), d.mosDeviceFormIds);
            assertTrue(d.cgDeviceFormIds.isEmpty() && d.ruleGroupNames.isEmpty());
            assertTrue(d.showCG && !d.showTapes && d.showElemName && d.showCueWords);
        }
    }
}
