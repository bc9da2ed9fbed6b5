/*
 * Runs as a daemon thread that measures the total and usable space of one path every interval ms,
 * compares the free percentage with three thresholds and tells every registered listener through
 * exactly one of four callbacks per poll. It also keeps a sliding window of usable-space samples
 * spanning about five minutes; when space has shrunk across that window, it extrapolates the
 * minutes left until the disk is full and may send an extra fatal or error event of the FUTURE
 * kind. The fire methods swallow exceptions from listeners, so one failing listener neither skips
 * the others nor stops the loop.
 */
package octopus.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Producer of {@code FreeSpaceCheckerListener} events.
 */
public class FreeSpaceChecker extends Thread {
    public static final int THRESHOLD_UNSET = -1;
    
    /**
     * Used only to size the sample window, so the extrapolation looks back over roughly this many
     * milliseconds.
     */
    private static final int FREE_SPACE_DIFF_RANGE = 300000; // 5 minutes
    private static final int MINUTES_UNTIL_FULL_THRESHOLD_FATAL = 240; // 4 hours
    private static final int MINUTES_UNTIL_FULL_THRESHOLD_ERROR = 480; // 8 hours
    
    private final Set<FreeSpaceCheckerListener> listeners = new HashSet<>();
    // properties of checked dir
    private final String path;
    // checking interval in ms
    private final int interval;
    // thresholds values in free space percentage (0-100)
    private final int warningThreshold;
    private final int errorThreshold;
    private final int fatalThreshold;
    // number of measured free space values kept in history (at least 2)
    private final int freeSpaceHistoryItems;
    private final List<Long> freeSpaceHistory = new ArrayList<>();

    public FreeSpaceChecker(String path, int interval, int warningThreshold, int errorThreshold, int fatalThreshold, FreeSpaceCheckerListener listener) {
        this.path = path;
        this.interval = interval;
        // The window covers the range divided by the interval, with at least two samples so a rate
        // can be formed: 60000 ms gives 5 samples, while 1000000 ms gives 0 and is raised to 2;
        // the interval must be non-zero or this division throws.
        this.freeSpaceHistoryItems = Math.max(FREE_SPACE_DIFF_RANGE / interval, 2);
        this.warningThreshold = warningThreshold;
        this.errorThreshold = errorThreshold;
        this.fatalThreshold = fatalThreshold;
        
        // Comes after the field assignments because toString reads path, interval and the
        // thresholds.
        setName(toString());
        // A daemon thread does not keep the JVM alive once other threads end.
        setDaemon(true);

        addListener(listener);
    }

    @Override
    public void run() {
        while (true) {
            // Only InterruptedException is caught, so an exception from measuring the space, such
            // as a SecurityException, ends the thread.
            try {
                Pair<Long, Long> info = getSpaceInfo();
                double freeSpace = getFreeSpace(info);

                // notify about current free space
                FreeSpaceCheckerEvent event = FreeSpaceCheckerEvent.createCurrentFreeSpaceEvent(path, (float)freeSpace);
                // Levels are checked from most to least severe and a level set to THRESHOLD_UNSET
                // is skipped: with fatal 5, error 10 and warning 20, a free space of 7 % fires
                // only the error callback.
                if (fatalThreshold != THRESHOLD_UNSET && freeSpace < fatalThreshold) {
                    fireFatalThreshold(event);
                } else if (errorThreshold != THRESHOLD_UNSET && freeSpace < errorThreshold) {
                    fireErrorThreshold(event);
                } else if (warningThreshold != THRESHOLD_UNSET && freeSpace < warningThreshold) {
                    fireWarningThreshold(event);
                } else {
                    fireNoThreshold(event);
                }

                // notify when the disk might get full soon
                freeSpaceHistory.add(info.getSecond()); // info.second is usable space
                // Samples are trimmed from the oldest end, so once the list is full, first and
                // last lie (items - 1) intervals apart.
                if (freeSpaceHistory.size() >= freeSpaceHistoryItems) {
                    while (freeSpaceHistory.size() > freeSpaceHistoryItems) {
                        freeSpaceHistory.remove(0);
                    }
                    double first = freeSpaceHistory.get(0);
                    double last = freeSpaceHistory.get(freeSpaceHistory.size() - 1);
                    // Only a shrinking disk gives a positive rate; equal or growing values would
                    // divide by zero or give negative minutes, so no FUTURE event is sent.
                    if (first > last) {
                        // With 5 samples 60 s apart the span is 240 s; going from 12240000 to
                        // 12000000 bytes gives 1000 byte/s, and 12000000 / 1000 / 60 = 200
                        // minutes, which is within 240 and fires fatal.
                        double rate = (first - last) / ((freeSpaceHistoryItems - 1) * (interval / 1000.0)); // byte/s
                        double remainingMinutes = (((double)info.getSecond()) / rate) / 60.0;
                        if (remainingMinutes <= MINUTES_UNTIL_FULL_THRESHOLD_FATAL) {
                            fireFatalThreshold(FreeSpaceCheckerEvent.createFutureFreeSpaceEvent(path, (float)remainingMinutes));
                        } else
                        if (remainingMinutes <= MINUTES_UNTIL_FULL_THRESHOLD_ERROR) {
                            fireErrorThreshold(FreeSpaceCheckerEvent.createFutureFreeSpaceEvent(path, (float)remainingMinutes));
                        }
                    }
                }

                // An interrupted sleep is ignored and the loop measures again at once; the loop
                // has no exit.
                sleep(interval);
            } catch (InterruptedException ignored) {}
        }
    }

