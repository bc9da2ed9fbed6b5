/*
 * Base for appenders that only queue records on publish, in a thread-safe queue, and write them
 * later. This class removes none of them itself. Its formatter defaults to OctopusLogFormatter,
 * and it reports no current file.
 */
package octopus.utils.logger2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;

public abstract class AbstractDelayedTargetAppender implements LogAppender {
	
	protected ConcurrentLinkedQueue<LogRecord> records=new ConcurrentLinkedQueue<LogRecord>();
	
	protected LogFormatter formatter=new OctopusLogFormatter();

	@Override
	public void publish(LogRecord record) {
		records.offer(record);
	}

	@Override
	public void setFormatter(LogFormatter formatter) {
		this.formatter=formatter;
	}

	@Override
	public String getCurrentLogFilename() {
		return null;
	}

}
