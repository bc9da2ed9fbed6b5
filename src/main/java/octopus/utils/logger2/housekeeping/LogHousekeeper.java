package octopus.utils.logger2.housekeeping;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import octopus.utils.SysUtils;
import octopus.utils.logger2.AbstractRollingFileAppender;
import octopus.utils.logger2.LogAppender;
import octopus.utils.logger2.LogManager;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

/**
 * Archives old files and removes them eventually.
 *
 */
public class LogHousekeeper implements Runnable {

    private String baseDir = null;

    private int archiveLimit = 0;
    private int archiveUnit;
    private int purgeLimit = 0;
    private int purgeUnit;
    private boolean deleteEmptyDirs = true;

    /**
     * This filter is shared by the purge and archive passes; run reconfigures it before each, so
     * concurrent runs would interfere.
     */
    private final LogFilesFilter filesFilter = new LogFilesFilter();

    public LogHousekeeper() {
    }

    /** @see java.lang.Runnable#run() */
    @Override
    public void run() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Logger log = Logger.getLogger(LogTopic.Logging.OCTOPUS);

        if (baseDir != null) {
            File bDir = new File(baseDir);

            // Rolling appenders are closed first so their current files are released before
            // deleting or zipping; other appenders are left open.
            for (LogAppender appender : LogManager.getInstance().getAllAppenders()) {
                try {
                    if (appender instanceof AbstractRollingFileAppender) {
                        appender.close();
                    }
                } catch (IOException e) {
                    // swallow
                }
            }

            // Purging runs before archiving, so files past the purge cutoff are deleted rather
            // than zipped and then deleted in the same run.
            if (purgeLimit > 0) {
                try {
                    Calendar cal = initCal(purgeUnit, purgeLimit);

                    log.info("Started purging files older than {1} in \"{0}\"", baseDir, dateFormat.format(cal.getTime()));

                    // Purging must also match .log.zip files, otherwise archives left by earlier
                    // runs would never be removed.
                    filesFilter.setUncompressedFilesOnly(false);
                    filesFilter.setCal(cal);

                    for (File dir : SysUtils.getInstance().listDirectories(bDir)) {
                        for (File file : dir.listFiles(filesFilter)) {
                            // read before deleting, a deleted file reports 0
                            long lastModified = file.lastModified();
                            if (file.delete()) {
                                log.info("Purged \"{0}\", {1}", file.getAbsolutePath(), dateFormat.format(lastModified));
                            } else {
                                log.error("Failed to purge file", "file", file.getAbsolutePath());
                            }
                        }
                        // Emptied folders are removed when deleteEmptyDirs is set; a folder is
                        // reported only while it still holds files past the purge limit.
                        if (deleteEmptyDirs && dir.listFiles().length == 0) {
                            SysUtils.getInstance().deleteDir(dir);
                        } else if (dir.listFiles(filesFilter).length > 0) {
                            log.error("Failed to purge folder, there are still some files present", "folder", dir, "files", dir.list());
                        }
                    }

                    log.info("Finished purging of \"{0}\"", baseDir);
                } catch (Exception ex) {
                    log.warning("Log files housekeeping exception, {0}", ex);
                }
            } else {
                log.warning("Purging of log files is disabled");
            }

            if (archiveLimit > 0) {
                try {
                    Calendar cal = initCal(archiveUnit, archiveLimit);

                    log.info("Started archiving files older than {1} in \"{0}\"", baseDir, dateFormat.format(cal.getTime()));

                    // Only plain .log files are zipped, so an existing .log.zip is never
                    // compressed again.
                    filesFilter.setUncompressedFilesOnly(true);
                    filesFilter.setCal(cal);

                    for (File dir : SysUtils.getInstance().listDirectories(bDir)) {
                        for (File file : dir.listFiles(filesFilter)) {
                            try {
                                // The original is deleted only after zip returns; if zipping
                                // throws, the file stays and the loop goes on to the next one.
                                SysUtils.getInstance().zip(file);
                                // read before deleting, a deleted file reports 0
                                long lastModified = file.lastModified();
                                if (file.delete()) {
                                    log.info("Archived \"{0}\", {1}", file.getAbsolutePath(), dateFormat.format(lastModified));
                                } else {
                                    log.error("Failed to purge original file after compressing", "file", file.getAbsolutePath());
                                }
                            } catch (Exception ex) {
                                log.error("Failed to archive file\"{0}\"", file, ex);
                            }
                        }
                    }

                    log.info("Finished archiving \"{0}\"", baseDir);
                } catch (Exception ex) {
                    log.warning("Log files housekeeping exception, {0}", ex);
                }
            } else {
                log.warning("Archiving of log files is disabled");
            }
        } else {
            log.warning("Base dir not specified, I will not work");
        }
    }

    /**
     * Sets how long (in archive units) the monitor will keep uncompressed files before archiving them.
     *
     * @param archiveLimit
     *            Log files older than this will be compressed. Default value 0 (or any non-positive value) means do
     *            not archive anything.
     */
    public void setArchiveLimit(int archiveLimit) {
        this.archiveLimit = archiveLimit;
    }

    public void setArchiveUnit(int archiveUnit) {
        this.archiveUnit = archiveUnit;
    }

    /**
     * Sets the location of the base dir to process.
     *
     * @param baseDir
     *            Full path to the directory with log files and subdirectories.
     */
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Sets how long (in purge units) the monitor will keep log files before deleting them.
     *
     * @param purgeLimit
     *            Log files older than this will be deleted. Default value 0 (or any non-positive value) means do
     *            not delete anything.
     */
    public void setPurgeLimit(int purgeLimit) {
        this.purgeLimit = purgeLimit;
    }

    public void setPurgeUnit(int purgeUnit) {
        this.purgeUnit = purgeUnit;
    }

    public void setDeleteEmptyDirs(boolean deleteEmptyDirs) {
        this.deleteEmptyDirs = deleteEmptyDirs;
    }

    /**
     * Initialize the date object to today 00:05 UTC, moved back by the specified limit of units.
     */
    private Calendar initCal(int unit, int limit) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 5);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Any Calendar field constant works as a unit, so the limit may count days, months or
        // other fields.
        cal.add(unit, limit * -1);

        return cal;
    }
}
