/*
 * Models the operating systems as enum constants, each supplying its own home directory, focus
 * decoration, drag-and-drop mapping and process id. The shared helpers check the JVM version, map
 * Windows UNC paths to and from mounted network shares, and add, remove and list IP addresses on
 * an interface. The OS-dependent helpers branch on getPlatform(), the cached current OS, not on
 * the constant they are called on. Address changes run netsh on Windows or sudo ip on Linux
 * through runProcess, and presence checks parse the listing output. On MACOSX, listing and
 * presence checks throw UnsupportedOperationException.
 */
package octopus.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

public enum Platform {
	WINDOWS {
		@Override
		public File getUserHome() {
			if (isJava6() || isJava7()) {
				String userprofile = System.getenv("USERPROFILE");
				if (userprofile != null) {
					return new File(userprofile);
				}
			}
			return super.getUserHome();
		}
		
		@Override
		public boolean componentFocusDecorationEnabled() {
			return true;
		}
		
		@Override
		public int getDragAndDropAction(int modifiers) {
			if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
				if ((modifiers & InputEvent.CTRL_MASK) != 0) return DnDConstants.ACTION_LINK;
				else return DnDConstants.ACTION_MOVE;
			}
			if ((modifiers & InputEvent.CTRL_MASK) != 0 && (modifiers & InputEvent.ALT_MASK) == 0) return DnDConstants.ACTION_COPY;
			if ((modifiers & InputEvent.ALT_MASK) != 0) return DnDConstants.ACTION_LINK;
			return DnDConstants.ACTION_NONE;
		}		
		
		// A 64-bit JVM returns a non-null key, meaning the platform is refused. Null means
		// supported, as in the default checkSupport.
		public String checkSupport() { //refuse to run on 64-bit windows
			if (is64bit()) {
				return "desktop.refuse64bit";
			}
			return null;
		}

