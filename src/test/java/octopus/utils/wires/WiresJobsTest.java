/*
 * Checks the wire helpers: the Rule grammar and how a rule matches the fields of a wire,
 * Rule.isEmpty for too-short terms, word counting and text direction in WireTools, and the links
 * WireAttachmentSupport builds. Config and Struct are set once for the class. MapConfigStore
 * supplies the config isEmpty reads, including the minimum token length that one test raises.
 */
package octopus.utils.wires;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import octopus.common.EntityType;
import octopus.utils.CreateValueDiff;
import octopus.utils.Global;
import octopus.utils.Option;
import octopus.utils.Struct;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigMap;
import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;
import octopus.utils.link.EntityLinkProps;
import octopus.utils.link.LinkedEntityProps;

class WiresJobsTest {

    /** A ConfigStore held in a map over the defaults, as a caller would hand in. */
    static class MapConfigStore implements ConfigStore {
        /**
         * Each store has its own map over the defaults; get and set ignore level and user id.
         */
        final ConfigMap map = new ConfigMap(Config.getDefaultMap());
        public String get(ConfigVar var, ConfigVar.Level level, Long userId, boolean inherit) { return map.get(var, inherit); }
        public void set(ConfigVar var, String val, ConfigVar.Level level, Long userId) { map.set(var, val); }
        public Boolean getLockedOverride(ConfigVar var) { return null; }
        public void setLockedOverride(ConfigVar var, Boolean locked) { }
        public void clearUserLevel(ConfigVar var) { }
        public List<Option<String>> loadOptions(ConfigSet var) { return null; }
    }

    @BeforeAll
    static void initConfig() {
        // Runs once before all tests, so the defaults exist when a test creates a MapConfigStore.
        Config.init();
        Global.setStruct(new Struct());
    }

    /** Evaluates the rule on a wire with title, text and keywords only. */
    private static boolean on(Rule r, String title, String text, String keywords) throws Exception {
        // From the calls below, the eight arguments are title, text, keywords, category, priority,
        // source, description and subcategory.
        return r.evaluate(title, text, keywords, null, null, null, null, null);
    }

    @Test
    void notificationRuleMatchesWires() throws Exception {
        // The three flags pick the default fields, in the order title, text and keywords; this
        // rule searches title and text, so "storm" only in keywords does not match, and case is
        // ignored.
        Rule r = new Rule("(storm or flood) and not drill", true, true, false);
        assertTrue(on(r, "Storm warning", null, null));
        assertTrue(on(r, null, "the FLOOD came", null));
        assertFalse(on(r, "Storm drill", null, null));
        assertFalse(on(r, "Sunny", "calm", "storm"));
        // Not empty, since every term here is longer than the two letters that count as too short
        // below.
        assertFalse(r.isEmpty(new MapConfigStore()));
        // This rule yields exactly one item through next, while the empty rule below yields none.
        assertTrue(r.hasNext());
        assertNotNull(r.next());
        assertFalse(r.hasNext());
    }

    @Test
    void ruleGrammar() throws Exception {
        // Adjacent terms without an operator must all match.
        Rule implicitAnd = new Rule("storm flood", true, true, true);
        assertTrue(on(implicitAnd, "storm", "flood", null));
        assertFalse(on(implicitAnd, "storm", null, null));
        // And binds tighter than or, so this reads a1 or (b1 and c1).
        Rule andOverOr = new Rule("a1 or b1 c1", true, false, false);
        assertTrue(on(andOverOr, "a1", null, null));
        assertTrue(on(andOverOr, "b1 c1", null, null));
        assertFalse(on(andOverOr, "b1", null, null));
        // Brackets override that, giving (a1 or b1) and c1, so a1 alone fails.
        Rule brackets = new Rule("(a1 or b1) c1", true, false, false);
        assertFalse(on(brackets, "a1", null, null));
        assertTrue(on(brackets, "a1 c1", null, null));
        // A quoted phrase must appear as consecutive words with case ignored, so a comma between
        // them breaks it; NOT is accepted in capitals.
        Rule phrase = new Rule("\"heavy rain\" and NOT \"light rain\"", false, true, false);
        assertTrue(on(phrase, null, "Heavy Rain today", null));
        assertFalse(on(phrase, null, "heavy, rain", null));
        assertFalse(on(phrase, null, "heavy rain then light rain", null));
        // the slip: a quoted single word swallowed the rest of the rule
        Rule quotedWord = new Rule("\"abc\" or xyz", false, true, false);
        assertTrue(on(quotedWord, null, "xyz", null));
        assertTrue(on(quotedWord, null, "abc", null));
        assertFalse(on(quotedWord, null, "other", null));
        // The empty rule matches every wire.
        Rule empty = new Rule("", true, true, true);
        assertTrue(on(empty, null, null, null));
        assertFalse(empty.hasNext());
    }

