package octopus.utils;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase.FILETIME;
import com.sun.jna.platform.win32.WinBase.SYSTEM_INFO;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import octopus.utils.logger2.Logger;

/**
 * Diagnostic utility functions.
 */
public class DebugUtils {
	/**
	 * Return total read bytes from IO pathway for process.
	 * 
	 * Returns 0 if the current platform is not supported.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public static long getProcessReadTransferCount(int id) throws OSException {
		Platform platform = Platform.getPlatform();
		long transferCount = 0;
		switch (platform) {
		case WINDOWS: {
			// Only 64-bit Windows is read; 32-bit falls through and reports 0.
			if (!Platform.is64bit()) {
				break;
			}
			WinProcess proc = new WinProcess(id);
			proc.loadIOCounters();
			transferCount = proc.readTransferCount;
			break;
		}
		case LINUX:
			try {
				LinuxProcess proc = new LinuxProcess(id);
				transferCount = proc.readBytes;
			} catch (IOException e) {
				// ignore
			}
			break;
		}
		return transferCount;
	}

	/**
	 * Return process report.
	 * 
	 */
	public static class ProcessReport {
		public ProcessReport() {
		}

		/**
		 * A report that holds only its text, such as Utils.getMemoryReport().
		 */
		ProcessReport(String report) {
			this.report = report;
		}

		/**
		 * Logs the report text.
		 */
		public void log(Logger log) {
			log.info(report);
		}

		/**
		 * Get process report.
		 * 
		 */
		public String getReport() {
			return report;
		}

		/**
		 * Get total reads in bytes.
		 * 
		 */
		public long getTotalReads() {
			return totalReads;
		}

		/**
		 * Get total writes in bytes.
		 * 
		 */
		public long getTotalWrites() {
			return totalWrites;
		}

		/**
		 * Get total CPU utilization (0..1).
		 * 
		 * 0 means idle, 1 means all CPUs busy.
		 * 
		 */
		public double getCPU() {
			return cpu;
		}

		/**
		 * Duration of statistics collection in milliseconds.
		 * 
		 */
		public int getElapsed() {
			return elapsed;
		}

		private String report;
		private long totalReads;
		private long totalWrites;
		private double cpu;
		private int elapsed; // in milliseconds
	}

	/**
	 * Get OS process report: top CPU consumers and top I/O consumers.
	 * 
	 * Should be called periodically to give elapsed time of data collection window.
	 * 
	 * Null is returned on the first call and if OS process info does not support current platform.
	 * 
	 */
	public static ProcessReport getOSProcessReport() {
		StringBuilder msg = new StringBuilder();
		Map<Long, ? extends OSProcess> newProcs;
		Platform platform = Platform.getPlatform();
		int cpuCnt;
		switch (platform) {
		case WINDOWS:
			if (!Platform.is64bit()) {
				return null;
			}
			List<WinException> exceptions = new ArrayList<WinException>();
			newProcs = getWinProcesses(exceptions);
			appendExceptionsToMsg(exceptions, msg);
			SYSTEM_INFO systemInfo = new SYSTEM_INFO();
			Kernel32.INSTANCE.GetSystemInfo(systemInfo);
			cpuCnt = systemInfo.dwNumberOfProcessors.intValue();
			break;
		case LINUX:
			cpuCnt = getLinuxCpuCount();
			List<LinuxException> exceptions2 = new ArrayList<LinuxException>();
			newProcs = getLinuxProcesses(exceptions2);
			appendExceptionsToMsg(exceptions2, msg);
			break;
		default:
			return null;
		}

		long now = System.nanoTime();
		ProcessReport res;
		// The first call only records a baseline, because a rate needs two samples. It returns
		// null but still stores the snapshot below.
		if (lastProcsTime == null) {
			res = null;
		} else {
			// Elapsed milliseconds are cut to int; an interval of about 24 days or more would
			// overflow.
			int elapsed = (int) (Utils.nanoTimeDiff(lastProcsTime, now) / 1000000);
			res = new ProcessReport();
			res.report = msg.toString();
			res.elapsed = elapsed;
			// The helper returns null when no process was seen in both snapshots; string
			// concatenation then appends the text "null".
			res.report += getOSProcessReport(lastProcs, newProcs, elapsed, 10, cpuCnt);
		}
		if (res != null) {
			// Capacity is CPU count times wall milliseconds. For example, 4 CPUs over 2000 ms
			// gives 8000; 2000 ms of process CPU then gives cpu = 0.25. A CPU count of 0 makes
			// this a division by zero in double, so cpu becomes Infinity or NaN.
			int fullCpuTime = cpuCnt * res.elapsed;
			long totalCpu = 0;
			// Totals are read after getOSProcessReport has called diffWith, so they are increments
			// over the window. Processes new since the last call were never diffed and add 0.
			for (Iterator<? extends OSProcess> i = newProcs.values().iterator(); i.hasNext();) {
				OSProcess proc = i.next();
				res.totalReads += proc.getTotalReads();
				res.totalWrites += proc.getTotalWrites();
				totalCpu += proc.getTotalCPU();
			}
			res.cpu = (double) totalCpu / fullCpuTime;
		}
		// The new snapshot becomes the baseline even when the report is null, so the next call
		// measures from now.
		lastProcsTime = now;
		lastProcs = newProcs;

		return res;
	}

