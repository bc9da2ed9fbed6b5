/*
 * Runs HTMLHelper's text extraction on a fixed page and checks the visible text and the links and
 * images reported to a callback. The page is read first from a string and then from a local HTTP
 * server, and both must give the same text and callbacks. isHTML is checked to match only some
 * tags.
 */
package octopus.utils.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class HTMLJobsTest {

    /**
     * The page mixes an entity, nested bold, an absolute and a relative link, and a link wrapping
     * two images (one without alt). It also has a link with a blank href and an image with an
     * empty src, which are expected to report nothing.
     */
    static final String PAGE = "<html><head><title>T</title></head><body><h1>News</h1><p>First &amp; <b>bold</b></p>"
            + "<a href=\"http://127.0.0.1/a\">Link A</a> <a href=\"/b\"><img src=\"b.png\" alt=\"Bee\"><img src=\"c.png\"></a>"
            + "<a href=\" \">none</a><img src=\"\" alt=\"empty\"></body></html>";

    /**
     * Each callback becomes one string in call order, so comparing lists checks both the items and
     * their order.
     */
    static class Found implements HTMLHelper.TextExtractionCallback {
        final List<String> items = new ArrayList<>();

        public void linkTagFound(String href, String description) {
            items.add("link " + href + " = " + description);
        }

        public void imageTagFound(String src, String alt) {
            items.add("img " + src + " = " + alt);
        }
    }

    /**
     * The image link takes its description from the alt text "Bee", with a trailing space, and is
     * listed before its two images. The image without alt reports null.
     */
    static final List<String> EXPECTED_FOUND = List.of("link http://127.0.0.1/a = Link A", "link /b = Bee ",
            "img b.png = Bee", "img c.png = null");

    @Test
    public void extractTextFromHTMLStringReportsLinksAndImages() throws Exception {
        Found found = new Found();
        String text = HTMLHelper.extractTextFromHTML(PAGE, true, found);
        assertTrue(text.contains("News"), text);
        assertTrue(text.contains("First & bold"), text);
        assertTrue(text.contains("Link A"), text);
        // Only a link's visible words reach the text, not its href.
        assertFalse(text.contains("127.0.0.1"), text);
        assertEquals(EXPECTED_FOUND, found.items);

        // newlines become paragraphs only when asked
        assertEquals("one\n\ntwo", HTMLHelper.extractTextFromHTML("one\ntwo").replace("\r", ""));
        assertEquals("one two", HTMLHelper.extractTextFromHTML("one\ntwo", false));
    }

    @Test
    public void extractTextFromHTMLOnAURL() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The length sent is the byte count of the UTF-8 body, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            // The expected text comes from the string form with no callback, so any difference
            // between the string and URL paths fails here.
            String expected = HTMLHelper.extractTextFromHTML(PAGE, false, null);
            Found found = new Found();
            assertEquals(expected, HTMLHelper.extractTextFromHTML(url, found));
            assertEquals(EXPECTED_FOUND, found.items);
            // The cast picks the overload that takes a Proxy, passed as null here.
            assertEquals(expected, HTMLHelper.extractTextFromHTML(url, (java.net.Proxy) null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void isHTMLLooksForAFewTags() {
        // Matching ignores case and allows attributes for html, body, span and br. The
        // self-closing br, p, bare angle brackets, an empty string and null all give false.
        assertTrue(HTMLHelper.isHTML("x <HTML lang=\"en\"> y"));
        assertTrue(HTMLHelper.isHTML("<body>"));
        assertTrue(HTMLHelper.isHTML("a <span class=\"c\">b</span>"));
        assertTrue(HTMLHelper.isHTML("a<BR>b"));
        assertFalse(HTMLHelper.isHTML("a<br/>b"));
        assertFalse(HTMLHelper.isHTML("<p>text</p>"));
        assertFalse(HTMLHelper.isHTML("1 < 2 > 0"));
        assertFalse(HTMLHelper.isHTML(""));
        assertFalse(HTMLHelper.isHTML(null));
    }
}
