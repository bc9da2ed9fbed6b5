/*
 * Base type for edits that a subclass applies to a script XML document, using a resolver for
 * server data. It carries a user-confirmation flag and the owning story id. copyForeignMosObject
 * uses that story id: when a referenced MOS object belongs to another story or to no story, it
 * saves the object's XML under this story and rewrites the element text to the new id.
 */
package octopus.utils.script.change;

import java.io.Serializable;

import octopus.utils.Utils;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.mos.MosObjXml;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class ScriptChange implements Serializable {

	/**
	 * Use this element id to modify the whole element (not only its content)
	 */
	public static final int CMD_ID_ELEMENT = 0;
	public static final int CMD_ID_ELEMENT_TYPE_BOUND = -1;

	/**
	 * Set this variable if this script change has been confirmed by the user
	 * (all confirmations are bypassed).
	 */
	private Boolean confirmed;

	protected Long storyId;

	public abstract ScriptChangeResult apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException;

	public boolean isConfirmed() {
		// confirmed stays null until confirm is called; Boolean.TRUE.equals treats null as false.
		return Boolean.TRUE.equals(confirmed);
	}

	public void confirm() {
		this.confirmed = true;
	}

	public Long getStoryId() {
		return storyId;
	}

	public void setStoryId(Long storyId) {
		this.storyId = storyId;
	}

	protected void copyForeignMosObject(Element objectidElem, ScriptChangeResolver resolver) throws ScriptChangeException {
		// This is checked before the null element, so a call made before setStoryId fails even
		// when there is nothing to copy.
		if (storyId == null) throw new ScriptChangeException("StoryId is null");
		if (objectidElem == null)
			return;
		String objectidStr = Utils.blankToNull(objectidElem.getText());
		if (objectidStr == null)
			return;
		long objectid;
		try {
			objectid = Long.parseLong(objectidStr);
		} catch (NumberFormatException e) {
			throw new ScriptChangeException();
		}
		Long ownerId;
		try {
			ownerId = resolver.getMosObjOwnerId(objectid);
		} catch (ScriptChangeResolver.MosObjectNotFoundException e) {
			Logger.getLogger(LogTopic.Desktop.Gui.SCRIPT).error(e);
			// An object the resolver cannot find is logged and its objectid element removed from
			// the document.
			objectidElem.detach();
			return;
		}
		// A null owner also counts as foreign, so the object is copied.
		if (ownerId == null || !ownerId.equals(storyId)) {
			MosObjXml mosObjXml = resolver.getMosObjXml(objectid);
			if (mosObjXml == null) {
				Logger.getLogger(LogTopic.Desktop.Gui.SCRIPT).error("MosObject not found", "objectId", objectid);
				return;
			}
			objectidElem.setText(String.valueOf(resolver.saveMosObject(storyId, mosObjXml.getOriginalXmlString())));
		}
	}

}
