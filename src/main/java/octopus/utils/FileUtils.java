package octopus.utils;

import java.io.File;
import java.util.Locale;

/**
 * File helpers: files in the user's Octopus home and in given folders, and file extensions.
 */
public class FileUtils {

    /** A file in the user's Octopus home folder, Platform.getUserHome(). */
    public static File getUserFile(String name) {
        return new File(Platform.getPlatform().getUserHome(), name);
    }

    public static File getFile(File dir, String name) {
        return new File(dir, name);
    }

    public static File getFile(String dir, String name) {
        return new File(dir, name);
    }

    /** The extension in lower case without the dot, or null when the name has none. */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot <= 0 treats a leading dot as part of the name: ".profile" and "a." give null, and
        // "Notes.TXT" gives "txt". English lower-casing stays fixed whatever the default locale.
        return dot <= 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