	private static void appendExceptionsToMsg(List<? extends OSException> exceptions, StringBuilder msg) {
		if (!exceptions.isEmpty()) {
			msg.append("Could not retrieve info about some processes: ");
			// Messages are sorted so the report lists failures in the same order every time.
			Collections.sort(exceptions);
			boolean first = true;
			for (Iterator<? extends Exception> i = exceptions.iterator(); i.hasNext();) {
				Exception ee = i.next();
				if (first) {
					first = false;
				} else {
					msg.append(", ");
				}
				msg.append(ee.getMessage());
			}
			msg.append("\n\n");
		}
	}

	private static String getOSProcessReport(Map<Long, ? extends OSProcess> oldProcs,
			Map<Long, ? extends OSProcess> newProcs, int elapsed, int maxProcCnt, int cpuCnt) {
		List<OSProcess> newProcList = new ArrayList<>(newProcs.size());
		for (Iterator<? extends Map.Entry<Long, ? extends DebugUtils.OSProcess>> i = newProcs.entrySet().iterator(); i
				.hasNext();) {
			OSProcess newProc = i.next().getValue();
			// Processes are matched by id across snapshots. A process that started in between has
			// no old entry and is left out. A reused pid would be diffed against an unrelated
			// process.
			OSProcess oldProc = oldProcs.get(newProc.getId());
			if (oldProc != null) {
				// diffWith changes newProc in place, so the stored snapshot later carries its diff
				// fields too.
				newProc.diffWith(oldProc);
				newProcList.add(newProc);
			}
		}
		StringBuilder res = new StringBuilder();

		if (newProcList.isEmpty()) {
			return null;
		}

		List<OSProcess> byIO = new ArrayList<>(newProcList);
		Collections.sort(byIO, new Comparator<OSProcess>() {

			@Override
			public int compare(DebugUtils.OSProcess o1, DebugUtils.OSProcess o2) {
				long totalIO1 = o1.getTotalReads() + o1.getTotalWrites();
				long totalIO2 = o2.getTotalReads() + o2.getTotalWrites();
				// Sorts in descending order, busiest first. Explicit comparisons are used instead
				// of subtraction, which could overflow a long.
				return totalIO1 < totalIO2 ? 1 : totalIO1 == totalIO2 ? 0 : -1;
			}
		});
		res.append("\nProcesses by I/O activity:\n\n");
		// At most maxProcCnt entries are shown in each list; subList needs the min to stay within
		// a shorter list.
		addOSProcesses(byIO.subList(0, Math.min(byIO.size(), maxProcCnt)), elapsed, cpuCnt, res);

		List<OSProcess> byCpu = new ArrayList<>(newProcList);
		Collections.sort(byCpu, new Comparator<OSProcess>() {

			@Override
			public int compare(DebugUtils.OSProcess o1, DebugUtils.OSProcess o2) {
				long totalTime1 = o1.getTotalTime();
				long totalTime2 = o2.getTotalTime();
				return totalTime1 < totalTime2 ? 1 : totalTime1 == totalTime2 ? 0 : -1;
			}
		});
		res.append("\nProcesses by CPU usage:\n\n");
		addOSProcesses(byCpu.subList(0, Math.min(byCpu.size(), maxProcCnt)), elapsed, cpuCnt, res);

		return res.toString();
	}

	private static void addOSProcesses(List<OSProcess> procs, long elapsed, int cpuCnt, StringBuilder res) {
		for (Iterator<OSProcess> i = procs.iterator(); i.hasNext();) {
			OSProcess proc = i.next();
			res.append(proc.getDescr(elapsed, cpuCnt));
			res.append("\n");
		}
	}

	public interface OSProcess<T> {
		long getId();

		/**
		 * OS-dependent total time spent by process.
		 * 
		 */
		long getTotalTime();

		/**
		 * Total reads in bytes.
		 * 
		 */
		long getTotalReads();

		/**
		 * Total writes in bytes.
		 * 
		 */
		long getTotalWrites();

		/**
		 * Total CPU time in milliseconds.
		 * 
		 */
		long getTotalCPU();

		/**
		 * Return process description.
		 * 
		 */
		String getDescr(long elapsed, int cpuCnt);

		/**
		 * Update current stats so that various total* functions return increment since older object.
		 * 
		 * Both objects must be for same process.
		 * 
		 */
		void diffWith(T older);
	}

	private static Map<Long, ? extends OSProcess> lastProcs = new HashMap<>();
	private static Long lastProcsTime;

	// windows

	/*
	 * We need the following Windows APIs:
	 * 
	 * EnumProcesses(...) GetProcessImageFileName(...) GetProcessTimes(...)
	 * GetProcessMemoryInfo(...) GetProcessIoCounters(...)
	 */

