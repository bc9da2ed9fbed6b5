/*
 * Turns a LogRecord into one entry. The entry holds a UTC timestamp, a thread id, a padded topic,
 * a padded level, the message with its leading parameters substituted and the leftover parameters
 * as name=value pairs. An optional stack trace block follows, then EOM and CRLF. format calls the
 * append helpers in that fixed order. The count returned by appendMessage tells appendParameters
 * where the unused parameters begin.
 */
package octopus.utils.logger2;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import octopus.utils.Utils;

public class OctopusLogFormatter extends Formatter implements LogFormatter {

    /**
     * Separators are written before the parameter and exception sections; EOM ends every entry,
     * including those with multi-line stack traces.
     */
    public static final char PARAMETERS_DELIMITER = (char) 0x07;
    public static final char EXCEPTION_DELIMITER = (char) 0x05;
    public static final String EXCEPTION_MARKER = "{EXCEPTION}";
    public static final char EOM = (char) 0x1E;
    public static final String EOL = "\r\n";

    protected final SimpleDateFormat dateFormat = getDateFormat();

    public OctopusLogFormatter() {
        super();
        // All timestamps are UTC whatever the JVM's default time zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder result = new StringBuilder();
        appendHeader(record, result);
        appendTopic(record, result);
        result.append(" ");
        appendLevel(record, result);

        result.append(" ");
        int usedParamCount = appendMessage(record, result);
        appendParameters(record, result, usedParamCount);
        appendException(record, result);
        return result.toString();
    }

    @Override
    public String formatMessage(LogRecord record) {
        // Returns the whole formatted entry, not just the message text.
        return format(record);
    }

    private int appendMessage(LogRecord record, StringBuilder result) {
        final String msg = record.getMessage();
        Object[] params = record.getParameters();
        int usedParamCount = 0;
        if (msg != null) {
            // The returned count is the number of leading parameters the message consumed; they
            // are not repeated in the parameter section.
            usedParamCount = Utils.appendFormattedMessage(msg, params, result);
        } else {
            final Throwable throwable = record.getThrown();
            if (throwable != null && throwable.getMessage() != null) {
                result.append(throwable.getMessage());
            } else {
                result.append("{NO-LOG-MESSAGE}");
            }
        }
        return usedParamCount;
    }

    private void appendParameters(LogRecord record, StringBuilder result, int usedParamCount) {
        boolean delimited = false;
        if (record.getParameters() != null) {
            final Object[] parameters = record.getParameters();
            final int paramLength = parameters.length;
            if (usedParamCount < paramLength) {
                result.append(PARAMETERS_DELIMITER).append(" ");
                delimited = true;

                boolean name = true;
                // Remaining parameters alternate name then value. For example, with 1 of [X, type,
                // A, id, 7] used, this prints {type=A} {id=7}; an odd trailing name is left as an
                // unclosed {name.
                for (int i = usedParamCount; i < paramLength; i++) {
                    Object paramValue = parameters[i];
                    if (name) {
                        result.append("{").append(paramValue);
                    } else {
                        result.append("=").append(paramValue).append("} ");
                    }
                    name = !name;
                }
            }
        }

        // PARAMETERS_DELIMITER is the indicator that there is an exception added next to the current entry
        if (record.getThrown() != null && !delimited) {
            result.append(PARAMETERS_DELIMITER);
        }
    }

    private void appendException(LogRecord record, StringBuilder result) {
        if (record.getThrown() == null) {
            result.append(EOM).append(EOL);
        } else {
            result.append(" ").append(EXCEPTION_MARKER)
                    .append(EXCEPTION_DELIMITER).append(EOL)
                    .append(Utils.getExceptionStackTrace(record.getThrown()))
                    .append(EOM).append(EOL);
        }
    }

    private void appendHeader(LogRecord record, StringBuilder result) {
        final long ms = record.getMillis();
        // SimpleDateFormat is not thread-safe and one formatter can serve several threads, so
        // formatting is serialized on it.
        synchronized (dateFormat) {
            result.append(dateFormat.format(ms));
        }
        result.append(formatThreadId(record.getThreadID()));
    }

    private String formatThreadId(int value) {
        Integer processId = LogManager.getInstance().getCurrentProcessId();
        // With a process id the field reads like 1234/17; without one the thread id is
        // right-aligned in 5 columns, so 17 becomes three spaces then 17.
        if (processId != null) {
            return new java.util.Formatter(Locale.ENGLISH).format(" %d/%d ", processId, value).toString();
        } else {
            return new java.util.Formatter(Locale.ENGLISH).format(" %1$5d ", value).toString();
        }

    }

    private void appendLevel(LogRecord record, StringBuilder result) {
        // Pads the level name to 7 characters, e.g. INFO plus three spaces, so the messages line
        // up.
        result.append(new java.util.Formatter(Locale.ENGLISH).format("%1$-7s", record.getLevel().toString()).toString());
    }

    private void appendTopic(LogRecord record, StringBuilder result) {
        String value = record.getLoggerName();
        // A MultiLogRecord shows the topic of the logger that produced the entry, not of the one
        // that forwarded it.
        if (record instanceof MultiLogRecord) {
            value = ((MultiLogRecord) record).getOriginatingLoggerName();
        }
        result.append(new java.util.Formatter(Locale.ENGLISH).format("%1$-20s", LogManager.getTopicFromLoggerFullName(value)));
    }
}
