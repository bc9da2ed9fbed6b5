/*
 * Inserts every top-level body element of a stored story template into the current script. The
 * template is fetched as text from the resolver and parsed. Each direct child of its script/body
 * is then serialised and handed to its own AddElementChange, all targeting beforeElementId. A null
 * beforeElementId is passed through to AddElementChange unchanged.
 */
package octopus.utils.script.change.element;

import octopus.utils.Utils;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class InsertTemplateChange extends ElementChange {

	private final long templateId;
	private final Integer beforeElementId;

	public InsertTemplateChange(long templateId, Integer beforeElementId) {
		this.templateId = templateId;
		this.beforeElementId = beforeElementId;
	}

	@Override
	public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver)
			throws ScriptChangeException {
		try {
			// Unparsable template text is reported as a ScriptChangeException with no cause
			// attached.
			Document template = DocumentHelper.parseText(resolver.getStoryTemplate(templateId));

			for (Element element : Utils.nodesToElementIterator(template.selectNodes("script/body/*")))
				new AddElementChange(element.asXML(), null, true, beforeElementId).apply(doc, resolver);
		} catch (DocumentException e) {
			throw new ScriptChangeException();
		}

		// Returns -1 instead of any inserted element's id.
		return new ScriptChangeResult.Element(-1);
	}
}
