/*
 * Output sink for script rendering: the include methods decide which elements, parts and MOS
 * objects are emitted. The implementations shown reset on scriptStart, append on processPart and
 * return the result from toString.
 */
package octopus.utils.script;

public interface ScriptTextFormat {
	public static enum ContentPart {
		LABEL,
		PRESENTER,
		TAG_DURATION, TAG_TEXT,
		CG, MOS,
		TEXT, TEXT_DONTCOUNT, TEXT_IGNORE,
		NOTE,
	}

	public boolean includeElement(String label);

	public boolean includePart(ContentPart part);

	public boolean includeMosObjectsOnElements();

	public boolean includeMosObjectsBoundToElements();

	public void scriptStart();

	public void scriptEnd();

	public void elementStart();

	public void elementEnd();

	public void processPart(ContentPart part, String value);

	public String toString();
}
