/*
 * Launches a Java desktop application described by a JNLP file: it reads an XML argument,
 * downloads the descriptor, caches the listed jar and nativelib files, picks a matching JRE and
 * runs the application as a child process. main_guarded drives one run in a fixed order: platform
 * detection, argument parsing, JNLP download and parse, logging setup under the ows directory,
 * optional self-update of the launcher jar, JRE discovery, registry lookup, then App.readJnlpXml,
 * readCacheInfo, downloadResources, createShortcut and startApp. State is shared through static
 * fields, and download threads take the OctopusWS class lock for directory creation and registry
 * writes. Log calls made before the logger exists are buffered and later flushed or shown in an
 * alert.
 */
package octopus.ws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.filechooser.FileSystemView;

import octopus.utils.Global;
import octopus.utils.Platform;
import octopus.utils.Struct;
import octopus.utils.SysUtils;
import octopus.utils.Timer;
import octopus.utils.Utils;
import octopus.utils.logger2.LogManager;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.thread.FutureValue;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

/**
 * Static fields hold the state for one launcher run. main_guarded must set platform, myOs,
 * myArchs, owsDir, registry and gui before the nested classes use them.
 */
public class OctopusWS {

    /**
     * One candidate Java runtime, built from a deployment.properties entry, from a directory that
     * has a "release" file, or from the JAVA_HOME or PATH fallback in App.getJRE. Fields that a
     * source does not supply stay null.
     */
    public static class JRE {

        public JRE(String product, String platform, String osarch, String implementor, String implementorVersion, String path) {
            this.product = product;
            this.platform = platform;
            this.osarch = osarch;
            this.implementor = implementor;
            this.implementorVersion = implementorVersion;
            this.path = path;

            // The version is parsed once from the product string. A null product gives a
            // JREVersion with no parts, so getMajorVersion returns null.
            jreVersion = new JREVersion(product);
        }

        String product;
        String platform;
        String osarch;
        String implementor;
        String implementorVersion;
        /**
         * Path of the java executable. It is null only for the fallback that runs plain "java",
         * and getCommandLine then uses "java" as well.
         */
        String path;
        JREVersion jreVersion;

        public JREVersion getJREVersion() {
            return jreVersion;
        }

        /**
         * Compact product/arch/implementor label for log lines. A null field appears as the text
         * "null".
         */
        public String getReadableId() {
            StringBuilder str = new StringBuilder();

            str.append(product);
            str.append("/");
            str.append(osarch);
            str.append("/");
            str.append(implementor);

            return str.toString();
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();

            str.append("product=");
            str.append(product);

            str.append(" platform=");
            str.append(platform);

            str.append(" osarch=");
            str.append(osarch);

            str.append(" implementor=");
            str.append(implementor);

            str.append(" implementorVersion=");
            str.append(implementorVersion);

            str.append(" path=");
            str.append(path);

            return str.toString();
        }

        /**
         * Takes the first double quote that is directly followed by a digit and returns the text
         * up to the next quote. Example: for output java version "1.8.0_291" the match starts at
         * the opening quote and the result is 1.8.0_291. Returns null when no quoted number
         * appears.
         */
        public static String findJREProductName(String jvmOutput) {
            Matcher m = Pattern.compile("\\\"\\d").matcher(jvmOutput);
            if (m.find()) {
                int end = jvmOutput.indexOf("\"", m.start() + 1);
                String res = jvmOutput.substring(m.start() + 1, end);
                logTrace("Found version information found in JVM output: " + res);
                return res;
            } else {
                return null;
            }
        }

        /**
         * Runs the given command, normally a java executable with -version, and waits for it to
         * end. Standard output is searched first and the error stream second. Returns null if the
         * process cannot start, the wait is interrupted, reading fails, or neither stream contains
         * a quoted version.
         */
        public static String getJREProductName(List<String> cmdLine) {
            logTrace("Running JVM to determine its version: " + cmdLine);
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmdLine);

            Process proc;
            try {
                proc = builder.start();
            } catch (IOException e) {
                logError("JVM failed to start", e, true);
                return null;
            }

