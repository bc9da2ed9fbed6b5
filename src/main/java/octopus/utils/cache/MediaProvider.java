package octopus.utils.cache;

import java.io.File;
import java.io.IOException;

/**
 * Tells the FileCache how to handle files
 */
public interface MediaProvider {

  /**
   * Tells whether a given location points to a local file
   * @param location
   * @return a java.io.File to be used locally rather than retrieved over the network. Return null if doesn't exist locally
   */
  public File mapLocalFile(MediaLocation location) throws IOException;
  
  /**
   * Downloads the location into the given target file
   * @param location
   * @param file Target file to write to
   * @return Can return null or another different file rather than the spec.
   */
  public File downloadRemoteFile(MediaLocation location, File file) throws Exception;
  
}
