/*
 * Reads an NSML story into a field map at construction and, on request, converts its body into a
 * dom4j script document of story elements. getContent walks each body paragraph's tags and text
 * and tracks open style tags as attributes. It flushes the buffered text into the current
 * element's content whenever the style changes or a new element starts. Element boundaries come
 * from pi or bold markers whose label the ContentCallback accepts. The same callback supplies the
 * default first element and the object ids for MOS elements and machine-control assets.
 */
package octopus.utils.enps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTagType;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.Tag;

import octopus.common.StoryElementType;
import octopus.common.StoryType;
import octopus.utils.Pair;
import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.tree.DefaultDocument;

public class NsmlParser
{
	public final static String NSML_VERSION_HEADER = "<nsml version=\"-//AVID//DTD NSML 1.0//EN\">";
	
	/**
	 * Field ids, lower-cased like every key in the field map; only a skip value of exactly "1"
	 * marks the story skipped, and the type value must name a StoryType constant.
	 */
	public final static String OCTOPUS_SKIP = "octopus-skip";
	public final static String OCTOPUS_TYPE = "octopus-type";
	/**
	 * addText wraps text in these markers: double parentheses for closed-caption text and double
	 * angle brackets for text that is not counted.
	 */
	public final static String DONTCOUNT_END = ">>";
	public final static String DONTCOUNT_START = "<<";
	public final static String IGNORE_END = "))";
	public final static String IGNORE_START = "((";

	/**
	 * Maps a style tag name to the attribute written as true on each text element flushed while
	 * that tag is open; pi text is marked dont-count unless the pi declares an element.
	 */
	private static Map<String, String> textAttributeMap = 
			Collections.unmodifiableMap(
				new HashMap<String, String>()
					{{
						put("b", "bold");
						put("i", "italic");
						put("u", "underline");
						put("cc", "ignore"); //closed captioning
						put("pi", "dont-count");
					}}); 
	
	public static interface ContentCallback
	{
		/**
		 * Returns true if text before first element should be skipped.
		 * @return
		 */
		public boolean isSkipTextBeforeFirstElement();
		
		/**
		 * Called for each found element in source. Either returns tuple of element type and name which
		 * has to be included in story or null if element has to be discarded.
		 * @param name
		 * @return
		 */
		public Pair<StoryElementType, String> getElementInfo(String name);
		
		/**
		 * Return object id for given identifier.
		 * @param identifier
		 * @return
		 */
		public Long getObjectId(String identifier);
		
		/**
		 * Return object id for current story.
		 * @return
		 */
		public Long getObjectId();
	}
	
	private Source source;
	private Map<String, String> fields = new HashMap<String, String>();
	
	public NsmlParser(String nsml)
	{
		source = new Source(nsml);
		
		List<Element> fieldElements = new ArrayList<Element>();
		// Reads both the f elements and the direct children of each fields block; only those with
		// an id are stored, as trimmed raw content, and a later duplicate id overwrites an earlier
		// one.
		fieldElements.addAll(source.getAllElements("f")); //most stories
		for (Element fieldsBlock : source.getAllElements("fields")) //per field limits
			fieldElements.addAll(fieldsBlock.getChildElements());
		
		for (Element field : fieldElements)
		{
			String fieldId = field.getAttributeValue("id");
			if (fieldId != null)
				fields.put(fieldId.toLowerCase(Locale.ENGLISH), field.getContent().toString().trim());			
		}
	}
	
	public String getTitle()
	{
		return fields.get("title");
	}
	
	public boolean isSkipped()
	{
		return "1".equals(fields.get(OCTOPUS_SKIP));
	}

	public StoryType getType()
	{
		String typeString = fields.get(OCTOPUS_TYPE);
		if (typeString != null)
		{
			try
			{
				// A value naming no StoryType constant is rethrown unchecked; a missing value
				// defaults to STORY.
				return StoryType.valueOf(typeString);
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException(e);
			}	
		}
		else
			return StoryType.STORY;
	}
	
	public Integer getTotalTime()
	{
		String totalTime = fields.get("total-time");
		// The field holds whole seconds, so "90" gives 90000 milliseconds; non-numeric text throws
		// NumberFormatException.
		return totalTime != null ? Integer.parseInt(totalTime) * 1000 : null;
	}
	
	public String getModifiedBy()
	{
		return fields.get("modify-by");
	}
	
	public Date getModifiedDate()
	{
		String modifyDate = fields.get("modify-date");
		return modifyDate != null ? new Date(Long.valueOf(modifyDate) * 1000) : null;
	}
	
	public String getPageNo()
	{
		return fields.get("page-number");
	}
	
