package octopus.utils.cache;

import java.io.Serializable;

/**
 * Interface meant for Maps or AbstractCaches to control the expire of linked content.
 * Two keys are regarded as equivalents only if equals() is true. Hash code is used to determine cached entry
 */
public interface ExpiringKey extends Serializable {
  /**
   * Only these two values are exposed to caches; neither takes part in equality or hashing of the
   * shown implementations.
   */
  public Integer getMaxAge();
  public Long getVersion();
}
