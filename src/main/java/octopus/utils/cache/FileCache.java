package octopus.utils.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import octopus.utils.EventMerge;
import octopus.utils.FileUtils;
import octopus.utils.config.ConfigStore;
import octopus.utils.logger2.Logger;

/**
 * Disk caching subsystem
 * MediaLocation as key
 * Moving files from network to local storage
 */
public class FileCache extends AbstractCache<MediaLocation, File> implements Runnable {
  
  private MediaProvider mediaProvider;
  
  private final Properties storage = new Properties();
  
  private final File root;
  private final File index;
  private final int prefixLength;
  
  private static final String INDEX_FILE_HEADER = "Octopus Cached File Index: DO NOT MODIFY THIS PLEASE";
  
  private static final String CACHE_FOLDER_NAME = "cache";
  private static final String INDEX_FILE_NAME = "index.dat";
  
  private EventMerge storageEventMerge;
  
  private Thread asyncLoaderThread;
  
  /**
   * Inner class to override lifecycle methods of AbstractCache
   */
  private class Entry extends AbstractCache<MediaLocation, File>.Entry {

    private Entry(MediaLocation key) {
      super(key);
    }

    @Override
    protected File setup() throws FailedException, MissingYetException {
      // A locally mapped file wins; otherwise the file recorded in the index is reused if still
      // readable.
      File file = null;
      MediaLocation key = getKey();

      try {
        file = mediaProvider.mapLocalFile(key);
      } catch (IOException e) {
        throw new FailedException(e);
      }
      if (file == null) {
        file = getStorageCheckedFile(key);
      }
      // Nothing local or cached: the entry is queued so process() downloads it later.
      if (file == null) {
        insertEntry(this);
      }
      setValue(file);

      return file;
  }
    
    @Override
    protected void process() {
      File file = null;
      try {
        cacheLogger.debug("Downloading file", "entry", this);
        MediaLocation location = getKey();
        // The target file is created before download so it can be deleted if the download fails.
        file = createStorageFile(location);
        // The provider may return a different file or null; that result is what the index
        // records and becomes the value, while an unused created file is removed.
        File result = mediaProvider.downloadRemoteFile(location, file);
        if (!file.equals(result) && !file.delete()) {
          file.deleteOnExit();
        }
        if (result != null) {
          addStorageValue(location, result);
        }
        setValue(result);
      } catch (Exception e) {
        cacheLogger.error("Failed to download file", e);
        setFailed(e);
        // Partial downloads are removed; when deletion fails now, it is retried at JVM exit.
        if (file != null) {
          if (!file.delete()) {
            file.deleteOnExit();
          }
        }
      }
    }

    /**
     * Should remove the local file and the entry from Storage database
     */
    @Override
    public synchronized void clear() {
      // The file is located through the index, so it must be deleted before removeStorage drops
      // the record.
      File file = getStorageFile(getStorageName(getStorageValue(getKey())));
      if (file != null && file.exists()) {
        if (!file.delete()) {
          file.deleteOnExit();
        }
      }
      super.clear();
      removeStorage(getKey());
    }
    
  }
  
  public interface Loaded<Tag> extends AbstractCache.Loaded<MediaLocation, File, Tag> {}
  
  /**
   * Creates a new FileCache
   * @param entryMaxAge
   * @param mediaProvider
   * @param configFolderName Path in which the cache folder is placed
   * @param logger Logger to log all errors
   */
  public FileCache(long entryMaxAge, MediaProvider mediaProvider, final ConfigStore config, String configFolderName, Logger logger) {
    super(entryMaxAge, logger);
    this.mediaProvider = mediaProvider;
    root = FileUtils.getFile(configFolderName, CACHE_FOLDER_NAME);
    // Length of the root path plus the separator, so getRelativePath yields a path relative to
    // root, e.g. "/c/cache" gives prefix 9.
    prefixLength = root.getAbsolutePath().length() + 1;
    root.mkdirs();
    index = FileUtils.getFile(root, INDEX_FILE_NAME);
    // Index writes are coalesced: run() is called once after a 5000 ms quiet period rather than on
    // every change.
    storageEventMerge = new EventMerge(this, 5000, cacheLogger);
    try {
      // Throws when index.dat does not exist yet, in which case the async loader is never started
      // and the cache starts empty.
      loadStorage();
      asyncLoaderThread = new Thread(new Runnable() {

        @Override
        public void run() {
          Map<String, String> records = new HashMap<String, String>();
          synchronized (storage) {
            for (String key : storage.stringPropertyNames()) {
              records.put(key, storage.getProperty(key));
            }
          }
          for (Map.Entry<String, String> record : records.entrySet()) {
            // Index keys are MediaLocation.toString(), "NAMESPACE|location", split at the first
            // '|' only, as the location may hold more.
            String[] parts = record.getKey().split("\\|", 2);
            // Values are written by addStorageValue as lastModified|version|maxAge|path, with
            // "null" for a missing version or max age.
            String[] values = record.getValue().split("\\|", 4);
            Long version = "null".equals(values[1]) ? null : Long.valueOf(values[1]);
            Integer maxAge = "null".equals(values[2]) ? null : Integer.valueOf(values[2]);
            MediaLocation location = new MediaLocation(config, MediaNameSpace.valueOf(parts[0]), parts[1], maxAge, version);
            try {
              AbstractCache.Entry entry = null;
              // The entry is created and registered under the entries lock so a concurrent get on
              // the same location does not create a second entry; setup runs outside the lock.
              synchronized (entries) {
                if (!entries.containsKey(location)) {
                  entry = createEntry(location);
                  entries.put(location, entry);  
                }
              }
              if (entry != null) {
                entry.setup();
              }
            } catch (AbstractCache.FailedException e) {
              // We banish these anyway...
            } catch (AbstractCache.MissingYetException e) {
              // This should not happen, since they will not be retrieved from network
            }
          }
        }

      }, "FileCacheAsyncLoader");
      asyncLoaderThread.start();
    } catch (IOException e) {
      cacheLogger.error("Error occurred during persistent storage loading", e, "cache", this);
    }
  }
  