	/**
	 * Keys are stored lower-cased, so a lookup containing uppercase letters returns null.
	 */
	public String getField(String field)
	{
		return fields.get(field);
	}
	
	public Map<String, String> getFields()
	{
		return new HashMap<String, String>(fields);
	}
	
	public Document getContent(ContentCallback callback)
	{
		Map<Integer, String> machineControlAssets = new HashMap<Integer, String>();
		Map<Integer, String> otherAssets = new HashMap<Integer, String>();
		
		// Only the first aeset is read: an ae with an mc child is a machine-control asset,
		// otherwise its ap text is a plain asset, both keyed by numeric ae id.
		List<Element> aeset = source.getAllElements("aeset");
		if (!aeset.isEmpty())
		{
			for (Element ae : aeset.get(0).getAllElements("ae"))
			{
				try
				{
					Element mc = ae.getFirstElement("mc");
					if (mc != null)
					{
						Element ap = mc.getFirstElement("ap");
						if (ap != null)
							machineControlAssets.put(Integer.parseInt(ae.getAttributeValue("id")), ap.getTextExtractor().toString());
					}
					else
					{
						Element ap = ae.getFirstElement("ap");
						if (ap != null)
							otherAssets.put(Integer.parseInt(ae.getAttributeValue("id")), ap.getTextExtractor().toString());
					}
				}
				catch (NumberFormatException e)
				{
					//assets with non-numeric id are skipped
				}
			}
		}
		
		Document document = new DefaultDocument();
		org.dom4j.Element script = document.addElement("script");
		script.addElement("version").setText("6");
		
		org.dom4j.Element body = script.addElement("body");
		
		// elid numbers story elements in creation order from 1; cmdid numbers MOS commands
		// separately.
		int elid = 1, cmdid = 1;
		
		//always insert story element first
		Pair<StoryElementType, String> defaultElement = callback.getElementInfo(null);
		// The default element is requested with a null name, so the callback must return a
		// non-null pair for it; its content receives text before any declared element.
		org.dom4j.Element content = nextElement(body, defaultElement.getFirst(), elid++, defaultElement.getSecond(), null);

		StringBuilder text = new StringBuilder();
		Set<String> attrs = new HashSet<String>();
		Set<String> lastAttrs = new HashSet<String>();
		
		// The story's object id goes to the first MOS element declared and is then cleared; if
		// none takes it, a VIDEO element is appended at the end.
		Long objectId = callback.getObjectId();

		// While true, text before the first declared element is stored as a note, and the first
		// declaration relabels the default element instead of adding a new one.
		boolean mergeFirstElementIntoExistingOne = callback.isSkipTextBeforeFirstElement();

		Element nsmlBody = source.getFirstElement("body");
		if (nsmlBody != null)
		{
			//each <p> element will be followed by newline
			for (Element p : nsmlBody.getChildElements())
			{
				if ("fields".equals(p.getName()))
				{
					break;
				}
				
				//check if this paragraph contains solely avid marker and consider it as an element declaration.
				int childElementCount = p.getChildElements().size();
				// A paragraph whose only child element is a pi is a whole-line element
				// declaration; when the callback accepts it, the paragraph's text and trailing
				// newline are skipped.
				if (childElementCount == 1)
				{
					Element first = p.getChildElements().get(0);
					if ("pi".equals(first.getName()))
					{
						//it's PI, check if text between is element declarations
						Pair<StoryElementType, String> elementInfo = getElementInfo(first, callback);
						if (elementInfo != null)
						{
							addText(content, text, mergeFirstElementIntoExistingOne, lastAttrs);
							
							Long elementObjectId = null;
							if (elementInfo.getFirst().isMos())
							{
								elementObjectId = objectId;
								objectId = null;
							}
							// In the merge case the parent of the current content is the default
							// element, so its label and elid are overwritten.
							content = nextElement(body, mergeFirstElementIntoExistingOne ? (org.dom4j.Element)content.getParent() : null,
								elementInfo.getFirst(), elid++, elementInfo.getSecond(), elementObjectId);
							
							mergeFirstElementIntoExistingOne = false;
							continue;
						}
					}
				}
				
				// Set after an inline marker declares an element, so the marker's text and the
				// next pi or b tag, normally its end tag, are not added.
				boolean ignorePiUntilEnd = false;
				
				//iterate throught all wrapped nodes
				for (Iterator<Segment> i = p.getNodeIterator(); i.hasNext();)
				{
					Segment s = i.next();
					if (s instanceof Tag)
					{
						Tag t = (Tag)s;
						String attr = textAttributeMap.get(t.getName());
						if ("pi".equals(t.getName()) || "b".equals(t.getName())) //bold skipped here as it may also be used before PI
						{
							if (t.getTagType() == StartTagType.NORMAL)
							{
								Pair<StoryElementType, String> elementInfo = getElementInfo(t.getElement(), callback);
								if (elementInfo != null)
								{
									addText(content, text, mergeFirstElementIntoExistingOne, lastAttrs);

									Long elementObjectId = null;
									if (elementInfo.getFirst().isMos())
									{
										elementObjectId = objectId;
										objectId = null;
									}
									content = nextElement(body, elementInfo.getFirst(), elid++, elementInfo.getSecond(), elementObjectId);
									
									mergeFirstElementIntoExistingOne = false;
									ignorePiUntilEnd = true;
									continue;
								}
							}
							
							if (ignorePiUntilEnd)
							{
								ignorePiUntilEnd = false;
								continue;
							}
						}
						// Start tags add the style and end tags remove it; the change takes effect
						// when the next text node triggers a flush.
						if (attr != null)
						{
							if (t.getTagType() == StartTagType.NORMAL)
								attrs.add(attr);
							else if (t.getTagType() == EndTagType.NORMAL)
								attrs.remove(attr);
						}
						else if ("a".equals(t.getName()))
						{
							// A machine-control asset becomes a MOS command only if the callback
							// resolves it to an object id; a plain asset is written as a note
							// holding its text.
							String identifier = machineControlAssets.get(Integer.parseInt(t.getElement().getAttributeValue("idref")));
							if (identifier != null)
							{   
								Long commandObjectId = callback.getObjectId(identifier);
								if (commandObjectId != null)
								{
									//machine control
									addMosCommand(content, cmdid++, commandObjectId);
								}
							}
							else
							{
								identifier = otherAssets.get(Integer.parseInt(t.getElement().getAttributeValue("idref")));
								if (identifier != null)
								{	
									addText(content, new StringBuilder(identifier), true, attrs);
								}
							}
						}
						//ignore other tags
					}
					else if (s.getChildElements().isEmpty() && !ignorePiUntilEnd)
					{
						//add text if style changed (before enclosed text has been added)
						if (!lastAttrs.equals(attrs) && !mergeFirstElementIntoExistingOne)
						{
							// lastAttrs holds the style of the buffered text, so the flush uses
							// the old style before adopting the new one; in merge mode nothing is
							// flushed and all pre-element text stays in one buffer.
							addText(content, text, mergeFirstElementIntoExistingOne, lastAttrs);
							lastAttrs = new HashSet<String>(attrs);
						}
						// Character references are decoded with whitespace collapsed; raw newlines
						// are dropped because each paragraph end appends its own.
						if (s instanceof CharacterReference)		
							text.append(CharacterReference.decodeCollapseWhiteSpace(s.toString()));
						else
							text.append(s.toString().replaceAll("\n", ""));
					}
				}
				text.append("\n");
			}
		}
		addText(content, text, mergeFirstElementIntoExistingOne, lastAttrs);
		
		//if object exists in story that was specified as story object, add additional element for it in JMAM
		if (objectId != null)
		{	
			nextElement(body, StoryElementType.VIDEO, elid++, "VIDEO", objectId);
		}
		
		return document;
	}
	
