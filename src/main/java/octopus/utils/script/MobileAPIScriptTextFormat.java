/*
 * Renders a script as a dom4j XML document whose script root receives one child per non-blank
 * part. It keeps only labels, text, presenters, instructions and tags, and only elements whose
 * labels were given at construction. scriptStart must run before processPart, because it creates
 * the document and root that processPart appends to, and toString serialises the current document.
 * Element boundaries add nothing, and MOS objects are always excluded.
 */
package octopus.utils.script;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class MobileAPIScriptTextFormat implements ScriptTextFormat {
	/**
	 * Maps each included part to its XML tag; TEXT_DONTCOUNT is written as an instruction element.
	 */
	private static final Map<ContentPart, String> partTags = new EnumMap<ScriptTextFormat.ContentPart, String>(ScriptTextFormat.ContentPart.class);

	static {
		partTags.put(ContentPart.LABEL, "label");
		partTags.put(ContentPart.TEXT, "text");
		partTags.put(ContentPart.PRESENTER, "presenter");
		partTags.put(ContentPart.TEXT_DONTCOUNT, "instruction");
		partTags.put(ContentPart.TAG_TEXT, "tag");
	}

	private Set<String> includedElementLabels = new HashSet<String>();

	private Document doc;
	private Element content;

	public MobileAPIScriptTextFormat(Set<String> includedElements) {
		includedElementLabels.addAll(includedElements);
	}

	@Override
	public boolean includeElement(String label) {
		return includedElementLabels.contains(label);
	}

	@Override
	public boolean includePart(ContentPart part) {
		return partTags.containsKey(part);
	}

	@Override
	public boolean includeMosObjectsOnElements() {
		return false;
	}

	@Override
	public boolean includeMosObjectsBoundToElements() {
		return false;
	}

	@Override
	public void processPart(ContentPart part, String value) {
		// Blank or null values produce no child at all. Running text and instructions go into
		// CDATA, while label and presenter elements carry eol="true".
		if (value != null && value.trim().length() > 0) {
			Element partElement = new DefaultElement(partTags.get(part));
			if (part == ContentPart.TEXT || part == ContentPart.TEXT_DONTCOUNT) {
				Utils.addStringAsCDATA(partElement, value);
			} else {
				partElement.setText(value);
			}
			if (part == ContentPart.LABEL || part == ContentPart.PRESENTER) {
				partElement.add(new DefaultAttribute("eol", "true"));
			}
			content.add(partElement);
		}
	}

	@Override
	public void scriptStart() {
		doc = DocumentHelper.createDocument();
		content = new DefaultElement("script");
		doc.add(content);
	}

	@Override
	public void scriptEnd() {
	}

	@Override
	public void elementStart() {
	}

	@Override
	public void elementEnd() {
	}

	@Override
	public String toString() {
		return Utils.documentToString(doc);
	}
}
