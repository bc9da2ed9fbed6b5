/*
 * Drives VizRequest and VizUtils over HTTP against a preview server that a Python script starts
 * for each test, plus one in-process HttpServer in one test. Before each test a Struct is set, the
 * script is started on port 0 under /preview, and the base URL it prints first is read. After each
 * test the Struct is cleared and the process stopped. The tests cover connecting and status,
 * snapshot requests, error replies, static resources and the VizUtils parse, dump and file
 * helpers.
 */
package octopus.utils.viz;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Struct;

import com.sun.net.httpserver.HttpServer;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of VizRequest and VizUtils against the stand-in Viz Preview Server (stubs/), started on a
 * free port of 127.0.0.1 under the base path /preview/.
 */
class VizRequestJobsTest {

    /**
     * One process per test; errorReplies destroys it early, and destroying an ended process again
     * in stopStandIn does no harm.
     */
    private Process server;
    /**
     * Base URL ending in the /preview path; every request path is joined onto it.
     */
    private URL base;

    @BeforeEach
    void startStandIn() throws Exception {
        Global.setStruct(new Struct()); // as the launcher does, for Props values
        // Port 0 lets the script pick a free port; discarding stderr means no unread error pipe
        // can fill and block the process.
        server = new ProcessBuilder("python3", "stubs/viz_preview_server.py", "0", "/preview")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.US_ASCII));
        // Blocks until the script prints its first line, so a test starts only after the script
        // has reported its address.
        base = new URL(out.readLine());
    }

    @AfterEach
    void stopStandIn() throws Exception {
        Global.setStruct(null);
        server.destroy();
        // Waits at most 10 seconds, so a process that does not end cannot hang the run.
        server.waitFor(10, TimeUnit.SECONDS);
    }

    private HttpURLConnection get(String path) throws VizException {
        // Asks for XML through the Accept header; used where a test parses, dumps or saves a raw
        // reply.
        return VizUtils.createConnection(VizUtils.createURL(base, path, null), DynProps.createFromValues("Accept", "text/xml"), null);
    }

    @Test
    void connectAndStatus() throws Exception {
        VizRequest r = new VizRequest(base);
        // Before any connect the server reports disconnected, and the port reads -1.
        assertFalse(r.getConnectedStatus());
        assertFalse(r.isConnected());
        assertEquals(-1, r.getEnginePort());
        assertEquals("disconnected", r.toString());

        // After connect, the status text has the form "connected to host:port" and toString no
        // longer reads "disconnected".
        assertTrue(r.connect("engine.example", 6100));
        assertTrue(r.isConnected());
        assertEquals("engine.example", r.getEngineHostName());
        assertEquals(6100, r.getEnginePort());
        assertEquals("connected to engine.example:6100", r.getStatus());
        assertNotNull(r.getPreviewServerVersion());
        assertNotNull(r.getCommunicationLibrary());
        assertNotNull(r.getEngineVersion());
        assertFalse(r.hasControlObjectPlugin());
        assertTrue(r.toString().contains("host: engine.example:6100"));

        // a second client learns the connection from the status request
        VizRequest other = new VizRequest(base);
        // A new object on the same base sees the connection, so these getters follow the server's
        // status reply and not state kept in one client.
        assertTrue(other.isConnected());
        assertEquals("engine.example", other.getEngineHostName());
        assertEquals(6100, other.getEnginePort());
    }

    @Test
    void singleSnapshot() throws Exception {
        VizRequest r = new VizRequest(base);
        r.connect("engine.example", 6100);
        VizPayload p = new VizPayload();
        p.addField("01", "SPAIN");
        p.addField("02", "IMAGE*02_GFX/flags/spain");
        // Sets every option the request offers so that the whole document is sent once; of these,
        // only the size decides the image checked below.
        VizSingleSnapshotRequest s = new VizSingleSnapshotRequest();
        s.setFramePosition(75);
        s.setNamedPosition("out");
        s.setAbsolutePosition(2.5);
        s.setSize(320, 180);
        s.setView(VizSnapshotRequest.View.ALL);
        s.setFieldSpec(VizSnapshotRequest.FieldSpec.FULLFRAME);
        s.setOrientation(VizSnapshotRequest.Orientation.BOTTOMLEFT);
        s.setStretchingLength(4000);
        s.setBoundingBox(true);
        s.setSafeArea(true);
        s.setTitleArea(false);
        s.setTabFieldFocus("01");
        s.addContext("language", "en");
        s.setTimeoutSeconds(10);
        VizScene scene = new VizScene("02_GFX/lower3rd");

        // The reply is decoded into an image of the 320 by 180 requested.
        BufferedImage img = r.getSnapshot(s, p, scene);
        assertEquals(320, img.getWidth());
        assertEquals(180, img.getHeight());

        // a changed request is sent anew, not the cached document
        s.setSize(64, 36);
        // The same request object after setSize yields 64 by 36, so the document follows the
        // current settings on each call.
        img = r.getSnapshot(s, p, scene);
        assertEquals(64, img.getWidth());
        assertEquals(36, img.getHeight());
    }

    @Test
    void keepAliveServerWithoutEnginePort() throws Exception {
        // unlike the stand-in, this server keeps connections open and leaves out the engine port
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 by 3 PNG, served for every path except /status.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        // A concurrent set, because the server's handler thread adds to it while the test thread
        // reads it.
        Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each client's source port; a single port across all requests means one reused
        // TCP connection.
        http.createContext("/", x -> {
            clientPorts.add(x.getRemoteAddress().getPort());
            // The status reply leaves out the engine port, says Connected false and gives engine
            // version 9.
            byte[] body = x.getRequestURI().getPath().endsWith("/status")
                    ? "<status><Connected>false</Connected><VizEngineVersion>9</VizEngineVersion></status>".getBytes()
                    : png.toByteArray();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            // The length was sent in the header, so closing the exchange ends this reply without
            // closing the connection.
            x.close();
        });
        http.start();
        try {
            VizRequest r = new VizRequest(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/"));
            for (int i = 0; i < 3; i++) {
                // Three snapshots with a default request, an empty payload and scene "a"; width 4
                // shows the PNG was decoded.
                assertEquals(4, r.getSnapshot(new VizSingleSnapshotRequest(), new VizPayload(), new VizScene("a")).getWidth());
            }
            // each snapshot closed its reply, so all went over one connection
            assertEquals(1, clientPorts.size());
            assertFalse(r.isConnected());
            // With no engine port in the status reply, the port reads -1.
            assertEquals(-1, r.getEnginePort());
            assertEquals("9", r.getEngineVersion());
        }
        finally {
            // Stops at once in finally, so a failed assertion does not leave the port bound.
            http.stop(0);
        }
    }

    @Test
    void errorReplies() throws Exception {
        VizRequest r = new VizRequest(base);
        VizSingleSnapshotRequest s = new VizSingleSnapshotRequest();
        // No connect was made, so the server refuses the snapshot.
        s.setSize(32, 18);

        // status other than 200: the error body is read from the error stream
        VizResultException e = assertThrows(VizResultException.class,
                () -> r.getSnapshot(s, new VizPayload(), new VizScene("a/scene")));
        // The HTTP code, error type, code and message all come from the server's error body.
        assertEquals(409, e.getHttpCode());
        assertEquals("engine", e.getType());
        assertEquals("notconnected", e.getCode());
        assertEquals("Not connected to a Viz Engine", e.getMessage());
        // A 404 reply also surfaces as VizResultException carrying that code.
        assertEquals(404, assertThrows(VizResultException.class, r::getMainPage).getHttpCode());

        // an <error> reply with 200 goes through parseResult, and the connection stays false
        e = assertThrows(VizResultException.class, () -> r.connect(null, 6100));
        // The HTTP code is null because this error came from the body of a 200 reply; a null host
        // is refused as invalidparameter.
        assertNull(e.getHttpCode());
        assertEquals("invalidparameter", e.getCode());
        assertFalse(r.isConnected());
        // Parsed straight from bytes: the message is the type "t", while " long " is trimmed to
        // "long" and kept as the long description.
        e = assertThrows(VizResultException.class, () -> VizUtils.parseResult(new ByteArrayInputStream(
                "<error type=\"t\" code=\"c\"><longdescription> long </longdescription></error>".getBytes())));
        assertEquals("t", e.getType());
        assertEquals("long", e.getLongdescription());
        assertEquals("t", e.getMessage());

        // unreadable replies
        assertThrows(VizContentException.class, () -> VizUtils.parseResult(get("/css/preview.css")));
        // A file URL, which is not HTTP, also ends in VizContentException.
        assertThrows(VizContentException.class,
                () -> VizUtils.createConnection(new File("x.xml").toURI().toURL(), null, null));
        // Once the server is gone, a status request fails with VizIOException and the client then
        // reports not connected.
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
        assertThrows(VizIOException.class, r::getConnectedStatus);
        assertFalse(r.isConnected());
    }

    @Test
    void staticResources() throws Exception {
        VizRequest r = new VizRequest(base);
        // getCss takes a name without extension and getJavaScript a full file name; the logo is 8
        // pixels wide and the favicon 16.
        assertTrue(r.getCss("preview").startsWith("body {"));
        assertTrue(r.getJavaScript("preview.js").startsWith("function preview("));
        assertEquals(8, r.getImg("logo").getWidth());
        assertEquals(16, r.getFavIcon().getWidth());
        // An unknown stylesheet brings the server's 404 as VizResultException.
        assertEquals(404, assertThrows(VizResultException.class, () -> r.getCss("missing")).getHttpCode());
    }

    @Test
    void vizUtilsHelpers(@TempDir Path home) throws Exception {
        // parseResult returns the root element of the XML reply, here the status with Connected
        // false.
        Element root = VizUtils.parseResult(get("/admin/vizconnection/status"));
        assertEquals("status", root.getName());
        assertEquals("false", root.elementText("Connected"));

        // dumpResult prints to System.out, so output goes to a buffer and is restored in finally,
        // letting later tests print normally.
        PrintStream stdout = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dump, true));
        try {
            VizUtils.dumpResult(get("/admin/vizconnection/status"));
        }
        finally {
            System.setOut(stdout);
        }
        // Before any connect the dumped status holds port -1.
        assertTrue(dump.toString().contains("<VizEnginePort>-1</VizEnginePort>"));

        // The files land under user.home/.octopus, so user.home points at the temporary directory
        // for this block and is put back in finally; the test creates .octopus itself.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Path dir = Files.createDirectory(home.resolve(".octopus"));
            VizPayload p = new VizPayload("model");
            p.addField("01", "SPAIN");
            // The string is written as it is, and the stream's bytes are saved as a PNG that reads
            // back 8 pixels high.
            VizUtils.printToFile("payload.xml", p.toString());
            assertEquals(p.toString(), Files.readString(dir.resolve("payload.xml")));
            VizUtils.printToFile("logo.png", get("/image/logo.png").getInputStream());
            assertEquals(8, ImageIO.read(dir.resolve("logo.png").toFile()).getHeight());
        }
        finally {
            System.setProperty("user.home", userHome);
        }
    }
}
