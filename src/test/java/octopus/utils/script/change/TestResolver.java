/*
 * Answers ScriptChangeResolver queries from public maps, fields and counters that a test can read
 * or change directly. The static block prepares the config and a Struct once per class load. The
 * constructor seeds two element types and two MOS objects. Lookups read the maps, while
 * saveMosObject and getMosObjectCopyId add objects under ids taken from a counter. Each element
 * type is a three-slot array read by position: the type, the label, and the bound object id.
 */
package octopus.utils.script.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import octopus.common.StoryElementType;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Option;
import octopus.utils.Props;
import octopus.utils.Struct;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigMap;
import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.mos.MosObjXml;

/**
 * The library's caller in the tests: element types, ids, MOS objects, templates and config held in
 * memory, as the real resolver holds them in the database.
 */
public class TestResolver implements ScriptChangeResolver {

	static {
		// Config.init runs only when no variables are loaded yet, so config already loaded by
		// another test class is kept, while a new Struct is set on every class load.
		if (Config.getVars().isEmpty())
			Config.init();
		Global.setStruct(new Struct());
	}

	/** Element type 1 is a studio, 2 a video whose type binds object 500. */
	public final Map<Long, Object[]> types = new HashMap<>();
	/**
	 * Maps object id to MOS XML; getMosObjOwnerId and getMosObjectCopyId treat an id as existing
	 * only if it is a key here.
	 */
	public final Map<Long, String> objects = new HashMap<>();
	/**
	 * Maps object id to owning story id; an object saved with a null story gives the same null
	 * owner as one never entered here.
	 */
	public final Map<Long, Long> owners = new HashMap<>();
	public final Map<Long, String> templates = new HashMap<>();
	/**
	 * Ids made by getMosObjectCopyId, in call order, for tests to check.
	 */
	public final List<Long> copies = new ArrayList<>();
	/**
	 * The only device; getMosDevice and getMosDeviceById return it only for its own mosId or for
	 * device id 7, and null otherwise.
	 */
	public Props device = DynProps.createFromValues("mosId", "VIZ");
	public Long template;
	public boolean confirmRemoval;
	/**
	 * Ids are handed out post-incremented, so the first element id is 100 and the next is 101;
	 * commands start at 50 and objects at 1000.
	 */
	int nextElementId = 100;
	int nextCommandId = 50;
	long nextObjectId = 1000;
	/**
	 * Both setConfig and the ConfigStore from getConfig read and write this one map built over the
	 * defaults.
	 */
	final ConfigMap config = new ConfigMap(Config.getDefaultMap());

	public TestResolver() {
		types.put(1L, new Object[] { StoryElementType.STUDIO, "Studio", null });
		types.put(2L, new Object[] { StoryElementType.VIDEO, "Video", 500L });
		objects.put(100L, mosXml("A100"));
		objects.put(500L, mosXml("A500"));
	}

	/**
	 * Smallest MOS object document the tests use: a fixed device id and slug and group, with only
	 * the objID varying.
	 */
	public static String mosXml(String objId) {
		return "<mos><mosID>VIZ</mosID><mosObj><objID>" + objId + "</objID><objSlug>s</objSlug><objGroup>g</objGroup></mosObj></mos>";
	}

	public void setConfig(ConfigVar var, String value) {
		config.set(var, value);
	}

	private Object[] type(long id) throws ElementTypeNotFoundException {
		Object[] type = types.get(id);
		if (type == null)
			throw new ElementTypeNotFoundException(id);
		return type;
	}

	public String getStoryElementLabel(long elementId) throws ElementTypeNotFoundException {
		// Slot 1 of the type array is the label; an unknown id throws ElementTypeNotFoundException
		// from type.
		return (String) type(elementId)[1];
	}

	public StoryElementType getStoryElementType(long elementTypeId) throws ElementTypeNotFoundException {
		return (StoryElementType) type(elementTypeId)[0];
	}

	public Long getStoryElementObjectId(long elementId) throws ElementTypeNotFoundException {
		// Slot 2 is the bound object id, which is null for type 1.
		return (Long) type(elementId)[2];
	}

	public int getNextElementId() {
		return nextElementId++;
	}

	public int getNextCommandId(int elementId) {
		return nextCommandId++;
	}

	public Props getMosDevice(String mosId) {
		// Compares against the device's current mosId, so a test that replaces device changes
		// which id matches; mosId must not be null.
		return mosId.equals(device.getString("mosId")) ? device : null;
	}

	public Props getMosDeviceById(long deviceId) {
		return deviceId == 7 ? device : null;
	}

	public MosObjXml getMosObjXml(long objectId) {
		String xml = objects.get(objectId);
		// A missing id gives null rather than an exception; a present one is wrapped with the
		// shared device and the script logger.
		return xml == null ? null : new MosObjXml(xml, objectId, device, getLogger());
	}

	public Long getMosObjOwnerId(long objectId) throws MosObjectNotFoundException {
		if (!objects.containsKey(objectId))
			throw new MosObjectNotFoundException();
		// An id missing from objects throws, but a present object saved without a story returns a
		// null owner.
		return owners.get(objectId);
	}

	/**
	 * Ignores newMosId and saves the same XML under a fresh id with no owner; for example, the
	 * first copy of object 500 returns 1000 and adds 1000 to copies.
	 */
	public Long getMosObjectCopyId(long originalObjectId, String newMosId) {
		if (!objects.containsKey(originalObjectId))
			return null;
		long id = saveMosObject(null, objects.get(originalObjectId));
		copies.add(id);
		return id;
	}

	public long saveMosObject(Long storyId, String xml) {
		long id = nextObjectId++;
		objects.put(id, xml);
		owners.put(id, storyId);
		return id;
	}

	public String getCgTemplateName(long cgTemplateId) {
		// Only ids 5 and 6 have names, T5 and T6; only 5 has a MOS id, so template 6 has a name
		// but no device.
		return cgTemplateId == 5 || cgTemplateId == 6 ? "T" + cgTemplateId : null;
	}

	public String getCgTemplateMosId(long cgTemplateId) {
		return cgTemplateId == 5 ? "VIZ" : null;
	}

	public String getStoryTemplate(long templateId) {
		return templates.get(templateId);
	}

	public void setTemplate(Long templateId) {
		template = templateId;
	}

	/**
	 * Tests set confirmRemoval to choose the answer.
	 */
	public boolean clipRemovalConfirmationNeeded() {
		return confirmRemoval;
	}

	public Logger getLogger() {
		return Logger.getLogger(LogTopic.Desktop.Gui.SCRIPT);
	}

	public ConfigStore getConfig() {
		// Each call returns a new ConfigStore, but all of them share the one config map; level and
		// user id are ignored, locks are never reported and options are null.
		return new ConfigStore() {
			public String get(ConfigVar var, ConfigVar.Level level, Long userId, boolean inherit) {
				return config.get(var, inherit);
			}

			public void set(ConfigVar var, String val, ConfigVar.Level level, Long userId) {
				config.set(var, val);
			}

			public Boolean getLockedOverride(ConfigVar var) {
				return null;
			}

			public void setLockedOverride(ConfigVar var, Boolean locked) {
			}

			public void clearUserLevel(ConfigVar var) {
			}

			public List<Option<String>> loadOptions(ConfigSet var) {
				return null;
			}
		};
	}
}
