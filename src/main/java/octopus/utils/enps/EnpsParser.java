package octopus.utils.enps;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import octopus.utils.Global;
import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnpsParser implements RundownParser
{
	private static final String FIELD_TITLE = "ENPSTitle";
	private static final String FIELD_NAME = "Name";
	private static final String FIELD_RUNDOWN_DURATION = "RundownDuration";
	private static final String FIELD_PROGRAM_NAME = "ProgramName";
	private static final String FIELD_START_TIME = "StartTime";
	private static final String FIELD_MOS_RO_STATUS = "MOSROStatus";
	private static final String FIELD_OWNER = "Owner";
	private static final String FIELD_CREATOR = "Creator";
	private static final String FIELD_MODIFIER = "ModBy";
	private static final String FIELD_MODIFIED_TIME = "ModTime";
	private static final String FIELD_GUID = "GUID";
	private static final String FIELD_TYPE = "Type";
	private static final int TYPE_GRID = 10;
	private static final int TYPE_CONTACT = 11;
	
	private static final String FIELD_COMPOUND_STORAGE = "CompoundStorage";
	private static final String LEGACY_STORY_DELIMITER = "<zDelimCS>";
	
	private static final String FIELD_SEQUENCE = "Sequence";
	
	private static final String DATETIME_FORMAT = "yyyyMMddHHmmss";
	
	private Map<String, String> fields = new HashMap<String, String>();
	private List<EnpsParser> inlineStories = new ArrayList<EnpsParser>();
	
	private Document document; //null unless content is in XML format
	
	private String content;
	
	public EnpsParser(String content) throws InvalidFormatException
	{
		try
		{
			this.content = content;
						
			if (isXmlFormat(content))
			{
				document = parseXml(content);

				Element properties = (Element)document.getRootElement().selectSingleNode("ENPSObjectProperties");
				if (properties != null)
				{
					for (Element element : properties.elements())
						fields.put(element.getName(), element.getTextTrim());
				}
				else
					throw new InvalidFormatException("Missing mandatory ENPSObjectProperties node, possibly not ENPS data?");
				
				for (Element story : Utils.nodesToElementIterator(document.getRootElement().selectNodes("ENPSObject")))
					inlineStories.add(new EnpsParser(story.asXML()));
			}
			else
			{
				int offset = 0;
				int contentStart = content.indexOf("\u0005", offset);
				int fieldsStart = content.indexOf("\u0005", contentStart + 1);
				if (contentStart > 0 && fieldsStart > 0)
				{
					// The fields are separated by the two characters 0x0E and "z" together.
					String[] tokens = content.substring(fieldsStart + 1).split("\u000ez");
					
					for (String field : tokens)
					{
						int separator = field.indexOf("_");
						if (separator > 0)
						{
							String name = field.substring(0, separator);
							String value = field.substring(separator + 1);
							if (FIELD_COMPOUND_STORAGE.equals(name) && value.startsWith("1"))
							{
								//story may contain a separate storage inside
								int nextStoryStart = content.indexOf(LEGACY_STORY_DELIMITER);
								while (nextStoryStart >= 0)
								{
									int nextStoryEnd = content.indexOf(LEGACY_STORY_DELIMITER, nextStoryStart + 1);
									if (nextStoryEnd == -1)
										nextStoryEnd = content.length() - 1;
									
									if (nextStoryStart == nextStoryEnd)
										break;
									
									inlineStories.add(new EnpsParser(content.substring(nextStoryStart + LEGACY_STORY_DELIMITER.length(), nextStoryEnd)));
									nextStoryStart = nextStoryEnd;
								}
								break;
							}
							fields.put(name, value);
						}
					}
				}
				else
				{
					throw new InvalidFormatException("Invalid file format, missing 0x05 markers");
				}
			}
		}
		catch (DocumentException e)
		{
			throw new InvalidFormatException();
		}
	}
	@Override	
	public String getRundownTitle()
	{
		return isRundown() ? getTitle() : null;
	}
	public String getTitle()
	{
		if (isXmlFormat())
		{
			return document.getRootElement().selectSingleNode("ENPSTitle").getText();
		}
		else
		{
			int contentStart = content.indexOf("\u0005");
			return content.substring(0, contentStart - 1);
		}
	}	
	public Map<String, String> getFields() throws InvalidFormatException
	{
		Map<String, String> result = new HashMap<String, String>(fields);
		result.put(FIELD_TITLE, getTitle());
		return result;
	}
	public String getName()
	{
		return getField(FIELD_NAME);
	}
	public String getField(String field)
	{
		final String value = fields.get(field);
		return value != null ? value.replace("\u00a0", " ").trim() : null; 
	}
	public String getOwner()
	{
		return fields.get(FIELD_OWNER);
	}
	public String getCreator()
	{
		return fields.get(FIELD_CREATOR);
	}
	public String getModifier()
	{
		return fields.get(FIELD_MODIFIER);
	}
	public String getGuid()
	{
		return fields.get(FIELD_GUID);
	}
	public String[] getSequence()
	{
		String sequence = fields.get(FIELD_SEQUENCE);
		return sequence != null ? sequence.split(isXmlFormat() ? "~C16~" : "\u0010") : null;
	}
	public boolean isRundown()
	{
		return getSequence() != null;
	}
	public boolean isContact()
	{
		return getType() == TYPE_CONTACT;
	}
	public boolean isGrid()
	{
		return getType() == TYPE_GRID;
	}
	public Date getModifiedTime()
	{
		return getTime(fields.get(FIELD_MODIFIED_TIME));
	}
	@Override
	public Date getRundownStartTime()
	{
		return getTime(fields.get(FIELD_START_TIME));
	}
	
	public String getFieldText(String field)
	{
		String text = getField(field);
		return text != null ? unescape(text) : null;
	}
	private String unescape(String text)
	{
		return text != null ? text.replaceAll("~C13~", "\r").replaceAll("~C10~", "\n").replaceAll("~C9~", "\t") : null;
	}
	public String getText()
	{
		if (isXmlFormat())
		{
			String text = unescape(document.selectSingleNode("ENPSObject/ENPSText").getText());
			if (text.startsWith("<body>"))
			{
				//hack for some simple HTML
				return text.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("<span[^>]*>", "")
						.replaceAll("</span>", "").replaceAll("<br />", "\n").replaceAll("<body>", "")
						.replaceAll("</body>", "").replaceAll("&#160;", " ").replaceAll("&#41;", ")")
						.replaceAll("&#39;", "'").replaceAll("&#44;", ",").replaceAll("&#45;", "-")
						.replaceAll("&#46;", ".").replaceAll("&quot;", "\"").trim();
			}
			return text;
		}
		else
		{
			int contentStart = content.indexOf("\u0005", 0);
			int fieldsStart = content.indexOf("\u0005", contentStart + 1);
			return content.substring(contentStart + 1, fieldsStart);
		}
	}
	public Integer getRundownDuration()
	{
		String duration = fields.get(FIELD_RUNDOWN_DURATION);
		if (duration != null)
		{
			String parts[] = duration.split(":");
			int millis = 0;
			int multiplier = 1000; //seconds to millis
			for (int i = parts.length; i > 0; i--)
			{
				millis += Integer.valueOf(parts[i - 1]) * multiplier;
				multiplier *= 60;
			}
			return (int)Math.round(millis / Global.getTS().getFrameLen());		
		}
		else
			return null;
	}
	public String getRundownMosStatus()
	{
		return fields.get(FIELD_MOS_RO_STATUS);
	}
	public String getProgramName()
	{
		return fields.get(FIELD_PROGRAM_NAME);
	}
	public boolean hasInlineStories()
	{
		return !inlineStories.isEmpty();
	}
	public List<EnpsParser> getInlineStories()
	{
		return inlineStories;
	}
	
	public boolean isXmlFormat()
	{
		return document != null;
	}
	public Document getDocument()
	{
		return document;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public static class InvalidFormatException extends Exception
	{
		public InvalidFormatException()
		{
			super();
		}
		
		public InvalidFormatException(String message)
		{
			super(message);
		}
		
		public InvalidFormatException(Throwable cause)
		{
			super(cause);
		}
	}
	
	private static boolean isXmlFormat(String str)
	{
		return str.startsWith("<");
	}
	
	private static Document parseXml(String text) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}
	
	private static Date getTime(String value)
	{
		if (value != null)
		{
			try
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateFormat.parse(value));
				
				//shift by the raw offset of the default time zone
				calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getRawOffset());
				
				return calendar.getTime();
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		else
			return null;
	}
	
	private int getType()
	{
		//missing or non-numeric type yields -1
		try
		{
			return Integer.valueOf(fields.get(FIELD_TYPE));
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
