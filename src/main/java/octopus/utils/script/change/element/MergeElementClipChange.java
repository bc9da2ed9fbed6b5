/*
 * Merges a clip XML fragment into the clip child of one element found by elid. A missing clip is
 * created first. A fragment whose root has no content leaves the clip unchanged, and a parse
 * failure is wrapped as a ScriptChangeException.
 */
package octopus.utils.script.change.element;

import octopus.utils.XmlUtils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

/**
 * Merges incoming clip xml into the element's clip.
 */
public class MergeElementClipChange extends ElementChange {
	private final String clipXml;

	public MergeElementClipChange(int elementId, String clipXml) {
		super(elementId);

		this.clipXml = clipXml;
	}

	@Override
	public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver)
			throws ScriptChangeException {
		Element element = getElement(doc);

		// The new empty clip stays attached even when the update below has no content.
		Element clip = element.element("clip");
		if (clip == null) {
			clip = new DefaultElement("clip");
			element.add(clip);
		}

		try {
			Element update = DocumentHelper.parseText(clipXml).getRootElement();

			// For input such as <clip/> no merge happens.
			if (update.hasContent())
				XmlUtils.merge(update, clip);
		} catch (DocumentException e) {
			throw new ScriptChangeException(e);
		}

		return new ScriptChangeResult.Element(getElementId());
	}
}
