package octopus.utils.logger2;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import octopus.utils.thread.DaemonThreadFactory;

/**
 * Buffers records at or above a level (ERROR by default) in a lock-free queue and forwards them to
 * a target appender on push. Push is called by flush and close, and by a fixed-delay task when a
 * positive delay is given. While no target is set, records stay queued. The formatter is never
 * used here, because the target formats.
 */
public class DelayedAppender implements LogAppender {

	private final ConcurrentLinkedQueue<LogRecord> logQueue=new ConcurrentLinkedQueue<LogRecord>();

	/**
	 * Each instance takes the next number for its thread name, so threads are named like
	 * "DelayedAppender-0" and then "DelayedAppender-1".
	 */
	private static int cnt=0;
	private LogAppender targetAppender;

	// Records below this level are dropped; it can be changed by setLevel.
	private Level level=LogLevel.ERROR;

	/**
	 * A rejected task is logged with the executor's active thread count rather than throwing.
	 */
	private RejectedExecutionHandler rejectHandler=new RejectedExecutionHandler() {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			Logger.getLogger(LogTopic.Logging.OCTOPUS).error("Rejected executor, {0}",executor.getActiveCount());
		}
	};

	/**
	 * Five core threads are kept, but a fixed-delay task never overlaps itself, so one scheduled
	 * push runs at a time.
	 */
	private final ScheduledThreadPoolExecutor pushCheckPool=new ScheduledThreadPoolExecutor(5,new DaemonThreadFactory(getClass().getSimpleName()+"-"+cnt++),rejectHandler);

	private Runnable pushCheck=new Runnable() {

		@Override
		public void run() {
			// An empty queue skips push, so the target is not flushed on idle ticks.
			if (!logQueue.isEmpty()) {
				push();
			}
		}
	};

	/**
	 * Create a new instance, pushing queued records periodically every delay
	 * if delay is positive.
	 */
	public DelayedAppender(long delay, TimeUnit timeUnit) {
		if (delay>0) {
			// For example, delay 5 SECONDS runs the first check after 5 s and each later one 5 s
			// after the previous finishes. A delay of zero or less schedules nothing, so records
			// move only on flush or close.
			pushCheckPool.scheduleWithFixedDelay(pushCheck,delay,delay,timeUnit);
		}
	}

	private boolean isLoggable(LogRecord record) {
		// With the default ERROR level (950), SEVERE (1000) passes, while STDERR (925) and WARNING
		// (900) are dropped.
		return record.getLevel().intValue()>=level.intValue();
	}

	@Override
	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			// The level is checked here, so a later setLevel does not affect records already
			// queued.
			logQueue.offer(record);
		}
	}

	public LogAppender getTargetAppender() {
		return targetAppender;
	}

	public void setTargetAppender(LogAppender appender) {
		this.targetAppender=appender;
	}

	@Override
	public void flush() {
		push();
	}

	@Override
	public void close() throws SecurityException {
		push();
		if (targetAppender!=null) {
			try {
				targetAppender.close();
			}
			catch (IOException e) {
			}
		}
	}

	public void push() {
		if (targetAppender!=null) {
			LogRecord record;
			// Polling until empty also drains records added during the loop. Each record is taken
			// by exactly one caller, even when a flush and a scheduled push overlap.
			while ((record=logQueue.poll())!=null) {
				targetAppender.publish(record);
			}
			// The target is flushed even when nothing was queued.
			targetAppender.flush();
		}
	}

	@Override
	public void setFormatter(LogFormatter formatter) {
		// We use the targetAppender formatter
	}

	@Override
	public String getCurrentLogFilename() {
		// With no target set this is null.
		return targetAppender==null?null:targetAppender.getCurrentLogFilename();
	}

	public void setLevel(Level level) {
		this.level=level;
	}
}
