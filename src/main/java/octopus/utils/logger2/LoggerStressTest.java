/*
 * Stress-tests the logger2 package for one minute and prints the mean time of an info call at the
 * end. main configures the LogManager singleton before any thread logs, then starts five LogThread
 * workers. It sends three debug calls that put the same mosId pair either in the logger defaults
 * or in the message parameters. It also starts two threads whose toString, evaluated as a log
 * argument, takes two shared locks in opposite orders. A timer stops the workers and ends the
 * process.
 */
package octopus.utils.logger2;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import octopus.utils.DynProps;
import octopus.utils.PasswordGenerator;
import octopus.utils.Props;

public class LoggerStressTest {

	private static Timer shutdownTimer;

	/**
	 * Each pass logs once to each of eleven topics through log(). It may then print a stack trace,
	 * flood System.out or log a caught exception, and it always sleeps. The timer thread reads the
	 * two counters.
	 */
	public static class LogThread extends Thread {
		private Logger serverLogger = Logger.getLogger(LogTopic.Server.SERVER);
		private boolean run = true;
		private long logCallDuration = 0;
		private long logCallCount = 0;

		@Override
		public void run() {
			while (run) {

				// Agent topics get a random source id from "0" to "4" as logger default
				// parameters; the topics below pass null and use the plain logger.
				logCallDuration += log(LogTopic.Agent.INJECT, new Object[] { "source", sources.get(random.nextInt(sources.size())) },
						createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Agent.WIRES, new Object[] { "source", sources.get(random.nextInt(sources.size())) },
						createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Agent.RSS, new Object[] { "source", sources.get(random.nextInt(sources.size())) },
						createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Agent.SMS, new Object[] { "source", sources.get(random.nextInt(sources.size())) },
						createRandomProps());

				logCallCount += 4;
				logCallDuration += log(LogTopic.Server.AS, null, createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Server.EQL, null, createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Server.SERVER, null, createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Server.MSGS, null, createRandomProps());
				logCallCount += 4;

				logCallDuration += log(LogTopic.Desktop.Gui.MEDIA, null, createRandomProps());
				logCallCount += 4;
				logCallDuration += log(LogTopic.Desktop.DESKTOP, null, createRandomProps());
				logCallCount += 4;

				logCallDuration += log(LogTopic.Messaging.ENGINE, null, createRandomProps());
				logCallCount += 4;

				// nextInt(100) > 80 holds for 81..99, so about 19% of passes print a trace through
				// System.err.
				if (random.nextInt(100) > 80) {
					new NullPointerException().printStackTrace();
				}

				// Same 19% odds: 50 copies of the lengthened crap string go to System.out, whose
				// redirection main turned on.
				if (random.nextInt(100) > 80) {
					for (int i = 0; i < 50; i++) {
						System.out.println(crap);
					}
				}

				// True for 0..19, 20% of passes. A Class object is never a Logger instance, so the
				// cast always throws ClassCastException and an error with a throwable is logged.
				if (random.nextInt(100) < 20) {
					try {
						Logger logger = Logger.class.cast(LogTopic.class);
					} catch (Exception ex) {
						serverLogger.log(LogLevel.ERROR, "Failed to cast", ex);
					}
				}

				try {
					// Sleeps 1000 ms on a draw of 96..99 (4%), otherwise 50 ms.
					Thread.sleep(random.nextInt(100) > 95 ? 1000 : 50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void shutdown() {
			run = false;
		}

		/**
		 * Mean nanoseconds per counted call; if nothing has been counted, both operands are 0.0
		 * and the result is NaN.
		 */
		public double getLogCallAvgDuration() {
			return (double) logCallDuration / (double) logCallCount;
		}

	}

	static String crap = "sdjkJKjasdkkljLJLjlJDASlkasdjlkJSDALJASLKJASLKDajlASKJdlkasjlasjsdlkjsdlasjkdljsLKDJA";

	static final StringBuilder multiCrap = new StringBuilder();

	final static Random random = new Random(
			System.currentTimeMillis());

	final static List<String> sources = new ArrayList<String>();

	public static void main(String[] args) {
		for (int i = 0; i < 5; i++) {
			sources.add(Long.toString(i));
		}
		for (int i = 0; i < 5; i++) {
			multiCrap.append(crap);
		}
		crap = multiCrap.toString();

		try {
			// Captured before the LogManager reconfigures output, so the timer can print the
			// result to the stream that existed at start.
			final PrintStream originalSystemOut = System.out;
			final LogManager logManager = LogManager.getInstance();
			logManager.setLogToConsole(false);
			logManager.setRedirectSystemOut(true);
			logManager.setDefaultLevel(LogLevel.DEBUG);
			logManager.setBaseDir("stresslog");
			// configure() runs after every setting and before any worker starts, so all threads
			// log into the finished setup under base dir stresslog.
			logManager.configure();

			final List<LogThread> threads = new ArrayList<LogThread>();
			for (int i = 0; i < 5; i++) {
				LogThread thread = new LogThread();
				threads.add(thread);
				thread.start();
			}

			Logger logger = Logger.getLogger(LogTopic.Agent.MOS.AGENT);
			logger.debug("Received event1: {0}", "MESSAGE", "type", "TYPE", "action", "ACTION", "objectId", "OBJECTID");

			logger = Logger.getLogger(LogTopic.Agent.MOS.AGENT, "mosId", "MOSID");
			logger.debug("Received event2: {0}", "MESSAGE", "type", "TYPE", "action", "ACTION", "objectId", "OBJECTID");

			logger = Logger.getLogger(LogTopic.Agent.MOS.AGENT);
			logger.debug("Received event3: {0}", "MESSAGE", "mosId", "MOSID", "type", "TYPE", "action", "ACTION", "objectId", "OBJECTID");

			final Object lockA = new Object();
			final Object lockB = new Object();

			 // Runs forever. This thread takes lockA then lockB and the second takes lockB then
			 // lockA, so their toString calls can block each other while each builds a log call.
			 new Thread(new Runnable() {
			 	public void run() {
					Logger log = Logger.getLogger(LogTopic.Test.UNKNOWN, "thread", "first");
					while (true) {
						log.info("Logging from first", "threadInfo", toString());
						try {
							log.info("Before sleep");
							Thread.sleep(1000);
							log.info("After sleep");
						} catch (Exception e) {

						}
					}
				}

				@Override
				public String toString() {  //force toString to wait - it is necessary to reproduce synchronized logger deadlock
					try {
						synchronized (lockA) {
							Thread.sleep(1000);
							synchronized (lockB) {
								Thread.sleep(1000);
							}
						}
					} catch (InterruptedException e) {
						return super.toString();
					} catch (Throwable e) {
						return super.toString();
					}

					return super.toString();
				}
			 }).start();

			 // run is synchronized on this anonymous Runnable, which nothing else locks; toString
			 // takes the two locks in the reverse order of the first thread.
			 new Thread(new Runnable() {
				 public synchronized void run() {
					 Logger log = Logger.getLogger(LogTopic.Test.UNKNOWN, "thread",  "second");
					 while (true) {
						 log.info("Logging from second", "threadInfo", toString());
						 try {
							 log.info("Before sleep");
							 Thread.sleep(1000);
							 log.info("After sleep");
						 } catch (Exception e) {

						 }
					 }
				 }

				 @Override
				 public String toString() {  //force toString to wait - it is necessary to reproduce synchronized logger deadlock
					 try {
						 synchronized (lockB) {
							 Thread.sleep(1000);
							 synchronized (lockA) {
								 Thread.sleep(1000);
							 }
						 }
					 } catch (InterruptedException e) {
						 return super.toString();
					 } catch (Throwable e) {
						 return super.toString();
					 }

					 return super.toString();
				 }
			 }).start();

			shutdownTimer = new Timer();
			// Fires after 60 seconds, stops the worker threads and prints their mean call time.
			shutdownTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Averages the per-thread averages, e.g. 2000, 2400, 1800, 2200 and 1600 ns
					// sum to 10000 and give 2000 ns.
					double durations = 0;
					for (LogThread thread : threads) {
						thread.shutdown();
						durations += thread.getLogCallAvgDuration();
					}
					logManager.shutdown();
					originalSystemOut.println("Average log call duration: " + (durations / (double) threads.size()));
					// Needed because the two lock threads loop forever and the Timer thread is not
					// a daemon, so either would keep the JVM alive.
					System.exit(0);
				}
			}, 60 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a DynProps with 0 to 4 entries (nextInt(5)); keys come from
	 * PasswordGenerator.generate(8) and values from generate with 0 to 49.
	 */
	public static Props createRandomProps() {
		Props props = new DynProps();
		int amount = random.nextInt(5);
		for (int i = 0; i < amount; i++) {
			props.set(PasswordGenerator.generate(8), PasswordGenerator.generate(random.nextInt(50)));
		}

		return props;
	}

	/**
	 * Logs one info message and returns its cost in nanoseconds. Two coin flips choose plain text,
	 * text with a NullPointerException, text with params, or both. Only the logger lookup is
	 * outside the timed span: string concatenation and exception creation are timed.
	 */
	public static long log(Enum topic, Object[] defaultParams, Props params) {
		long duration = 0;
		long start = 0;
		Logger log = null;

		if (defaultParams != null) {
			log = Logger.getLogger(topic, defaultParams);
		} else {
			log = Logger.getLogger(topic);
		}
		switch (random.nextInt(2)) {
			case 0:
				switch (random.nextInt(2)) {
					case 0:
						start = System.nanoTime();
						log.info("simple message " + crap);
						duration = System.nanoTime() - start;
						break;
					case 1:
						start = System.nanoTime();
						log.info("throwable with message " + crap, new NullPointerException());
						duration = System.nanoTime() - start;
						break;
				}
				break;
			case 1:
				switch (random.nextInt(2)) {
					case 0:
						start = System.nanoTime();
						log.info("simple message w/ params " + crap, params);
						duration = System.nanoTime() - start;
						break;
					case 1:
						start = System.nanoTime();
						log.info("throwable with message w/ params " + crap, new NullPointerException(), new Object[] { params });
						duration = System.nanoTime() - start;
						break;
				}
				break;
		}
		return duration;
	}
}
