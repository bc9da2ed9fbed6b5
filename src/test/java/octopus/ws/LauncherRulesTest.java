/*
 * Checks the launcher's rules directly through OctopusWS and its nested App and JRE classes.
 * Static state (the launcher folder, OS, architectures and JRE list) is reset before each test or
 * inside it, because the App methods read it. The tests cover JRE choice by version, maximum,
 * implementor and path, the naming of new app folders, filtering JNLP resources by OS and
 * architecture, the registry round trip, and the command line for a module patch.
 */
package octopus.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import octopus.utils.Utils;
import octopus.ws.OctopusWS.App;
import octopus.ws.OctopusWS.JRE;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the launcher's jobs rest on: JRE choice, folder names, JNLP filtering and the registry. */
class LauncherRulesTest {

    /**
     * Each test gets a fresh folder, which also serves as the launcher folder, so registry files
     * and app folders don't leak between tests.
     */
    @TempDir
    Path tmp;

    App app;

    @BeforeEach
    void setUp() throws Exception {
        OctopusWS.owsDir = tmp.toFile();
        OctopusWS.myOs = "linux";
        OctopusWS.myArchs = Utils.createSet("amd64");
        app = new App(new URL("http://host:8080/a/app.jnlp"), false);
    }

    /**
     * Creates an empty file named java in its own folder so the JRE's path exists. The nulls fill
     * constructor arguments these tests don't use.
     */
    private JRE jre(String version, String arch, String implementor, String dir) throws Exception {
        File java = Files.createDirectories(tmp.resolve(dir)).resolve("java").toFile();
        java.createNewFile();
        return new JRE(version, null, arch, implementor, null, java.getPath());
    }

    @Test
    void getJREPicksTheNewestMatchingJre() throws Exception {
        // jres is static, so it is cleared before filling.
        OctopusWS.jres.clear();
        OctopusWS.jres.add(jre("1.8.0_201", "amd64", "Oracle", "jre8"));
        OctopusWS.jres.add(jre("11.0.2", "amd64", "Eclipse", "jdk11"));
        OctopusWS.jres.add(jre("17.0.1", "amd64", "Eclipse", "jdk17"));
        OctopusWS.jres.add(jre("21.0.1", "x86", "Eclipse", "jdk21-x86"));
        // The newest amd64 entry, but its path doesn't exist.
        OctopusWS.jres.add(new JRE("19.0.1", null, "amd64", "Eclipse", null, tmp.resolve("missing").toString()));

        app.j2seVersion = "11+";
        // For "11+", the x86 21.0.1 and the missing 19.0.1 are passed over, leaving 11.0.2 and
        // 17.0.1; the newer, 17.0.1, is picked.
        assertEquals("17.0.1", app.getJRE().product);
        app.maxVersion = "16";
        // A maximum of 16 rules out 17.0.1, leaving 11.0.2.
        assertEquals("11.0.2", app.getJRE().product);
        app.maxVersion = null;
        app.j2seVersion = "1.8";
        assertEquals("1.8.0_201", app.getJRE().product);
        app.j2seVersion = "11+";
        app.implementor = "Oracle";
        // The only Oracle JRE is 1.8, which fails "11+", so the result is not one of the listed
        // JREs.
        assertFalse(OctopusWS.jres.contains(app.getJRE())); // none matches: JAVA_HOME's java, or the one on PATH
        app.implementor = null;
        app.pathContains = "jdk11";
        assertEquals("11.0.2", app.getJRE().product);
        app.j2seVersion = null;
        // With no j2se version requested, no JRE is chosen.
        assertNull(app.getJRE());
    }

    @Test
    void getNewDirTurnsTheUrlIntoAFreeFolderName() throws Exception {
        // Each run of "://", ":", "/" and "." in the URL becomes a single underscore.
        assertEquals("http_host_8080_a_app_jnlp", app.getNewDir());
        Files.createDirectory(tmp.resolve("http_host_8080_a_app_jnlp"));
        // Once that folder exists, the name gets the suffix "_1".
        assertEquals("http_host_8080_a_app_jnlp_1", app.getNewDir());
    }

    @Test
    void readJnlpXmlKeepsOnlyTheResourcesOfThisOsAndArch() throws Exception {
        // Unconditional resources and the Linux amd64 block apply. The Windows and Linux x86
        // blocks do not, and os "Linux" matches myOs "linux".
        Element jnlp = DocumentHelper.parseText("<jnlp>"
                + "<resources><jar href='common.jar' version='2'/><j2se version='17+' max-heap-size='1g'/></resources>"
                + "<resources os='Linux' arch='amd64'><nativelib href='linux.jar'/></resources>"
                + "<resources os='Windows'><jar href='windows.jar'/></resources>"
                + "<resources os='Linux' arch='x86'><jar href='linux32.jar'/></resources>"
                + "<application-desc main-class='a.Main'><argument>x</argument></application-desc></jnlp>").getRootElement();

        app.readJnlpXml(jnlp);

        // The keys are sorted so the test doesn't depend on the map's order.
        assertEquals(List.of("common.jar", "linux.jar"), app.appFiles.keySet().stream().sorted().toList());
        assertEquals("2", app.appFiles.get("common.jar").jnlpVersion);
        assertEquals("17+", app.j2seVersion);
        assertEquals("a.Main", app.mainClass);
        assertEquals(List.of("x"), app.jnlpArguments);
    }

    @Test
    void theRegistryRoundTripKeepsAppsAndCachedVersions() throws Exception {
        // The fresh folder holds no registry yet, so the apps element has no app children.
        Element apps = OctopusWS.parseRegistry();
        assertTrue(apps.elements("app").isEmpty());
        Element appElem = apps.addElement("app").addAttribute("url", "http://host/app.jnlp").addAttribute("dir", "d");
        app.getAppFile("a.jar").jnlpVersion = "3";
        // readCacheInfo links the app to its registry element before registerCachedVersion records
        // version 3, and saveRegistry writes it out.
        app.readCacheInfo(appElem);
        app.getAppFile("a.jar").registerCachedVersion();
        OctopusWS.saveRegistry();

        Element found = OctopusWS.findApp(OctopusWS.parseRegistry(), "http://host/app.jnlp");
        App reread = new App(new URL("http://host/app.jnlp"), false);
        reread.getAppFile("a.jar");
        // A new App that reads the saved entry gets back the folder and the cached version.
        reread.readCacheInfo(found);

        assertEquals("d", reread.getDir());
        assertEquals("3", reread.getAppFile("a.jar").cachedVersion);
        assertNull(OctopusWS.findApp(OctopusWS.parseRegistry(), "http://other/app.jnlp"));
    }

    @Test
    void aJdkPatchWithNoJreGivesTheModulePatchArguments() throws Exception {
        // These static fields are read when the command line is built.
        OctopusWS.clientHome = tmp.toFile();
        OctopusWS.jnlpUrl = new URL("http://host/app.jnlp");
        OctopusWS.platform = octopus.utils.Platform.LINUX;
        app.mainClass = "a.Main";

        // With no JRE, the command starts with plain "java", and the patch jar is passed with
        // --patch-module, not a -Xbootclasspath option.
        List<String> cmd = app.getCommandLine(null, new File("patch.jar"));

        assertEquals("java", cmd.get(0));
        assertTrue(cmd.contains("--patch-module"));
        assertFalse(cmd.stream().anyMatch(arg -> arg.startsWith("-Xbootclasspath")));
    }
}
