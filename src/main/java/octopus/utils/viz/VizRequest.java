package octopus.utils.viz;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import octopus.utils.DynProps;
import octopus.utils.Props;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

import org.dom4j.Element;

/**
 * Presentation of a viz http test interface
 */
public class VizRequest {

    /**
     * An XML header property - REST requests
     */
    private static final Props REQ_XML = DynProps.createFromValues("Accept", "text/xml");
    /**
     * An image header property - snapshot
     */
    private static final Props REQ_IMG = DynProps.createFromValues("Accept", "image/*");
    /**
     * A logger
     */
    private final Logger logger = Logger.getLogger(LogTopic.Utils.UTILS);
    /**
     * Base URL for interface (actually already includes start of path)
     */
    private final URL baseURL;
    /**
     * Flag that the last status request reported a connection
     */
    private boolean connected = false;
    /**
     * Preview server version
     */
    private String previewServerVersion = null;
    /**
     * Status of the preview server
     */
    private String status = null;
    /**
     * Communication library
     */
    private String communicationLibrary = null;
    /**
     * Is control object plugin
     */
    private boolean hasControlObjectPlugin = false;
    /**
     * Engine host name
     */
    private String engineHostName = null;
    /**
     * Engine port
     */
    private int enginePort = -1;
    /**
     * Engine version
     */
    private String engineVersion = null;

    /**
     * Create an instance for the provided base url
     */
    public VizRequest(URL baseURL) {
        // Paths passed to doRequest are appended to this URL, which already holds the start of the
        // path.
        this.baseURL = baseURL;
    }

    /**
     * Get main page
     *
     * @throws VizException
     */
    public void getMainPage() throws VizException {
        URLConnection conn = doRequest("/");
        VizUtils.dumpResult(conn);
    }

    /**
     * Connect to a VizEngine
     *
     * @param host a VizEngine host name
     * @param port a VizEngine port
     * @return true if connected successfully, false otherwise
     * @throws VizException
     */
    public boolean connect(String host, int port) throws VizException {
        // Cleared first so a failing request leaves the flag false.
        connected = false;
        URLConnection conn = doRequest("/admin/connect", REQ_XML,
                DynProps.createFromValues("host", host, "port", port));
        // Fills every status field from the XML reply; the returned value comes from its
        // "Connected" element.
        setStatus(VizUtils.parseResult(conn));
        return connected;
    }

    /**
     * Get connection status to a VizEngine
     *
     * @return true if connected, false otherwise
     * @throws VizException
     */
    public boolean getConnectedStatus() throws VizException {
        connected = false;
        URLConnection conn = doRequest("/admin/vizconnection/status", REQ_XML);
        setStatus(VizUtils.parseResult(conn));
        return connected;
    }

