/*
 * Copies an existing LogRecord under a new logger name and keeps the source record's logger name,
 * which OctopusLogFormatter prints as the topic in place of the new name.
 */
package octopus.utils.logger2;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class MultiLogRecord extends LogRecord {
    private String originatingLoggerName;

    public MultiLogRecord(Level level, String msg) {
        super(level, msg);

    }

    /**
     * Copies level, message, time, sequence number, parameters, thread id and throwable.
     */
    public MultiLogRecord(String loggerName, LogRecord record) {
        this(record.getLevel(), record.getMessage());
        setLoggerName(loggerName);
        setOriginatingLoggerName(record.getLoggerName());
        setMillis(record.getMillis());
        setSequenceNumber(record.getSequenceNumber());
        setParameters(record.getParameters());
        setThreadID(record.getThreadID());
        setThrown(record.getThrown());
    }

    public String getOriginatingLoggerName() {
        return originatingLoggerName;
    }

    public final void setOriginatingLoggerName(String originatingLoggerName) {
        this.originatingLoggerName = originatingLoggerName;
    }


}
