/*
 * Turns a log record into the text an appender writes.
 */
package octopus.utils.logger2;

import java.util.logging.LogRecord;

public interface LogFormatter {
	
	public String format(LogRecord record);

}
