package octopus.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import octopus.utils.logger2.Logger;

/**
 * Utility singleton for directory mirroring, file copying, hashing, extracting resources from the
 * JAR and zip handling. The shared instance holds an optional logger, which only synchronizeDir
 * checks for null.
 */
public class SysUtils
{
	private static SysUtils instance = null;
	
	private Logger log = null;
	
	private SysUtils()
	{
		
	}
	
	/**
	 * Lazily creates the shared instance on first call. Every caller gets that same object and its
	 * logger.
	 */
	public static SysUtils getInstance()
	{
		if (instance == null)
		{
			instance = new SysUtils();
		}
		
		return instance;
	}
	
	/**
	 * Sets the logger on the shared instance, so it replaces the logger seen by every other holder
	 * of the instance.
	 */
	public static SysUtils getInstance(Logger log)
	{
		SysUtils retVal = getInstance();
		retVal.setLogger(log);
		
		return retVal;
	}
	
	/**
	 * Deletes files first and recurses into subdirectories, so each directory is already empty
	 * when its own delete runs. File.delete does not remove a non-empty directory.
	 */
	public void deleteDir(File dir)
	{
		// listFiles returns null when dir is not a readable directory, and the loop then throws
		// NullPointerException.
		File[] files = dir.listFiles();
		for (File f: files)
		{
			if (f.isFile())
			{
				f.delete();
			}
			else
			{
				deleteDir(f);
			}
		}
		
		dir.delete();
	}
	
	/**
	 * Makes target mirror source in two passes. The first copies new or changed files and the
	 * second removes target files whose relative path no longer exists in source. A failure on one
	 * file is logged and the loop moves on to the next file.
	 */
	public void synchronizeDir(File source, File target)
	{
		target.mkdirs();
		
		// save only path which results from replacing this with "" (saves space)
		String sourceBase = source.getPath().replaceAll("\\\\", "/");
		Set<String> latestFiles= new HashSet<String>();
		
		List<File> sourceFiles = listFiles(source);
		for (File f : sourceFiles)
		{
			try
			{
				// determine local dir and ensure that it exists
				String path 		= f.getPath().replaceAll("\\\\", "/");
				// Relative key, e.g. source "a/src" and file "a/src/x/y.txt" give "/x/y.txt". The
				// target pass builds keys the same way, so both sides compare.
				String fileName		= path.substring(sourceBase.length());
				latestFiles.add(fileName);
				
				File targetFile = new File(target, fileName);
				File parentFile = targetFile.getParentFile();
				if(!parentFile.exists())
					parentFile.mkdirs();
				
				// determine if we should copy the new file
				boolean copy = true;
				// Only files already present in target are hashed. Equal MD5 values leave the
				// existing file untouched.
				if (targetFile.exists())
				{
					String targetChk = fileFingerprint(targetFile); // FIXME use file properties (time stamp + size)
					String sourceChk = fileFingerprint(f);
					
					copy = !sourceChk.equals(targetChk);
				}
				
				if (copy)
				{
					fileCopy(f, targetFile);
					
					if (log != null)
					{
						log.info("Updated file " + targetFile);
					}
				}
				else
				{
					if (log != null)
					{
						log.debug("Leaving old file " + targetFile + " in place");
					}
				}
			}
			catch (NoSuchAlgorithmException ex)
			{
				if (log != null)
				{
					log.error("Failed to synchronize file " + f, ex);
				}
			}
			catch (FileNotFoundException ex)
			{
				if (log != null)
				{
					log.error("Failed to synchronize file " + f, ex);
				}
			}
			catch (Exception ex)
			{
				if (log != null)
				{
					log.error("Failed to synchronize file " + f, ex);
				}
			}
		}
		
		// Runs after the copy pass, so every file just written has its key in latestFiles and is
		// kept.
		String targetBase = target.getPath().replaceAll("\\\\", "/");
		List<File> targetFiles = listFiles(target);
		for (File f : targetFiles)
		{
			String path = f.getPath().replaceAll("\\\\", "/");
			String fileName		= path.substring(targetBase.length());
			if (!latestFiles.contains(fileName))
			{
				if (log != null)
				{
					log.info("Deleting file: " + f);
				}
				
				if (f.isDirectory())
				{
					deleteDir(f);
				}
				else
				{				
					f.delete();
				}
			}
		}
	}

