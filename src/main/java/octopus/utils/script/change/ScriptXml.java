package octopus.utils.script.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import octopus.common.StoryElementType;
import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultDocument;

/**
 * Encapsulates the script XML document. Validation is done based on the element and commande ids. Validation of the whole document structure is not done in this class but by applying a
 * corresponding script change.
 *
 */
public class ScriptXml {

	/**
	 * Script XML document
	 */
	private final Document document;
	/**
	 * Holds the XML elements, keys are the element ids
	 */
	private Map<Integer, Element> elements;
	/**
	 * Holds the XML commands, first key is the element id, second key is the command id
	 */
	private Map<Integer, Map<Integer, Element>> commands;
	/**
	 * Cached maximal element id, cleared on reset
	 */
	private Integer maxElementId;

	/**
	 * Throws DocumentException for malformed XML; no structure check is done here.
	 */
	public ScriptXml(String xml) throws DocumentException {
		this(DocumentHelper.parseText(xml));
	}

	public ScriptXml(Document document) {
		this.document = document;
	}

	public ScriptXml() {
		document = new DefaultDocument();
		Element script = document.addElement("script");
		Element version = script.addElement("version");
		// New empty scripts are written in format version 6 with an empty body.
		version.addText("6");
		script.addElement("body");
	}

	public ScriptXml copy() {
		return new ScriptXml((Document) document.clone());
	}

	public String getXml() {
		return Utils.documentToString(document);
	}

	/**
	 * Caches are always cleared afterward, even if the change throws, because the change edited
	 * the document directly.
	 */
	public ScriptChangeResult apply(ScriptChange change, ScriptChangeResolver resolver) throws ScriptChangeException {
		try {
			return change.apply(document, resolver);
		} finally {
			reset();
		}
	}

	public Element addElement(Element element) {
		int elementId = getElementId(element);
		// A clashing elid is replaced by max+1 so element ids stay unique. Example: ids 1, 2, 7
		// and an added element with id 2 gets 8.
		if (getElement(elementId) != null)
			setElementId(element, getMaxElementId() + 1);
		Element body = (Element) document.getRootElement().selectSingleNode("body");
		body.add(element);
		// Clearing caches makes the next lookup see the new element and a new max id.
		reset();
		return element;
	}

	/**
	 * Returns the maximal used element id. This method can also be used to generate new element ids.
	 *
	 * @return Max id, 0 if empty script has been passed.
	 */
	public int getMaxElementId() {
		if (maxElementId == null) {
			try {
				// Cached until reset; an empty body gives 0, so the first new id is 1.
				maxElementId = Collections.max(getElementIds());
			} catch (NoSuchElementException e) {
				maxElementId = 0;
			}
		}
		return maxElementId;
	}

	/**
	 * Returns the maximal used command id. This method can also be used to generate new command ids.
	 *
	 * @return Max id, 0 if empty script has been passed.
	 */
	public int getMaxCommandId() {
		initCommands();
		try {
			// Command ids are compared across all elements, so the result is the script-wide
			// maximum.
			final List<Integer> commandIds = new ArrayList<>();
			for (Integer elementId : getElementIds())
				commandIds.addAll(getCommandIds(elementId));
			return Collections.max(commandIds);
		} catch (NoSuchElementException e) {
			return 0;
		}
	}

	public Element getElement(int elementId) {
		initElements();
		return elements.get(elementId);
	}

	/**
	 * Returns the first element having the given label
	 *
	 * @param label
	 * @param ignoreElementIds elements to be ignored e.g. to only allows to match if not yet matched
	 * @return If has been found
	 */
	public Element getElement(String label, Set<Integer> ignoreElementIds) {
		if (label == null)
			return null;
		initElements();
		// Walks in document order, so the first matching element wins.
		for (Element e : elements.values())
			if (label.equals(getElementLabel(e)) && (ignoreElementIds == null || !ignoreElementIds.contains(getElementId(e))))
				return e;
		return null;
	}

	/**
	 * Position counts from 0 in document order; out of range, including negative, returns null.
	 */
	public Element getElementAt(int position) {
		initElements();
		Iterator<Element> i = elements.values().iterator();
		while (i.hasNext()) {
			Element e = i.next();
			if (position-- == 0)
				return e;
		}
		return null;
	}

	public Element getCommand(int elementId, int commandId) {
		initCommands();
		// Throws NullPointerException when the element id is unknown.
		return commands.get(elementId).get(commandId);
	}

	public StoryElementType getElementType(int elementId) {
		return StoryElementType.getType(getElement(elementId).getName());
	}

	public static String getElementLabel(Element element) {
		// Throws NullPointerException for an element without a label child.
		return element != null ? element.selectSingleNode("label").getText() : null;
	}

