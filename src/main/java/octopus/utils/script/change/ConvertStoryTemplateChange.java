/*
 * Converts a story's script document to the layout of a story template that the resolver supplies
 * as XML, pairing script elements with template elements either by position or by label, as the
 * config selects. The config also decides whether an element-count mismatch is rejected or
 * tolerated; in label mode a second check runs after matching, and leftover template elements can
 * be appended at the end. For each pair, transferProperties gives the script element the
 * template's bound MOS object as a copy id, its label and its element name. Only after every
 * element is converted does the resolver record the template id.
 */
package octopus.utils.script.change;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import octopus.utils.CannotHappenException;
import octopus.utils.config.Config;
import octopus.utils.script.change.element.ElementChange;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ConvertStoryTemplateChange extends ElementChange {

	public enum ExtraElementsAction { FORBIDDEN, END }
	public enum MissingElementsAction { FORBIDDEN, FILL }
	public enum ElementMatchingMode { POSITION, LABEL }

	private final long templateId;

	public ConvertStoryTemplateChange(long templateId) {
		this.templateId = templateId;
	}

	@Override
	public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
		try {
			String templateXml = resolver.getStoryTemplate(templateId);
			if (templateXml == null)
				throw new CannotHappenException("Template not found: " + templateId);
			ScriptXml template = new ScriptXml(templateXml);
			ScriptXml script = new ScriptXml(doc);
			// The three config strings go through Enum.valueOf, so a value that matches no
			// constant name throws IllegalArgumentException, not a ScriptChangeException.
			ElementMatchingMode matchingMode = ElementMatchingMode.valueOf(Config.Core.Script.conversionElementMatchingMode.get(resolver.getConfig()));
			ExtraElementsAction extraAction = ExtraElementsAction.valueOf(Config.Core.Script.conversionExtraElementsAction.get(resolver.getConfig()));
			MissingElementsAction missingAction = MissingElementsAction.valueOf(Config.Core.Script.conversionMissingElementsAction.get(resolver.getConfig()));
			// Fewer script than template elements means the template has extras, governed by
			// extraAction; more means the story has elements the template lacks, governed by
			// missingAction. Example: script 3, template 5, FORBIDDEN gives
			// TOO_MANY_TEMPLATE_ELEMENTS before anything is changed.
			if (script.getElementCount() < template.getElementCount()) {
				if (extraAction == ExtraElementsAction.FORBIDDEN)
					throw new ScriptChangeConversionException(ScriptChangeConversionException.Reason.TOO_MANY_TEMPLATE_ELEMENTS);
			} else if (script.getElementCount() > template.getElementCount()) {
				if (missingAction == MissingElementsAction.FORBIDDEN)
					throw new ScriptChangeConversionException(ScriptChangeConversionException.Reason.TOO_MANY_STORY_ELEMENTS);
			}
			Set<Integer> usedElementIds = new HashSet<>();
			Set<Integer> unmatchedElementIds = new HashSet<>();
			// Runs to the larger count, and getElementAt returns null past the end; with script 3
			// and template 5, steps 3 and 4 have no script element.
			for (int i = 0; i < Math.max(script.getElementCount(), template.getElementCount()); i++) {
				Element scriptElement = null;
				Element templateElement = null;
				if (matchingMode == ElementMatchingMode.POSITION) {
					scriptElement = script.getElementAt(i);
					templateElement = template.getElementAt(i);
				} else if (matchingMode == ElementMatchingMode.LABEL) {
					scriptElement = script.getElementAt(i);
					// Takes the first template element with the same label whose id is not yet
					// used, so duplicate labels pair up in order. A null script element has a null
					// label and matches nothing.
					templateElement = template.getElement(ScriptXml.getElementLabel(scriptElement), usedElementIds);
					if (templateElement != null)
						usedElementIds.add(ScriptXml.getElementId(templateElement));
					else if (scriptElement != null)
						unmatchedElementIds.add(ScriptXml.getElementId(scriptElement));
				}
				// A template element with no partner is cloned and appended; addElement gives it a
				// new elid if its id is already taken in the script.
				if (scriptElement == null && templateElement != null)
					scriptElement = script.addElement((Element) templateElement.clone());
				// Does nothing when templateElement is null, so an unmatched script element keeps
				// its own properties.
				transferProperties(templateElement, scriptElement, resolver);
			}
			if (matchingMode == ElementMatchingMode.LABEL) {
				if (missingAction == MissingElementsAction.FORBIDDEN && !unmatchedElementIds.isEmpty())
					throw new ScriptChangeConversionException(ScriptChangeConversionException.Reason.TOO_MANY_STORY_ELEMENTS);
				// getElementIds returns a new list, so removeAll leaves the template's cached ids
				// untouched.
				List<Integer> extraElementIds = template.getElementIds();
				extraElementIds.removeAll(usedElementIds);
				if (extraAction == ExtraElementsAction.FORBIDDEN && !extraElementIds.isEmpty())
					throw new ScriptChangeConversionException(ScriptChangeConversionException.Reason.TOO_MANY_TEMPLATE_ELEMENTS);
				// Leftover template elements are appended in template order, each with its
				// properties transferred.
				if (extraAction == ExtraElementsAction.END)
					for (Integer extraElementId : extraElementIds) {
						Element extraTemplateElement = template.getElement(extraElementId);
						Element extraScriptElement = script.addElement((Element) extraTemplateElement.clone());
						transferProperties(extraTemplateElement, extraScriptElement, resolver);
					}
			}
			// Skipped whenever anything above throws, so a failed conversion never registers the
			// template.
			resolver.setTemplate(templateId);
			return new ScriptChangeResult.Element(CMD_ID_ELEMENT);
		} catch (DocumentException e) {
			throw new ScriptChangeException(e);
		}
	}

	private void transferProperties(Element templateElement, Element scriptElement, ScriptChangeResolver resolver) throws ScriptChangeException {
		if (templateElement != null) {
			// The script element is bound to a copy of the template element's bound MOS object,
			// not to that object itself.
			setMosObject(scriptElement, CMD_ID_ELEMENT_TYPE_BOUND, MosObjectId.createMosObjectCopyId(getElementBoundMosObjectId(templateElement)), null, resolver);
			ScriptXml.setElementLabel(scriptElement, ScriptXml.getElementLabel(templateElement));
			scriptElement.setName(templateElement.getName());
		}
	}

}