		@Override
		public int getCurrentProcessId() {
			return Kernel32.INSTANCE.GetCurrentProcessId();
		}		
	},
	
	MACOSX {
		@Override
		public boolean componentFocusDecorationEnabled() {
			return false;
		}		
		
		@Override
		public int getDragAndDropAction(int modifiers) {
			boolean command = (modifiers & InputEvent.META_MASK) == InputEvent.META_MASK;
			boolean option = (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
			if (command && option) return DnDConstants.ACTION_LINK;
			if (command) return DnDConstants.ACTION_MOVE;
			if (option) return DnDConstants.ACTION_COPY;
			return DnDConstants.ACTION_NONE;
		}

		@Override
		public int getCurrentProcessId() {
			return CLibrary.INSTANCE.getpid();
		}		
	},
	
	LINUX {
		@Override
		public boolean componentFocusDecorationEnabled() {
			return true;
		}
		
		@Override
		public int getDragAndDropAction(int modifiers) {
			return WINDOWS.getDragAndDropAction(modifiers);
		}
		
		@Override
		public int getCurrentProcessId() {
			return CLibrary.INSTANCE.getpid();
		}		
	};

	/**
	 * This value is in milliseconds. addNetworkAddress compares elapsed whole seconds against it
	 * divided by 1000, which gives 10 seconds.
	 */
	public static final int ADDRESS_MANIPULATION_TIMEOUT = 10 * 1000;
	public static final String OCTOPUS_DIR_NAME = ".octopus";
	
	/**
	 * Appends .octopus to user.home, so /home/u becomes /home/u/.octopus. A missing property
	 * throws RuntimeException.
	 */
	public File getUserHome() {
		String home = System.getProperty("user.home");
		if (home == null) throw new RuntimeException("Property " + "user.home" + " is null");		
		return new File(home + File.separator + OCTOPUS_DIR_NAME);
	}
	
	public abstract boolean componentFocusDecorationEnabled();
	public abstract int getDragAndDropAction(int modifiers);
	public abstract int getCurrentProcessId();

	public String checkSupport() {return null;}
	
	private final Logger logger = Logger.getLogger(LogTopic.General.SYSTEM);
	
	private static Platform platform;
	
	/**
	 * This reads the JVM's data model, not the OS's, so a 32-bit JVM on a 64-bit system gives
	 * false.
	 */
	public static boolean is64bit() {
		String model = System.getProperty("sun.arch.data.model");
		return "64".equals(model);
	}

	/**
	 * The version checks compare java.specification.version exactly; later releases report plain
	 * numbers such as '11'.
	 */
	public static boolean isJava6() {
		return "1.6".equals(System.getProperty("java.specification.version"));
	}
	
	public static boolean isJava7() {
		return "1.7".equals(System.getProperty("java.specification.version"));
	}
	
	public static boolean isJava8() {
		return "1.8".equals(System.getProperty("java.specification.version"));
	}

	public static boolean isJava11() {
		return "11".equals(System.getProperty("java.specification.version"));
	}
	
	
	public static boolean isOpenJDK() {
		return Utils.nullToBlank(System.getProperty("java.vm.name")).contains("OpenJDK");
	}
	
	/**
	 * A string starting with two backslashes is taken as a UNC path. On Windows it becomes a file
	 * URI directly. Elsewhere, the first network store whose server name, with slashes turned to
	 * backslashes, prefixes the path is used, and the rest of the path is appended to that store's
	 * mount point. For example, a store //host/share at /mnt/s maps \\host\share\a\b.txt to
	 * /mnt/s/a/b.txt. If no store matches, IllegalArgumentException is thrown. Any other string is
	 * parsed as a URL.
	 */
	public URI getUri(String url) throws IllegalArgumentException, MalformedURLException, URISyntaxException {
		if (url != null && url.startsWith("\\\\")) {		
			Platform platform = Platform.getPlatform();
			if (platform == Platform.WINDOWS) {
				return new File(url).toURI();
			} else {
				for (FileStore store : FileSystems.getDefault().getFileStores()) {
					FileStoreWrapper wrapper = new FileStoreWrapper(store);
					if (wrapper.isNetwork()) {
						String server = wrapper.getServer();
						if (url.startsWith(server.replace("/", "\\"))) {
							return new File(wrapper.getMountpoint() + url.substring(server.length()).replace("\\", "/")).toURI();
						}
					}
				}
				throw new IllegalArgumentException();
			}	
		} else {	
			return new URL(url).toURI();
		}
	}

	/**
	 * This is the reverse of getUri, for an existing file. On Windows, only an absolute path
	 * already in UNC form is returned. Elsewhere, a file on a network store below its mount point
	 * gets the server prefix, so /mnt/s/a/b.txt becomes \\host\share\a\b.txt. Every other case
	 * returns null, including a null or missing file.
	 */
	public String getUrl(File file) throws IllegalArgumentException, MalformedURLException, URISyntaxException, IOException {
		if (file != null && file.exists()) {
			Platform platform = Platform.getPlatform();
			if (platform == Platform.WINDOWS) {
				if (file.getAbsolutePath().startsWith("\\\\")) {
					return file.getAbsolutePath();
				}
			} else {
				FileStoreWrapper wrapper = new FileStoreWrapper(Files.getFileStore(file.toPath()));
				if (wrapper.isNetwork()) {
					String path = file.getAbsolutePath();
					String mountpoint = wrapper.getMountpoint();
					if (path.startsWith(mountpoint)) {
						return wrapper.getServer().replace("/", "\\") + path.substring(mountpoint.length()).replace("/", "\\");
					}
				}
			}
		}
		return null;
	}

	/**
	 * A forced delete runs first and its errors are ignored, so the add starts from an absent
	 * state. The add command runs only on Windows and Linux.
	 */
	public void addNetworkAddress(String networkInterface, String address) throws IOException, InterruptedException {
		try {
			deleteNetworkAddress(networkInterface, address, true);
		} catch (Exception ex) {
			// don't care
		}
		Platform platform = Platform.getPlatform();
		switch (platform) {
			case WINDOWS:
				runProcess("netsh interface ipv4 add address store=active \"" + networkInterface + "\" " + address);
				break;
			case LINUX:
				runProcess("sudo ip addr add " + address + " dev " + networkInterface);
			default:
				break;
		}
		// Polls every 500 ms until the address appears or about ten seconds pass. On MACOSX the
		// first check throws.
		long start = System.nanoTime();
		boolean added = false;
		do {
			added = isNetworkAddressPresent(networkInterface, address);
			if (added) {
				switch (platform) {
					case LINUX:
					//send ARP
						File sendArp = new File("/usr/lib/heartbeat/send_arp");
						if (sendArp.exists()) {
							runProcess("sudo " + sendArp.getAbsolutePath() + " -i 50 -r 1 -p /var/run/sendarp.pid " + networkInterface + " " + getAddressWithoutMask(address) + " auto m m");
						}
						break;
					default:
						break;
				}
				break;
			}
			Thread.sleep(500);
		} while (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < ADDRESS_MANIPULATION_TIMEOUT / 1000);
		// On timeout, a forced delete rolls back a partial add before the IOException is thrown.
		if (!added) {
			try {
				deleteNetworkAddress(networkInterface, address, true);
			} catch (Exception ex) {
				// don't care
			}
			throw new IOException("Failed to add network address " + address + " on interface " + networkInterface);
		}
	}

	public void deleteNetworkAddress(String networkInterface, String address) throws IOException, InterruptedException {
		deleteNetworkAddress(networkInterface, address, false);
	}
	
	/**
	 * Without force, nothing runs unless the address is listed. Windows deletes by the bare IP,
	 * while Linux passes the address with its mask.
	 */
	public void deleteNetworkAddress(String networkInterface, String address, boolean force) throws IOException, InterruptedException {
		if (force || isNetworkAddressPresent(networkInterface, address)) {
			Platform platform = Platform.getPlatform();
			switch (platform) {
				case WINDOWS:
					runProcess("netsh interface ipv4 delete address \"" + networkInterface + "\" " + getAddressWithoutMask(address));
					break;
				case LINUX:
					runProcess("sudo ip addr delete " + address + " dev " + networkInterface);
				default:
					break;
			}
		}
	}

	public List<String> getNetworkAddresses(String networkInterface) throws IOException, InterruptedException {
		List<String> addresses = new ArrayList<String>();
		
		String command = null;
		Pattern ipAddressPattern = null;

		Platform platform = Platform.getPlatform();
		switch (platform) {
			case WINDOWS:
				command = "netsh interface ip show address \"" + networkInterface + "\"";
				ipAddressPattern = Pattern.compile("^\\s*IP Address:\\s+([0-9.]+)\\s*$");
				break;
			case LINUX:
				command = "sudo ip addr show dev " + networkInterface;
				ipAddressPattern = Pattern.compile("^\\s*inet\\s+([0-9./]+)\\s*.*$");
				break;
			case MACOSX:
				throw new UnsupportedOperationException("IP address manipulation not supported on OSX yet");
			default:
				break;
		}

		if (command != null && ipAddressPattern != null) {
			ProcessResult result = runProcessAndReturnResult(command);
			if (result.getExitValue() == 0) {
				String[] stdOutLines = result.getStdOut().split( "\n" );
				Matcher matcher;
				for (String line : stdOutLines) {
					matcher = ipAddressPattern.matcher(line);
					if (matcher.matches()) {
						addresses.add(matcher.group(1));
					}
				}
			} else {
				throwFailedProcessRunException(command, result);
			}
		}

		return addresses;
	}	

	public static String getAddressWithoutMask(String address) {
		int slash = address.indexOf("/");
		return slash != -1 ? address.substring(0, slash) : address;
	}

	private boolean isNetworkAddressPresent(String networkInterface, String address) throws IOException, InterruptedException {
		Platform platform = Platform.getPlatform();
		switch (platform) {
			case WINDOWS:
				address = getAddressWithoutMask(address);
				break;
			case MACOSX:
				throw new UnsupportedOperationException("IP address manipulation not supported on OSX yet");
			default:
				break;
		}
		return getNetworkAddresses(networkInterface).contains(address);
	}
	
	/**
	 * The OS is detected once and cached. An os.name containing 'mac' or 'linux' in any case picks
	 * that constant, and anything else, including a missing property, gives WINDOWS.
	 */
	public static synchronized Platform getPlatform() {
		if (Platform.platform == null) {
			Platform.platform = Platform.WINDOWS;
			String osName = System.getProperty("os.name");

			if (osName != null) {
				String lower = osName.toLowerCase(Locale.ENGLISH);
				if (lower.contains("mac")) {
					Platform.platform = Platform.MACOSX;
				} else if (lower.contains("linux")) {
					Platform.platform = Platform.LINUX;
				}
			}
		}
		return Platform.platform;
	}

	private interface CLibrary extends Library {
		public CLibrary INSTANCE = Native.loadLibrary("c", CLibrary.class);
		int getpid();
	}	
	
	private class ProcessResult {

		private final String stdOut;
		private final String stdErr;
		private final int exitValue;

		public ProcessResult(String stdOut, String stdErr, int exitValue) {
			this.stdOut = stdOut;
			this.stdErr = stdErr;
			this.exitValue = exitValue;
		}

		public String getStdOut() {
			return stdOut;
		}

		public String getStdErr() {
			return stdErr;
		}

		public int getExitValue() {
			return exitValue;
		}
	}

	private void runProcess(String command) throws IOException, InterruptedException {
		ProcessResult result = runProcessAndReturnResult(command);
		if (result.getExitValue() != 0) {
			throwFailedProcessRunException(command, result);
		}
	}

	/**
	 * Runtime.exec splits the command on whitespace. Stdout is read to its end, then stderr, and
	 * only then does the method wait for the exit code. The command and all three results are
	 * logged at trace level.
	 */
	private ProcessResult runProcessAndReturnResult(String command) throws IOException, InterruptedException {
		logger.trace("Running process", "command", command);
		Process process = Runtime.getRuntime().exec(command);
		ProcessResult result = new ProcessResult(readInputStream(process.getInputStream()), readInputStream(process.getErrorStream()), process.waitFor());
		logger.trace("Process run results", "exitCode", result.getExitValue(), "stdOut", result.getStdOut(), "stdErr", result.getStdErr());
		return result;
	}

	private void throwFailedProcessRunException(String command, ProcessResult result) throws IOException {
		throw new IOException("Process (" + command + ") failed with code " + result.getExitValue() + ", returned " + result.getStdErr() + ";  " + result.getStdOut());
	}

	/**
	 * Each line ends with \n, so CRLF line endings lose their CR. The stream is decoded in the
	 * default charset and closed afterwards.
	 */
	private String readInputStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line = null;
		    while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
	
	private static class FileStoreWrapper {
		private FileStore store;
		
		private FileStoreWrapper(FileStore store) {
			this.store = store;
		}
		
		boolean isNetwork() {
			String name = store.name();
			return name != null && name.startsWith("//");
		}
		
		/**
		 * A store is a network store when its name starts with //. Any user part before @ is
		 * removed, so //user@host/share gives //host/share. A non-network store gives null.
		 */
		public String getServer() {
			if (isNetwork()) {
				String name = store.name();
				int at = name.indexOf("@");
				if (at >= 0) {
					return name.substring(0, 2) + name.substring(at + 1);
				} else {
					return name;
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Takes the store's toString text, up to and excluding the character just before the first
		 * '('.
		 */
		public String getMountpoint() {
			String mountpoint = store.toString();
			int parenthesis = mountpoint.indexOf("(");
			return mountpoint.substring(0,parenthesis - 1);
		}
	}	
}
