/*
 * Renders a script as plain multi-line text, wrapping each content part in markers from a fixed
 * table and collecting the output in one StringBuilder. scriptStart clears that buffer, each
 * element is followed by a blank line, and toString returns what has been gathered, so one
 * instance can be reused script by script.
 */
package octopus.utils.script;

import java.util.EnumMap;
import java.util.Map;

/**
 * Full content, several lines
 */
public class FullScriptTextFormat implements ScriptTextFormat {
	/**
	 * Has an entry for every ContentPart, so includePart accepts each of them and processPart
	 * always finds a markup.
	 */
	private static final Map<ContentPart, Markup> partMarkups;

	static {
		partMarkups = new EnumMap<ScriptTextFormat.ContentPart, Markup>(ScriptTextFormat.ContentPart.class);
		partMarkups.put(ContentPart.LABEL, new Markup());
		partMarkups.put(ContentPart.PRESENTER, new Markup("PRES"));
		partMarkups.put(ContentPart.MOS, new Markup("MOS"));
		partMarkups.put(ContentPart.CG, new Markup("CG"));
		partMarkups.put(ContentPart.TAG_DURATION, new Markup("DUR"));
		partMarkups.put(ContentPart.TAG_TEXT, new Markup());
		partMarkups.put(ContentPart.TEXT_DONTCOUNT, new Markup("", ""));
		partMarkups.put(ContentPart.TEXT_IGNORE, new Markup("", ""));
		partMarkups.put(ContentPart.TEXT, new Markup("", ""));
		partMarkups.put(ContentPart.NOTE, new Markup("[", "]"));
	}

	private StringBuilder sb = new StringBuilder();

	@Override
	public boolean includeElement(String label) {
		return true;
	}

	@Override
	public boolean includePart(ContentPart part) {
		return partMarkups.containsKey(part);
	}

	@Override
	public boolean includeMosObjectsOnElements() {
		return true;
	}

	@Override
	public boolean includeMosObjectsBoundToElements() {
		return true;
	}

	@Override
	public void processPart(ContentPart part, String value) {
		Markup markup = partMarkups.get(part);

		sb.append(markup.getStart());
		// Only a non-blank presenter gets a colon after its marker: value X gives [PRES:X], while
		// an empty value gives [PRES].
		if (value != null && value.trim().length() > 0 && part == ContentPart.PRESENTER) {
			sb.append(":");
		}
		sb.append(value);
		sb.append(markup.getEnd());

		if (part == ContentPart.LABEL) {
			sb.append("\n");
		}
	}

	@Override
	public void scriptStart() {
		sb.setLength(0);
	}

	@Override
	public void scriptEnd() {
	}

	@Override
	public void elementStart() {
	}

	@Override
	public void elementEnd() {
		sb.append("\n\n");
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	private static class Markup {
		String start;
		String end;

		public Markup() {
			this("");
		}

		/**
		 * Wraps as '[' plus the tag and ']', so CG becomes [CG...]. The no-argument form reaches
		 * this with an empty tag, so LABEL "Intro" is written as "[Intro]" followed by a newline.
		 */
		public Markup(String start) {
			this("[" + start, "]");
		}

		public Markup(String start, String end) {
			this.start = start;
			this.end = end;
		}

		public String getStart() {
			return start;
		}

		public String getEnd() {
			return end;
		}
	}
}