	/**
	 * Memory statistics of a process, as filled by GetProcessMemoryInfo.
	 * 
	 */
	static public class PROCESS_MEMORY_COUNTERS extends Structure {
		/**
		 * The size of the structure, in bytes.
		 * 
		 */
		public int cb;

		/**
		 * The number of page faults.
		 * 
		 */
		public int PageFaultCount;

		/**
		 * The peak working set size, in bytes.
		 * 
		 */
		public long PeakWorkingSetSize;

		/**
		 * The current working set size, in bytes.
		 * 
		 */
		public long WorkingSetSize;

		/**
		 * The peak paged pool usage, in bytes.
		 * 
		 */
		public long QuotaPeakPagedPoolUsage;

		/**
		 * The current paged pool usage, in bytes.
		 * 
		 */
		public long QuotaPagedPoolUsage;

		/**
		 * The peak nonpaged pool usage, in bytes
		 * 
		 */
		public long QuotaPeakNonPagedPoolUsage;

		/**
		 * The current nonpaged pool usage, in bytes.
		 * 
		 */
		public long QuotaNonPagedPoolUsage;

		/**
		 * The Commit Charge value in bytes for this process. Commit Charge is the total amount of memory that the memory
		 * manager has committed for a running process.
		 * 
		 */
		public long PagefileUsage;

		/**
		 * The peak value in bytes of the Commit Charge during the lifetime of this process.
		 * 
		 */
		public long PeakPagefileUsage;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder() {
			return fieldOrder;
		}

		/**
		 * JNA lays out the native struct in this order, so it must match the Windows field order
		 * exactly.
		 */
		static final @SuppressWarnings("rawtypes") List fieldOrder = new ArrayList();
		static {
			fieldOrder.add("cb");
			fieldOrder.add("PageFaultCount");
			fieldOrder.add("PeakWorkingSetSize");
			fieldOrder.add("WorkingSetSize");
			fieldOrder.add("QuotaPeakPagedPoolUsage");
			fieldOrder.add("QuotaPagedPoolUsage");
			fieldOrder.add("QuotaPeakNonPagedPoolUsage");
			fieldOrder.add("QuotaNonPagedPoolUsage");
			fieldOrder.add("PagefileUsage");
			fieldOrder.add("PeakPagefileUsage");
		}
	}

	/**
	 * IO_COUNTERS structure for use with GetProcessIoCounters
	 * 
	 */
	static public class IO_COUNTERS extends Structure {
		/** Number of I/O read operations */
		public long ReadOperationCount;
		/** Number of I/O write operations */
		public long WriteOperationCount;
		/** Number of other forms of I/O operations such as disk controls or network connection operations */
		public long OtherOperationCount;
		/** Number of bytes read */
		public long ReadTransferCount;
		/** Number of bytes written */
		public long WriteTransferCount;
		/** Number of bytes transferred in other forms of I/O operations such as disk controls or network connection
		 * operations. */
		public long OtherTransferCount;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder() {
			return fieldOrder;
		}

		/**
		 * JNA uses this order to lay out the native struct; it must follow the Windows IO_COUNTERS
		 * field order.
		 */
		static final @SuppressWarnings("rawtypes") List fieldOrder = new ArrayList();
		static {
			fieldOrder.add("ReadOperationCount");
			fieldOrder.add("WriteOperationCount");
			fieldOrder.add("OtherOperationCount");
			fieldOrder.add("ReadTransferCount");
			fieldOrder.add("WriteTransferCount");
			fieldOrder.add("OtherTransferCount");
		}
	}

	static public interface PSAPI extends StdCallLibrary {
		PSAPI INSTANCE = Native.loadLibrary("Psapi", PSAPI.class);

		/*
		 * BOOL WINAPI EnumProcesses( __out DWORD* pProcessIds, __in DWORD cb, __out DWORD* pBytesReturned );
		 */

		/**
		 * Populates an array with the process identifier for each process object in the system.
		 * 
		 * @param lpidProcess
		 *            array that will contain the process identifiers.
		 * 
		 * @param cb
		 *            the size of the array, in bytes.
		 * 
		 * @param lpcbNeeded
		 *            receives the number of bytes returned in the array.
		 * 
		 * @return non-zero on success, zero on failure.
		 */
		int EnumProcesses(int[] lpidProcess, int cb, int[] lpcbNeeded);

		/*
		 * BOOL WINAPI GetProcessMemoryInfo( __in HANDLE Process , __out PROCESS_MEMORY_COUNTERS* ppsmemCounters , __in DWORD cb );
		 */

		/**
		 * Retrieves information about the memory usage of the specified process.
		 * 
		 * @param Process
		 *            must have the <code>PROCESS_QUERY_INFORMATION</code> or <code>PROCESS_QUERY_LIMITED_INFORMATION</code>
		 *            access right.
		 * 
		 * @param ppsmemCounters
		 *            a PROCESS_MEMORY_COUNTERS object that receives the information about the memory usage of the
		 *            process.
		 * 
		 * @param cb
		 *            the size of the <code>ppsmemCounters</code> object.
		 * 
		 * @return true if the function succeeds, false if it fails. To get extended error information, call
		 *         <code>Kernel32.GetLastError()</code>.
		 */
		boolean GetProcessMemoryInfo(HANDLE Process, PROCESS_MEMORY_COUNTERS ppsmemCounters, int cb);

