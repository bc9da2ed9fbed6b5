/*
 * Converts stored rich text into plain text, RTF, HTML or a JSON array, trims it, and maps run
 * attributes to and from Swing attribute sets. Rich text is an XML string whose root is a content
 * element holding text runs and entity references. The RTF and HTML converters share
 * formatRichText, which walks the root's children and drives a RichTextFormatter. For each text
 * run it fires the style setters from the run's attributes through processXmlAttributes, then
 * calls addPrefix, one addText per line or newline token, and addSuffix. Each converter builds a
 * new formatter per call, and input not starting with the content prefix is treated as plain text.
 */
package octopus.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import octopus.common.EntityType;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class OctopusRichTextUtils {

    /**
     * Concatenates the text of the root's direct text children in document order, so entity
     * references and all run attributes are dropped. null and plain strings come back unchanged,
     * and malformed XML is rethrown as an unchecked exception.
     */
    public static String richTextToText(String richtext) {
        if (richtext != null) {
            // The prefix test has no closing bracket, so a root with attributes also counts as
            // rich text here, as in trim and the other converters.
            if (richtext.startsWith("<content")) {
                try {
                    Document doc = DocumentHelper.parseText(richtext);
                    StringBuilder sb = new StringBuilder();
                    for (Element t : Utils.nodesToElementIterator(doc.getRootElement().selectNodes("text"))) {
                        sb.append(t.getText());
                    }
                    return sb.toString();
                } catch (DocumentException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                return richtext;
            }
        } else {
            return richtext;
        }
    }

    /**
     * Converts with no entity resolver, so entity elements are skipped.
     */
    public static String richTextToRTF(String richtext) {
        return richTextToRTF(richtext, null);
    }

    /**
     * Trims rich text
     *
     * @param richtext rich text
     * @param newlineLimit new line limit (null or not positive = unlimited)
     * @param maxCharCount max character count (null or not positive = unlimited)
     */
    public static String trim(String richtext, Integer newlineLimit, Integer maxCharCount) {
        // Passes no suffix, so cut text gets no trim indicator.
        return trim(richtext, newlineLimit, maxCharCount, null);
    }

    /**
     * Trims rich text
     *
     * @param richtext rich text
     * @param newlineLimit new line limit (null = ignore)
     * @param maxCharCount max character count (null = ignore)
     * @param suffix trim indicator (e.g. ... if some text was cut)
     */
    public static String trim(String richtext, Integer newlineLimit, Integer maxCharCount, String suffix) {
        // The input is returned unchanged when nothing needs cutting. In the XML branch the
        // document is serialized again only if some run was actually cut, and a parse failure also
        // yields the original string rather than an exception.
        if (richtext == null || richtext.isEmpty()) {
            return richtext;
        } else if (maxCharCount == null && newlineLimit == null) {
            return richtext;
        } else if (richtext.startsWith("<content")) {
            try {
                // These are running totals over the runs already kept: lines counts newlines seen
                // and chars counts characters. last marks the run that was cut, which then ends
                // the document.
                int lines = 0;
                int chars = 0;
                Element last = null;
                Document doc = DocumentHelper.parseText(richtext);
                for (Element t : Utils.nodesToElementIterator(doc.getRootElement().selectNodes("text"))) {
                    String runText = t.getText();
                    // Limits are checked per run in document order, the character limit first. A
                    // run that would push the total past the limit is cut to the remaining
                    // allowance and the walk stops. For example, with a limit of 10 and two runs
                    // of 6 characters, the second becomes its first 4. A total exactly equal to
                    // the limit is not a cut.
                    if (maxCharCount != null && maxCharCount > 0 && chars + runText.length() > maxCharCount) {
                        t.setText(runText.substring(0, maxCharCount - chars));
                        last = t;
                        break;
                    } else {
                        chars += runText.length();
                    }

                    // The newline limit counts lines, not breaks: keeping newlineLimit lines means
                    // stopping before the newlineLimit-th newline overall.
                    if (newlineLimit != null && newlineLimit > 0) {

                        List<Integer> newlines = getNewlines(runText);
                        if (lines + newlines.size() >= newlineLimit) {
                            // ln is the index, within this run, of the newline to stop at. For
                            // example, with a limit of 2, no earlier newlines and a run "a\nb\nc"
                            // whose newlines sit at 1 and 3, ln is 1, pos is 3 and the run becomes
                            // "a\nb".
                            int ln = newlineLimit - lines - 1;

                            if (ln >= 0 && ln < newlines.size()) {
                                int pos = newlines.get(ln);
                                t.setText(runText.substring(0, pos));
                            } else {
                                t.setText("");
                            }
                            last = t;
                            break;
                        } else {
                            lines += newlines.size();
                        }
                    }
                }
                // Everything after the cut run is removed, entity elements included, so the suffix
                // ends the output.
                if (last != null) {
                    List<Element> siblings = last.getParent().elements();
                    int lastIndex = siblings.indexOf(last);
                    // The dom4j element list is backed by the parent, so removing from it detaches
                    // the trailing elements; working from the end keeps lastIndex valid.
                    while (siblings.size() > lastIndex + 1) {
                        siblings.remove(siblings.size() - 1);
                    }
                    if (suffix != null) {
                        last.setText(last.getText() + suffix);
                    }
                    return Utils.documentToStringNoTrim(doc);
                } else {
                    return richtext;
                }
            } catch (DocumentException ex) {
                return richtext;
            }
        } else {
            // For plain text the character cut runs first, then the line limit is applied to what
            // is left. Each step is skipped for a null or non-positive limit.
            if (maxCharCount != null && maxCharCount > 0) {
                richtext = Utils.trim(richtext, maxCharCount, suffix);
            }
            if (newlineLimit != null && newlineLimit > 0) {
                // i is the index of the newlineLimit-th newline and is passed as the length to
                // keep. It is -1 when the text has fewer newlines, and then no line cut is made.
                int i = getLastNewlinePosition(newlineLimit, richtext);
                if (i >= 0) {
                    richtext = Utils.trim(richtext, i, suffix);
                }
            }
            return richtext;
        }
    }

    /**
     * Returns the index of every \n in text in ascending order, or an empty list when there are
     * none.
     */
    private static List<Integer> getNewlines(String text) {
        List<Integer> results = new ArrayList<Integer>();
        int i = -1;
        while ((i = text.indexOf("\n", i + 1)) != -1) {
            results.add(i);
        }
        return results;
    }

    /**
     * Counts newlines down from allowedNewlineCount and returns the index where the count reaches
     * zero, or -1 if the text runs out first. For example, 2 and "a\nb\nc\nd" give 3. A count that
     * starts at zero or below never reaches zero inside the loop and yields -1.
     */
    private static int getLastNewlinePosition(int allowedNewlineCount, String text) {
        int i = -1;
        while ((i = text.indexOf("\n", i + 1)) != -1) {
            allowedNewlineCount--;
            if (allowedNewlineCount == 0) {
                break;
            }
        }
        if (allowedNewlineCount == 0) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Builds an RTF document. Each run's control words and text collect in chunk, and addSuffix
     * appends reset words and moves chunk into content. toString wraps content with the header and
     * with a color table built from the colors the runs used.
     */
    public static <ExcT extends Throwable> String richTextToRTF(String richtext, EntityResolver<ExcT> resolver) throws ExcT {
        return formatRichText(richtext, resolver, new RichTextFormatter() {

            // chunk holds the current run and content the finished runs. The booleans record which
            // attributes the run set, so that addSuffix turns off just those.
            StringBuilder chunk = new StringBuilder();
            StringBuilder content = new StringBuilder();
            // Color strings are kept in table order; entry i is referenced as cf(i + 1) because
            // the written table starts with an empty default entry.
            List<String> colors = new ArrayList<String>();
            boolean bold;
            boolean italic;
            boolean underline;
            boolean color;
            boolean size;
            // Uses RTF half-points, so 24 means a 12pt base size, the size a reader takes when the
            // header sets none.
            int DEFAULT_TEXT_SIZE = 24;

            @Override
            public void addPrefix() {
            }

            @Override
            public void addText(String text) {
                // Backslash is doubled first so that the backslashes added before braces are not
                // doubled again.
                text = text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
                StringBuilder sb = new StringBuilder();
                for (char c : text.toCharArray()) {
                    if (c < 256) {
                        if (c == '\n') {
                            //newline in Java is just \n char, but it is not recognized by WinWord as newline and is just skipped
                            //just put \ and newline after it - this works
                            sb.append("\\line\n");
                        }
                        sb.append(c);
                    } else {
                        sb.append("\\uc1\\u").append((int) c).append("?");
                    }
                }
                chunk.append(sb.toString());
            }

            @Override
            public void addHtml(String text) {
                // TODO erase unsupported html tags and attributes?
            }

            @Override
            public void addNonRichText(String text) {
                addPrefix();
                addText(text);
                addSuffix();
            }

            @Override
            public void addSuffix() {
                if (bold) {
                    chunk.append("\\b0\n");
                    bold = false;
                }
                if (italic) {
                    chunk.append("\\i0\n");
                    italic = false;
                }
                if (underline) {
                    chunk.append("\\ul0\n");
                    underline = false;
                }
                if (color) {
                    // cf1 is black, the first entry addColor adds, so a run's color is reset to
                    // black.
                    chunk.append("\\cf1\n");
                    color = false;
                }
                if (size) {
                    chunk.append("\\fs").append(DEFAULT_TEXT_SIZE).append("\n");
                    size = false;
                }

                // The run is done, so its output moves to content and chunk is emptied for the
                // next run.
                content.append(chunk);
                chunk.setLength(0);
            }

            @Override
            public void setBold() {
                chunk.append("\\b\n");
                bold = true;
            }

            @Override
            public void setItalics() {
                chunk.append("\\i\n");
                italic = true;
            }

            @Override
            public void setUnderline() {
                chunk.append("\\ul\n");
                underline = true;
            }

            @Override
            public void setTextSize(double percentage) {
                // For example, 150 percent gives round(24 * 1.5) = 36 half-points.
                chunk.append("\\fs").append((int) Math.round(DEFAULT_TEXT_SIZE * (percentage / 100))).append("\n");
                size = true;
            }

            @Override
            public void setColor(String rgb) {
                chunk.append("\\cf").append(addColor(rgb)).append("\n");
                color = true;
            }

            @Override
            public void setBackgroundColor(String rgb) {
            }

            @Override
            public void setRtl(boolean rtl) {
                // Alignment is right for right-to-left and left otherwise. addSuffix does not
                // reset it, so it lasts until a later run sets it again.
                chunk.append(rtl ? "\\qr" : "\\ql").append("\n");
            }

            @Override
            public String toString() {
                StringBuilder rtf = new StringBuilder();
                rtf.append("{\\rtf1\\ansi\n");
                // With no setColor call no color table is written, and no cf word refers to one.
                if (!colors.isEmpty()) {
                    rtf.append("{\\colortbl;");
                    for (String rgb : colors) {
                        // Colors are decoded only here, so a string Color.decode cannot read fails
                        // at this point with a NumberFormatException.
                        Color c = decodeColor(rgb);
                        rtf.append("\\red").append(c.getRed());
                        rtf.append("\\green").append(c.getGreen());
                        rtf.append("\\blue").append(c.getBlue());
                        rtf.append(";");
                    }
                    rtf.append("}\n");
                }
                rtf.append(content);
                rtf.append("}");

                return rtf.toString();
            }

            private int addColor(String rgb) {
                // Black goes in first so that cf1, used by addSuffix, always names it. For
                // example, the first setColor("#ff0000") adds black, then red, and returns 2, and
                // a repeat call returns 2 again. Matching is exact on the string, so "#FF0000"
                // gets its own entry.
                if (colors.isEmpty()) {
                    colors.add(encodeColor(Color.BLACK));
                }
                // find color in color table
                int code = colors.indexOf(rgb);
                if (code < 0) {
                    colors.add(rgb);
                    code = colors.size() - 1;
                }
                return code + 1;
            }

        });
    }

    /**
     * Builds a JSON array with one object per text or entity child of the root, in document order;
     * other elements are skipped. A text object carries its text and each attribute, with "true"
     * and "false" turned into booleans and any other value, font-size included, kept as a string.
     * null gives null, plain text gives a single text object, and malformed XML gives an unchecked
     * exception.
     */
    public static JsonNode richTextToJSON(String richtext) {
        if (richtext != null) {
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode result = mapper.createArrayNode();
            if (richtext.startsWith("<content")) {
                try {
                    Document doc = DocumentHelper.parseText(richtext);
                    for (Element element : doc.getRootElement().elements()) {
                        String tag = element.getName();
                        if ("text".equals(tag)) {
                            ObjectNode t = result.addObject();
                            t.put("type", "text");
                            t.put("text", element.getText());
                            for (Attribute a : element.attributes()) {
                                String v = a.getValue();
                                if ("true".equals(v) || "false".equals(v)) {
                                    t.put(a.getName(), Boolean.parseBoolean(v));
                                } else {
                                    t.put(a.getName(), v);
                                }
                            }
                        } else if ("entity".equals(tag)) {
                            ObjectNode e = result.addObject();
                            e.put("type", "entity");
                            // Both entity fields keep the raw attribute strings; they are not
                            // parsed into an EntityType or a number here.
                            e.put("entityType", element.attributeValue("type"));
                            e.put("entityId", element.attributeValue("id"));
                        }

                    }
                    return result;
                } catch (DocumentException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                ObjectNode t = result.addObject();
                t.put("type", "text");
                t.put("text", richtext);
                return result;
            }
        } else {
            return null;
        }
    }

    public static String richTextToHTML(String richtext, boolean ascii) {
        // The cast picks RuntimeException as the resolver's exception type, so these overloads
        // declare no checked exception.
        return richTextToHTML(richtext, (EntityResolver<RuntimeException>) null, ascii, false);
    }

    public static String richTextToHTML(String richtext, boolean ascii, boolean useFontTag) {
        return richTextToHTML(richtext, (EntityResolver<RuntimeException>) null, ascii, useFontTag);
    }

    public static String richTextToHTML(String richtext) {
        return richTextToHTML(richtext, (EntityResolver<RuntimeException>) null, false, false);
    }

    public static <ExcT extends Throwable> String richTextToHTML(String richtext, EntityResolver<ExcT> resolver) throws ExcT {
        return richTextToHTML(richtext, resolver, false, false);
    }

    /**
     * Builds HTML. Bold, italic, underline and size become nested tags recorded in closingTags,
     * while color, background and direction collect in styleProperties and are written as
     * attributes of a font element around the run. ascii turns each char from 128 up into a
     * decimal reference, for example é into &#233;. useFontTag writes enlarged sizes as font size
     * values instead of heading tags.
     */
    public static <ExcT extends Throwable> String richTextToHTML(String richtext, EntityResolver<ExcT> resolver, final boolean ascii, final boolean useFontTag) throws ExcT {
        return formatRichText(richtext, resolver, new RichTextFormatter() {

            StringBuilder html = new StringBuilder();
            List<String> closingTags = new ArrayList<String>();
            // Insertion order keeps the font attributes in the order the run's XML attributes set
            // them.
            Map<String, String> styleProperties = new LinkedHashMap<String, String>();
            int fontSize = 100;

            @Override
            public void addPrefix() {
                // The style setters all run before addPrefix, so every style of the run is present
                // here, and a run with none gets no font element.
                if (!styleProperties.isEmpty()) {
                    html.append("<font");
                    for (Map.Entry<String, String> e : styleProperties.entrySet()) {
                        // Each attribute is preceded by a space.
                        html.append(" ").append(e.getKey()).append("=\"").append(StringEscapeUtils.escapeHtml(e.getValue())).append("\"");
                    }
                    html.append(">");
                }
            }

            @Override
            public void addSuffix() {
                // The font element is opened by addPrefix after the run's tags, so it closes first.
                if (!styleProperties.isEmpty()) {
                    html.append("</font>");
                }
                styleProperties.clear();

                // Closing tags are written in reverse of opening order to keep the elements
                // nested. Clearing both collections stops a style from carrying into the next run.
                Collections.reverse(closingTags);
                for (String closingTag : closingTags) {
                    html.append("</").append(closingTag).append(">");
                }
                closingTags.clear();
            }

            @Override
            public void addText(String text) {
                // a lone newline token becomes a <br/> tag
                if ("\n".equals(text)) {
                    html.append("<br/>");
                } else {
                    // Other tokens are escaped before the ascii pass, so angle brackets and
                    // ampersands in the text appear as characters.
                    html.append(getStringForHtml(StringEscapeUtils.escapeHtml(text)));
                }
            }

            // Resolved entity HTML is written without escaping; only the ascii pass applies to it.
            @Override
            public void addHtml(String text) {
                // TODO erase unsupported html tags and attributes?
                html.append(getStringForHtml(text));
            }

            // Plain input arrives as a single call with no prefix, suffix or tags. Going through
            // addHtml avoids escaping the inserted br tags a second time.
            @Override
            public void addNonRichText(String text) {
                // handle individually to convert newlines to <br/> tag
                addHtml(StringEscapeUtils.escapeHtml(text).replaceAll("\\n", "<br/>"));
            }

            @Override
            public void setBold() {
                addTag("b");
            }

            @Override
            public void setItalics() {
                addTag("i");
            }

            @Override
            public void setUnderline() {
                addTag("u");
            }

            // Only sizes above 100 percent produce a tag, and the fraction is dropped first. Band
            // i covers 25 points starting at 100 + 25(i - 1), and the first matching band wins, so
            // a boundary such as 125 falls in the lower band. For example, 130 percent matches i =
            // 2 and gives h5, or font size 4. Anything above 250 gets h1 or size 7.
            @Override
            public void setTextSize(double percentage) {
                int p = Double.valueOf(percentage).intValue();
                if (p > 100) {
                    for (int i = 1; i <= 6; i++) {
                        int min = (i - 1) * 25 + 100;
                        int max = min + 25;
                        if (p >= min && p <= max) {
                            if (useFontTag) {
                                addTag("font", "size", Integer.toString(Math.min(2 + i, 7)));
                            } else {
                                addTag("h" + (6 - i + 1));
                            }
                            return;
                        }
                    }
                    if (useFontTag) {
                        addTag("font", "size", "7");
                    } else {
                        addTag("h1");
                    }
                }
            }

            @Override
            public void setColor(String rgb) {
                addStyle("color", rgb);
            }

            @Override
            public void setBackgroundColor(String rgb) {
                addStyle("background", rgb);
            }

            @Override
            public void setRtl(boolean rtl) {
                addStyle("text-direction", rtl ? "rtl" : "ltr");
            }

            @Override
            public String toString() {
                return html.toString();
            }

            private void addTag(String name) {
                addTag(name, new String[]{});
            }

            // attributes holds names and values in turn, and an odd trailing entry is ignored. The
            // tag name is pushed on closingTags so that addSuffix closes it.
            private void addTag(String name, String... attributes) {
                html.append("<").append(name);
                if (attributes.length > 0) {
                    html.append(" ");
                    for (int i = 0; i < attributes.length / 2; i++) {
                        html.append(attributes[2 * i]).append("=");
                        html.append("\"").append(attributes[2 * i + 1]).append("\" ");
                    }
                }
                html.append(">");
                closingTags.add(name);
            }

            private void addStyle(String name, String value) {
                styleProperties.put(name, value);
            }

            private String getStringForHtml(String text) {
                if (text == null) {
                    return null;
                }
                if (ascii) {
                    StringBuilder sb = new StringBuilder(text.length());
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c >= 128) {
                            sb.append("&#").append(Integer.toString(c)).append(";");
                        } else {
                            sb.append(c);
                        }
                    }
                    return sb.toString();
                } else {
                    return text;
                }
            }
        });
    }

    /**
     * Entity elements are resolved only when resolver is set, and the HTML returned goes to
     * addHtml. With a null formatter, entities are still resolved but nothing is built and the
     * result is null. null input returns null; a parse failure is rethrown unchecked, while
     * resolver exceptions pass through as ExcT.
     */
    public static <ExcT extends Throwable> String formatRichText(String richtext, EntityResolver<ExcT> resolver, RichTextFormatter formatter) throws ExcT {
        if (richtext != null) {
            if (richtext.startsWith("<content")) {
                try {
                    Document doc = DocumentHelper.parseText(richtext);
                    for (Element e : doc.getRootElement().elements()) {
                        if ("text".equals(e.getName())) {
                            if (formatter != null) {
                                processXmlAttributes(e.attributes(), new XmlAttributeListener() {

                                    @Override
                                    public void bold() {
                                        formatter.setBold();
                                    }

                                    @Override
                                    public void italic() {
                                        formatter.setItalics();
                                    }

                                    @Override
                                    public void underline() {
                                        formatter.setUnderline();
                                    }

                                    @Override
                                    public void fontSize(double percentage) {
                                        formatter.setTextSize(percentage);
                                    }

                                    @Override
                                    public void color(String value) {
                                        formatter.setColor(value);
                                    }

                                    @Override
                                    public void background(String value) {
                                        formatter.setBackgroundColor(value);
                                    }

                                    @Override
                                    public void rtl(boolean rtl) {
                                        formatter.setRtl(rtl);
                                    }
                                });
                                formatter.addPrefix();
                                // Returning delimiters makes each newline its own token, so
                                // addText sees either a line or a lone "\n". An empty run yields
                                // no tokens but still gets a prefix and a suffix.
                                StringTokenizer tokenizer = new StringTokenizer(e.getText(), "\n", true);
                                while (tokenizer.hasMoreElements()) {
                                    String lineOrTag = tokenizer.nextToken();
                                    formatter.addText(lineOrTag);
                                }
                                formatter.addSuffix();
                            }

                        } else if ("entity".equals(e.getName()) && resolver != null) {
                            // The type must name an EntityType constant and the id must parse as a
                            // long; otherwise valueOf throws and the conversion stops.
                            EntityType entityType = EntityType.valueOf(e.attribute("type").getValue());
                            Long entityId = Long.valueOf(e.attribute("id").getValue());
                            String html = resolver.resolveEntity(entityType, entityId);
                            if (formatter != null) {
                                formatter.addHtml(html);
                            }
                        }
                    }
                    return formatter != null ? formatter.toString() : null;
                } catch (DocumentException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                if (formatter != null) {
                    formatter.addNonRichText(richtext);
                }
                return formatter != null ? formatter.toString() : null;
            }
        } else {
            return richtext;
        }
    }

    /**
     * The exception type parameter lets a resolver throw a checked exception through the
     * converters, which redeclare it.
     */
    public static interface EntityResolver<ExcT extends Throwable> {

        public String resolveEntity(EntityType type, Long id) throws ExcT;
    }

    /**
     * These callbacks are fired by processXmlAttributes once per recognized run attribute, so the
     * formatting and Swing conversions share one attribute parser.
     */
    private interface XmlAttributeListener {

        void bold();

        void italic();

        void underline();

        void fontSize(double percentage);

        void color(String rgb);

        void background(String rgb);

        void rtl(boolean rtl);
    }

    /**
     * For each text run a conversion calls the style setters, then addPrefix, addText for each
     * token, and addSuffix. It calls addHtml for each resolved entity, or a single addNonRichText
     * for plain input. toString then returns the built output.
     */
    public static interface RichTextFormatter {

        void addPrefix();

        void addText(String text);

        void addHtml(String html);

        /**
         * non-rich text must be escaped, rich-text automatically
         */
        void addNonRichText(String text);

        void addSuffix();

        void setBold();

        void setItalics();

        void setUnderline();

        void setTextSize(double percentage);

        void setColor(String rgb);

        void setBackgroundColor(String rgb);

        void setRtl(boolean rtl);

        @Override
        String toString();
    }

    /**
     * Writes two lowercase hex digits per channel and drops alpha; for example Color.RED gives
     * "#ff0000".
     */
    public static String encodeColor(Color color) {
        StringBuffer encoded = new StringBuffer();
        Formatter formatter = new Formatter(encoded);
        formatter.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        return encoded.toString();
    }

    /**
     * null maps to null; other strings go through Color.decode, which throws NumberFormatException
     * on text it cannot read.
     */
    public static Color decodeColor(String rgb) {
        if (rgb != null) {
            return Color.decode(rgb);
        } else {
            return null;
        }
    }

    /**
     * Calls the listener in attribute order, so for HTML the XML order decides tag nesting. bold,
     * italic and underline fire only for the exact value "true", while rtl fires for any value and
     * is false unless "true". font-size is an offset from 100 percent and must be an integer, or
     * parseInt throws. Unknown attributes are ignored.
     */
    private static void processXmlAttributes(List<Attribute> attributes, XmlAttributeListener listener) {
        for (Attribute attribute : attributes) {
            String name = attribute.getName();
            String value = attribute.getValue();
            if ("bold".equals(name) && "true".equals(value)) {
                listener.bold();
            } else if ("italic".equals(name) && "true".equals(value)) {
                listener.italic();
            } else if ("underline".equals(name) && "true".equals(value)) {
                listener.underline();
            } else if ("font-size".equals(name) && value != null) {
                // value 10 => 100+ 10% = 110%
                listener.fontSize((100 + Integer.parseInt(value)));
            } else if ("color".equals(name) && value != null) {
                listener.color(value);
            } else if ("background".equals(name) && value != null) {
                listener.background(value);
            } else if ("rtl".equals(name)) {
                listener.rtl("true".equals(value));
            }
        }
    }

    /**
     * Reverse of the XML-to-Swing conversion: it writes only the attributes that differ from the
     * given defaults, under the names processXmlAttributes reads. A source carrying the linkify
     * marker yields an empty table, so its styles are dropped.
     */
    public static Hashtable convertStyleAttributes(AttributeSet source, Font defaultFont, int minimalFontSizePercent, Color defaultForegroundColor, Color defaultBackgroundColor) {
        Hashtable<String, Object> target = new Hashtable<>();

        if (source.getAttribute(LinkifiedStyle.LINKIFY) != null) {
            //this is linkified style
        } else {
            if (StyleConstants.isBold(source)) {
                target.put("bold", true);
            }
            if (StyleConstants.isItalic(source)) {
                target.put("italic", true);
            }
            if (StyleConstants.isUnderline(source)) {
                target.put("underline", true);
            }

            int defaultFontSize = defaultFont.getSize();
            int fontSize = StyleConstants.getFontSize(source);
            if (fontSize != defaultFontSize) {
                // This stores the percentage relative to the default size. For example, 12pt over
                // a 10pt default gives 20. Integer division truncates, and the value is clamped up
                // to the minimum.
                int size = (fontSize - defaultFontSize) * 100 / defaultFontSize;
                if (size < minimalFontSizePercent) {
                    size = minimalFontSizePercent;
                }
                target.put("font-size", size);
            }

            // StyleConstants.getForeground falls back to black, so an unset foreground is still
            // written unless black is the default. A null default makes every color differ.
            Color color = StyleConstants.getForeground(source);
            if (!color.equals(defaultForegroundColor)) {
                target.put("color", encodeColor(color));
            }

            // The background is read directly so that an unset one stays null and is skipped
            // rather than taking a fallback value.
            Color background = (Color) source.getAttribute(StyleConstants.Background);
            if (background != null && !background.equals(defaultBackgroundColor)) {
                target.put("background", encodeColor(background));
            }

            // Any alignment other than left, centered or justified included, is stored as rtl
            // true.
            int alignment = StyleConstants.getAlignment(source);
            if(alignment != StyleConstants.ALIGN_LEFT) {
                target.put("rtl", Boolean.TRUE);
            } else {
                target.remove("rtl");
            }
        }

        return target;
    }

    /**
     * Passes no default colors, so the set carries only colors named by attributes.
     */
    public static AttributeSet convertStyleAttributes(List<Attribute> attributes, final Font defaultFont, final int minimalFontSizePercent) {
        return convertStyleAttributes(attributes, defaultFont, minimalFontSizePercent, null, null);
    }

    /**
     * The default font family and any given colors are set before the attributes are applied, so
     * attribute colors override them. Font size stays unset unless a font-size attribute is
     * present.
     */
    public static AttributeSet convertStyleAttributes(List<Attribute> attributes, final Font defaultFont, final int minimalFontSizePercent, Color defaultForeground, Color defaultBackground) {

        final MutableAttributeSet target = new SimpleAttributeSet();

        //default font in case if it won't be redefined by attributes
        StyleConstants.setFontFamily(target, defaultFont.getFamily());
        if(defaultBackground != null) {
            StyleConstants.setBackground(target, defaultBackground);
        }

        if(defaultForeground != null) {
            StyleConstants.setForeground(target, defaultForeground);
        }



        processXmlAttributes(attributes, new XmlAttributeListener() {

            @Override
            public void bold() {
                StyleConstants.setBold(target, true);
            }

            @Override
            public void italic() {
                StyleConstants.setItalic(target, true);
            }

            @Override
            public void underline() {
                StyleConstants.setUnderline(target, true);
            }

            @Override
            public void fontSize(double percentage) {
                // The percentage has the same floor convertStyleAttributes applies when storing,
                // 100 + minimalFontSizePercent, and the point size truncates. For example, default
                // 12, minimum -50 and attribute -70 give 30 percent, raised to 50, so size 6. A
                // round trip of 12pt over a 10pt default stores 20 and restores 12.
                if (percentage < 100 + minimalFontSizePercent) {
                    percentage = 100 + minimalFontSizePercent;
                }
                int size = (int) (defaultFont.getSize() * percentage / 100);
                StyleConstants.setFontSize(target, size);
            }

            @Override
            public void color(String rgb) {
                StyleConstants.setForeground(target, Color.decode(rgb));
            }

            @Override
            public void background(String rgb) {
                StyleConstants.setBackground(target, Color.decode(rgb));
            }

            @Override
            public void rtl(boolean rtl) {
                if(rtl) {
                    StyleConstants.setAlignment(target, StyleConstants.ALIGN_RIGHT);
                } else {
                    StyleConstants.setAlignment(target, StyleConstants.ALIGN_LEFT);
                }
            }
        });

        return target;
    }

    /**
     * LINKIFY is the attribute key whose presence convertStyleAttributes and removeLinkifiedStyle
     * test; an instance carries a LinkType, URL or TIME.
     */
    public static class LinkifiedStyle {

        public static String LINKIFY = "linkify";

        public static enum LinkType {

            URL,
            TIME;
        }
        private LinkType type;

        public LinkifiedStyle(LinkType type) {
            this.type = type;
        }

        public LinkType getType() {
            return type;
        }

        /**
         * Returns a copy without the marker, the foreground and the underline. Input lacking the
         * marker is returned itself, not copied.
         */
        public static AttributeSet removeLinkifiedStyle(AttributeSet attrs) {
            if (attrs.getAttribute(LINKIFY) != null) {
                SimpleAttributeSet result = new SimpleAttributeSet(attrs);
                result.removeAttribute(LINKIFY);
                result.removeAttribute(StyleConstants.Foreground);
                result.removeAttribute(StyleConstants.Underline);
                return result;
            } else {
                return attrs;
            }
        }
    }
}
