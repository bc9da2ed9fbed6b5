/*
 * Central singleton that builds loggers from the nested enums of LogTopic and routes their records
 * to file appenders through one background writer thread. Every Logger it creates gets the bounded
 * logQueue; the writer thread takes records from it, adds the manager's own internal records, and
 * hands each record to the logger that matches its name in flush. Permanent loggers live in
 * loggers, keyed by dotted name. Parametrized loggers are held weakly under "name [params]" keys,
 * so they can be collected. configure() should run once at startup: it sets up the internal log
 * first, then the topic logs, console redirection, housekeeping and custom level overrides.
 */
package octopus.utils.logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import octopus.utils.Platform;
import octopus.utils.SysUtils;
import octopus.utils.Utils;
import octopus.utils.logger2.housekeeping.LogHousekeeper;
import octopus.utils.thread.DaemonThreadFactory;

public class LogManager extends AbstractLogManager {

	public final static String	WRITER_THREAD_NAME			= "LogWriter";
	public final static String	LOG_QUEUE_SIZE_PROP_NAME	= "logQueueSize";

	public final static int		FLUSH_INTERVAL				= 200;

	/**
	 * Keys come from getLoggerFullName, for example "LogTopic.Server.HTTP [42]". Values are weak,
	 * so an entry can outlive its logger until requestLoggerRemove or getLogger replaces it.
	 */
	private final ConcurrentHashMap<String, WeakReference<Logger>>	parametrizedLoggers	= new ConcurrentHashMap<String, WeakReference<Logger>>();
	private final ConcurrentHashMap<String, Logger>					loggers				= new ConcurrentHashMap<String, Logger>();
	/**
	 * Every Logger made here shares this queue. Its capacity is maxQueueSize plus 2000, so the
	 * default 3000 gives 5000 slots.
	 */
	private final ArrayBlockingQueue<LogRecord>						logQueue;
	private int																		maxQueueSize;

