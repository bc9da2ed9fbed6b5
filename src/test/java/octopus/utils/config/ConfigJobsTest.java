/*
 * Tests the configuration registry and the typed variables built on it. MapStore is an in-memory
 * ConfigStore that keeps per-user maps over an admin map over the shared default map. Each test
 * reads and writes variables through such a store to check inheritance, the stored text form of
 * each type, locks, colour defaults and combo options. The last test checks that Global.configure
 * takes the timing standard and scripting engine from the store. Config.init runs once, before all
 * tests, so every test sees the same registered variables.
 */
package octopus.utils.config;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import octopus.utils.Global;
import octopus.utils.Option;
import octopus.utils.config.ConfigVar.Level;
import octopus.utils.config.types.ConfigColor;
import octopus.utils.config.types.ConfigCombo;
import octopus.utils.config.types.ConfigList;

class ConfigJobsTest {

    /** The caller's store: per-user values over admin values over the defaults. */
    static class MapStore implements ConfigStore {
        /**
         * Built over the default map, so an admin read with inheritance falls back to the default
         * when no admin value is set.
         */
        final ConfigMap admin = new ConfigMap(Config.getDefaultMap());
        final Map<Long, ConfigMap> users = new HashMap<>();
        /**
         * Keyed by variable name; a missing key gives null, which the lock test treats as no
         * override, so the lock from the variable's declaration applies.
         */
        final Map<String, Boolean> locks = new HashMap<>();

        /**
         * Picks the map for a level; any level other than DEFAULT and ADMIN is treated as a user
         * level.
         */
        ConfigMap map(Level level, Long userId) {
            switch (level) {
                // Returns the shared default map itself, so a write at DEFAULT level would change
                // the defaults every test reads.
                case DEFAULT: return Config.getDefaultMap();
                case ADMIN: return admin;
                // A null user id becomes 0, so calls without a user share one map. User maps are
                // created lazily over the admin object, so later admin writes still show through
                // them, as the read of user 7 after the admin write to false shows.
                default: return users.computeIfAbsent(userId == null ? 0L : userId, id -> new ConfigMap(admin));
            }
        }

        @Override
        public String get(ConfigVar var, Level level, Long userId, boolean inherit) {
            return map(level, userId).get(var, inherit);
        }

        @Override
        public void set(ConfigVar var, String val, Level level, Long userId) {
            map(level, userId).set(var, val);
        }

        @Override
        public Boolean getLockedOverride(ConfigVar var) {
            return locks.get(var.getName());
        }

        @Override
        public void setLockedOverride(ConfigVar var, Boolean locked) {
            locks.put(var.getName(), locked);
        }

        @Override
        public void clearUserLevel(ConfigVar var) {
            // Drops every user's map, not only the given variable's value; the next read rebuilds
            // an empty user map over admin.
            users.clear();
        }

        @Override
        public List<Option<String>> loadOptions(ConfigSet var) {
            return null;
        }
    }

    @BeforeAll
    static void init() {
        // The registry is static, so init is skipped when another test class in the same JVM
        // already filled it.
        if (Config.getVars().isEmpty()) {
            Config.init();
        }
    }

