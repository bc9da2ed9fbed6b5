/*
 * Each Logger is a named node in a tree of loggers, and the static getLogger methods only delegate
 * to the LogManager singleton. A logging call first checks this logger's level, then builds a
 * LogRecord whose logger name and parameters include the default parameters. It stamps the record
 * and puts it on the blocking queue given to the constructor. publish handles the other end,
 * passing a record to this logger's appenders and then up the parent chain. The topic-taking
 * methods send a message to the topic's logger, which carries this logger's default parameters.
 */
package octopus.utils.logger2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import octopus.utils.Utils;

/**
 * Controller for particular logging store (app.log, agent.log, ...)
 * Records are put into a shared queue; a background thread takes them from the queue and writes them out.
 */
public class Logger {

    /**
     * parent and useParentLogger together decide how far publish forwards a record up the tree;
     * getAppenders also falls back to the parent.
     */
    private Logger parent;
    private boolean useParentLogger = true;
    /**
     * Records below this level are dropped before any LogRecord is built; the parent's level is
     * not consulted.
     */
    private Level level = Level.INFO;
    private Set<LogAppender> appenders = new HashSet<LogAppender>();
    private String loggerName;
    /**
     * Already converted to strings and appended after every call's own parameters; also passed to
     * LogManager to name and look up this logger.
     */
    private Object[] defaultParams;
    private final BlockingQueue<LogRecord> logQ;
    private LogManager logManager = LogManager.getInstance();


    /**
     * Creation and any reuse of loggers happen inside LogManager, not here.
     */
    public static Logger getLogger(String logger) {
        return LogManager.getInstance().getLogger(logger);
    }

    public static Logger getLogger(String logger, Object... defaultParameters) {
        return LogManager.getInstance().getLogger(logger, defaultParameters);
    }

    public static Logger getLogger(Enum logTopic) {
        return LogManager.getInstance().getLogger(logTopic);
    }

    public static Logger getLogger(Enum logTopic, Object... defaultParams) {
        return LogManager.getInstance().getLogger(logTopic, defaultParams);
    }

    public static Logger getLogger(Enum logTopic, Logger logger) {
        // Reuses another logger's default parameters, so records of the new topic logger carry the
        // same context values.
        return getLogger(logTopic, logger.defaultParams);
    }

    Logger(BlockingQueue<LogRecord> logQ,String loggerName) {
        this.loggerName = loggerName;
        this.logQ = logQ;
    }

    Logger(BlockingQueue<LogRecord> logQ,String loggerName, Object... defaultParams) {
        this(logQ,loggerName);

        // Runs while this.defaultParams is still null, so it only converts the given values; a
        // null array leaves defaultParams null.
        this.defaultParams = mergeAndConvertParameters(defaultParams);
    }
    
    // below are methods analogues to java.util.logging.Logger + some extras
    
    public void info(String message, Throwable th, Object... params) {
        log(LogLevel.INFO, message, th, params);
    }

    public void info(String message) {
        // A null params array makes createRecord use the default parameters unchanged.
        log(LogLevel.INFO, message, null, null);
    }
    
    public void info(String message, Throwable th) {
        log(LogLevel.INFO, message, th);
    }

    public void info(String message, Object... params) {
        log(LogLevel.INFO, message, null, params);
    }

    public void info(Throwable th) {
        // The record's message is the throwable's message, which may be null.
        log(LogLevel.INFO, th.getMessage(), th, null);
    }