		/**
		 * Retrieves the name of the executable file for the specified process.
		 * 
		 * @param Process
		 *            a handle to the process. This handle must have the <code>PROCESS_QUERY_INFORMATION</code> or
		 *            <code>PROCESS_QUERY_LIMITED_INFORMATION</code> access right.
		 * @param lpImageFileName
		 *            the name of the executable file for the specified process.
		 * @param nSize
		 *            the maximum size of the file name, in characters.
		 * @return the length of the string copied to the buffer, in characters. If the length is zero, the function has
		 *         failed. To get extended error information, call <code>Kernel32.GetLastError()</code>
		 * 
		 */
		int GetProcessImageFileNameA(HANDLE Process, byte[] lpImageFileName, int nSize);
	}

	/**
	 * Extends Kernel32 with some functions from PSAPI and other stuff.
	 * 
	 */
	static public interface Kernel32Ex extends StdCallLibrary {
		Kernel32Ex INSTANCE = Native.loadLibrary("Kernel32", Kernel32Ex.class);

		/**
		 * Retrieves timing information about the specified process.
		 * 
		 * <code>BOOL GetProcessTimes(__in HANDLE Process, __out LPFILETIME lpCreationTime, __out LPFILETIME lpExitTime, __out LPFILETIME lpKernelTime, __out LPFILETIME lpUserTime);</code>
		 * 
		 * @param Process
		 *            a handle to the process. The handle must have the <code>PROCESS_QUERY_INFORMATION</code> or
		 *            <code>PROCESS_QUERY_LIMITED_INFORMATION</code> access right.
		 * 
		 * @param lpCreationTime
		 *            Receives the time the process was created.
		 * 
		 * @param lpExitTime
		 *            Receives the time the process exited.
		 * 
		 * @param lpKernelTime
		 *            Receives the amount of time the process has executed in kernel mode.
		 * 
		 * @param lpUserTime
		 *            Receives the amount of time the process has executed in user mode.
		 * 
		 * @return true if the function succeeds, false if it fails. To get extended error information, call
		 *         <code>Kernel32.GetLastError()</code>.
		 */
		boolean GetProcessTimes(HANDLE Process, FILETIME.ByReference lpCreationTime,
				FILETIME.ByReference lpExitTime, FILETIME.ByReference lpKernelTime,
				FILETIME.ByReference lpUserTime);

		/**
		 * Retrieves accounting information for all I/O operations performed by the process.
		 * 
		 * @param hProcess
		 *            Handle to the process whose I/O accounting information is to be retrieved. The handle must have the
		 *            PROCESS_QUERY_INFORMATION or PROCESS_QUERY_LIMITED_INFORMATION access right.
		 * @param lpIoCounters
		 *            IO_COUNTERS structure that receives the I/O accounting information for the process.
		 * @return If the function succeeds, the return value is true. If the function fails, the return value is false. To
		 *         get extended error information, call Kernel32.GetLastError()
		 */
		boolean GetProcessIoCounters(HANDLE hProcess, IO_COUNTERS lpIoCounters);

		int GetProcessImageFileNameA(HANDLE Process, byte[] lpImageFileName, int nSize);
	}

	public static class OSException extends Exception implements Comparable {
		public OSException(String message) {
			super(message);
		}

		@Override
		public int compareTo(Object o) {
			// Orders by message text; compared with any other type, this object always sorts
			// first.
			if (o instanceof OSException) {
				return getMessage().compareTo(((OSException) o).getMessage());
			} else {
				return -1;
			}
		}
	}

	/**
	 * Windows OS exception.
	 * 
	 */
	public static class WinException extends OSException {
		public WinException(String descr, int code) {
			super(descr + " code=" + code);
			this.code = code;
		}

		/**
		 * Get code as returned by GetLastError().
		 * 
		 */
		public int getCode() {
			return code;
		}

		private int code;
	}

	public static Map<Long, WinProcess> getWinProcesses(List<WinException> exceptions) {
		Map<Long, WinProcess> res = new HashMap<Long, WinProcess>();
		int[] processIds;
		try {
			processIds = getWinProcessIds();
		} catch (WinException e) {
			exceptions.add(e);
			return res;
		}
		FILETIME.ByReference lpCreationTime = new FILETIME.ByReference();
		FILETIME.ByReference lpExitTime = new FILETIME.ByReference();
		FILETIME.ByReference lpKernelTime = new FILETIME.ByReference();
		FILETIME.ByReference lpUserTime = new FILETIME.ByReference();
		PROCESS_MEMORY_COUNTERS ppsmemCounters = new PROCESS_MEMORY_COUNTERS();
		IO_COUNTERS lpIoCounters = new IO_COUNTERS();
		for (int i = 0; i < processIds.length; i++) {
			long pid = processIds[i];
			WinProcess proc = new WinProcess(pid);
			try {
				proc.load(lpCreationTime, lpExitTime, lpKernelTime, lpUserTime, ppsmemCounters, lpIoCounters);
				res.put(pid, proc);
			} catch (WinException e) {
				exceptions.add(e);
			}
		}

		return res;
	}

