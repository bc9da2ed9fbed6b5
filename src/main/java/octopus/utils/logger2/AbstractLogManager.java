/*
 * Holds file-logging settings: base directory, rollover, archive and purge ages as a count plus a
 * Calendar field, default level, and directory layout. It parses text options such as "3d" into
 * these settings and builds log file name patterns from them. The logger-registry methods throw
 * UnsupportedOperationException here, so any manager that keeps loggers must override them.
 */
package octopus.utils.logger2;

import java.io.File;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;

public abstract class AbstractLogManager {

	private String baseDir="log";
	private int rollOverInterval=1;
	/**
	 * The unit fields hold Calendar field constants, so the defaults mean 1 day for rollover, 3
	 * days for archive and 14 days for purge.
	 */
	private int rollOverUnit=Calendar.DATE;
	private int archiveAfter=3;
	private int archiveUnit=Calendar.DATE;
	private int purgeAfter=14;
	private int purgeUnit=Calendar.DATE;
	private Level defaultLevel=LogLevel.TRACE;
	public static final String DEFAULT_LOG_LEVEL=LogLevel.TRACE.getName();
	/**
	 * Only setDefaultLevel sets this, and the String overload reaches it through the Level
	 * overload, so it tells an explicit choice from the TRACE default.
	 */
	private boolean defaultLevelSet=false;
	private boolean directoryBased=true;
	private boolean deleteEmptyDirs=true;

	public int getArchiveAfter() {
		return archiveAfter;
	}

	public void setArchiveAfter(int archiveAfter) {
		this.archiveAfter=archiveAfter;
	}

	public int getArchiveUnit() {
		return archiveUnit;
	}