	public static void setElementLabel(Element element, String label) {
		Element labelElement = (Element) element.selectSingleNode("label");
		if (labelElement == null)
			labelElement = element.addElement("label");
		labelElement.setText(label);
	}

	public static void setElementId(Element element, int elementId) {
		Element elid = (Element) element.selectSingleNode("elid");
		if (elid == null)
			elid = element.addElement("elid");
		elid.setText(Integer.toString(elementId));
	}

	public static int getElementId(Element element) {
		// Null elements, missing elid and empty elid text all end in IllegalArgumentException.
		Long elementId = element != null ? getId((Element) element.selectSingleNode("elid")) : null;
		if (elementId == null)
			throw new IllegalArgumentException("Missing elid");
		// Stored as long but truncated to int without range checks.
		return elementId.intValue();
	}

	/**
	 * Returns the current clip object id or null if not a mos object.
	 *
	 * @param elementId
	 * @return
	 */
	public Long getElementObjectId(int elementId) {
		if (getElementType(elementId).isMos())
			return getId((Element) getElement(elementId).selectSingleNode("clip/objectid"));
		else return null;
	}

	/**
	 * Returns the current bound clip object id or null if not bound to a clip object. This id might also exist for other element types than mos objects.
	 *
	 * @param elementId
	 * @return
	 */
	public Long getElementBoundObjectId(int elementId) {
		return getId((Element) getElement(elementId).selectSingleNode("objectid"));
	}

	/**
	 * Returns the default clip object id or null if not bound to a clip object. This id might exist only for mos objects and is used as the default clip for the element.
	 *
	 * @param elementId
	 * @return
	 */
	public Long getElementTypeObjectId(int elementId) {
		if (getElementType(elementId).isMos())
			return getId((Element) getElement(elementId).selectSingleNode("objectid"));
		else return null;
	}

	public List<Integer> getCommandIds(int elementId) {
		initCommands();
		return new ArrayList<>(commands.get(elementId).keySet());
	}

	public List<Integer> getElementIds() {
		initElements();
		return new ArrayList<>(elements.keySet());
	}

	public int getElementCount() {
		initElements();
		return elements.size();
	}

	public boolean isEqual(ScriptXml other) {
		if (this == other)
			return true;
		return Utils.compareDocuments(document, other.document);
	}

	public boolean isTechEqual(ScriptXml other) {
		if (this == other)
			return true;
		return Utils.compareDocuments(createNoTextDocument(), other.createNoTextDocument());
	}

	/**
	 * Replaces the invisible zero width non-joiner (U+200C) by a space.
	 *
	 * @param text
	 * @return
	 */
	public static String removeInvisibleUnicodeCharacters(String text) {
		// Replaces only U+200C; other invisible characters stay.
		return text != null ? text.replace('\u200c', ' ') : null;
	}

	private Document createNoTextDocument() {
		Document copy = (Document) document.clone();
		// Compares only the structure, ignoring text content of commands.
		for (Element text : Utils.nodesToElements(copy.selectNodes("//content/text")))
			text.detach();
		return copy;
	}

	private static Long getId(Element element) {
		if (element != null) {
			String text = element.getText();
			// Empty text counts as no id; whitespace-only text fails parsing.
			if (!text.isEmpty()) {
				try {
					return Long.parseLong(text);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid id in element: " + text);
				}
			}
		}
		return null;
	}

	/**
	 * Ordered map keeps document order for position lookups; a duplicate elid keeps only the later
	 * element.
	 */
	private void initElements() {
		if (elements == null) {
			elements = new LinkedHashMap<Integer, Element>();
			for (Element element : Utils.nodesToElementIterator(document.getRootElement().selectNodes("body/*")))
				try {
					// An element without elid throws NullPointerException, not the message below.
					elements.put(Integer.parseInt(element.selectSingleNode("elid").getText()), element);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Invalid elid value");
				}
		}
	}

	private void initCommands() {
		if (commands == null) {
			initElements();
			commands = new LinkedHashMap<Integer, Map<Integer, Element>>();
			for (Map.Entry<Integer, Element> e : elements.entrySet())
				try {
					Map<Integer, Element> elementCommands = new LinkedHashMap<Integer, Element>();
					for (Element cmdid : Utils.nodesToElementIterator(e.getValue().selectNodes("content/*/cmdid")))
						elementCommands.put(Integer.parseInt(cmdid.getText()), cmdid.getParent());
					commands.put(e.getKey(), elementCommands);
				} catch (NumberFormatException x) {
					throw new RuntimeException("Invalid cmdid value");
				}
		}
	}

	/**
	 * Must run after every document edit, since the caches do not follow changes.
	 */
	private void reset() {
		elements = null;
		commands = null;
		maxElementId = null;
	}

}
