package octopus.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * A Timer that Guarantees that the code inside of the timerAction is only ran synchronously, as well as giving the option to run it inside of the GUI Thread.
 * @see #edtTimer
 * @see #getEdtTimer()
 *
 */
public class Timer implements Closeable
{
	/**
	 * Same semantics as {@link java.util.Timer} however this class can not be used as daemon and the delay is shorter (millisecond accuracy instead of 1-2 seconds).
	 * This class has the benefit to guarantee that the code passed in is only run synchronously. E.g. if a repeated task is scheduled to run every 50ms with fixed rate,
	 * however in the meantime the code takes 150ms to execute, then only the first execution will be repeated every 50 ms, for example
	 * t=0=1x, t=50, 100, 150 -> are missed, t=200, 250 -> 3rd execution, etc. So if two schedules are added, only one will be executed, overlapping never occurs, no matter 
	 * which schedule function is used, etc...
	 * 
	 * Furthermore, 'afterShutdown'Policy is set to not run scheduled tasks.
	 * This behavior should *not* be confused with Java's ScheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(boolean) which
	 * refers to the policy of whether or not to execute delayed task if 'shutdown()' is called *externally* (which they should not be called externally anyway).
	 * 
	 * This class does not execute the code inside of an EDT/GUI Thread unless it is given the argument "runInGuiThread==true" inside of the Constructor.
	 */
    public Timer(boolean runInGuiThread)
    {
    	// Uses a fixed default name that appears only in the thread name.
    	this("unnamed timer", runInGuiThread);
    }
    
