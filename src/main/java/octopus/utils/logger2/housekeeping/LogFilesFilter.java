package octopus.utils.logger2.housekeeping;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Accepts plain log files, and optionally zipped ones, whose last modification is at or before the
 * cutoff set through setCal. One instance is reconfigured between passes, so the flags must be set
 * before each listing.
 */
public class LogFilesFilter implements FileFilter {

    private Calendar cal;
    private boolean uncompressedFilesOnly = false;

    /**
     * Checks if the filename ends with .log (or .log.zip, unless accepting uncompressed files only) and if last
     * modification timestamp is not after the specified threshold.
     */
    public boolean accept(File pathname) {
        // The cutoff is inclusive, and setCal must be called first or this throws. Names are
        // lowercased with an English locale so "APP.LOG" matches the same way on every default
        // locale.
        return pathname.isFile() &&
                (pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".log") ||
                (!uncompressedFilesOnly && pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".log.zip"))) &&
                        pathname.lastModified() <= cal.getTimeInMillis();
    }

    /**
     * Sets the date to be used for accepting files. Only files older than specified date timestamp (last modification
     * timestamp) will be accepted.
     * @param cal The date to be used for accepting files. Files newer than this date will not be accepted.
     */
    public void setCal(Calendar cal) {
        this.cal = cal;
    }

    /**
     * Should the filter accept unprocessed files only (meaning only files with .log extension). Used during archiving,
     * to make sure next archiving run will not zip the files again.
     * @param uncompressedFilesOnly If set to false, the filter will accept also zipped files. By default it's false.
     */
    public void setUncompressedFilesOnly(boolean uncompressedFilesOnly) {
        this.uncompressedFilesOnly = uncompressedFilesOnly;
    }
}
