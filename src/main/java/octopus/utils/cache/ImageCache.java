/*
 * Caches decoded Images keyed by MediaLocation. It is chained onto the FileCache under the same
 * key, so each image is loaded from the file that cache supplies.
 */
package octopus.utils.cache;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import octopus.utils.ImageLoader;
import octopus.utils.logger2.Logger;

public class ImageCache extends ChainedCache<MediaLocation, Image, MediaLocation, File> {
  
  public static int MAX_WIDTH = 1024;

  public ImageCache(long entryMaxAge, FileCache fileCache, Logger logger) {
    super(entryMaxAge, fileCache, logger);
  }
  
  @Override
  protected MediaLocation getChainedKey(MediaLocation key) {
    return key;
  }



  @Override
  protected void process(AbstractCache<MediaLocation, Image>.Entry entry, File file) {
    try {
      // A null file gives a null image rather than a failure. Only an IOException from loading the
      // file marks the entry failed.
      entry.setValue(file == null ? null : getImage(file));
    } catch (IOException e) {
      entry.setFailed(e);
    }
  }

  private Image getImage(File file) throws IOException {
    return ImageLoader.loadImage(file, MAX_WIDTH, null);
  }
  
  public interface Loaded<Tag> extends AbstractCache.Loaded<MediaLocation, Image, Tag> {}
  
}