  private String getStorageValue(String key) {
    return storage.getProperty(key);
  }
  
  private String getStorageValue(MediaLocation location) {
    return getStorageValue(location.toString());
  }
  
  private String getRelativePath(File file) {
    return file.getAbsolutePath().substring(prefixLength);
  }
  
  /**
   * Stores the file reference of the location in the persistent database
   * @param location temporary cache map key
   * @param file file reference object
   */
  private void addStorageValue(MediaLocation location, File file) {
    // Value format is lastModified|version|maxAge|relativePath; getStorageName takes the text
    // after the last '|', so the path itself must not contain '|'.
    addStorageValue(location.toString(), String.format("%d|%d|%d|%s", file.lastModified(), location.getVersion(), location.getMaxAge(), getRelativePath(file)));
  }
  
  private void addStorageValue(String key, String value) {
    synchronized (storage) {
      storage.setProperty(key, value);
      triggerStoreStorage();
    }
  }
  
  private File createStorageFile(MediaLocation location) throws IOException {
  /*
   * Prepare storage folder: two folder levels from the two lowest hash bytes,
   * the next 16 bits of the hash prefix the file name
   */
    int hash = location.hashCode();
    // Example: hash 0x12345678 gives folders "78/56" and a name starting "1234~".
    File path = FileUtils.getFile(root, String.format("%02X", hash & 0x0000000FF));
    hash >>= 8;
    path = FileUtils.getFile(path, String.format("%02X", hash & 0x0000000FF));
    hash >>= 8;
    path.mkdirs();
    // The masked 16 bits keep the prefix at four hex digits even when the shift carried the sign
    // bit.
    String name = String.format("%04X~%s", hash & 0x0000FFFF, location.getFileName());
    int dotIndex = name.lastIndexOf('.');
    String ext = "";
    if (dotIndex >= 0) {
      ext = name.substring(dotIndex);
      name = name.substring(0, dotIndex);
    }
  /*
   * The temp file makes the name unique, while keeping the original filename and extension
   */
    return File.createTempFile(name, ext, path); 
  }
  
  /**
   * Unlike addStorageValue this does not take the storage lock.
   */
  private void removeStorage(String key) {
    storage.remove(key);
    triggerStoreStorage();
  }
  
  private void removeStorage(MediaLocation location) {
    removeStorage(location.toString());
  }
  
  private static String getStorageName(String value) {
    if (value == null) {
      return null;
    } else {
      int separatorIndex = value.lastIndexOf('|');
      if (separatorIndex == -1) {
        return null;
      } else {
        return value.substring(separatorIndex + 1);
      }
    }
  }
  
  private File getStorageFile(String name) {
    if (name == null) {
      return null;
    } else {
      return FileUtils.getFile(root, name);
    }
  }
  
  /**
   * Gets storage key/value, and then verifies the file object is valid
   */
  private File getStorageCheckedFile(String key) {
    synchronized (storage) {
      File file = getStorageFile(getStorageName(getStorageValue(key)));
      if (file == null) {
        return null;
      } else {
        if (file.canRead()) {
          return file;
        } else {
          // An unreadable file makes the record stale, so it is dropped from the index.
          storage.remove(key);
          triggerStoreStorage();
          return null;
        }
      }
    }
  }
  
  private File getStorageCheckedFile(MediaLocation location) {
    return getStorageCheckedFile(location.toString());
  }
  
  /*
   * The properties.store() method is very costly, so use this method to wait 5s before storing properties file
   */
  private void triggerStoreStorage() {
    storageEventMerge.onEvent();
  }
  
  /**
   * Holds the storage lock during the write so the index is not modified mid-store.
   */
  private void storeStorage() {
    synchronized (storage) {
      try {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(index));
        try {
          storage.store(os, INDEX_FILE_HEADER);
        } finally {
          try { os.close(); } catch (IOException e) { }
        }
      } catch (IOException e) {
        cacheLogger.error(e);
      }
    }
  }
  
  @Override
  public void run() {
    storeStorage();
  }
  
  /**
   * First time should be ignored if there is no index.dat file, the first store will create one
   * @throws IOException
   */
  private void loadStorage() throws IOException {
    synchronized (storage) {
      InputStream is = new BufferedInputStream(new FileInputStream(index));
      try {
        // A partially read index is discarded so the cache never starts with half the entries.
        storage.load(is);
      } catch (IOException e) {
        storage.clear();
        throw e;
      } finally {
        try { is.close(); } catch (IOException e) { }
      }
    }
  }
  
  @Override
  public synchronized boolean stop() {
    // Requests a final index write before stopping; the write itself still waits for the merge
    // delay.
    triggerStoreStorage();
    return super.stop();
  }

  @Override
  protected AbstractCache.Entry createEntry(MediaLocation key) {
    return new Entry(key);
  }

}