    /**
     * Waits at most once per call before enqueuing; the thread named LogWriter never waits here,
     * whatever the queue size.
     */
    public void log(LogRecord record) {
        try {
			int size = logQ.size();
			// The size is read outside the lock, so concurrent callers can still push the queue
			// past getMaxQueueSize; the check only slows producers down.
			if (!"LogWriter".equals(Thread.currentThread().getName()) && (size >= logManager.getMaxQueueSize())) {
				// queue is full: block the caller for a moment so the writer can catch up
				Utils.sleep(2*LogManager.FLUSH_INTERVAL);
				// The warning goes to the log manager's internal queue, not through log() again, so
				// the calling thread waits only once however long the queue stays full.
				logManager.log(LogLevel.WARNING, "There were too many records in the logging queue (" + size + ") so this thread was blocked for a moment", null, defaultParams);
			}
			// Stamping and enqueuing under one lock keeps queued records in timestamp order across
			// threads; the enqueue time replaces the time LogRecord set when it was created.
			synchronized (logQ) {
				record.setMillis(System.currentTimeMillis());
				// If put is interrupted, the record is dropped and the caller gets no exception.
				logQ.put(record);
			}
        } catch (InterruptedException ignored){}
    }

    public void warning(String message, Throwable th, Object... params) {
        log(LogLevel.WARNING, message, th, params);
    }

    public void warning(String message) {
        log(LogLevel.WARNING, message, null, null);
    }
    
    public void warning(String message, Throwable th) {
        log(LogLevel.WARNING, message, th);
    }

    public void warning(String message, Object... params) {
        log(LogLevel.WARNING, message, null, params);
    }

    public void warning(Throwable th) {
        log(LogLevel.WARNING, th.getMessage(), th, null);
    }

    public void error(String message, Throwable th, Object... params) {
        log(LogLevel.ERROR, message, th, params);
    }

    public void error(String message) {
        log(LogLevel.ERROR, message, null, null);
    }

    public void error(String message, Throwable th) {
        log(LogLevel.ERROR, message, th);
    }

    public void error(String message, Object... params) {
        log(LogLevel.ERROR, message, null, params);
    }

    public void error(Throwable th) {
        log(LogLevel.ERROR, th.getMessage(), th, null);
    }

    public void fatal(String message, Throwable th, Object... params) {
        log(LogLevel.FATAL, message, th, params);
    }

    public void fatal(String message) {
        log(LogLevel.FATAL, message, null, null);
    }
    
    public void fatal(String message, Throwable th) {
        log(LogLevel.FATAL, message, th);
    }

    public void fatal(String message, Object... params) {
        log(LogLevel.FATAL, message, null, params);
    }

    public void fatal(Throwable th) {
        log(LogLevel.FATAL, th.getMessage(), th, null);
    }

    public void trace(String message, Throwable th, Object... params) {
        log(LogLevel.TRACE, message, th, params);
    }

    public void trace(String message) {
        log(LogLevel.TRACE, message, null, null);
    }

    public void trace(String message, Throwable th) {
        log(LogLevel.TRACE, message, th);
    }

    public void trace(String message, Object... params) {
        log(LogLevel.TRACE, message, null, params);
    }

    public void trace(Throwable th) {
        log(LogLevel.TRACE, th.getMessage(), th, null);
    }

    public void debug(String message, Throwable th, Object... params) {
        log(LogLevel.DEBUG, message, th, params);
    }

    public void debug(String message) {
        log(LogLevel.DEBUG, message, null, null);
    }

    public void debug(String message, Throwable th) {
        log(LogLevel.DEBUG, message, th);
    }

    public void debug(String message, Object... params) {
        log(LogLevel.DEBUG, message, null, params);
    }

    public void debug(Throwable th) {
        log(LogLevel.DEBUG, th.getMessage(), th, null);
    }


    // getters/setters
    public Set<LogAppender> getAppenders() {
        // Climbs to the nearest logger with a non-empty set: if child and parent are empty and the
        // grandparent has {A}, the result is {A}. With no such ancestor, this logger's own empty
        // set is returned. The result is the live set, not a copy.
        Set<LogAppender> retVal = appenders;

        Logger l = this;
        while( retVal.isEmpty() && l.getParent() != null ) {
            l = l.getParent();
            retVal = l.getAppenders();
        }

        return retVal;
    }

