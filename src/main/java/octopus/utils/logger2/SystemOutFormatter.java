/*
 * Formats a record as a UTC timestamp, a space, the raw message and CRLF; level, topic, parameters
 * and throwable are not written.
 */
package octopus.utils.logger2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.LogRecord;

public class SystemOutFormatter implements LogFormatter {
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	public SystemOutFormatter() {
		super();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String format(LogRecord record) {
		final StringBuilder result = new StringBuilder();

		final long ms = record.getMillis();
		// Serialized because SimpleDateFormat is not thread-safe.
		synchronized (dateFormat) {
			result.append(dateFormat.format(ms));
		}
		result.append(" ");
		result.append(record.getMessage());
		result.append("\r\n");
		return result.toString();

	}
}
