package octopus.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import octopus.utils.logger2.Logger;

/**
 * Merges events arriving in short time period. A single runnable {@link #listener}
 * is scheduled till the time when no events arrive which triggers the scheduled
 * task, e.g. to prevent running the runnable too many times. A scheduled
 * runnable can be cancelled and re-scheduled by arrived events an unlimited number
 * of times but by default let it run maximally every {@link #maxWait} ms.
 * <p>
 * The logic of scheduling can be modified via options. By default
 * <ul>
 *   <li>the event merge does <strong>not wait</strong> for the first event and runs the
 *       task immediately</li>
 *   <li>and if the task is scheduled, it <strong>cannot be cancelled</strong>
 *       by a new event.</li>
 * </ul>
 * <p>
 * You can pass a timer which will be used for counting the maximum wait period. If
 * no timer is passed, an internal timer (thread) will be created.
 */
public class EventMerge implements Closeable {

    /**
     * Creates a new event merger with internally created timer. Similar to {@link #EventMerge(java.lang.Runnable, int, octopus.utils.Timer, octopus.utils.logger2.Logger) }.
     * @param listener task runnable
     * @param maxWait max time of waiting for events; 1000 [ms] means every second
     * @param logger logger
     */
    public EventMerge(Runnable listener, int maxWait, Logger logger) {
        this(listener, maxWait, null, logger);
    }

    /**
     * Creates a new event merger.
     * @param listener task runnable
     * @param maxWait max time of waiting for events; 1000 [ms] means every second;
     *   0 means don't wait, i.e. re-run so often as the events come
     * @param timer timer to use, if {@code null}, internal timer will be created
     * @param logger logger
     */
    public EventMerge(Runnable listener, int maxWait, Timer timer, Logger logger) {
        this.listener = listener;
        this.maxWait = maxWait;
        this.internalTimer = (timer == null);
        // notifyInGuiThread is read before the constructor body runs, so an internal timer always
        // starts with true; setNotifyInGuiThread changes it later.
        this.timer = !this.internalTimer ? timer : new Timer("EventMergeTimer for " + listener, notifyInGuiThread);
        this.logger = logger;
    }

    /**
     * Notify a new event arrival; {@link #listener} task will be scheduled,
     * an already scheduled task may be cancelled.
     */
    public void onEvent() {
        // Unless waitAlways is set, the first event of a burst runs the listener with no delay.
        onEvent(maxWait, waitAlways ? maxWait : 0);
    }

    /**
     * Notify a new event arrival; {@link #listener} task will be scheduled,
     * an already scheduled task may be cancelled.
     * @param standardMaxWait max time between two runs
     * @param firstEventMaxWait max time until running the first event
     */
    public synchronized void onEvent(final int standardMaxWait, final int firstEventMaxWait) {
        // After shutdown, events are dropped and nothing is scheduled.
        if (timer.isShutdown()) {
            return;
        }

        eventCnt++;

        if (cancelAlways) {
            cancelScheduled();
        }

        // recognize first event
        boolean firstEvent = (lastEvent == null || Utils.nanoTimeDiffInMillis(lastEvent, System.nanoTime()) > standardMaxWait);
        int wait = firstEvent ? firstEventMaxWait : standardMaxWait;
        
        // if there is a task waiting in schedule and that one will be triggered
        // with a maximum of {@code wait} ms from now, do nothing else
        Long delay = getDelay();
        // Updated before the early return, so every event, kept or not, restarts the quiet period.
        lastEvent = System.nanoTime();
        // A task already due within wait is kept, so a steady stream of events cannot keep
        // postponing the run. A task due later, e.g. one 800 ms away when an urgent event asks for
        // 0, is replaced.
        if (delay != null && delay <= wait) {
            return;
        }
        
        // if the task is scheduled, cancel it
        cancelScheduled();

        scheduledTask = timer.schedule(new Runnable() {

            @Override
            public void run() {
                synchronized (EventMerge.this) {
                    // Cleared under the lock before the listener runs, so an event arriving during
                    // the run schedules a new run.
                    scheduledTask = null;
                }
                // update lastEvent before running so that new events
                // which came during running can start a new event
                lastEvent = System.nanoTime();
                try {
                    listener.run();
                } catch (Exception e) {
                    // Only Exception is caught and logged; an Error still leaves run().
                    logger.error("EventMerge caught exception", e);
                }
            }

        }, wait);
    }

    /**
     * Notify an urgent event (e.g. eof), i.e. schedule listener task to run ASAP
     */
    public void onUrgentEvent() {
        // A task already due now is kept; any later one is replaced by one that runs at once.
        onEvent(0, 0);
    }

    /**
     * Cancel scheduled task
     */
    public synchronized void cancelScheduled() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    /** @param notifyInGuiThread true means {@link #timer} will run in GUI thread */
    public void setNotifyInGuiThread(boolean notifyInGuiThread) {
        this.notifyInGuiThread = notifyInGuiThread;
        timer.setRunInGuiThread(notifyInGuiThread);
    }

    /** @param waitAlways if set to true, the task for the first event is delayed by {@link #maxWait} as well */
    public void setWaitAlways(boolean waitAlways) {
        this.waitAlways = waitAlways;
    }

    /** @param cancelAlways if set to true, every arrived event cancels the scheduled task */
    public void setCancelAlways(boolean cancelAlways) {
        this.cancelAlways = cancelAlways;
    }

    /** @param maxWait max time of waiting for events; 1000 [ms] means every second */
    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    /** @return delay of scheduled task; {@code null} if no task was scheduled */
    public synchronized Long getDelay() {
        return isScheduled() ? Long.valueOf(scheduledTask.getDelay(TimeUnit.MILLISECONDS)) : null;
    }

    /** @return true if some event arrived and scheduled task was not executed yet */
    public synchronized boolean isScheduled() {
        return (scheduledTask != null) && !scheduledTask.isDone() && !scheduledTask.isCancelled();
    }

    /** @return properties object attached to this object */
    public Props getProps() {
        return props;
    }

    /** @param props properties to attach */
    public void setProps(Props props) {
        this.props = props;
    }

    /** @return number of arrived events since last call of {@link #resetEventCnt() } */
    public int getEventCnt() {
        return eventCnt;
    }

    /** Reset event counter back to zero */
    public void resetEventCnt() {
        eventCnt = 0;
    }

    /**
     * Timer task count, only for debugging
     * @return number of pending task in timer
     */
    public long getTaskCount() {
        return timer.getTaskCount();
    }

    @Override
    public void close() {
        // A timer passed in by the caller is left running; only an internal timer is shut down
        // here.
        if (internalTimer) {
            timer.shutdown();
        }
        synchronized (this) {
            if (scheduledTask != null) {
                // The pending run is cancelled without interrupting one in progress.
                scheduledTask.cancel(false);
            }
        }
    }

    private Runnable listener;
    private int maxWait;
    private Timer timer;
    private boolean internalTimer;
    private Long lastEvent; // nano-time or null
    private ScheduledFuture<?> scheduledTask;
    // options
    private boolean waitAlways = false;
    private boolean cancelAlways = false;
    private boolean notifyInGuiThread = true;
    private Props props;
    private int eventCnt;
    private Logger logger;
}