    /** Adds a new free space checker listener */
    public final void addListener(FreeSpaceCheckerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public String getPath() {
        return path;
    }

    /** @return percentage of free space on the device in percent (0-100) */
    public double getFreeSpace() {
        return getFreeSpace(getSpaceInfo());
    }

    /** @return percentage of free space on the device in percent (0-100); uses given space info data */
    public double getFreeSpace(Pair<Long, Long> info) {
        // File.getTotalSpace returns 0 for a path that names no partition, so such a path reads as
        // a full disk instead of dividing by zero.
        if (info.getFirst() == 0) {
            // also count as full disk (0)
            return 0;
        } else {
            return (double)info.getSecond() / info.getFirst() * 100.0; // usable space / total space in percent
        }
    }

    /** @return total space in the disk in bytes */
    public long getTotalSpace() {
        File file = new File(path);
        try {
            long totalSpace = file.getTotalSpace();
            // A zero result and any exception both give 0, matching how getFreeSpace treats a
            // missing partition.
            if (totalSpace != 0) {
                return totalSpace;
            }
        } catch (Exception ex) {}
        return 0;
    }

    @Override
    public String toString() {
        // The interval is shown in whole seconds by integer division, so 500 ms prints as 0.
        return "FreeSpaceChecker@" + hashCode() + " on " + path + ", every " + (interval / 1000) + " [s]" + " with thresholds " + warningThreshold + ", " + errorThreshold + ", " + fatalThreshold;
    }

    /**
     * @return pair of total space and available space in bytes, it may throw security exception
     */
    private Pair<Long, Long> getSpaceInfo() {
        File file = new File(path);
        // Usable space is what this JVM can write and can be less than the raw free space; both
        // the percentage and the rate use it.
        return new Pair<>(file.getTotalSpace(), file.getUsableSpace());
    }

    private void fireWarningThreshold(FreeSpaceCheckerEvent event) {
        for (FreeSpaceCheckerListener listener : listeners) {
            try {
                listener.warningThresholdReached(event);
            } catch (Exception ignored) {}
        }
    }

    private void fireErrorThreshold(FreeSpaceCheckerEvent event) {
        for (FreeSpaceCheckerListener listener : listeners) {
            try {
                listener.errorThresholdReached(event);
            } catch (Exception ignored) {}
        }
    }

    private void fireFatalThreshold(FreeSpaceCheckerEvent event) {
        for (FreeSpaceCheckerListener listener : listeners) {
            try {
                listener.fatalThresholdReached(event);
            } catch (Exception ignored) {}
        }
    }
    
    private void fireNoThreshold(FreeSpaceCheckerEvent event) {
        for (FreeSpaceCheckerListener listener : listeners) {
            try {
                listener.noThresholdReached(event);
            } catch (Exception ignored) {}
        }
    }
}
