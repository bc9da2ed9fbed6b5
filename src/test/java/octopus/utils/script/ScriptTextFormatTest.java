/*
 * Drives ScriptTextFormat implementations in the order a caller uses: scriptStart, then for each
 * element includeElement, elementStart, processPart for each included part and elementEnd, then
 * scriptEnd. The tests compare the text each format builds.
 */
package octopus.utils.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import octopus.utils.script.ScriptTextFormat.ContentPart;

import org.junit.jupiter.api.Test;

public class ScriptTextFormatTest {

	/**
	 * A value's index in an element list picks its part, so an element list may hold at most nine
	 * values.
	 */
	static final ContentPart[] PARTS = { ContentPart.LABEL, ContentPart.PRESENTER, ContentPart.TEXT, ContentPart.CG, ContentPart.MOS,
			ContentPart.TAG_DURATION, ContentPart.TAG_TEXT, ContentPart.NOTE, ContentPart.TEXT_DONTCOUNT };

	/** The caller's walk over a script: one label and its parts per element. */
	static String walk(ScriptTextFormat format, List<List<String>> elements) {
		format.scriptStart();
		for (List<String> values : elements) {
			if (!format.includeElement(values.get(0)))
				continue;
			format.elementStart();
			for (int i = 0; i < values.size(); i++)
				if (format.includePart(PARTS[i]))
					format.processPart(PARTS[i], values.get(i));
			format.elementEnd();
		}
		format.scriptEnd();
		return format.toString();
	}

	static final List<List<String>> SCRIPT = List.of(
			List.of("Intro", "Ann", "Hello <b>", "Name", "clip", "0:05", "tag", "note", "do"),
			List.of("Skip", " ", "", "", "", "", "", "", ""));

	@Test
	void fullTextFormat() {
		FullScriptTextFormat format = new FullScriptTextFormat();
		// The output of this earlier walk does not appear in the second result, so scriptStart
		// begins the text afresh.
		walk(format, List.of(List.of("Old")));
		assertEquals("[Intro]\n[PRES:Ann]Hello <b>[CGName][MOSclip][DUR0:05][tag][note]do\n\n"
				+ "[Skip]\n[PRES ][CG][MOS][DUR][][]\n\n", walk(format, SCRIPT));
	}

	@Test
	void mobileXmlFormatAndFlavor() {
		// Only the element labelled in the set passes includeElement, and parts such as CG, MOS,
		// duration and note are not written.
		String xml = walk(new MobileAPIScriptTextFormat(Set.of("Intro")), SCRIPT);
		assertEquals("<script><label eol=\"true\">Intro</label><presenter eol=\"true\">Ann</presenter><text><![CDATA[Hello <b>]]></text>"
				+ "<tag>tag</tag><instruction><![CDATA[do]]></instruction></script>", xml.substring(xml.indexOf("<script>")));
		assertEquals("application/x-java-serialized-object; class=octopus.utils.script.ScriptFlavor",
				ScriptFlavor.getInstance().getMimeType());
	}
}
