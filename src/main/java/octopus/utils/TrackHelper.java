/*
 * Lets code report progress to the Tracker serving the current thread without passing it along. A
 * tracker set per thread through setTracker or run comes first; failing that, the running thread
 * itself is used if it implements Tracker. started, finished and setProgress do nothing when
 * neither exists.
 */
package octopus.utils;

public class TrackHelper {

    private static final ThreadLocal<Tracker> TRACKER = new ThreadLocal<>();

    public static Tracker getCurrentThreadTracker() {
        Tracker tracker = getTracker();
        if (tracker != null) return tracker;
        Thread thread = Thread.currentThread();
        if (thread instanceof Tracker) return (Tracker)thread;
        return null;
    }

    public static Tracker setTracker(Tracker tracker) {
        Tracker old = getTracker();
        TRACKER.set(tracker);
        return old;
    }

    public static Tracker getTracker() {
        return TRACKER.get();
    }

    public static Tracker clearTracker() {
        Tracker tracker = getTracker();
        TRACKER.remove();
        return tracker;
    }

    /**
     * Installs the tracker only while runnable runs and restores the previous one in finally, so
     * nested calls unwind even when runnable throws.
     */
    public static void run(Runnable runnable, Tracker tracker) {
        Tracker old = setTracker(tracker);
        try {
            runnable.run();
        }
        finally {
            setTracker(old);
        }
    }

    public static void started() {
        Tracker tracker = getCurrentThreadTracker();
        if (tracker != null) tracker.started();
    }

    public static void finished() {
        Tracker tracker = getCurrentThreadTracker();
        if (tracker != null) tracker.finished();
    }

    public static void setProgress(double progress) {
        Tracker tracker = getCurrentThreadTracker();
        if (tracker != null) tracker.setProgress(progress);
    }
}
