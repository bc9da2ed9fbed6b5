/*
 * Checks the rich-text helpers of OctopusRichTextUtils by feeding XML rich text, plain text or
 * null into one conversion per test (plain text, HTML, RTF, JSON, trimming, a callback formatter,
 * Swing styles, colors) and comparing exact output. Most tests reuse the constant sample RT and
 * the RESOLVER, which turns entities into links, so editing either changes several expected
 * strings. HTML results are also parsed as XML to show that their tags nest. The tests share no
 * mutable state.
 */
package octopus.utils.richtext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import octopus.common.EntityType;
import octopus.utils.OctopusRichTextUtils;
import octopus.utils.OctopusRichTextUtils.EntityResolver;
import octopus.utils.OctopusRichTextUtils.LinkifiedStyle;
import octopus.utils.OctopusRichTextUtils.RichTextFormatter;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

public class RichTextJobsTest {

    /**
     * Holds a bold red run with escaped characters, a STORY entity with id 7, and an italic run at
     * font-size 30 that contains a newline.
     */
    static final String RT = "<content><text bold=\"true\" color=\"#ff0000\">Hi &amp; &lt;x&gt;</text>"
            + "<entity type=\"STORY\" id=\"7\"/><text italic=\"true\" font-size=\"30\">a\nb</text></content>";

    /**
     * Builds the href from the entity type and id joined by a slash, so STORY and 7 give
     * "STORY/7". The non-ASCII link text lets the ascii mode show up as a numeric character
     * reference.
     */
    static final EntityResolver<RuntimeException> RESOLVER = new EntityResolver<RuntimeException>() {
        @Override
        public String resolveEntity(EntityType type, Long id) {
            return "<a href=\"" + type + "/" + id + "\">\u0416</a>";
        }
    };

    /** Parses the HTML as XML inside a root, which fails when tags cross. */
    static void assertWellFormed(String html) throws Exception {
        // The single div root lets several top-level tags parse as one document; dom4j throws on
        // unclosed or crossing tags, which fails the calling test.
        DocumentHelper.parseText("<div>" + html + "</div>");
    }

    @Test
    public void richTextToTextDropsEntitiesAndFormatting() {
        // The entity yields nothing, escapes such as &amp; are decoded, and the newline in the
        // last run survives.
        assertEquals("Hi & <x>a\nb", OctopusRichTextUtils.richTextToText(RT));
        // Input that is not rich text comes back unchanged, even when it looks like a tag.
        assertEquals("plain <b>", OctopusRichTextUtils.richTextToText("plain <b>"));
        assertNull(OctopusRichTextUtils.richTextToText(null));
    }

    @Test
    public void richTextToHTMLNestsEscapesAndResolvesEntities() throws Exception {
        String html = OctopusRichTextUtils.richTextToHTML(RT, RESOLVER);
        // Run tags open bold-then-font and close in reverse order; font-size 30 becomes h5 and the
        // newline becomes br.
        assertEquals("<b><font color=\"#ff0000\">Hi &amp; &lt;x&gt;</font></b><a href=\"STORY/7\">\u0416</a>"
                + "<i><h5>a<br/>b</h5></i>", html);
        assertWellFormed(html);

        // ascii turns the resolver's non-ASCII into references; the font tag replaces headings
        String ascii = OctopusRichTextUtils.richTextToHTML(RT, RESOLVER, true, true);
        assertEquals("<b><font color=\"#ff0000\">Hi &amp; &lt;x&gt;</font></b><a href=\"STORY/7\">&#1046;</a>"
                + "<i><font size=\"4\" >a<br/>b</font></i>", ascii);
        assertWellFormed(ascii);

        // without a resolver the entity is left out; plain text is escaped with br for newlines
        assertEquals("<b><font color=\"#ff0000\">Hi &amp; &lt;x&gt;</font></b><i><h5>a<br/>b</h5></i>",
                OctopusRichTextUtils.richTextToHTML(RT));
        // Plain-text input is escaped and gets br for each newline, with no wrapping tags.
        assertEquals("a&lt;b<br/>c", OctopusRichTextUtils.richTextToHTML("a<b\nc"));
    }

