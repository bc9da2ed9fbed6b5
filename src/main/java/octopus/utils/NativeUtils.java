/*
 * Platform-specific native helpers for logging setup, keyboard modifier state, shell links and
 * window focus. Native libraries load lazily on first use: JNI libraries on Windows, Carbon on
 * macOS, and X11 through JNA on Linux, with handles kept in static fields. A load failure is
 * logged and the loaded flag is still set, so later calls see null handles or an
 * UnsatisfiedLinkError. Modifier state comes back as bits (1 shift, 2 control, 4 for command or
 * Mod4, 8 for option or Mod1), or -1 when it cannot be read.
 */
package octopus.utils;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.awt.Window;
import java.io.File;

import octopus.utils.jna.Carbon;
import octopus.utils.jna.LibX11;
import octopus.utils.logger2.LogManager;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

public class NativeUtils {

    public static void setLogging() {
        // Only Windows sets native logging; other platforms do nothing here.
        if (Platform.getPlatform() == Platform.WINDOWS) {
            loadLibraries();
            try {
                // The native side gets the log base directory and path separator; Throwable is
                // caught so link errors are logged too.
                setLoggingImpl(LogManager.getInstance().getBaseDir(), File.separator);
            } catch (Throwable e) {
                Logger.getLogger(LogTopic.Desktop.Gui.SCREENS).error(e);
            }
        }
    }

    public static int getKeyboardModifiersState() {
        loadLibraries();
        try {
            if (Platform.getPlatform() == Platform.LINUX) {
                LibX11.XkbStateRec state = new LibX11.XkbStateRec();
                // The X11 masks used here are bit 0, 2, 3 and 6 of the core modifier state. With no
                // display, or no X11 library, the state cannot be read.
                if (display != null && x11.XkbGetState(display, LibX11.XkbUseCoreKbd, state) == 0) {
                    int modifiers = 0;
                    // Example: Shift and Control held give 1 | 2 = 3.
                    if ((state.mods & LibX11.ShiftMask) == LibX11.ShiftMask)
                        modifiers |= 1;
                    if ((state.mods & LibX11.ControlMask) == LibX11.ControlMask)
                        modifiers |= 2;
                    if ((state.mods & LibX11.Mod1Mask) == LibX11.Mod1Mask)
                        modifiers |= 8;
                    if ((state.mods & LibX11.Mod4Mask) == LibX11.Mod4Mask)
                        modifiers |= 4;
                    return modifiers;
                } else
                    return -1;
            } else if (Platform.getPlatform() == Platform.MACOSX) {
                // A null handle means Carbon failed to load.
                if (carbon == null)
                    return -1;
                int modifiers = 0;
                int flags = carbon.GetCurrentKeyModifiers();
                if ((flags & Carbon.cmdKey) == Carbon.cmdKey)
                    modifiers |= 4;
                if ((flags & Carbon.optionKey) == Carbon.optionKey)
                    modifiers |= 8;
                if ((flags & Carbon.shiftKey) == Carbon.shiftKey)
                    modifiers |= 1;
                if ((flags & Carbon.controlKey) == Carbon.controlKey)
                    modifiers |= 2;
                return modifiers;
            } else
                return getKeyboardModifiersStateImpl();
        } catch (UnsatisfiedLinkError e) {
            // The flag keeps a missing native library from being logged on every call; -1 is still
            // returned each time.
            if (!errorLogged) {
                Logger.getLogger(LogTopic.Desktop.Gui.SCREENS).error("Could not get keyboard modifiers", e);
                errorLogged = true;
            }
            return -1;
        }
    }

    private static native void setLoggingImpl(String baseDir, String separator);
    private static native int getKeyboardModifiersStateImpl();
    public static native void setFocusImpl(Object window);

    public static void createShellLink(String savePath, String targetPath, String workingDirectory, String arguments, String description, String iconLocation, int iconIndex) throws Exception {
        loadLibraries();
        // Exceptions from the native call reach the caller.
        createShellLinkImpl(savePath, targetPath, workingDirectory, arguments, description, iconLocation, iconIndex);
    }

    private static native void createShellLinkImpl(String savePath, String targetPath, String workingDirectory, String arguments, String description, String iconLocation, int iconIndex) throws Exception;

    public static void setFocus(Window window) {
        loadLibraries();
     // Makes application the foreground window and focused
        try {
            // Only Exception is caught, so an UnsatisfiedLinkError from a missing library
            // propagates.
            setFocusImpl(window);
        } catch (Exception e) {
            Logger.getLogger(LogTopic.Desktop.Gui.SCREENS).error(e);
        }
    }

    /**
     * Set once the first load attempt finishes, whether it succeeded or not; nothing in this class
     * resets it.
     */
    private static boolean librariesLoaded = false;
    private static boolean errorLogged = false;
    private static Carbon carbon;
    private static LibX11 x11;
    private static LibX11.Display display;

    private static void loadLibraries() {
        if (librariesLoaded)
            return;
        Logger logger = Logger.getLogger(LogTopic.Desktop.Gui.SCREENS);
        try {
            SysUtils system = SysUtils.getInstance();
            Platform platform = Platform.getPlatform();
            switch (platform) {
                case WINDOWS:
                    system.loadLibrary("jawt", logger);
                    system.loadLibrary("atl", logger);
                    system.loadLibrary("ActiveXWrapper", logger);
                    break;
                case MACOSX:
                    carbon = Native.load("Carbon", Carbon.class);
                    break;
                case LINUX:
                    x11 = Native.load("X11", LibX11.class);
                    IntByReference reason = new IntByReference();
                    display = x11.XkbOpenDisplay("", new IntByReference(), new IntByReference(), new IntByReference(1), new IntByReference(1), reason);
                    // Any outcome other than success drops the display, so the Linux modifier read
                    // reports -1.
                    if (reason.getValue() != LibX11.XkbOD_Success)
                        display = null;
                    break;
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            // Both Exception and UnsatisfiedLinkError land here, leaving the affected handle null.
            logger.error("Could not load system library", ex);
        }
        // Set even after a failure, so loading is attempted only once per run.
        librariesLoaded = true;
    }

}
