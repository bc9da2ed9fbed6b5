/*
 * Checks TextUtils helpers: collecting hashtags from text, applying an XML table of character
 * codes, and parsing the hexadecimal and decimal code strings that table uses.
 */
package octopus.utils.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class TextJobsTest {

    @Test
    public void getHashTagsKeepsFirstOrderOnce() {
        // A repeated tag appears once in first-seen order, and no#tag yields nothing because the
        // hash sits inside a word.
        assertEquals(List.of("#one", "#two"), new ArrayList<>(TextUtils.getHashTags("Hi #one and #two, #one again; no#tag")));
        assertEquals(0, TextUtils.getHashTags("no tags").size());
    }

    @Test
    public void applyTranslationTableReplacesEachCodeLiterally() {
        String table = "<table><code uc=\"e9\" ascii=\"101\"/><code uc=\"160\" ascii=\"83;104\"/>"
                + "<code uc=\"2e\" ascii=\"36;49\"/><code uc=\"2a\" ascii=\"92\"/><code uc=\"21\"/></table>";
        // "." and "*" are plain characters, "$1" and "\" plain replacements; no ascii removes the char
        assertEquals("Shu $1 e\\x", TextUtils.applyTranslationTable("\u0160u . \u00e9*x!", table));
        // A table with no code entries leaves the text unchanged.
        assertEquals("ab", TextUtils.applyTranslationTable("ab", "<table>"));
    }

    @Test
    public void codesAreParsed() {
        // The code is read as hexadecimal, so 1F gives 31.
        assertEquals(0x1F, TextUtils.parseUcCode("1F"));
        assertThrows(NumberFormatException.class, () -> TextUtils.parseUcCode("zz"));
        assertArrayEquals(new int[]{65, 66}, TextUtils.parseAsciiCodes(" 65;66 "));
        // each code is cut to a char
        assertArrayEquals(new int[]{65}, TextUtils.parseAsciiCodes("65601"));
        // Null and blank input give an empty array rather than an error, while a non-numeric entry
        // throws.
        assertArrayEquals(new int[0], TextUtils.parseAsciiCodes(null));
        assertArrayEquals(new int[0], TextUtils.parseAsciiCodes("  "));
        assertThrows(NumberFormatException.class, () -> TextUtils.parseAsciiCodes("65;x"));
        assertEquals("AB", TextUtils.getAsciiChars(new int[]{65, 66}));
    }
}
