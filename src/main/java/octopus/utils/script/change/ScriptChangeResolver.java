package octopus.utils.script.change;

import octopus.common.StoryElementType;
import octopus.utils.Props;
import octopus.utils.config.ConfigStore;
import octopus.utils.logger2.Logger;
import octopus.utils.mos.MosObjXml;

/**
 * <p>
 * Resolves ScriptChange parameters. This can be injected into the ScriptChange#apply function.
 * </p>
 * <p>
 * Implementations are <strong>not</strong> context free and have to be renewed after a change to ensure that the next change will receive new data from the server.
 * </p>
 */
public interface ScriptChangeResolver {

	/**
	 * Returns the label for a given element
	 *
	 * @param elementId
	 * @return label
	 */
	public String getStoryElementLabel(long elementId) throws ElementTypeNotFoundException;

	/**
	 * Returns the element type
	 *
	 * @param elementTypeId
	 * @return element type, never null
	 */
	public StoryElementType getStoryElementType(long elementTypeId) throws ElementTypeNotFoundException;

	/**
	 * Returns the object id bound to the given element type, or null.
	 */
	public Long getStoryElementObjectId(long elementId) throws ElementTypeNotFoundException;

	/**
	 * Generates next element id
	 *
	 * @return
	 */
	public int getNextElementId();

	/**
	 * Generates next command id for given element
	 *
	 * @param elementId
	 * @return
	 */
	public int getNextCommandId(int elementId);

	/**
	 * Returns MOS device configuration
	 *
	 * @param mosId
	 * @return Props having keys: mosId, shortName, longName, hidden
	 */
	public Props getMosDevice(String mosId);

	/**
	 * Returns MOS device configuration
	 *
	 * @param deviceId
	 * @return Props having keys: mosId, shortName, longName, hidden
	 */
	public Props getMosDeviceById(long deviceId);

	/**
	 * Returns mos object meta data
	 *
	 * @param objectId
	 * @return
	 */
	public MosObjXml getMosObjXml(long objectId) throws ScriptChangeException;

	/**
	 * Returns mos object owner
	 *
	 * @param objectId
	 */
	public Long getMosObjOwnerId(long objectId) throws ScriptChangeException, ScriptChangeResolver.MosObjectNotFoundException;

	/**
	 * Returns the id of a copy of the original object for the given MOS id.
	 */
	public Long getMosObjectCopyId(long originalObjectId, String newMosId) throws ScriptChangeException;

	/**
	 * Save MOS object to database.
	 *
	 * @param xml
	 * @return MOS object id
	 */
	public long saveMosObject(Long storyId, String xml) throws ScriptChangeException;

	/**
	 * Returns CG template name for given cg template id (mosId+slug)
	 *
	 * @param cgTemplateId cg template id (mosId+slug)
	 * @return
	 */
	public String getCgTemplateName(long cgTemplateId);

	/**
	 * Returns CG template mos id for given cg template id (mosId+slug)
	 *
	 * @param cgTemplateId cg template id (mosId+slug)
	 * @return
	 */
	public String getCgTemplateMosId(long cgTemplateId);

	/**
	 * Return the given story template as a XML script string
	 *
	 * @param templateId
	 * @return XML script string
	 */
	public String getStoryTemplate(long templateId);

	/**
	 * Register the fact that the story has changed to a template
	 *
	 * @param templateId
	 */
	public void setTemplate(Long templateId);

	/**
	 * Whether removing a clip must first be confirmed by the user.
	 */
	boolean clipRemovalConfirmationNeeded();

	public Logger getLogger();

	public ConfigStore getConfig();

	/**
	 * Raised when an element type id cannot be resolved.
	 */
	public static class ElementTypeNotFoundException extends ScriptChangeException {
		private long elementTypeId;

		public ElementTypeNotFoundException(long elementTypeId) {
			this.elementTypeId = elementTypeId;
		}

		public long getElementTypeId() {
			return elementTypeId;
		}
	}

	/**
	 * Raised when a MOS object id does not exist; copyForeignMosObject handles it by dropping the
	 * id element.
	 */
	public static class MosObjectNotFoundException extends ScriptChangeException {
	}

}