    public Timer(final String name, boolean runInGuiThread)
    {
    	this.runInGuiThread = runInGuiThread;
    	exec = createExec(name);
    	// Delayed tasks still pending at shutdown are dropped instead of run.
    	exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
    
    public void setRunInGuiThread(boolean runInGuiThread)
    {
    	this.runInGuiThread = runInGuiThread;
    }
    
    /**
	 * Same semantics as {@link java.util.Timer#schedule(java.util.TimerTask, long)} (1 task)
	 * 
	 * Creates a one time running ScheduledFuture
	 * 
	 * @param command		the Runnable which will be ran
	 * @param delay			the (relative) delay unit that the code gets executed (in ms)
	 * @return ScheduledFuture<?>
	 */
	public ScheduledFuture<?> schedule(Runnable command, long delay)
	{
		return exec.schedule(getRunnable(command), delay, TimeUnit.MILLISECONDS);
	}
    
    /**
	 * Same semantics as {@link java.util.Timer#scheduleAtFixedRate(java.util.TimerTask, long, long)}, however can achieve a better accuracy (i.e. ms), though 
	 * to some degree.
	 * See Javadoc for this Class.
	 * 
	 * = creates a repeat running ScheduledFuture
	 * 
	 * @param command		the Runnable which will be ran
	 * @param initialDelay	the initial delay in ms until first start (then repeats)
	 * @param period		the repeat period in ms (note: this is 'fixed rate', measured from the start times of the executions)
	 * @return ScheduledFuture<?>
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period)
	{
		return exec.scheduleAtFixedRate(getRunnable(command), initialDelay, period, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Same semantics as {@link java.util.Timer#schedule(java.util.TimerTask, long, long)}, however can achieve a better accuracy (i.e. ms), though 
	 * to some degree.
	 * See Javadoc for this Class.
	 * 
	 * = creates a repeat running ScheduledFuture
	 * 
	 * @param command		the Runnable which will be ran
	 * @param initialDelay	the initial delay in ms until first start (then repeats)
	 * @param delay			the delay in ms between the end of the previous task and the start of the next task
	 * @return ScheduledFuture<?>
	 */
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay)
	{
		return exec.scheduleWithFixedDelay(getRunnable(command), initialDelay, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Disables the Timer and shuts down the internal Exec
	 */
	public void shutdown()
	{
		exec.shutdown();
	}
	
	/**
	 * @return true if the underlying Exec (see {@link #getExec()}) has been shutdown by calling {@link #shutdown()}
	 */
	public boolean isShutdown()
	{
		return exec.isShutdown();
	}
	
	/**
	 * Await termination of the underlying Exec (see {@link #getExec()})
	 * @return true if the underlying Exec (see {@link #getExec()}) has terminated, false if the timeout elapsed before termination
	 * @throws InterruptedException 
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
	{
		return exec.awaitTermination(timeout, unit);
	}
	
	/**
	 * Stops the timer, thus scheduled tasks will not be executed until {@link #start()} is called (note that 
	 * pending tasks will be dropped when this method is called)
	 */
	public void stop()
	{
		// Takes effect at the next run of each task and does not cancel anything in the executor.
		this.running = false;
	}
	
	/**
	 * Restarts the Timer after having been stopped by a call to {@link #stop()}
	 */
	public void start()
	{
		this.running = true;
	}
	
	/**
	 * 
	 * @return true if pending tasks are executed or scheduled tasks will be run, false if {@link #stop()} was called
	 */
	public boolean isRunning()
	{
		return this.running;
	}
    
    public long getTaskCount()
    {
    	// Approximate total number of tasks ever scheduled, as reported by the executor.
    	return exec.getTaskCount();
    }
    
    /**
     * @return the underlying Exec that is used to run scheduled tasks
     */
    public ScheduledThreadPoolExecutor getExec()
    {
    	return exec;
    }
    
    public static Timer getEdtTimer()
	{
		return edtTimer;
	}

	@Override
	public void close()
	{
		shutdown();
	}
	
	/**
	 * Creates the Exec that runs the scheduled tasks.
	 * Adds a ThreadFactory so that all created threads in the Exec have a descriptive name (for debugging) and
	 * specific priority (currently 'default': Thread.NORM_PRIORITY (5))
	 * 
	 * @param name the name of the thread (only for debugging purposes)
	 * @return 	the created ScheduledThreadPoolExecutor
	 */
	private static ScheduledThreadPoolExecutor createExec(final String name)
	{
		// A single worker thread keeps runs from ever overlapping. A late fixed-rate run starts
		// only after the previous one finishes.
		return new ScheduledThreadPoolExecutor(1, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r);
				t.setName("Thread of octopus.utils.Timer \"" + name + "\"");
				t.setPriority(Thread.NORM_PRIORITY);
				return t;
			}
			
		});
	}
	
	/**
	 * Get a runnable that is based on the inner code that needs to run.
	 * 
	 * Takes into account if we want to run the codeInside in the Gui Thread.
	 * Also if the code was called externally but the timer is set to not running no execution will happen.
	 *  
	 * @param code		The code to be ran
	 * @return <b>Runnable</b>
	 */
	private Runnable getRunnable(Runnable code)
	{
		// runInGuiThread is read when a task is scheduled, so changing it later affects only tasks
		// scheduled afterwards.
		if (runInGuiThread)
		{ 
			return new Runnable()
			{
				public void run()
				{
					// running is checked at each run, so runs that come due while stopped are
					// skipped rather than deferred.
					if (Timer.this.running)
					{
						try
						{
							// invokeAndWait blocks the worker thread until the EDT finishes, which
							// keeps GUI runs from overlapping.
							SwingUtilities.invokeAndWait(code);
						}
						catch (InterruptedException | InvocationTargetException e)
						{
							e.printStackTrace();
						}
						
					}
				}
			};
		}
		else
		{
			return new Runnable()
			{
				public void run()
				{
					if (Timer.this.running)
					{
						try
						{
							// Exceptions are caught so a periodic task keeps repeating, because
							// the executor cancels later runs of a periodic task that throws.
							// Errors are not caught.
							code.run();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			};
		}
	}
	
	/**
	 * Indicates whether or not the Timer will run any pending tasks or scheduled tasks (see JavaDoc {@link #Timer(boolean)} as well as {@link #stop()}).
	 * If this flag is false no tasks will be started.
	 * 
	 * This flag is only respected for the exec. When the Timer is stopped by this flag, tasks scheduled earlier are dropped (don't execute), which should virtually put the Timer out of order.
	 * If the timer is restarted by becoming true again, in most cases the Timer should continue as if not ever having stopped. However, this depends on when which tasks will be run and can't be 
	 * fully predicted or guaranteed. Therefore it is strongly advised to drop/recreate the Timer (and assigned fields) when it is stopped, rather than stopping/starting the Timer quickly.
	 */
	private volatile boolean running = true;
	
	/**
	 * Decides whether or not we run code inside of the EDT/GUI Thread or execute it linearly inside the Thread.
	 */
	private boolean runInGuiThread;
	
    /**
     * Created once in the constructor and owned by this Timer. shutdown and close end it.
     */
    private ScheduledThreadPoolExecutor exec; // the ThreadPoolExecutor that runs the Timer.
    
    /**
     * A singleton instance of the Timer that is guaranteed to run its tasks inside of the EDT
     */
    private static final Timer edtTimer = new Timer("EDT Timer", true)
    {
    	/**
    	 * Since this Timer is a singleton (and thus shared) it must not be shut down; trying to do so throws an exception.
    	 */
    	@Override
		public void shutdown() {
    		// close() delegates to shutdown(), so closing the shared timer throws as well.
    		throw new RuntimeException("EdtTimer must not be closed because it is shared");
    	}
    };
}