    @Test
    public void fontTagHasSpacedAttributesAndClosesInsideTheRunTags() throws Exception {
        String rt = "<content><text color=\"#ff0000\" underline=\"true\" background=\"#00ff00\" rtl=\"true\">Hi</text>"
                + "<text font-size=\"200\">big</text><text font-size=\"-20\">small</text></content>";
        // Only the last flag is set and the output still has font tags, so that flag alone swaps
        // headings for font tags.
        String html = OctopusRichTextUtils.richTextToHTML(rt, false, true);
        // Underline wraps the font tag; color, background and rtl share one font tag. Size 200
        // maps to size 7, while -20 produces no tag at all.
        assertEquals("<u><font color=\"#ff0000\" background=\"#00ff00\" text-direction=\"rtl\">Hi</font></u>"
                + "<font size=\"7\" >big</font>small", html);
        assertWellFormed(html);
        // Without the font-tag flag, font-size 160 maps to the largest heading.
        assertEquals("<h1>big</h1>", OctopusRichTextUtils.richTextToHTML(
                "<content><text font-size=\"160\">big</text></content>"));
    }

    @Test
    public void richTextToRTFWritesControlWordsColorsAndEscapes() throws Exception {
        // Black is colortbl entry 1 and green entry 2, hence \cf2. Size 50 gives \fs36, that is 24
        // scaled by 1.5. Braces and backslashes are escaped, the entity emits nothing, and each
        // style is reset after its run.
        String rt = "<content><text bold=\"true\" color=\"#00ff00\" font-size=\"50\">a{b}\\c</text>"
                + "<entity type=\"USER\" id=\"1\"/><text italic=\"true\" underline=\"true\">x\n\u0416</text></content>";
        // sizes scale from, and go back to, the 12pt (fs24) that a reader takes with no size set
        assertEquals("{\\rtf1\\ansi\n{\\colortbl;\\red0\\green0\\blue0;\\red0\\green255\\blue0;}\n"
                + "\\b\n\\cf2\n\\fs36\na\\{b\\}\\\\c\\b0\n\\cf1\n\\fs24\n"
                + "\\i\n\\ul\nx\\line\n\n\\uc1\\u1046?\\i0\n\\ul0\n}",
                OctopusRichTextUtils.richTextToRTF(rt));
        // Plain text gets the header but no color table, and its newline is written as \line.
        assertEquals("{\\rtf1\\ansi\nplain\\line\n\nx}", OctopusRichTextUtils.richTextToRTF("plain\nx"));
    }

    @Test
    public void richTextToJSONListsRunsAndEntities() {
        // Two runs and one entity give three array nodes, in document order.
        JsonNode json = OctopusRichTextUtils.richTextToJSON(RT);
        assertEquals(3, json.size());
        assertEquals("text", json.get(0).get("type").asText());
        assertEquals("Hi & <x>", json.get(0).get("text").asText());
        // Boolean style attributes become JSON booleans, while color, font-size and the entity id
        // stay as text.
        assertTrue(json.get(0).get("bold").isBoolean());
        assertEquals("#ff0000", json.get(0).get("color").asText());
        assertEquals("entity", json.get(1).get("type").asText());
        assertEquals("STORY", json.get(1).get("entityType").asText());
        assertEquals("7", json.get(1).get("entityId").asText());
        assertEquals("30", json.get(2).get("font-size").asText());
        // A plain string becomes one text node with no style keys.
        assertEquals("[{\"type\":\"text\",\"text\":\"plain\"}]", OctopusRichTextUtils.richTextToJSON("plain").toString());
        assertNull(OctopusRichTextUtils.richTextToJSON(null));
    }

    @Test
    public void trimCutsRichTextByCharactersAndLines() {
        String rt = "<content><text bold=\"true\">abc\ndef</text><entity type=\"URL\" id=\"1\"/><text>gh\nij\nkl</text></content>";
        // the run that crosses the character limit is cut and the later siblings go
        assertEquals("<content><text bold=\"true\">abc\nd...</text></content>", OctopusRichTextUtils.trim(rt, null, 5, "..."));
        // A limit of 0 lines sets no line limit, and the entity costs no characters: 7 from the
        // first run plus "g" reach 8.
        assertEquals("<content><text bold=\"true\">abc\ndef</text><entity type=\"URL\" id=\"1\"/><text>g</text></content>",
                OctopusRichTextUtils.trim(rt, 0, 8));
        // a limit of N lines keeps N lines, counting across runs
        assertEquals("<content><text bold=\"true\">abc\ndef</text><entity type=\"URL\" id=\"1\"/><text>gh~</text></content>",
                OctopusRichTextUtils.trim(rt, 2, null, "~"));
        // With no suffix argument the cut run ends without one.
        assertEquals("<content><text bold=\"true\">abc</text></content>", OctopusRichTextUtils.trim(rt, 1, 100));
        // within the limits, or without limits, nothing changes
        assertEquals(rt, OctopusRichTextUtils.trim(rt, 5, 100, "..."));
        assertEquals(rt, OctopusRichTextUtils.trim(rt, null, null));
        // a root with attributes is still trimmed as XML, and whitespace is kept
        assertEquals("<content version=\"2\"><text>  a</text></content>",
                OctopusRichTextUtils.trim("<content version=\"2\"><text>  ab</text><text>c</text></content>", null, 3));
    }

