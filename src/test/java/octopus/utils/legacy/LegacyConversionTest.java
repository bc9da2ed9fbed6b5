/*
 * Converts legacy story XML to the newer script form through LegacyOctopusSupport. An in-memory
 * DualSystemConversionSupport answers the object, template and user lookups and records saved MOS
 * placeholders. The tests check element renaming, timecodes turned into PAL frames at 25 per
 * second, text split at inline markers into parts, and failures on missing lookups.
 */
package octopus.utils.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

public class LegacyConversionTest {

	/** The caller's side of the conversion, with its objects, templates and users in memory. */
	static class Support implements DualSystemConversionSupport {
		/**
		 * Defaults to true. The rules test sets it to false so that an unknown MOS object makes
		 * conversion throw.
		 */
		boolean ignoreMissing = true;
		/**
		 * saved and savedFor grow together, one entry each per saveMosObject call.
		 */
		List<String> saved = new ArrayList<>();
		List<Long> savedFor = new ArrayList<>();

		public boolean useLegacyVideo() {
			return true;
		}

		public boolean changeLiveToStudio() {
			return true;
		}

		public boolean ignoreMissingMosObjects() {
			return ignoreMissing;
		}

		public boolean cgDurIsOutPoint() {
			return false;
		}

		public String getCGDeviceId() {
			return "3";
		}

		/**
		 * Only device VIZ with object O1 is known, giving 500. Any other pair returns null and
		 * counts as missing.
		 */
		public Long getMosObjectId(String deviceName, String objId) {
			return "VIZ".equals(deviceName) && "O1".equals(objId) ? 500L : null;
		}

		/**
		 * Every save returns 900, which is the object id expected in the converted mos command.
		 */
		public Long saveMosObject(String xml, Long storyId) {
			saved.add(xml);
			savedFor.add(storyId);
			return 900L;
		}

		public Long getCGTemplateObjectId(String templateName) {
			return "T1".equals(templateName) ? 11L : null;
		}

		/**
		 * getUserId always returns null, so presenter names go through getNewUserId. Only "john"
		 * gives 77; "nobody" throws, yet the video element still converts, with no presenter part.
		 */
		public Long getUserId(String userName) {
			return null;
		}

		public Long getNewUserId(String userName) throws IDNotFoundException {
			if (!"john".equals(userName))
				throw new IDNotFoundException();
			return 77L;
		}
	}

	/**
	 * Builds an inline marker: the parts joined by U+FFFB and enclosed in U+FFFA and U+FFFC. For
	 * example, m("cmd", "1") marks command 1 inside text.
	 */
	static String m(String... parts) {
		return "\uFFFA" + String.join("\uFFFB", parts) + "\uFFFC";
	}

	/**
	 * The & is replaced first so the entities added afterwards are not escaped a second time.
	 */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * CG command 1 uses template T1 and MM:SS times. MOS command 2 uses HH:MM:SS:FF times and an
	 * object id the support does not know.
	 */
	static final String COMMANDS = "<commands><cg><cmdid>1</cmdid><template>T1</template><offset>00:01</offset><dur>00:02</dur>"
			+ "<line>L1</line><line>L2</line></cg><mos><cmdid>2</cmdid><offset>00:00:01:00</offset><dur>00:00:00:10</dur>"
			+ "<mosid>VIZ</mosid><objid>MISSING</objid><name>m</name><starttc>00:10</starttc><stoptc>00:12</stoptc></mos></commands>";

	/**
	 * The text holds an ignore span and a dontcount span, DUR, URL and T tags, and command markers
	 * for 1, 2 and 1 again. In the expected result, command 1 appears only once.
	 */
	static final String TEXT = "Hi&nbsp;<b>there</b>" + m("cmd", "1") + "<SPAN class=ignore>secret</SPAN>" + m("tag", "DUR", "00:05", "")
			+ "end" + m("cmd", "2") + m("tag", "URL", "http://x", "") + m("tag", "T", "", "<i>plain</i>")
			+ "<SPAN class=dontcount>dc</SPAN>" + m("cmd", "1");

	static final String STORY = "<story><body>"
			+ "<live><label>Live</label><elid>1</elid><cuein>4</cuein><pres> john </pres>"
			+ "<clip><offset>00:10</offset><dur>00:00:02:05</dur><mosid>VIZ</mosid><objid>O1</objid></clip>"
			+ "<text>" + esc(TEXT) + "</text><techtext>" + esc(" note1" + m("cmd", "1") + "note2" + m("style", "ignore") + "note3" + m("cmd", "2") + "  ") + "</techtext>"
			+ COMMANDS + "</live>"
			+ "<video><label>V</label><elid>2</elid><pres>nobody</pres><text>x</text></video>"
			+ "</body></story>";

	/**
	 * Gives each child as name:value, where the value is its cmdid if present, else its text
	 * child, else its own text.
	 */
	static String parts(Element content) {
		List<String> res = new ArrayList<>();
		for (Element e : content.elements())
			res.add(e.getName() + ":" + (e.element("cmdid") != null ? e.elementText("cmdid") : e.element("text") != null ? e.elementText("text") : e.getText()));
		return String.join(",", res);
	}

