/*
 * Adapts a DateTimeRollingFileAppender to the java.util.logging Handler API. Each handler owns one
 * appender built from the file name, and publish, flush, close and roll-over settings are all
 * passed on to it. Ordering between handlers is taken from their appenders.
 */
package octopus.utils.logger2.jre;

import java.io.IOException;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import octopus.utils.logger2.DateTimeRollingFileAppender;
import octopus.utils.logger2.OctopusLogFormatter;

/**
 * A handler using {@link DateTimeRollingFileAppender}.
 *
 */
public class DateTimeRollingFileHandler extends StreamHandler implements Comparable {

    private final DateTimeRollingFileAppender appender;

    public DateTimeRollingFileHandler(final String filename) {
        this.appender = new DateTimeRollingFileAppender(filename);
        this.appender.setFormatter(new OctopusLogFormatter());
    }

    /** @see java.lang.Comparable#compareTo(java.lang.Object) */
    @Override
    public int compareTo(final Object o) {
        // Two handlers compare as their appenders do; any other object, null included, makes this
        // handler sort first.
        if (o instanceof DateTimeRollingFileHandler) {
            return this.appender.compareTo(((DateTimeRollingFileHandler) o).getAppender());
        }

        return -1;
    }

    /** @see java.util.logging.StreamHandler#flush() */
    @Override
    public void flush() {
        this.appender.flush();
    }

    /** @see java.util.logging.StreamHandler#publish(java.util.logging.LogRecord) */
    @Override
    public void publish(final LogRecord record) {
        this.appender.publish(record);
        // The appender is flushed after every record, so each record is written out before publish
        // returns.
        this.appender.flush();
    }

    /** @see java.util.logging.StreamHandler#close() */
    @Override
    public void close() {
        try {
            this.appender.close();
        } catch (IOException e) {
            // Handler.close cannot throw IOException, so the failure goes to this handler's
            // ErrorManager as CLOSE_FAILURE.
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        }
    }

    public void setRollOver(int rollOverInterval, int rollOverUnit) {
        this.appender.setRollOver(rollOverInterval, rollOverUnit);
    }

    /**
     * @return the appender
     */
    private DateTimeRollingFileAppender getAppender() {
        return this.appender;
    }

}