	private Pair<StoryElementType, String> getElementInfo(Element pi, ContentCallback callback)
	{
		// Strips every parenthesis and trims, so "(CAM 1)" becomes "CAM 1"; a null from the
		// callback means the marker declares no element.
		String label = pi.getTextExtractor().toString().replace("(", "").replace(")", "").trim();
		return callback.getElementInfo(label);
	}
	
	private void addMosCommand(org.dom4j.Element content, int cmdid, long objectId)
	{
		org.dom4j.Element mos = content.addElement("mos");
		mos.addElement("cmdid").setText(Integer.toString(cmdid));
		mos.addElement("objectid").setText(Long.toString(objectId));
	}
	
	private org.dom4j.Element nextElement(org.dom4j.Element body, StoryElementType type, int elid, String name, Long objectId)
	{
		return nextElement(body, null, type, elid, name, objectId);
	}
	
	/**
	 * Reuses the given element or adds one named by the type's tag. Label and elid are
	 * get-or-create children, so a reused element is relabelled, not duplicated. The clip object
	 * id is written only for MOS types, and the returned content child receives later text.
	 */
	private org.dom4j.Element nextElement(org.dom4j.Element body, org.dom4j.Element existing, StoryElementType type, int elid, String name, Long objectId)
	{
		org.dom4j.Element element = existing != null ?  existing : body.addElement(type.getTagName());
		getElement(element, "label").setText(name);
		getElement(element, "elid").setText(Integer.toString(elid));
		if (objectId != null && type.isMos())
		{
			org.dom4j.Element clip = getElement(element, "clip");
			getElement(clip, "objectid").setText(objectId.toString());
		}
		return getElement(element, "content");
	}
	