    @Test
    void badRulesThrow() {
        // Each is refused when the Rule is built: an operator missing a side, a lone not, a prefix
        // with no term, empty brackets, two operators in a row, and a trailing or.
        for (String bad : new String[] {"and storm", "storm or", "storm and", "or storm", "not", "not or",
                "title:", "storm title:", "()", "storm and or flood", "(a1) (b1) or"}) {
            assertThrows(InvalidRuleSyntaxException.class, () -> new Rule(bad, true, true, true), bad);
        }
    }

    @Test
    void fieldPrefixesAndDefaults() throws Exception {
        // defaults: only the fields switched on by the constructor are searched
        assertFalse(on(new Rule("storm", true, false, false), null, "storm", "storm"));
        assertTrue(on(new Rule("storm", false, false, true), null, null, "storm"));
        // a prefix replaces the defaults for its term only
        Rule title = new Rule("title: storm flood", false, true, false);
        assertTrue(on(title, "storm", "flood", null));
        assertFalse(on(title, null, "storm flood", null));
        // A prefix before brackets covers the whole group, and works even with every default field
        // off.
        assertTrue(on(new Rule("keywords:(storm or flood)", false, false, false), null, null, "flood"));
        // Prefixes ignore case, and "not title: storm" holds because the title is null.
        assertTrue(on(new Rule("TEXT: storm", true, false, false), null, "storm", null));
        assertTrue(on(new Rule("not title: storm", false, true, false), null, "storm", null));
        // Category, priority, source and subcategory compare whole values with case ignored, so
        // Sport matches sport but sports does not.
        Rule exact = new Rule("category: sport or priority: 1 or source: afp or subcategory: golf", false, false, false);
        assertTrue(exact.evaluate(null, null, null, "Sport", null, null, null, null));
        assertFalse(exact.evaluate(null, null, null, "sports", null, null, null, null));
        assertTrue(exact.evaluate(null, null, null, null, "1", null, null, null));
        assertTrue(exact.evaluate(null, null, null, null, null, "AFP", null, null));
        assertTrue(exact.evaluate(null, null, null, null, null, null, null, "golf"));
        // Exact fields are never found through title, text, keywords or description, even when
        // those hold the same word.
        assertFalse(exact.evaluate("sport", "afp", "golf", null, null, null, "sport", null));
        Rule description = new Rule("description: rain", false, false, false);
        // Description matches a word inside its text, as title and text do.
        assertTrue(description.evaluate(null, null, null, null, null, null, "more rain", null));
        // the slip: a word that merely contains a field name is a keyword
        assertTrue(on(new Rule("subtitle", false, true, false), null, "a subtitle here", null));
        assertTrue(on(new Rule("context or pretext", false, true, false), null, "pretext", null));
        // Subcategory is a field of its own: news in the category does not match it.
        Rule sub = new Rule("subcategory: news", false, false, false);
        assertTrue(sub.evaluate(null, null, null, null, null, null, null, "news"));
        assertFalse(sub.evaluate(null, null, null, "news", null, null, null, null));
    }

