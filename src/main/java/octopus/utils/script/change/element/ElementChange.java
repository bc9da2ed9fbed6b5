/*
 * Provides the shared base for edits that a subclass applies to a dom4j script document through
 * apply. Elements are found as direct children of script/body by their elid child. Reads, saves
 * and copies of MOS objects go through the ScriptChangeResolver passed to each call. The media
 * map, filled by setMedia, holds original object XML by id and is handed to the resolver whenever
 * a copy id is requested. A default bound object id comes from a script taken from the MOS
 * device's configuration and run in a javax.script engine.
 */
package octopus.utils.script.change.element;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import octopus.common.StoryElementType;
import octopus.utils.CannotHappenException;
import octopus.utils.ConsoleUtils;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.Utils;
import octopus.utils.config.Config;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.mos.MosObjXml;
import octopus.utils.mos.MosartUtils;
import octopus.utils.script.change.MosObjectId;
import octopus.utils.script.change.ScriptChange;
import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;
import octopus.utils.script.change.command.CommandNotFoundException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public abstract class ElementChange extends ScriptChange {
	/**
	 * Value matched against each element's elid child; it must be non-null before
	 * getElement(Document) or getElementContent is called, because both unbox it to an int.
	 */
	private Integer elementId;
	/**
	 * Maps a MOS object id to its original XML as a string; an id with no entry gives null XML
	 * when a copy id is requested.
	 */
	private Map<Long, String> media = new HashMap<>();

	protected ElementChange() {
		this(null);
	}

	protected ElementChange(Integer elementId) {
		this.elementId = elementId;
	}

	@Override
	abstract public ScriptChangeResult.Element apply(Document doc, ScriptChangeResolver resolver)
			throws ScriptChangeException;

	/**
	 * A null or empty collection leaves the previous map in place; otherwise the map is replaced,
	 * entries without an object id are skipped, and for a duplicate id the last entry wins.
	 */
	protected final void setMedia(Collection<MosObjXml> media) {
		if (media == null || media.isEmpty())
			return;

		this.media.clear();

		for (MosObjXml m : media)
			if (m.getObjectId() != null)
				this.media.put(m.getObjectId(), m.getOriginalXml().asXML());
	}

	protected Integer getElementId() {
		return elementId;
	}

	protected void setElementId(Integer elementId) {
		this.elementId = elementId;
	}

	/**
	 * Returns null when the document has no script/body path.
	 */
	protected Element getBody(final Document doc) {
		return (Element) doc.selectSingleNode("script/body");
	}

	protected Element getElement(final Document doc) throws ElementNotFoundException {
		return getElement(doc, elementId);
	}

	/**
	 * Returns null when the element has no content child.
	 */
	protected Element getElementContent(final Document doc) throws ElementNotFoundException {
		return (Element) getElement(doc, elementId).selectSingleNode("content");
	}

	protected Element getElement(final Document doc, final int elementId) throws ElementNotFoundException {
		final List<Node> matches = doc.selectNodes("script/body/*[elid=" + elementId + "]");

		if (matches.isEmpty())
			throw new ElementNotFoundException(elementId);

		if (matches.size() > 1)
			throw new CannotHappenException("More than one element with elid: " + elementId);

		return (Element) matches.get(0);
	}

	/**
	 * Returns id value of element or null.
	 */
	protected Long getId(Element element) throws ScriptChangeException {
		// A null element, or one with empty text, yields null.
		if (element == null)
			return null;

		String text = element.getText();

		// The text is not trimmed, so " 12" fails to parse and surfaces as a ScriptChangeException
		// wrapping the NumberFormatException.
		try {
			return text != null && !text.isEmpty() ? Long.parseLong(text) : null;
		} catch (NumberFormatException e) {
			throw new ScriptChangeException(e);
		}
	}

	/**
	 * Unlike getId, the text is trimmed, so " 12 " gives 12 and blank text gives null; the element
	 * itself must not be null.
	 */
	protected static Integer getInt(Element element) throws ScriptChangeException {
		String value = element.getTextTrim();

		try {
			return value.isEmpty() ? null : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ScriptChangeException(e);
		}
	}

	/**
	 * Detaches only the first node that matches name; any further matches stay.
	 */
	protected static void removeElement(Element parent, String name) {
		Element element = (Element) parent.selectSingleNode(name);
		if (element != null)
			element.detach();
	}

	/**
	 * Returns element with specified value. Value remains unchanged if null
	 * value provided.
	 */
	protected Element createOrUpdateElement(Element parent, String name, String value) {
		Element element;

		// The first existing match is reused, so repeated calls never create duplicate children.
		element = (Element) parent.selectSingleNode(name);
		if (element == null)
			element = parent.addElement(name);

		// An empty string clears the text, while null leaves the current text unchanged.
		if (value != null) {
			element.setText(value);
		}

		return element;
	}

	/**
	 * Renames the element to the type's tag, sets its label from the resolver, gives MOS types a
	 * clip skeleton, and always ensures a direct objectid child. When setBoundMosObj is true, the
	 * type's configured object id is written into that child as a copy.
	 */
	protected void setElementType(Element element, StoryElementType type, long elementTypeId,
								  boolean setBoundMosObj, ScriptChangeResolver resolver)
			throws ScriptChangeResolver.ElementTypeNotFoundException, ScriptChangeException {
		element.setName(type.getTagName());

		createOrUpdateElement(element, "label", resolver.getStoryElementLabel(elementTypeId));

		if (type.isMos()) {
			// An existing clip is kept untouched; only a missing one gets empty objectid, in and
			// out children.
			Element clip = (Element) element.selectSingleNode("clip");

			if (clip == null) {
				clip = element.addElement("clip");

				clip.addElement("objectid");
				clip.addElement("in");
				clip.addElement("out");
			}
		}

		// This is the element's own objectid child, distinct from clip/objectid, which holds the
		// clip's object.
		Element boundObjectidElem = element.element("objectid");
		if (boundObjectidElem == null)
			boundObjectidElem = element.addElement("objectid");

		if (setBoundMosObj) {
			Long objectId = resolver.getStoryElementObjectId(elementTypeId);

			// A type with no configured object clears the bound id. If the resolver returns no
			// copy id, the previous text is left as it was.
			if (objectId == null) {
				boundObjectidElem.setText("");
			} else {
				Long copyId = resolver.getMosObjectCopyId(objectId, media.get(objectId));
				if (copyId != null)
					setMosObject(element, "objectid",
							MosObjectId.createMosObjectId(copyId), null, resolver);
			}
		}
	}

	protected StoryElementType getElementType(Element element) {
		return StoryElementType.getType(element.getName());
	}

	/**
	 * Reads the first tagName match under parent and parses it with getId.
	 */
	protected Long getMosObjectId(Element parent, String tagName) throws ScriptChangeException {
		return getId((Element) parent.selectSingleNode(tagName));
	}

	protected Long getElementMosObjectId(Element element) throws ScriptChangeException {
		Element clip = element.element("clip");
		return clip == null ? null : getMosObjectId(clip, "objectid");
	}

	protected Long getElementBoundMosObjectId(Element element) throws ScriptChangeException {
		return element == null ? null : getMosObjectId(element, "objectid");
	}

	/**
	 * An objectType of 0 puts the id in clip/objectid and requires a MOS element type. Any other
	 * value writes objectid directly on the element.
	 */
	protected Long setMosObject(Element element, int objectType, MosObjectId objectId,
			String mosObjXml, ScriptChangeResolver resolver) throws ScriptChangeException {
		Element clipElement = element;

		if (objectType == 0) {
			clipElement = createOrUpdateElement(element, "clip", null);

			StoryElementType type = getElementType(element);
			if (!type.isMos())
				throw new ElementCanNotContainMosException(type);
		}

		return setMosObject(clipElement, "objectid", objectId, mosObjXml, resolver);
	}

	protected Long setMosObject(Element element, String tagName, MosObjectId objectId,
			String mosObjXml, ScriptChangeResolver resolver) throws ScriptChangeException {
		// If the object is a Mosart template, save a copy with an empty object group
		// and use the id of that copy instead.

		if (objectId != null && objectId.hasObjectId()) {
			MosObjXml mosObj = resolver.getMosObjXml(objectId.getObjectId());
			if (mosObj != null) {
				// Caller-supplied XML replaces the stored XML but keeps the stored id, device and
				// logger, so the template test below runs on the new XML.
				if (mosObjXml != null)
					mosObj = new MosObjXml(
							mosObjXml, mosObj.getObjectId(), mosObj.getDev(), mosObj.getLogger());
				if (MosartUtils.isMosartTemplate(mosObj)) {
					// The template is cloned with an empty object group and saved as a new object,
					// and that new id replaces objectId. When XML was supplied, it is also swapped
					// for the cleaned XML, so the branch below saves it again under the new id.
					MosObjXml newMosObj = mosObj.clone();
					newMosObj.setObjGroup("");
					String newXml = Utils.formatXml(newMosObj.getOriginalXml());
					if (mosObjXml != null)
						mosObjXml = newXml;
					objectId = MosObjectId.createMosObjectId(resolver.saveMosObject(null, newXml));
				}
			}
		}

		Element objectIdElem = createOrUpdateElement(element, tagName, null);

		Long res;
		// There are three outcomes. An id without XML is written either as the resolver's copy id
		// (blank if none) or as-is with no save. XML is saved under the given id, or under a null
		// id when there is none, and the returned id is written. With neither, the text is cleared
		// and null is returned.
		if (objectId != null && objectId.hasObjectId() && mosObjXml == null) {
			if (objectId.isCopy()) {
				res = resolver.getMosObjectCopyId(objectId.getObjectId(), mosObjXml);
				objectIdElem.setText(res != null ? Long.toString(res) : "");
			} else {
				res = objectId.getObjectId(); // no save, only setting
				objectIdElem.setText(Long.toString(res));
			}
		} else if (mosObjXml != null) {
			res = resolver.saveMosObject(objectId != null ? objectId.getObjectId() : null, mosObjXml);
			objectIdElem.setText(Long.toString(res));
		} else {
			// neither object id nor xml -- leave blank
			res = null;
			objectIdElem.setText("");
		}

		return res;
	}

	/**
	 * Does nothing for a null id. An existing non-blank bound value is kept unless
	 * scriptMosObjInsertOverwritesBound is enabled. commandId is passed to the script as subelid,
	 * and the result is written through setMosObject without XML.
	 */
	protected void onObjectIdChange(Long objectId, Element elem, Integer commandId, String boundTagName,
			ScriptChangeResolver resolver) throws ElementNotFoundException,
			CommandNotFoundException, ScriptChangeException {

		if (objectId == null)
			return;

		// if current bound object is not empty and scriptMosObjInsertOverwritesBound preference is false
		if (Utils.blankToNull(elem.elementText(boundTagName)) != null &&
			!Config.Core.Script.scriptMosObjInsertOverwritesBound.get(resolver.getConfig()))
			return;

		// The whole document root is passed so the script can inspect the full script tree.
		Long boundObjectId = getDefaultBoundMosObjectId_forMosObj(
				objectId, getElementId(), commandId,
				elem.getDocument().getRootElement(), resolver);

		// store bound object id
		if (boundObjectId == null)
			return;

		setMosObject(elem, boundTagName,
				MosObjectId.createMosObjectId(boundObjectId), null, resolver);
	}

	/**
	 * Every descendant objectid and boundobjectid with non-empty text is replaced by the
	 * resolver's copy id, or cleared when there is none. A non-numeric id stops the loop with a
	 * ScriptChangeException, and ids already rewritten stay rewritten.
	 */
	protected void copyPrivateObjects(Element root, ScriptChangeResolver resolver) throws ScriptChangeException {
		for (Element objectIdElem : Utils.nodesToElementIterator(

				root.selectNodes(".//objectid|.//boundobjectid"))) {

			String objectIdStr = objectIdElem.getText();
			if (objectIdStr == null || objectIdStr.isEmpty())
				continue;

			try {
				long objectId = Long.parseLong(objectIdStr);

				Long objectCopyId = resolver.getMosObjectCopyId(objectId, media.get(objectId));

				objectIdElem.setText(objectCopyId != null ? Long.toString(objectCopyId) : "");
			} catch (NumberFormatException e) {
				throw new ScriptChangeException(e);
			}
		}
	}

	/**
	 * Argument passed to the script function determining the default bound MOS object:
	 *
	 *   <pre>
	 *   {
	 *      'mosDevice': ...,	// * 1) Contains mosDevice config props
	 *      'mosObj': ...,		// * 2) Contains mosObjXml
	 *      'elid': ...,		// 3) Contains element id
	 *      'subelid': ...,		// 4) Contains subelement id
	 *      'script': ...		// 5) Contains script root element
	 *   }
	 *   </pre>
	 *
	 *   Fields marked by * are set for both function calls (MOS object and CG template ones).
	 */
	public static class DefaultBoundMosObjectIdParam {
		private Props mosDevice;
		private MosObjXml mosObj;
		private Integer elid;
		private Integer subelid;
		private Element script;

		/**
		 * mosObj is not set here; callers must call setMosObj before passing the object to the
		 * script.
		 */
		public DefaultBoundMosObjectIdParam(final Props mosDevice, final Integer elid, final Integer subelid,
				final Element script) {
			super();
			this.mosDevice = mosDevice;
			this.elid = elid;
			this.subelid = subelid;
			this.script = script;
		}

		public Props getMosDevice() {
			return mosDevice;
		}

		public void setMosDevice(Props mosDevice) {
			this.mosDevice = mosDevice;
		}

		public MosObjXml getMosObj() {
			return mosObj;
		}

		public void setMosObj(MosObjXml mosObj) {
			this.mosObj = mosObj;
		}

		public Integer getElid() {
			return elid;
		}

		public void setElid(Integer elid) {
			this.elid = elid;
		}

		public Integer getSubelid() {
			return subelid;
		}

		public void setSubelid(Integer subelid) {
			this.subelid = subelid;
		}

		public Element getScript() {
			return script;
		}

		public void setScript(Element script) {
			this.script = script;
		}
	}

	/**
	 * Returns object id that should be saved as default bound object id, or null if
	 * no default bound object should be inserted.
	 * <p/>
	 * Calls javascript function to determine default bound mosobj.
	 *
	 * @param objectId Affected object.
	 * @param elid     Element id.
	 * @param subelid  Subelement id
	 * @param script   script xml
	 * @return General object id of a bound object required.
	 */
	public static Long getDefaultBoundMosObjectId_forMosObj(Long objectId, Integer elid, Integer subelid,
			Element script, ScriptChangeResolver resolver)
			throws ScriptChangeException {
		if (objectId == null)
			return null;
		MosObjXml mosObj = resolver.getMosObjXml(objectId);
		// Without a device there is no place to read the fill script from, so no default is
		// computed.
		if (mosObj == null || mosObj.getDev() == null)
			return null;

		DefaultBoundMosObjectIdParam param = new DefaultBoundMosObjectIdParam(mosObj.getDev(), elid, subelid, script);
		param.setMosObj(mosObj);
		return getDefaultBoundMosObjectId(param, resolver);
	}

	/**
	 * Builds an in-memory MOS description with no object id. It carries the device's mosId, the
	 * objID EMBEDDED, PLAYLIST external metadata and an embedded_item payload with an empty fields
	 * element. It is given to the fill script in place of a stored object.
	 */
	private MosObjXml createSimpleQuickCG(Props mosDevice, ScriptChangeResolver resolver) {
		Element mos = new DefaultElement("mos");
		mos.add(Utils.createElement("mosID", mosDevice.getString("mosId")));
		Element mosObj = new DefaultElement("mosObj");
		mos.add(mosObj);

		mosObj.add(Utils.createElement("objID", "EMBEDDED"));
		Element emd = new DefaultElement("mosExternalMetadata");
		mosObj.add(emd);

		emd.add(Utils.createElement("mosScope", "PLAYLIST"));
		emd.add(Utils.createElement("mosSchema", "http://www.vizrt.com/mosObj/embedded"));
		Element payload = new DefaultElement("mosPayload");
		emd.add(payload);

		Element embedded = new DefaultElement("embedded_item");
		payload.add(embedded);
		embedded.add(Utils.createElement("external_id", "?"));

		Element fields = new DefaultElement("fields");
		embedded.add(fields);

		return new MosObjXml(Utils.formatXml(mos), null, mosDevice, resolver.getLogger());
	}

	/**
	 * Returns the id of a MOS object to bind to a story element.
	 *
	 * @param cgTemplateId Id of a CG template contained in a story element.
	 * @param elid         Element id.
	 * @param subelid      Subelement id.
	 * @param subelem      &lt;subelem/&gt; element.
	 * @param script       &lt;script/&gt; element.
	 * @return Id of a MOS object to bind to a story element or null.
	 */
	protected Long getDefaultBoundMosObjectId_forCG(Long cgTemplateId, Integer elid, Integer subelid,
			Element subelem, Element script, ScriptChangeResolver resolver) {
		if (cgTemplateId == null)
			return null;
		String cgTemplateName = resolver.getCgTemplateName(cgTemplateId);
		if (cgTemplateName == null)
			return null;

		// When the template has no MOS id of its own, the id is taken from the device whose
		// numeric id is in the subelement's mosdevice child.
		String mosId = resolver.getCgTemplateMosId(cgTemplateId);
		if (mosId == null) {
			String mosdevice = Utils.blankToNull(subelem.elementText("mosdevice"));
			if (mosdevice == null)
				return null; // no MOS device affiliation

			long deviceId;
			try {
				deviceId = Long.parseLong(mosdevice);
			} catch (NumberFormatException e) {
				// A non-numeric device id is logged and treated as having no device, rather than
				// failing the change.
				Logger.getLogger(LogTopic.Desktop.Gui.SCRIPT).error(e);
				return null;
			}

			Props devProps = resolver.getMosDeviceById(deviceId);
			if (devProps == null)
				return null;

			mosId = devProps.getString("mosId");
		}

		Props mosDevice = resolver.getMosDevice(mosId);
		if (mosDevice == null)
			return null;

		// for this, we also fake a simple mosObj
		DefaultBoundMosObjectIdParam param = new DefaultBoundMosObjectIdParam(mosDevice, elid, subelid, script);
		param.setMosObj(createSimpleQuickCG(mosDevice, resolver));
		return getDefaultBoundMosObjectId(param, resolver);
	}

	/**
	 * @param param Argument passed to the script function.
	 * @return Bound MOS object id or null.
	 */
	public static Long getDefaultBoundMosObjectId(DefaultBoundMosObjectIdParam param,
			ScriptChangeResolver resolver) {
		// Each device may carry its own fill script; a blank or missing boundMosObjFillScript
		// means no default bound object.
		String script = Utils.
				blankToNull(param.getMosDevice().getString("boundMosObjFillScript"));
		if (script == null)
			return null;

		try {
			// A new engine is created on each call, so functions defined by one evaluation are not
			// visible to the next. A missing engine yields null.
			ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName(Global.getScriptingEngineName());
			if (scriptEngine == null)
				return null;

			ConsoleUtils.prepareContext(scriptEngine.getContext(), scriptEngine, null, null, false);
			scriptEngine.put("log", resolver.getLogger());

			scriptEngine.eval(script);

			// The evaluated script must define getDefaultBoundMosObjectId(param, resolver).
			Object scriptRes = ((Invocable) scriptEngine).invokeFunction(
					"getDefaultBoundMosObjectId", param, resolver);

			// Only a Long result is accepted; null, or any other type including other number
			// types, yields null.
			return !(scriptRes instanceof Long) ? null : (Long) scriptRes;
		} catch (Exception e) {
			resolver.getLogger().error(e);
			return null;
		}
	}
}
