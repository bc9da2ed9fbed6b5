/*
 * A key that pairs a MediaLocation with an optional target Dimension. The constructor normalises
 * the dimension so that equivalent requests compare equal. Max age and version come from the
 * location.
 */
package octopus.utils.cache;

import java.awt.Dimension;

public class ScaledImageCacheKey implements ExpiringKey {

  private MediaLocation location;
  private Dimension dimension;
  
  public ScaledImageCacheKey(MediaLocation location, Dimension dimension) {
    this.location = location;
    if (dimension != null) {
      int w = dimension.width; 
      int h = dimension.height;
      // Each non-positive side becomes -1. For example, 0x300 becomes -1x300, while 0x0 or -5x-2
      // collapse to null, the same key as giving no dimension.
      if (w <= 0) {
        w = -1; 
      }
      if (h <= 0) {
        h = -1;
      }
      if ((w == -1) && (h == -1)) {
        dimension = null;
      } else {
        // A new Dimension is created only when a side was changed. Otherwise the caller's object
        // is stored as given.
        if ((w != dimension.width) || (h != dimension.height)) {
          dimension = new Dimension(w, h);
        }
      }
    }
    this.dimension = dimension;
  }
  
  public ScaledImageCacheKey(MediaLocation location) {
    this(location, null);
  }
  
  public ScaledImageCacheKey(MediaLocation location, int width, int height) {
    this(location, new Dimension(width, height));
  }
  
  public MediaLocation getLocation() {
    return location;
  }
  
  public Dimension getDimension() {
    return dimension;
  }
  
  @Override
  public Integer getMaxAge() {
    return location.getMaxAge();
  }
  
  @Override
  public Long getVersion() {
    return location.getVersion();
  }
  
  /**
   * Two instances with value-equal locations and -equal null or non-null dimensions are equals
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ScaledImageCacheKey) {
      ScaledImageCacheKey other = (ScaledImageCacheKey) obj;
      if (!location.equals(other.location)) {
        return false;
      } else {
        if (dimension == null) {
          return other.dimension == null;
        } else {
          return dimension.equals(other.dimension);
        }
      }
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    // A null dimension adds 0. This keeps equal keys with two null dimensions hashing alike.
    return location.hashCode() + (dimension == null ? 0 : 35 * dimension.hashCode());
  }
  
  @Override
  public String toString() {
    // A key without a dimension prints as "[null] " followed by the location string.
    return "[" + String.valueOf(dimension) + "] " + location.toString();
  }
  
}
