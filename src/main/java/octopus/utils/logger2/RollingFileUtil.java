/*
 * Tracks when a log file must roll over and what it is named next. setFilename splits the name
 * into a base directory and a MessageFormat pattern. setRollOver fixes the period and date format.
 * Each rollLogfile call compares a record's time with the next boundary and builds a new file name
 * once it is reached.
 */
package octopus.utils.logger2;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.LogRecord;

public class RollingFileUtil {

	protected String baseDir;
	protected String filenamePattern;
	protected String filename;
	private String currentLogFilename;

	protected SimpleDateFormat directoryFormat;

	protected int rollOverInterval = 1;
	protected int rollOverUnit = Calendar.DATE;

	private long nextRollover = Long.MIN_VALUE;
    protected final TimeZone utcTZ= TimeZone.getTimeZone("UTC");


	public RollingFileUtil() {
		super();
		// -1 selects the day-only directory format and replaces the Calendar.DATE default of
		// rollOverUnit.
		setRollOverUnit(-1);
	}

	public SimpleDateFormat getDirectoryFormat() {
		return directoryFormat;
	}

	public void setDirectoryFormat(SimpleDateFormat directoryFormat) {
		this.directoryFormat = directoryFormat;
        // setRollOver replaces this format, so it must be called after setRollOver to take effect.
        this.directoryFormat.setTimeZone(utcTZ);
	}

	public int getRollOverInterval() {
		return rollOverInterval;
	}

	public int getRollOverUnit() {
		return rollOverUnit;
	}

	private void setRollOverUnit(int rollOverUnit) {
		this.rollOverUnit = rollOverUnit;
		// Calendar.MINUTE and HOUR share minute precision; any other value, including -1, gets the
		// day format.
		switch (rollOverUnit) {
			case Calendar.MINUTE:
			case Calendar.HOUR:
				directoryFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ENGLISH);
				break;
			case Calendar.SECOND:
				directoryFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
				break;
			default:
				directoryFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				break;
		}
        directoryFormat.setTimeZone(utcTZ);

	}

	public void setRollOver(int rollOverInterval, int rollOverUnit) {
		this.rollOverInterval = rollOverInterval;
		setRollOverUnit(rollOverUnit);
		nextRollover = Long.MIN_VALUE;
		recalculateRollover();
	}


	public synchronized boolean rollLogfile(LogRecord record) {
		boolean retVal = false;
		Long ts = record.getMillis();
        // Before setRollOver the boundary is Long.MIN_VALUE, and after it the boundary is the
        // start of the current period, so the first record rolls. The name uses the record's time,
        // while the next boundary uses the current clock.
        if (ts.compareTo(nextRollover) >= 0) {
			currentLogFilename = new MessageFormat(filenamePattern, Locale.ENGLISH).format(new String[] { directoryFormat.format(ts) });
			recalculateRollover();
			retVal = true;
		}
		return retVal;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
		initParameters();
	}

    public synchronized String getCurrentLogFilename(){
        return currentLogFilename;
    }

	public long getNextRollover(){
		return nextRollover;
	}

	private void initParameters() throws RuntimeException {
		if (filename.contains("%d") && directoryFormat == null) {
			Logger.getLogger(LogTopic.Logging.OCTOPUS)
					.error("Wrong parameters, %d supplied but directory date format is null");
			throw new RuntimeException("Wrong parameters, %d supplied but directory date format is null");
		}
		// Turns doubled and single backslashes into forward slashes, so baseDir can be found with
		// "/". A name with no slash before the file name (or %d) has an empty baseDir.
		filenamePattern = filename.replaceAll("\\\\\\\\", "/");
		filenamePattern = filenamePattern.replaceAll("\\\\", "/");
		int lastSlash = filenamePattern.lastIndexOf("/");
		if (filenamePattern.contains("%d")) {
			// E.g. logs/%d/app.log gives baseDir logs and pattern logs/{0}/app.log.
			baseDir = filenamePattern.substring(0, Math.max(0, filenamePattern.substring(0, filenamePattern.indexOf("%d")).lastIndexOf("/")));
			filenamePattern = filenamePattern.replace("%d", "{0}");
		} else
			baseDir = filenamePattern.substring(0, Math.max(0, lastSlash));
	}

	private void recalculateRollover() {
		Calendar cal = Calendar.getInstance(utcTZ);
		// E.g. at 13:45:10 UTC with unit HOUR and interval 1, this gives 14:45:10, truncated below
		// to 14:00:00. Just after setRollOver one interval is taken back to 13:00:00, the start of
		// the current period.
		cal.add(rollOverUnit, rollOverInterval);
		cal.set(Calendar.MILLISECOND, 0);
		if (rollOverUnit != Calendar.SECOND) {
			cal.set(Calendar.SECOND, 0);
		}
		switch (rollOverUnit) {
			case Calendar.DATE:
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				cal.set(Calendar.MINUTE, 0);
				break;
		}
		if (nextRollover == Long.MIN_VALUE) {
			cal.add(rollOverUnit, -1 * rollOverInterval);
		}
		nextRollover = cal.getTimeInMillis();
	}

}
