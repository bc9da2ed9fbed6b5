/*
 * Runs the launcher's start, self-update and clear jobs against a LauncherFixture and checks their
 * effects on disk. The registry ows.xml, the cached app files, the log and the server's hit counts
 * are checked after each run. Most jobs run as child JVMs. clear runs in this JVM on its own
 * thread because its result appears in a dialog that the test has to find and click.
 */
package octopus.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's jobs, each run as a user runs it: `java -jar` on a jar, against a server on 127.0.0.1. */
class LauncherJobsTest {

    @TempDir
    Path tmp;

    /**
     * Reads ows.xml in the launcher's folder and gives its single app entry, or null when there
     * are none or several.
     */
    private static Element registeredApp(LauncherFixture fx) throws Exception {
        Element apps = DocumentHelper.parseText(Files.readString(fx.owsDir().resolve("ows.xml"))).getRootElement().element("apps");
        return apps.elements("app").size() == 1 ? apps.element("app") : null;
    }

    @Test
    void startDownloadsRegistersAndRunsTheAppAndSkipsCachedVersions() throws Exception {
        try (LauncherFixture fx = new LauncherFixture(tmp)) {
            Path launcher = LauncherFixture.jar(tmp.resolve("ows.jar"), null, null);
            // The server offers the same bytes as the running launcher, so the self-update check
            // finds nothing different.
            Files.copy(launcher, fx.web.resolve("ows.jar"));

            String out = fx.run(launcher, fx.args("start"));

            // "BEFORE: <cg>" comes from XmlUtils' main, showing the downloaded app actually ran.
            assertTrue(out.contains("BEFORE: <cg>"), out);
            Element app = registeredApp(fx);
            assertEquals(fx.url("app.jnlp"), app.attributeValue("url"));
            assertEquals("1.0", ((Element) app.selectSingleNode("file[@href='app.jar']")).attributeValue("version"));
            Path appDir = fx.owsDir().resolve(app.attributeValue("dir"));
            // A mismatch of -1 means the cached app.jar is byte for byte the served one.
            assertEquals(-1, Files.mismatch(appDir.resolve("app.jar"), fx.web.resolve("app.jar")));
            assertTrue(Files.isRegularFile(appDir.resolve("lib/extra.jar")));

            out = fx.run(launcher, fx.args("start"));

            assertTrue(out.contains("BEFORE: <cg>"), out);
            // app.jar has version 1.0 and was cached by the first start, so it is fetched once.
            // lib/extra.jar has no version and is fetched on both starts, giving 2.
            assertEquals(1, fx.hits.get("/app.jar"));
            assertEquals(2, fx.hits.get("/lib/extra.jar"));
        }
    }

    @Test
    void startWithNoArgumentReadsTheArgsResource() throws Exception {
        try (LauncherFixture fx = new LauncherFixture(tmp)) {
            // The argument XML is built into the jar as its "args" entry, so the launcher is run
            // with no arguments.
            Path launcher = LauncherFixture.jar(tmp.resolve("ows.jar"), fx.args("start"), null);
            Files.copy(launcher, fx.web.resolve("ows.jar"));

            String out = fx.run(launcher);

            assertTrue(out.contains("BEFORE: <cg>"), out);
            assertEquals(fx.url("app.jnlp"), registeredApp(fx).attributeValue("url"));
        }
    }

    @Test
    void selfUpdateReplacesTheRunningJarWithTheServersCopy() throws Exception {
        try (LauncherFixture fx = new LauncherFixture(tmp)) {
            Path runDir = Files.createDirectories(tmp.resolve("run"));
            Path launcher = LauncherFixture.jar(runDir.resolve("ows.jar"), null, null);
            // The served copy has an extra entry, so its bytes differ from the running launcher
            // and an update is due.
            Path newer = LauncherFixture.jar(fx.web.resolve("ows.jar"), null, "newer");

            fx.run(launcher, fx.args("start"), "--skipStart", "--skipShortcut");

            // the restarted copies run on after the first launcher exits: wait for the last one
            for (int i = 0; i < 600 && !(finished(fx) && tempCopies(runDir) == 0); i++) {
                Thread.sleep(100);
            }
            assertEquals(-1, Files.mismatch(launcher, newer));
            assertEquals(0, tempCopies(runDir));
            assertTrue(finished(fx));
            // The server's ows.jar is downloaded exactly once.
            assertEquals(1, fx.hits.get("/ows.jar"));
        }
    }

    /**
     * True once any ows.log under the log folder contains "OWS finished"; a file that can't be
     * read counts as not finished.
     */
    private static boolean finished(LauncherFixture fx) throws Exception {
        Path logs = fx.owsDir().resolve("log");
        if (!Files.isDirectory(logs)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(logs)) {
            return files.filter(f -> f.endsWith("ows.log")).anyMatch(f -> {
                try {
                    return Files.readString(f).contains("OWS finished");
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    private static long tempCopies(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith("TemporaryOctopusWS")).count();
        }
    }

    @Test
    void clearRemovesTheAppFromTheRegistryAndDisk() throws Exception {
        try (LauncherFixture fx = new LauncherFixture(tmp)) {
            Path launcher = LauncherFixture.jar(tmp.resolve("ows.jar"), null, null);
            // This run registers and caches the app without fetching the launcher or starting the
            // app.
            fx.run(launcher, fx.args("start"), "--skipOWSDownload", "--skipStart");
            Path appDir = fx.owsDir().resolve(registeredApp(fx).attributeValue("dir"));
            assertTrue(Files.isRegularFile(appDir.resolve("lib/extra.jar")));

            // the launcher then shows its message in a modal dialog: run it here and read the dialog
            Thread main = new Thread(() -> OctopusWS.main_guarded(new String[] {fx.args("clear"), "--skipOWSDownload"}));
            main.start();
            // The deletion message appears only in the Details view opened from the error dialog.
            LauncherFixture.click(LauncherFixture.dialogWith("Unable to launch the application"), "Details");
            LauncherFixture.dialogWith("Application has been deleted from disk");

            // Both checks come after the message appears, so the files and the registry entry are
            // already gone.
            assertFalse(Files.exists(appDir));
            assertEquals(null, registeredApp(fx));
            // The windows are disposed before waiting at most 10 s for the launcher's thread.
            LauncherFixture.disposeWindows();
            main.join(10000);
        }
    }
}
