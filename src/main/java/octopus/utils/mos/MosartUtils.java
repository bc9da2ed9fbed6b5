/*
 * Wraps the Mosart template markup carried in a MOS object's external metadata as a tree of views
 * over dom4j elements: templates hold variants and keys, variants hold transitions and fields, and
 * transitions hold fields. Each wrapper reads and writes attributes directly on its element and
 * builds its child maps lazily on first access. Methods that add or remove child elements reset
 * the matching cached map, so the next getter rebuilds it from the XML. Static helpers collect,
 * merge and delete field elements for both variants and transitions. A separate entry point runs a
 * configured script that fills an instance MOS object from its template.
 */
package octopus.utils.mos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import octopus.utils.ConsoleUtils;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.Utils;
import octopus.utils.logger2.Logger;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class MosartUtils {
	
	public static final String INSTANCE_OBJ_GROUP = "";
	public static final String DFLT_TEMPLATES_OBJ_GROUP = "TEMPLATES";
	public static final String MOSART_TEMPLATE_FORM_NAME = "MosartTemplate";
	public static final String MOSART_MOS_OBJ_FORM_NAME = "StoryContentMosObjectMosart";
	
	/**
	 * True when the object's group equals one trimmed entry of the device's semicolon-separated
	 * mosartTemplatesObjGroup setting. For example, "TEMPLATES; GFX" matches the group "GFX". A
	 * null object, a null device or a blank setting gives false. The -1 limit keeps trailing empty
	 * entries, so "A;" also offers "" as a candidate.
	 */
	public static boolean isMosartTemplate(MosObjXml mosObj) {
		if (mosObj == null || mosObj.getDev() == null) return false;
		
		String groups = Utils.blankToNull(mosObj.getDev().getString("mosartTemplatesObjGroup"));
		if (groups == null) return false;
		
		for (String group : groups.split(";", -1)) {
			if (mosObj.getObjGroup().equals(group.trim())) return true;
		}
		
		return false;
	}
	
	/**
	 * Has no members; it is only handed to the script as its context argument.
	 */
	public static class BoundMosObjFillScriptContext {
		
	}
	
	// mosObj - the template mos object
	// boundMosObj - the instance mos object bound to the the template mos object
	public static void runBoundMosObjFillScript(MosObjXml mosObj, BoundMosObjFillScriptContext context, Props devProps, Logger logger, MosObjXml boundMosObj) {
		// A blank or missing boundMosObjFillScript setting means there is nothing to run, so the
		// method returns without creating an engine.
		String script = Utils.blankToNull(devProps.getString("boundMosObjFillScript"));
		if (script == null) return;
		try {
			// A new engine is created on every call, so script state does not carry over between
			// calls. Evaluating the script defines its functions, so eval must come before
			// invokeFunction. fillBoundMosObj then receives the template, the context, the device
			// properties and the instance, in that order.
			ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName(Global.getScriptingEngineName());
			if (scriptEngine == null) {
				logger.error("Script engine not found");
				return;
			}
			ConsoleUtils.prepareContext(scriptEngine.getContext(), scriptEngine, null, null, false);
			scriptEngine.put("log", logger);
			scriptEngine.eval(script);
			((Invocable)scriptEngine).invokeFunction("fillBoundMosObj", mosObj, context, devProps, boundMosObj);
		} catch (Exception e) {
			// Every failure is logged and swallowed, so the caller carries on without the fill.
			// This includes a script error, a script that lacks fillBoundMosObj, or an engine that
			// is not Invocable.
			logger.error(e);
		}
	}
	
	/**
	 * Keeps templates keyed by name in the order they are first added.
	 */
	public static class MosartTemplates {
		public MosartTemplates() {}

		public MosartTemplates(MosObjXml mosObj) {
			addTemplates(mosObj);
		}

		public Collection<MosartTemplate> getTemplates() {
			return templates.values();
		}
		
		/**
		 * Returns the first template in insertion order, as chosen by Utils.firstFromList over the
		 * map values.
		 */
		public MosartTemplate getFirstTemplate() {
			return Utils.firstFromList(getTemplates());
		}
		
		public MosartTemplate getTemplate(String name) {
			return templates.get(name);
		}		
		
		/**
		 * Visits every mosExternalMetadata/mosPayload/mosarttemplate/type path, across all
		 * occurrences at each level. A later type with an already seen name replaces the stored
		 * template but keeps the earlier map position. The method is final because a constructor
		 * calls it.
		 */
		public final void addTemplates(MosObjXml mosObj) {
			for (Element emd : mosObj.getOriginalMosObj().elements("mosExternalMetadata")) {
				for (Element mosPayload : emd.elements("mosPayload")) {
					for (Element mosarttemplate : mosPayload.elements("mosarttemplate")) {
						for (Element type : mosarttemplate.elements("type")) {
							MosartTemplate template = new MosartTemplate(type);
							templates.put(template.getName(), template);
						}
					}
				}
			}
		}
		
		private Map<String, MosartTemplate> templates = new LinkedHashMap<>();
	}
	
	public static class MosartTemplate {
		public MosartTemplate(MosObjXml mosObjXml) {
			// Wraps only the first type element that matches the path, unlike MosartTemplates,
			// which collects all of them.
			this((Element)mosObjXml.getOriginalMosObj().selectSingleNode("mosExternalMetadata/mosPayload/mosarttemplate/type"));
		}		
		
		public MosartTemplate(Element elem) {
			this.elem = elem;
		}

		public Element getElem() {
			return elem;
		}

		public void setElem(Element elem) {
			this.elem = elem;
		}
		
		public String getName() {
			return elem.attributeValue("name");
		}

		public String getCategory() {
			return elem.attributeValue("category");
		}
		
		public void setName(String name) {
			MosartUtils.setAttributeValue(elem, "name", name);
		}
		
		public void setCategory(String category) {
			MosartUtils.setAttributeValue(elem, "category", category);
		}
		
		/**
		 * Builds the map from variants/variant children once, keyed by their name attribute, and
		 * returns the cached map itself on later calls. A variant without a name is stored under a
		 * null key. Later duplicates overwrite earlier ones.
		 */
		public Map<String, MosartVariant> getVariants() {
			if (variants == null) {
				variants = new LinkedHashMap<>();
				Element variantsElem = elem.element("variants");
				if (variantsElem != null) {
					for (Element variantElem : variantsElem.elements("variant")) {
						MosartVariant variant = new MosartVariant(variantElem);
						variants.put(variant.getName(), variant);
					}
				}
			}
			return variants;
		}
		
		public MosartVariant getFirstVariant() {
			return Utils.firstValueFromMap(getVariants());
		}
		
		/**
		 * Creates the variants container when it is missing and appends an empty, unnamed variant.
		 * The cache is reset so the next getVariants call picks up the new variant, under a null
		 * key until it is named.
		 */
		public void addVariant() {
			Element variantsElem = elem.element("variants");
			if (variantsElem == null) {
				variantsElem = new DefaultElement("variants");
				elem.add(variantsElem);
			}
			variantsElem.add(new DefaultElement("variant"));
			variants = null;
		}
		
		public MosartTransition getFirstTransition() {
			MosartVariant variant = getFirstVariant();
			return variant == null ? null : variant.getFirstTransition();
		}		
		
		/**
		 * Reduces the template to a single variant that holds a single transition. The first
		 * variant is looked up before any elements are removed; its wrapper still points at the
		 * retained element when its own deleteOtherChoices is called. Nothing changes if the
		 * template has no variant.
		 */
		public void deleteOtherChoices() {
			MosartVariant firstVariant = getFirstVariant();
			if (firstVariant != null) {
				Element variantsElem = elem.element("variants");
				if (variantsElem != null) {
					boolean first = true;
					for (Element variantElem : variantsElem.elements("variant")) {
						if (first) first = false;
						else variantsElem.remove(variantElem);
					}
				}
				firstVariant.deleteOtherChoices();
				variants = null;
			}
		}
		
		/**
		 * Removes the variant children but leaves an empty variants container in place.
		 */
		public void deleteVariants() {
			Element variantsElem = elem.element("variants");
			if (variantsElem != null) {
				for (Element variantElem : variantsElem.elements("variant")) 
					variantsElem.remove(variantElem);
			}
			variants = null;
		}
		
		/**
		 * Reads keys elements that sit directly under the type element, keyed by name, with the
		 * same lazy caching as getVariants.
		 */
		public Map<String, MosartKeys> getKeys() {
			if (keysByName == null) {				
				keysByName = new LinkedHashMap<>();
				for (Element keysElem : elem.elements("keys")) {
					MosartKeys keys = new MosartKeys(keysElem);
					keysByName.put(keys.getName(), keys);
				}
			}
			return keysByName;
		}
		
		public void deleteKeys() {
			for (Element keysElem : elem.elements("keys")) {
				elem.remove(keysElem);
			}
			keysByName = null;
		}
		
		/**
		 * Needed after the XML is edited directly through getElem, because the cached wrappers
		 * would otherwise no longer match the tree.
		 */
		public void clearCache() {
			variants = null;
			keysByName = null;
		}
		
		
		private Element elem;
		private Map<String, MosartVariant> variants;
		private Map<String, MosartKeys> keysByName;
	}
	
	public static class MosartVariant {
		public MosartVariant(Element elem) {
			this.elem = elem;
		}
		
		public String getName() {
			return elem.attributeValue("name");
		}
		
		public void setName(String name) {
			MosartUtils.setAttributeValue(elem, "name", name);
		}
		
		public Map<String, MosartTransition> getTransitions() {
			if (transitions == null) {
				transitions = new LinkedHashMap<>();
				Element transitionsElem = elem.element("transitions");
				if (transitionsElem != null) {
					for (Element transitionElem : transitionsElem.elements("transition")) {
						MosartTransition transition = new MosartTransition(transitionElem);
						transitions.put(transition.getName(), transition);
					}
				}
			}
			return transitions;
		}
		
		/**
		 * Sets the value attribute on the transitions container, not the name of a transition.
		 * Does nothing when there is no container. The cache is untouched because it is keyed by
		 * transition names.
		 */
		public void setTransitionName(String name) {
			Element transitionsElem = elem.element("transitions");
			if (transitionsElem != null)
				transitionsElem.addAttribute("value", name);
		}
		
		public MosartTransition getFirstTransition() {
			return Utils.firstFromList(getTransitions().values());
		}
		
		public MosartTransition getTransition(String name) {
			return getTransitions().get(name);
		}		
		
		public void addTransition() {
			Element transitionsElem = elem.element("transitions");
			if (transitionsElem == null) {
				transitionsElem = new DefaultElement("transitions");
				elem.add(transitionsElem);
			}
			transitionsElem.add(new DefaultElement("transition"));
			transitions = null;
		}
		
		/**
		 * Removes the whole transitions container, unlike deleteVariants, which keeps an empty
		 * one.
		 */
		public void deleteTransitions() {
			Element transitionsElem = elem.element("transitions");
			if (transitionsElem != null) {
				elem.remove(transitionsElem);
			}
			transitions = null;
		}
		
		/**
		 * Keeps the first transition element and removes the rest. Does nothing when there are no
		 * transitions.
		 */
		public void deleteOtherChoices() {
			MosartTransition firstTransition = getFirstTransition();
			if (firstTransition != null) {
				Element transitionsElem = elem.element("transitions");
				if (transitionsElem != null) {
					boolean first = true;
					for (Element transitionElem : transitionsElem.elements("transition")) {
						if (first) first = false;
						else transitionsElem.remove(transitionElem);
					}
				}
				transitions = null;
			}
		}
		
		/**
		 * Variant fields sit under a fields child. When it is absent, an empty map is cached;
		 * mergeFields resets that cache on the target.
		 */
		public Map<String, MosartField> getFields() {
			if (fields == null) {
				Element fieldsElem = elem.element("fields");
				fields = fieldsElem == null ? new LinkedHashMap<>() : MosartUtils.getFields(fieldsElem);
			}
			return fields;
		}
		
		/**
		 * Copies this variant's fields into the target, creating the target's fields container
		 * when needed. If this variant has no fields container, the target is left unchanged
		 * rather than cleared.
		 */
		public void mergeFields(MosartVariant target) {
			Element fieldsElem = elem.element("fields");
			if (fieldsElem != null) {
				Element targetFields = target.elem.element("fields");
				if (targetFields == null) {
					targetFields = new DefaultElement("fields");
					target.elem.add(targetFields);
				}
				MosartUtils.mergeFields(fieldsElem, targetFields);
				target.fields = null;
			}
		}
		
		/**
		 * Detaches the field elements but keeps the empty fields container.
		 */
		public void deleteFields() {
			Element fieldsElem = elem.element("fields");
			if (fieldsElem != null) {
				MosartUtils.deleteFields(fieldsElem);
				fields = null;
			}
		}		
		
		
		private Element elem;
		private Map<String, MosartTransition> transitions;
		private Map<String, MosartField> fields;
	}
	
	public static class MosartTransition {
		public MosartTransition(Element elem) {
			this.elem = elem;
		}
		
		public String getName() {
			return elem.attributeValue("name");
		}
		
		public void setName(String name) {
			MosartUtils.setAttributeValue(elem, "name", name);
		}
		
		/**
		 * Transition fields are direct field children of the transition element, with no
		 * container.
		 */
		public Map<String, MosartField> getFields() {
			if (fields == null)
				fields = MosartUtils.getFields(elem);
			return fields;
		}		
		
		public void mergeFields(MosartTransition target) {
			MosartUtils.mergeFields(elem, target.elem);
			target.fields = null;
		}
		
		public void deleteFields() {
			MosartUtils.deleteFields(elem);
			fields = null;
		}		
		
		
		private Element elem;
		private Map<String, MosartField> fields;
	}
	
	public static class MosartField {
		public MosartField(Element elem) {
			this.elem = elem;
		}
		
		public String getName() {
			return elem.attributeValue("name");
		}
		
		public String getValue() {
			return elem.attributeValue("value");
		}
		
		public void setValue(String value) {
			MosartUtils.setAttributeValue(elem, "value", value);
		}
		
		public String getFieldtype() {
			return elem.attributeValue("fieldtype");
		}
		
		public String getKeylist() {
			return elem.attributeValue("keylist");
		}
		
		public String getInputmask() {
			return elem.attributeValue("inputmask");
		}
		
		
		public Element getElem() {
			return elem;
		}
		
		
		private Element elem;
	}
	
	public static class MosartKeys {
		public MosartKeys(Element elem) {
			this.elem = elem;
		}
		
		public String getName() {
			return elem.attributeValue("name");
		}
		
		/**
		 * Caches the text of each k child in document order. Nothing resets this cache.
		 */
		public List<String>getKeyList() {
			if (keys == null) {
				keys = new ArrayList<>();
				for (Element k : elem.elements("k"))
					keys.add(k.getText());
			}			
			return keys;
		}		
		
		
		private Element elem;
		private List<String> keys;
	}	
	
	/**
	 * Keys the map by the name attribute in document order. For duplicate names the later
	 * element's wrapper wins, and fields without a name are stored under null.
	 */
	public static Map<String, MosartField> getFields(Element parent) {
		Map<String, MosartField> res = new LinkedHashMap<>();
		for (Element elem : parent.elements("field")) {
			MosartField field = new MosartField(elem);
			res.put(field.getName(), field);
		}
		return res;
	}
	
	/**
	 * Example: the target holds fields a and b, and the source holds a and c. Target a has its
	 * attributes replaced by clones of source a's attributes, while its child content stays.
	 * Source c is appended as a deep clone, and b is detached. Each matched name is removed from
	 * the lookup, so a second source field named a is appended as new.
	 */
	public static void mergeFields(Element sourceParent, Element targetParent) {
		Map<String, MosartField> targetFields = getFields(targetParent);
		for (Element elem : sourceParent.elements("field")) {
			String name = elem.attributeValue("name");
			MosartField targetField = targetFields.get(name);
			if (targetField != null) {
				Element targetElem = targetField.getElem();
				targetElem.attributes().clear();
				for (Attribute attr : elem.attributes())
					targetElem.add((Attribute)attr.clone());
				targetFields.remove(name);
			} else 
				targetParent.add((Element)elem.clone());
		}
		// target fields missing from the source are dropped
		for (MosartField field : targetFields.values())
			field.getElem().detach();
	}
	
	/**
	 * Detaches every field child, and no other element, of the given parent.
	 */
	public static void deleteFields(Element parent) {
		for (Element elem : parent.elements("field")) {
			elem.detach();
		}
	}	
	
	/**
	 * Updates an existing attribute in place, so the attribute keeps its position. A missing
	 * attribute is appended at the end.
	 */
	public static void setAttributeValue(Element elem, String name, String value) {
		Attribute attr = elem.attribute(name);
		if (attr == null) {
			attr = new DefaultAttribute(name, value);
			elem.add(attr);
		} else
			attr.setValue(value);
	}
}
