package octopus.utils.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import octopus.utils.logger2.LoggerJobsTest.Capture;
import octopus.utils.logger2.housekeeping.LogHousekeeper;

/**
 * Rules the logging jobs rest on, through the appenders, formatter and housekeeper directly.
 */
public class LoggerRulesTest {

	private static LogRecord rec(Level level, String msg, long millis, Throwable th, Object... params) {
		LogRecord r = new LogRecord(level, msg);
		r.setLoggerName("LogTopic.Test.TEST");
		r.setMillis(millis);
		r.setThrown(th);
		r.setParameters(params);
		return r;
	}

	private static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void rollOverStartsNewFileAtDailyAndHourlyBoundaries(@TempDir Path dir) throws Exception {
		int[] units = { Calendar.DATE, Calendar.HOUR };
		ChronoUnit[] chrono = { ChronoUnit.DAYS, ChronoUnit.HOURS };
		String[] dirFormats = { "yyyy-MM-dd", "yyyy-MM-dd_HHmm" };
		for (int i = 0; i < units.length; i++) {
			DateTimeRollingFileAppender a = new DateTimeRollingFileAppender(dir + "/%d/roll" + i + ".log");
			a.setFormatter(new OctopusLogFormatter());
			a.setRollOver(1, units[i]);
			long now = System.currentTimeMillis();
			long next = Instant.ofEpochMilli(now).truncatedTo(chrono[i]).plus(1, chrono[i]).toEpochMilli();
			SimpleDateFormat f = new SimpleDateFormat(dirFormats[i]);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));

			a.publish(rec(Level.INFO, "first", now, null));
			assertEquals(next, a.getNextRollover(), "boundary for unit " + units[i]);
			String first = a.getCurrentLogFilename();
			assertEquals(new File(dir + "/" + f.format(now) + "/roll" + i + ".log").getPath(), new File(first).getPath());
			assertFalse(a.rollLogfile(rec(Level.INFO, "same", next - 1, null)), "no roll before the boundary");
			a.publish(rec(Level.INFO, "second", now + 1, null));
			a.publish(rec(Level.INFO, "third", next, null));
			String third = a.getCurrentLogFilename();
			a.close();

