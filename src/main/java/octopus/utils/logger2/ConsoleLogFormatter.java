package octopus.utils.logger2;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.LogRecord;

/**
 * Simple formatter used for debug logs displayed in the console.
 *
 *
 */
public class ConsoleLogFormatter implements LogFormatter {

	/**
	 * Shared by all threads calling format, so its use is synchronized below; timestamps are UTC.
	 */
	private final DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.ENGLISH);

	public ConsoleLogFormatter() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder result=new StringBuilder();
		long ms=record.getMillis();
		synchronized (dateFormat) {
			result.append(dateFormat.format(ms));
		}
		result.append(" ");
		result.append(record.getThreadID());
		result.append(" ");
		result.append(record.getLoggerName());
		result.append(" [");
		result.append(getSourceClassName(record)).append(".").append(record.getSourceMethodName());
		result.append("] ");
		result.append(MessageFormat.format(record.getMessage(),record.getParameters()));
		return result.toString();
	}

	/**
	 * Walks the current stack to find the caller and writes it into the record, overwriting any
	 * source already there.
	 */
	private String getSourceClassName(LogRecord record) {
		StackTraceElement[] stack=new Throwable().getStackTrace();
		int ix=0;
		// Skips forward to the first frame of Logger; if none exists ix ends past the
		// stack and the record is left unchanged.
		for (; ix<stack.length; ix++) {
			StackTraceElement frame=stack[ix];
			String cname=frame.getClassName();
			if (cname.equals(Logger.class.getName())) {
				break;
			}
		}
		// The first frame past the Logger frames is the caller and becomes the source.
		for (; ix<stack.length; ix++) {
			StackTraceElement frame=stack[ix];
			String cname=frame.getClassName();
			if (!cname.equals(Logger.class.getName())) {
				record.setSourceClassName(cname);
				record.setSourceMethodName(frame.getMethodName());
				break;
			}
		}
		return record.getSourceClassName();
	}
}
