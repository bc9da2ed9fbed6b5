/*
 * Caches Images resized to a requested Dimension. It is chained onto ImageCache through the key's
 * MediaLocation, so every size of one location shares a single decoded source image. The get
 * overloads build a ScaledImageCacheKey, and a null dimension stands for the unscaled image.
 */
package octopus.utils.cache;

import java.awt.Dimension;
import java.awt.Image;

import octopus.utils.ImageLoader;
import octopus.utils.logger2.Logger;

public class ScaledImageCache extends ChainedCache<ScaledImageCacheKey, Image, MediaLocation, Image> {

  
  public ScaledImageCache(long entryMaxAge, ImageCache imageCache, Logger logger) {
    super(entryMaxAge, imageCache, logger);
  }
  
  @Override
  protected MediaLocation getChainedKey(ScaledImageCacheKey key) {
    return key.getLocation();
  }

  @Override
  protected void process(AbstractCache<ScaledImageCacheKey, Image>.Entry entry, Image image) {
    Dimension d = entry.getKey().getDimension();
    // With no dimension, the source image is stored as it is. A null source image stays null
    // instead of failing the entry.
    if ((d != null) && (image != null)) {
      image = ImageLoader.resizeImage(image, d);
    }
    entry.setValue(image);
  }
  
  public <Tag> Image get(MediaLocation location, Dimension dimension, Loaded<Tag> loaded, Tag tag) throws MissingYetException, FailedException {
    return get(new ScaledImageCacheKey(location, dimension), loaded, tag);
  }
  
  public <Tag> Image get(MediaLocation location, Dimension dimension, Loaded<Tag> loaded) throws MissingYetException, FailedException {
    return get(location, dimension, loaded, null);
  }
  
  public <Tag> Image get(MediaLocation location, Loaded<Tag> loaded, Tag tag) throws MissingYetException, FailedException {
    return get(location, null, loaded, tag);
  }
  
  public Image get(MediaLocation location) throws MissingYetException, FailedException {
    // Passes no dimension, no callback and no tag, which requests the full-size image.
    return get(location, null, null, null);
  }
  
  public interface Loaded<Tag> extends AbstractCache.Loaded<ScaledImageCacheKey, Image, Tag> {}

  
}