	/**
	 * Windows process info: memory and CPU usage, file read/write stats and process name.
	 * 
	 */
	public static class WinProcess implements OSProcess<WinProcess> { // one instance of this per process

		public WinProcess(long id) {
			this.id = id;
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public long getTotalTime() {
			return kernelTime_diff + userTime_diff;
		}

		@Override
		public long getTotalReads() {
			return readTransferCount_diff;
		}

		@Override
		public long getTotalWrites() {
			return writeTransferCount_diff;
		}

		@Override
		public long getTotalCPU() {
			return kernelTime_diff + userTime_diff;
		}

		@Override
		public String getDescr(long elapsed, int cpuCnt) {
			StringBuilder res = new StringBuilder();
			res.append("id=");
			res.append(id);
			res.append(" name=");
			res.append(name);

			res.append(" userCPU=");
			// fullCpuTime is CPU count times elapsed msec, so the percentages are shares of all
			// CPUs. For example, 500 ms of user time over 4 CPUs and 1000 ms shows 13%.
			int fullCpuTime = (int) (cpuCnt * elapsed);
			res.append((int) Math.round(userTime_diff * 100. / fullCpuTime));
			res.append("% kernelCPU=");
			res.append((int) Math.round(kernelTime_diff * 100. / fullCpuTime));
			res.append("% reading=");
			// Bytes over the window become KB per second; 2,048,000 bytes over 1000 ms shows 2000
			// KB/sec.
			res.append((int) Math.round(readTransferCount_diff * 1000. / elapsed / 1024.));
			res.append("KB/sec writing=");
			res.append((int) Math.round(writeTransferCount_diff * 1000. / elapsed / 1024.));
			res.append("KB/sec pagefileUsage=");
			res.append(Utils.formatLongNumber(pagefileUsage));
			res.append("B pageFaultCount=");
			res.append(Utils.formatLongNumber((int) Math.round(pageFaultCount_diff * 1000. / elapsed)));
			res.append("/sec");

			return res.toString();
		}

		public void load(FILETIME.ByReference lpCreationTime, FILETIME.ByReference lpExitTime,
				FILETIME.ByReference lpKernelTime, FILETIME.ByReference lpUserTime,
				PROCESS_MEMORY_COUNTERS ppsmemCounters, IO_COUNTERS lpIoCounters) throws WinException {
			HANDLE procHandle = openProcess();
			try {
				try {
					String path = GetProcessImageFileName(procHandle);
					// The image path uses backslashes; only the part after the last one is kept as
					// the name, or the whole path if there is none.
					int lastSlash = path.lastIndexOf("\\");
					name = lastSlash == -1 ? path : path.substring(lastSlash + 1);
				} catch (WinException e) {
					// A failed name lookup does not drop the process; the error text is shown in
					// place of the name.
					name = "unknown (" + e.getMessage() + ")";
				}
				boolean ok = Kernel32Ex.INSTANCE.GetProcessTimes(procHandle, lpCreationTime, lpExitTime, lpKernelTime,
						lpUserTime);
				if (!ok) {
					throw new WinException("GetProcessTimes failed for pid=" + id, Kernel32.INSTANCE.GetLastError());
				}
				kernelTime = filetimeToMsec(lpKernelTime);
				userTime = filetimeToMsec(lpUserTime);

				// Passed as the cb argument to GetProcessMemoryInfo; it must match the byte size
				// of the structure's field layout.
				int cb = 72; // sizeof PROCESS_MEMORY_COUNTERS

				ok = PSAPI.INSTANCE.GetProcessMemoryInfo(procHandle, ppsmemCounters, cb);
				if (!ok) {
					throw new WinException("GetProcessMemoryInfo failed for pid=" + id, Kernel32.INSTANCE.GetLastError());
				}

				pageFaultCount = ppsmemCounters.PageFaultCount;
				pagefileUsage = ppsmemCounters.PagefileUsage;

				loadIOCounters(procHandle, lpIoCounters);
			} finally {
				// The handle is closed on every path, including after a failed Windows call
				// throws.
				Kernel32.INSTANCE.CloseHandle(procHandle);
			}
		}

		private HANDLE openProcess() throws WinException {
			HANDLE procHandle = Kernel32.INSTANCE.OpenProcess(PROCESS_QUERY_INFORMATION, false, (int) id);
			if (procHandle == null) {
				throw new WinException("OpenProcess failed for pid=" + id, Kernel32.INSTANCE.GetLastError());
			}
			return procHandle;
		}

		public void loadIOCounters() throws WinException {
			HANDLE procHandle = openProcess();
			try {
				IO_COUNTERS lpIoCounters = new IO_COUNTERS();
				loadIOCounters(procHandle, lpIoCounters);
			} finally {
				Kernel32.INSTANCE.CloseHandle(procHandle);
			}
		}

		private void loadIOCounters(HANDLE procHandle, IO_COUNTERS lpIoCounters) throws WinException {
			boolean ok = Kernel32Ex.INSTANCE.GetProcessIoCounters(procHandle, lpIoCounters);
			if (!ok) {
				throw new WinException("GetProcessIoCounters failed for pid=" + id, Kernel32.INSTANCE.GetLastError());
			}
			readTransferCount = lpIoCounters.ReadTransferCount;
			writeTransferCount = lpIoCounters.WriteTransferCount;
		}

		/**
		 * @see DebugUtils.OSProcess#diffWith(Object)
		 */
		@Override
		public void diffWith(WinProcess older) {
			kernelTime_diff = kernelTime - older.kernelTime;
			userTime_diff = userTime - older.userTime;

			readTransferCount_diff = readTransferCount - older.readTransferCount;
			writeTransferCount_diff = writeTransferCount - older.writeTransferCount;

			pageFaultCount_diff = pageFaultCount - older.pageFaultCount;
		}

		private long id;
		private String name;

		private long kernelTime; // process kernel mode CPU time in msec
		private long userTime; // process user mode CPU time in msec

		private long readTransferCount; // bytes read
		private long writeTransferCount; // bytes written

		private long pageFaultCount; // number of pages faulted so far

		private long pagefileUsage; // bytes of page file used

		private long kernelTime_diff;
		private long userTime_diff;

		private long readTransferCount_diff;
		private long writeTransferCount_diff;
		private long pageFaultCount_diff;
	}