			assertNotEquals(first, third);
			assertEquals(new File(dir + "/" + f.format(next) + "/roll" + i + ".log").getPath(), new File(third).getPath());
			String firstText = read(new File(first));
			assertTrue(firstText.contains("first") && firstText.contains("second") && !firstText.contains("third"));
			assertTrue(read(new File(third)).contains("third"));
		}
	}

	@Test
	void secondRollOverWaitsForTheNextSecondAndAPlainNameHasNoFolder() {
		RollingFileUtil r = new RollingFileUtil();
		r.setFilename("plain.log");
		r.setRollOver(1, Calendar.SECOND);
		long now = System.currentTimeMillis();
		assertTrue(r.rollLogfile(rec(Level.INFO, "first", now, null)));
		assertEquals("plain.log", r.getCurrentLogFilename());
		assertFalse(r.rollLogfile(rec(Level.INFO, "same second", now, null)), "no roll before the next second");
	}

	@Test
	void aFileThatCannotBeOpenedFailsWithItsCause(@TempDir Path dir) throws Exception {
		File notAFolder = new File(dir.toFile(), "file");
		Files.writeString(notAFolder.toPath(), "x");
		DateTimeRollingFileAppender a = new DateTimeRollingFileAppender(notAFolder + "/%d/app.log");
		a.setFormatter(new OctopusLogFormatter());
		a.setRollOver(1, Calendar.DATE);
		UncheckedIOException e = assertThrows(UncheckedIOException.class, () -> a.publish(rec(Level.INFO, "lost", System.currentTimeMillis(), null)));
		assertTrue(e.getCause() instanceof FileNotFoundException, e.toString());
	}

	@Test
	void parameterValuesChooseTheFileName(@TempDir Path dir) throws Exception {
		ParameterLogAppender a = new ParameterLogAppender(dir + "/%d/feed", "source", new SimpleDateFormat("yyyy-MM-dd"));
		a.setRollOver(1, Calendar.DATE);
		a.setFormatter(new OctopusLogFormatter());
		a.initNoParamsLog();
		long now = System.currentTimeMillis();
		a.publish(rec(Level.INFO, "to-A", now, null, "source", "A"));
		a.publish(rec(Level.INFO, "to-5", now, null, "x", "1", "source", 5));
		a.publish(rec(Level.INFO, "to-null", now, null, "source", null));
		a.publish(rec(Level.INFO, "no-value", now, null, "other", "source"));
		a.publish(rec(Level.INFO, "no-params", now, null));
		a.close();
		assertTrue(read(LoggerJobsTest.today(dir, "feed_A.log")).contains("to-A"));
		assertTrue(read(LoggerJobsTest.today(dir, "feed_5.log")).contains("to-5"));
		assertTrue(read(LoggerJobsTest.today(dir, "feed_(null).log")).contains("to-null"));
		String plain = read(LoggerJobsTest.today(dir, "feed.log"));
		assertTrue(plain.contains("no-value") && plain.contains("no-params"));
	}

	@Test
	void exceptionDelimiterIsWrittenOnceForThrowables() {
		OctopusLogFormatter f = new OctopusLogFormatter();
		long now = System.currentTimeMillis();
		String plain = f.format(rec(Level.INFO, "msg", now, null));
		assertTrue(plain.endsWith(" msg\u001E\r\n") && plain.indexOf('\u0007') < 0, plain);
		String thrown = f.format(rec(Level.INFO, "msg", now, new RuntimeException("boom")));
		assertTrue(thrown.contains(" msg\u0007 {EXCEPTION}\u0005\r\njava.lang.RuntimeException: boom"), thrown);
		String withParams = f.format(rec(Level.INFO, "msg {0}", now, new RuntimeException("boom"), "v", "k", "w"));
		assertTrue(withParams.contains(" msg v\u0007 {k=w}  {EXCEPTION}\u0005"), withParams);
		assertEquals(withParams.indexOf('\u0007'), withParams.lastIndexOf('\u0007'), withParams);
	}

	@Test
	void delayedAppenderPushesAtItsIntervalAndLevel() throws Exception {
		DelayedAppender d = new DelayedAppender(100, TimeUnit.MILLISECONDS);
		Capture target = new Capture();
		d.setTargetAppender(target);
		long now = System.currentTimeMillis();
		d.publish(rec(LogLevel.INFO, "below", now, null));
		d.publish(rec(LogLevel.ERROR, "queued", now, null));
		for (int i = 0; i < 50 && !target.has("queued"); i++) {
			Thread.sleep(50);
		}
		assertTrue(target.has("queued") && !target.has("below"));
	}

	private static File file(Path dir, String name, long modified) throws Exception {
		File f = new File(dir.toFile(), name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), name);
		assertTrue(f.setLastModified(modified));
		return f;
	}

	@Test
	void housekeeperPurgesArchivesAndRemovesEmptiedFolders(@TempDir Path dir) throws Exception {
		// the limits count back from today 00:05 UTC, and files at the limit are past it
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 5);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long day = TimeUnit.DAYS.toMillis(1);
		long purgeAt = cal.getTimeInMillis() - 14 * day;
		long archiveAt = cal.getTimeInMillis() - 3 * day;
		long now = System.currentTimeMillis();

		File old = file(dir, "2000-01-01/old.log", purgeAt - day);
		File oldZip = file(dir, "2000-01-01/old.log.zip", purgeAt - day);
		File purgeEdge = file(dir, "2000-01-10/edge.log", purgeAt);
		File keptFromPurge = file(dir, "2000-01-10/kept.log", purgeAt + 60000);
		File archiveEdge = file(dir, "today/edge.log", archiveAt);
		File recent = file(dir, "today/recent.log", archiveAt + 60000);
		File fresh = file(dir, "today/fresh.log", now);
		File keptDir = file(dir, "2000-02-01/gone.log", purgeAt).getParentFile();

		Capture log = new Capture();
		Logger.getLogger(LogTopic.Logging.OCTOPUS).addApender(log);
		try {
			LogHousekeeper hk = new LogHousekeeper();
			hk.setBaseDir(dir.toString());
			hk.setPurgeLimit(14);
			hk.setPurgeUnit(Calendar.DATE);
			hk.setArchiveLimit(3);
			hk.setArchiveUnit(Calendar.DATE);
			hk.setDeleteEmptyDirs(false);
			hk.run();
			assertTrue(keptDir.isDirectory() && keptDir.list().length == 0, "the flag keeps emptied folders");
			hk.setDeleteEmptyDirs(true);
			hk.run();

			assertFalse(old.exists() || oldZip.exists() || purgeEdge.exists() || keptDir.exists());
			assertFalse(old.getParentFile().exists(), "emptied folder removed");
			assertFalse(keptFromPurge.exists());
			assertTrue(new File(keptFromPurge + ".zip").isFile());
			assertFalse(archiveEdge.exists());
			assertTrue(new File(archiveEdge + ".zip").isFile());
			assertTrue(recent.isFile() && fresh.isFile() && !new File(recent + ".zip").exists());

			for (int i = 0; i < 50 && log.records.stream().filter(r -> r.getMessage().startsWith("Finished archiving")).count() < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(log.has("Finished archiving \"{0}\""));
			assertFalse(log.records.stream().anyMatch(r -> r.getLevel().intValue() >= LogLevel.ERROR.intValue()), "no error for folders with newer files");
		} finally {
			Logger.getLogger(LogTopic.Logging.OCTOPUS).getAppenders().remove(log);
		}
	}
}
