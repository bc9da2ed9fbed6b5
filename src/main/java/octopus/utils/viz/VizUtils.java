/*
 * Helpers for talking to a rendering server over HTTP and handling its XML replies. createURL
 * builds a request URL from a base, a path and encoded query parameters. createConnection opens
 * that URL, adds headers, connects and checks that the status is 200. parseResult then reads the
 * body as UTF-8 XML and turns a root element named error into an exception. The resultToString,
 * dumpResult and printToFile methods read or save raw bodies, and test() chains these steps
 * through the request classes to save a PNG snapshot to a user file.
 */
package octopus.utils.viz;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

import octopus.utils.FileUtils;
import octopus.utils.Props;
import octopus.utils.logger2.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class VizUtils {

    private static final String URL_CHARSET = "UTF-8";

    /**
     * Runs one fixed round trip: it connects, builds a payload and a single-frame snapshot
     * request, and writes both XML forms to user files. It then fetches the rendered image and
     * stores it as snapshot.png. Each failure is only printed.
     */
    public static void test() {
        try {
            VizRequest r = new VizRequest(new URL("http://render.example:54000/"));
            System.out.println("connect: " + r.connect("localhost", 50007));
            VizPayload p = new VizPayload();
            p.addField("01", "SPAIN");
            p.addField("02", "IMAGE*02_GFX/Escenic/spain");
            p.addField("03", "NETHERLANDS");
            p.addField("04", "IMAGE*02_GFX/Escenic/netherlands");
            printToFile("payload.xml", p.toString());
            
            // single frame snapshot
            VizSingleSnapshotRequest s = new VizSingleSnapshotRequest(); 
            s.setFramePosition(75);
            s.setSize(320, 180);
            s.setView(VizSnapshotRequest.View.ALL);
            s.setFieldSpec(VizSnapshotRequest.FieldSpec.FULLFRAME);
            s.setStretchingLength(4000);
            s.setBoundingBox(true);
            s.setTitleArea(true);
            s.setSafeArea(true);
            s.setTabFieldFocus("01");

            printToFile("snapshot.xml", s.toString());

            VizScene sc = new VizScene("02_GFX/VizNLE/DemoChannel/lower3rdSoccer2");
            ImageIO.write(r.getSnapshot(s, p, sc), "png", FileUtils.getUserFile("snapshot.png"));
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        catch (VizException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes the text to the named user file, overwriting it, and closes the writer in finally
     * even when append fails.
     */
    public static void printToFile(String name, String text) throws IOException {
        FileWriter fw = new FileWriter(FileUtils.getUserFile(name));
        try {
            fw.append(text);
        }
        finally {
            fw.close();
        }
    }

    /**
     * Copies the stream into the user file, replacing it, and closes the stream.
     */
    public static void printToFile(String name, InputStream is) throws IOException {
        try (InputStream in = is) {
            Files.copy(in, FileUtils.getUserFile(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    /**
     * An IOException from opening the body is wrapped as VizIOException, so callers only handle
     * VizException subtypes.
     */
    public static Element parseResult(URLConnection conn) throws VizException {
        try {
            return parseResult(conn.getInputStream());
        }
        catch (IOException ex) {
            throw new VizIOException("IO error", ex);
        }
    }

    public static Element parseResult(InputStream is) throws VizException {
        Element root = parseDocument(is);
        // A well-formed reply whose root element is named error becomes a VizResultException built
        // from that element; any other root is returned as is.
        if ("error".equals(root.getName())) {            
            throw new VizResultException(root);
        }
        return root;
    }

    public static Element parseDocument(InputStream is) throws VizException {
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
        try {
            // no external entities or DTDs are resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException ex) {
            // the parser does not support these features
        }
        Document doc;
        try {
            // The bytes are decoded as UTF-8 by the InputStreamReader, so the parser receives
            // characters and does not pick the decoding itself.
            doc = reader.read(new InputStreamReader(is, StandardCharsets.UTF_8));
        }
        catch (DocumentException ex) {
            // Malformed input surfaces as VizContentException, keeping DocumentException out of
            // the callers' signatures.
            throw new VizContentException("Invalid XML document", ex);
        }
        Element root = doc.getRootElement();
        if (root == null) {
            throw new VizContentException("Invalid root element");
        }
        return root;
    }
    
    /**
     * Prints the body line by line to standard output. Failures are printed and swallowed, and
     * once the reader is open it is closed in finally.
     */
    public static void dumpResult(URLConnection conn) {
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return ;
        }
        try {
            String s;
            while ((s = in.readLine()) != null) {
                System.out.println(s);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return ;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String resultToString(URLConnection conn) throws VizIOException {
        // A null connection yields null rather than an exception; otherwise the stream overload
        // reads the whole body.
        if (conn == null) {
            return null;
        }
        InputStream is;
        try {
            is = conn.getInputStream();
        }
        catch (IOException ex) {
            throw new VizIOException("Result cannot be read", ex);
        }
        return resultToString(is);
    }

    public static String resultToString(InputStream is) throws VizIOException {
        if (is == null) {
            return null;
        }
        // Reads the whole stream in chunks of up to 0x4000 chars into one string. The reader is
        // closed in finally and errors on close are ignored; a null stream gives null.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[0x4000];
            int r;
            while ((r = br.read(buf)) != -1) {
                sb.append(buf, 0, r);
            }
            return sb.toString();
        }
        catch (IOException ex) {
            throw new VizIOException("Result cannot be read", ex);
        }
        finally {
            try {
                br.close();
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * Null maps to an empty string, so query and header values never carry the text "null".
     */
    private static String getStringValue(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * The path is appended to baseURL, which already holds the start of the path; a trailing "/"
     * of the base is dropped first. The query follows the order of names(), and a null value is
     * sent as an empty string, e.g. a=1,b=null gives "?a=1&b=".
     */
    public static URL createURL(URL baseURL, String path, Props query) throws VizException {
        StringBuilder sb = new StringBuilder(path);
        if (query != null) {
            List<String> names = query.names();
            if (names != null) {
                boolean first = true;
                for (String name: names) {
                    // The first name opens the query with '?' and each later one is joined with
                    // '&'. Names and values are form-encoded, so a space becomes '+'.
                    sb.append(first ? '?' : '&');
                    first = false;
                    try {
                        sb.append(URLEncoder.encode(name, URL_CHARSET));
                        sb.append('=');
                        sb.append(URLEncoder.encode(getStringValue(query.get(name)), URL_CHARSET));
                    }
                    catch (UnsupportedEncodingException ex) {
                        throw new VizContentException("Invalid encoding", ex);
                    }
                }
            }
        }
        try {
            String base = baseURL.toExternalForm();
            // Only a single trailing slash of the base is removed, and the path is appended
            // directly after it, so the path must supply its own leading '/'.
            return new URL((base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + sb);
        }
        catch (MalformedURLException ex) {
            throw new VizContentException("Invalid URL", ex);
        }
    }

    /**
     * Opens the URL, adds each header in names() order and connects. It returns the connection
     * only when the status is HTTP 200, leaving the body unread for parseResult or resultToString.
     */
    public static HttpURLConnection createConnection(URL url, Props header, Logger logger) throws VizException {
        if (logger != null) {
            logger.debug("Fetching a URL", "url", url);
        }
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection)url.openConnection();
        }
        catch (IOException ex) {
            throw new VizIOException("Open connection exception", ex);
        }
        catch (ClassCastException ex) {
            throw new VizContentException("Connection specified by a URL [" + url + "] is not HTTP", ex);
        }
        if (header != null) {
            List<String> names = header.names();
            if (names != null) {
                for (String name: names) {
                    // addRequestProperty adds to any existing value for the same name instead of
                    // replacing it.
                    conn.addRequestProperty(name, getStringValue(header.get(name)));
                }
            }
        }
        int httpcode;
        String httpmsg;
        try {
            conn.connect();
            httpcode = 0;
            httpmsg = null;
        }
        catch (IOException ex) {
            throw new VizIOException("Connect exception", ex);
        }
        try {
            // Reading the status waits for the server's reply, and an I/O failure here is reported
            // separately from the connect failure above.
            httpcode = conn.getResponseCode();
            switch (httpcode) {
                case HttpURLConnection.HTTP_OK:
                    httpmsg = conn.getResponseMessage();
                    if (logger != null) {
                        logger.debug("Fetched data", "url", conn.getURL(), "code", httpcode, "msg", httpmsg, "encoding", conn.getContentEncoding(), "length", conn.getContentLength(), "type", conn.getContentType(), "headers", conn.getHeaderFields());
                    }
                    break;
                // Any status other than 200, even another 2xx such as 201, is raised as a
                // VizResultException built from the connection.
                default:
                    throw new VizResultException(conn);
            }
            return conn;
        }
        catch (IOException ex) {
            throw new VizIOException("Error when reading HTTP status", ex);
        }
    }
}