	/**
	 * Returns MD5 as lowercase hex without leading zeros, e.g. a digest starting 0x0a gives fewer
	 * than 32 characters. Both sides of a comparison use this same form.
	 */
	public static String fileFingerprint(File file) throws NoSuchAlgorithmException, FileNotFoundException, RuntimeException
	{
		String retVal 	= null;
		MessageDigest digest = MessageDigest.getInstance("MD5"); // FIXME use different digest
		
		// read file, compute MD5 simultaneously
		FileInputStream is = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int read = 0;
		try
		{
			while( (read = is.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}
			
			byte[] md5sum = digest.digest();
			retVal = new BigInteger(1, md5sum).toString(16); // convert to hex
		}
		catch(IOException e)
		{
			throw new RuntimeException("Unable to process file for MD5", e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
				// An exception thrown here replaces any exception already propagating from the try
				// block.
				throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
			}
		}

		return retVal;
	}
	
	/**
	 * Relative names come from stripping the source's absolute path, e.g. "/s" and "/s/a/b" give
	 * "/a/b", which resolves under targetDir.
	 */
	public void dirCopy(File sourceDir, File targetDir) throws FileNotFoundException, IOException
	{
		List<File> files = listFiles(sourceDir);

		String sourceAbsPath = sourceDir.getAbsolutePath();
		for (File f : files)
		{
			String relName = f.getAbsolutePath().substring(sourceAbsPath.length());
			File targetFile = new File(targetDir, relName);
			if (!targetFile.getParentFile().exists())
				targetFile.getParentFile().mkdirs();
			
			fileCopy(f, targetFile);
		}
	}
	
	public void fileCopy(File sourceFile, File targetFile) throws FileNotFoundException, IOException
	{
		FileChannel in  = null;
		FileChannel out = null;

		try
		{
			in  = new FileInputStream(sourceFile).getChannel();
			out = new FileOutputStream(targetFile).getChannel();
			// Copies from position 0 up to the source length read at the time of this call. One
			// transferTo may move fewer bytes than asked, so it repeats until all are copied.
			long size = sourceFile.length(), pos = 0, n;
			while (pos < size && (n = in.transferTo(pos, size - pos, out)) > 0)
				pos += n;
		}
		finally
		{
			// clean up to prevent too many open files
			if (in != null)
			{
				try { in.close(); } catch (IOException ex) {}
			}
			
			if (out != null)
			{
				try { out.close(); } catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Recursive. It returns only non-directory entries, so empty directories do not appear and are
	 * never recreated by callers.
	 */
	private List<File> listFiles(File dir)
	{
		List<File> retVal = new LinkedList<File>();
		
		File[] files = dir.listFiles();
		for (File f : files)
		{
			if (f.isDirectory())
			{
				retVal.addAll(listFiles(f));
			}
			else
			{
				retVal.add(f);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Suffix stays "" on any platform other than the three listed.
	 */
	public void loadLibrary(String libName, Logger log) throws FileNotFoundException, IOException, Exception
	{
		Platform platform = Platform.getPlatform();
		String suffix = "";
		switch (platform)
		{
			case WINDOWS:
				suffix = ".dll";
				break;
				
			case MACOSX:
				suffix = ".jnilib";
				break;
				
			case LINUX:
				suffix = ".so";
				break;
		}
		
		loadLibrary(libName, libName, suffix, log);
	}

	/**
	 * Tries java.library.path first. On UnsatisfiedLinkError it extracts fileName+suffix into the
	 * user "libs" directory and loads it by absolute path. log must be non-null here.
	 */
	public void loadLibrary(String libName, String fileName, String suffix, Logger log) throws FileNotFoundException, IOException, Exception
	{
		try
		{
			// first try the usual way
			System.loadLibrary(libName);
			log.debug("Loaded \""+libName+"\" lib natively");
			return;
		}
		catch (UnsatisfiedLinkError ex)
		{
			log.debug("Loading native lib \""+libName+"\" failed, trying to load using abs path");
			
			// if that fails -> extract lib from jar file and load it manually
			File libsDir = FileUtils.getUserFile("libs");
			File extractedFile = extractFileFromJar(libsDir, fileName, suffix, log);
			System.load(extractedFile.getAbsolutePath());
			
			log.debug("Loaded \""+libName+"\" lib using abs path");
		}
	}

	public File extractExecutableFromJar(String fileName, String suffix, Logger log) throws FileNotFoundException, IOException
	{
		File file = extractFileFromJar(FileUtils.getUserFile("libs"), fileName, suffix, "octopus/gui/controls/mos/OctopusOOP", log);
		file.setExecutable(true);
		
		return file;
	}
	
	public File extractFileFromJar(String targetDir, String fileName, String suffix, Logger log) throws FileNotFoundException, IOException
	{
		return extractFileFromJar(new File(targetDir), fileName, suffix, log);
	}
	
	public File extractFileFromJar(File targetDir, String fileName, String suffix, Logger log) throws FileNotFoundException, IOException
	{
		return extractFileFromJar(targetDir, fileName, suffix, fileName+suffix, log);
	}
	
	/**
	 * If the target cannot be opened, it tries fallback names, e.g. "lib"+".so" gives lib.so, then
	 * lib-1.so up to lib-9.so. The tenth failure rethrows.
	 */
	public File extractFileFromJar(File targetDir, String fileName, String suffix, String resourceName, Logger log) throws FileNotFoundException, IOException
	{
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
		if (is == null)
			throw new FileNotFoundException("Could not find \""+resourceName+"\" in JAR");
		if (!targetDir.exists())
			targetDir.mkdirs();
		
		int failCnt = 0;
		int MAX_FAILS = 10;
		while (true) // in case the file is locked, try a different name
		{
			String fullName = failCnt == 0 ?
					fileName + suffix :
					fileName + "-" + failCnt + suffix;
			
			try
			{
				File targetFile = new File(targetDir, fullName);
				FileOutputStream fos = new FileOutputStream(targetFile);
				try
				{
					byte[] buffer = new byte[2048];
					// The copy stops when available() reports 0. The same resource stream serves
					// every retry and is not closed here.
					while (is.available() > 0)
					{
						int read = is.read(buffer);
						fos.write(buffer, 0, read);
					}
					
					return targetFile;
				}
				finally
				{
					fos.close();
				}
			}
			catch (FileNotFoundException e) // locked?
			{
				// FileOutputStream throws FileNotFoundException when the file cannot be opened for
				// writing, which leads to the next name.
				log.warning("Could not write to \""+fullName+"\", it may be locked");
				
				// increase failCnt and handle exit condition (failCnt too high)
				if (++failCnt == MAX_FAILS)
					throw e;
			}
		}
	}

	@Deprecated // use Apache IOUtils (if you really want to copy streams)
	public static final void copyInputStream(InputStream	in, OutputStream	out)	throws IOException
	{
		byte[]	buffer	=	new	byte[1024];
		int	len;
		while (	(len	=	in.read(buffer))	>=	0)
			out.write(buffer,	0,	len);
		in.close();
		out.close();
	}
	
	public void unzip(File zipFile, File targetDir) throws IOException
	{
		ZipFile zip = new ZipFile(zipFile);
		@SuppressWarnings("unchecked")
		Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip.entries();
		String targetPath = targetDir.getCanonicalPath();
		
		while (entries.hasMoreElements()) // go through entries
		{
			ZipEntry entry = entries.nextElement();
			File f = new File(targetDir, entry.getName()); // determine target (default dir)
			
			// skip entries that would end up outside of the target dir
			String entryPath = f.getCanonicalPath();
			// Compares canonical paths. Appending the separator keeps "/out" from accepting
			// "/out2/...".
			if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
				continue;
			
			if (entry.isDirectory())
			{
				f.mkdirs(); // ensure directory's existence
			}
			else // copy entry
			{
				// A file entry's parent is created here, as an archive need not list its
				// directories. copyInputStream closes both streams.
				f.getParentFile().mkdirs();
				copyInputStream(zip.getInputStream(entry),
						new FileOutputStream(f));
			}
		}
	}
	
	public void setLogger(Logger log) 
	{
		this.log = log;
	}

	@Deprecated
	public void createJar(File jarFile, File dir)
	{
		try
		{
			JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
			addDirToJar(out, dir, dir.getAbsolutePath());
			out.close();
		}
		catch (IOException e)
		{
			log.error(e);
		}
	}
	
	@Deprecated
	private void addDirToJar(JarOutputStream out, File dir, String baseDir)
	{
		try
		{
			// add the directories (their names end with a slash, otherwise the JAR will not be valid)
			for (File f : dir.listFiles(directoryFilter))
			{
				
				// Each directory entry is written before its contents.
				JarEntry entry = new JarEntry(normalizeNameForJar(f, baseDir));
				out.putNextEntry(entry);
				File subDir = new File(dir, f.getName());
				
				addDirToJar(out, subDir, baseDir);
			}
			
			// add the files
			for (File f : dir.listFiles(filesFilter))
			{
				JarEntry jarEntry = new JarEntry(normalizeNameForJar(f, baseDir));
				
				byte[] buf	 = new byte[1024];
				FileInputStream in = new FileInputStream(f);
				out.putNextEntry(jarEntry);
				
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
				
				out.closeEntry();
				in.close();
			}
		}
		catch (IOException e)
		{
			log.error(e);
		}
	}
	
	public List<File> listDirectories(File dir, FileFilter filter)
	{
		List<File> retVal = new LinkedList<File>();
		
		for (File f : dir.listFiles(filter))
		{
			retVal.add(f);
			retVal.addAll(listDirectories(f, filter));
		}
		
		return retVal;
	}
	
	public List<File> listDirectories(File dir)
	{
		return listDirectories(dir, directoryFilter);
	}
	
	public static final FileFilter allDirsFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isDirectory();
		}
	};
	
	public static final FileFilter directoryFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isDirectory() && !pathname.isHidden();
		}
	};
	
	public static final FileFilter filesFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isFile() && !pathname.isHidden();
		}
	};
	
	@Deprecated
	public void saveFile(File file, String content) throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		out.write(content);
		out.close();
	}
	