    /**
     * Walks the class and its nested classes recursively and counts public static fields. It
     * checks that each field holds the very instance registered under its field name. For example,
     * three fields plus a nested class with two gives 5.
     */
    private static int countFields(Class<?> folder) throws Exception {
        int cnt = 0;
        for (Field f : folder.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers())) {
                assertSame(f.get(null), Config.getVar(f.getName()), f.getName());
                cnt++;
            }
        }
        for (Class<?> sub : folder.getDeclaredClasses()) {
            cnt += countFields(sub);
        }
        return cnt;
    }

    @Test
    void initRegistersEveryVariableWithItsLockAndDefault() throws Exception {
        int cnt = 0;
        for (Class<?> root : Arrays.asList(Config.User.class, Config.System.class, Config.Other.class, Config.Core.class, Config.Exchange.class)) {
            cnt += countFields(root);
        }
        // Equal counts mean the registry holds exactly the variables reachable from these five
        // roots.
        assertEquals(cnt, Config.getVars().size());
        assertTrue(cnt > 300);

        MapStore store = new MapStore();
        assertFalse(Config.User.Assignment.defaultAllDayAssignment.isLocked(store));
        assertTrue(Config.User.Assignment.repeatAssignmentItemsLimit.isLocked(store));
        assertTrue(Config.System.timingStandard.isLocked(store));
        assertFalse(Config.System.Messaging.chatEnabled.isLocked(store));
        assertTrue(Config.System.Messaging.SMS.sentSMSMaxDays.isLocked(store));
        // A store override takes precedence over the declared lock, here unlocking a variable that
        // is locked by default.
        store.setLockedOverride(Config.System.timingStandard, false);
        assertFalse(Config.System.timingStandard.isLocked(store));

        assertEquals("PAL", Config.getDefaultMap().get(Config.System.timingStandard, false));
        assertEquals("1", Config.getDefaultMap().get(Config.System.Messaging.chatEnabled, false));
        // The variable exists but is not a ConfigList, so the typed lookup fails with the same
        // not-found exception as an unknown name.
        assertThrows(Config.ConfigVarNotFoundException.class, () -> Config.getVar("timingStandard", ConfigList.class));
        assertThrows(Config.ConfigVarNotFoundException.class, () -> Config.getVar("noSuchVariable"));
    }

    @Test
    void eachTypeGetsAndSetsThroughTheStoreWithInheritance() {
        MapStore store = new MapStore();
        // Boolean: the user value hides the admin value, which hides the default.
        assertEquals(Boolean.TRUE, Config.System.Messaging.chatEnabled.get(store));
        Config.System.Messaging.chatEnabled.set(store, false, Level.ADMIN, null);
        // User 7 has no value of its own, so it inherits the admin false, which hides the default
        // "1".
        assertEquals(Boolean.FALSE, Config.System.Messaging.chatEnabled.get(store, Level.USER, 7L));
        Config.System.Messaging.chatEnabled.set(store, true, Level.USER, 7L);
        assertEquals(Boolean.TRUE, Config.System.Messaging.chatEnabled.get(store, Level.USER, 7L));
        // Without inheritance user 8 has nothing stored, so the read is null.
        assertNull(Config.System.Messaging.chatEnabled.get(store, Level.USER, 8L, false));

        // Number
        assertEquals(12, Config.User.Gui.Fonts.listFontSize.getInt(store));
        Config.User.Gui.Fonts.listFontSize.set(store, 2.9);
        // 2.9 reads back as 2: getInt truncates rather than rounds.
        assertEquals(2, Config.User.Gui.Fonts.listFontSize.getInt(store));

        // Color, with alpha kept
        assertEquals(new Color(0xD4D4D4), Config.User.Gui.listVerticalGridLinesColor.get(store));
        Color half = new Color(10, 20, 30, 128);
        Config.User.Gui.listVerticalGridLinesColor.set(store, half);
        assertEquals(half, Config.User.Gui.listVerticalGridLinesColor.get(store));

        // List, with a pipe inside an item
        ConfigList list = Config.getVar("storyNotification", ConfigList.class);
        // An unset list reads as an empty list, not null.
        assertEquals(Arrays.asList(), list.get(store, Level.USER, null));
        list.set(store, Arrays.asList("a|b", "STATUS"), Level.ADMIN, null);
        // Each item ends with a pipe, and a pipe inside an item is doubled: "a|b" becomes "a||b|"
        // and "STATUS" becomes "STATUS|".
        assertEquals("a||b|STATUS|", store.get(list, Level.ADMIN, null, false));
        assertEquals(Arrays.asList("a|b", "STATUS"), list.get(store, Level.USER, 3L));
        // An empty item cannot be told apart from the separators in that encoding, and setting it
        // throws.
        assertThrows(RuntimeException.class, () -> list.set(store, Arrays.asList(""), Level.USER, null));

        // Combo and String
        assertEquals("4", Config.User.Assignment.customNumberOfDays.get(store));
        Config.User.Assignment.customNumberOfDays.set(store, "14");
        assertEquals("14", Config.User.Assignment.customNumberOfDays.get(store));
        assertEquals("message.mp3", Config.System.Messaging.messageFile.get(store));
        Config.System.Messaging.messageFile.set(store, "x.mp3", Level.ADMIN, null);
        assertEquals("x.mp3", Config.System.Messaging.messageFile.get(store));
    }

    @Test
    void colorFallbackAndDefaultsThatLookLikeTheOldSentinel() throws Exception {
        MapStore store = new MapStore();
        // -1 is opaque white, a real default, not "no default".
        for (String name : new String[] { "retimeForeground", "offAirSlugForeground", "onAirSlugForeground", "latestManualStartForeground" }) {
            ConfigColor color = Config.getVar(name, ConfigColor.class);
            assertEquals(Color.WHITE, color.get(store), name);
            // Having a default, these colours count as required.
            assertTrue(color.isRequired(), name);
        }
        // A variable without a default reads as null, or as the caller's fallback.
        assertFalse(Config.User.Gui.splitDividerColor.isRequired());
        assertNull(Config.User.Gui.splitDividerColor.get(store));
        assertEquals(Color.ORANGE, Config.User.Gui.splitDividerColor.get(store, Color.ORANGE));
        Config.User.Gui.splitDividerColor.set(store, Color.BLUE);
        assertEquals(Color.BLUE, Config.User.Gui.splitDividerColor.get(store, Color.ORANGE));
        // Plain decimal text reads as opaque RGB.
        store.set(Config.User.Gui.previewDividerColor, "255", Level.USER, null);
        assertEquals(Color.BLUE, Config.User.Gui.previewDividerColor.get(store));
        // the transparent flag holds without a default too
        ConfigColor bare = new ConfigColor("transparentWithoutDefault");
        bare.setup(ConfigJobsTest.class.getDeclaredField("transparentWithoutDefault"), false);
        assertTrue(bare.getTransparent());
    }

    /**
     * Exists only to carry the annotation that setup reads; its value stays null.
     */
    @ConfigColor.Params(transparent = true) static ConfigColor transparentWithoutDefault;

    @Test
    void setOptionsComeFromTheAnnotationOrTheCopiedVariable() {
        List<Option<String>> days = Config.User.Assignment.customNumberOfDays.getOptions();
        assertEquals(8, days.size());
        // Index 5 of the 8 annotation options pairs the stored value "14" with its label.
        assertEquals(new Option<>("14", "2 Weeks"), days.get(5));
        // Same instance: the copied variable shares the list rather than holding an equal copy.
        assertSame(Config.getVar("rundownSelectorMode0", ConfigSet.class).getOptions(),
                Config.getVar("rundownSelectorMode3", ConfigSet.class).getOptions());
        // No fixed options; only the name of the option source is kept.
        assertNull(Config.User.Incoming.Wires.previewFontName.getOptions());
        assertEquals("clientServerFontSource", Config.User.Incoming.Wires.previewFontName.getOptionSource());
        // every listed default is one of its options
        for (ConfigVar var : Config.getVars()) {
            // Combos without fixed options are skipped, since their defaults cannot be checked
            // here.
            if (var instanceof ConfigCombo && ((ConfigSet) var).getOptions() != null) {
                String dflt = Config.getDefaultMap().get(var, false);
                assertTrue(((ConfigSet) var).getOptions().stream().anyMatch(o -> o.getValue().equals(dflt)), var.getName());
            }
        }
    }

    @Test
    void globalConfigureTakesTimingStandardAndEngineFromTheStore() {
        MapStore store = new MapStore();
        // Turns off per-thread settings so configure changes global state; the finally block
        // resets it so NTSCD and the engine choice here do not leak into other tests.
        Global.setPerThread(false);
        try {
            Global.configure(store);
            assertEquals("PAL", Global.getTS().getName());
            assertEquals("rhino", Global.getScriptingEngineName());
            Config.System.timingStandard.set(store, "NTSCD", Level.ADMIN, null);
            Config.System.scriptingEngine.set(store, Config.SCRIPTING_ENGINE_DEFAULT);
            // configure runs again so Global picks up the values just written to the store.
            Global.configure(store);
            assertEquals("NTSCD", Global.getTS().getName());
            assertEquals("js", Global.getScriptingEngineName());
        } finally {
            Global.reset();
        }
    }
}
