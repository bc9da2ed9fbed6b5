package octopus.utils.html;

import java.io.IOException;
import java.io.StringReader;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.LoggerProvider;
import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Source;

/**
 * Extracts plain text from HTML with the Jericho parser, optionally reporting links and images to
 * a callback.
 */
public class HTMLHelper {

	/**
	 * Convenience method for extracting text from HTML. It is the same as calling extractTextFromHTML(htmlText, true).
	 * @param htmlText text with HTML
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(String htmlText) throws IOException {
		return extractTextFromHTML(htmlText, true, null);
	}
	
	/**
	 * Extracts text from HTML. If replaceNewlinesWithParagraphs = true all perceived new lines ("\n") in text 
	 * will be replaced with paragraphs (&lt;p/&gt;) before the text is passed to the renderer.
	 * @param htmlText text with HTML
	 * @param replaceNewlinesWithParagraphs 
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(String htmlText, boolean replaceNewlinesWithParagraphs) throws IOException {
		return extractTextFromHTML(htmlText, replaceNewlinesWithParagraphs, null);
	}
	
	/**
	 * Only for files on the web (URL). Does not require the HTML to be escaped
	 * @param url url
	 * @param proxy proxy, can be null for default
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(URL url, Proxy proxy) throws IOException {
		return extractTextFromHTML(url, null, proxy);
	}
	
	/**
	 * Only for files on the web (URL). Does not require the HTML to be escaped
	 * @param url url
	 * @param callback callback for links and images. Can be null.
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(URL url, TextExtractionCallback callback) throws IOException {
		return extractTextInternal(new Source(url), callback);
	}
	
	/**
	 * Only for files on the web (URL). Does not require the HTML to be escaped
	 * @param url url
	 * @param callback callback for links and images. Can be null.
	 * @param proxy proxy, can be null for default
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(URL url, TextExtractionCallback callback, Proxy proxy) throws IOException {
		// A null proxy means a direct connection through Proxy.NO_PROXY, not the system default
		// proxy.
		return extractTextInternal(new Source(url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY)), callback);
	}
	
	/**
	 * Extracts text from HTML. If replaceNewlinesWithParagraphs = true all perceived new lines ("\n") in text 
	 * will be replaced with paragraphs (&lt;p/&gt;) before the text is passed to the renderer.
	 * @param htmlText text with HTML
	 * @param replaceNewlinesWithParagraphs 
	 * @param callback callback for links and images. Can be null.
	 * @return text
	 * @throws IOException
	 */
	public static String extractTextFromHTML(String htmlText, boolean replaceNewlinesWithParagraphs, TextExtractionCallback callback) throws IOException {
		
		if(replaceNewlinesWithParagraphs) {
			// Every newline becomes an empty paragraph so the renderer keeps line breaks that
			// plain HTML rendering would collapse.
			htmlText = (replaceNewlinesWithParagraphs ? htmlText.replaceAll("\\n", "<p/>") : htmlText);
		}
		
		return extractTextInternal(new Source(new StringReader(htmlText)), callback);
	}
	
	/**
	 * Returns true if text contains anything that looks like HTML.
	 * May give false positives. Only intended to be used as a quick 
	 * test to see if more thorough HTML parsing is needed.
	 * @param text
	 * @return
	 */
	public static boolean isHTML(String text) {
		// Null or empty text is never treated as HTML.
		if(text == null || text.isEmpty()) {
			return false;
		}
		
		Matcher m = HTML.matcher(text);
		return m.find();
	}
	
	/**
	 * Only a few tags are checked: html, body or span with any attributes, and a bare br; other
	 * HTML is not detected.
	 */
	private static final Pattern HTML = Pattern.compile("<html[^>]*>|<body[^>]*>|<span[^>]*>|<br>", Pattern.CASE_INSENSITIVE);

	/**
	 * Callback for images and links found.
	 * Note that this will only be called if callback != null
	 */
	public interface TextExtractionCallback {
		/**
		 * Called for each link found.
		 * @param href url
		 * @param description link description
		 */
		public void linkTagFound(String href, String description);
		/**
		 * Called for each image found.
		 * @param src image url
		 * @param alt image description
		 */
		public void imageTagFound(String src, String alt);
	}

	/****** INTERNAL ******/
	
	private static String extractTextInternal(Source source, TextExtractionCallback callback) throws IOException {
		// Renderer settings must be applied before toString, which is where rendering happens.
		Renderer renderer = source.getRenderer();
		
		// Disable logging to avoid warnings in console
		source.setLogger(LoggerProvider.DISABLED.getSourceLogger());
		
		// Disable word wrapping and horizontal rule lines
		renderer.setMaxLineLength(0);
		renderer.setHRLineLength(0);
		
		// Don't include URLs in the text (they will still be extracted by the callback)
		renderer.setIncludeHyperlinkURLs(false);
	
		String text = renderer.toString();
		
		// Links and images are collected from the whole source after rendering; the returned text
		// is not affected by the callback.
		if(callback != null) {
			for(Element elem : source.getAllElements("a")) {
				String href = elem.getAttributeValue("href");
				// Links with no href or only whitespace are skipped.
				if(href != null && href.trim().length() > 0) {
					String description = elem.getTextExtractor().toString();
					// Without link text, use the alt texts of <img> elements inside the link
					if(description == null || description.trim().length() == 0) {
						StringBuilder sb = new StringBuilder();
						for(Element img : elem.getAllElements("img")) {
							// Alt texts are space-separated, for example alts "a" and "b" give "a
							// b"; an image without alt can still add a separator.
							if(sb.length() > 0) {
								sb.append(" ");
							}
							
							String alt = img.getAttributeValue("alt");
							if(alt != null) {
								sb.append(alt);
							}
						}
						description = sb.toString();
					}
					
					callback.linkTagFound(href, description);
				}
			}

			// Images inside links are reported here as well, after the link pass.
			for(Element elem : source.getAllElements("img")) {
				String src = elem.getAttributeValue("src");
				if(src != null && src.trim().length() > 0) {
					callback.imageTagFound(src, elem.getAttributeValue("alt"));
				}
			}
		}
		
		return text;
	}
	
}