	@Test
	void convertsOldStoryScript() throws Exception {
		Support support = new Support();
		// 42 is the story id that the missing MOS placeholder must be saved for.
		Element script = LegacyOctopusSupport.convertOldStoryXml(STORY, 42, null, support);
		assertEquals("6", script.elementText("version"));
		Element live = (Element) script.selectSingleNode("body/*[1]");
		// The live element becomes studio because changeLiveToStudio returns true. Label, element
		// id and cue-in carry over unchanged.
		assertEquals("studio/Live/1/4", live.getName() + "/" + live.elementText("label") + "/" + live.elementText("elid") + "/"
				+ live.elementText("cuein"));
		// MM:SS and HH:MM:SS:FF timecodes in PAL frames
		assertEquals("<clip><cuein>250</cuein><cueout>305</cueout><objectid>500</objectid></clip>", live.element("clip").asXML());

		Element content = live.element("content");
		// The " john " presenter is trimmed before lookup and becomes pres:77. The ignore span
		// becomes ((secret)) and the dontcount span becomes <<dc>>. The T tag with an empty value
		// takes "plain" from its HTML fourth part.
		assertEquals("note:note1,pres:77,text:Hi there,cg:1,note:note2,note:note3,text:((secret)),tag:DUR,text:end,mos:2,"
				+ "tag:http://x,tag:plain,text:<<dc>>", parts(content));
		assertEquals("true", content.valueOf("text[2]/@ignore"));
		assertEquals("true", content.valueOf("text[4]/@dont-count"));
		// DUR 00:05 is 5 s × 25 = 125 frames.
		assertEquals("125", content.valueOf("tag[1]/dur"));
		// In is 00:01 = 25 frames. Since cgDurIsOutPoint is false, out is offset plus duration:
		// 00:01 + 00:02 = 3 s = 75.
		assertEquals("<cg><cmdid>1</cmdid><device>3</device><template>11</template><in>25</in><out>75</out><line>L1</line><line>L2</line></cg>",
				content.element("cg").asXML());
		// the missing MOS object is saved as a placeholder for the new story
		assertEquals("<mos><cmdid>2</cmdid><cuein>25</cuein><cueout>35</cueout><objectid>900</objectid></mos>", content.element("mos").asXML());
		// The mos in is 00:00:01:00 = 25 frames, and out is 25 + 10 frames = 35. The 900 comes
		// from the saved placeholder.
		assertEquals(List.of(42L), support.savedFor);
		assertTrue(support.saved.get(0).contains("<objID>MISSING</objID><objSlug>m</objSlug>"));
		assertTrue(support.saved.get(0).contains("<objDur>100</objDur>"));

		Element video = (Element) script.selectSingleNode("body/*[2]");
		// The video element becomes legacyvideo because useLegacyVideo returns true.
		assertEquals("legacyvideo/text:x", video.getName() + "/" + parts(video.element("content")));
	}

	@Test
	void conversionRulesAndErrors() throws Exception {
		Support support = new Support();
		// a script alternative has its elements under the root; a main script needs a body
		Element alt = LegacyOctopusSupport.convertOldStoryXml("<alt><studio><label>S</label><elid>3</elid><text>a</text></studio></alt>", 1, 5L, support);
		assertEquals("S/text:a", alt.valueOf("body/studio/label") + "/" + parts((Element) alt.selectSingleNode("body/studio/content")));
		// A story root without a body is rejected with DocumentException.
		assertThrows(DocumentException.class, () -> LegacyOctopusSupport.convertOldStoryXml("<story/>", 1, null, support));
		// a CG template and, unless allowed, a MOS object must be found
		assertThrows(RuntimeException.class,
				() -> LegacyOctopusSupport.convertOldStoryXml(STORY.replace(">T1<", ">T9<"), 1, null, support));
		// Template T9 has no id, so the conversion above throws. With ignoreMissing off, the
		// unknown MISSING object also throws, while a known pair still resolves directly to 500.
		support.ignoreMissing = false;
		assertThrows(RuntimeException.class, () -> LegacyOctopusSupport.convertOldStoryXml(STORY, 1, null, support));
		assertEquals(500L, LegacyOctopusSupport.getMosObjectId("VIZ", "O1", "s", null, null, 1, support));
		support.ignoreMissing = true;
		// With missing objects allowed, the unknown X is saved as a placeholder. The unreadable
		// start time "bad" gives it a duration of 0.
		LegacyOctopusSupport.getMosObjectId("VIZ", "X", "s", "bad", "00:01", 1, support);
		assertTrue(support.saved.get(support.saved.size() - 1).contains("<objDur>0</objDur>"));
		// The result "a b c" shows the entities and the paragraph tag removed between the words.
		assertEquals("a b c", LegacyOctopusSupport.stripHtml("a&nbsp;b&amp; <p class=\"x\">c</p>"));
	}
}
