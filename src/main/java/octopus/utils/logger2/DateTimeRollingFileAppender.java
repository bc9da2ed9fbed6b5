package octopus.utils.logger2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogRecord;

import octopus.utils.CannotHappenException;

/**
 * Appends each formatted record as UTF-8 bytes to a file named by the rolling pattern. One
 * reentrant lock serialises publish, flush, close and file creation. The file is reopened when no
 * stream is open, when the rollover check says so, after a write fails, or, at most about once a
 * second, when the file has vanished or is not a regular file. compareTo orders appenders by
 * filename, descending.
 */
public class DateTimeRollingFileAppender extends AbstractRollingFileAppender implements LogAppender, Comparable {

	File currentLogFile;
	private BufferedOutputStream out;
	/**
	 * This is null until the first publish, which forces the first existence check.
	 */
	private Long lastFileCheck;

	/**
	 * It must be reentrant because publish holds it while createLogFile calls close, and close
	 * calls flush; both lock again.
	 */
	private Lock lock=new ReentrantLock();

	public DateTimeRollingFileAppender(String filename) {
		setFilename(filename);
	}

	@Override
	public void publish(LogRecord record) {
		lock.lock();
		try {
			// rollLogfile is first in the condition, so it runs for every record even when the
			// stream is missing.
			if (rollLogfile(record) || out==null || currentLogFile==null) {
				createLogFile();
			}
			long now=System.currentTimeMillis();
			// Example: with the last check at 10000 ms, a record at 10500 skips the check and one
			// at 11001 performs it.
			if (lastFileCheck==null || lastFileCheck+1000<now) {
				if (!currentLogFile.exists() || !currentLogFile.isFile()) {
					createLogFile();
				}
				lastFileCheck=now;
			}
			try {
				// The formatter's text is written unchanged; no line separator is added here.
				out.write(formatter.format(record).getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException ex) {
				throw new CannotHappenException(ex);
			}
			catch (IOException ex) {
			    // The record whose write failed is not written again; only later records go to the
			    // new file.
			    createLogFile();
			}
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public int compareTo(Object o) {
		int retVal=-1;
		if (o instanceof DateTimeRollingFileAppender) {
			// The other appender's name is compared with this one's, so "a" sorts after "b". Any
			// other object gives -1.
			retVal=((DateTimeRollingFileAppender)o).getFilename().compareTo(getFilename());
		}
		return retVal;
	}

	@Override
	public void close() throws IOException {
		lock.lock();
		try {
			flush();
			if (out!=null) {
				out.close();
				// Clearing the stream makes the next publish open a file again.
				out=null;
			}
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void flush() {
		lock.lock();
		try {
			if (out!=null) {
				try {
					out.flush();
				}
				catch (IOException e) {
				}
			}
		}
		finally {
			lock.unlock();
		}
	}

	private void createLogFile() {
		try {
			// Errors from closing the old stream are ignored, so a broken stream cannot block
			// opening a new one.
			close();
		}
		catch (Exception e) {
		}
		currentLogFile=new File(getCurrentLogFilename());
		File targetDir=currentLogFile.getAbsoluteFile().getParentFile();
		// The result of mkdirs is not checked; a directory that cannot be made shows up as the
		// FileNotFoundException below.
		targetDir.mkdirs();
		try {
			// Append mode keeps the existing content when the same name is reopened within one
			// rollover period.
			out=new BufferedOutputStream(new FileOutputStream(currentLogFile,true));
			Logger.getLogger(LogTopic.Logging.OCTOPUS).info("Created log file {0}",getCurrentLogFilename());
		}
		catch (FileNotFoundException e) {
			// The failure goes to the caller of publish, which has no file to write to.
			throw new UncheckedIOException(e);
		}
	}

}