	/**
	 * Call EnumProcesses and return array of process ids or throw an exception.
	 * 
	 */
	public static int[] getWinProcessIds() throws WinException {
		// EnumProcesses gives no needed size; a completely filled buffer may mean the list was cut
		// short, so that case retries with a bigger buffer.
		int[] pBytesReturned = new int[1];
		while (true) {
			int[] pProcessIds = new int[winProcBufferSize];
			int bytesIn = pProcessIds.length * 4;
			int res = PSAPI.INSTANCE.EnumProcesses(pProcessIds, bytesIn, pBytesReturned);
			if (res == 0) {
				throw new WinException("EnumProcesses failed", Kernel32.INSTANCE.GetLastError());
			}
			// Fewer bytes than the buffer means the whole list fit; process ids are 4-byte DWORDs,
			// so 400 bytes returned means 100 processes.
			if (pBytesReturned[0] != bytesIn) {
				int procCnt = pBytesReturned[0] / 4;
				return Arrays.copyOfRange(pProcessIds, 0, procCnt);
			} else {
				// The compound assignment casts the product back to int, so 100 becomes 120, then
				// 144, then 172. The larger size is kept in the static field for later calls.
				winProcBufferSize *= 1.2; // increase mem buffer for next time
			}
		}
	}

	/**
	 * Call GetProcessImageFileNameA and return process name or throw an exception.
	 * 
	 */
	public static String GetProcessImageFileName(HANDLE procHandle) throws WinException {
		while (true) {
			byte[] lpImageFileName = new byte[imageFileNameBufferSize];
			int res = PSAPI.INSTANCE.GetProcessImageFileNameA(procHandle, lpImageFileName, lpImageFileName.length);
			if (res != 0) {
				// The return value is the character count without the terminator, so only that
				// many bytes become the string.
				return new String(lpImageFileName, 0, res);
			} else {
				int error = Kernel32.INSTANCE.GetLastError();
				if (error != ERROR_INSUFFICIENT_BUFFER) {
					throw new WinException("GetProcessImageFileName failed", error);
				} else {
					// buffer went too short - adjust
					imageFileNameBufferSize *= 1.2;
				}
			}
		}
	}

	// FILETIME counts 100 ns units; 429496 approximates 2^32 / 10000
	public static long filetimeToMsec(FILETIME.ByReference time) {
		// Joins the two 32-bit halves while converting 100 ns units to msec. The high word is
		// scaled by about 2^32 / 10000 and the low word is treated as unsigned before dividing, so
		// a low word of 20,000,000 gives 2000 msec.
		long msec = time.dwHighDateTime * 429496L;
		msec += (time.dwLowDateTime & 0xFFFFFFFFL) / 10000;
		return msec;
	}

	// suggested initial buffer size for GetProcessImageFileName
	private static int imageFileNameBufferSize = 64;

	// suggested initial buffer size for the EnumProcesses' result array
	private static int winProcBufferSize = 100;

	/**
	 * Access flag when calling Kernel32.OpenProcess.
	 * 
	 */
	static final int PROCESS_QUERY_INFORMATION = 1024;
	static final int ERROR_INSUFFICIENT_BUFFER = 122;

	// END windows

	// linux

	static public class LinuxException extends OSException {
		public LinuxException(IOException e) {
			super(e.getMessage());
		}
	}

