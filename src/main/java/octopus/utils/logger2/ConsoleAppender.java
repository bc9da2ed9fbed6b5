/*
 * Prints each formatted record as its own line on standard output as soon as it is published.
 * Nothing is buffered, so flush and close have nothing to do.
 */
package octopus.utils.logger2;

import java.io.IOException;
import java.util.logging.LogRecord;

/**
 * Knockoff (dirt cheap) {@link java.util.logging.ConsoleHandler} as a {@link LogAppender}
 *
 *
 */
public class ConsoleAppender implements LogAppender {

	private LogFormatter formatter=new ConsoleLogFormatter();

	@Override
	public void publish(LogRecord record) {
		System.out.println(formatter.format(record));
	}

	@Override
	public void setFormatter(LogFormatter formatter) {
		this.formatter=formatter;
	}

	@Override
	public String getCurrentLogFilename() {
		return null;
	}

	@Override
	public void flush() {
		// noop
	}

	@Override
	public void close() throws IOException {
		// noop
	}

}