	public void setArchiveUnit(int archiveUnit) {
		this.archiveUnit=archiveUnit;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public Level getDefaultLevel() {
		return defaultLevel;
	}

	public void setDefaultLevel(Level defaultLevel) {
		this.defaultLevel=defaultLevel;
		// This becomes true even when the level equals the current default.
		this.defaultLevelSet=true;
	}

	public boolean isDeleteEmptyDirs() {
		return deleteEmptyDirs;
	}

	public void setDeleteEmptyDirs(boolean deleteEmptyDirs) {
		this.deleteEmptyDirs=deleteEmptyDirs;
	}

	public boolean isDirectoryBased() {
		return directoryBased;
	}

	public void setDirectoryBased(boolean directoryBased) {
		this.directoryBased=directoryBased;
	}

	public SimpleDateFormat getDirectoryFormat() {
		// Each call returns a new instance, so callers never share one formatter.
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public int getPurgeAfter() {
		return purgeAfter;
	}

	public void setPurgeAfter(int purgeAfter) {
		this.purgeAfter=purgeAfter;
	}

	public int getPurgeUnit() {
		return purgeUnit;
	}

	public void setPurgeUnit(int purgeUnit) {
		this.purgeUnit=purgeUnit;
	}

	public int getRollOverInterval() {
		return rollOverInterval;
	}

	public void setRollOverInterval(int rollOverInterval) {
		this.rollOverInterval=rollOverInterval;
	}

	public int getRollOverUnit() {
		return rollOverUnit;
	}

	public void setRollOverUnit(int rollOverUnit) {
		this.rollOverUnit=rollOverUnit;
	}

	/**
	 * A trimmed, lower-cased value such as "12H" becomes "12h". NumberFormat parses the leading
	 * 12, and the last character picks the unit, giving 12 hours. Note that 'm' means months. A
	 * value with no unit letter, such as "3", or an unknown letter changes nothing. A value with
	 * no leading digits throws ParseException, which is logged.
	 */
	public void setArchive(String archive) {
		if (archive!=null) {
			try {
				archive=archive.trim().toLowerCase(Locale.ENGLISH);
				Number arcNumber=NumberFormat.getIntegerInstance().parse(archive);
				char arcUnit=archive.charAt(archive.length()-1);
				switch (arcUnit) {
					case 'd':
						setArchive(arcNumber.intValue(),Calendar.DATE);
						break;
					case 'h':
						setArchive(arcNumber.intValue(),Calendar.HOUR);
						break;
					case 'm':
						setArchive(arcNumber.intValue(),Calendar.MONTH);
						break;
					case 'w':
						setArchive(arcNumber.intValue(),Calendar.WEEK_OF_YEAR);
						break;
				}
			}
			catch (Exception ex) {
				Logger.getLogger(LogTopic.Logging.OCTOPUS).error("Failed to parse archive option",ex);
			}
		}
	}

	public void setBaseDir(String baseDir) {
		if (baseDir!=null) {
			// A null keeps the current directory instead of clearing it.
			this.baseDir=baseDir;
		}
	}

	public void setDefaultLevel(String defaultLevel) {
		if (defaultLevel!=null) {
			try {
				// An unrecognised name does not reach the catch, because LogLevel.parse returns
				// ERROR. That level then becomes the default and marks it as set.
				Level level=LogLevel.parse(defaultLevel);
				setDefaultLevel(level);
			}
			catch (Exception ex) {
				Logger.getLogger(LogTopic.Logging.OCTOPUS).error("Failed to parse level",ex);
			}
		}
	}

	/**
	 * Uses the same format and unit letters as setArchive, for example "2w" gives 2 weeks of age
	 * before purging.
	 */
	public void setPurge(String purge) {
		if (purge!=null) {
			try {
				purge=purge.trim().toLowerCase(Locale.ENGLISH);
				Number purgeNumber=NumberFormat.getIntegerInstance().parse(purge);
				char purgeUnitChar=purge.charAt(purge.length()-1);
				switch (purgeUnitChar) {
					case 'd':
						setPurge(purgeNumber.intValue(),Calendar.DATE);
						break;
					case 'h':
						setPurge(purgeNumber.intValue(),Calendar.HOUR);
						break;
					case 'm':
						setPurge(purgeNumber.intValue(),Calendar.MONTH);
						break;
					case 'w':
						setPurge(purgeNumber.intValue(),Calendar.WEEK_OF_YEAR);
						break;
				}
			}
			catch (Exception ex) {
				Logger.getLogger(LogTopic.Logging.OCTOPUS).error("Failed to parse archive option",ex);
			}
		}
	}

	public void setArchive(int limit, int unit) {
		setArchiveAfter(limit);
		setArchiveUnit(unit);
	}

	public void setPurge(int limit, int unit) {
		setPurgeAfter(limit);
		setPurgeUnit(unit);
	}

	public void setRollOver(int rollOverInterval, int rollOverUnit) {
		this.rollOverInterval=rollOverInterval;
		this.rollOverUnit=rollOverUnit;
	}

	public boolean isDefaultLevelSet() {
		return defaultLevelSet;
	}

	//////////
	// Logger registry. LogManager implements these; a manager that only configures files, such as
	// JreLogConfig, does not support them.
	//////////

	public void setLogProcessId(boolean logProcessId) {
		throw unsupported();
	}

	public Integer getCurrentProcessId() {
		throw unsupported();
	}

	public String getLogName(Field field) {
		throw unsupported();
	}

	public Logger getLogger(String loggerName) {
		throw unsupported();
	}

	public Logger getLogger(String loggerName, Object defaultParameters[]) {
		throw unsupported();
	}

	public Logger getLogger(Enum logTopic) {
		throw unsupported();
	}

	public Logger getLogger(Enum logTopic, Object... defaultParameters) {
		throw unsupported();
	}

	public Logger addLog(String name, String filename, String logParameter) {
		throw unsupported();
	}

	public Logger addLog(String name, String filename, String logParameter, Level level) {
		throw unsupported();
	}

	public void configure() throws InstantiationException, IllegalAccessException {
		throw unsupported();
	}

	public DelayedAppender getServerLogAppender() {
		throw unsupported();
	}

	public DelayedAppender getSmtpLogAppender() {
		throw unsupported();
	}

	public String getLoggerFullName(String loggerName, Object... defaultParameters) {
		throw unsupported();
	}

	void requestLoggerRemove(String loggerName, Object... defaultParameters) {
		throw unsupported();
	}

	/**
	 * The message names the runtime class, so the error shows which concrete manager lacks the
	 * operation.
	 */
	private UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("Not supported by " + getClass().getSimpleName());
	}

	/**
	 * Both modes put a separator after the base dir unless it ends with one. Directory-based names
	 * get a "%d" directory segment unless the base dir already has one. Flat names get "%f"
	 * appended unless the filename contains it. The extension is added only when it
	 * is not already there, ignoring case.
	 */
	protected String getFileName(String logFilename, String extension) {
		// Example: base "log", filename "server", extension ".log". Directory-based mode gives
		// "log/%d/server.log", and flat mode gives "log/server%f.log", where "/" is
		// File.separator.
		String retVal = getBaseDir();
		// A base ending in either slash style is accepted as is, so "log/" on Windows is not given
		// a second separator.
		retVal += (retVal.endsWith("\\") || retVal.endsWith("/")) ? "" : File.separator;

		if (isDirectoryBased()) {
			retVal = retVal.contains("%d") ? retVal : retVal + "%d" + File.separator;
			retVal += logFilename;
		} else {
			retVal += logFilename;
			// Flat mode tests the filename for "%f", while directory mode tests the base dir for
			// "%d".
			retVal = logFilename.contains("%f") ? retVal : retVal + "%f";
		}

		if (extension != null && !retVal.toLowerCase(Locale.ENGLISH).endsWith(extension.toLowerCase(Locale.ENGLISH))) {
			retVal += extension;
		}

		return retVal;
	}
}
