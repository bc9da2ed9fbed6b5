package octopus.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for file chooser.
 */
public class FileChooserFilter extends FileFilter {
    Set<String> extensions = new HashSet<>();
    String description;

    /**
     * Creates a new file chooser filter with specific extensions.
     * @param description description of the filter
     * @param extensions extensions of files to show
     */
    public FileChooserFilter(String description, String... extensions) {
        for (String ext : extensions) {
            // Extensions are stored lowercase, so "TXT" and "txt" merge into one.
            this.extensions.add(ext.toLowerCase(Locale.ENGLISH));
        }
        this.description = description;
        if (!this.extensions.isEmpty()) {
            this.description += " (";
            String delim = "";
            // Extensions are listed in HashSet order, not the order they were passed in.
            for (String e : this.extensions) {
                this.description += delim + "*." + e;
                delim = "; ";
            }
            this.description += ")";
        }
    }

    @Override
    public boolean accept(File f) {
        // Directories are always accepted so that the chooser can open them.
        if (f.isDirectory()) {
            return true;
        }
        String extension = FileUtils.getFileExtension(f);
        if (extension != null) {
            // A file without an extension never matches.
            return extensions.contains(extension);
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