    /**
     * Replaces the set that addApender, publish, flush and close use; the given set is kept, not
     * copied.
     */
    public void setAppenders(Set<LogAppender> appenders) {
        this.appenders = appenders;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Logger getParent() {
        return parent;
    }

    public void setParent(Logger parent) {
        this.parent = parent;
    }

    public boolean isUseParentLogger() {
        return useParentLogger;
    }

    public void setUseParentLogger(boolean useParentLogger) {
        this.useParentLogger = useParentLogger;
    }

    public void addApender(LogAppender appender) {
        appenders.add(appender);
    }

    public String getLoggerName() {
        return loggerName;
    }


    /**
     * The thread id is narrowed from long to int because LogRecord.setThreadID takes an int;
     * LogManager builds the logger name from this logger's name and default parameters.
     */
    public LogRecord createRecord(Level level, String message, Throwable ex, Object... params) {
        LogRecord record = new LogRecord(level, message);
        record.setThreadID((int)Thread.currentThread().getId());
        record.setLoggerName(logManager.getLoggerFullName(loggerName, defaultParams));
        record.setParameters(mergeAndConvertParameters(params));
        record.setThrown(ex);

        return record;
    }

    /**
     * The level check comes first, so a filtered call never converts its parameters or calls
     * toLogXML.
     */
    public void log(Level level, String message, Throwable ex, Object[] params) {
        if (isLoggable(level)) {
            LogRecord record = createRecord(level,message,ex,params);
            log(
                    record
            );
        }
    }

    /**
     * Lets callers skip costly message building; it checks only this logger's own level.
     */
    public boolean wouldLog(Level level) {
        return isLoggable(level);
    }

    /**
     * A Throwable goes to the record's thrown slot with no call parameters. Any other value,
     * including a null variable, becomes a one-element array, and the defaults are appended after
     * it.
     */
    public void log(Level level, String msg, Object param) {
        if (param instanceof Throwable) {
            log(level,msg,(Throwable) param,null);
        } else {
            log(level,msg,null,new Object[]{param});
        }
    }

    public void log(Level level, String msg, Object[] params) {
        log(level,msg,null,params);
    }

    public void log(Level level, String msg, Throwable thrown) {
        log(level,msg,thrown,null);
    }

    public void log(Level level, Throwable thrown) {
        log(level,thrown.getMessage(),thrown,null);
    }

    // write to appenders, then pass on to the parent
    public void publish(LogRecord record) {

        // Uses only this logger's own appenders, not the parent fallback of getAppenders.
        // Forwarding continues until a logger has useParentLogger false or no parent, so each
        // ancestor's appenders can write the same record.
        for(LogAppender i:appenders) {
            i.publish(record);
        }

        if (isUseParentLogger() && parent != null) {
            parent.publish(record);
        }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // remove promise
        LogManager.getInstance().requestLoggerRemove(loggerName, defaultParams);

        for(LogAppender a:appenders) {
            a.close();
        }
    }

    /**
     * An IOException from one appender is ignored so the remaining appenders still get closed.
     */
    void close(){
        // release appenders
        for(LogAppender a:appenders) {
            try{
                a.close();
            }catch(IOException ex){

            }
        }
    }

    // support toXML()
    // merge default params
    private Object[] mergeAndConvertParameters(Object[] params) {
        // With no call parameters, returns the default array itself, not a copy.
        if (params == null) return defaultParams;

        int _paramsLength = params!=null?params.length:0;
        int _defaultParamsLength = defaultParams!=null?defaultParams.length:0;
        // Call parameters come first and defaults last: with defaults ["src"] and params [obj, new
        // Object[]{1, 2}, 7], the result is [obj.toString(), "[1, 2]", "7", "src"].
        Object[] converted = new Object[_paramsLength + _defaultParamsLength];
        for(int i=0;i<_paramsLength;i++) {
            Object p = params[i];
            if (p instanceof Loggable) {
                // toLogXML is called with tag "params" and an empty list, and the returned Element
                // is stored as its XML text.
                converted[i] = ((Loggable) p).toLogXML("params",new LinkedList()).asXML();

            } else if (p instanceof Object[]) {
                // Arrays.toString is not recursive, so arrays nested inside show their default
                // toString.
                converted[i] = Arrays.toString((Object[]) p);
            } else {
                // A null value stays null rather than becoming "null".
                converted[i] = p!=null?p.toString():p;
            }
        }

        if (defaultParams != null && _defaultParamsLength>0) {
            System.arraycopy(defaultParams,0,converted,_paramsLength,_defaultParamsLength);
        }

        return converted;
    }

    /**
     * Flushes only this logger's own appenders, not the parent's.
     */
    void flush() {
        for(LogAppender a:appenders) {
            a.flush();
        }
    }

	/* METHODS FOR LOGGING WITH LOGTOPIC */
    public void info(Enum topic, String message, Throwable th){
    																		// Each topic method looks up the topic's logger
    																		// through LogManager on every call, passing this
    																		// logger's default parameters. That logger's level,
    																		// not this one's, decides whether the message is
    																		// kept.
    																		getLogger(topic, defaultParams).info(message, th);
    }

    public void info(Enum topic, String message, Object... params){
    																		getLogger(topic, defaultParams).info(message, params);
    }                                                                                                            

    public void info(Enum topic, String message, Throwable th, Object... params){
    																		getLogger(topic, defaultParams).info(message, th, params);
    }
	
    public void trace(Enum topic, String message, Throwable th){
    																		getLogger(topic, defaultParams).trace(message, th);
    }

    public void trace(Enum topic, String message, Object... params){
    																		getLogger(topic, defaultParams).trace(message, params);
    }

    public void trace(Enum topic, String message, Throwable th, Object... params){
    																		getLogger(topic, defaultParams).trace(message, th, params);
    }
    
    public void debug(Enum topic, String message, Throwable th){
																			getLogger(topic, defaultParams).debug(message, th);
    }
    
    public void debug(Enum topic, String message, Throwable th, Object... params){
																			getLogger(topic, defaultParams).debug(message, th, params);
    }
    
    public void debug(Enum topic, String message, Object... params){
																			getLogger(topic, defaultParams).debug(message, params);
    }
    
    public void error(Enum topic, String message, Throwable th){
																			getLogger(topic, defaultParams).error(message, th);
    }
    
    public void error(Enum topic, String message, Throwable th, Object... params){
    																		getLogger(topic, defaultParams).error(message, th, params);
    }
    
    public void error(Enum topic, String message, Object... params){
    																		getLogger(topic, defaultParams).error(message, params);
    }
    
    public void fatal(Enum topic, String message){
																			getLogger(topic, defaultParams).fatal(message);
    }
    
    public void fatal(Enum topic, String message, Throwable th, Object... params){
    																		getLogger(topic, defaultParams).fatal(message, th, params);
    }
    
    public void fatal(Enum topic, String message, Object... params){
    																		getLogger(topic, defaultParams).fatal(message, params);
    }
    
    public void warning(Enum topic, String message, Object... params){	
    																		getLogger(topic, defaultParams).warning(message, params);
    }
    
    public void warning(Enum topic, String message, Throwable th){
    																		getLogger(topic, defaultParams).warning(message, th);
    }
    
    public void warning(Enum topic, String message, Throwable th, Object... params){
																			getLogger(topic, defaultParams).warning(message, th, params);
    }
    
    // getters/setters
    public Object[] getParameters()
    {
    	// Returns the converted default array itself, so changes to it reach every later record of
    	// this logger.
    	return defaultParams;
    }
    
    public Logger copyTo(Enum targetLogger)
    {
    	// Same result as getLogger(targetLogger, this).
    	return getLogger(targetLogger, defaultParams);
    }
    
    private boolean isLoggable(Level l) {
        // Compares numeric level values: with the level set to Level.WARNING (900), an INFO record
        // (800) is dropped and a SEVERE one (1000) is kept.
        return l.intValue() >= this.level.intValue();
    }

}
