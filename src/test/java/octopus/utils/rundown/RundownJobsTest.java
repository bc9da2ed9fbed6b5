/*
 * Exercises the rundown timing code under PAL timing (25 frames a second, 40 ms a frame).
 * RundownInfo.load turns show or template props into a show type and a set of changes.
 * RundownUtils.recalcRundown walks a list of SlugProps: it writes hit times, back times, sums and
 * segment totals into each slug, and the show totals into the RundownInfo. Times come from T0
 * through at() and slugs from slug(). Config comes from MapConfigStore, so a test switches a
 * setting by putting its name into that map.
 */
package octopus.utils.rundown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octopus.common.ShowOnAirType;
import octopus.common.ShowType;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Option;
import octopus.utils.Props;
import octopus.utils.Struct;
import octopus.utils.TimingStandard;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RundownJobsTest {

    /** Config values by name, falling back to the defaults. */
    static class MapConfigStore implements ConfigStore {
        /**
         * Keyed by the ConfigVar name alone; get and set both ignore level and user, so one put
         * applies at every level.
         */
        final Map<String, String> values = new HashMap<>();

        @Override
        public String get(ConfigVar var, ConfigVar.Level level, Long userId, boolean inherit) {
            // A value put into the map wins; otherwise the global default map answers, honouring
            // inherit.
            String value = values.get(var.getName());
            return value != null ? value : Config.getDefaultMap().get(var, inherit);
        }

        @Override
        public void set(ConfigVar var, String val, ConfigVar.Level level, Long userId) {
            // Level and userId are dropped, so a later get at any level sees this value.
            values.put(var.getName(), val);
        }

        @Override
        public Boolean getLockedOverride(ConfigVar var) {
            // No variable gets a locked override here.
            return null;
        }

        @Override
        public void setLockedOverride(ConfigVar var, Boolean locked) {
        }

        @Override
        public void clearUserLevel(ConfigVar var) {
        }

        @Override
        public List<Option<String>> loadOptions(ConfigSet var) {
            // No option lists are offered for any ConfigSet.
            return null;
        }
    }

    static final long T0 = 1577905200000L; // 2020-01-01 19:00:00 UTC

    @BeforeAll
    static void setUp() {
        // The struct, the PAL timing standard and the config defaults are global, so they are set
        // once before any test; every frame count below assumes 25 frames a second (250 frames =
        // 10 s).
        Global.setStruct(new Struct());
        Global.setTS(TimingStandard.getTS("PAL"));
        Config.init();
    }

    static Date at(int seconds) {
        // Multiplying by 1000L makes the arithmetic long; at(20) is T0 + 20000 ms.
        return new Date(T0 + seconds * 1000L);
    }

    static Props show(boolean scheduled) {
        // A show starting at T0 with a plan of 7500 frames (300 s at 25 fps) and no duration of
        // its own; that plan is what puts backEndTime at at(300).
        Props p = DynProps.createFromValues(RundownInfo.SHOW_ID, 1L, RundownInfo.SHOW_NAME, "Evening", RundownInfo.SHOW_START,
                at(0), RundownInfo.SHOW_ESTIMATED, 7500, RundownInfo.SHOW_DURATION, 0, RundownInfo.SHOW_ON_AIR_TYPE,
                ShowOnAirType.ON_AIR, RundownInfo.SHOW_NAME_IS_MANUAL, true, RundownInfo.CHANNEL_NAME, "CH1",
                RundownInfo.SHOW_READY_TO_AIR, true, RundownInfo.SHOW_CONNECTED, false, RundownInfo.SHOW_LOCKED, false,
                RundownInfo.SHOW_ARCHIVED, false);
        // Only a scheduled show gets SHOW_SCHEDULED; leaving it out is what turns TIMED into NAMED
        // in loadsRundownInfo.
        if (scheduled) {
            p.set(RundownInfo.SHOW_SCHEDULED, at(0));
        }
        return p;
    }

    static SlugProps slug(String type, Integer planDur, Integer totalDur, Object... extra) {
        // planDur and totalDur may be null, as for SEGMENT and OFFAIR slugs, whose durations the
        // recalculation fills in.
        Props p = DynProps.createFromValues(StoryProps.STORY_TYPE, type, StoryProps.STORY_ESTIMATED, planDur,
                StoryProps.STORY_DURATION, totalDur);
        // extra holds key/value pairs; every key must be a String, and an odd count indexes past
        // the end.
        for (int i = 0; i < extra.length; i += 2) {
            p.set((String) extra[i], extra[i + 1]);
        }
        return new SlugProps(p);
    }

    static Object get(SlugProps slug, String key) {
        // Reads the raw prop, so a value the recalculation never wrote comes back as null.
        return slug.props.get(key);
    }

    @Test
    public void loadsRundownInfo() {
        RundownInfo info = new RundownInfo();
        // The first load compares against an empty info, so every Changed value is reported.
        Set<RundownInfo.Changed> changed = info.load(show(true));
        assertEquals(EnumSet.allOf(RundownInfo.Changed.class), changed);
        assertTrue(info.valid);
        assertEquals(ShowType.TIMED, info.showType);
        assertEquals(ShowOnAirType.ON_AIR, info.onAirType);
        assertTrue(info.isScheduled);

        // Only the scheduled time differs from the first load, so exactly SCHEDULED and SHOW_TYPE
        // change.
        changed = info.load(show(false));
        assertEquals(EnumSet.of(RundownInfo.Changed.SCHEDULED, RundownInfo.Changed.SHOW_TYPE), changed);
        assertEquals(ShowType.NAMED, info.showType);
        // A show's title joins the channel name and the show name.
        assertEquals("CH1 - Evening", info.getTitle());

        // Template keys make a TEMPLATE, which takes the template name as its title and uses no
        // retimes.
        Props template = DynProps.createFromValues(RundownInfo.TEMPLATE_ID, 9L, RundownInfo.TEMPLATE_NAME, "Tmpl",
                RundownInfo.TEMPLATE_ESTIMATED, 100, RundownInfo.TEMPLATE_DURATION, 0);
        info.load(template);
        assertEquals(ShowType.TEMPLATE, info.showType);
        assertFalse(info.usesRetimes);
        assertEquals("Tmpl", info.getTitle());

        // Props with none of the known keys make the info invalid, reported as a VALID change.
        assertTrue(info.load(DynProps.createFromValues("x", 1)).contains(RundownInfo.Changed.VALID));
        assertFalse(info.valid);
    }

    @Test
    public void recalculatesShowWithSegmentsRetimeAndOffAir() {
        RundownInfo info = new RundownInfo();
        info.load(show(true));
        // Trace at 25 fps: a runs 300 frames (12 s), so b would start at 12 s, but its retime puts
        // it at 20 s. b's 500 frames (20 s) end at 40 s, and c's 125 frames (5 s) reach off air at
        // 45 s. The skipped slug and the slug after OFFAIR get no hit time.
        SlugProps a = slug("STORY", 250, 300);
        SlugProps s1 = slug("SEGMENT", null, null);
        SlugProps b = slug("STORY", 500, 500, SlugProps.SLUG_RETIME, at(20));
        SlugProps skipped = slug("STORY", 250, 1000, SlugProps.SLUG_SKIP, true);
        SlugProps s2 = slug("SEGMENT", null, null);
        SlugProps c = slug("JINGLE", 125, 125);
        SlugProps off = slug("OFFAIR", null, null);
        SlugProps after = slug("STORY", 250, 250);
        List<SlugProps> slugs = new ArrayList<>(List.of(a, s1, b, skipped, s2, c, off, after));
        // An empty map, so every setting has its default value.
        MapConfigStore config = new MapConfigStore();
        RundownUtils.recalcRundown(info, slugs, config);

        // hit times: the retime of b moves everything after it; the SEGMENT shows b's retime
        // while remembering its calculated start
        assertEquals(at(0), a.getHitTimeDate());
        assertEquals(at(20), b.getHitTimeDate());
        // b's hit time is a ManualStart that equals the 20 s retime and keeps the 12 s that the
        // slugs before it add up to.
        ManualStart bStart = (ManualStart) b.getHitTimeDate();
        assertEquals(at(12), bStart.getCalculated());
        assertEquals(at(20), bStart.getManual());
        // The segment's ManualStart equals b's retime but keeps the same 12 s as its calculated
        // start.
        ManualStart s1Start = (ManualStart) s1.getHitTimeDate();
        assertEquals(at(20), s1Start);
        assertEquals(at(12), s1Start.getCalculated());
        assertEquals(at(40), s2.getHitTimeDate());
        assertEquals(at(40), c.getHitTimeDate());
        assertEquals(at(45), off.getHitTimeDate());
        assertNull(skipped.getHitTimeDate());
        assertNull(after.getHitTimeDate());

        // sums; skipped and after-off-air slugs add nothing but still show their duration
        assertEquals(925, get(c, SlugProps.SLUG_CUME_DURATION));
        assertEquals(875, get(c, SlugProps.SLUG_CUME_ESTIMATED));
        assertNull(get(skipped, SlugProps.SLUG_CUME_DURATION));
        assertEquals(1000, get(skipped, SlugProps.SLUG_PLAYABLE_DURATION));
        assertEquals(250, get(after, SlugProps.SLUG_PLAYABLE_DURATION));
        // each segment gets the totals of its own slugs
        assertEquals(500, get(s1, SlugProps.SLUG_SEGMENT_DURATION));
        assertEquals(500, get(s1, SlugProps.SLUG_SEGMENT_ESTIMATED));
        assertEquals(125, get(s2, SlugProps.SLUG_SEGMENT_DURATION));
        assertEquals(125, s2.getPlayableDurationFrames());

        // the show: 20 s to the retime plus the 625 frames after it; the off-air slug holds it
        assertEquals(6, info.offAirIndex);
        assertEquals(at(0), info.hitTime);
        assertEquals(1125, info.duration);
        assertTrue(info.durationIsValid);
        assertEquals(1125, off.getPlayableDurationFrames());
        assertEquals(875, info.sumStoryPlanDur);
        assertEquals(925, info.sumSlugDur);
        // durationDifference and planEndDifference are both 1125 − 7500 = −6375 frames.
        assertEquals(1125 - 7500, info.durationDifference);
        // endTime is at(0) + 1125 frames = 45 s; backEndTime is the start plus the 7500-frame plan
        // = 300 s.
        assertEquals(at(45), info.endTime);
        assertEquals(at(300), info.backEndTime);
        // backHitTime 263 = 300 s − 925 frames (37 s), the same as a's back time.
        assertEquals(at(263), info.backHitTime);
        assertEquals(-6375, info.planEndDifference);
        assertEquals(at(20), info.retimeNewest);
        assertEquals(2, info.retimeNewestIndex);

        // back times count down to the planned end
        assertEquals(at(263), get(a, SlugProps.SLUG_BACK_TIME));
        assertEquals(at(275), get(b, SlugProps.SLUG_BACK_TIME));
        assertEquals(at(295), get(c, SlugProps.SLUG_BACK_TIME));
        assertEquals(at(300), get(off, SlugProps.SLUG_BACK_TIME));
        assertNull(get(skipped, SlugProps.SLUG_BACK_TIME));
        assertNull(get(after, SlugProps.SLUG_BACK_TIME));

        // the newest retime is on air; the slugs above it have aired
        assertEquals(Boolean.TRUE, get(b, SlugProps.SLUG_IS_LATEST_RETIME));
        assertEquals(Boolean.FALSE, get(c, SlugProps.SLUG_IS_LATEST_RETIME));
        // Only a and the segment s1 lie above b, the slug with the newest retime at index 2.
        assertEquals(List.of(true, true, false, false, false, false, false, false),
                slugs.stream().map(s -> get(s, SlugProps.SLUG_ABOVE_ONAIR)).collect(java.util.stream.Collectors.toList()));

        // the computed durations that SEGMENT and OFFAIR slugs now show are not counted again
        RundownUtils.recalcRundown(info, slugs, config);
        assertEquals(1125, info.duration);
        assertEquals(925, get(c, SlugProps.SLUG_CUME_DURATION));
        assertEquals(500, get(s1, SlugProps.SLUG_SEGMENT_DURATION));
    }

    @Test
    public void segmentRetimesAndSettings() {
        RundownInfo info = new RundownInfo();
        info.load(show(true));
        // a later retime inside a segment: the segment spans from its first to its last retime
        // plus what follows; the off-air retime ends the show
        SlugProps s1 = slug("SEGMENT", null, null);
        // Trace: a starts at its 10 s retime and b at its 30 s retime; b's 250 frames end at 40 s,
        // where the TEXT slug starts; off is retimed to 60 s.
        SlugProps a = slug("STORY", 250, 250, SlugProps.SLUG_RETIME, at(10));
        SlugProps b = slug("STORY", 250, 250, SlugProps.SLUG_RETIME, at(30));
        SlugProps end = slug("SEGMENT_END", null, null);
        SlugProps text = slug("TEXT", 999, 999);
        SlugProps off = slug("OFFAIR", null, null, SlugProps.SLUG_RETIME, at(60));
        List<SlugProps> slugs = List.of(s1, a, b, end, text, off);
        MapConfigStore config = new MapConfigStore();
        RundownUtils.recalcRundown(info, slugs, config);
        // 750 = the 20 s between the two retimes (500 frames) + b's 250 frames.
        assertEquals(20 * 25 + 250, get(s1, SlugProps.SLUG_SEGMENT_DURATION));
        assertEquals(at(10), info.hitTime);
        assertEquals(at(60), info.endTime);
        assertEquals(at(60), off.getHitTimeDate());
        assertEquals(at(40), text.getHitTimeDate());
        // Without retimes only a and b count, 250 + 250; the TEXT slug's 999 is not in this sum.
        assertEquals(500, info.durationIgnoringRetimes);
        assertEquals(1250, info.duration); // from 0:10 to the off-air retime at 1:00
        assertEquals(Boolean.TRUE, get(off, SlugProps.SLUG_IS_LATEST_RETIME));
        assertEquals(Boolean.TRUE, get(b, SlugProps.SLUG_ABOVE_ONAIR));

        // plan durations only, and skipped slugs without durations
        config.values.put(Config.Core.Rundown.slugDurationIsAlwaysPlanDur.getName(), "1");
        config.values.put(Config.Core.Rundown.showDurationsOfSkippedSlugs.getName(), "0");
        info.load(show(true));
        SlugProps p = slug("STORY", 100, 400);
        SlugProps q = slug("INSERT", 50, null, SlugProps.SLUG_SKIP, true);
        RundownUtils.recalcRundown(info, List.of(p, q), config);
        // duration follows p's plan of 100 while sumSlugDur still adds its total of 400; q adds
        // nothing to either.
        assertEquals(100, info.duration);
        assertEquals(400, info.sumSlugDur);
        assertNull(get(q, SlugProps.SLUG_PLAYABLE_DURATION));
        assertNull(info.retimeNewest);
    }

    @Test
    public void formatsAndConverts() {
        // At 40 ms a frame, 7 frames is 280 ms, and 119 ms is 2 whole frames with the fraction
        // dropped.
        assertEquals(280, RundownUtils.frames2ms(7));
        assertEquals(2, RundownUtils.ms2frames(119));
        assertEquals("-- --", RundownUtils.showDur(null));
        // 1525 frames = 61 s, shown as hours:minutes:seconds:frames.
        assertEquals("00:01:01:00", RundownUtils.showDur(1525));
        assertEquals("+01:01", RundownUtils.showDiff(1525));
        // −38 frames is −1.52 s and shows as −00:02.
        assertEquals("-00:02", RundownUtils.showDiff(-38));
        assertEquals("00:00", RundownUtils.showSmartDiff(10));
        // With the last flag false, the blank form is shown even for a real value.
        assertEquals("+01:00:00", RundownUtils.showTime(3600000L, true, true, true));
        assertEquals("-- --", RundownUtils.showTime(3600000L, true, true, false));
        assertEquals("-00:02", RundownUtils.showTime(-1500L, true, true, true));
        assertEquals("-- --", RundownUtils.showTime(null, true, true, true));
        // 3 frames add 3 × 40 = 120 ms.
        assertEquals(new Date(T0 + 120), RundownUtils.getTimePlusFrames(new Date(T0), 3));
    }

    @Test
    public void slugTypeColoursComeFromConfig() {
        MapConfigStore config = new MapConfigStore();
        // STORY has no default background, while JINGLE has one.
        assertNull(SlugType.STORY.getBackground(config));
        assertEquals(new Color(-3342388, true), SlugType.JINGLE.getBackground(config));
        // A value put for breakSlugForeground replaces the default foreground of BREAK.
        config.values.put(Config.Core.Rundown.breakSlugForeground.getName(), "#ff00ff00");
        assertEquals(new Color(0, 255, 0), SlugType.BREAK.getForeground(config));
        assertEquals("SEGMENT", SlugType.SEGMENT.getId());
    }
}