	/**
	 * Get-or-create on the first child with this name, so repeated calls return the same node.
	 */
	private org.dom4j.Element getElement(org.dom4j.Element parent, String name)
	{
		org.dom4j.Element element = (org.dom4j.Element)parent.selectSingleNode(name);
		return element != null ? element : parent.addElement(name);
	}
	
	/**
	 * Writes the buffer as one text element carrying the style attributes, or as a note when note
	 * is true, then empties it; returns true only if an element was added. Ignore takes precedence
	 * over dont-count: attrs {ignore} with " hello\n" gives a text element "((hello))" plus a
	 * separate "\n" text element, since whitespace was trimmed.
	 */
	private boolean addText(org.dom4j.Element content, StringBuilder text, boolean note, Set<String> attrs)
	{
		boolean result = false;
		if (text.length() > 0)
		{
			boolean trimmed = false;
			org.dom4j.Element partElement = null;
			if (!note)
			{
				if (attrs.contains("ignore"))
				{
					trimStart(text);
					trimmed = trimEnd(text);
		
					// Text of only spaces and newlines is dropped under these styles; the buffer
					// is already empty here.
					if (text.length() == 0)
						return result;
					
					//encose into closed-caption tags
					text.insert(0, IGNORE_START);
					text.append(IGNORE_END);
				}
				else
				if (attrs.contains("dont-count"))
				{
					trimStart(text);
					trimmed = trimEnd(text);
		
					if (text.length() == 0)
						return result;
					
					//encose into dont count tags
					text.insert(0, DONTCOUNT_START);
					text.append(DONTCOUNT_END);
				}
			}
			
			if (!note)
			{
				// Whitespace-only text is written only once the content already has children, so
				// an element never starts with blank text.
				if (!content.elements().isEmpty() || !text.toString().trim().isEmpty()) //ignore start-text-only story "elements"
				{
					partElement = content.addElement("text");
					Utils.addStringAsCDATA(partElement, text.toString());
					result = true;
				}
			}
			else
			{
				//MOS-IDs must not end with whitespace
				String trimmedText = text.toString().trim(); 
				if (!trimmedText.isEmpty())
				{
					Utils.addStringAsCDATA(content.addElement("note"), trimmedText);
					result = true;
				}
			}
			
			if (!note && partElement != null)
			{
				for (String a : attrs)
				{
					partElement.addAttribute(a, "true");
				}
			}

			text.setLength(0);
			if (trimmed && !note)
			{
				//if we have trimmed any whitespace character, add some whitespace to output so that
				//DPE does not join words together. 
				//However attribute will still be in effect.
				Utils.addStringAsCDATA(content.addElement("text"), "\n");
			}
		}
		
		return result;
	}

	/**
	 * Removes trailing spaces and newlines and reports whether any were removed; tabs and other
	 * whitespace are kept.
	 */
	private boolean trimEnd(StringBuilder sb)
	{
		boolean trimmed = false;
		while (sb.length() > 0 && isTrimmed(sb.charAt(sb.length() - 1)))
		{
			sb.setLength(sb.length() - 1);
			trimmed = true;
		}
		return trimmed;
	}
	
	private boolean trimStart(StringBuilder sb)
	{
		boolean trimmed = false;
		while (sb.length() > 0 && isTrimmed(sb.charAt(0)))
		{
			sb.deleteCharAt(0);
			trimmed = true;
		}
		return trimmed;
	}
	
	private boolean isTrimmed(char ch)
	{
		return ch == '\n' || ch == ' ';
	}
	
	//test method
	public static void main(String[] args)
	{
		try
		{
			NsmlParser parser = new NsmlParser(Utils.readUnicodeFile(new File("/home/storage/Octopus/customers/sample/_1100/AM1100/26C0D2DB")));
			Document doc = parser.getContent(new ContentCallback()
			{
				@Override
				public boolean isSkipTextBeforeFirstElement()
				{
					return true;
				}

				@Override
				public Pair<StoryElementType, String> getElementInfo(String name)
				{
					return !name.startsWith("END") ? new Pair<StoryElementType, String>(StoryElementType.STUDIO, name) : null;
				}

				@Override
				public Long getObjectId(String identifier)
				{
					return 1L;
				}

				@Override
				public Long getObjectId()
				{
					return 1L;
				}
			});
			System.out.println(Utils.documentToString(doc));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