	/**
	 * Unbounded, so internal messages can always be queued, even from inside flush. The writer
	 * thread moves them into logQueue.
	 */
	private final LinkedBlockingQueue<LogRecord>	internalLogQueue	= new LinkedBlockingQueue<LogRecord>();
	private final ScheduledExecutorService			logExecutor			= new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("LogExecutor"));
	private Logger																					rootLogger			= null;

	private final ScheduledExecutorService		housekeepingExec	= new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("LogHousekeeper", 1));

	private static LogManager											inst;

	private boolean																	logToConsole		= false;
	private boolean																	redirectSystemOut	= true;
	private boolean																	logProcessId		= false;

	private boolean																	shuttingDown;
	private DelayedAppender														serverAppender;
	private DelayedAppender														smtpAppender;
	private final LogHousekeeper											logHousekeeper	= new LogHousekeeper();

	/**
	 * Looked up from Platform on first use and cached. It stays null while logProcessId is false.
	 */
	private Integer																	currentProcessId;
	private final String															internalLoggerName;
	/**
	 * Internal records below this level are dropped in log(). At DEBUG, the constructor also
	 * schedules the status report.
	 */
	private static final LogLevel												internalLogLevel	= LogLevel.DEBUG;

	private final Map<String, Level>										customLevels		= Collections.synchronizedMap(new HashMap<String, Level>());

	private LogManager() {
		try {
			// A missing property gives "3000", and a value that is not a number falls back to the
			// same 3000.
			maxQueueSize = Integer.parseInt(System.getProperty(LOG_QUEUE_SIZE_PROP_NAME, "3000"));
		} catch (NumberFormatException e) {
			maxQueueSize = 3000;
		}
		logQueue = new ArrayBlockingQueue<LogRecord>(maxQueueSize + 2000);

		// A single dedicated thread is the only consumer of logQueue and the only caller of flush
		// apart from shutdown. It is a daemon, so it does not keep the process alive.
		Thread fileWriter = new Thread(WRITER_THREAD_NAME) {
			@Override
			public void run() {
				writeLog();
			}
		};
		fileWriter.setDaemon(true);
		fileWriter.start();

		// Logs counts of permanent and parametrized loggers every minute, starting one minute
		// after construction.
		if (internalLogLevel.intValue() <= LogLevel.DEBUG.intValue()) {
			logExecutor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					log(LogLevel.DEBUG, getStatus(), null, null);
				}
			}, 1, 1, TimeUnit.MINUTES);
		}

		// Internal records carry this name. flush resolves it to the logger created in
		// configureLoggingLog, which is "LogTopic.Logging.OCTOPUS" when LogTopic is a top-level
		// class.
		internalLoggerName = getLogName(LogTopic.Logging.OCTOPUS);
	}

	/**
	 * Synchronized, so concurrent first calls create exactly one instance and one writer thread.
	 */
	public static synchronized LogManager getInstance() {
		if (inst == null) {
			inst = new LogManager();
		}
		return inst;
	}

	public boolean isRedirectSystemOut() {
		return redirectSystemOut;
	}

	public void setRedirectSystemOut(boolean redirectSystemOut) {
		this.redirectSystemOut = redirectSystemOut;
	}

	@Override
	public void setLogProcessId(boolean logProcessId) {
		this.logProcessId = logProcessId;
	}

	@Override
	public Integer getCurrentProcessId() {
		// Returns null unless process-id logging has been enabled. The id is fetched once and
		// reused.
		if (logProcessId) {
			if (currentProcessId == null) {
				currentProcessId = Platform.getPlatform().getCurrentProcessId();
			}
			return currentProcessId;
		} else {
			return null;
		}
	}

	private void writeLog() {
		// This loop never exits. Each round blocks until a record arrives, moves the pending
		// internal records into logQueue, and then drains the whole queue through flush. The 200
		// ms sleep afterwards lets records pile up so they are written in batches.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		while (true) {
			try {
				LogRecord record = null;
				try {
					record = logQueue.take();

					try {
						// Adding to the bounded logQueue throws IllegalStateException once it is
						// full. The exception is swallowed and any internal records left over wait
						// for a later round.
						internalLogQueue.drainTo(logQueue);
					} catch (IllegalStateException e) {
						// do nothing try another round
					}
					flush(record);
				} catch (InterruptedException e) {
					// do nothing try another round
				}
				Utils.sleep(FLUSH_INTERVAL);
			} catch (Throwable e) {
				// do nothing try another round
				e.printStackTrace();
			}
		}
	}

	private Level getLogLevel(@SuppressWarnings("rawtypes") Class c) {
		// The annotation level is used only when no default level has been set explicitly. A
		// custom override beats both. Its key is the canonical name without the package, so an
		// enum Server nested in LogTopic matches "LogTopic.Server".
		Level retVal = getDefaultLevel();

		if (!isDefaultLevelSet()) {
			LogParameters parameters = (LogParameters) c.getAnnotation(LogParameters.class);
			if (parameters != null) {
				LogLevel.L annLevel = parameters.level();
				if (annLevel != null) {
					retVal = LogLevel.parse(annLevel.name());
				}
			}
		}
		String loggerName = c.getCanonicalName().replace(c.getPackage().getName() + ".", "");
		if (customLevels.containsKey(loggerName)) {
			retVal = customLevels.get(loggerName);
		}
		return retVal;
	}

	private Level getLogLevel(Field f, Level defaultValue) {
		// The level passed in is normally the enclosing enum's level. The override key uses only
		// the declaring enum's simple name, for example "LogTopic.Server.HTTP" for constant HTTP
		// of Server.
		Level retVal = defaultValue;

		if (!isDefaultLevelSet()) {
			LogParameters parameters = f.getAnnotation(LogParameters.class);
			if (parameters != null) {
				LogLevel.L annLevel = parameters.level();
				if (annLevel != null) {
					retVal = LogLevel.parse(annLevel.name());
				}
			}
		}
		String loggerName = "LogTopic." + f.getDeclaringClass().getSimpleName() + "." + f.getName();
		if (customLevels.containsKey(loggerName)) {
			retVal = customLevels.get(loggerName);
		}
		return retVal;

	}

	public String getLogFilename(Field field) {
		// Passes onlyAnnotated as true, so a constant gets a file only when its annotation names
		// one.
		return getLogFilename(field.getName(), field.getAnnotation(LogParameters.class), true);
	}

	/**
	 * When onlyAnnotated is false and no filename is annotated, the lowercased simple name is used
	 * instead, so Server gives "server".
	 */
	public String getLogFilename(@SuppressWarnings("rawtypes") Class c, boolean onlyAnnotated) {
		LogParameters parameters = (LogParameters) c.getAnnotation(LogParameters.class);
		return getLogFilename(c.getSimpleName(), parameters, onlyAnnotated);
	}

	public String getLogFilename(Enum e) {
		return getLogFilename(e.toString(), null, false);
	}

	@Override
	public String getLogName(Field field) {
		String retVal = field.getName();
		Class parentClass = field.getDeclaringClass();

		while (parentClass != null) {
			retVal = parentClass.getSimpleName() + "." + retVal;
			parentClass = parentClass.getEnclosingClass();
		}
		return retVal;
	}

	private Logger findParentLogger(String loggerName) {
		// Cuts the last dotted segment off again and again and returns the first logger that
		// already exists. For "A.B.C" it checks "A.B" and then "A". A name without a dot yields
		// null.
		Logger retVal = null;

		String parentLoggerName = loggerName;
		int lastDot = parentLoggerName.lastIndexOf(".");

		while (lastDot > -1 && retVal == null) {
			parentLoggerName = loggerName.substring(0, lastDot);
			retVal = loggers.get(parentLoggerName);
			lastDot = parentLoggerName.lastIndexOf(".");
		}
		return retVal;
	}

	public void setCustomLevel(String loggerName, String level) {
		// The override is stored only when LogTopic.parse accepts the name. Any failure, such as
		// an unknown level string from Level.parse, is ignored silently. The "LogTopic." prefix
		// matches the keys built by getLogName and getLogLevel.
		try {
			Set<Enum> topic = LogTopic.parse(loggerName);

			if (topic != null) {
				Level logLevel = Level.parse(level);
				customLevels.put("LogTopic." + loggerName, logLevel);
			}
		} catch (Exception e) {

		}
	}

	public void setLevel(String simpleName, Level level) {
		// getLogger creates the logger if it does not exist yet, so the level can be set before
		// the log is configured.
		Logger l = getLogger(simpleName);
		if (l != null) {
			l.setLevel(level);
		}
	}

	public void configureCustomLogLevels() {
		// Applies overrides only to loggers that already exist. Loggers created later pick up
		// their override in getLogger instead.
		for (String loggerName : customLevels.keySet()) {
			Logger l = loggers.get(loggerName);
			if (l != null) {
				l.setLevel(customLevels.get(loggerName));
			}
		}
	}

	@Override
	public Logger getLogger(String loggerName) {
		// Locking the map makes lookup and creation atomic for callers of this method. The parent
		// link and the inherited level are fixed when the logger is created, so a parent created
		// later is not linked.
		synchronized (loggers) {
			Logger retVal = loggers.get(loggerName);

			if (retVal == null) {
				Logger parent = findParentLogger(loggerName);
				// Inherits the nearest existing ancestor's level, otherwise the default. A custom
				// override for the exact name takes precedence over both.
				Level level = (parent == null) ? getDefaultLevel() : parent.getLevel();

				level = (customLevels.containsKey(loggerName)) ? customLevels.get(loggerName) : level;

				retVal = new Logger(logQueue, loggerName);
				retVal.setLevel(level);
				retVal.setParent(parent);

				loggers.putIfAbsent(loggerName, retVal);
			}
			return retVal;
		}
	}

	@Override
	public Logger getLogger(String loggerName, Object defaultParameters[]) {
		// A null parameter array falls back to the permanent logger. Otherwise the logger is
		// cached weakly under name plus parameters and has the permanent logger of the same name
		// as its parent.
		if (defaultParameters == null) {
			return getLogger(loggerName);
		} else {
			synchronized (parametrizedLoggers) {
				Logger retVal;
				String fullLoggerName = getLoggerFullName(loggerName, defaultParameters);
				WeakReference<Logger> refLogger = parametrizedLoggers.get(fullLoggerName);

				if (refLogger == null) {
					retVal = new Logger(logQueue, loggerName, defaultParameters);

					retVal.setLevel(getDefaultLevel());

					// Also creates the permanent logger for the base name if it is missing, so
					// records can still fall back to it in flush.
					Logger parent = getLogger(loggerName);

					if (parent != null) {
						retVal.setParent(parent);
						retVal.setLevel(parent.getLevel());
					}

					parametrizedLoggers.putIfAbsent(fullLoggerName, new WeakReference<Logger>(retVal));
				} else {
					// This may be null if the logger was already garbage-collected.
					retVal = refLogger.get();
				}

				// This also covers a reference whose logger has been garbage-collected; put
				// replaces that stale entry with the new logger.
				if (retVal == null) {
					retVal = new Logger(logQueue, loggerName, defaultParameters);

					// Unlike the first branch, a recreated logger keeps the default level and does
					// not copy its parent's level.
					retVal.setLevel(getDefaultLevel());

					Logger parent = getLogger(loggerName);
					if (parent != null) {
						retVal.setParent(parent);
					}

					parametrizedLoggers.put(fullLoggerName, new WeakReference<Logger>(retVal));;
				}
				return retVal;
			}
		}
	}

	@Override
	public Logger getLogger(Enum logTopic) {
		// Names come from getLogName(Enum), for example "LogTopic.Server.HTTP", the same names
		// that configure() registers.
		return getLogger(getLogName(logTopic));
	}

	@Override
	public Logger getLogger(Enum logTopic, Object... defaultParameters) {
		return getLogger(getLogName(logTopic), defaultParameters);
	}

	@Override
	public Logger addLog(String name, String filename, String logParameter) {
		return addLog(name, filename, logParameter, getDefaultLevel());
	}

	@Override
	public Logger addLog(String name, String filename, String logParameter, Level level) {
		// Reuses or creates the named logger and attaches a new file appender. Without a
		// parameter, a date-rolling ".log" file is used; with one, a ParameterLogAppender in the
		// directory layout is used. Both take the rollover settings from the base configuration.
		Logger retVal = getLogger(name);

		if (filename != null) {
			AbstractRollingFileAppender appender = null;

			if (logParameter == null) {
				appender = new DateTimeRollingFileAppender(getFileName(filename, ".log"));
			} else {
				appender = new ParameterLogAppender(getFileName(filename, null), logParameter, getDirectoryFormat());
			}
			appender.setRollOver(getRollOverInterval(), getRollOverUnit());
			appender.setFormatter(new OctopusLogFormatter());

			if (appender instanceof ParameterLogAppender) {
				((ParameterLogAppender) appender).initNoParamsLog();
			}

			retVal.addApender(appender);
		}

		// rootLogger exists only after addServerAppender or addSmtpAppender has run. Logs added
		// before that are told not to use a parent.
		if (rootLogger != null) {
			retVal.setParent(rootLogger);
		} else {
			retVal.setUseParentLogger(false);
		}

		// A null level leaves the logger's current level unchanged.
		if (level != null) {
			retVal.setLevel(level);
		}

		log(LogLevel.INFO, "Configured log: {0}, file: {1}, level: {2}", new Object[] { name, filename, level == null ? null : level.getName() });

		return retVal;
	}

	@Override
	public void configure() throws InstantiationException, IllegalAccessException {
		// The internal Logging log is configured first, so internal records queued from then on
		// find a logger in flush.
		setLogToConsole(false);
		setDirectoryBased(true);

		configureLoggingLog();

		// Every other nested enum of LogTopic gets a top-level logger, using its lowercased name
		// as the file when none is annotated.
		for (Class c : LogTopic.class.getDeclaredClasses()) {
			if (c.isEnum() && !c.equals(LogTopic.Logging.class)) {
				configure(c, true);
			}
		}

		if (redirectSystemOut) {
			redirectSystemErr();
			redirectSystemOut();
		}

		logHousekeeper.setBaseDir(getBaseDir());
		logHousekeeper.setArchiveLimit(getArchiveAfter());
		logHousekeeper.setArchiveUnit(getArchiveUnit());
		logHousekeeper.setPurgeLimit(getPurgeAfter());
		logHousekeeper.setPurgeUnit(getPurgeUnit());
		logHousekeeper.setDeleteEmptyDirs(isDeleteEmptyDirs());

		// The housekeeper runs once a minute after configuration. After that it runs every 86400
		// seconds (daily), first after the delay SysUtils computes from (0, 10, "UTC").
		housekeepingExec.schedule(logHousekeeper, 1, TimeUnit.MINUTES);
		housekeepingExec.scheduleAtFixedRate(logHousekeeper, SysUtils.getInstance().getSecondsFromNow(0, 10, "UTC"), 86400, TimeUnit.SECONDS);

		// Runs last so overrides win over the levels that addLog set from annotations.
		configureCustomLogLevels();
	}

	private void configure(@SuppressWarnings("rawtypes") Class c, boolean createTopLevelLogger) throws InstantiationException, IllegalAccessException {
		// Only top-level topic enums get a logger without an annotated filename. Nested enums and
		// constants need a filename in their annotation. A constant defaults to its enum's level,
		// and nested enums are configured recursively.
		String topLoggerName = getTopLogName(c);
		String topLoggerFile = getLogFilename(c, !createTopLevelLogger);
		String topLoggerParameter = getLogParameter(c);
		Level topLoggerLevel = getLogLevel(c);

		if (topLoggerFile != null) {
			addLog(topLoggerName, topLoggerFile, topLoggerParameter, topLoggerLevel);
		}

		for (Field field : c.getDeclaredFields()) {
			if (field.isEnumConstant()) {
				String filename = getLogFilename(field);
				String parameter = getLogParameter(field);
				Level level = getLogLevel(field, topLoggerLevel);
				if (filename != null) {
					addLog(getLogName(field), filename, parameter, level);
				}
			}
		}

		for (Class innerClass : c.getDeclaredClasses()) {
			if (innerClass.isEnum()) {
				configure(innerClass, false);
			}
		}
	}

	public void addLog(Enum e) {
		// Sets up one constant on demand: its enum's logger always, since the filename falls back
		// to the name, and then only the matching constant. Both use the default level.
		Class c = e.getClass();
		String topLoggerName = getTopLogName(c);
		String topLoggerFile = getLogFilename(c, false);
		String topLoggerParameter = getLogParameter(c);

		if (topLoggerFile != null) {
			addLog(topLoggerName, topLoggerFile, topLoggerParameter);
		}

		for (Field field : c.getDeclaredFields()) {
			if (field.isEnumConstant() && field.getName().equals(e.name())) {
				String filename = getLogFilename(field);
				String parameter = getLogParameter(field);

				if (filename != null) {
					addLog(getLogName(field), filename, parameter);
				}
				break;
			}
		}

	}

	@Override
	public DelayedAppender getServerLogAppender() {
		return serverAppender;
	}

	@Override
	public DelayedAppender getSmtpLogAppender() {
		return smtpAppender;
	}

	public boolean isLogToConsole() {
		return logToConsole;
	}

	public void setLogToConsole(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void configureLoggingLog() {
		// The filename falls back to "logging", so this log always gets a file.
		String filename = getLogFilename(LogTopic.Logging.class, false);
		String logname = getTopLogName(LogTopic.Logging.class);
		Level level = getLogLevel(LogTopic.Logging.class);

		addLog(logname, filename, null, level);

		Logger log = getLogger(LogTopic.Logging.OCTOPUS);
		log.debug("INIT logging logger at level: {0}", level);
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public void shutdown() {
		// Stops the status task, drains whatever is queued on the calling thread, and then closes
		// every permanent logger. If the queue is empty, poll gives null and flush only flushes
		// the appenders.
		shuttingDown = true;

		logExecutor.shutdown();
		flush(logQueue.poll());

		for (Logger l : loggers.values()) {
			l.close();
		}
	}

	public Set<String> getLoggerNames() {
		// Returns a copy, so callers can iterate it while loggers are being added.
		return new HashSet<String>(loggers.keySet());
	}

	public Set<String> getAllLoggerNames() {
		// Lists every name configure() could create, Logging included, in sorted order. An enum
		// whose names cannot be read is skipped.
		Set<String> logNames = new TreeSet<String>();

		for (Class c : LogTopic.class.getDeclaredClasses()) {
			if (c.isEnum()) {
				try {
					logNames.addAll(getLogNames(c));
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		return logNames;
	}

	private Collection<String> getLogNames(Class c) throws InstantiationException, IllegalAccessException {
		Set<String> retVal = new HashSet<String>();

		retVal.add(getTopLogName(c));
		for (Field field : c.getDeclaredFields()) {
			if (field.isEnumConstant()) {
				retVal.add(getLogName(field));
			}
		}

		for (Class innerClass : c.getDeclaredClasses()) {
			if (innerClass.isEnum()) {
				retVal.addAll(getLogNames(innerClass));
			}
		}

		return retVal;
	}

	public void addAppenderToAllLoggers(LogAppender appender) {
		// Reaches only permanent loggers. Parametrized loggers are not given the appender
		// directly.
		for (String logName : getInstance().getLoggerNames()) {
			Logger l = getLogger(logName);
			l.addApender(appender);
		}
	}

	public Set<LogAppender> getAllAppenders() {
		// Appenders shared by several loggers appear once, because of the Set.
		Set<LogAppender> result = new HashSet<LogAppender>();
		synchronized (loggers) {
			for (String logName : getInstance().getLoggerNames()) {
				Logger logger = loggers.get(logName);

				result.addAll(logger.getAppenders());
			}
		}
		return result;
	}

	public Iterable<File> getCurrentLogFiles() {
		// The directory is the base dir plus the current time in the directory format. listFiles
		// returns null when it is missing, which gives an empty list.
		File currentDir = new File(getBaseDir() + File.separator + getDirectoryFormat().format(System.currentTimeMillis()));

		File[] files = currentDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase(Locale.ENGLISH).endsWith(".log");
			}
		});

		return (files == null) ? Collections.<File> emptyList() : Arrays.asList(files);
	}

	private String getLogFilename(String plainName, LogParameters parameters, boolean onlyAnnotated) {
		// An empty annotated filename counts as absent. With no filename, "HTTP" becomes "http"
		// when onlyAnnotated is false and stays null when it is true.
		String logFile = null;
		if (parameters != null) {
			logFile = parameters.filename().isEmpty() ? null : parameters.filename();
		}
		if (!onlyAnnotated) {
			logFile = (logFile == null) ? plainName.toLowerCase(Locale.ENGLISH) : logFile;
		}
		return logFile;
	}

	private String getLogParameter(@SuppressWarnings("rawtypes") Class c) {
		String logParameter = null;

		LogParameters parameters = (LogParameters) c.getAnnotation(LogParameters.class);
		if (parameters != null) {
			logParameter = parameters.parameter().isEmpty() ? null : parameters.parameter();
		}
		return logParameter;
	}

	private String getLogParameter(Field f) {
		String logParameter = null;

		LogParameters parameters = f.getAnnotation(LogParameters.class);
		if (parameters != null) {
			logParameter = parameters.parameter().isEmpty() ? null : parameters.parameter();
		}
		return logParameter;
	}

	public String getTopLogName(@SuppressWarnings("rawtypes") Class c) {
		// Server nested in LogTopic gives "LogTopic.Server", the prefix findParentLogger strips
		// constant names back to.
		String retVal = c.getSimpleName();
		Class parentClass = c.getEnclosingClass();

		while (parentClass != null) {
			retVal = parentClass.getSimpleName() + "." + retVal;
			parentClass = parentClass.getEnclosingClass();
		}
		return retVal;
	}

	@Override
	public String getLoggerFullName(String loggerName, Object... defaultParameters) {
		// For "LogTopic.Server.HTTP" with parameters {42, "a"}, this gives "LogTopic.Server.HTTP
		// [42, a]". flush and getTopicFromLoggerFullName split on that first space.
		if (defaultParameters == null) {
			return loggerName;
		} else {
			return loggerName + " " + Arrays.deepToString(defaultParameters);
		}
	}

	public static String getTopicFromLoggerFullName(String name) {
		// Returns the text before the first space, or the name unchanged, including null.
		int i = name != null ? name.indexOf(" ") : -1;

		return i != -1 ? name.substring(0, i) : name;
	}

	private String getLogName(Enum e) {
		// Uses toString(), so an enum that overrides toString produces a different name than
		// getLogName(Field).
		String retVal = e.getDeclaringClass().getSimpleName() + "." + e.toString();
		Class parentClass = e.getDeclaringClass().getEnclosingClass();

		while (parentClass != null) {
			retVal = parentClass.getSimpleName() + "." + retVal;
			parentClass = parentClass.getEnclosingClass();
		}
		return retVal;
	}

	@Override
	void requestLoggerRemove(String loggerName, Object... defaultParameters) {
		// Rebuilds the same key that getLogger used, so the parameters must match the ones it was
		// created with.
		synchronized (parametrizedLoggers) {
			String fullLoggerName = getLoggerFullName(loggerName, defaultParameters);

			parametrizedLoggers.remove(fullLoggerName);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int flush(LogRecord record) {
		// Publishes this record and then keeps polling until the queue is empty. A record resolves
		// to its parametrized logger first, then to the permanent logger of the same name, then to
		// the permanent logger for the text before the first space. Returns the number published.
		int retVal = 0;
		while (record != null) {
			Logger logger;
			String loggerFullName = record.getLoggerName();
			WeakReference<Logger> refLogger = parametrizedLoggers.get(loggerFullName);

			if (refLogger == null) {
				logger = loggers.get(record.getLoggerName());
			} else {
				logger = refLogger.get();
			}

			if (logger == null) {
				int paramsIndex = loggerFullName.indexOf(" ");

				if (paramsIndex > -1) {
					loggerFullName = loggerFullName.substring(0, paramsIndex);
					logger = loggers.get(loggerFullName);
				}
			}

			if (logger != null) {
				try {
					logger.publish(record);
					retVal++;
				} catch (Exception ex) {
					log(LogLevel.ERROR, "Failed to publish log record", ex, new Object[] { "message", record.getMessage(), "logger", record.getLoggerName(),
							"stacktrace", Utils.getExceptionStackTrace(record.getThrown()) });
					record = null;
				} finally {
					// This poll runs even after a publish failure, so the loop moves on to the
					// next record.
					record = logQueue.poll();
				}
			} else {
				log(LogLevel.WARNING, "Gave up logging to \"{0}\", message: \"{1}\"", loggerFullName, record.getMessage());
				// Ends this round without polling, so later records stay queued for the next
				// round.
				record = null;
			}
		}

		// Flushes every permanent logger once per drain rather than once per record.
		for (Logger logger : loggers.values()) {
			logger.flush();
		}
		return retVal;
	}

	private void log(Level level, String message, Object... parameters) {
		log(level, message, null, parameters);
	}

	/**
	 * Internal messages go to the unbounded internal queue, so code running inside flush, and a
	 * Logger warning of a full queue, can log without blocking on the full main queue.
	 */
	void log(Level level, String message, Throwable th, Object[] parameters) {
		// DEBUG as the internal level lets through everything from DEBUG upwards.
		if (internalLogLevel.intValue() <= level.intValue()) {
			LogRecord record = new LogRecord(level, message);

			record.setLoggerName(internalLoggerName);
			record.setParameters(parameters);
			record.setThrown(th);

			try {
				internalLogQueue.put(record);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

	/**
	 * The PrintStreams below autoflush, so each println reaches flush() and becomes one record. A
	 * flush that holds only a line separator is skipped.
	 */
	private class LoggingOutputStream extends ByteArrayOutputStream {
		private final String			lineSeparator	= System.getProperty("line.separator");
		private final static int	INITIAL_BUFFER_SIZE	= 8192;
		private Logger						logger;
		private Level							level;

		public LoggingOutputStream(Logger logger, LogLevel level) {
			super(INITIAL_BUFFER_SIZE);
			this.logger = logger;
			this.level = level;
		}
		
		@Override
		public synchronized void flush() throws IOException {
			super.flush();

			String message = toString();
			reset();

			if (message.length() != 0 && !message.equals(lineSeparator)) {
				logger.log(level, message, null, null);
			}
		}

		@Override
		public synchronized void reset() {
			super.reset();
			// A buffer larger than 16384 bytes is replaced with a fresh 8192-byte one, so one long
			// burst does not pin memory.
			if (buf != null && buf.length > (INITIAL_BUFFER_SIZE * 2)) { // drop a buffer that grew past twice its initial size
				buf = new byte[INITIAL_BUFFER_SIZE];
			}
		}
	}

	public void redirectSystemErr() {
		// Creates a "stderr" log in systemErr.log at level STDERR and gives all its appenders the
		// plain SystemOutFormatter.
		Logger stdErrLogger = addLog("stderr", "systemErr.log", null);
		stdErrLogger.setLevel(LogLevel.STDERR);

		SystemOutFormatter sysFormatter = new SystemOutFormatter();

		for (LogAppender a : stdErrLogger.getAppenders()) {
			a.setFormatter(sysFormatter);
		}

		redirectSystemErr(stdErrLogger);
	}

	public void redirectSystemErr(Logger logger) {
		setLogToConsole(false);

		// Autoflush is on so output reaches the logger line by line.
		System.setErr(new PrintStream(new LoggingOutputStream(logger, LogLevel.STDERR), true));
	}

	public void redirectSystemOut() {
		Logger stdOutLogger = addLog("stdout", "systemOut.log", null);
		stdOutLogger.setLevel(LogLevel.STDOUT);

		SystemOutFormatter sysFormatter = new SystemOutFormatter();

		for (LogAppender a : stdOutLogger.getAppenders()) {
			a.setFormatter(sysFormatter);
		}

		redirectSystemOut(stdOutLogger);
	}

	public void redirectSystemOut(Logger logger) {
		setLogToConsole(false);

		System.setOut(new PrintStream(new LoggingOutputStream(logger, LogLevel.STDOUT), true));
	}

	public void addServerAppender(Level level) {
		// Runs only once. Both this and the SMTP appender hang off the same "octopus.error.log"
		// logger, which later addLog calls use as parent. Records are delayed 30 seconds.
		if (serverAppender == null) {
			rootLogger = getLogger("octopus.error.log");
			serverAppender = new DelayedAppender(30, TimeUnit.SECONDS);
			serverAppender.setLevel(level);
			rootLogger.addApender(serverAppender);
		}
	}

	public void addSmtpAppender(Level level) {
		if (smtpAppender == null) {
			rootLogger = getLogger("octopus.error.log");
			smtpAppender = new DelayedAppender(30, TimeUnit.SECONDS);
			smtpAppender.setLevel(level);
			rootLogger.addApender(smtpAppender);
		}
	}

	public String getStatus() {
		// Gives, for example, "Permanent: 12, Parametrized: 3". The parametrized count may include
		// entries whose loggers have already been collected.
		StringBuilder sb = new StringBuilder("Permanent: ").append(loggers.size()).append(", Parametrized: ").append(parametrizedLoggers.size());
		return sb.toString();
	}

	public Logger findLogger(String loggerName) {
		// Adds the "LogTopic." prefix if missing and never creates a logger, returning null for
		// unknown names.
		if (!loggerName.startsWith("LogTopic.")) {
			loggerName = "LogTopic." + loggerName;
		}
		return loggers.get(loggerName);
	}
}
