/*
 * Parses an XML rundown export into a dom4j document once, at construction, and answers every
 * query with XPath paths that start at the /show root. The start time and title come from
 * scheduledStart and title. Slugs are returned as serialized XML strings. The presence of showId
 * alone decides whether the content is a rundown. The reader is set to skip external entities and
 * external DTD loading before it reads the text.
 */
package octopus.utils.enps;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DeepArchiveParser implements RundownParser
{
	public final static String INDEX_FILE_BASE = "00 rundown";
	public final static String INDEX_FILE_XML = INDEX_FILE_BASE + ".xml";
	public final static String INDEX_FILE_TXT = INDEX_FILE_BASE + ".txt";
	
	Document doc;

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	public DeepArchiveParser(String content) throws DocumentException
	{
		doc = parseXml(content);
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
			// A reader that rejects one of these features surfaces as a DocumentException, so the
			// constructor only needs to declare that one exception.
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}
	
	@Override
	public Date getRundownStartTime()
	{
		Element scheduledStart = (Element)doc.selectSingleNode("/show/scheduledStart");
		try 
		{
			// The text must match the format exactly, with no zone, and it is read in the default
			// time zone; a missing element or unparseable text both yield null instead of an
			// exception.
			return scheduledStart != null ? new SimpleDateFormat(DATE_FORMAT).parse(scheduledStart.getTextTrim()) : null;
		}
		catch (ParseException e)
		{
			return null;
		}
	}
	
	@Override
	public String getRundownTitle()
	{
		Element title = (Element)doc.selectSingleNode("/show/title");
		return title != null ? title.getTextTrim() : null;
	}

	public List<String> getSlugs()
	{
		final List<String> result = new ArrayList<String>();
		for (Element slug : Utils.nodesToElementIterator(doc.selectNodes("/show/slugs/slug")))
		{
			result.add(slug.asXML());
		}
		return result;
	}
	
	public boolean isRundown()
	{
		return doc.selectSingleNode("/show/showId") != null;
	}
}