            try {
                proc.waitFor();

                String stdOut = Utils.blankToNull(Utils.readInputStreamProper(proc.getInputStream(), Charset.defaultCharset()));
                if (stdOut != null) {
                    logTrace("JVM wrote this to its standard output: " + stdOut);
                    String res = findJREProductName(stdOut);
                    if (res != null) {
                        return res;
                    }
                }

                // java -version prints its banner to the error stream, so this second search is
                // where the version is usually found.
                String stdErr = Utils.blankToNull(Utils.readInputStreamProper(proc.getErrorStream(), Charset.defaultCharset()));
                if (stdErr != null) {
                    logTrace("JVM wrote this to its error output: " + stdErr);
                    String res = findJREProductName(stdErr);
                    if (res != null) {
                        return res;
                    }
                }

                logTrace("No version information found in JVM output");
                return null;
            } catch (InterruptedException e) {
                logError("", e, false);
                return null;
            } catch (IOException e) {
                logError("Could not determine version of JVM", e, false);
                return null;
            }
        }
    }

    /**
     * Numeric form of a Java version string, used to filter and rank JREs in App.getJRE. Parts are
     * split at dots and underscores, and a leading 1 is dropped so that old and new numbering
     * share one major number. Example: "1.8.0_291" becomes [8, 0, 291] and "11.0.2" becomes [11,
     * 0, 2].
     */
    public static class JREVersion {

        public JREVersion(String version) {
            str = version;

            if (version == null) {
                return;
            }

            // A part that is not an integer is logged and stored as 0, so parsing never fails.
            // Example: "17-ea" has no dot or underscore, fails as a whole and becomes [0]. With
            // limit 0, trailing empty parts are dropped, so "1.8." gives [1, 8] before the leading
            // 1 is removed.
            for (String num : version.split("[\\.\\_]", 0)) {
                try {
                    parts.add(Integer.valueOf(num));
                } catch (NumberFormatException e) {
                    logError("Invalid version: " + version + "(" + num + ")", null, false);
                    parts.add(0);
                }
            }

            // Only a first part equal to 1 is removed. "1.8" becomes [8], while "10.0.1" keeps its
            // 10.
            if (!parts.isEmpty() && parts.get(0).equals(1)) {
                parts.remove(0);
            }
        }

        /**
         * Returns null when the version string was null, because no parts were added then.
         */
        public Integer getMajorVersion() {
            return parts.isEmpty() ? null : parts.get(0);
        }

        /**
         * Returns the live internal list, not a copy.
         */
        public List<Integer> getParts() {
            return parts;
        }

        public int size() {
            return parts.size();
        }

        /**
         * Compares over the longer of the two lengths, so a version that is a strict prefix ranks
         * lower. Example: [11] against [11, 0, 2] reaches index 1, finds this side exhausted while
         * the other is not, and returns -1.
         */
        public int compareTo(JREVersion other) {
            return compareTo(other, Math.max(parts.size(), other.size()));
        }

        /**
         * Compares at most maxParts leading parts, which lets a short version act as a prefix
         * pattern. Example: base [8] against [8, 0, 291] with maxParts 1 checks only index 0 and
         * returns 0. When this side runs out first the result is -1, when the other runs out first
         * it is 1, and it is 0 when both run out at once or maxParts is reached.
         */
        public int compareTo(JREVersion other, int maxParts) {
            for (int i = 0; i < maxParts; i++) {
                if (i == parts.size()) {
                    return i == other.parts.size() ? 0 : -1;
                } else if (i == other.parts.size()) {
                    return 1;
                } else {
                    int cmp = parts.get(i).compareTo(other.parts.get(i));
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            }
            return 0;
        }

        @Override
        public String toString() {
            return str;
        }
        /**
         * Empty when the version string was null. Otherwise it holds one entry per split part,
         * minus a dropped leading 1.
         */
        private List<Integer> parts = new ArrayList<>();
        private String str;
    }

    /**
     * A blank attribute counts as missing. In both cases a RuntimeException names the element and
     * the attribute.
     */
    public static String getReqAttribute(Element parent, String attrName) {
        String attrValue = Utils.blankToNull(parent.attributeValue(attrName));
        if (attrValue == null) {
            throw new RuntimeException("XML element <" + parent.getName() + "> is missing attribute \"" + attrName + "\"");
        }
        return attrValue;
    }

    /**
     * One application as described by its JNLP file. It holds the app's cache subdirectory below
     * owsDir, the JRE constraints and launch settings from the descriptor, and its resources as
     * AppFiles keyed by href.
     */
    public static class App {

        /**
         * nle only chooses which icon image createShortcut extracts.
         */
        public App(URL url, boolean nle) {
            this.url = url;
            this.nle = nle;
        }

        URL url;
        boolean nle;
        /**
         * Name of the app's subdirectory under owsDir. It comes from the registry's dir attribute
         * or from getNewDir.
         */
        String dir;
        String j2seVersion;
        String maxVersion;
        String implementor;
        String pathContains;
        String initialHeapSize;
        String maxHeapSize;
        String javaVmArgs;
        String pathToJDKPatch;
        String mainClass;
        String title;
        List<String> jnlpArguments = new ArrayList<>();
        /**
         * Keyed by href. readJnlpXml rebuilds it and getAppFile adds to it on demand.
         */
        Map<String, AppFile> appFiles = new HashMap<>();

        public URL getUrl() {
            return url;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public File getDirFile() {
            return getDirFile(dir);
        }

        /**
         * Resolved against the static owsDir, so main_guarded must have set owsDir before any App
         * or AppFile path is computed.
         */
        public static File getDirFile(String appDir) {
            return new File(owsDir, appDir);
        }

        public String getNewDir() {
            String urlStr = url.toString();
            char chars[] = new char[urlStr.length()];
            int len = 0;
            boolean lastSkip = false;
            for (int i = 0; i < urlStr.length(); i++) {
                char ch = urlStr.charAt(i);
                boolean skip = !Character.isAlphabetic(ch) && !Character.isDigit(ch);
                if (skip) {
                    if (!lastSkip) {
                        chars[len++] = '_';
                    }
                } else {
                    chars[len++] = ch;
                }
                lastSkip = skip;
            }
            String base = new String(chars, 0, len);

            // Tries the base name, then base_1, base_2 and so on, and returns the first name with
            // no existing file or directory under owsDir.
            for (int cnt = 0;; cnt++) {
                String newDir = cnt == 0 ? base : base + "_" + cnt;
                if (!getDirFile(newDir).exists()) {
                    return newDir;
                }
            }
        }

        public void readCacheInfo(Element appElem) {
            String appElemDir = Utils.blankToNull(appElem.attributeValue("dir"));
            if (appElemDir == null) {
                setDir(getNewDir());
                return;
            }
            setDir(appElemDir);

            Map<String, Element> fileElems = new HashMap<>();
            for (Element fileElem : appElem.elements("file")) {
                fileElems.put(fileElem.attributeValue("href"), fileElem);
            }

            for (AppFile appFile : appFiles.values()) {
                Element fileElem = fileElems.get(appFile.href);
                if (fileElem == null) {
                    // The new element is added to the live registry tree in memory and reaches
                    // disk only at the next saveRegistry.
                    fileElem = new DefaultElement("file");
                    appElem.add(fileElem);
                    fileElem.addAttribute("href", appFile.href);
                } else {
                    appFile.cachedVersion = fileElem.attributeValue("version");
                }
                appFile.setRegistryElem(fileElem);
            }
        }

        /**
         * Creates missing entries with a null JNLP version. downloadResources never treats such a
         * file as up to date.
         */
        public AppFile getAppFile(String href) {
            AppFile appFile = appFiles.get(href);
            if (appFile == null) {
                appFile = new AppFile(this, href, null);
                appFile.href = href;
                appFiles.put(href, appFile);
            }
            return appFile;
        }

        /**
         * Rebuilds the resource list and launch settings from the JNLP root. A <resources> block
         * is used only when its os attribute, lowercased, equals myOs and its arch attribute is in
         * myArchs; a missing attribute matches anything. Each matching <j2se> sets all its fields,
         * including to null when an attribute is absent, so the last matching <j2se> wins as a
         * whole.
         */
        public void readJnlpXml(Element jnlpRoot) {
            appFiles.clear();
            for (Element resources : jnlpRoot.elements("resources")) {
                String resourcesOs = Utils.blankToNull(resources.attributeValue("os"));
                if (resourcesOs != null && !resourcesOs.toLowerCase().equals(myOs)) {
                    logTrace("Skipping resources with different OS: " + resourcesOs);
                    continue;
                }

                String resourcesArch = Utils.blankToNull(resources.attributeValue("arch"));
                // The architecture filter is skipped when myArchs is null.
                if (resourcesArch != null && myArchs != null && !myArchs.contains(resourcesArch.toLowerCase())) {
                    logTrace("Skipping resources with different arch: " + resourcesArch);
                    continue;
                }

                Element j2se = resources.element("j2se");
                if (j2se != null) {
                    j2seVersion = Utils.blankToNull(j2se.attributeValue("version"));
                    if (j2seVersion != null) {
                        logTrace("Found j2seVersion in JNLP: " + j2seVersion);
                    }

                    maxVersion = Utils.blankToNull(j2se.attributeValue("maxVersion"));
                    if (maxVersion != null) {
                        logTrace("Found maxVersion in JNLP: " + maxVersion);
                    }

                    implementor = Utils.blankToNull(j2se.attributeValue("implementor"));
                    if (implementor != null) {
                        logTrace("Found implementor in JNLP: " + implementor);
                    }

                    pathContains = Utils.blankToNull(j2se.attributeValue("pathContains"));
                    if (pathContains != null) {
                        logTrace("Found pathContains in JNLP: " + pathContains);
                    }

                    pathToJDKPatch = Utils.blankToNull(j2se.attributeValue("pathToJDKPatch"));
                    if (pathToJDKPatch != null) {
                        logTrace("Found pathToJDKPatch in JNLP: " + pathToJDKPatch);
                    }

                    // Writes the static skipShortcut flag only when the attribute is present.
                    // Exactly "true" sets it and any other value clears it, so the JNLP overrides
                    // a --skipShortcut given on the command line, since main_guarded calls this
                    // method before deciding on the shortcut.
                    String skipShortcutStr = Utils.blankToNull(j2se.attributeValue("skipShortcut"));
                    if (skipShortcutStr != null) {
                        logTrace("Found skipShortcut in JNLP: " + skipShortcutStr);
                        skipShortcut = skipShortcutStr.equals("true");
                    }

                    initialHeapSize = Utils.blankToNull(j2se.attributeValue("initial-heap-size"));
                    if (initialHeapSize != null) {
                        logTrace("Found initialHeapSize in JNLP: " + initialHeapSize);
                    }

                    maxHeapSize = Utils.blankToNull(j2se.attributeValue("max-heap-size"));
                    if (maxHeapSize != null) {
                        logTrace("Found maxHeapSize in JNLP: " + maxHeapSize);
                    }

                    javaVmArgs = Utils.blankToNull(j2se.attributeValue("java-vm-args"));
                    if (javaVmArgs != null) {
                        logTrace("Found javaVmArgs in JNLP: " + javaVmArgs);
                    }
                }

                // jar and nativelib entries are handled the same way and all end up on the
                // classpath. Entries without href are skipped, and a repeated href replaces the
                // earlier entry.
                List<Element> resourceElems = new ArrayList<>();
                resourceElems.addAll(resources.elements("jar"));
                resourceElems.addAll(resources.elements("nativelib"));
                for (Element elem : resourceElems) {
                    String href = Utils.blankToNull(elem.attributeValue("href"));
                    if (href == null) {
                        continue;
                    }

                    String version = Utils.blankToNull(elem.attributeValue("version"));

                    AppFile appFile = new AppFile(this, href, version);
                    logTrace("Found resource in JNLP: " + appFile.toString(false));
                    appFiles.put(appFile.href, appFile);
                }
            }

            // Arguments are cleared even when there is no <application-desc>. In that case
            // mainClass keeps whatever value it already had.
            jnlpArguments.clear();
            Element appDesc = jnlpRoot.element("application-desc");
            if (appDesc != null) {
                mainClass = Utils.blankToNull(appDesc.attributeValue("main-class"));
                // A blank main-class attribute is logged as an error and a fixed default class
                // name is used instead.
                if (mainClass == null) {
                    logError("mainClass not found", null, false);
                    mainClass = "octopus.client.desktop.MainApp";
                }
                logTrace("Found mainClass in JNLP: " + mainClass);

                for (Element argument : appDesc.elements("argument")) {
                    String argumentText = argument.getText();
                    jnlpArguments.add(argumentText);
                    logTrace("Found argument in JNLP: " + argumentText);
                }
            }

            // The title is null when <information> has no <title>. It is used only for the macOS
            // application name option.
            Element information = jnlpRoot.element("information");
            if (information != null) {
                title = information.elementText("title");
                if (title != null) {
                    logTrace("Found title in JNLP: " + title);
                }
            }
        }

        /**
         * Downloads every requested file whose JNLP version differs from its cached version, using
         * a pool of four threads, and waits until all are done. Files with no JNLP version are
         * always downloaded, and files whose URL cannot be built are logged and dropped. Each task
         * saves the registry after its own file, so an interrupted run keeps the files already
         * finished. Returns one Exception per failed file, or an empty list.
         */
        @SuppressWarnings("unchecked")
        public List<Exception> downloadResources(Collection<AppFile> requestedAppFiles) {
            int poolSize = 4;
            // Core and maximum size are both 4 and the queue is unbounded, so at most four
            // downloads run at once and the rest wait in the queue.
            ThreadPoolExecutor exec = new ThreadPoolExecutor(poolSize, poolSize, 1L, TimeUnit.HOURS, new LinkedBlockingQueue<Runnable>());
            List<FutureValue<Object>> futures = new ArrayList<>();

            List<AppFile> missingAppFiles = new ArrayList<>();
            for (AppFile appFile : requestedAppFiles) {
                try {
                    logTrace("Considering download url=" + appFile.getUrl() + " jnlpVersion=" + appFile.jnlpVersion + " cachedVersion=" + appFile.cachedVersion);
                } catch (MalformedURLException e) {
                    logError("", e, true);
                    continue;
                }

                // Example: jnlpVersion "2.1" with cachedVersion "2.1" is skipped. With
                // cachedVersion null or "2.0" the file is downloaded.
                if (appFile.jnlpVersion != null && appFile.jnlpVersion.equals(appFile.cachedVersion)) {
                    continue;
                }
                missingAppFiles.add(appFile);
            }

            // gui must already exist; main_guarded calls ensureGui before any download.
            gui.setFileCnt(missingAppFiles.size());
            for (final AppFile appFile : missingAppFiles) {
                FutureValue<Object> future = new FutureValue<>();

                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File target = appFile.getFile();
                            File targetParent = target.getParentFile();
                            // Parent directory creation uses the same class lock as saveRegistry
                            // and registerCachedVersion, so tasks with a shared parent do not
                            // create it at the same time.
                            synchronized (OctopusWS.class) {
                                if (!targetParent.exists() && !targetParent.mkdirs()) {
                                    logError("Could not create directory: " + targetParent.getAbsolutePath(), null, false);
                                }
                            } //synchronized
                            // The download goes to a temp file in the target's own directory. A
                            // failed download then leaves the previously cached file in place, and
                            // the final rename stays within one directory. deleteOnExit removes
                            // any leftover temp file when the JVM ends.
                            File temp = File.createTempFile(OctopusWS.class.getSimpleName(), "tmp", targetParent);
                            temp.deleteOnExit();

                            logTrace("Downloading " + appFile.getUrl());
                            downloadUrl(appFile.getUrl(), temp);

                            downloadedFileCnt++;
                            gui.setDownloadedFileCnt(downloadedFileCnt);
                            gui.progressChanged();

                            // The old file is deleted first because File.renameTo can fail when
                            // the destination exists on some platforms, such as Windows.
                            target.delete();
                            if (!temp.renameTo(target)) {
                                logError("Could not rename " + temp.getAbsolutePath() + " to " + target.getAbsolutePath(), null, true);
                                future.set(new Exception());
                                return;
                            }

                            // The cached version changes only after the rename succeeded. It is
                            // then written to the registry element and the whole registry is
                            // saved.
                            appFile.cachedVersion = appFile.jnlpVersion;

                            logTrace("Registering new cachedVersion of " + appFile.getUrl() + ": " + appFile.cachedVersion);
                            appFile.registerCachedVersion(); //wrapped inside synchronized
                            saveRegistry();

                            future.set(true);
                        } catch (Exception e) {
                            future.set(e);
                            logError("Could not download resource " + appFile.getFile().getName(), e, true);
                        }
                    }
                });

                futures.add(future);
            }

            // FutureValue.get blocks until the task has set a result: true on success, or the
            // Exception that stopped it.
            List<Exception> res = new ArrayList<>();
            for (FutureValue f : futures) {
                Object fres = f.get();
                if (fres instanceof Exception) {
                    res.add((Exception) fres);
                }
            }

            if (futures.isEmpty()) {
                logTrace("No files need to be downloaded");
            } else {
                logTrace("Download of all files finished");
            }

            // All tasks have reported by now, so shutdown only releases the idle worker threads.
            exec.shutdown();

            return res;
        }

        /**
         * Puts every AppFile on the classpath, including nativelib entries, in HashMap order with
         * absolute paths. Windows uses ";" as separator and other platforms use ":".
         */
        public String getClasspath() {
            List<String> paths = new ArrayList<>();
            for (AppFile appFile : appFiles.values()) {
                paths.add(appFile.getFile().getAbsolutePath());
            }
            String separator = platform == Platform.WINDOWS ? ";" : ":";
            return join(paths, separator);
        }

        /**
         * Chooses the newest registered or scanned JRE that meets the JNLP's j2se constraints, and
         * returns null when the descriptor has no version. A version ending in "+" is a minimum;
         * without "+" it is a prefix. Candidates are rejected in turn for architecture, version
         * range, maxVersion, implementor, pathContains and a missing executable. When none
         * remains, it falls back to JAVA_HOME/bin/java or to "java" on the PATH, and runs that
         * executable to read its version.
         */
        public JRE getJRE() {
            if (j2seVersion == null) {
                return null;
            }

            boolean newerThen = j2seVersion.endsWith("+");
            String baseStr = !newerThen ? j2seVersion : j2seVersion.substring(0, j2seVersion.length() - 1);

            if (newerThen) {
                logTrace("Searching for the newest JREs that is at least or newer than " + baseStr);
            } else {
                logTrace("Searching for the newest JREs with version that begins with " + baseStr);
            }

            JREVersion parsedMaxVersion = maxVersion == null ? null : new JREVersion(maxVersion);

            JRE res = null;
            JREVersion baseVersion = new JREVersion(baseStr);

            for (JRE jre : jres) {
                // When an architecture set exists, a JRE with no osarch is rejected.
                if (myArchs != null && (jre.osarch == null || !myArchs.contains(jre.osarch.toLowerCase()))) {
                    logTrace("Ignoring JRE " + jre.getReadableId() + " with other than required architecture: " + jre.osarch + " is not one of: " + Utils.joinStrings(myArchs, ","));
                    continue;
                }

                // Example: "11+" gives base [11]. A JRE "1.8.0_291" parses to [8, 0, 291],
                // base.compareTo returns 1 at index 0, so the JRE is too old.
                if (newerThen) {
                    if (baseVersion.compareTo(jre.getJREVersion()) > 0) {
                        logTrace("Ignoring JRE " + jre.getReadableId() + " with version that is too old: " + jre.getJREVersion() + " < " + baseVersion);
                        continue;
                    }
                } else {
                    // Example: "1.8" gives base [8] of size 1. A JRE [8, 0, 291] is compared on
                    // its first part only, returns 0, and matches.
                    if (baseVersion.compareTo(jre.getJREVersion(), baseVersion.size()) != 0) {
                        logTrace("Ignoring JRE " + jre.getReadableId() + " with a non-matching version: " + jre.getJREVersion() + " <> " + baseVersion);
                        continue;
                    }
                }

                // maxVersion is compared over the longer length. Example: maxVersion "11" is [11],
                // and a JRE [11, 0, 2] ranks higher, so it is excluded.
                if (parsedMaxVersion != null && parsedMaxVersion.compareTo(jre.getJREVersion()) < 0) {
                    logTrace("Ignoring JRE " + jre.getReadableId() + " with version that is too new: " + jre.getJREVersion() + " > " + parsedMaxVersion);
                    continue;
                }

                if (implementor != null && !implementor.equals(jre.implementor)) {
                    logTrace("Ignoring JRE " + jre.getReadableId() + " with wrong implementor: " + jre.implementor + " <> " + implementor);
                    continue;
                }

                if (pathContains != null && (jre.path == null || !jre.path.contains(pathContains))) {
                    logTrace("Ignoring JRE " + jre.getReadableId() + " with wrong path: " + jre.path + " does not contain \"" + pathContains + "\"");
                    continue;
                }

                if (!new File(jre.path).exists()) {
                    logTrace("Ignoring JRE " + jre.getReadableId() + " with path that does not exist: " + jre.path);
                    continue;
                }

                // A strictly greater version is required, so among equal versions the first entry
                // in jres stays. deployment.properties entries are added before scanned
                // directories.
                if (res == null || jre.getJREVersion().compareTo(res.getJREVersion()) > 0) {
                    res = jre;
                }
            }

            if (res == null) {
                logTrace("No suitable JRE found");
                String javaHome = System.getenv("JAVA_HOME");
                if (javaHome != null) {
                    logTrace("Using the JAVA_HOME environment variable to locate the JRE");
                    String path = Utils.joinPaths(Utils.joinPaths(javaHome, "bin"), "java");
                    // The fallback JRE has only a product and a path. With no osarch or
                    // implementor, it is built after filtering and so is not checked against the
                    // JNLP constraints.
                    res = new JRE(JRE.getJREProductName(Arrays.asList(path, "-version")),
                            null, null, null, null, path);
                } else {
                    res = new JRE(JRE.getJREProductName(Arrays.asList("java", "-version")),
                            null, null, null, null, null);
                }
            }

            logTrace("JRE chosen to start the app: " + res.getReadableId());
            return res;
        }

        /**
         * Builds the child command in the order the java launcher needs: executable, -classpath,
         * heap sizes, VM arguments, the macOS name, -DjnlpUrl, the JDK patch option, main class,
         * JNLP arguments, then additionalArgs. Everything after the main class is passed to the
         * application rather than to the JVM, so VM options must come first.
         */
        public List<String> getCommandLine(JRE jre, File extractedJDKPatch) {
            List<String> args = new ArrayList<>();

            if (jre == null || jre.path == null) {
                args.add("java");
            } else {
                args.add(jre.path);
            }

            args.add("-classpath");
            args.add(getClasspath());

            if (initialHeapSize != null) {
                args.add("-Xms" + initialHeapSize);
            }
            if (maxHeapSize != null) {
                args.add("-Xmx" + maxHeapSize);
            }
            // java-vm-args is split at single spaces and blank pieces are dropped. %USERHOME%
            // becomes clientHome's absolute path and %FILESEP% the file separator. Example: with
            // clientHome /home/u, "-Dd=%USERHOME%%FILESEP%data" becomes "-Dd=/home/u/data" on
            // Unix.
            if (javaVmArgs != null) {
                String absHome = clientHome.getAbsolutePath();
                for (String javaVmArg : javaVmArgs.split(" ", 0)) {
                    String trim = Utils.blankToNull(javaVmArg.trim());
                    if (trim != null) {
                        args.add(trim.replace("%USERHOME%", absHome).replace("%FILESEP%", File.separator));
                    }
                }
            }

            if (platform == Platform.MACOSX) {
                args.add("-Dapple.awt.application.name=" + title);
            }

            // This passes the original JNLP URL, without the OS parameters that main_guarded added
            // for the download.
            args.add("-DjnlpUrl=" + jnlpUrl.toString());

            // Example: JRE "1.8.0_291" has major 8 and gets -Xbootclasspath/p:. JRE "11.0.2", or
            // an unknown major, gets --patch-module java.desktop=..., because the module system
            // from Java 9 on replaced the prepended boot classpath.
            if (extractedJDKPatch != null) {
                Integer major = jre == null ? null : jre.jreVersion.getMajorVersion();
                if (major != null && major < 9) {
                    args.add("-Xbootclasspath/p:" + extractedJDKPatch.getAbsolutePath());
                } else {
                    args.add("--patch-module");
                    args.add("java.desktop=" + extractedJDKPatch.getAbsolutePath());
                }
            }

            args.add(mainClass);

            for (String arg : jnlpArguments) {
                args.add(arg);
            }

            // additionalArgs is static and filled by createShortcut. main_guarded calls
            // createShortcut before startApp, so those options reach the child.
            args.addAll(additionalArgs);

            return args;
        }

        /**
         * Scans the jar for an entry whose name equals pathToJDKPatch exactly and buffers its
         * bytes in memory. Returns false when there is no such entry. If the target already holds
         * identical bytes it is left alone; otherwise it is overwritten. Returns true whenever the
         * target holds the patch afterwards.
         */
        private boolean extractJDKPatch(String pathToJDKPatch, File source, File target) throws IOException {
            logTrace("Searching for JDK patch " + pathToJDKPatch + " in " + source.getAbsolutePath());
            ByteArrayOutputStream sourceBytes = new ByteArrayOutputStream();
            boolean found = false;
            try (InputStream sourceIS = new FileInputStream(source);
                    JarInputStream sourceJarIS = new JarInputStream(sourceIS)) {
                while (true) {
                    JarEntry inputEntry = sourceJarIS.getNextJarEntry();
                    if (inputEntry == null) {
                        break;
                    }
                    // Reading from the JarInputStream here yields only the current entry's bytes,
                    // so the copy stops at the end of this entry.
                    if (pathToJDKPatch.equals(inputEntry.getName())) {
                        //copy JDK patch from sourceJarIS to sourceBytes
                        Utils.copy(sourceJarIS, sourceBytes, false);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                logTrace("Could not find JDK patch");
                return false;
            } else {
                logTrace("Found JDK patch in " + source.getAbsolutePath());
            }

            // An error while reading the existing target is printed, and extraction then goes
            // ahead as if the file differed.
            if (target.exists()) {
                try (InputStream targetIS = new FileInputStream(target)) {
                    ByteArrayOutputStream targetBytes = new ByteArrayOutputStream();
                    Utils.copy(targetIS, targetBytes, false);
                    if (Arrays.equals(sourceBytes.toByteArray(), targetBytes.toByteArray())) {
                        logTrace("JDK patch is already extracted at " + target.getAbsolutePath());
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            logTrace("Extracting JDK patch because the file at " + target.getAbsolutePath() + " does not exist or is different");
            // mkdirs creates the app directory if it is missing. An existing directory is fine.
            target.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(target)) {
                os.write(sourceBytes.toByteArray());
                os.flush();
            }

            return true;
        }

        /**
         * Runs the application and blocks until it exits. The working directory is the app
         * directory and stdio is inherited from this process. The JDK patch, if named in the JNLP,
         * is taken from OctopusClient.jar in that directory. After a successful start the splash
         * screen is hidden 100 ms later.
         */
        public void startApp() {
            File execDir = getDirFile();
            JRE jre = getJRE();

            File extractedJDKPatch = null;
            if (pathToJDKPatch != null) {
                // Example: pathToJDKPatch "patch/jdk/Fix.jar" gives execDir/Fix.jar. A path with
                // no slash gives execDir/JDKPatch.jar.
                int lastSlash = pathToJDKPatch.lastIndexOf("/");
                File extractionTarget = new File(execDir, lastSlash == -1 ? "JDKPatch.jar" : pathToJDKPatch.substring(lastSlash + 1));
                try {
                    if (extractJDKPatch(pathToJDKPatch, new File(execDir, "OctopusClient.jar"), extractionTarget)) {
                        extractedJDKPatch = extractionTarget;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            List<String> cmdLine = getCommandLine(jre, extractedJDKPatch);

            logTrace("Starting app in directory " + execDir + " with this command line: " + join(cmdLine, " "));

            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmdLine);
            builder.directory(execDir);

            logTrace("Redirecting I/O");
            // With inherited streams the child writes directly to this process's console and reads
            // its input.
            builder.redirectInput(ProcessBuilder.Redirect.INHERIT)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);

            Process proc;
            try {
                log.debug("Starting app");
                proc = builder.start();
                log.debug("Started app");

                if (gui != null) {
                    // shutdownGui is set before the splash is first shown, so the delayed
                    // visibility task scheduled in main_guarded leaves it hidden once the app is
                    // running.
                    shutdownGui = true;
                    log.debug("Scheduling invisibility");
                    timer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            gui.setVisible(false);
                        }
                    }, 100);
                }
            } catch (IOException e) {
                logError("Application failed to start", e, true);
                return;
            }

            try {
                // The launcher stays alive until the application ends, and only then does
                // main_guarded finish and main exit.
                int exitValue = proc.waitFor();
                logTrace("App stopped with exit value: " + exitValue);

                String stdOut = Utils.blankToNull(Utils.readInputStreamProper(proc.getInputStream(), Charset.defaultCharset()));
                if (stdOut != null) {
                    logTrace("App wrote this to its standard output: " + stdOut);
                }

                String stdErr = Utils.blankToNull(Utils.readInputStreamProper(proc.getErrorStream(), Charset.defaultCharset()));
                if (stdErr != null) {
                    logTrace("App wrote this to its error output: " + stdErr);
                }
            } catch (InterruptedException e) {
                logError("", e, false);
            } catch (IOException e) {
                logError("", e, false);
            }
        }

        /**
         * Prepares a desktop entry point for the app. It copies the running launcher jar into the
         * app directory and, on Windows or macOS, turns a 128x128 PNG from the resources jar under
         * libs into an .ico or .icns file. On Windows it writes no .lnk file itself but adds
         * --createShortcut* options that getCommandLine passes to the child. On macOS it builds an
         * .app bundle once under the home directory's Applications folder.
         */
        public void createShortcut() throws IOException {
            // Launched with java -jar, the runtime classpath is the single launcher jar. Doubled
            // backslashes in it are collapsed to single ones.
            File runningJarFile = new File(ManagementFactory.getRuntimeMXBean().getClassPath().replace("\\\\", "\\"));
            File shortcutJarFile = new File(getDirFile(), runningJarFile.getName());
            // No copy is made when the launcher already runs from the app directory, for example
            // when started from the shortcut itself.
            if (!runningJarFile.equals(shortcutJarFile)) {
                Utils.copyFile(runningJarFile, shortcutJarFile);
            }

            // Example: "OWS.jar" gives "OWS", which names both the .lnk file and the .app bundle.
            int dotPos = runningJarFile.getName().lastIndexOf(".");
            String baseName = dotPos == -1 ? runningJarFile.getName() : runningJarFile.getName().substring(0, dotPos);

            File iconsDir = new File(getDirFile(), "icons");
            iconsDir.mkdirs();
            File iconLocation = null;
            String iconFile = null;
            if (platform == Platform.WINDOWS) {
                iconFile = "octopus.ico";
            } else if (platform == Platform.MACOSX) {
                iconFile = "octopus.icns";
            }
            // Only Windows and macOS get an icon. On other platforms iconLocation stays null.
            if (iconFile != null) {
                // The resources jar must already be in the cache. main_guarded downloads it even
                // under --skipDownload as long as shortcuts are not skipped.
                String entryName = "octopus/resources/img/" + (nle ? "icon_61_nle_128x128.png" : "icon_61_128x128.png");
                try (JarFile rsrcJar = new JarFile(new File(getDirFile(), "libs" + File.separator + "OctopusResources.jar"))) {
                    ZipEntry iconEntry = rsrcJar.getEntry(entryName);
                    if (iconEntry == null) {
                        logError("Entry " + entryName + " not found in " + rsrcJar.getName(), null, false);
                    } else {
                        iconLocation = new File(iconsDir, iconFile);
                        try (OutputStream os = new FileOutputStream(iconLocation)) {
                            if (platform == Platform.WINDOWS) {
                                Utils.writeWindowsIconFile(rsrcJar.getInputStream(iconEntry), 128, 128, os);
                            } else if (platform == Platform.MACOSX) {
                                Utils.writeMacIcnsFile(rsrcJar.getInputStream(iconEntry), 128, 128, os);
                            }
                            os.flush();
                        }
                    }
                } catch (IOException e) {
                    logError("Could not find shortcut icon", e, false);
                }
            }

            // The save path is the desktop folder from FileSystemView, and the working directory
            // is the app directory, so the shortcut starts the copied jar there.
            if (platform == Platform.WINDOWS) {
                File desktop = FileSystemView.getFileSystemView().getHomeDirectory();
                File shortcutSavePath = new File(desktop, baseName + ".lnk");
                additionalArgs.add("--createShortcutTargetPath=" + shortcutJarFile.getAbsolutePath());
                additionalArgs.add("--createShortcutSavePath=" + shortcutSavePath.getAbsolutePath());
                additionalArgs.add("--createShortcutDescription=Octopus client shortcut for " + url);
                additionalArgs.add("--createShortcutWorkingDir=" + getDirFile().getAbsolutePath());
                if (iconLocation != null) {
                    additionalArgs.add("--createShortcutIconPath=" + iconLocation.getAbsolutePath());
                }
                log("Client will create shortcut to " + shortcutJarFile + " at " + shortcutSavePath + " with icon " + iconLocation);
            } else if (platform == Platform.MACOSX) {
                if (iconLocation != null) {
                    File applicationFolder = new File(FileSystemView.getFileSystemView().getHomeDirectory(), "Applications" + File.separator + baseName + ".app" + File.separator + "Contents");
                    // The bundle is built only when its Contents folder does not exist yet, so an
                    // existing bundle is left as it is.
                    if (!applicationFolder.exists()) {
                        applicationFolder.mkdirs();

                        // Info.plist points CFBundleExecutable at the MacOS/octopus script and
                        // CFBundleIconFile at Resources/octopus.icns.
                        Document info = new DefaultDocument();
                        Element plist = info.addElement("plist");
                        plist.addAttribute("version", "1.0");
                        Element dict = plist.addElement("dict");
                        dict.addElement("key").addText("CFBundleExecutable");
                        dict.addElement("string").addText("octopus");
                        dict.addElement("key").addText("CFBundleIconFile");
                        dict.addElement("string").addText("octopus");

                        Utils.writeFile(new File(applicationFolder, "Info.plist").getAbsolutePath(), info.asXML(), Utils.getUTF8());

                        File macOSFolder = new File(applicationFolder, "MacOS");
                        macOSFolder.mkdir();

                        Utils.copyFile(shortcutJarFile, new File(macOSFolder, "OWS.jar"));

                        StringBuilder octopusScript = new StringBuilder();
                        octopusScript.append("#!/bin/bash\n");
                        octopusScript.append("DIR=\"$( cd \"$( dirname \"${BASH_SOURCE[0]}\" )\" >/dev/null 2>&1 && pwd )\"\n");
                        // The script resolves its own folder and runs the copied jar with
                        // --skipShortcut, so opening the bundle does not rebuild it. No XML is
                        // passed, so the launcher reads its argument from the /args resource in
                        // the jar.
                        octopusScript.append("java -jar \"$DIR/OWS.jar\" --skipShortcut");
                        File octopusScriptFile = new File(macOSFolder, "octopus");

                        Utils.writeFile(octopusScriptFile.getAbsolutePath(), octopusScript.toString(), Utils.getUTF8());
                        // The executable bit is required for the bundle to run the script.
                        octopusScriptFile.setExecutable(true);

                        File resourcesFolder = new File(applicationFolder, "Resources");
                        resourcesFolder.mkdir();

                        Utils.copyFile(iconLocation, new File(resourcesFolder, "octopus.icns"));
                    }
                }
            } else if (platform == Platform.LINUX) {
            }
        }
    }

    public static class AppFile {

        public AppFile(App app, String href, String jnlpVersion) {
            this.app = app;
            this.href = href;
            this.jnlpVersion = jnlpVersion;
        }

        String href;
        String jnlpVersion;
        String cachedVersion;
        App app;
        Element registryFileElem;

        /**
         * Example: href "libs/a.jar" maps to <owsDir>/<dir>/libs/a.jar, with slashes turned into
         * the platform separator.
         */
        public File getFile() {
            return new File(app.getDirFile(), href.replace("/", File.separator));
        }

        public URL getUrl() throws MalformedURLException {
            URL appUrl = app.getUrl();
            //String protocol, String host, int port, String file
            int slashPos = appUrl.getFile().lastIndexOf("/");
            String file = slashPos == -1 ? href : appUrl.getFile().substring(0, slashPos + 1) + href;
            // Example: version "2" turns /app/libs/a.jar into /app/libs/a.jar?version-id=2. The
            // app URL's own query is not carried over.
            if (jnlpVersion != null) {
                file += "?version-id=" + jnlpVersion;
            }
            // A missing port is -1, which the URL constructor treats as the protocol's default
            // port.
            return new URL(appUrl.getProtocol(), appUrl.getHost(), appUrl.getPort(), file);
        }

        /**
         * Runs under the class lock that saveRegistry also holds while serializing, so attribute
         * writes from download threads never overlap a save. readCacheInfo must have set
         * registryFileElem first. A null JNLP version writes nothing.
         */
        public void registerCachedVersion() {
            synchronized (OctopusWS.class) {
                if (jnlpVersion != null) {
                    registryFileElem.addAttribute("version", jnlpVersion);
                }
            } //synchronized
        }

        public void setRegistryElem(Element registryFileElem) {
            this.registryFileElem = registryFileElem;
        }

        /**
         * The cached flag adds cachedVersion to the text.
         */
        public String toString(boolean cached) {
            StringBuilder str = new StringBuilder();

            str.append("href=");
            str.append(href);

            str.append(" jnlpVersion=");
            str.append(jnlpVersion);

            if (cached) {
                str.append(" cachedVersion=");
                str.append(cachedVersion);
            }

            return str.toString();
        }
    }

    /**
     * Set once from Platform.getPlatform at the start of main_guarded and used for every platform
     * branch.
     */
    static Platform platform;
    static String myOs;
    /**
     * Lowercase architecture names a JRE or resources block may declare. Null disables the
     * architecture filters.
     */
    static Set<String> myArchs;
    /**
     * Set by startApp once the app has started, so the delayed show task leaves the splash hidden.
     */
    static boolean shutdownGui;
    /**
     * Root of the parsed ows.xml tree, replaced by parseRegistry and written out whole by
     * saveRegistry.
     */
    static Element registry;
    static Element argElem;
    static URL jnlpUrl;
    static File clientHome;
    static File owsDir;
    static Logger log;
    /**
     * Holds messages logged before the logger exists. They are flushed once it is configured, or
     * shown and cleared by logError.
     */
    static List<String> postponedLogMsgs = new ArrayList<>();
    /**
     * Extra arguments that getCommandLine appends after the JNLP arguments.
     */
    static List<String> additionalArgs = new ArrayList<>();
    /**
     * Progress counters shared by all download threads for the whole run.
     */
    static int downloadedFileCnt;
    static long downloadedBytes;

    /**
     * Set from command-line options in main_guarded. skipShortcut can also be changed by
     * readJnlpXml.
     */
    static boolean skipDownload;
    static boolean skipOWSDownload;
    static boolean skipShortcut;
    static boolean skipStart;
    static boolean skipGui;

    /**
     * Filled by readDeploymentProperties first and findAvailableJREs second, then searched by
     * App.getJRE.
     */
    static List<JRE> jres = new ArrayList<>();
    /**
     * Created by ensureGui. It is needed for download progress and alerts even when --skipGui is
     * given.
     */
    static Gui.SplashScreen gui;
    static octopus.utils.Timer timer = new octopus.utils.Timer("OctopusWS", true);
    final static String REGISTRY_FILE_NAME = "ows.xml";
    /**
     * Values expected in the <cmd> element of the argument XML.
     */
    final static String START_CMD = "start";
    final static String CLEAR_CMD = "clear";

    private static final String ARG_CREATE_SHORTCUT_TARGET_PATH = "--createShortcutTargetPath";
    private static final String ARG_CREATE_SHORTCUT_SAVE_PATH = "--createShortcutSavePath";
    private static final String ARG_CREATE_SHORTCUT_DESCRIPTION = "--createShortcutDescription";
    private static final String ARG_CREATE_SHORTCUT_WORKING_DIR = "--createShortcutWorkingDir";
    private static final String ARG_CREATE_SHORTCUT_ICON_PATH = "--createShortcutIconPath";

    /**
     * Depends on owsDir, which main_guarded sets from the JNLP's client home.
     */
    public static File getRegistryFile() {
        return new File(owsDir, REGISTRY_FILE_NAME);
    }

    /**
     * Number of retries after the first attempt, so downloadUrl makes at most three attempts in
     * total.
     */
    static final int MAX_DOWNLOAD_RETRY_CNT = 2;

    /**
     * Streams the response into the file in 64 KiB chunks. Each chunk adds to the shared byte
     * counter and updates the splash progress, so gui must not be null.
     */
    public static void downloadUrl(URL url, final File file) throws IOException {
        downloadUrl(url, new StreamHandler() {
            @Override
            public void run(InputStream in) throws IOException {
                try (OutputStream out = new FileOutputStream(file)) {
                    byte buff[] = new byte[65536];
                    int read;
                    while ((read = in.read(buff)) != -1) {
                        out.write(buff, 0, read);
                        downloadedBytes += read;
                        gui.setDownloadedBytes(downloadedBytes);
                        gui.progressChanged();
                    }
                    out.flush();
                }
            }
        });
    }

    /**
     * The one-element array lets the anonymous handler hand its result back to this method.
     */
    public static String downloadUrl(URL url, final Charset cs) throws IOException {
        final String res[] = new String[1];
        downloadUrl(url, new StreamHandler() {
            @Override
            public void run(InputStream is) throws IOException {
                res[0] = Utils.readInputStreamProper(is, cs);
            }
        });
        return res[0];
    }

    public interface StreamHandler {

        void run(InputStream stream) throws IOException;
    }

    /**
     * Retries only IOException, with no pause between attempts. Example: attempts fail with
     * retryCnt 0 and 1 and are retried, the third failure finds retryCnt 2 and rethrows. A
     * RuntimeException from downloadUrl_once is not retried.
     */
    public static void downloadUrl(URL url, StreamHandler callback) throws IOException {
        int retryCnt = 0;
        while (true) {
            try {
                downloadUrl_once(url, callback);
                return;
            } catch (IOException e) {
                if (retryCnt >= MAX_DOWNLOAD_RETRY_CNT) {
                    logTrace("Download of " + url + " failed");
                    throw e;
                } else {
                    logError("Could not download from URL " + url, e, false);
                    retryCnt++;
                    logTrace("Retrying download of " + url);
                }
            }
        }
    }

    /**
     * Makes one HTTP(S) request with caching off and hands the response stream to the callback.
     */
    public static void downloadUrl_once(URL url, StreamHandler callback) throws IOException {
        logTrace("Downloading from " + url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read each time out after 10 seconds, so a stalled server ends the attempt
        // with an IOException that downloadUrl can retry.
        conn.setConnectTimeout(10 * 1000); //ms
        conn.setReadTimeout(10 * 1000); //ms
        conn.setUseCaches(false);
        try {
            conn.setDoInput(true);
            conn.connect();

            // getContent returns an InputStream for ordinary content types. If a content handler
            // returns another object, the cast fails and the error is wrapped below.
            callback.run((InputStream) conn.getContent());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Wrapping non-IO exceptions in RuntimeException keeps them out of the retry loop in
            // downloadUrl.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first <app> child whose url attribute equals url, using a null-safe comparison,
     * or null when none matches.
     */
    public static Element findApp(Element apps, String url) {
        for (Element appElem : apps.elements("app")) {
            if (Utils.nullEquals(appElem.attributeValue("url"), url)) {
                return appElem;
            }
        }
        return null;
    }

    /**
     * Loads ows.xml into the static registry and returns its <apps> child, creating both when
     * needed. A missing file quietly starts a fresh <registry>. A read or parse error is logged
     * and also starts fresh, and that fresh tree replaces the file at the next saveRegistry.
     */
    public static Element parseRegistry() {
        registry = null;
        try {
            String registryXml = Utils.readFile(getRegistryFile().getAbsolutePath(), null);
            registry = DocumentHelper.parseText(registryXml).getRootElement();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            logError("Could not read OWS registry", e, false);
        } catch (DocumentException e) {
            logError("Could not parse OWS registry", e, false);
        }

        if (registry == null) {
            logTrace("Creating new OWS registry");
            registry = new DefaultElement("registry");
        }
        Element apps = registry.element("apps");
        if (apps == null) {
            apps = new DefaultElement("apps");
            registry.add(apps);
        }

        return apps;
    }

    /**
     * Serializes the whole registry as formatted UTF-8 XML under the class lock, since download
     * threads call it concurrently. parseRegistry must have run first. Write errors are logged and
     * not thrown.
     */
    public static void saveRegistry() {
        synchronized (OctopusWS.class) {
            try {
                try (OutputStream out = new FileOutputStream(getRegistryFile())) {
                    out.write(Utils.formatXml(registry).getBytes(Utils.getUTF8()));
                    out.flush();
                }
            } catch (IOException e) {
                logError("Could not save OWS registry", e, false);
            }
        } //synchronized
    }

    /**
     * Null key and trust managers make the TLS context use the platform defaults. The factory
     * becomes the default for every HttpsURLConnection opened afterwards, so main_guarded installs
     * it before any download.
     */
    public static void installSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Adds each enabled JRE listed in the user's deployment.properties, using the per-platform
     * default location under user.home. Indices 0 through 19 are each checked on their own, so
     * gaps in the numbering do not stop the scan. A missing file throws FileNotFoundException to
     * the caller, which logs it.
     */
    public static void readDeploymentProperties() throws IOException {

        String path;
        switch (platform) {
            case WINDOWS:
                path = System.getProperty("user.home") + "\\AppData\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties";
                break;

            case MACOSX:
                path = System.getProperty("user.home") + "/Library/Application Support/Oracle/Java/Deployment/deployment.properties";
                break;

            case LINUX:
                path = System.getProperty("user.home") + "/.java/deployment/deployment.properties";
                break;

            default:
                logError("Unknown platform: " + platform, null, false);
                return;
        }
        Properties props = new Properties();
        logTrace("Reading deployment.properties from path: " + path);
        props.load(new FileReader(path));
        for (int jreNum = 0; jreNum < 20; jreNum++) {
            String prefix = "deployment.javaws.jre." + jreNum + ".";
            String enabled = props.getProperty(prefix + "enabled");
            // Only the exact value "true" counts. Implementor fields are not part of this file's
            // format and stay null.
            if ("true".equals(enabled)) {
                JRE jre = new JRE(
                        props.getProperty(prefix + "product"),
                        props.getProperty(prefix + "platform"),
                        props.getProperty(prefix + "osarch"),
                        null, null,
                        props.getProperty(prefix + "path"));
                jres.add(jre);
                logTrace("Detected JRE: " + jre);
            }
        }
    }

    /**
     * File.listFiles returns null when dir is not a readable directory. Turning that into an empty
     * array lets the nested scans loop without null checks.
     */
    private static File[] listFiles(File dir, FilenameFilter filter) {
        File res[] = dir.listFiles(filter);
        return res == null ? new File[0] : res;
    }

    /**
     * Scans likely install folders for JRE directories. On Windows it looks at every drive root
     * for folders whose name contains "program files" in any case, then checks their children and
     * grandchildren. Example: C:\Program Files\Java\jdk-11 is a grandchild. On macOS each bundle's
     * Contents/Home is checked. On Linux nothing is scanned, so only deployment.properties entries
     * are found.
     */
    public static void findAvailableJREs() {
        logTrace("Searching for JREs on all drives");
        switch (platform) {
            case WINDOWS:
                FilenameFilter prgFilesFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().contains("program files");
                    }
                };
                for (File root : File.listRoots()) {
                    for (File prgFiles : listFiles(root, prgFilesFilter)) {
                        if (prgFiles.isDirectory()) {
                            for (File prgFile : listFiles(prgFiles, null)) {
                                if (prgFile.isDirectory()) {
                                    findAvailableJRE(prgFile);
                                    for (File subDir : listFiles(prgFile, null)) {
                                        if (subDir.isDirectory()) {
                                            findAvailableJRE(subDir);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case MACOSX:
                for (File prgFile : listFiles(new File("/Library/Java/JavaVirtualMachines"), null)) {
                    findAvailableJRE(new File(prgFile, "Contents/Home"));
                }
                break;

            case LINUX:
                break;

            default:
                logError("Unknown platform: " + platform, null, false);
                return;
        }
    }

    /**
     * Strips one leading and one trailing quote. Example: release line JAVA_VERSION="11.0.2" loads
     * as "11.0.2" with quotes and is returned as 11.0.2.
     */
    private static String getReleaseAttribute(Properties props, String name) {
        String value = props.getProperty(name);
        if (value == null) {
            return null;
        }
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Registers dir as a JRE only if it contains a "release" file, reading version, architecture
     * and implementor from it. I/O errors are logged as warnings.
     */
    public static void findAvailableJRE(File dir) {
        File release = new File(dir, "release");
        if (!release.exists()) {
            return;
        }

        Properties props = new Properties();
        try {
            try (InputStream is = new FileInputStream(release)) {
                props.load(is);
            }

            // Prefers javaw.exe, then java.exe, then bin/java. The last one is taken without
            // checking; getJRE later skips paths that do not exist.
            File java = new File(dir, "bin" + File.separator + "javaw.exe");
            if (!java.exists()) {
                java = new File(dir, "bin" + File.separator + "java.exe");
                if (!java.exists()) {
                    java = new File(dir, "bin" + File.separator + "java");
                }
            }
            String path = java.getAbsolutePath();

            // A JRE whose executable path is already listed is not added again.
            if (!jres.stream().anyMatch((JRE t) -> path.equals(t.path))) {
                JRE jre = new JRE(
                        getReleaseAttribute(props, "JAVA_VERSION"),
                        null,
                        getReleaseAttribute(props, "OS_ARCH"),
                        getReleaseAttribute(props, "IMPLEMENTOR"),
                        getReleaseAttribute(props, "IMPLEMENTOR_VERSION"),
                        path);
                jres.add(jre);
                logTrace("Detected JRE: " + jre);
            }
        } catch (IOException e) {
            log.warning(e);
        }
    }

    public static URL addJnlpUrlParams(URL jnlpUrl) {
        StringBuilder res = new StringBuilder();
        try {
            res.append(jnlpUrl.toString());
            res.append(res.indexOf("?") == -1 ? "?" : "&");
            res.append("OWS=true");

            res.append("&osArch=");
            res.append(URLEncoder.encode(Utils.deNull(System.getProperty("os.arch"), ""), "UTF-8"));

            res.append("&osVersion=");
            res.append(URLEncoder.encode(Utils.deNull(System.getProperty("os.version"), ""), "UTF-8"));

            res.append("&osName=");
            res.append(URLEncoder.encode(Utils.deNull(System.getProperty("os.name"), ""), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logError("", e, false);
            return jnlpUrl;
        }
        try {
            return new URL(res.toString());
        } catch (MalformedURLException e) {
            logError("", e, false);
            return jnlpUrl;
        }
    }

    /**
     * The XML argument can be embedded in the launcher jar as the /args resource and is read as
     * UTF-8. Without the resource this throws FileNotFoundException.
     */
    public static String readArg() throws IOException {
        String resName = "/args";
        InputStream is = OctopusWS.class.getResourceAsStream(resName);
        if (is == null) {
            throw new FileNotFoundException("Resource " + resName + " not found in jar");
        }
        return Utils.readInputStreamProper(is, Utils.getUTF8());
    }

    /**
     * Self-update, step one. It downloads the launcher jar into memory and compares it byte by
     * byte with the running jar; if they are equal nothing happens. Otherwise it writes the new
     * jar to a temp file beside the running one and starts it with the original arguments plus
     * --skipOWSDownload and --copyYourself <running jar>, then exits this process. Any failure is
     * logged and startup goes on with the current jar.
     */
    public static void updateOWSJar(String owsJarUrl, String[] args) {
        ByteArrayOutputStream newJar = new ByteArrayOutputStream();
        try {
            downloadUrl(new URL(owsJarUrl), new StreamHandler() {
                @Override
                public void run(InputStream is) throws IOException {
                    Utils.copy(is, newJar, false);
                }
            });
        } catch (IOException e) {
            logError("Could not download " + owsJarUrl, e, false);
            return;
        }

        File runningJarFile = new File(ManagementFactory.getRuntimeMXBean().getClassPath().replace("\\\\", "\\"));
        logTrace("Reading file " + runningJarFile);

        ByteArrayOutputStream oldJar = new ByteArrayOutputStream();
        try {
            try (InputStream is = new FileInputStream(runningJarFile)) {
                Utils.copy(is, oldJar, false);
            }
        } catch (IOException e) {
            logError("Could not read from " + runningJarFile, e, false);
            return;
        }

        byte[] newJarBytes = newJar.toByteArray();
        if (Arrays.equals(newJarBytes, oldJar.toByteArray())) {
            logTrace("OWS Jar at the server is the same as the Jar that is running");
            return;
        }
        logTrace("OWS Jar at the server is different from the Jar that is running");

        File temp;
        try {
            // The temp jar sits in the same directory as the running jar.
            temp = File.createTempFile("TemporaryOctopusWS", ".jar", runningJarFile.getParentFile());
        } catch (IOException e) {
            logError("Could not create temporary file", e, false);
            return;
        }

        logTrace("Saving new OWS Jar to temporary file " + temp);
        try {
            try (OutputStream os = new FileOutputStream(temp)) {
                os.write(newJarBytes);
            }
        } catch (IOException e) {
            logError("Could not write to " + temp, e, false);
            return;
        }

        List<String> newArgs = new ArrayList<>();
        newArgs.add("java");
        newArgs.add("-jar");
        newArgs.add(temp.getAbsolutePath());
        for (String arg : args) {
            newArgs.add(arg);
        }
        // --skipOWSDownload stops the temp jar from running another update check, and
        // --copyYourself tells it where to copy itself.
        newArgs.add("--skipOWSDownload");
        newArgs.add("--copyYourself");
        newArgs.add(runningJarFile.getAbsolutePath());

        logTrace("Restarting OWS as temporary file: " + Utils.pp(newArgs));
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(newArgs);

        try {
            // On a successful start this process ends here. The log manager is shut down just
            // before exiting.
            builder.start();
            LogManager.getInstance().shutdown();
            System.exit(0);
        } catch (IOException e) {
            logError("OWS failed to start", e, false);
        }
    }

    /**
     * Self-update, step two, running in the temp jar. After a one-second pause it copies itself
     * over the original jar, then restarts from there and exits. The new arguments keep everything
     * before --copyYourself and add --deleteFile <temp jar>. Example: [<xml>, --skipOWSDownload,
     * --copyYourself, /x/OWS.jar] becomes java -jar /x/OWS.jar <xml> --skipOWSDownload
     * --deleteFile <temp>. If the copy fails, startup continues from the temp jar.
     */
    public static void copyYourselfTo(String path, String[] args) {
        // The pause gives the process that started this one time to exit before its jar is
        // overwritten.
        Utils.sleep(1000);

        File runningJarFile = new File(ManagementFactory.getRuntimeMXBean().getClassPath().replace("\\\\", "\\"));
        logTrace("Copying file " + runningJarFile + " to " + path);

        try {
            Utils.copyFile(runningJarFile, new File(path));
        } catch (IOException e) {
            logError("Could not write to " + path, e, false);
            return;
        }

        List<String> newArgs = new ArrayList<>();
        newArgs.add("java");
        newArgs.add("-jar");
        newArgs.add(path);
        for (String arg : args) {
            if (arg.equals("--copyYourself")) {
                break;
            }
            newArgs.add(arg);
        }
        newArgs.add("--deleteFile");
        newArgs.add(runningJarFile.getAbsolutePath());

        logTrace("Restarting updated OWS: " + Utils.pp(newArgs));
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(newArgs);

        try {
            builder.start();
            LogManager.getInstance().shutdown();
            System.exit(0);
        } catch (IOException e) {
            logError("OWS failed to start", e, false);
        }
    }

    /**
     * Joins the string forms of the items with the separator between them. An empty list gives "".
     */
    public static String join(List objs, String separator) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (Object obj : objs) {
            if (first) {
                first = false;
            } else {
                res.append(separator);
            }
            res.append(obj);
        }
        return res.toString();
    }

    /**
     * Logs at info level when the logger exists. Before that, messages go to postponedLogMsgs.
     */
    public static void log(String msg) {
        if (log != null) {
            log.info(msg);
        } else {
            postponedLogMsgs.add(msg);
        }
    }

    public static void logTrace(String msg) {
        log(msg);
    }

    /**
     * Prefixes "ERROR: " and appends the stack trace when there is one. With a logger, the error
     * is logged and an alert is shown only when alert is true and the splash exists. Before the
     * logger is configured, the splash is always created and shown with an alert holding all
     * buffered messages plus this one, whatever alert says, and the buffer is cleared.
     */
    public static void logError(String msg, Throwable e, boolean alert) {
        msg = Utils.deNull(msg, "");
        msg = "ERROR: " + msg + (e == null ? "" : " " + Utils.getExceptionStackTrace(e));
        if (log != null) {
            log.error(msg, e);
            if (gui != null && alert) {
                gui.showAlert(msg, e);
            }
        } else {
            ensureGui();
            gui.setVisible(true);
            gui.showAlert(Utils.joinStrings(postponedLogMsgs, "\n") + "\n" + msg, e);
            postponedLogMsgs.clear();
        }
    }

    /**
     * Creates, initializes and centers the splash only once. Later calls return at once.
     */
    private static void ensureGui() {
        if (gui != null) {
            return;
        }
        gui = new Gui.SplashScreen();
        gui.init();
        gui.centerAtWindow();
    }

    /**
     * Uses the first JNLP argument that starts with "--userdir=" as the client home. Example:
     * "--userdir=/data/app" gives /data/app. Without such an argument it falls back to the
     * platform's user home.
     */
    private static File getClientHome(Document jnlpDoc) {
        Element appDesc = jnlpDoc.getRootElement().element("application-desc");
        if (appDesc != null) {
            String prefix = "--userdir=";

            for (Element argument : appDesc.elements("argument")) {
                String argumentText = argument.getText();
                if (argumentText.startsWith(prefix)) {
                    logTrace("Found userdir in JNLP: " + argumentText);
                    return new File(argumentText.substring(prefix.length()));
                }
            }
        }

        return platform.getUserHome();
    }

    // Parses downloaded XML without resolving external entities or DTDs
    private static Document parseUntrustedXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }

    /**
     * Catches any Exception from the main sequence, logs it, and always exits with status 0 after
     * a short pause. System.exit ends the process even while GUI or timer threads are still
     * running.
     */
    public static void main(String args[]) {
        try {
            main_guarded(args);
        } catch (Exception e) {
            logError("", e, false);
        }
        Utils.sleep(500);
        System.exit(0);
    }

    /**
     * Runs one complete launch. It detects the platform, parses options and the XML argument,
     * downloads and parses the JNLP, configures logging under <client home>/ows, and may
     * self-update. It then discovers JREs and loads the registry. For "clear" it deletes the
     * cached app; for "start" it reads the JNLP, downloads resources, creates the shortcut and
     * runs the app. Errors before the registry step return early.
     */
    public static void main_guarded(String args[]) {
        platform = Platform.getPlatform();
        switch (platform) {
            case WINDOWS:
                myOs = "windows";
                break;

            case MACOSX:
                myOs = "mac";
                System.setProperty("apple.awt.UIElement", "true"); //hide macos dock icon
                break;

            case LINUX:
                myOs = "linux";
                break;

            default:
                logError("Unknown platform: " + platform, null, true);
                return;
        }

        logTrace("================================================================================");
        logTrace("OWS is starting");

        logTrace("OWS command-line arguments: " + Utils.pp(args));
        logTrace("Detected platform=" + platform + " OS=" + myOs);

        //myArchs
        switch (platform) {
            case WINDOWS:
                // Stored lowercase because readJnlpXml and getJRE lowercase the declared
                // architecture before the lookup.
                myArchs = Utils.createSet(new String[]{"x86", "i586"});
                break;
            case MACOSX:
                myArchs = Utils.createSet("x86_64");
                break;
            case LINUX:
                myArchs = Utils.createSet("amd64");
                break;
            default:
                myArchs = null;
        }
        if (myArchs != null) {
            logTrace("Required JRE architecture: " + myArchs);
        }

        Global.setStruct(new Struct());

        String mainArg = null;
        String copyYourselfPath = null;
        String deleteFilePath = null;
        for (int argNum = 0; argNum < args.length; argNum++) {
            String arg = args[argNum];
            // Any argument starting with "<" is taken as the XML argument. If several are given,
            // the last one wins.
            if (arg.startsWith("<")) {
                mainArg = arg;
            } else {
                switch (arg) {
                    case "--skipDownload":
                        skipDownload = true;
                        break;

                    case "--skipOWSDownload":
                        skipOWSDownload = true;
                        break;

                    case "--skipShortcut":
                        skipShortcut = true;
                        break;

                    case "--skipStart":
                        skipStart = true;
                        break;

                    case "--skipGui":
                        skipGui = true;
                        break;

                    // --copyYourself and --deleteFile take the next argument as their path and
                    // skip over it.
                    case "--copyYourself":
                        copyYourselfPath = args[argNum + 1];
                        argNum++;
                        break;

                    case "--deleteFile":
                        deleteFilePath = args[argNum + 1];
                        argNum++;
                        break;

                    // Unknown options are not fatal. The logger does not exist yet, so logError
                    // shows the splash with an alert.
                    default:
                        logError("Unknown argument: " + arg, null, false);
                }
            }
        }

        // With no XML on the command line, such as when started from a shortcut or the macOS
        // bundle script, the argument comes from the jar's /args resource.
        if (mainArg == null) {
            try {
                mainArg = readArg();
            } catch (IOException e) {
                logError("Could not read OWS arguments", e, true);
                return;
            }
        }

        logTrace("Argument for OWS: " + mainArg);
        try {
            // Expected child elements are cmd, jnlpUrl, owsJarUrl and nle. A missing element reads
            // as null.
            argElem = DocumentHelper.parseText(mainArg).getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
            return;
        }
        String cmd = argElem.elementText("cmd");
        logTrace("Command found in argument: " + cmd);
        String myJnlpUrl = argElem.elementText("jnlpUrl");
        logTrace("JNLP URL found in argument: " + myJnlpUrl);
        String owsJarUrl = argElem.elementText("owsJarUrl");
        logTrace("JWS Jar URL found in argument: " + owsJarUrl);
        // Only the exact text "true" enables nle.
        boolean nle = "true".equals(argElem.elementText("nle"));

        // Installed before the first download so that every HTTPS request uses this factory.
        try {
            installSslSocketFactory();
        } catch (Exception e) {
            logError("Failed to install SSL factory", e, false);
        }

        // A missing or malformed jnlpUrl ends the run, since nothing else can proceed without the
        // descriptor.
        try {
            jnlpUrl = new URL(myJnlpUrl);
        } catch (MalformedURLException e) {
            logError("", e, true);
            return;
        }

        Document jnlpDoc = null;
        try {
            // The download uses the URL with OS parameters added. jnlpUrl itself stays unchanged
            // for the App URL, resource URLs and -DjnlpUrl.
            String jnlp = downloadUrl(addJnlpUrlParams(jnlpUrl), Utils.getUTF8());
            logTrace("Downloaded JNLP:");
            logTrace(jnlp);
            jnlpDoc = parseUntrustedXml(jnlp);
        } catch (IOException e) {
            logError("Could not download JNLP file", e, true);
        } catch (DocumentException e) {
            logError("Could not parse JNLP file", e, true);
        }
        if (jnlpDoc == null) {
            return;
        }

        // The client home comes from the JNLP, so the ows directory and the log files can only be
        // set up after the descriptor is downloaded. Until then, messages are buffered.
        clientHome = getClientHome(jnlpDoc);
        owsDir = new File(clientHome, "ows");
        logTrace("OWS directory: " + owsDir.getAbsolutePath());
        if (!owsDir.exists() && !owsDir.mkdirs()) {
            logError("Could not create directory: " + owsDir.getAbsolutePath(), null, true);
            return;
        }

        LogManager logConfig = LogManager.getInstance();
        logConfig.setBaseDir(new File(owsDir, "log").getAbsolutePath());
        logConfig.setArchive(14, 5);
        logConfig.setPurge(14, 5);

        try {
            logConfig.configure();
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(OctopusWS.class.getName()).log(Level.SEVERE, null, ex);
        }
        Utils.installDefaultUncaughtExceptionHandler(LogTopic.Desktop.OWS);

        // From here on, log is non-null, so logError writes to the log instead of forcing the
        // splash open.
        log = Logger.getLogger(LogTopic.Desktop.OWS);

        // Buffered startup messages are written in their original order.
        for (String msg : postponedLogMsgs) {
            log.info(msg);
        }
        postponedLogMsgs.clear();

        // Writes a thread report every 1000 ms, starting at once, for the rest of the process's
        // life.
        new octopus.utils.Timer("ThreadReportTimer", false).scheduleWithFixedDelay(new Runnable() {
            private final Logger threadsLog;

            {
                threadsLog = Logger.getLogger(LogTopic.General.THREADS);
            }

            @Override
            public void run() {
                Utils.logThreadReport(threadsLog);
            }
        }, 0, 1000);

        // Set by copyYourselfTo to remove the temp jar left by the self-update. A failed delete is
        // only logged.
        if (deleteFilePath != null) {
            logTrace("Deleting file " + deleteFilePath);
            if (!new File(deleteFilePath).delete()) {
                logTrace("Deletion if file failed");
            }
        }

        // On success copyYourselfTo starts the updated jar and exits, so the lines below run only
        // if it failed or was not requested.
        if (copyYourselfPath != null) {
            copyYourselfTo(copyYourselfPath, args);
        }

        // Both --skipDownload and --skipOWSDownload prevent the update check. A missing owsJarUrl
        // gives the text "null", which is not a valid URL, so the error is logged and startup goes
        // on.
        if (!skipDownload && !skipOWSDownload) {
            updateOWSJar(owsJarUrl + (nle ? "?mode=nle" : ""), args);
        }

        // JRE discovery is needed only when the app will be started.
        if (!skipStart) {
            try {
                readDeploymentProperties();
            } catch (IOException e) {
                logError("", e, false);
            }
            findAvailableJREs();
        }

        // The splash is created even with --skipGui because download progress and alerts call it.
        // --skipGui only stops it from being shown automatically.
        ensureGui();

        // Shows the splash on the event thread after 500 ms, unless startApp has already launched
        // the app by then.
        if (!skipGui) {
            octopus.utils.Timer.getEdtTimer().schedule(new Runnable() {
                @Override
                public void run() {
                    if (!shutdownGui) {
                        log.debug("Setting visibility");
                        gui.setVisible(true);
                    }
                }
            }, 500);
        }

        String simpleUrl;
        try {
            simpleUrl = new URL(jnlpUrl.getProtocol(), jnlpUrl.getHost(), jnlpUrl.getPort(), "").toString();
        } catch (MalformedURLException e) {
            simpleUrl = jnlpUrl.toString();
        }
        gui.setTitleText("Downloading Octopus from " + simpleUrl);

        App app = new App(jnlpUrl, nle);

        Element apps = parseRegistry();
        // The lookup uses the raw URL string from the argument, the same string stored as the url
        // attribute when an entry is created below.
        Element myAppElem = findApp(apps, myJnlpUrl);

        // clear deletes the app directory and its registry entry, then returns without starting
        // anything. With no registry entry it does nothing.
        if (CLEAR_CMD.equals(cmd)) {
            logTrace("Deleting app from OWS registry and cache");
            if (myAppElem != null) {
                // Called only to resolve the directory. If the entry has no dir attribute,
                // readCacheInfo picks an unused name, which does not exist, so nothing is deleted.
                app.readCacheInfo(myAppElem);
                File appDir = app.getDirFile();
                if (appDir.isDirectory()) {
                    SysUtils.getInstance().deleteDir(appDir);
                }
                if (appDir.exists()) {
                    logTrace("Could not delete directory: " + appDir.getAbsolutePath());
                }

                // The entry is removed from the in-memory tree and then written out.
                myAppElem.getParent().remove(myAppElem);
                saveRegistry();

                if (gui != null) {
                    gui.showAlert("Application has been deleted from disk", null);
                }
            }
            return;
        }

        // Any command other than start or clear, including a missing one, is reported and ends the
        // run.
        if (!START_CMD.equals(cmd)) {
            logError("Unknown command: " + mainArg, null, true);
            return;
        }

        app.readJnlpXml(jnlpDoc.getRootElement());

        // A first run adds an <app> entry with url and a fresh dir and saves it at once, so
        // readCacheInfo below finds the dir attribute.
        if (myAppElem == null) {
            logTrace("App not found in OWS registry, we will add it now");

            myAppElem = new DefaultElement("app");
            apps.add(myAppElem);
            myAppElem.addAttribute("url", myJnlpUrl);
            String newDir = app.getNewDir();
            logTrace("App will use this subdirectory: " + newDir);
            app.setDir(newDir);
            myAppElem.addAttribute("dir", newDir);

            saveRegistry();
        }

        app.readCacheInfo(myAppElem);

        Collection<AppFile> requestedAppFiles = null;
        // Normally every resource is requested. With --skipDownload but shortcuts wanted, only
        // hrefs containing the resources jar name are fetched, because createShortcut reads the
        // icon from it. With both skipped, nothing is downloaded.
        if (!skipDownload) {
            requestedAppFiles = app.appFiles.values();
        } else if (!skipShortcut) {
            requestedAppFiles = app.appFiles.values().stream().filter((AppFile appFile) -> appFile.href.contains("OctopusResources.jar")).collect(Collectors.toList());
        }

        if (requestedAppFiles != null && !requestedAppFiles.isEmpty()) {
            boolean failed = false;
            // Each failure gets its own alert, followed by a summary alert. The launch still
            // continues with whatever is cached.
            for (Exception e : app.downloadResources(requestedAppFiles)) {
                logError("", e, true);
                failed = true;
            }
            if (failed) {
                logError("Download of application failed", null, true);
            }
        }

        // Any Throwable from shortcut creation, including Errors, is logged without an alert and
        // does not stop the launch.
        if (!skipShortcut) {
            try {
                app.createShortcut();
            } catch (Throwable e) {
                logError("Could not create desktop shortcut", e, false);
            }
        }

        // startApp blocks until the launched app exits.
        if (!skipStart) {
            app.startApp();
        }

        // Hides the splash again in case the app was skipped or failed to start.
        gui.setVisible(false);

        logTrace("OWS finished");

        // Closing the timer stops hide tasks still pending. main then pauses briefly and exits.
        if (timer != null) {
            timer.close();
        }
    }
}