    @Test
    public void trimCutsPlainTextByCharactersThenLines() {
        // The suffix comes on top of the 4 kept characters.
        assertEquals("abcd...", OctopusRichTextUtils.trim("abcdefgh", null, 4, "..."));
        assertEquals("ab\ncd", OctopusRichTextUtils.trim("ab\ncd\nef", 2, null));
        // The character cut runs first: "ab" plus newline is 3, and the result already fits 2
        // lines.
        assertEquals("ab\n…", OctopusRichTextUtils.trim("ab\ncd\nef", 2, 3, "…"));
        // A character limit of 0 sets no limit, and 2 lines fit.
        assertEquals("ab\ncd", OctopusRichTextUtils.trim("ab\ncd", 2, 0));
        // Text that does not parse as rich text is trimmed as plain text; 4 characters on one line
        // fit both limits.
        assertEquals("<con", OctopusRichTextUtils.trim("<con", 1, 10));
    }

    @Test
    public void formatRichTextCallsTheFormatterPerRun() {
        final List<String> calls = new ArrayList<>();
        // Each callback records a token, and toString joins them, so the returned string shows the
        // exact order of calls.
        RichTextFormatter formatter = new RichTextFormatter() {
            public void addPrefix() { calls.add("["); }
            public void addText(String text) { calls.add(text); }
            public void addHtml(String html) { calls.add("html:" + html); }
            public void addNonRichText(String text) { calls.add("plain:" + text); }
            public void addSuffix() { calls.add("]"); }
            public void setBold() { calls.add("bold"); }
            public void setItalics() { calls.add("italic"); }
            public void setUnderline() { calls.add("underline"); }
            public void setTextSize(double percentage) { calls.add("size:" + percentage); }
            public void setColor(String rgb) { calls.add("color:" + rgb); }
            public void setBackgroundColor(String rgb) { calls.add("bg:" + rgb); }
            public void setRtl(boolean rtl) { calls.add("rtl:" + rtl); }
            @Override
            public String toString() { return String.join("|", calls); }
        };
        // bold="false" must produce no setBold call, and rtl="no" must produce setRtl(false).
        String rt = "<content><text bold=\"false\" background=\"#010203\" rtl=\"no\">a\n\nb</text>"
                + "<entity type=\"WIRE\" id=\"9\"/><text font-size=\"-10\"/></content>";
        // Style setters come before the prefix, and each newline is passed as its own addText. The
        // entity goes through addHtml with the lambda's output. Font-size -10 becomes
        // setTextSize(90.0), and the empty run still gets a prefix and a suffix.
        assertEquals("bg:#010203|rtl:false|[|a|\n|\n|b|]|html:WIRE/9|size:90.0|[|]",
                OctopusRichTextUtils.formatRichText(rt, (type, id) -> type + "/" + id, formatter));
        // The formatter keeps its list between calls, so it is emptied before the next case.
        calls.clear();
        // Plain text is passed whole to addNonRichText.
        assertEquals("plain:x", OctopusRichTextUtils.formatRichText("x", null, formatter));
        assertNull(OctopusRichTextUtils.formatRichText(null, null, formatter));
    }

