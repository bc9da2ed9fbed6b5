/*
 * Splits output into one rolling file per value of a chosen record parameter. publish finds the
 * value that follows the parameter's name in the record's parameters. It sends the record to that
 * value's DateTimeRollingFileAppender, creating the appender on first use.
 */
package octopus.utils.logger2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;

public class ParameterLogAppender extends AbstractRollingFileAppender implements LogAppender {

	private String parameter;
	private final Map<String, DateTimeRollingFileAppender> appenders = Collections
			.synchronizedMap(new HashMap<String, DateTimeRollingFileAppender>());

	public ParameterLogAppender(String filename, String parameter, SimpleDateFormat directoryFormat) {
		super();
		this.parameter = parameter;
		setDirectoryFormat(directoryFormat);
		setFilename(filename);
	}

	@Override
	public void close() throws IOException {
		// Each appender is closed even if an earlier one throws IOException, which is dropped.
		for (LogAppender appender : appenders.values()) {
			try {
				appender.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void flush() {
		for (LogAppender appender : appenders.values()) {
			appender.flush();
		}
	}

	@Override
	public void publish(LogRecord record) {
		Object[] parameters = record.getParameters();

		DateTimeRollingFileAppender appender = null;
		// E.g. parameter mosId with parameters [type, A, mosId, 7] selects the file name plus
		// _7.log. A null value maps to (null), and a name in last position selects nothing.
		if (parameters != null && parameters.length > 0 && parameter != null) {
			boolean found = false;
			for (Object param : parameters) {
				if (found) {
					String paramValue = param != null ? param.toString() : "(null)";
					appender = appenders.get(paramValue);
					if (appender == null) {
						appender = initLog(paramValue);
					}
					break;
				} else if (parameter.equals(param)) {
					found = true;
				}
			}
		}
		if (appender == null) {
			// Unmatched records go to the empty-key appender, so initNoParamsLog must run before
			// one arrives; otherwise appender is still null here.
			appender = appenders.get("");
		}
		appender.publish(record);
	}

	@Override
	public String getCurrentLogFilename() {
		// Returns the first non-null name in the map's iteration order, which HashMap does not
		// fix.
		for (LogAppender appender : appenders.values()) {
			String res = appender.getCurrentLogFilename();
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	public void initNoParamsLog() {
		initLog("");
	}

	private DateTimeRollingFileAppender initLog(String paramValue) {
		DateTimeRollingFileAppender appender = new DateTimeRollingFileAppender(getFilename()
				+ (paramValue.isEmpty() ? "" : "_" + paramValue) + ".log");
		appender.setRollOver(getRollOverInterval(), getRollOverUnit());
		appender.setFormatter(formatter);
		appenders.put(paramValue, appender);
		return appender;
	}

	protected Map<String, DateTimeRollingFileAppender> getAppendersMap() {
		return appenders;
	}

}
