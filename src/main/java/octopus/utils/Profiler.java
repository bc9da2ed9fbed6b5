/*
 * A sampling CPU profiler. start() registers the waiting methods to skip and launches one daemon
 * sampling thread the first time it is called, then resets statistics and turns collection on;
 * stop() only turns collection off. While collecting, the loop snapshots every thread's stack, and
 * under the class lock folds each RUNNABLE stack into per-method "total" and "self" counts and
 * caller-to-callee edge counts. dumpStats() takes the same lock, sorts those counts and renders
 * the top lists plus a call graph as text.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Profiler {

	/**
	 * Guards the one-time setup, so repeated start() calls add no second thread or duplicate
	 * ignored names; it is never reset, so a later start() reuses the existing thread.
	 */
	private static boolean inited;
	
    public static synchronized void start() {
		if (!inited) {
			inited = true;
	
			// These methods may eat up a lot of "self" CPU time
			// but we don't want to count them because it's all because of
			// waiting and the CPU is not really consumed.
			ignored.add("java.lang.Object.wait");
			ignored.add("java.lang.Thread.sleep");
			ignored.add("sun.misc.Unsafe.park");
			ignored.add("java.net.SocketInputStream.socketRead0");
			ignored.add("java.net.SocketOutputStream.socketWrite0");
			ignored.add("java.net.PlainSocketImpl.socketAccept");
			ignored.add("sun.net.dns.ResolverConfigurationImpl.notifyAddrChange0");
			ignored.add("java.lang.Thread.dumpThreads");
	
			// A daemon thread, so the sampling loop does not keep the JVM alive.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					profilerLoop();
				}
			});
			thread.setDaemon(true);
			thread.start();
    	}
    	
        // Runs on every start(), so each start begins a fresh measurement window; holding the
        // class lock keeps the loop from writing into the old map during the reset.
        clearStats();
		collecting = true;
    }
    
    public static synchronized void stop() {
    	// The sampling thread keeps waking up but skips sampling, and the collected statistics
    	// stay available to dumpStats().
    	collecting = false;
    }
    
    public static boolean isRunning() {
    	return collecting;
    }
    
    public static synchronized void clearStats() {
        // A new map replaces the old one, so MethodStats objects from earlier runs, and their call
        // edges, drop out entirely.
        cnts = new HashMap<String, MethodStats>();
    	sampleCnt = 0;
    	traceCnt = 0;
    	overhead = 0;
    	start = System.nanoTime();
    }
    
    public static synchronized String dumpStats() {

    	int MAX_ENTRIES = 100; // max number of entries that can be displayed in some lists
    	
    	StringBuilder str = new StringBuilder();

    	str.append("\n\n******************** Profiler dump ********************\n\n");

    	long end = System.nanoTime();
    	// Dividing the millisecond difference by 1000 truncates to whole seconds; for example,
    	// 2500 ms prints 2.
    	str.append("Profiler started " + Utils.nanoTimeDiffInMillis(start, end)/1000 + " seconds ago\n");
    	str.append("Delay between samples is set to " + sleep + " msec\n");
    	str.append("Collected " + sampleCnt + " samples that contained " + traceCnt + " stacktraces\n");
    	// Overhead and elapsed time are both in milliseconds and use integer division. For
    	// example, 200 ms of sampling over 10000 ms prints 2%. Less than 1 ms elapsed counts as 1.
    	str.append("Profiler was eating CPU " + (overhead*100/Math.max(1, Utils.nanoTimeDiffInMillis(start, end))) + "% of the time\n");
    	str.append("\n");
    	str.append("Only stacktraces of threads in RUNNABLE state are counted, the others are ignored.\n");
    	str.append("Each method entry says how many times was the method spotted anywhere in a stacktrace (\"total\")\n");
    	str.append("and how many times was the method spotted as the last frame in a stacktrace (\"self\").\n");
    	str.append("Some native methods (typically network communication) may show high \"self\" values \n");
    	str.append("but they may actually be sleeping (the profiler cannot recognize that).\n");
    	str.append("The call graph section shows how many times was a method spotted as caller of other methods \n");
    	str.append("and how many times were other methods spotted as callers of our method.\n");
    	str.append("All these numbers (\"total\", \"self\", numbers of calls) are _NOT_ equal \n");
    	str.append("to the number of times that the method was called ! The actual number of calls \n");
    	str.append("can be much higher (because the profiler does not see all calls) or much lower \n");
    	str.append("(because the profiler can record one call many times).\n");
    	str.append("\n");
    	
    	// 1) list of methods sorted by total count and self count
    	
    	List<MethodStats> sortedByTotal = new ArrayList<MethodStats>();
    	List<MethodStats> sortedBySelf = new ArrayList<MethodStats>();
    	sortedByTotal.addAll(cnts.values());
    	sortedBySelf.addAll(cnts.values());
		// Cmp puts larger counts first; the starting order comes from a HashMap, so equal counts
		// appear in no fixed order.
		Collections.sort(sortedByTotal, new Cmp(false));
		Collections.sort(sortedBySelf, new Cmp(true));
		
		// 2) list of methods having callers (reverse child graph)
		
		Map<MethodStats, Map<MethodStats, Integer>> callerMap = new HashMap<MethodStats, Map<MethodStats,Integer>>();
		// Inverts the callee edges: a caller A with calls {B=5} yields callerMap[B] = {A=5}. Each
		// caller is visited once, so put never overwrites an entry.
		for (MethodStats caller : sortedByTotal) {
			for (Map.Entry<MethodStats, Integer> entry : caller.calls.entrySet()) {
				Map<MethodStats, Integer> callers = callerMap.get(entry.getKey());
				if (callers == null) {
					callers = new HashMap<MethodStats, Integer>();
					callerMap.put(entry.getKey(), callers);
				}
				callers.put(caller, entry.getValue());
			}
		}
    	
    	// 3) dump!
		
		
    	str.append("\n\n***** Methods sorted by \"total\" (" + MAX_ENTRIES + " highest) *****\n\n");
    	int entryCnt = 0;
		for (MethodStats stats : sortedByTotal) {
			if (entryCnt >= MAX_ENTRIES)
				break;
			stats.appendStats(str);
			str.append("\n");
			++entryCnt;
		}
    	str.append("\n\n***** Methods sorted by \"self\" (" + MAX_ENTRIES + " highest) *****\n\n");
    	entryCnt = 0;
		for (MethodStats stats : sortedBySelf) {
			if (entryCnt >= MAX_ENTRIES)
				break;
			stats.appendStats(str);
			str.append("\n");
			++entryCnt;
		}
		str.append("\n***** Call graph *****\n\n");
		// Unlike the two lists above, the call graph covers every recorded method, not just
		// MAX_ENTRIES of them.
		for (MethodStats stats : sortedByTotal) {
			str.append("Method ");
			stats.appendStats(str);
			str.append("\n");
			for (Map.Entry<MethodStats, Integer> entry : stats.calls.entrySet()) {
				str.append("  called [");
				entry.getKey().appendStats(str);
				str.append("] " + entry.getValue() + " times\n");
			}
			Map<MethodStats, Integer> callers = callerMap.get(stats);
			if (callers != null) {
				for (Map.Entry<MethodStats, Integer> entry : callers.entrySet()) {
					str.append("  called by [");
					entry.getKey().appendStats(str);
					str.append("] " + entry.getValue() + " times\n");
				}
			}
		}
    	str.append("\n\n");
    	
    	return str.toString();
    }
    
    private static class Cmp implements Comparator<MethodStats> {
    	private boolean bySelf;
    	
    	public Cmp(boolean bySelf) {
    		this.bySelf = bySelf;
    	}

		/**
		 * Returns 1 when the first count is smaller, giving descending order; comparing instead of
		 * subtracting cannot overflow.
		 */
		public int compare(MethodStats o1, MethodStats o2) {
			int v1 = bySelf ? o1.self : o1.total;
			int v2 = bySelf ? o2.self : o2.total;
			return v1 < v2 ? 1 
					: v1 == v2 ? 0 
							: -1;
		}
    	
    }
    
    /**
     * equals and hashCode are not overridden, so map keys match by identity; that works because
     * cnts keeps exactly one instance per method name.
     */
    private static class MethodStats {
    	String name;
    	int total, self;
    	/**
    	 * Maps each callee, meaning the next counted frame toward the top of the stack, to the
    	 * number of sampled stacks in which this method directly preceded it.
    	 */
    	Map<MethodStats, Integer> calls = new HashMap<MethodStats, Integer>();
    	
    	public void appendStats(StringBuilder str) {
        	str.append(name);
        	str.append(" total=");
        	str.append(total);
        	str.append(" self=");
        	str.append(self);
    	}
    }
    
    private static void profilerLoop() {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		while (true) {
			if (collecting) {
				long samplingStart = System.nanoTime();
				// The snapshot is taken outside the lock, so capturing the stacks does not block
				// dumpStats(); only the counting is synchronized.
				Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
				synchronized (Profiler.class) {
					for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
						if (entry.getKey().getState() != Thread.State.RUNNABLE)
							continue;
						++traceCnt;
						StackTraceElement[] elems = entry.getValue();
						MethodStats child = null;
						// Frame 0 is the executing method. Walking outward, child holds the last
						// counted frame, so skipped frames are bridged. Example: for
						// [Thread.sleep, A.run, Thread.run], sleep is skipped, A.run gets total+1
						// but no self, and Thread.run gets total+1 plus calls[A.run]+1.
						for (int elemNum=0; elemNum < elems.length; ++elemNum) {
							StackTraceElement elem = elems[elemNum];
							String method = elem.getClassName() + "." + elem.getMethodName();
							if (ignored.contains(method))
								continue;
							MethodStats stats = cnts.get(method);
							if (stats == null) {
								stats = new MethodStats();
								cnts.put(method, stats);
								stats.name = method;
							}
							// A recursive method that appears several times in one stack gets its
							// total raised once per appearance.
							++stats.total;
							// Only the true top frame counts as self; if that frame is ignored,
							// the stack adds no self count anywhere.
							if (elemNum == 0)
								++stats.self;
							if (child != null) {
								Integer callCnt = stats.calls.get(child);
								stats.calls.put(child, callCnt == null ? 1 : callCnt + 1);
							}
							child = stats;
						}
					}
					// One per loop iteration, while traceCnt counts only the RUNNABLE stacks
					// inside it.
					++sampleCnt;
				}
				long samplingEnd = System.nanoTime();
				// Measures wall time, including any wait for the lock while dumpStats() runs, not
				// just CPU spent.
				overhead += Utils.nanoTimeDiffInMillis(samplingStart, samplingEnd);
			}
			// Runs whether or not collection is on, so the thread polls the flag at this interval
			// and a start() takes effect at its next wake-up.
			Utils.sleep(sleep);
		}
    }
    
    private static Map<String, MethodStats> cnts = new HashMap<String, MethodStats>();
    private static long overhead;
    private static long start;
    private static int sampleCnt, traceCnt;
    
    /**
     * volatile because the loop reads this flag outside any lock while start() and stop() write it
     * under the class lock.
     */
    private static volatile boolean collecting = false;
    private static long sleep = 100L;  // == 10 samplings per second
    /**
     * Filled only inside start(); the loop checks each "class.method" name against this set.
     */
    private static Set<String> ignored = new HashSet<String>();
    
}