	/**
	 * Strips baseDir, uses forward slashes, adds a trailing slash for directories and drops a
	 * leading slash, e.g. base "/b" and directory "/b/x" give "x/".
	 */
	private String normalizeNameForJar(File file, String baseDir)
	{
		String retVal = file.getAbsolutePath().substring(baseDir.length());
		retVal = retVal.replaceAll("\\\\", "/"); // make sure that we have only forward slashes
		if (file.isDirectory() && !file.getAbsolutePath().endsWith("/"))
			retVal += "/";
		
		// remove the first slash (otherwise the calling code may worry)
		if (retVal.startsWith("/"))
			retVal = retVal.substring(1);
		
		return retVal;
	}
	
	@Deprecated
	public File zip(File file) throws IOException
	{
		long lastModified = file.lastModified();
		
		// create new file
		File outputFile = new File(file.getParentFile(), file.getName()+".zip");
		
		// Create the ZIP file
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));

		// needed to stream data into the ZIP file
		FileInputStream in = new FileInputStream(file);

		// create new entry
		ZipEntry	ze	=	new	ZipEntry(file.getName());
		ze.setTime(lastModified);
		out.putNextEntry(ze);
		
		byte[]	buf	=	new	byte[4096];
		int	len;
		while (	(len	=	in.read(buf))	>	0)
			out.write(buf,	0,	len);
		out.closeEntry();
		
		in.close();
		out.close();
		
		// return new file -- with timestamp of original file
		outputFile.setLastModified(lastModified);
		return outputFile;
	}
	
	/**
	 * Get the number of seconds starting 'now' until hour:min local time in mandated time zone.
	 * 
	 * @param hour between 0 and 23
	 * @param min between 0 and 59
	 * @param timeZone Use a time zone ID such as "Europe/Paris" or one of the 3-letter TZ abbreviations such as "PST" (however, this is not recommended as 
	 * the short abbreviations are likely ambiguous) 
	 * @return the seconds until the next occurrence of hour:min
	 */
	public long getSecondsFromNow(int hour, int min, String timeZone)
	{
		// Example: at 14:30, target 15:00 gives about 1800 and target 14:30 gives about 86400
		// (tomorrow). The result is truncated to whole seconds.
		Calendar cal = Calendar.getInstance();
		if (timeZone != null)
			cal.setTimeZone(TimeZone.getTimeZone(timeZone));
		
		// clear milliseconds and seconds
		cal.clear(Calendar.MILLISECOND);
		// With seconds and milliseconds zeroed, the target is exactly hh:mm:00.
		cal.set(Calendar.SECOND, 0);

		// check on which day we're starting based on 
		if (cal.get(Calendar.HOUR_OF_DAY) > hour)
			cal.add(Calendar.DATE, 1); // past hour -> start of tomorrow
		
		// same hour but past minute -> start of tomorrow
		else if (cal.get(Calendar.HOUR_OF_DAY) == hour && cal.get(Calendar.MINUTE) >= min)
			cal.add(Calendar.DATE, 1);
		
		// otherwise -> stay at current
		
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		
		return (cal.getTimeInMillis() - System.currentTimeMillis())/1000;
	}
	
	/**
	 * Converts the bytes to a hex string (leading zeros are dropped).
	 */
	public static synchronized String byteArrayToHex(byte[] array)
	{
		// Signum 1 reads the bytes as unsigned, e.g. {0x00, 0x0f} gives "f".
		BigInteger bigInt = new BigInteger(1, array);

		return bigInt.toString(16);
	}
}
