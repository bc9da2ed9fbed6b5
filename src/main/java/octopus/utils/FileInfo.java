package octopus.utils;

import java.io.Serializable;

import octopus.common.FilePurpose;
import octopus.common.FileType;

/**
 * Immutable info about one file or a temporary one.
 */
public class FileInfo implements Serializable {

    private final Long fileId;
    private final String mimeType;
    private final FileType type;
    private final FilePurpose purpose;
    private final String name;
    private final String path;
    private final boolean exists;
    private final boolean temporary;
    private final long currentSize;
    private final long totalSize;

    /**
     * Creates a new instance of immutable file info.
     * @param fileId file ID
     */
    public FileInfo(Long fileId) {
        // Unlike createEmptyFromId, this marks the file as existing, and it leaves name and path
        // null.
        this(fileId, null, null, null, null, null, true, false, 0, 0);
    }

    /**
     * Creates a new instance of immutable file info.
     * @param fileId file ID
     * @param type file type
     * @param purpose file purpose
     * @param mimeType MIME type
     * @param name file name without directory
     * @param path file path (with name)
     * @param exists if file exists
     * @param temporary file is temporary
     * @param currentSize current size of file (when {@code exists == true}
     * @param totalSize total size of file (when {@code exists == true}
     */
    public FileInfo(Long fileId, FileType type, FilePurpose purpose, String mimeType, String name, String path, boolean exists, boolean temporary, long currentSize, long totalSize) {
        this.fileId = fileId;
        this.type = type;
        this.purpose = purpose;
        this.mimeType = mimeType;
        this.name = name;
        this.path = path;
        this.exists = exists;
        this.temporary = temporary;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    /**
     * Creates a new instance of immutable file info.
     * @param fileId file ID
     * @param type file type
     * @param purpose file purpose
     * @param mimeType MIME type
     * @param path file path (with name)
     * @param exists if file exists
     * @param temporary file is temporary
     * @param currentSize current size of file (when {@code exists == true}
     * @param totalSize total size of file (when {@code exists == true}
     */
    public FileInfo(Long fileId, FileType type, FilePurpose purpose, String mimeType, String path, boolean exists, boolean temporary, long currentSize, long totalSize) {
        // The name is taken from the path.
        this(fileId, type, purpose, mimeType, getNameFromPath(path), path, exists, temporary, currentSize, totalSize);
    }

    /**
     * Creates empty file info filed with file ID only.
     * @param fileId file ID
     * @return empty file info
     */
    public static FileInfo createEmptyFromId(Long fileId) {
        // Name and path are null; the info matches others only by ID.
        return new FileInfo(fileId, null, null, null, null, false, false, 0, 0);
    }

    /**
     * Creates empty file info filed with path and name only.
     * @param path path to file
     * @return empty file info
     */
    public static FileInfo createEmptyFromPath(String path) {
        return new FileInfo(null, null, null, null, path, false, false, 0, 0);
    }

    public Long getFileId() {
        return fileId;
    }

    /** @return name of the file */
    public String getName() {
        return name;
    }

    /** @return path to file with name (not only dir) */
    public String getPath() {
        return path;
    }

    public FileType getType() {
        return type;
    }

    public FilePurpose getPurpose() {
        return purpose;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** @return size of file (no matter if already imported or not) */
    public long getSize() {
        return totalSize;
    }

    /** @return size of imported/copied part (if not exists, returns 0) */
    public long getCurrentSize() {
        return currentSize;
    }

    /** @return true if file exists, even if copying is not finished */
    public boolean exists() {
        return exists;
    }

    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileInfo) {
            FileInfo ofi = (FileInfo)obj;
            // Matches by ID only when both infos have one; otherwise by path.
            if (fileId != null && ofi.getFileId() != null) {
                return fileId.equals(ofi.getFileId());
            } else {
                return Utils.nullEquals(path, ofi.getPath());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // equals matches by ID, or by path when either ID is missing: an info with an ID and a path
        // equals one with that ID alone and one with that path alone, so only a constant agrees.
        return 7;
    }

    @Override
    public String toString() {
        // Flags: T marks a temporary file, E an existing one.
        return "FileInfo[id=" + fileId + ", mime=" + mimeType + ", flags=" + (temporary ? "T" : "") + (exists ? "E" : "") + ", size=" + currentSize + "/" + totalSize + ", path=" + path + "]";
    }

    /**
     * A path without a separator is returned whole, e.g. "a.txt"; "C:\data\a.txt" gives "a.txt"; a
     * path ending in a separator, e.g. "dir/", does not match and is returned unchanged.
     */
    private static String getNameFromPath(String path) {
        // Both '/' and '\' end a directory, so Windows paths give their name as well.
        return path != null ? path.replaceAll("^.*[\\\\/]+([^\\\\/]+)$", "$1") : null;
    }

    /**
     * Callback of file info e.g. when asynchronous file manager copies a file.
     */
    public interface ProgressCallback {

        /**
         * Notify progress of some operation
         * @param fileInfo file info object with actuel sum
         * @param success true means copy was successful
         */
        public void progressNotify(FileInfo fileInfo, boolean success);
    }
}