    /**
     * Get coffee. Whatever it is.
     *
     * @throws VizException
     */
    public void getCofee() throws VizException {
        // Issues and dumps the request, then always throws.
        URLConnection conn = doRequest("/coffee");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get CSS
     *
     * @param file a name of a css style
     * @return CSS string
     * @throws VizException
     */
    public String getCss(String file) throws VizException {
        // ".css" is appended to the name.
        URLConnection conn = doRequest("/css/" + file + ".css");
        return VizUtils.resultToString(conn);
    }

    /**
     * Get favicon image
     */
    public BufferedImage getFavIcon() throws VizException {
        URLConnection conn = doRequest("/favicon.ico");
        try (InputStream in = conn.getInputStream()) {
            // ImageIO returns null when no registered reader handles the data.
            return ImageIO.read(in);
        } catch (IOException ex) {
            throw new VizIOException("Error reading favicon", ex);
        }
    }

    /**
     * Get an image
     *
     * @param file an image name
     * @return BufferedImage
     * @throws VizException
     */
    public BufferedImage getImg(String file) throws VizException {
        URLConnection conn = doRequest("/image/" + file + ".png");
        try (InputStream in = conn.getInputStream()) {
            return ImageIO.read(in);
        } catch (IOException ex) {
            throw new VizIOException("Error reading image " + file, ex);
        }
    }

    /**
     * get JavaScript
     *
     * @param file a name of a file
     * @return a string with JS
     * @throws VizException
     */
    public String getJavaScript(String file) throws VizException {
        // Unlike css and image, no extension is added.
        URLConnection conn = doRequest("/js/" + file);
        return VizUtils.resultToString(conn);
    }

    /**
     * Get service document, whatever it is.
     *
     * @throws VizException
     */
    public void getServiceDoc() throws VizException {
        URLConnection conn = doRequest("/service");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get client access policy, whatever it is
     *
     * @throws VizException
     */
    public void getClientAccessPolicy() throws VizException {
        URLConnection conn = doRequest("/clientaccesspolicy.xml");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get current log
     *
     * @throws VizException
     */
    public void getCurrentLog() throws VizException {
        URLConnection conn = doRequest("/currentlog");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get manual
     *
     * @param file a name of a file
     * @throws VizException
     */
    public void getManual(String file) throws VizException {
        URLConnection conn = doRequest("/doc/" + file);
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get log
     *
     * @param id a log id
     * @throws VizException
     */
    public void getLog(int id) throws VizException {
        // Null header sends no Accept override.
        URLConnection conn = doRequest("/log", null, DynProps.createFromValues("id", id));
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get all logs
     *
     * @throws VizException
     */
    public void getLogs() throws VizException {
        URLConnection conn = doRequest("/logs");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get scene detail
     *
     * @param path a scene path
     * @throws VizException
     */
    public void getSceneDetail(String path) throws VizException {
        URLConnection conn = doRequest("/scenedetail", null, DynProps.createFromValues("path", path));
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get snapshot image
     *
     * @param request a snapshot request
     * @param payload a payload to be applied to the scene
     * @param scene a scene to be rendered
     * @return BufferedImage
     * @throws VizException
     */
    public BufferedImage getSnapshot(VizSingleSnapshotRequest request, VizPayload payload, VizScene scene)
            throws VizException {
        // Request, scene and payload become query parameters "s", "sc" and "p".
        URLConnection conn = doRequest("/snapshot", REQ_IMG, DynProps.createFromValues("s", request, "sc", scene,
                "p", payload));
        try (InputStream in = conn.getInputStream()) {
            return ImageIO.read(in);
        } catch (IOException ex) {
            // Logs the inputs before rethrowing so the failing combination can be traced.
            logger.error("Error getting snapshot", ex,
                    new Object[]{"request", request, "payload", payload, "scene", scene});
            throw new VizIOException("Error reading snapshot", ex);
        }
    }

    /**
     * Get snapshots set
     *
     * @param request a snapshot request
     * @param payload a payload to be applied to the scene
     * @param scene a scene to be rendered
     * @return VizSnapshot
     * @throws VizException
     */
    public VizSnapshot getSnapshot(VizSnapshotSetRequest request, VizPayload payload, VizScene scene)
            throws VizException {
        // Same endpoint and parameters as the single snapshot; the result is dumped and then
        // always throws.
        URLConnection conn = doRequest("/snapshot", REQ_IMG, DynProps.createFromValues("s", request, "sc", scene,
                "p", payload));
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get test page
     *
     * @throws VizException
     */
    public void getTestPage() throws VizException {
        URLConnection conn = doRequest("/tests");
        VizUtils.dumpResult(conn);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return connection base URL
     */
    public URL getBaseURL() {
        return baseURL;
    }

    /**
     * Get connection status
     */
    public boolean isConnected() {
        // Only queries the server when not already connected; errors leave it false.
        if (!connected) {
            try {
                getConnectedStatus();
            } catch (VizException e) {
            }
        }
        return connected;
    }

    public String getPreviewServerVersion() {
        return previewServerVersion;
    }

    public String getStatus() {
        return status;
    }

    public String getCommunicationLibrary() {
        return communicationLibrary;
    }

    public boolean hasControlObjectPlugin() {
        return hasControlObjectPlugin;
    }

    public String getEngineHostName() {
        return engineHostName;
    }

    public int getEnginePort() {
        return enginePort;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    @Override
    public String toString() {
        // Other fields are shown only while connected, even though they keep earlier values.
        if (!connected) {
            return "disconnected";
        }
        return "base: " + baseURL +
                ", vesrion: " + previewServerVersion +
                ", status: " + status +
                ", library: " + communicationLibrary +
                ", plugin: " + hasControlObjectPlugin +
                ", host: " + engineHostName + ":" + enginePort +
                ", engine: " + engineVersion;
    }

    private URLConnection doRequest(String path) throws VizException {
        return doRequest(path, null, null);
    }

    private URLConnection doRequest(String path, Props header) throws VizException {
        return doRequest(path, header, null);
    }

    /**
     * Null query adds no parameters; null header uses connection defaults.
     */
    private HttpURLConnection doRequest(String path, Props header, Props query) throws VizException {
        return VizUtils.createConnection(VizUtils.createURL(baseURL, path, query), header, logger);
    }

    private void setStatus(Element root) {
        // Missing elements give false or null, and a missing or empty port gives -1; a non-numeric
        // port throws NumberFormatException.
        connected = Boolean.parseBoolean(root.elementTextTrim("Connected"));
        previewServerVersion = root.elementTextTrim("PreviewServerVersion");
        status = root.elementTextTrim("Status");
        communicationLibrary = root.elementTextTrim("VizCommunicationLibraryVersion");
        hasControlObjectPlugin = Boolean.parseBoolean(root.elementTextTrim("VizEngineHasControlObjectPlugin"));
        engineHostName = root.elementTextTrim("VizEngineHostName");
        // Parsed before engineVersion, so a non-numeric port leaves that field unchanged.
        String port = root.elementTextTrim("VizEnginePort");
        enginePort = port == null || port.isEmpty() ? -1 : Integer.parseInt(port);
        engineVersion = root.elementTextTrim("VizEngineVersion");
    }
}
