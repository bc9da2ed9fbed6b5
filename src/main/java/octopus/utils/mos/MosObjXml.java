/*
 * Wraps one MOS object message and reads its fields from a lazily parsed DOM. The XML string is
 * parsed on first use into originalXml. Most reads go through getModifiedXml: when the device
 * props define mosObjSaveScript, a clone of the document is handed to the script's importMosObject
 * function, and the result is kept in a shared, age-limited cache keyed by the XML string.
 * Durations and addresses arrive in fields and are converted to frames using the object's time
 * base and the global timing standard. Lowres entries come from two payload layouts plus
 * device-configured patterns, and the list is sorted by address.
 */
package octopus.utils.mos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import octopus.export.MosObjectSupport;
import octopus.utils.ConfigPlaceholderUtils;
import octopus.utils.ConsoleUtils;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.TimingStandard;
import octopus.utils.Utils;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Utility for easier parsing of mosObj XML
 */
public class MosObjXml implements MosObjectSupport, Serializable {

	/**
	 * Result of getObjAirReady, parsed from the objAir text or taken from the defaultObjAir device
	 * flag.
	 */
	public static enum ObjAir {
		READY, NOT_READY, DISCONNECTED
	}

	public static enum ObjType {
		STILL, AUDIO, VIDEO, CG
	}

	/**
	 * The device setting mosObjectReadableId picks one of these constants, and getReadableId
	 * returns the matching getter's value; getField gives the element name the constant refers to.
	 */
	public static enum MosObjectReadableId {
		OBJ_ID("objId"), OBJ_SLUG("objSlug"), JOB_ID("jobId");

		private String field;

		public String getField() {
			return field;
		}

		MosObjectReadableId(String field) {
			this.field = field;
		}
	};

	/*
	 * <objPaths> <objPath techDescription="OM_HR H264 5200:1080p50">dir1/3D-IP1_spanska
	 * hustrun_00033_1.mov</objPath> <objProxyPath
	 * techDescription="OM_LR H264 1500:270p50">.spool/avidprox7410/dir1/3D-IP1_spanska
	 * hustrun_00033.wmv</objProxyPath> <objProxyPath techDescription="SM_JPG">blablabla
	 * </objProxyPath> </objPaths>
	 */
	public static class Lowres implements Serializable {

