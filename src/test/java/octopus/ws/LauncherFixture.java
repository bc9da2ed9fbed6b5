/*
 * Gives the launcher tests a loopback HTTP server over a temporary web folder, counting requests
 * per path. It also writes launcher jars whose manifests borrow this build's class path, runs
 * child launchers with `java -jar`, and inspects or drives the Swing dialogs in this JVM. The
 * constructor prepares the server, app.jar, lib/extra.jar and app.jnlp. url and args build the
 * launcher's argument XML against that server, and close stops the server, so a test should use
 * the fixture in try-with-resources.
 */
package octopus.ws;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

/**
 * A web root served on 127.0.0.1 with a JNLP for the launcher, jars that run the project's own
 * classes, and child launcher processes; also finds the launcher's windows in this JVM.
 */
class LauncherFixture implements AutoCloseable {

    final Path dir;
    final Path web;
    final Path userdir;
    /**
     * Maps a request path such as "/app.jar" to the number of times it was requested. It is
     * concurrent because the server's handler may run on other threads while tests read it.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final HttpServer server;

    LauncherFixture(Path dir) throws IOException {
        this.dir = dir;
        this.web = Files.createDirectories(dir.resolve("web"));
        this.userdir = dir.resolve("home");
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // The leading "/" is dropped so the path resolves inside web, e.g. "/lib/extra.jar"
            // becomes web/lib/extra.jar.
            Path file = web.resolve(path.substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A missing file gets 404 with length -1, meaning no body, so the empty stream is just
            // closed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
        // the app jar runs the project's XmlUtils, whose main prints an example
        jar(web.resolve("app.jar"), null, null);
        jar(web.resolve("lib/extra.jar"), null, null);
        // app.jar carries version 1.0 and extra.jar none; tests depend on that difference for
        // caching. userdir is the folder under which owsDir() expects the launcher's data.
        Files.writeString(web.resolve("app.jnlp"), "<jnlp><information><title>T</title></information>"
                + "<resources><j2se version='17+'/><jar href='app.jar' version='1.0'/><jar href='lib/extra.jar'/></resources>"
                + "<application-desc main-class='octopus.utils.XmlUtils'><argument>--userdir=" + userdir + "</argument></application-desc></jnlp>");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    String args(String cmd) {
        // The JNLP URL and the launcher jar's URL both point at this fixture's server.
        return "<args><cmd>" + cmd + "</cmd><jnlpUrl>" + url("app.jnlp") + "</jnlpUrl><owsJarUrl>" + url("ows.jar") + "</owsJarUrl></args>";
    }

    Path owsDir() {
        return userdir.resolve("ows");
    }

    /** A jar whose manifest names the launcher and puts this build's classes and libraries on its class path. */
    static Path jar(Path file, String argsResource, String extraEntry) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, OctopusWS.class.getName());
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("test-classes") && !entry.contains("junit") && !entry.contains("surefire")) {
                classPath.add(new File(entry).toURI().toString());
            }
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classPath));
        // Creates the parent folder, e.g. web/lib for lib/extra.jar.
        Files.createDirectories(file.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            if (argsResource != null) {
                jar.putNextEntry(new ZipEntry("args"));
                jar.write(argsResource.getBytes(StandardCharsets.UTF_8));
            }
            if (extraEntry != null) {
                jar.putNextEntry(new ZipEntry(extraEntry));
            }
        }
        return file;
    }

    /** Runs `java -jar launcher args...` in dir and gives its output once it exits. */
    String run(Path launcher, String... args) throws Exception {
        // The child uses the same Java installation as this JVM.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", launcher.toString()));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile(dir, "launcher", ".out");
        // Output goes to a file instead of a pipe, so nothing has to read it while waitFor blocks.
        Process proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // The child is given 120 s; on timeout the assertion fails but the process is not killed.
        assertTrue(proc.waitFor(120, TimeUnit.SECONDS), "launcher did not exit");
        return Files.readString(out);
    }

    /** Waits until a visible dialog holds the given text, and gives it. */
    static Dialog dialogWith(String text) throws InterruptedException {
        // Polls up to 600 times, 100 ms apart, so it gives up after about 60 s.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && allText(window).contains(text)) {
                    return (Dialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with " + text);
    }

    /**
     * Walks the component tree depth-first, adding the text of each label, text component and
     * button followed by a newline.
     */
    static String allText(Component comp) {
        StringBuilder res = new StringBuilder();
        if (comp instanceof javax.swing.JLabel) {
            res.append(((javax.swing.JLabel) comp).getText()).append('\n');
        } else if (comp instanceof JTextComponent) {
            res.append(((JTextComponent) comp).getText()).append('\n');
        } else if (comp instanceof AbstractButton) {
            res.append(((AbstractButton) comp).getText()).append('\n');
        }
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                res.append(allText(child));
            }
        }
        return res.toString();
    }

    /** Clicks the button of the dialog later on the event thread, since it may open a modal dialog. */
    static void click(Container container, String label) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) {
                // invokeLater returns at once, so a modal dialog opened by the click doesn't block
                // the test thread.
                SwingUtilities.invokeLater(((AbstractButton) child)::doClick);
                return;
            }
            if (child instanceof Container) {
                click((Container) child, label);
            }
        }
    }

    static void disposeWindows() throws Exception {
        // invokeAndWait disposes the windows on the event thread and returns only after all are
        // disposed.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
