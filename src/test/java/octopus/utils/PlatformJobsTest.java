/*
 * Exercises platform-level helpers against the real machine and collects log output through a
 * queue. Linux-only tests check platform detection and SysUtils file operations (zip, unzip, copy,
 * mirror, delete, jar extraction), as well as reading process and memory data from /proc. Other
 * tests cover the sampling profiler, stopwatch logging, progress tracking, reference counting,
 * suspensible answers and how they combine, free-space events, FileInfo names, equality and
 * serialization, and file chooser filters. Each test that captures logs uses its own logger name.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import octopus.utils.logger2.LogAppender;
import octopus.utils.logger2.LogFormatter;
import octopus.utils.logger2.Logger;

class PlatformJobsTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    /** A logger whose records land in a queue. */
    private static Logger capture(String name, BlockingQueue<LogRecord> records) {
        Logger log = Logger.getLogger(name);
        // The appender queues each record and ignores formatting, flushing and closing.
        log.addApender(new LogAppender() {
            public void publish(LogRecord r) { records.add(r); }
            public void setFormatter(LogFormatter f) { }
            public String getCurrentLogFilename() { return null; }
            public void flush() { }
            public void close() { }
        });
        return log;
    }

    /**
     * This waits up to 10 s for the next record and fails if none arrives. It returns the message
     * followed by its parameter list, for example "timer {0}: ...[done, 0, ...".
     */
    private static String message(BlockingQueue<LogRecord> records) throws InterruptedException {
        LogRecord r = records.poll(10, TimeUnit.SECONDS);
        assertNotNull(r, "nothing was logged");
        return r.getMessage() + (r.getParameters() == null ? "" : Arrays.asList(r.getParameters()));
    }

    @Test
    void platformAndSysUtilsOnThisMachine() throws Exception {
        // The test is skipped rather than failed when not running on Linux.
        Assumptions.assumeTrue(System.getProperty("os.name").toLowerCase().contains("linux"));
        assertEquals(Platform.LINUX, Platform.getPlatform());
        // On Linux, the user home is the .octopus folder under the system user.home.
        assertEquals(new File(System.getProperty("user.home"), ".octopus"), Platform.getPlatform().getUserHome());
        assertEquals(ProcessHandle.current().pid(), Platform.getPlatform().getCurrentProcessId());

        SysUtils sys = SysUtils.getInstance();
        File src = new File(dir, "src");
        new File(src, "a/b").mkdirs();
        new File(src, ".hidden").mkdirs();
        File data = new File(src, "a/b/data.txt");
        Files.write(data.toPath(), "hello zip".getBytes(StandardCharsets.UTF_8));
        // The file is zipped on its own. After unzipping, data.txt sits directly in out, without
        // its a/b folders.
        File zip = sys.zip(data);
        File out = new File(dir, "out");
        out.mkdirs();
        sys.unzip(zip, out);
        assertEquals("hello zip", new String(Files.readAllBytes(new File(out, "data.txt").toPath()), StandardCharsets.UTF_8));
        // Only a and a/b are listed, in that order; .hidden is not.
        assertEquals(Arrays.asList(new File(src, "a"), new File(src, "a/b")), sys.listDirectories(src));
        // Equal content gives equal fingerprints, even in different files.
        assertEquals(SysUtils.fileFingerprint(data), SysUtils.fileFingerprint(new File(out, "data.txt")));

        // an archive without directory entries still unzips into its folders
        File flat = new File(dir, "flat.zip");
        // This writes an archive with a file entry but no "d/" entry, so unzip has to create d
        // itself.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(flat))) {
            z.putNextEntry(new java.util.zip.ZipEntry("d/e.txt"));
            z.write('e');
        }
        sys.unzip(flat, out);
        assertEquals(1, new File(out, "d/e.txt").length());

        // a file whose path holds the source folder's path again keeps its place below the target
        File again = new File(src, src.getPath() + "/again.txt");
        again.getParentFile().mkdirs();
        Files.write(again.toPath(), new byte[] { 2 });
        sys.dirCopy(src, new File(dir, "copy"));
        assertTrue(new File(dir, "copy/" + src.getPath() + "/again.txt").isFile());

        File mirror = new File(dir, "mirror");
        new File(mirror, "old").mkdirs();
        Files.write(new File(mirror, "old/stale.txt").toPath(), new byte[] { 1 });
        // Synchronizing copies everything from src and removes what src lacks, such as
        // old/stale.txt.
        sys.synchronizeDir(src, mirror);
        assertTrue(new File(mirror, "a/b/data.txt").isFile());
        assertTrue(new File(mirror, src.getPath() + "/again.txt").isFile());
        assertFalse(new File(mirror, "old/stale.txt").exists());
        sys.deleteDir(mirror);
        assertFalse(mirror.exists());

        // The extracted copy must be exactly as long as the compiled Pair class. That class is
        // read as a plain file, so this assumes classes are on the class path as files.
        File lib = sys.extractFileFromJar(new File(dir, "libs"), "Pair", ".class", "octopus/utils/Pair.class", null);
        assertEquals(new File(getClass().getResource("Pair.class").toURI()).length(), lib.length());
        // An unknown library name gives FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> sys.loadLibrary("noSuchLibrary4", Logger.getLogger("issue4")));
    }

    @Test
    void debugReportsReadProcAndLogMemory() throws Exception {
        // The test is skipped where /proc is not available.
        Assumptions.assumeTrue(new File("/proc/self/stat").exists());
        assertTrue(DebugUtils.getLinuxCpuCount() > 0);
        assertTrue(DebugUtils.LinuxProcess.getExtendedMemoryInfo()[0] > 0);
        // The first report only starts the measurement. The second, taken 300 ms later, must
        // report at least 300 elapsed.
        DebugUtils.getOSProcessReport();
        Utils.sleep(300);
        DebugUtils.ProcessReport report = DebugUtils.getOSProcessReport();
        assertTrue(report.getReport().contains("Processes by CPU usage"), report.getReport());
        assertTrue(report.getElapsed() >= 300 && report.getCPU() >= 0);

        BlockingQueue<LogRecord> records = new ArrayBlockingQueue<>(100);
        Logger log = capture("issue4-debug", records);
        // The gap detector logs to the captured logger. The first record starts with maxGap=0 and
        // the second is the memory line.
        DebugUtils.unreferencedAlloc(2, 100, 5, 1, 0, new DebugUtils.GapDetector(log));
        assertTrue(message(records).startsWith("maxGap=0"));
        String memory = message(records);
        assertTrue(memory.startsWith("Memory: heap used=") && memory.contains("system total="), memory);
    }

    @Test
    void profilerStopwatchesAndTrackers() throws Exception {
        // The 600 ms busy loop keeps this method on the stack long enough for the sampler to
        // record it under its full name.
        Profiler.start();
        long end = System.currentTimeMillis() + 600;
        double x = 0;
        while (System.currentTimeMillis() < end) {
            x += Math.sqrt(x + 1);
        }
        Profiler.stop();
        String dump = Profiler.dumpStats();
        assertFalse(Profiler.isRunning());
        // The check looks for a daemon thread whose stack has a profilerLoop frame, which proves
        // the sampling thread will not keep the JVM alive.
        assertTrue(dump.contains("octopus.utils.PlatformJobsTest.profilerStopwatchesAndTrackers total="), dump);
        // the sampling thread does not hold the JVM open, and a dump right after clearing works
        assertTrue(Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().isDaemon()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("profilerLoop"))));
        Profiler.clearStats();
        // Even after the statistics are cleared, the dump still reports the profiler's own CPU
        // use.
        assertTrue(Profiler.dumpStats().contains("Profiler was eating CPU "));

        BlockingQueue<LogRecord> records = new ArrayBlockingQueue<>(100);
        Logger log = capture("issue4-sw", records);
        SW.startSW("job", log);
        SW.stopSW("job", "done");
        String timer = message(records);
        // The first two parameters are the note "done" and 0 seconds. The remaining ones vary with
        // timing.
        assertTrue(timer.startsWith("timer {0}: {1}s {2}ms {3}us {4}ns[done, 0, "), timer);

        List<String> seen = new ArrayList<>();
        Tracker tracker = new Tracker() {
            public void started() { seen.add("started"); }
            public void finished() { seen.add("finished"); }
            public void setProgress(double progress) { seen.add("p" + progress); }
            public double getProgress() { return 0; }
        };
        // Inside run, the static TrackHelper calls reach the given tracker.
        TrackHelper.run(() -> {
            TrackHelper.started();
            TrackHelper.setProgress(0.5);
            TrackHelper.finished();
        }, tracker);
        // After run, there is no current tracker, so this progress value is dropped and seen gets
        // no "p1.0".
        TrackHelper.setProgress(1);
        assertNull(TrackHelper.getTracker());
        assertEquals(Arrays.asList("started", "p0.5", "finished"), seen);

        AtomicInteger closed = new AtomicInteger();
        // Two incUsage calls need two decUsage calls before close runs, and it runs exactly once.
        RefCnt<Closeable> ref = new RefCnt<>(closed::incrementAndGet);
        ref.incUsage();
        ref.incUsage();
        ref.decUsage();
        assertEquals(0, closed.get());
        ref.decUsage();
        assertEquals(1, closed.get());
    }

    @Test
    void suspensibleAnswersWaitAndCombine() {
        SuspensibleAnswer<String> answer = new SuspensibleAnswer<>();
        List<String> got = new ArrayList<>();
        // The callback is registered now and runs when the answer is set.
        answer.getAnswer(got::add);
        // Asking for the answer directly before it is set throws.
        assertThrows(SuspensibleAnswer.StillNotAnsweredException.class, answer::getAnswer);
        answer.setAnswer("yes");
        assertEquals(Arrays.asList("yes"), got);
        // An answer can be set only once.
        assertThrows(SuspensibleAnswer.AlreadyAnsweredException.class, () -> answer.setAnswer("no"));

        SuspensibleAnswer<Boolean> pending = new SuspensibleAnswer<>();
        // The AND stays open while one input is pending. A false from that input makes the result
        // false.
        SuspensibleAnswer<Boolean> and = SuspensibleMultipleAnswer.createBooleanAndAnswer(
                Arrays.asList(SuspensibleAnswer.TRUE, pending, SuspensibleAnswer.TRUE).iterator());
        assertFalse(and.isAnswered());
        pending.setAnswer(false);
        assertEquals(false, and.getAnswer());

        AtomicInteger pulled = new AtomicInteger();
        // Each source creates its answer only when pulled. The OR stops at the first true, so only
        // false and true are pulled (2), and the third source is never created.
        SuspensibleMultipleAnswer.Answers<Boolean> sources = new SuspensibleMultipleAnswer.Answers<>();
        for (Boolean b : new Boolean[] { false, true, false }) {
            sources.add(() -> {
                pulled.incrementAndGet();
                return new SuspensibleAnswer<>(b);
            });
        }
        assertEquals(true, SuspensibleMultipleAnswer.createBooleanOrAnswer(sources.iterator()).getAnswer());
        assertEquals(2, pulled.get());
        // An AND over no answers is true.
        assertEquals(true, SuspensibleMultipleAnswer.createBooleanAndAnswer(Collections.emptyIterator()).getAnswer());
    }

    @Test
    void freeSpaceEventsFilesAndFilters() throws Exception {
        BlockingQueue<FreeSpaceCheckerEvent> events = new ArrayBlockingQueue<>(10);
        // The listener queues warning events so the test can wait for the first one, up to 10 s.
        FreeSpaceChecker checker = new FreeSpaceChecker(dir.getPath(), 60000, 101, FreeSpaceChecker.THRESHOLD_UNSET,
                FreeSpaceChecker.THRESHOLD_UNSET, new FreeSpaceCheckerAdapter() {
                    @Override
                    public void warningThresholdReached(FreeSpaceCheckerEvent event) {
                        events.add(event);
                    }
                });
        checker.start();
        FreeSpaceCheckerEvent event = events.poll(10, TimeUnit.SECONDS);
        assertEquals(dir.getPath(), event.getPath());
        assertEquals(FreeSpaceCheckerEvent.Type.CURRENT, event.getType());
        // The reported free space lies above 0 and at most 100, and it matches getFreeSpace within
        // 1.0.
        assertTrue(event.getFreeSpace() > 0 && event.getFreeSpace() <= 100);
        assertEquals(checker.getFreeSpace(), event.getFreeSpace(), 1.0);

        FileInfo info = new FileInfo(7L, null, null, "text/plain", "/x/y/z.txt", true, false, 5, 10);
        // The name is the last path segment. Backslash paths are split the same way.
        assertEquals("z.txt", info.getName());
        assertEquals("y.doc", FileInfo.createEmptyFromPath("C:\\x\\y.doc").getName());
        assertEquals(info, FileInfo.createEmptyFromId(7L));
        // The full info equals an empty one with the same id, and also one with the same path.
        // Being found in a HashSet shows that the hash codes agree as well.
        assertTrue(new HashSet<>(Arrays.asList(info)).contains(FileInfo.createEmptyFromPath("/x/y/z.txt")));
        assertEquals(FileInfo.createEmptyFromPath("/a"), FileInfo.createEmptyFromPath("/a"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization keeps the path and the current size 5.
        new ObjectOutputStream(bytes).writeObject(info);
        FileInfo back = (FileInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("/x/y/z.txt", back.getPath());
        assertEquals(5, back.getCurrentSize());

        FileChooserFilter filter = new FileChooserFilter("Images", "PNG");
        // The description lower-cases the extension.
        assertEquals("Images (*.png)", filter.getDescription());
        // The extension matches regardless of case, and directories are always accepted.
        assertTrue(filter.accept(new File(dir, "A.Png")));
        assertTrue(filter.accept(dir));
        // A file named just "png" has no extension, so it is rejected, as is any other extension.
        assertFalse(filter.accept(new File(dir, "png")));
        assertFalse(filter.accept(new File(dir, "a.jpg")));
    }
}
