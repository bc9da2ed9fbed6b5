package octopus.utils.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import octopus.utils.logger2.jre.JreLogConfig;

/**
 * Jobs of the logging library through a LogManager configured once for this class (it is a
 * singleton) with its base dir in a temporary folder.
 */
public class LoggerJobsTest {

	@TempDir
	static Path base;
	private static PrintStream out;
	private static PrintStream err;

	@BeforeAll
	static void configure() throws Exception {
		out = System.out;
		err = System.err;
		LogManager lm = LogManager.getInstance();
		lm.setBaseDir(base.toString());
		lm.setArchive("3d");
		lm.setPurge("2w");
		lm.setDefaultLevel("DEBUG");
		lm.setCustomLevel("Test.RIGHTS", "WARNING");
		lm.setCustomLevel("Server.HTTP", "ERROR");
		lm.setRedirectSystemOut(true);
		lm.addServerAppender(LogLevel.ERROR);
		lm.addSmtpAppender(LogLevel.FATAL);
		lm.configure();
	}

	@AfterAll
	static void restore() throws Exception {
		System.setOut(out);
		System.setErr(err);
		Thread.sleep(500); // let the writer drain before the folder goes
	}

	/** Appender that keeps what it is given. */
	static class Capture implements LogAppender {
		final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();

		public void publish(LogRecord r) {
			records.add(r);
		}

		public void setFormatter(LogFormatter f) {
		}

		public String getCurrentLogFilename() {
			return null;
		}

		public void flush() {
		}

		public void close() {
		}

		boolean has(String msg) {
			return records.stream().anyMatch(r -> msg.equals(r.getMessage()));
		}
	}