    @Test
    void shortTokensMakeRuleEmpty() throws Exception {
        // One store for the whole test, so the minimum raised below applies to the later rules.
        MapConfigStore config = new MapConfigStore();
        assertTrue(new Rule("", true, true, true).isEmpty(config));
        // One short term anywhere, even inside brackets or after not, makes the whole rule empty:
        // "ab" and "xy" are below the default minimum, "abc" is not.
        assertTrue(new Rule("storm or ab", true, true, true).isEmpty(config));
        assertTrue(new Rule("storm (flood not xy)", true, true, true).isEmpty(config));
        assertFalse(new Rule("abc", true, true, true).isEmpty(config));
        // quotes count toward the length
        assertFalse(new Rule("\"a\"", true, true, true).isEmpty(config));
        // With a minimum of 6, "storm" at 5 is too short and "storms" at 6 passes, so the limit is
        // inclusive.
        Config.System.Incoming.Wires.minNotificationRuleTextTokenLength.set(config, 6.0);
        assertTrue(new Rule("storm", true, true, true).isEmpty(config));
        assertFalse(new Rule("storms", true, true, true).isEmpty(config));
    }

    @Test
    void wireTextHelpers() {
        assertEquals(0, WireTools.getWordCount(null));
        assertEquals(0, WireTools.getWordCount(""));
        // Hyphens and punctuation split words, so a, b and c count as three.
        assertEquals(3, WireTools.getWordCount("a-b, c."));
        // Runs of spaces, tabs, newlines and semicolons act as single separators.
        assertEquals(4, WireTools.getWordCount("  one\n two\tthree;four "));
        // text runs join as they are: a word may be split over runs
        assertEquals(3, WireTools.getWordCount(
                "<content><text>one two </text><text>thr</text><entity type=\"STORY\" id=\"1\"/><text>ee</text></content>"));
        // The start of the text decides: strings opening with the escaped letters count as right
        // to left, while Latin first or digits only do not.
        assertTrue(WireTools.isRightToLeft("\u05e9\u05dc\u05d5\u05dd world"));
        assertTrue(WireTools.isRightToLeft("\u0645\u0631\u062d\u0628\u0627"));
        assertFalse(WireTools.isRightToLeft("hello \u05e9\u05dc\u05d5\u05dd"));
        assertFalse(WireTools.isRightToLeft("123"));
    }

    @Test
    void wireAttachmentsDiff() {
        WireAttachmentSupport s = new WireAttachmentSupport();
        assertTrue(s.isEmpty());
        // A URL, a wire guid and a media guid each become a new linked entity, while the uploaded
        // file links an existing one by its id.
        s.addUrl("http://example.invalid/a", "a page");
        s.addGuid("g-1");
        s.addMediaGuid("m-1");
        s.addUploadedFile(42L);
        assertFalse(s.isEmpty());
        CreateValueDiff<EntityLinkProps, LinkedEntityProps> diff = s.getAttachments();
        List<LinkedEntityProps> created = diff.getCreated();
        // Created links get ids -1, -2 and -3 in the order added, and their props hold url.url or
        // guid.guid.
        assertEquals(3, created.size());
        EntityType[] types = {EntityType.URL, EntityType.WIRE_GUID, EntityType.MEDIA_GUID};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], created.get(i).otherEntityType);
            assertEquals(-1L - i, created.get(i).otherEntityId);
        }
        assertEquals("http://example.invalid/a", created.get(0).entityProps.getString("url.url"));
        assertEquals("g-1", created.get(1).entityProps.getString("guid.guid"));
        assertEquals("m-1", created.get(2).entityProps.getString("guid.guid"));
        // find matches on entity type and that negative id among the created links and returns the
        // same object.
        assertSame(created.get(1), EntityLinkProps.find(EntityType.WIRE_GUID, -2L, created));
        assertEquals(1, diff.getAdded().size());
        assertEquals(EntityType.UPLOADED_FILE, diff.getAdded().get(0).otherEntityType);
        assertEquals(42L, diff.getAdded().get(0).otherEntityId);
        // Nothing is existing or deleted, since the support holds only new attachments.
        assertTrue(diff.getExisting().isEmpty() && diff.getDeleted().isEmpty());
        // clear empties every kind, so a fresh diff has nothing created.
        s.clear();
        assertTrue(s.isEmpty());
        assertTrue(s.getAttachments().getCreated().isEmpty());
    }
}
