package octopus.utils.logger2;

import java.io.IOException;
import java.util.logging.LogRecord;

public interface LogAppender {
	
	/**
	 * Receives one record; implementations may write it at once or queue it.
	 */
	public void publish(LogRecord logRecord);
	
	public void setFormatter(LogFormatter formatter);
	
	/**
	 * @return the full current <i>active</i> log file name
	 */
	public String getCurrentLogFilename();
	
	/** Flush logs if needed
	 */
	public void flush();
	
	public void close() throws IOException;
	
}