		/**
		 * Constants override isVideo and isPicture where they differ from the false defaults
		 * below. Each constant's getPropsKey names the device property holding its comma-separated
		 * techDescription patterns.
		 */
		public static enum Type {
			JPG {
				@Override
				public boolean isVideo() {
					return false;
				}

				@Override
				public boolean isPicture() {
					return true;
				}
			},
			BMP {
				@Override
				public boolean isVideo() {
					return false;
				}

				@Override
				public boolean isPicture() {
					return true;
				}
			}, RM {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, QT {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, WMV {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, MPEG1 {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, H264 {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, AVELRIDX {
				@Override
				public boolean isVideo() {
					return false;
				}
			}, MOBILE_VIDEO {
				@Override
				public boolean isVideo() {
					return true;
				}
			}, BROWSER {
				@Override
				public boolean isVideo() {
					return true;
				}
			};

			public boolean isVideo() {
				return false;
			}

			public boolean isPicture() {
				return false;
			}

			/**
			 * For example, WMV gives the key "WMVLowresPatterns", which getTechDescriptionType
			 * reads from the device props.
			 */
			public String getPropsKey() {
				return name() + "LowresPatterns";
			}
		}

		public static enum ExpirationMode {
			NONE, MAX_AGE, CHANGED;

			/**
			 * Adds expiration info to the lowres props according to the device's lowresExpiration
			 * setting. CHANGED stores the change time in milliseconds as lowresVersion (null when
			 * changed is null). MAX_AGE converts the device's lowresMaxAge from seconds to
			 * milliseconds, so 30 becomes 30000. NONE, a missing setting or a null device leaves
			 * lowres untouched.
			 */
			public static void addExpirationToLowresProps(Props lowres, Props device, Date changed) {
				ExpirationMode lowresExpiration = device != null ? device.getEnum("lowresExpiration", ExpirationMode.class) : null;
				if (lowresExpiration != null) {
					Integer lowresMaxAge = device != null && MAX_AGE.equals(lowresExpiration) ? device.getInt("lowresMaxAge") : null;
					if (CHANGED.equals(lowresExpiration)) {
						lowres.set("lowresVersion", changed != null ? changed.getTime() : null);
					} else if (MAX_AGE.equals(lowresExpiration)) {
						lowres.set("lowresMaxAge", lowresMaxAge * 1000);
					}
				}
			}
		};

		/**
		 * Path or name of the lowres file; the default constructor starts it as an empty string.
		 */
		private String file;
		private Type type;
		private Integer width;
		private Integer height;
		/**
		 * Position in frames: the Aveco path halves the parsed lrAddr, and the standard objPaths
		 * path sets it to null. It is the key for sortLowres.
		 */
		private Integer addr;

		/**
		 * Placeholder defaults; the extract methods overwrite file, type, size and address after
		 * construction.
		 */
		public Lowres() {
			file = "";
			type = Type.JPG;
		}

		public Lowres(String file, Type type) {
			this.file = file;
			this.type = type;
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public Integer getWidth() {
			return width;
		}

		public void setWidth(Integer width) {
			this.width = width;
		}

		public Integer getHeight() {
			return height;
		}

		public void setHeight(Integer height) {
			this.height = height;
		}

		public Integer getAddr() {
			return addr;
		}

		public void setAddr(Integer addr) {
			this.addr = addr;
		}

	}

	/**
	 * Chosen by name through the device's extractedType setting (ExtractedType.valueOf), so a
	 * constant's name must match the configured text exactly.
	 */
	public static enum ExtractedType {
		ROSS_XPRESSION {
			@Override
			public String getExtracted(Element e) {
				StringBuilder sb = new StringBuilder();

				// The XPath starts with //, so it searches the whole document that e belongs to,
				// not just the subtree under e.
				for (Element object : Utils.nodesToElementIterator(e
				        .selectNodes("//mosExternalMetadata/mosPayload/objects/*"))) {
					Element name = (Element) object.selectSingleNode("name");
					if (name == null) {
						continue;
					}

					// Objects are separated by newlines, giving one "name: text" line per object
					// that has a name element.
					if (sb.length() > 0) {
						sb.append("\n");
					}

					sb.append(name.getTextTrim());
					sb.append(": ");

					for (Element property : Utils.nodesToElementIterator(object
					        .selectNodes("properties/property[@name='Text']"))) {
						Element value = (Element) property.selectSingleNode("value");
						if (value != null) {
							// The literal text "&#13;" becomes a newline and "&#10;" is dropped,
							// so each CR/LF pair gives one line break.
							sb.append(value.getTextTrim().replace("&#13;", "\n")
							        .replace("&#10;", ""));
							// A space follows every value, so each line ends with a trailing
							// space.
							sb.append(" ");
						}
					}
				}
				return sb.toString();
			}
		},

		/**
		 * Text tags whose data repeats an earlier line are skipped, so each distinct line appears
		 * once, in the order it first occurs.
		 */
		HARRIS_INSCRIBER {
			@Override
			public String getExtracted(Element e) {
				StringBuilder sb = new StringBuilder();

				Set<String> lines = new HashSet<String>();
				for (Element tag : Utils.nodesToElementIterator(e
				        .selectNodes("//mosExternalMetadata/mosPayload/tags/tag[type='TEXT']"))) {
					Element data = (Element) tag.selectSingleNode("data");
					if (data != null) {
						String line = data.getTextTrim();
						if (!lines.contains(line)) {
							if (sb.length() > 0) {
								sb.append("\n");
							}

							sb.append(line);
							lines.add(line);
						}
					}
				}

				return sb.toString();
			}
		};

		/**
		 * Base version used only by constants without an override; both constants override it, and
		 * getExtracted turns a thrown exception into "(invalid)".
		 */
		public String getExtracted(Element e) throws Exception {
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Carries the XML text that failed, so callers can log or show it along with the cause.
	 */
	public static class InvalidXmlException extends RuntimeException {

		private String xml;

		public InvalidXmlException(String xml, Throwable t) {
			super(t);
			this.xml = xml;
		}

		public InvalidXmlException(String xml, String msg) {
			super(msg);
			this.xml = xml;
		}

		public String getXml() {
			return xml;
		}
	}

	public static class CustomColumn {
		private String name;
		private Object value;

		public CustomColumn(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * Optional context set through setStory. A non-null story keeps script results out of
	 * ModifiedXmlCache, because Key.isValid then fails.
	 */
	public static interface Story {
		public CustomColumn[] getCustomColumns();
	}

	/**
	 * Only stores the string; parsing is deferred to getOriginalXml, so malformed XML surfaces on
	 * the first read rather than here. A null string is rejected at once.
	 */
	public MosObjXml(String xml, Long objectId, Props dev, Logger logger) throws InvalidXmlException {
		if (xml == null) {
			throw new InvalidXmlException(null, "Xml is null");
		}

		this.objectId = objectId;
		// setLogger ignores null, so passing null keeps the class-wide staticLogger.
		setDev(dev);
		setLogger(logger);
		this.xml = xml;
	}

	/**
	 * The element is used as is, and its formatted text becomes xml, the key for the modified-XML
	 * cache.
	 */
	public MosObjXml(Element originalXml, Long objectId, Props dev, Logger logger) throws InvalidXmlException {
		this.objectId = objectId;
		setDev(dev);
		setLogger(logger);
		this.originalXml = originalXml;
		xml = Utils.formatXml(originalXml);
	}

	public Props getDev() {
		return dev;
	}

	public final void setDev(Props dev) {
		this.dev = dev;
	}

	public Story getStory() {
		return story;
	}

	public final void setStory(Story story) {
		this.story = story;
	}

	@Override
	public MosObjXml clone() {
		// Rebuilds from the formatted text of the current original element, so edits made by
		// setObjSlug or setObjGroup carry over. The copy starts with empty parse, script and
		// custom-column state and no story.
		return new MosObjXml(Utils.formatXml(getOriginalXml()), getObjectId(), getDev(), getLogger());
	}

	/**
	 * Use script engine caching for things executed now in this thread. Otherwise,
	 * every script is compiled new.
	 */
	public static void enableScriptEngineCache() {
		// Must be paired with disableScriptEngineCache on the same thread. Until then, every
		// engine built in getModifiedXml stays referenced by the thread-local map, keyed by script
		// text.
		scriptEngineCache.set(new HashMap<String, ScriptEngine>());
	}

	public static void disableScriptEngineCache() {
		scriptEngineCache.remove();
	}

	public final void setLogger(Logger logger) {
		if (logger != null)
			this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

	public Long getObjectId() {
		return objectId;
	}

	public final void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public void setCloneParseCache(boolean cloneParseCache) {
		this.cloneParseCache = cloneParseCache;
	}

	/**
	 * Maps a field name to its getter. A name starting "obj.col" without its own case is resolved
	 * by reflection: "obj.col7" drops the "obj." prefix to "col7" and calls getCol7. Unknown names
	 * return null, and a reflection failure is logged and also returns null.
	 */
	public Object getFieldValue(String fieldName) {
		switch (fieldName) {
		case "obj.mosId":
			return getMosId();
		case "obj.objId":
			return getObjId();
		case "obj.changed":
			return getChanged();
		case "obj.changedBy":
			return getChangedBy();
		case "obj.created":
			return getCreated();
		case "obj.createdBy":
			return getCreatedBy();
		case "obj.objectId":
			return getObjectId();
		case "obj.objSlug":
			return getSlug();
		case "obj.objGroup":
			return getObjGroup();
		case "obj.objType":
			return getObjType();
		case "obj.description":
			return getDescription();
		case "obj.objRev":
			return getObjRev();
		case "obj.mosAbstract":
			return getMosAbstract();
		case "obj.extracted":
			return getExtracted();
		case "obj.objDur":
			return getObjDur();
		case "obj.objTB":
			return getObjTB();
		case "obj.objAirReady":
			return getObjAirReady();
		case "obj.jobId":
			return getJobId();
		case "obj.objInAddr":
			return getObjInAddr();
		case "obj.objOutAddr":
			return getObjOutAddr();
		case "obj.readableId":
			return getReadableId();
		default:
			if (fieldName.startsWith("obj.col")) {
				try {
					Method method = MosObjXml.class.getDeclaredMethod(
					        "get" + Utils.firstUp(fieldName.substring(4), Locale.ENGLISH));
					method.setAccessible(true);
					return method.invoke(this);
				} catch (NoSuchMethodException | IllegalAccessException
				        | IllegalArgumentException | InvocationTargetException e) {
					logger.error(e);
				}
			}
			return null;
		}
	}

	/**
	 * Required field: a missing element raises InvalidXmlException carrying the modified
	 * document's XML.
	 */
	public String getMosId() throws InvalidXmlException {
		return getRequiredElemText("mosID");
	}

	public String getObjId() throws InvalidXmlException {
		return getRequiredElemText("mosObj/objID");
	}

	/**
	 * A missing changed element falls back to DEFAULT_CHANGED before parsing, so the result
	 * depends on the parse succeeding rather than on the element being present.
	 */
	public Date getChanged() throws InvalidXmlException {
		String text = getElemText("mosObj/changed", DEFAULT_CHANGED);
		return MosUtils.parseMOSTimestamp(dev, text, logger);
	}

	public String getChangedBy() {
		return getElemText("mosObj/changedBy", "");
	}

	public Date getCreated() throws InvalidXmlException {
		String text = getElemText("mosObj/created", DEFAULT_CREATED);
		return MosUtils.parseMOSTimestamp(dev, text, logger);
	}

	public String getCreatedBy() {
		return getElemText("mosObj/createdBy", "");
	}

	/**
	 * itemSlug wins unless it is missing or blank; then objSlug, or "" when that is missing too.
	 */
	public String getSlug() {
		String itemSlug = Utils.blankToNull(getItemSlug());
		return itemSlug == null ? getObjSlug() : itemSlug;
	}

	public String getItemSlug() {
		return getElemText("mosObj/itemSlug", null);
	}

	public String getObjSlug() {
		return getElemText("mosObj/objSlug", "");
	}

	public void setObjSlug(String objSlug) {
		// Edits the original document and its string, the cache key, then drops modifiedXml so
		// the next read runs the save script or cache lookup again and sees the new value.
		Node node = getOriginalXml().selectSingleNode("mosObj/objSlug");
		if (node != null) {
			node.setText(objSlug);
			xml = Utils.formatXml(getOriginalXml());
			modifiedXml = null;
		}
	}

	public String getObjGroup() {
		return getElemText("mosObj/objGroup", "");
	}

	/**
	 * Same steps as setObjSlug; nothing happens when the objGroup element is absent.
	 */
	public void setObjGroup(String objGroup) {
		Node node = getOriginalXml().selectSingleNode("mosObj/objGroup");
		if (node != null) {
			node.setText(objGroup);
			xml = Utils.formatXml(getOriginalXml());
			modifiedXml = null;
		}
	}

	public String getObjType() {
		return getElemText("mosObj/objType", "");
	}

	public String getDescription() {
		return getElemText("mosObj/description", "");
	}

	/**
	 * @return Either the <tt>mosObj/objRev</tt> field, or, if the field does not exist,
	 *         empty string (never null) is returned.
	 */
	public String getObjRev() {
		return getElemText("mosObj/objRev", "");
	}

	public String getStatus() {
		return getElemText("mosObj/status", "");
	}

	/**
	 * getStringValue concatenates the text of all descendants, so any markup nested inside
	 * mosAbstract is flattened to plain text.
	 */
	public String getMosAbstract() {
		Node node = getModifiedMosObj().element("mosAbstract");
		return node == null ? "" : node.getStringValue();
	}

	public String getItemChannel() {
		return getElemText("mosObj/itemChannel", null);
	}

	/**
	 * Converts the field count to the global standard, then halves it to frames. With a time base
	 * matching the global standard, 100 fields become 50 frames. With objTB 30 and a 40 ms frame
	 * length, 60 fields become 2*60*(1000/30)/40 = 100, and then 50.
	 */
	public Integer getItemEdStart() {
		Integer itemEdStart = getElemInteger("mosObj/itemEdStart", null);
		return itemEdStart == null ? null : convertFields(itemEdStart, getObjTB()) / 2;
	}

	public Integer getItemEdDur() {
		Integer itemEdDur = getElemInteger("mosObj/itemEdDur", null);
		return itemEdDur == null ? null : convertFields(itemEdDur, getObjTB()) / 2;
	}

	/**
	 * extractedType takes priority over extractedXPath. A null device, or neither setting, gives
	 * null. A failing extractor or bad XPath is logged and returns "(invalid)". XPath results are
	 * trimmed and joined with ", ". Non-node results, such as string or number XPath values, use
	 * toString.
	 */
	public String getExtracted() {
		if (getDev() == null)
			return null;

		StringBuilder sb = new StringBuilder();

		String extractedType = Utils.blankToNull(getDev().getString("extractedType"));
		if (extractedType != null) {
			try {
				sb.append(ExtractedType.valueOf(extractedType)
				        .getExtracted(getModifiedXml()));
			} catch (Exception e) {
				logger.error("Failed to extract text information from MOS object", e,
				        "objID", getObjId(), "type", extractedType);
				return "(invalid)";
			}
		} else {
			String extractedXPath = Utils
			        .blankToNull(getDev().getString("extractedXPath"));
			if (extractedXPath == null)
				return null;

			List<?> nodes;
			try {
				nodes = getModifiedXml().selectNodes(extractedXPath);
			} catch (Exception e) {
				logger.error("Failed to extract text information from MOS object", e,
				        "objID", getObjId(), "XPath", extractedXPath);
				return "(invalid)";
			}

			boolean first = true;
			for (Object obj : nodes) {
				if (first)
					first = false;
				else
					sb.append(", ");

				String text;
				if (obj instanceof Node) {
					text = ((Node) obj).getText();
				} else {
					text = obj.toString();
				}

				sb.append(Utils.deNull(text, "").trim());
			}
		}

		return sb.toString();
	}

	/**
	 * Returns a value only when the configured XPath selects exactly one node; zero or several
	 * matches give null, and an XPath error is logged and gives null.
	 */
	public String getSecondaryId() {
		if (getDev() == null)
			return null;

		String secondaryIdXPath = Utils.blankToNull(getDev().getString("secondaryIdXPath"));
		if (secondaryIdXPath == null)
			return null;

		/*
		 * Extract secondaryId.
		 */
		try {
			List<?> nodes = getModifiedXml().selectNodes(secondaryIdXPath);
			if (nodes.size() != 1)
				return null;

			Node node = (Node) nodes.get(0);
			return node.getText();
		} catch (Exception e) {
			logger.error("Failed to extract secondaryId from MOS object", e, "objID",
			        getObjId(), "XPath", secondaryIdXPath);
			return null;
		}
	}

	/**
	 * objDur may be fractional; it is rounded to the nearest integer, and a missing value gives 0.
	 */
	public int getObjDurFields() {
		return (int) Math.round(getElemNumber("mosObj/objDur", Double.valueOf(0)));
	}

	/**
	 * @return 0 if <tt>objDur = ""</tt>.
	 */
	public int getObjDur() {
		// For AUDIO or untyped objects, objDur counts time-base units: 48000 units at objTB 48000
		// is 1000 ms, which is 25 frames at a 40 ms frame length. A time base of 0 gives 0. Other
		// types hold fields, which are halved unless durIsInFrames is set.
		int objDur = getObjDurFields();
		if ("AUDIO".equals(getObjType()) || "".equals(getObjType())) {
			double tb = getObjTB();
			if (tb == 0)
				return 0;

			return (int) (objDur * (1000 / tb) / Global.getTS().getFrameLen());
		} else {
			return dev.getBoolean("durIsInFrames") ? objDur : objDur / 2;
		}
	}

	/**
	 * A time base of 0 or 1 means none or unknown, so the count passes through unchanged, as it
	 * does when the time base maps to the global standard. Otherwise 2*fields*(ms per
	 * unit)/frameLen gives fields in the global standard.
	 */
	public static int convertFields(int fields, double timeBase) {
		if (timeBase == 0 || timeBase == 1
		        || TimingStandard.getTS(timeBase) == Global.getTS()) {
			return fields;
		}

		return (int) (2 * fields * (1000 / timeBase) / Global.getTS().getFrameLen());
	}

	/**
	 * Returns the real duration (inclusive of in and out frames if <tt>outIsInclusive</tt>
	 * is set).
	 * 
	 * @param manualIn optional override for <tt>objInAddr</tt>
	 * @param manualOut optional override for <tt>objOutAddr</tt>
	 */
	public int getRealDur(Integer manualIn, Integer manualOut) {
		// A manual in-point is used only if there is no manual out-point or the out-point is not
		// earlier; the out-point follows the same rule. So manualIn 10 with manualOut 5 discards
		// both and falls back to the object addresses.
		Integer in = manualIn != null && (manualOut == null || manualOut >= manualIn)
		        ? manualIn
		        : getObjInAddr();
		Integer out = manualOut != null && (manualIn == null || manualIn <= manualOut)
		        ? manualOut
		        : getObjOutAddr();

		// For example, in 10 and out 60 give 50, or 51 with outIsInclusive. With only an
		// out-point, the out value itself is the duration. Without an out-point, objDur is used
		// even if an in-point exists.
		if (in != null && out != null) {
			int diff = out - in;
			if (dev.getBoolean("outIsInclusive"))
				return diff + 1;
			else
				return diff;
		} else if (out != null) {
			return dev.getBoolean("outIsInclusive") ? out + 1 : out;
		} else {
			return getObjDur();
		}
	}

	/**
	 * @return real duration using in-out addresses, or objDur if they are missing
	 */
	public int getRealDur() {
		return getRealDur(null, null);
	}

	/**
	 * A missing or unparsable objTB gives 1, which convertFields and tbIsCompatible treat as
	 * neutral.
	 */
	public double getObjTB() {
		String text = getElemText("mosObj/objTB", null);
		Double num = MosUtils.parseMOSNumber(dev, text, logger);
		return num == null ? 1 : num.doubleValue();
	}

	/**
	 * Helper method that says whether object's time base is compatible. Note that a compatible
	 * time base is also a TimingStandard.getTb() to the same object. That's what we are checking
	 * for. Audio is always OK.
	 * 
	 * @param objTB
	 * @param objType
	 * @param timingStandard
	 * @return true if OK
	 */
	public static boolean tbIsCompatible(double objTB, String objType, TimingStandard timingStandard) {
		// A time base of 0 or 1 is treated as having no time base and always passes.
		if ((objTB == 0) || (objTB == 1))
			return true;
		if ("AUDIO".equals(objType) || "".equals(objType))
			return true;

		TimingStandard myTS = TimingStandard.getTS(objTB);
		return Utils.nullEquals(myTS, timingStandard);
	}

	/**
	 * Is this object's time base compatible with given standard?
	 * 
	 * @see MosObjXml#tbIsCompatible(double, String, TimingStandard)
	 * @param timingStandard
	 * @return is compatible
	 */
	public boolean hasCompatibleTB(TimingStandard timingStandard) {
		return tbIsCompatible(getObjTB(), getObjType(), timingStandard);
	}

	/**
	 * @return Either the <tt>mosObj/objAir</tt> field, or, if the field does not exist or is
	 *         unknown, {@link ObjAir#READY} or {@link ObjAir#NOT_READY} according to the
	 *         <tt>defaultObjAir</tt> device setting.
	 */
	public ObjAir getObjAirReady() {
		// Matching is exact and case-sensitive; both "NOT READY" and "NOTREADY" are accepted. Any
		// other text, or no element, falls back to the defaultObjAir device flag, so DISCONNECTED
		// is never a default.
		String objAir = getElemText("mosObj/objAir", null);
		if (objAir != null) {
			if (objAir.equals("READY")) {
				return ObjAir.READY;
			} else if (objAir.equals("NOT READY") || objAir.equals("NOTREADY")) {
				return ObjAir.NOT_READY;
			} else if (objAir.equals("DISCONNECTED")) {
				return ObjAir.DISCONNECTED;
			}
		}

		return dev.getBoolean("defaultObjAir", false) ? ObjAir.READY : ObjAir.NOT_READY;
	}

	public void setObjAirReady(ObjAir objAirReady) {
		// Writes into the modified document only. The xml string and the cache entry keep the old
		// value, and the call does nothing when the objAir element is absent.
		Node node = getModifiedXml().selectSingleNode("mosObj/objAir");
		if (node == null)
			return;

		switch (objAirReady) {
		case READY:
			node.setText("READY");
			break;
		case NOT_READY:
			node.setText("NOT READY");
			break;
		case DISCONNECTED:
			node.setText("DISCONNECTED");
			break;
		default:
			throw new RuntimeException("Unknown objAir");
		}
	}

	/**
	 * Shorthand method for {@link #getObjAirReady()}.
	 * 
	 * @return Is the object ready, according to <tt>mosObj/objAir</tt> field?
	 */
	public boolean isReady() {
		return getObjAirReady().equals(ObjAir.READY);
	}

	public String getJobId() {
		return getElemText("mosObj/octext_JobID", "");
	}

	public Integer getObjInAddr() {
		// The stored address is in fields; halving gives frames, so 100 becomes 50. A missing or
		// unparsable value gives null.
		Integer value = getElemInteger("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objInAddr",
		        null);
		return value == null ? null : value / 2;
	}

	public Integer getObjOutAddr() {
		Integer value = getElemInteger("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objOutAddr",
		        null);
		return value == null ? null : value / 2;
	}

	/**
	 * Returns the critSysName of the objCritN element in the EXTRA payload, or "" when that
	 * element is missing.
	 */
	public String getCrit1() {
		return getCrit(1);
	}

	public String getCrit2() {
		return getCrit(2);
	}

	public String getCrit3() {
		return getCrit(3);
	}

	public String getCrit4() {
		return getCrit(4);
	}

	public Date getWarranty() {
		return getElemDate("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objWarranty",
		        null);
	}

	public String getDevice() {
		return getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objDevice",
		        "");
	}

	public String getDevType() {
		return getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objDevType",
		        "");
	}

	public String getClipStatus() {
		return getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objClipStatus",
		        "");
	}

	public String getSrcMatPath() {
		return getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objSrcMatPath",
		        "");
	}

	public String getScreenFormat() {
		return getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objScreenFormat",
		        "");
	}

	/**
	 * Only the exact text "1" counts as primary.
	 */
	public boolean isPrimary() {
		String objIsPrimary = getElemText("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objIsPrimary",
		        null);
		return objIsPrimary != null && objIsPrimary.equals("1");
	}

	/**
	 * Unlike the other EXTRA getters, this returns null rather than "" when objAuthor is missing.
	 */
	public String getAuthor() {
		Element authorElem = (Element) getModifiedXml().selectSingleNode("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objAuthor");
		return authorElem == null ? null : authorElem.elementText("userLongName");
	}

	public String getEbep(String name) {
		// match the name in code, so that it is never interpreted as part of the XPath
		for (Object descrAsObj : getModifiedXml().selectNodes(EBEP_PATH + "ebepDescr")) {
			Element descr = (Element) descrAsObj;
			boolean matches = false;
			// A descriptor matches if any of its ebepName children equals the name. The first
			// matching descriptor that has an ebepValue wins; matching descriptors without a value
			// are skipped.
			for (Element ebepName : descr.elements("ebepName")) {
				if (ebepName.getStringValue().equals(name)) {
					matches = true;
					break;
				}
			}
			if (!matches)
				continue;

			Element value = descr.element("ebepValue");
			if (value != null)
				return value.getText();
		}
		return null;
	}

	/**
	 * Throws IllegalArgumentException for a constant without a case; a null device gives null.
	 */
	public String getReadableId() {
		if (dev != null) {
			switch (dev.getEnum("mosObjectReadableId", MosObjectReadableId.class)) {
			case JOB_ID:
				return getJobId();
			case OBJ_ID:
				return getObjId();
			case OBJ_SLUG:
				return getObjSlug();
			default:
				throw new IllegalArgumentException("Unsupported readable field");
			}
		}

		return null;
	}

	/**
	 * @return Original XML string.
	 * @see #getModifiedXml
	 */
	public String getOriginalXmlString() {
		return xml;
	}

	/**
	 * @return Returns always the XML document for the mosObj. Use for reading. Do
	 *         <b>NOT</b> modify, except in programmatical needs. Use the other
	 *         {@link MosObjXml} methods.
	 * @see #getModifiedXml
	 * @throws InvalidXmlException
	 */
	public Element getOriginalXml() {
		// Parses once and keeps the root. When cloneParseCache is set, the root from the parse
		// cache is cloned so edits like setObjSlug do not reach the cached document. The clone is
		// attached to a new Document so absolute XPaths such as /mos/... still resolve. Parse
		// errors become InvalidXmlException.
		if (originalXml == null) {
			try {
				Document doc = Utils.ParseCache.getInst().parseText(xml);
				originalXml = doc.getRootElement();

				if (cloneParseCache) {
					originalXml = (Element) originalXml.clone();
					DocumentHelper.createDocument(originalXml);
				}
			} catch (DocumentException e) {
				throw new InvalidXmlException(xml, e);
			}
		}

		return originalXml;
	}

	public Element getOriginalMosObj() {
		return getOriginalXml().element("mosObj");
	}

	/**
	 * <b>Use for writing</b>. This pre-processes the {@link #getOriginalXml
	 * original xml data} using the <tt>mosObjSaveScript</tt>
	 * from {@link #dev Mos device configuration}.
	 * <p>
	 * 
	 * @return DOM document XML
	 * @see #getOriginalXml
	 */
	public Element getModifiedXml() {
		// Without device props there is no script, so reads use the original document and nothing
		// is cached.
		if (dev == null) {
			return getOriginalXml();
		}

		if (modifiedXml == null) {
			String script = getMosObjScript();
			/*
			 * The mosObjSaveScript property is not defined. Just do nothing and return
			 * original element.
			 */
			if (script == null) {
				modifiedXml = getOriginalXml();
				return modifiedXml;
			} else {
				// On a cache hit, the result is a fresh clone of the stored document, so this
				// instance can edit it freely.
				ModifiedXmlCache.Key key = new ModifiedXmlCache.Key(xml, dev, story);
				modifiedXml = ModifiedXmlCache.inst.get(key);
				if (modifiedXml != null) {
					return modifiedXml;
				}

				try {
					// The clone is assigned to modifiedXml before the script runs, so calls the
					// script makes back into this object through getModifiedXml see and edit the
					// same copy.
					modifiedXml = (Element) getOriginalXml().clone();
					DocumentHelper.createDocument(modifiedXml);

					ScriptEngine scriptEngine;
					// With the thread cache enabled, an engine is built and evaluated once per
					// distinct script text and then reused. Only importMosObject is invoked for
					// each object, and any state the script keeps at top level is shared between
					// those calls.
					if (scriptEngineCache.get() != null
					        && scriptEngineCache.get().containsKey(script)) {
						scriptEngine = scriptEngineCache.get().get(script);
					} else {
						scriptEngine = new ScriptEngineManager().getEngineByName(Global.getScriptingEngineName());
						if (scriptEngine != null) {
							ConsoleUtils.prepareContext(scriptEngine.getContext(),
							        scriptEngine, null, null, false);
							scriptEngine.put("log", logger);
							try {
								scriptEngine.eval(script);
							} catch (Exception e) {
								logger.error(e);
							}
						}

						if (scriptEngineCache.get() != null) {
							scriptEngineCache.get().put(script, scriptEngine);
						}
					}

					// With no engine, modifiedXml stays an unscripted clone and is not cached. If
					// the script throws, the error is logged and the clone is kept in whatever
					// state the script left it.
					if (scriptEngine == null) {
						logger.error("Script engine not found");
					} else {
						((Invocable) scriptEngine).invokeFunction("importMosObject",
						        this);
						ModifiedXmlCache.inst.put(key, modifiedXml);
					}
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}

		return modifiedXml;
	}

	public Element getModifiedMosObj() {
		return getModifiedXml().element("mosObj");
	}

	public String getMosObjScript() {
		return dev == null ? null : Utils.blankToNull(dev.getString("mosObjSaveScript"));
	}

	/**
	 * Returns the text of the first objPath child of objPaths, or null if there is none.
	 */
	public String getObjPath() {
		Element objPaths = (Element) getModifiedXml().selectSingleNode("mosObj/objPaths");
		if (objPaths == null)
			return null;

		for (Element pathElem : objPaths.elements()) {
			if (pathElem.getName().equals("objPath"))
				return pathElem.getText();
		}
		return null;
	}

	/**
	 * Aveco entries are added before standard ones. Collections.sort is stable, so entries that
	 * compare equal by address keep that order.
	 */
	public List<MosObjXml.Lowres> getExplicitLowres() {
		List<MosObjXml.Lowres> lowres = new ArrayList<MosObjXml.Lowres>();
		Element mosObj = getModifiedXml().element("mosObj");
		if (mosObj != null) {
			extractAvecoLowresFromXml(mosObj, lowres);
			extractStandardLowresFromXml(mosObj, lowres);
		}

		sortLowres(lowres);
		return lowres;
	}

	/**
	 * The automatic entries use the configured patterns with objId, jobId and slug substituted.
	 * The placeholder props are built at most once, on the first pattern present. The keyframe is
	 * JPG with the configured size, the lowres defaults to WMV when automaticLowresType is unset,
	 * and the mobile entry is MOBILE_VIDEO. These entries have no address.
	 */
	public List<Lowres> getAllLowres() {
		List<Lowres> lowres = getExplicitLowres();

		/*
		 * Add automatic keyframe and lowres entries, if configured.
		 */
		if (dev != null) {
			Props objProps = null;
			String kfPattern = dev.getString("automaticKeyframePattern");
			if (kfPattern != null) {
				if (objProps == null)
					objProps = getLowresPatternProps();
				Lowres lrs = new Lowres(ConfigPlaceholderUtils.replacePatternByProps(kfPattern, objProps),
				        MosObjXml.Lowres.Type.JPG);
				lrs.setWidth(dev.getIntObj("automaticKeyframeWidth"));
				lrs.setHeight(dev.getIntObj("automaticKeyframeHeight"));
				lowres.add(lrs);
			}

			String lrPattern = dev.getString("automaticLowresPattern");
			if (lrPattern != null) {
				if (objProps == null)
					objProps = getLowresPatternProps();
				Lowres.Type type = dev.getEnum("automaticLowresType", Lowres.Type.class);
				lowres.add(new Lowres(ConfigPlaceholderUtils.replacePatternByProps(lrPattern, objProps),
				        Utils.deNull(type, Lowres.Type.WMV)));
			}

			String mlrPattern = dev.getString("automaticMobileLowresPattern");
			if (mlrPattern != null) {
				if (objProps == null)
					objProps = getLowresPatternProps();
				lowres.add(new Lowres(ConfigPlaceholderUtils.replacePatternByProps(mlrPattern, objProps),
				        MosObjXml.Lowres.Type.MOBILE_VIDEO));
			}
		}
		sortLowres(lowres);

		return lowres;
	}

	/**
	 * Builds the placeholder props that replacePatternByProps fills the automatic lowres patterns
	 * from.
	 */
	public static Props getLowresPatternProps(String objId, String jobId, String objSlug) {
		return DynProps.createFromValues("objId", objId, "jobId", jobId, "objSlug",
		        objSlug);

	}

	/**
	 * Every column getter first loads the custom-field payload once. A value set through a setter
	 * before the first get can be overwritten by that load when the payload has the same column.
	 */
	public String getCol1() {
		ensureStdCustomColsLoad();
		return col1;
	}

	public void setCol1(String col1) {
		this.col1 = col1;
	}

	public String getCol2() {
		ensureStdCustomColsLoad();
		return col2;
	}

	public void setCol2(String col2) {
		this.col2 = col2;
	}

	public String getCol3() {
		ensureStdCustomColsLoad();
		return col3;
	}

	public void setCol3(String col3) {
		this.col3 = col3;
	}

	public String getCol4() {
		ensureStdCustomColsLoad();
		return col4;
	}

	public void setCol4(String col4) {
		this.col4 = col4;
	}

	public String getCol5() {
		ensureStdCustomColsLoad();
		return col5;
	}

	public void setCol5(String col5) {
		this.col5 = col5;
	}

	public String getCol6() {
		ensureStdCustomColsLoad();
		return col6;
	}

	public void setCol6(String col6) {
		this.col6 = col6;
	}

	public String getCol7() {
		ensureStdCustomColsLoad();
		return col7;
	}

	public void setCol7(String col7) {
		this.col7 = col7;
	}

	public String getCol8() {
		ensureStdCustomColsLoad();
		return col8;
	}

	public void setCol8(String col8) {
		this.col8 = col8;
	}

	public String getCol9() {
		ensureStdCustomColsLoad();
		return col9;
	}

	public void setCol9(String col9) {
		this.col9 = col9;
	}

	public String getCol10() {
		ensureStdCustomColsLoad();
		return col10;
	}

	public void setCol10(String col10) {
		this.col10 = col10;
	}

	public String getCol11() {
		ensureStdCustomColsLoad();
		return col11;
	}

	public void setCol11(String col11) {
		this.col11 = col11;
	}

	public String getCol12() {
		ensureStdCustomColsLoad();
		return col12;
	}

	public void setCol12(String col12) {
		this.col12 = col12;
	}

	public String getCol13() {
		ensureStdCustomColsLoad();
		return col13;
	}

	public void setCol13(String col13) {
		this.col13 = col13;
	}

	public String getCol14() {
		ensureStdCustomColsLoad();
		return col14;
	}

	public void setCol14(String col14) {
		this.col14 = col14;
	}

	public String getCol15() {
		ensureStdCustomColsLoad();
		return col15;
	}

	public void setCol15(String col15) {
		this.col15 = col15;
	}

	public String getCol16() {
		ensureStdCustomColsLoad();
		return col16;
	}

	public void setCol16(String col16) {
		this.col16 = col16;
	}

	public String getCol17() {
		ensureStdCustomColsLoad();
		return col17;
	}

	public void setCol17(String col17) {
		this.col17 = col17;
	}

	public String getCol18() {
		ensureStdCustomColsLoad();
		return col18;
	}

	public void setCol18(String col18) {
		this.col18 = col18;
	}

	public String getCol19() {
		ensureStdCustomColsLoad();
		return col19;
	}

	public void setCol19(String col19) {
		this.col19 = col19;
	}

	public String getCol20() {
		ensureStdCustomColsLoad();
		return col20;
	}

	public void setCol20(String col20) {
		this.col20 = col20;
	}

	public String getCol21() {
		ensureStdCustomColsLoad();
		return col21;
	}

	public void setCol21(String col21) {
		this.col21 = col21;
	}

	public String getCol22() {
		ensureStdCustomColsLoad();
		return col22;
	}

	public void setCol22(String col22) {
		this.col22 = col22;
	}

	public String getCol23() {
		ensureStdCustomColsLoad();
		return col23;
	}

	public void setCol23(String col23) {
		this.col23 = col23;
	}

	public String getCol24() {
		ensureStdCustomColsLoad();
		return col24;
	}

	public void setCol24(String col24) {
		this.col24 = col24;
	}

	public String getCol25() {
		ensureStdCustomColsLoad();
		return col25;
	}

	public void setCol25(String col25) {
		this.col25 = col25;
	}

	public String getCol26() {
		ensureStdCustomColsLoad();
		return col26;
	}

	public void setCol26(String col26) {
		this.col26 = col26;
	}

	public String getCol27() {
		ensureStdCustomColsLoad();
		return col27;
	}

	public void setCol27(String col27) {
		this.col27 = col27;
	}

	public String getCol28() {
		ensureStdCustomColsLoad();
		return col28;
	}

	public void setCol28(String col28) {
		this.col28 = col28;
	}

	public String getCol29() {
		ensureStdCustomColsLoad();
		return col29;
	}

	public void setCol29(String col29) {
		this.col29 = col29;
	}

	public String getCol30() {
		ensureStdCustomColsLoad();
		return col30;
	}

	public void setCol30(String col30) {
		this.col30 = col30;
	}

	public String getCol31() {
		ensureStdCustomColsLoad();
		return col31;
	}

	public void setCol31(String col31) {
		this.col31 = col31;
	}

	public String getCol32() {
		ensureStdCustomColsLoad();
		return col32;
	}

	public void setCol32(String col32) {
		this.col32 = col32;
	}

	/**
	 * Substituted when the created or changed element is missing, before timestamp parsing.
	 */
	public static final String DEFAULT_CREATED = "2000-01-01T00:00:00";
	public static final String DEFAULT_CHANGED = "2000-01-01T00:00:00";
	public static final String MOS_SCHEMA_OCTOPUS_CUSTOM_FIELDS = "octopus://OBJECT/CustomFields";
	/**
	 * getElemText uses this prefix to pick the direct-child lookup over XPath.
	 */
	private static final String MOS_OBJ_PREFIX = "mosObj/";
	private static final String EXTRA_PATH = "/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/";
	private static final String EBEP_PATH = "/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EBEP\"]/mosPayload/octext_payloadObjectEbEP/";

	/**
	 * Sorts lowres by addr in ascending order
	 * 
	 * @param lowres list of lowres
	 */
	private void sortLowres(List<Lowres> lowres) {
		// The comparison is by the addr frame position, through Utils.compareNullables, since
		// automatic and standard entries have a null address.
		Collections.sort(lowres, new Comparator<Lowres>() {
			@Override
			public int compare(Lowres o1, Lowres o2) {
				return Utils.compareNullables(o1.getAddr(), o2.getAddr(), true, true);
			}
		});
	}

	private Props getLowresPatternProps() {
		return getLowresPatternProps(getObjId(), getJobId(), getSlug());
	}

	/**
	 * Looks only at direct mosExternalMetadata children and returns the first whose mosSchema text
	 * matches exactly.
	 */
	private Element findExternalMetadata(Element mosObjElem, String mosSchema) {
		for (Element emd : mosObjElem.elements("mosExternalMetadata")) {
			if (mosSchema.equals(emd.elementText("mosSchema")))
				return emd;
		}

		return null;
	}

	/**
	 * Reads the LOWRES payload. An entry is kept only for the listed lrType and lrFormat pairs;
	 * entries missing either value, or with any other combination, are dropped. lrAddr is
	 * converted from fields to frames by halving.
	 */
	private void extractAvecoLowresFromXml(Element mosObjElem, List<MosObjXml.Lowres> lowresList) {
		Element emd = findExternalMetadata(mosObjElem, "octopus://OBJECT/LOWRES");
		if (emd == null)
			return;

		Element payload = emd.element("mosPayload");
		if (payload == null)
			return;

		Element lowresPayload = payload.element("octext_payloadObjectLowres");
		if (lowresPayload == null)
			return;

		for (Element lowresElem : lowresPayload.elements("lowresDescr")) {

			MosObjXml.Lowres lowres = new MosObjXml.Lowres();
			lowres.file = lowresElem.elementText("lrFile");
			lowres.width = MosUtils.parseMOSInteger(dev, lowresElem.elementText("lrWidth"), logger);
			lowres.height = MosUtils.parseMOSInteger(dev, lowresElem.elementText("lrHeight"), logger);
			lowres.addr = MosUtils.parseMOSInteger(dev, lowresElem.elementText("lrAddr"), logger);
			if (lowres.addr != null)
				lowres.addr /= 2;

			String lrType = lowresElem.elementText("lrType");
			if (lrType == null)
				continue;

			String lrFormat = lowresElem.elementText("lrFormat");
			if (lrFormat == null)
				continue;

			if (lrType.equals("VIDEO")) {
				if (lrFormat.equals("RM")) {
					lowres.setType(Lowres.Type.RM);
					lowresList.add(lowres);
				} else if (lrFormat.equals("QT")) {
					lowres.setType(Lowres.Type.QT);
					lowresList.add(lowres);
				} else if (lrFormat.equals("WMV")) {
					lowres.setType(Lowres.Type.WMV);
					lowresList.add(lowres);
				} else if (lrFormat.equals("MPEG1")) {
					lowres.setType(Lowres.Type.MPEG1);
					lowresList.add(lowres);
				}
			} else if (lrType.equals("KFIDX")) {
				if (lrFormat.equals("AVELRIDX")) {
					lowres.setType(Lowres.Type.AVELRIDX);
					lowresList.add(lowres);
				}
			} else if (lrType.equals("THUMBNAIL")) {
				if (lrFormat.equals("JPG")) {
					lowres.setType(Lowres.Type.JPG);
					lowresList.add(lowres);
				}
			}
		}
	}

	/**
	 * Only objProxyPath children become lowres entries, and only when their techDescription maps
	 * to a type. They get no address, so sorting places them by null.
	 */
	private void extractStandardLowresFromXml(Element mosObjElem,
	        List<MosObjXml.Lowres> lowresList) {
		Element objPaths = mosObjElem.element("objPaths");
		if (objPaths == null)
			return;

		for (Element lowresElem : objPaths.elements()) {
			if (lowresElem.getName().equals("objProxyPath")) {
				MosObjXml.Lowres lowres = new MosObjXml.Lowres();
				if (parseTechDescription(
				        lowresElem.attributeValue("techDescription"), lowres)) {
					lowres.file = lowresElem.getText();
					lowres.addr = null;
					lowresList.add(lowres);
				}
			}
		}
	}

	/**
	 * Needs at least two digits on each side of the x: "480x270" gives width 480 and height 270,
	 * while "1500:270p50" does not match.
	 */
	static Pattern sizePattern = Pattern.compile("(\\d{2,})[xX](\\d{2,})");

	/**
	 * Without a space, the whole description picks the type and the size is cleared. With a space,
	 * only the first word picks the type, but the size is searched in the whole string. For
	 * example, "OM_LR H264 480x270" matches patterns against "OM_LR" and takes 480 by 270. It
	 * returns false when no type matches, and the caller then skips the element.
	 */
	private boolean parseTechDescription(String techDescr, Lowres lowres) {
		if (techDescr == null)
			return false;
		int spacePos = techDescr.indexOf(" ");
		if (spacePos == -1) {
			Lowres.Type type = getTechDescriptionType(techDescr);
			if (type == null)
				return false;
			lowres.type = type;
			lowres.width = null;
			lowres.height = null;
		} else {
			Lowres.Type type = getTechDescriptionType(
			        techDescr.substring(0, spacePos));
			if (type == null)
				return false;
			lowres.setType(type);
			Matcher matcher = sizePattern.matcher(techDescr);
			if (matcher.find()) {
				lowres.width = Integer.valueOf(matcher.group(1));
				lowres.height = Integer.valueOf(matcher.group(2));
			} else {
				lowres.width = null;
				lowres.height = null;
			}
		}
		return true;
	}

	/**
	 * Types are tried in enum order, and each type's comma-separated patterns are tested as
	 * substrings of descr. With JPGLowresPatterns "SM_JPG", the description "SM_JPG" returns JPG
	 * before any later type is checked. An unmatched description is logged and gives null.
	 */
	private Lowres.Type getTechDescriptionType(String descr) {
		if (getDev() != null) {
			for (Lowres.Type type : Lowres.Type.values()) {
				String lowresPatterns = getDev().getString(type.getPropsKey());
				if (lowresPatterns != null) {
					for (String key : lowresPatterns.split(",")) {
						if (descr.contains(key))
							return type;
					}
				}
			}
			logger.error("Unknown lowres type \"{0}\"", descr);
		} else {
			logger.error("Mos device props is null", descr);
		}

		return null;
	}

	/**
	 * Returns "" when the objCritN element is missing; when it exists without critSysName,
	 * elementText gives null.
	 */
	private String getCrit(int critNum) {
		Element critElem = (Element) getModifiedXml().selectSingleNode("/mos/mosObj/mosExternalMetadata[mosSchema=\"octopus://OBJECT/EXTRA\"]/mosPayload/octext_payloadObjectExtra/objCrit"
		        + critNum);
		return critElem == null ? "" : critElem.elementText("critSysName");
	}

	private boolean stdCustomColsLoaded;

	/**
	 * The flag is set before loading, so a failed or partial load is not retried. A field named
	 * "obj.colN" is written into the private colN by reflection, so renaming those fields breaks
	 * the mapping. Other names are ignored, and reflection errors are logged per field.
	 */
	private void ensureStdCustomColsLoad() {
		if (stdCustomColsLoaded)
			return;

		stdCustomColsLoaded = true;

		Element customPayload = (Element) getModifiedMosObj()
		        .selectSingleNode("mosExternalMetadata[mosSchema=\""
		                + MOS_SCHEMA_OCTOPUS_CUSTOM_FIELDS + "\"]/mosPayload");
		if (customPayload == null)
			return;

		for (Element fieldElem : customPayload.elements("field")) {
			try {
				String fieldName = fieldElem.attributeValue("name");
				if (fieldName != null && fieldName.startsWith("obj.col")) {
					Field field = MosObjXml.class
					        .getDeclaredField(fieldName.substring(4));
					field.setAccessible(true);
					field.set(this, fieldElem.getText());
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * A path of the form "mosObj/x" with no further slash is read as a direct child of mosObj, and
	 * "mosID" as a direct child of the root. Anything else, like "mosObj/objPaths/x" or an
	 * absolute path, goes through XPath. Reads always use the modified document; a missing node
	 * gives dflt.
	 */
	private String getElemText(String path, String dflt) {
		Node node;
		if (path.startsWith(MOS_OBJ_PREFIX)
		        && path.indexOf("/", MOS_OBJ_PREFIX.length()) == -1) {
			node = getModifiedMosObj().element(path.substring(MOS_OBJ_PREFIX.length()));
		} else if (path.equals("mosID")) {
			node = getModifiedXml().element("mosID");
		} else {
			node = getModifiedXml().selectSingleNode(path);
		}

		return node == null ? dflt : node.getText();
	}

	/**
	 * Null means the element is missing; an empty element returns "" and passes.
	 */
	private String getRequiredElemText(String path) throws InvalidXmlException {
		String text = getElemText(path, null);
		if (text == null)
			throw new InvalidXmlException(getModifiedXml().asXML(), "Missing " + path);
		return text;
	}

	/**
	 * Returns dflt when the element is missing or the text cannot be parsed for this device.
	 */
	private Integer getElemInteger(String path, Integer dflt) {
		String text = getElemText(path, null);
		Integer num = MosUtils.parseMOSInteger(dev, text, logger);
		return num == null ? dflt : num;
	}

	private Double getElemNumber(String path, Double dflt) {
		String text = getElemText(path, null);
		Double num = MosUtils.parseMOSNumber(dev, text, logger);
		return num == null ? dflt : num;
	}

	private Date getElemDate(String path, Date dflt) {
		String text = getElemText(path, null);
		Date date = MosUtils.parseMOSTimestamp(dev, text, logger);
		return date == null ? dflt : date;
	}

	/**
	 * Fails both when the element is missing and when its text does not parse as a MOS timestamp.
	 */
	private Date getRequiredElemDate(String path) throws InvalidXmlException {
		String text = getRequiredElemText(path);
		Date date = MosUtils.parseMOSTimestamp(dev, text, logger);
		if (date == null)
			throw new InvalidXmlException(getModifiedXml().asXML(),
			        "Invalid date " + path);
		return date;
	}

	// -- private

	private static class ModifiedXmlCache {

		/**
		 * Only keys with device props and no story are stored or looked up. Any other key bypasses
		 * the cache, so scripts run for every such object.
		 */
		private static class Key {
			private String originalXml;
			private Props dev;
			private Story story;

			public Key(String originalXml, Props dev, Story story) {
				this.originalXml = originalXml;
				this.dev = dev;
				this.story = story;
			}

			public boolean isValid() {
				return dev != null && story == null;
			}
		}

		/**
		 * used holds the System.nanoTime of the last store or hit; the sweep in put compares it
		 * with the current time.
		 */
		private static class Entry {
			private Element modifiedXml;
			private Key key;
			private long used;

			public Entry(Element modifiedXml, Key key) {
				this.modifiedXml = modifiedXml;
				this.key = key;
				this.used = System.nanoTime();
			}
		}

		public static final ModifiedXmlCache inst = new ModifiedXmlCache();

		/**
		 * Get the modified document for given key.
		 * 
		 * @param key
		 * @return the value from the cache. may be null.
		 */
		public Element get(Key key) {
			if (!key.isValid())
				return null;

			// Removing and re-inserting moves the entry to the end of the LinkedHashMap, so
			// iteration order runs from least to most recently used; the sweep in put depends on
			// this.
			Entry entry = entries.remove(key.originalXml);
			if (entry == null)
				return null;

			// An entry made with different script text is a miss. Because it was already removed,
			// it is also dropped from the cache.
			if (!Utils.nullEquals(entry.key.dev.getString("mosObjSaveScript"),
			        key.dev.getString("mosObjSaveScript")))
				return null;

			// update timestamp
			entry.used = System.nanoTime();
			entries.put(key.originalXml, entry);

			// A clone attached to a new Document, so callers can modify it, and absolute XPaths
			// work, without touching the cached copy.
			return DocumentHelper.createDocument((Element) entry.modifiedXml.clone())
			        .getRootElement();
		}

		/**
		 * Put a key value to the cache. The <tt>used</tt> member of the entry is the
		 * 'timestamp', which tells how old is the matching value.
		 * 
		 * @param key
		 * @param modifiedXml
		 */
		public void put(Key key, Element modifiedXml) {
			if (!key.isValid())
				return;

			if (modifiedXml == null)
				return;

			// store a clone, so later changes do not affect the cached copy
			entries.put(key.originalXml,
			        new Entry((Element) modifiedXml.clone(), key));

			// Garbage collection
			// Erases the oldest entries, until one younger than MAX_AGE is found.
			synchronized (entries) {
				// Iterating a synchronizedMap view needs manual locking on the map. The loop stops
				// at the first entry younger than MAX_AGE, relying on the least-recently-used
				// order.
				long now = System.nanoTime();
				for (Iterator<Map.Entry<String, Entry>> iter = entries.entrySet()
				        .iterator(); iter.hasNext();) {
					Map.Entry<String, Entry> entry = iter.next();
					if (Utils.nanoTimeDiffInMillis(entry.getValue().used,
					        now) > MAX_AGE) {
						iter.remove();
					} else {
						break;
					}
				}
			}
		}

		// KEY: original XML string, VAL: entry with the modified document
		private final Map<String, Entry> entries = Collections
		        .synchronizedMap(new LinkedHashMap<String, Entry>());

		/**
		 * In milliseconds: entries unused for more than one minute are removed by the sweep in
		 * put.
		 */
		private static final int MAX_AGE = 60000;
	};

	/**
	 * May be null, which disables scripts, extraction, lowres type matching and the automatic
	 * lowres entries.
	 */
	private Props dev;
	/**
	 * Source text, and the cache key for ModifiedXmlCache; setObjSlug and setObjGroup rewrite it
	 * so the key follows the edited document.
	 */
	private String xml;
	/**
	 * Lazily parsed in getOriginalXml; the Element constructor sets it directly.
	 */
	private Element originalXml;
	/**
	 * Lazily built by getModifiedXml and reset to null by the setters so the script runs again.
	 */
	private Element modifiedXml;
	private Long objectId;
	/**
	 * When true, the document from the shared parse cache is cloned before use; setCloneParseCache
	 * turns this off.
	 */
	private boolean cloneParseCache = true;

	private transient Logger logger = staticLogger;
	private static transient Logger staticLogger = Logger
	        .getLogger(LogTopic.Agent.MOS.OBJSAVING);
	private transient Story story;

	/**
	 * Null on a thread unless enableScriptEngineCache has been called there; getModifiedXml then
	 * builds a new engine for every object.
	 */
	private static transient ThreadLocal<Map<String, ScriptEngine>> scriptEngineCache = new ThreadLocal<Map<String, ScriptEngine>>();

	// -- custom colums

	@SuppressWarnings("unused")
	private static final int CUSTOM_COL_CNT = 32;
	/**
	 * Filled only by ensureStdCustomColsLoad, or by the setters, and read through the getters.
	 */
	private String col1;
	private String col2;
	private String col3;
	private String col4;
	private String col5;
	private String col6;
	private String col7;
	private String col8;
	private String col9;
	private String col10;
	private String col11;
	private String col12;
	private String col13;
	private String col14;
	private String col15;
	private String col16;
	private String col17;
	private String col18;
	private String col19;
	private String col20;
	private String col21;
	private String col22;
	private String col23;
	private String col24;
	private String col25;
	private String col26;
	private String col27;
	private String col28;
	private String col29;
	private String col30;
	private String col31;
	private String col32;

}
