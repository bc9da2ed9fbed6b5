/*
 * Counts words in plain or content-wrapped text and tells whether text reads right to left.
 */
package octopus.utils.wires;

import java.io.StringReader;
import java.text.Bidi;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WireTools {

	public static int getWordCount(final String text) {
		if (text == null || text.length() == 0)
			return 0;
		String str = text;
		// The direct children's texts are joined with no separator. On a parse error the stack
		// trace is printed and the raw markup is counted instead.
		if(str.startsWith("<content")) {
			StringBuffer sb = new StringBuffer();
			try {
				Document content = createReader().read(new StringReader(text));
				List<Element> list = content.getRootElement().elements();
				for(Element e : list) {
					sb.append(e.getText());
				}
				str = sb.toString();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		// Whitespace runs collapse to one space, then space, comma, period, hyphen and semicolon
		// all split, so "a, b-c  d" yields 4.
		StringTokenizer tokens = new StringTokenizer(str.replaceAll("\\s+", " "), " ,.-;");
		return tokens.countTokens();
	}

	/**
	 * Turns off external entities and external DTD loading; a refused feature surfaces as a
	 * DocumentException.
	 */
	private static SAXReader createReader() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader;
	}

	public static boolean isRightToLeft(final String text) {
		// Bidi takes the base direction from the first strong character and defaults to
		// left-to-right when there is none, so only a right-to-left first strong character gives
		// true.
		int level = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).getBaseLevel();
		return level != Bidi.DIRECTION_LEFT_TO_RIGHT && level != Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
	}
}