	static File today(Path dir, String name) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new File(dir.toFile(), f.format(System.currentTimeMillis()) + File.separator + name);
	}

	/** Waits for the writer thread to put the text into the file; returns the file's text. */
	static String await(File f, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (f.isFile()) {
				String s = Files.readString(f.toPath());
				if (s.contains(text)) {
					return s;
				}
			}
			Thread.sleep(100);
		}
		fail("\"" + text + "\" never reached " + f);
		return null;
	}

	@Test
	void topicLoggingWritesDatedFilesAndCapturesConsole() throws Exception {
		Logger log = Logger.getLogger(LogTopic.Test.TEST);
		log.trace("t-line");
		log.debug("d-line {0}", "p");
		log.info("i-line");
		log.warning("w-line");
		log.error("e-line", new IllegalStateException("bad state"));
		log.fatal("f-line");
		System.out.println("out-line");
		System.err.println("err-line");

		String text = await(today(base, "testing.log"), "f-line");
		String head = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +\\d+ LogTopic\\.Test\\.TEST +";
		assertTrue(Pattern.compile(head + "DEBUG +d-line p\u001E\r\n").matcher(text).find(), text);
		assertTrue(Pattern.compile(head + "INFO +i-line\u001E\r\n").matcher(text).find(), text);
		assertTrue(Pattern.compile(head + "WARNING w-line\u001E").matcher(text).find(), text);
		assertTrue(text.contains("e-line\u0007 {EXCEPTION}\u0005\r\njava.lang.IllegalStateException: bad state"), text);
		assertTrue(Pattern.compile(head + "FATAL +f-line\u001E").matcher(text).find(), text);
		assertFalse(text.contains("t-line"), "trace is below the DEBUG default");

		assertTrue(Pattern.compile("\\d\\d:\\d\\d\\.\\d{3} out-line").matcher(await(today(base, "systemOut.log"), "out-line")).find());
		await(today(base, "systemErr.log"), "err-line");
	}

	@Test
	void customLevelsFilterTopicsAndNestedEnums() throws Exception {
		Logger rights = Logger.getLogger(LogTopic.Test.RIGHTS);
		rights.info("r-info");
		rights.warning("r-warn");
		Logger http = Logger.getLogger(LogTopic.Server.HTTP.API);
		http.warning("h-warn");
		http.error("h-error");
		assertFalse(await(today(base, "rightTest.log"), "r-warn").contains("r-info"));
		assertFalse(await(today(base, "http.log"), "h-error").contains("h-warn"));
	}

	@Test
	void parametrizedLoggersWriteToParameterFiles() throws Exception {
		Logger.getLogger(LogTopic.Agent.INJECT, "source", "feedA").info("from feedA");
		Logger.getLogger(LogTopic.Agent.INJECT).info("per call", "source", "feedB");
		Logger.getLogger(LogTopic.Agent.INJECT).info("no source");
		await(today(base, "inject_feedA.log"), "from feedA");
		assertTrue(await(today(base, "inject_feedB.log"), "per call").contains("{source=feedB}"));
		await(today(base, "inject.log"), "no source");
	}

	@Test
	void unusedParametrizedLoggersAreDropped() throws Exception {
		LogManager lm = LogManager.getInstance();
		Logger temp = Logger.getLogger(LogTopic.Agent.MAIL, "source", "temporary");
		temp.info("once");
		int before = parametrized(lm.getStatus());
		temp = null;
		for (int i = 0; i < 100 && parametrized(lm.getStatus()) >= before; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(50);
		}
		assertTrue(parametrized(lm.getStatus()) < before, lm.getStatus());
	}

	private static int parametrized(String status) {
		Matcher m = Pattern.compile("Parametrized: (\\d+)").matcher(status);
		assertTrue(m.find(), status);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void fullQueueHoldsALoggingThreadOnceAndTheWriterLetsTheProcessEnd() throws Exception {
		LogManager lm = LogManager.getInstance();
		CountDownLatch inPublish = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Logger log = lm.getLogger("queue.jobs");
		log.addApender(new Capture() {
			public void publish(LogRecord r) {
				inPublish.countDown();
				try {
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		log.info("first");
		assertTrue(inPublish.await(10, TimeUnit.SECONDS));
		// The writer is held, so the queue reaches its maximum and stays there.
		Thread caller = new Thread(() -> {
			for (int i = 0; i < lm.getMaxQueueSize(); i++) {
				log.info("fill");
			}
			log.info("over the limit");
		});
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);
		boolean returned = !caller.isAlive();
		release.countDown();
		assertTrue(returned, "the caller waits once, not while the queue stays full");
		File logging = today(base, "logging.log");
		String warning = "too many records in the logging queue (" + lm.getMaxQueueSize() + ")";
		for (int i = 0; i < 50 && !(logging.isFile() && Files.readString(logging.toPath()).contains(warning)); i++) {
			log.info("next round"); // the writer moves internal records over when it takes a new one
			Thread.sleep(200);
		}
		await(logging, warning);

		Thread writer = Thread.getAllStackTraces().keySet().stream().filter(t -> LogManager.WRITER_THREAD_NAME.equals(t.getName())).findFirst().get();
		assertTrue(writer.isDaemon(), "the writer does not keep the process alive");
	}

	@Test
	void serverAndSmtpAppendersHandQueuedRecordsToTheirTargets() throws Exception {
		LogManager lm = LogManager.getInstance();
		Capture server = new Capture();
		Capture smtp = new Capture();
		lm.getServerLogAppender().setTargetAppender(server);
		lm.getSmtpLogAppender().setTargetAppender(smtp);
		Logger log = Logger.getLogger(LogTopic.Server.API);
		log.warning("dl-warn");
		log.error("dl-error");
		log.fatal("dl-fatal");
		await(today(base, "api.log"), "dl-fatal");
		lm.getServerLogAppender().flush();
		lm.getSmtpLogAppender().flush();
		assertTrue(server.has("dl-error") && server.has("dl-fatal") && !server.has("dl-warn"));
		assertTrue(smtp.has("dl-fatal") && !smtp.has("dl-error"));
	}

	@Test
	void julLoggersWriteToTheSameDatedFiles() throws Exception {
		JreLogConfig jre = JreLogConfig.getInstance();
		jre.configure(LogManager.getInstance());
		java.util.logging.Logger jul = jre.addLog("jul.jobs", "julJobs", Level.INFO);
		jul.log(Level.SEVERE, "jul-severe", new RuntimeException("jul-ex"));
		jul.fine("jul-fine");
		jul.log(Level.INFO, "jul-info {0}", "x");
		// No flush: the handler writes each record through, also one shorter than its buffer.
		String text = Files.readString(today(base, "julJobs.log").toPath());
		assertTrue(Pattern.compile("\\d\\d:\\d\\d\\.\\d{3} +\\d+ jul\\.jobs +INFO +jul-info x\u001E\r\n").matcher(text).find(), text);
		assertTrue(text.contains("SEVERE  jul-severe\u0007 {EXCEPTION}\u0005\r\njava.lang.RuntimeException: jul-ex"), text);
		assertFalse(text.contains("jul-fine"));

		// Flat files go into the base dir, also when it has no trailing separator.
		LogManager lm = LogManager.getInstance();
		File flat = new File(base.toFile(), "flat");
		lm.setDirectoryBased(false);
		lm.setBaseDir(flat.getPath());
		try {
			jre.configure(lm);
			jre.addLog("jul.flat", "julFlat", Level.INFO).info("jul-flat");
			lm.addLog("flat.jobs", "flatJobs", null).info("lm-flat");
		} finally {
			lm.setDirectoryBased(true);
			lm.setBaseDir(base.toString());
		}
		assertTrue(Files.readString(new File(flat, "julFlat%f.log").toPath()).contains("jul-flat"));
		await(new File(flat, "flatJobs%f.log"), "lm-flat");
	}

	@Test
	void consoleAppenderPrintsSourceAndSystemOutFormat() throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Logger log = LogManager.getInstance().getLogger("console.jobs");
			log.addApender(new ConsoleAppender());
			ConsoleAppender plain = new ConsoleAppender();
			plain.setFormatter(new SystemOutFormatter());
			log.addApender(plain);
			log.info("console {0}", "line");
			for (int i = 0; i < 50 && !(buf.toString("UTF-8").contains("console {0}") && buf.toString("UTF-8").contains("console line")); i++) {
				Thread.sleep(100);
			}
			log.publish(log.createRecord(LogLevel.INFO, "direct", null)); // the caller is on this stack
		} finally {
			System.setOut(saved);
		}
		String text = buf.toString("UTF-8");
		assertTrue(text.contains("[" + getClass().getName() + ".consoleAppenderPrintsSourceAndSystemOutFormat] direct"), text);
		Matcher m = Pattern.compile("\\d{3} \\d+ console\\.jobs \\[([^\\]]+)\\] console line").matcher(text);
		assertTrue(m.find(), text);
		assertFalse(m.group(1).equals("null.null"), text);
		assertTrue(Pattern.compile("\\d\\d:\\d\\d\\.\\d{3} console \\{0\\}\r\n").matcher(text).find(), text);
	}

	@Test
	void objectsAndLoggablesBecomeXml() throws Exception {
		Loggable item = (tag, stack) -> {
			Element e = DocumentHelper.createElement(tag);
			e.addAttribute("id", "7");
			return e;
		};
		assertEquals("<list><list-0>1</list-0><list-1>a</list-1><list-2>(null)</list-2><list-3>true</list-3><list-4 id=\"7\"/></list>",
				ObjectToXMLConvertor.convert(Arrays.asList(1, "a", null, true, item), "list"));
		Logger.getLogger(LogTopic.General.MEMORY).info("xml {0}", item);
		await(today(base, "memory.log"), "xml <params id=\"7\"/>");
	}

	@Test
	void stressThreadLogsAndMeasuresItsCalls() throws Exception {
		if (LoggerStressTest.sources.isEmpty()) {
			LoggerStressTest.sources.add("0");
		}
		LoggerStressTest.LogThread thread = new LoggerStressTest.LogThread();
		thread.start();
		Thread.sleep(300);
		thread.shutdown();
		thread.join(5000);
		double avg = thread.getLogCallAvgDuration();
		assertTrue(avg > 0 && !Double.isInfinite(avg), "average " + avg);
		await(today(base, "inject_" + LoggerStressTest.sources.get(0) + ".log"), "message");
	}
}
