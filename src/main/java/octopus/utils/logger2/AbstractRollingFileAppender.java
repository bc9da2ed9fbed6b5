/*
 * Leaves the rolling state to a private RollingFileUtil: the filename pattern, rollover interval
 * and unit, directory date format, and next rollover time. Subclasses call rollLogfile with each
 * record to learn whether a new file is due. They format records with the protected formatter,
 * which starts null here and is assigned only through setFormatter.
 */
package octopus.utils.logger2;

import java.text.SimpleDateFormat;
import java.util.logging.LogRecord;

public abstract class AbstractRollingFileAppender implements LogAppender {

	protected LogFormatter formatter;

	private RollingFileUtil rollingFile=new RollingFileUtil();

	public void setRollOver(int rollOverInterval, int rollOverUnit) {
		rollingFile.setRollOver(rollOverInterval,rollOverUnit);
	}

	public void setFilename(String filename) {
		rollingFile.setFilename(filename);
	}

	public void setDirectoryFormat(SimpleDateFormat directoryFormat) {
		rollingFile.setDirectoryFormat(directoryFormat);
	}

	public boolean rollLogfile(LogRecord record) {
		// A true result makes DateTimeRollingFileAppender.publish open a new file.
		return rollingFile.rollLogfile(record);
	}

	public int getRollOverUnit() {
		return rollingFile.getRollOverUnit();
	}

	public int getRollOverInterval() {
		return rollingFile.getRollOverInterval();
	}

	public long getNextRollover() {
		return rollingFile.getNextRollover();
	}

	public String getFilename() {
		return rollingFile.getFilename();
	}

	public SimpleDateFormat getDirectoryFormat() {
		return rollingFile.getDirectoryFormat();
	}

	@Override
	public String getCurrentLogFilename() {
		return rollingFile.getCurrentLogFilename();
	}

	@Override
	public void setFormatter(LogFormatter formatter) {
		this.formatter=formatter;
	}

	@Override
	public String toString() {
		String currentFile=getCurrentLogFilename();
		// Prefers the active file name and falls back to the pattern, for example
		// "[DateTimeRollingFileAppender log/%d/server.log]".
		return "["+getClass().getSimpleName()+" "+(currentFile!=null?currentFile:getFilename())+"]";
	}
}