    @Test
    public void convertStyleAttributesRoundTripsSwingStyles() throws Exception {
        Font font = new Font("Dialog", Font.PLAIN, 10);
        List<Attribute> attrs = DocumentHelper.parseText("<text bold=\"true\" italic=\"true\" underline=\"true\" "
                + "font-size=\"20\" color=\"#ff0000\" background=\"#00ff00\" rtl=\"true\"/>").getRootElement().attributes();
        // The last argument is the lowest allowed size offset in percent. The 10pt font scaled by
        // +20% gives 12pt.
        AttributeSet style = OctopusRichTextUtils.convertStyleAttributes(attrs, font, -30);
        assertTrue(StyleConstants.isBold(style) && StyleConstants.isItalic(style) && StyleConstants.isUnderline(style));
        assertEquals(12, StyleConstants.getFontSize(style));
        assertEquals("Dialog", StyleConstants.getFontFamily(style));
        assertEquals(Color.RED, StyleConstants.getForeground(style));
        assertEquals(Color.GREEN, StyleConstants.getBackground(style));
        // rtl maps to right alignment.
        assertEquals(StyleConstants.ALIGN_RIGHT, StyleConstants.getAlignment(style));

        // The second call converts back, taking black and white as the default colors. Here the
        // colors differ from those defaults, so both are saved.
        Hashtable back = OctopusRichTextUtils.convertStyleAttributes(style, font, -30, Color.BLACK, Color.WHITE);
        Hashtable<String, Object> expected = new Hashtable<>();
        expected.put("bold", true);
        expected.put("italic", true);
        expected.put("underline", true);
        expected.put("font-size", 20);
        expected.put("color", "#ff0000");
        expected.put("background", "#00ff00");
        expected.put("rtl", true);
        assertEquals(expected, back);

        // sizes: 116% of 25pt is 29pt and back; the minimum clamps both ways; defaults are not saved
        Font big = new Font("Dialog", Font.PLAIN, 25);
        List<Attribute> sized = DocumentHelper.parseText("<text font-size=\"16\"/>").getRootElement().attributes();
        // 25pt scaled by 116% is 29pt, and converting 29pt back gives 16 again.
        AttributeSet s116 = OctopusRichTextUtils.convertStyleAttributes(sized, big, -30);
        assertEquals(29, StyleConstants.getFontSize(s116));
        assertEquals(16, OctopusRichTextUtils.convertStyleAttributes(s116, big, -30, Color.BLACK, null).get("font-size"));
        List<Attribute> tiny = DocumentHelper.parseText("<text font-size=\"-90\" rtl=\"false\"/>").getRootElement().attributes();
        // With blue as the default foreground, a run with no color gets blue. The -90 offset is
        // clamped to -30, so 10pt becomes 7pt.
        AttributeSet clamped = OctopusRichTextUtils.convertStyleAttributes(tiny, font, -30, Color.BLUE, Color.WHITE);
        assertEquals(7, StyleConstants.getFontSize(clamped));
        assertEquals(Color.BLUE, StyleConstants.getForeground(clamped));
        SimpleAttributeSet three = new SimpleAttributeSet();
        StyleConstants.setFontSize(three, 3);
        // 3pt on a 10pt font is -70%, so the reverse conversion clamps it to -30.
        assertEquals(-30, OctopusRichTextUtils.convertStyleAttributes(three, font, -30, Color.BLACK, null).get("font-size"));
        // Blue and white equal the defaults and rtl false is not saved, so font-size is the only
        // key left.
        Hashtable plain = OctopusRichTextUtils.convertStyleAttributes(clamped, font, -30, Color.BLUE, Color.WHITE);
        assertEquals(-30, plain.remove("font-size"));
        assertTrue(plain.isEmpty());

        // a linkified run saves nothing
        SimpleAttributeSet link = new SimpleAttributeSet(style);
        link.addAttribute(LinkifiedStyle.LINKIFY, new LinkifiedStyle(LinkifiedStyle.LinkType.URL));
        // The LINKIFY attribute makes the reverse conversion return an empty table even though the
        // style is bold, italic and colored.
        assertTrue(OctopusRichTextUtils.convertStyleAttributes(link, font, -30, Color.BLACK, null).isEmpty());
        // Removing the link style drops the underline but keeps the other styles.
        AttributeSet unlinked = LinkifiedStyle.removeLinkifiedStyle(link);
        assertFalse(StyleConstants.isUnderline(unlinked));
        assertTrue(StyleConstants.isBold(unlinked));
    }

    @Test
    public void encodeAndDecodeColor() {
        // Alpha is dropped and each channel becomes two lowercase hex digits, so 10 becomes "0a".
        assertEquals("#ff0a10", OctopusRichTextUtils.encodeColor(new Color(255, 10, 16, 7)));
        assertEquals(new Color(255, 10, 16), OctopusRichTextUtils.decodeColor("#ff0a10"));
        // Decoding accepts upper-case hex.
        assertEquals(new Color(255, 10, 16), OctopusRichTextUtils.decodeColor("#FF0A10"));
        assertNull(OctopusRichTextUtils.decodeColor(null));
    }
}
