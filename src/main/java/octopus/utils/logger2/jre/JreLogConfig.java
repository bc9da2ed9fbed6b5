/*
 * Keeps one shared registry of java.util.logging loggers, keyed by name, whose file output goes
 * through DateTimeRollingFileHandler. configure copies the directory mode, base directory and
 * roll-over settings from a LogManager. addLog reads those settings only when it builds a handler,
 * so loggers added before configure keep the earlier values.
 */
package octopus.utils.logger2.jre;

import java.util.HashMap;
import java.util.logging.Level;

import octopus.utils.logger2.AbstractLogManager;
import octopus.utils.logger2.LogManager;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;
import octopus.utils.logger2.OctopusLogFormatter;

public class JreLogConfig extends AbstractLogManager {

    private static JreLogConfig inst;

    Logger log = Logger.getLogger(LogTopic.Logging.JRE);
    private final HashMap<String, java.util.logging.Logger> loggers = new HashMap<String, java.util.logging.Logger>();

    /**
     * Constructor.
     */
    private JreLogConfig() {
        // singleton
    }

    public static synchronized JreLogConfig getInstance() {
        if (inst == null) {
            inst = new JreLogConfig();
        }

        return inst;
    }

    public java.util.logging.Logger addLog(String name, String filename) {
        return addLog(name, filename, getDefaultLevel());
    }

    public java.util.logging.Logger addLog(String name, String filename, Level level) {
        java.util.logging.Logger logger;

        // The lookup and the insert share one lock, so two threads adding the same name get the
        // same logger. A name that is already cached returns at once, and its file and level stay
        // as they were.
        synchronized (loggers) {
            logger = loggers.get(name);
            if (logger != null) {
                return logger;
            }
            logger = java.util.logging.Logger.getLogger(name);

            loggers.put(name, logger);
        }

        // A null filename leaves the logger with no handler of its own.
        if (filename != null) {
            DateTimeRollingFileHandler fileHandler = new DateTimeRollingFileHandler(getFileName(filename, ".log"));
            fileHandler.setRollOver(getRollOverInterval(), getRollOverUnit());
            fileHandler.setFormatter(new OctopusLogFormatter());
            fileHandler.setLevel(level);
            logger.addHandler(fileHandler);
        }

        // Records are not passed to the root logger's handlers, so a file-backed log writes only
        // to its own file.
        logger.setUseParentHandlers(false);
        logger.setLevel(level);

        log.info("Configured log: {0}, file: {1}, level: {2}", name, filename, level.getName());
        return logger;
    }

    public void configure(final LogManager logManager) {
        setDirectoryBased(logManager.isDirectoryBased());
        setBaseDir(logManager.getBaseDir());
        setRollOver(logManager.getRollOverInterval(), logManager.getRollOverUnit());
    }

    public void setLogLevel(String logName, Level level) {
        // The lookup goes straight to java.util.logging rather than the cache, so the level can be
        // set on any named logger.
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(logName);
        logger.setLevel(level);
    }

    public void addLog(java.util.logging.Logger parentLogger, String name) {
        java.util.logging.Logger logger = addLog(name, null);
        // The child has no file of its own and turns parent handlers back on, so its records go
        // out through the parent's handlers.
        logger.setParent(parentLogger);
        logger.setUseParentHandlers(true);
    }

}