	/**
	 * Return number of CPUs of current system.
	 * 
	 */
	public static int getLinuxCpuCount() {
		int cpuCount = 0;
		try {
			String onlineCpu = Utils.readFile("/sys/devices/system/cpu/online", null);
			if (onlineCpu != null) {
				// The file holds ranges such as "0-3,5": "0-3" counts 4 CPUs and "5" counts 1, for
				// 5 in all. An unreadable file gives 0.
				for (String range : onlineCpu.trim().split(",")) {
					String[] bounds = range.split("-");
					if (bounds.length == 1) {
						cpuCount++;
					} else if (bounds.length == 2) {
						try {
							cpuCount += Integer.valueOf(bounds[1]) - Integer.valueOf(bounds[0]) + 1;
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				}
			}
		} catch (IOException e) {
			// ignore
		}
		return cpuCount;
	}

	public static class LinuxProcess implements OSProcess<LinuxProcess> {
		public LinuxProcess(long id) throws IOException {
			this.id = id;

			File procDir = new File("/proc", Long.toString(id));
			String stat = Utils.readFile(new File(procDir, "stat").getAbsolutePath(), null);
			// The name group is greedy up to the last ") ", so names with spaces or parentheses
			// still parse. If the line does not match, times stay 0.
			Matcher matcher = statPattern.matcher(stat.trim());
			if (matcher.matches() && matcher.groupCount() == 4) {
				name = matcher.group(2);
				state = matcher.group(3).charAt(0);
				String[] stats = matcher.group(4).split(" ");
				// Fields are indexed after the state field, so index 10 is utime and 11 is stime.
				// Ticks become msec at 100 ticks per second; 250 ticks gives 2500 ms.
				userTime = Math.round(Long.valueOf(stats[10]).doubleValue() / _SC_CLK_TCK * 1000.0);
				kernelTime = Math.round(Long.valueOf(stats[11]).doubleValue() / _SC_CLK_TCK * 1000.0);
			}

			// /proc/pid/io may not be readable; the byte counts then stay 0 instead of failing the
			// whole process.
			try {
				String io = Utils.readFile(new File(procDir, "io").getAbsolutePath(), null);
				for (String line : io.split("\n")) {
					String[] keyValue = line.split(":");
					if (keyValue.length == 2) {
						if ("read_bytes".equals(keyValue[0])) {
							readBytes = Long.valueOf(keyValue[1].trim());
						} else if ("write_bytes".equals(keyValue[0])) {
							writeBytes = Long.valueOf(keyValue[1].trim());
						}
					}
				}
			} catch (IOException e) {
				// ignore
			}
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public long getTotalTime() {
			return kernelTime_diff + userTime_diff;
		}

		@Override
		public long getTotalReads() {
			return readBytes_diff;
		}

		@Override
		public long getTotalWrites() {
			return writeBytes_diff;
		}

		@Override
		public long getTotalCPU() {
			return kernelTime_diff + userTime_diff;
		}

		@Override
		public String getDescr(long elapsed, int cpuCnt) {
			StringBuilder res = new StringBuilder();
			res.append("id=");
			res.append(id);
			res.append(" name=");
			res.append(name);
			res.append(" state=");
			res.append(state);

			res.append(" userCPU=");
			int fullCpuTime = (int) (cpuCnt * elapsed);
			res.append((int) Math.round(userTime_diff * 100. / fullCpuTime));
			res.append("% kernelCPU=");
			res.append((int) Math.round(kernelTime_diff * 100. / fullCpuTime));
			res.append("% reading=");
			res.append((int) Math.round(readBytes_diff * 1000. / elapsed / 1024.));
			res.append("KB/sec writing=");
			res.append((int) Math.round(writeBytes_diff * 1000. / elapsed / 1024.));
			res.append("KB/sec");

			return res.toString();
		}

		@Override
		public void diffWith(LinuxProcess older) {
			kernelTime_diff = kernelTime - older.kernelTime;
			userTime_diff = userTime - older.userTime;
			readBytes_diff = readBytes - older.readBytes;
			writeBytes_diff = writeBytes - older.writeBytes;
		}

		// clock ticks per second used to convert /proc/pid/stat times
		private static final int _SC_CLK_TCK = 100;

		private final long id;
		private String name;
		private char state;
		private long kernelTime;
		private long userTime;

		// stats from /proc/pid/io
		private long readBytes;
		private long writeBytes;

		private long kernelTime_diff;
		private long userTime_diff;
		private long readBytes_diff;
		private long writeBytes_diff;

		private static final Pattern statPattern = Pattern.compile("^(\\d+) \\((.+)\\) ([A-Z]) (.*)");
		private static final Pattern memInfoLinePattern = Pattern.compile("([a-zA-Z]+):\\s*([0-9]+)\\s*kB");

		/**
		 * Return array containing following values in kB:
		 * 
		 * MemTotal, MemFree (including Buffers and Cached), SwapTotal, SwapFree, VmallocTotal, VmallocUsed
		 * 
		 */
		public static long[] getExtendedMemoryInfo() {
			long[] result = new long[6];
			try {
				for (String line : Utils.readFile("/proc/meminfo", null).split("\n")) {
					// "Buffers: 123 kB"
					Matcher matcher = memInfoLinePattern.matcher(line);
					if (matcher.matches()) {
						String name = matcher.group(1);
						long value = Long.valueOf(matcher.group(2));
						if ("MemTotal".equals(name)) {
							result[0] = value;
						} else if ("MemFree".equals(name)) {
							result[1] = value;
						} else if ("Buffers".equals(name)) {
							// Buffers and Cached are added into the MemFree slot; this relies on
							// MemFree coming first in the file, because assigning MemFree would
							// overwrite the earlier sums.
							result[1] += value;
						} else if ("Cached".equals(name)) {
							result[1] += value;
						} else if ("SwapTotal".equals(name)) {
							result[2] = value;
						} else if ("SwapFree".equals(name)) {
							result[3] = value;
						} else if ("VmallocTotal".equals(name)) {
							result[4] = value;
						} else if ("VmallocUsed".equals(name)) {
							result[5] = value;
						}
					}
				}
			} catch (IOException | NumberFormatException e) {
				// ignore
			}
			return result;
		}
	}

	/**
	 * Return currently running processes.
	 * 
	 */
	public static Map<Long, LinuxProcess> getLinuxProcesses(List<LinuxException> exceptions) {
		Map<Long, LinuxProcess> result = new HashMap<>();
		for (File p : new File("/proc").listFiles()) {
			try {
				if (p.isDirectory()) {
					// Only entries with numeric names are processes; others fail to parse and are
					// skipped.
					Long pid = Long.valueOf(p.getName());
					result.put(pid, new LinuxProcess(pid));
				}
			} catch (NumberFormatException e) {
				// ignore
			} catch (IOException e) {
				// A process can exit between the listing and the read; that is recorded here, not
				// thrown.
				exceptions.add(new LinuxException(e));
			}
		}
		return result;
	}

	// END linux

	private static class Ref {
		byte[] data;
		Ref ref;
	};

	/**
	 * Static list that keeps allocations reachable until clearReferences is called.
	 */
	private static List<Ref> refs = new ArrayList<Ref>();

	public static void referencedAlloc(int num, int size) {
		for (int i = 0; i < num; i++) {
			Ref newRef = new Ref();
			newRef.data = new byte[size];
			refs.add(newRef);
		}
	}

	public static void clearReferences() {
		refs.clear();
	}

	public static void unreferencedAlloc(int num, int size, int sleep, int releaseSecs, int secs,
			GapDetector gapDetector) {
		// Counters are reset so the final log covers only this run.
		gapDetector.setMaxGap(0);
		gapDetector.setTotalGaps(0);
		long start = System.currentTimeMillis();
		long release = start;
		List<Ref> shortRefs = new ArrayList<Ref>();
		while (true) {
			long now = System.currentTimeMillis();
			if ((now - start) > (1000 * secs)) {
				gapDetector.logger.debug("maxGap=" + gapDetector.getMaxGap() + " totalGaps="
						+ gapDetector.getTotalGaps());
				Utils.getMemoryReport().log(gapDetector.logger);
				break;
			}
			if ((now - release) > (1000 * releaseSecs)) {
				release = now;
				// Dropping the list every releaseSecs lets the short-lived blocks become garbage
				// together.
				shortRefs.clear();
			}

			for (int i = 0; i < num; i++) {
				Ref newRef = new Ref();
				newRef.data = new byte[size];
				shortRefs.add(newRef);
			}
			Utils.sleep(sleep);
		}
	}

	public static class GapDetector {
		public GapDetector(Logger logger) {
			this.logger = logger;
		}

		public void start() {
			if (this.started) {
				// start may be called only once per detector, since each call would add another
				// endless thread.
				throw new RuntimeException();
			}
			this.started = true;
			new Thread() {
				public void run() {
					// Highest priority so the thread's own scheduling delay adds less to the
					// measured gaps.
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					while (true) {
						long start = System.nanoTime();
						Utils.sleep(SLEEP);
						long stop = System.nanoTime();
						// Half the sleep is taken as normal scheduling delay. A 200 ms wake-up
						// after a 50 ms sleep counts as a 175 ms gap, and only gaps over MAX_GAP
						// are recorded.
						long dur = Utils.nanoTimeDiffInMillis(start, stop) - SLEEP / 2;
						if (dur > MAX_GAP) {
							logger.info("Execution gap detected", "durMs", dur);
							totalGaps += dur;
							maxGap = Math.max(maxGap, dur);
						}
					}
				}
			}.start();
		}

		public long getTotalGaps() {
			return totalGaps;
		}

		public void setTotalGaps(long totalGaps) {
			this.totalGaps = totalGaps;
		}

		public long getMaxGap() {
			return maxGap;
		}

		public void setMaxGap(long maxGap) {
			this.maxGap = maxGap;
		}

		private boolean started;
		private Logger logger;
		private volatile long totalGaps;
		private volatile long maxGap;
		private final int SLEEP = 50;
		private final int MAX_GAP = 100;
	}
}
