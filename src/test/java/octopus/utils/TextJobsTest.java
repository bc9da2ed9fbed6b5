/*
 * Tests text helpers: EQL parameter substitution and the cutting out of unbound conditions,
 * parsing a full-text query into an expression tree and word list, the Tokenizer on a pattern that
 * matches empty text, ${...} placeholder replacement, and password generation by character-class
 * flags. Tests that call a main method capture its output through runMain.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextJobsTest {

    @BeforeAll
    static void struct() {
        Global.setPerThread(false);
        Global.setStruct(new Struct());
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in the finally, even on an
     * exception, then returns all printed text.
     */
    private static String runMain(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void eqlParametersAreAppliedOrTheirConditionBecomesTrue() {
        // "none" maps to null and "when" is a Date; month 0 is January in GregorianCalendar, and
        // "q" is absent.
        Props params = DynProps.createFromValues("name", "x", "none", null,
                "when", new GregorianCalendar(2024, 0, 5, 7, 8, 9).getTime());
        // %name% is replaced inside its quotes, the Date becomes '2024-1-5 7:8:9' without zero
        // padding, and the null value becomes NULL.
        assertEquals("get Story WHERE name like \"x\" and d < '2024-1-5 7:8:9' and n = NULL",
                EQLTools.applyParams("get Story WHERE name like \"%name%\" and d < %when% and n = %none%", params));
        // The parenthesized condition on the unbound q becomes (1=1), which keeps the and-chain
        // valid, while the bound name is still substituted.
        assertEquals("a=1 and (1=1) and name=x", EQLTools.applyParams("a=1 and (b=%q%) and name=%name%", params));
        assertEquals("a=1 and (1=1)", EQLTools.applyParams("a=1 and (b in (%q%))", params));
        // An expression that is a single unbound condition with no parentheses becomes 1=1 as a
        // whole.
        assertEquals("1=1", EQLTools.applyParams("name = %zzz%", new DynProps()));
        assertEquals("x", EQLTools.applyParams("x", (Props) null));

        // Conditions that cannot be cut out give the documented RuntimeException.
        for (String eql : new String[] { "(name=%name%) and b=%q%", "x=%name% and b=%q%", "(a=%q%", "a=%q%) and b", "a=%name" }) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> EQLTools.applyParams(eql, params), eql);
            // The class comparison rejects subclasses, so the thrown type must be exactly
            // RuntimeException.
            assertEquals(RuntimeException.class, e.getClass(), eql);
        }

        // Bound %name% becomes the named parameter :name and is listed in the second part. %%list%
        // inlines its value 1,2, and the unbound (c=%q%) becomes (1=1).
        Pair<String, List<String>> res = EQLTools.translatePercentToColons(
                "a=%name% and b in (%%list%) and (c=%q%)", DynProps.createFromValues("name", 1, "list", "1,2"));
        assertEquals("a=:name and b in (1,2) and (1=1)", res.getFirst());
        assertEquals(Arrays.asList("name"), res.getSecond());
        // With no parameters, the parenthesized "in" condition becomes (1=1) and the fixed 1=2 is
        // kept.
        assertEquals("1=2 and (1=1)", EQLTools.translatePercentToColons("1=2 and (other in (%p%))", new DynProps()).getFirst());
        // Each '%', '_' and backslash gets a backslash in front.
        assertEquals("50\\%\\_\\\\", EQLTools.escapeLike("50%_\\"));

        String out = runMain(() -> EQLTools.main(new String[0]));
        // main prints each input and its result joined by " ------- ".
        assertTrue(out.contains("other=%parameter% ------- other=:parameter"), out);
        assertTrue(out.contains("1=2 and other in (%parameter%) ------- 1=1"), out);
    }

    @Test
    void fullTextQueryBecomesExpressionTreeAndWordList() throws Exception {
        // The negated term b becomes the second child of a top-level not that wraps the rest. The
        // quoted "c d" is a phrase, and every term searches fullText.
        QueryParser.Expr expr = QueryParser.parseQuery("a -b \"c d\" or e");
        assertEquals("<not><or><and>" + cont("a", false) + cont("c d", true) + "</and>" + cont("e", false) + "</or>"
                + cont("b", false) + "</not>", expr.toXml().asXML());
        List<String> words = new ArrayList<>();
        // The phrase is split into its words, and the negated b is not listed.
        expr.addWords(words);
        assertEquals(Arrays.asList("a", "c", "d", "e"), words);

        assertEquals("<or>" + cont("android", false) + "<and>" + cont("x", false) + cont("y", false) + "</and></or>",
                QueryParser.parseQuery("android or (x and y)").toXml().asXML());
        // An operator without an operand, an unclosed parenthesis, an empty query and an empty
        // group each fail to parse.
        for (String bad : new String[] { "a and", "(a", "", "a not", "or a", "()" }) {
            assertThrows(QueryParser.ParsingException.class, () -> QueryParser.parseQuery(bad), bad);
        }
    }

    @Test
    void tokenizerTakesAnEmptyMatchOnceAndMovesOn() {
        Tokenizer tokenizer = new Tokenizer();
        // "\\d*" also matches empty text. At the start of "ab12c" N gives an empty token once
        // before W takes "ab".
        tokenizer.addType("N", "\\d*", 0);
        tokenizer.addType("W", "[a-z]+", 0);
        // The preemptive timeout ends the test after 10 s if getTokens keeps taking the empty
        // match at one position.
        List<Tokenizer.Token> tokens = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
                () -> tokenizer.getTokens("ab12c"));
        assertEquals("[[N: ], [W: ab], [N: 12], [W: c]]", tokens.toString());
    }

    /**
     * Builds the expected XML of one term: its phrase flag, its text and the fullText field name.
     */
    private static String cont(String text, boolean phrase) {
        return "<cont phrase=\"" + phrase + "\"><value>" + text + "</value><names><name>fullText</name></names></cont>";
    }

    @Test
    void placeholdersAreReplacedOneNameAtATimeAndLiterally() {
        // B holds backslashes and "$1", which a regex replacement would read as escapes and a
        // group reference.
        Props values = DynProps.createFromValues("A", "x", "B", "c:\\dir\\$1");
        // The missing C becomes "null", and B's value is inserted literally.
        assertEquals("x/c:\\dir\\$1/null", ConfigPlaceholderUtils.replacePatternByProps("${A}/${B}/${C}", values));
        assertEquals(Arrays.asList("A", "B"), ConfigPlaceholderUtils.getPlaceholders("${A}/${B}"));
        assertTrue(ConfigPlaceholderUtils.hasPlaceholder("a ${A} b"));
        // A placeholder with an empty name is not counted.
        assertFalse(ConfigPlaceholderUtils.hasPlaceholder("a ${} b"));
        // Every ${A} is replaced literally, and ${B} is left as it is.
        assertEquals("p $9\\ q $9\\ ${B}", ConfigPlaceholderUtils.replaceProperty("p ${A} q ${A} ${B}", "A", "$9\\"));
        assertEquals("c:\\octopus\\video", runMain(() -> ConfigPlaceholderUtils.main(new String[0])).trim());
    }

    /**
     * Checks the exact length and that every character is in the allowed set, with the password as
     * the failure message.
     */
    private static void assertOnly(String password, String allowed, int length) {
        assertEquals(length, password.length());
        for (char c : password.toCharArray()) {
            assertTrue(allowed.indexOf(c) >= 0, password);
        }
    }

    @Test
    void passwordsUseTheCharacterClassesOfTheirFlags() {
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // The allowed digits are 2 to 9, so 0 and 1 never appear.
        String digits = "23456789";
        String special = "!#$+-/*?";
        String pw = PasswordGenerator.generate(300);
        assertOnly(pw, alpha + digits, 300);
        // Beyond the allowed set, the default flags must yield at least one uppercase letter, one
        // lowercase letter and one digit.
        assertTrue(pw.matches(".*[A-Z].*") && pw.matches(".*[a-z].*") && pw.matches(".*[2-9].*"), pw);
        assertOnly(PasswordGenerator.generate(100, PasswordGenerator.NUMERIC), digits, 100);
        assertOnly(PasswordGenerator.generate(100, PasswordGenerator.SPECIAL), special, 100);
        // Flags combine with OR; the result may hold letters and specials, and at least one
        // special.
        pw = PasswordGenerator.generate(500, PasswordGenerator.ALPHA | PasswordGenerator.SPECIAL);
        assertOnly(pw, alpha + special, 500);
        assertTrue(pw.matches(".*[!#$+\\-/*?].*"), pw);
        assertEquals("", PasswordGenerator.generate(0));
    }
}
