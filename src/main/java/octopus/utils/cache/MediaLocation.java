/*
 * Identifies one media item by a namespace and a location string, and serves as the key of the
 * file and image caches. The constructor forces the NETWORK namespace for URL prefixes. It does
 * the same for UNC paths, unless the config routes client network downloads through the server.
 * Equality, hash and toString use only namespace and location, so max age and version travel with
 * the key without telling keys apart.
 */
package octopus.utils.cache;

import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;

public class MediaLocation implements ExpiringKey {

  public static final String SERVER_FILE_PREFIX = "octopus://#";
  
  /**
   * getFileName replaces each of these characters, and every control character below 0x20, with
   * '_'.
   */
  private static final String FORBIDDEN_CHARS = "!\"#$%&'()*+,/:;<=>?[\\]`{|}\u2302";
  private static final String[] FIXED_NETWORK_PREFIXES = new String[] { "http://", "https://", "ftp://" };
  private static final String UNC_PREFIX = "\\\\";
  private static final String[] OPTIONAL_NETWORK_PREFIXES = new String[] { UNC_PREFIX };
  
  private MediaNameSpace nameSpace;
  private String location;
  
  private final Integer maxAge;
  private final Long version;
  
  public MediaLocation(ConfigStore config, MediaNameSpace nameSpace, String location) {
    this(config, nameSpace, location, null, null);
  }

  public MediaLocation(ConfigStore config, MediaNameSpace nameSpace, String location, Integer maxAge, Long version) {
    this.nameSpace = nameSpace;
    this.location = location;
    this.maxAge = maxAge;
    this.version = version;
    /*
     * URL locations are always fetched from the network
     */
    for (String prefix : FIXED_NETWORK_PREFIXES) {
      if (location.startsWith(prefix)) {
        this.nameSpace = MediaNameSpace.NETWORK;
      }
    }
    /*
     * UNC locations are fetched from the network unless downloads go through the server
     */
    if (!Config.System.clientNetworkDownloadsThroughServer.get(config)) {
      for (String prefix : OPTIONAL_NETWORK_PREFIXES) {
        if (location.startsWith(prefix)) {
          this.nameSpace = MediaNameSpace.NETWORK;
        }
      }
    }
  }
  
  public MediaNameSpace getNameSpace() {
    return nameSpace;
  }
  
  public String getLocation() {
    return location;
  }
  
  public String getFileName() {
    int end = location.indexOf('?');
    if (end == -1) {
      end = location.length();
    }
    // Both separators are searched only before the '?'. The later of the two wins, so mixed paths
    // work: "\\srv\share/x\b.png" yields "b.png". With neither separator, begin stays -1 and the
    // whole text before '?' is kept.
    int begin = location.lastIndexOf('/', end - 1);
    int alter = location.lastIndexOf('\\', end - 1);
    if (begin == -1) {
      begin = alter;
    } else {
      if (begin < alter) {
        begin = alter;
      }
    }
    char[] name = new char[end - begin - 1];
    location.getChars(begin + 1, end, name, 0);
    for (int i = 0; i < name.length; i++) {
      char c = name[i];
      if ((c < 0x20) || (FORBIDDEN_CHARS.indexOf(c) >= 0)) {
        name[i] = '_';
      }
    }
    return new String(name);
  }
  
  /**
   * Tests whether this media location is located on the network and is addressed in the UNC namespace
   */
  public boolean isUNC() {
    return (nameSpace == MediaNameSpace.NETWORK) && isUNC(location);
  }
  
  /**
   * Returns true if given path is in UNC namespace, false otherwise
   */
  public static boolean isUNC(String location) {
    return location.startsWith(UNC_PREFIX);
  }
  
  @Override
  public Integer getMaxAge() {
    return maxAge;
  }
  
  @Override
  public Long getVersion() {
    return version;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MediaLocation) {
      MediaLocation other= (MediaLocation) obj;
      return (nameSpace == other.nameSpace) && location.equals(other.location);
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    // Kept consistent with equals. FileCache also takes its two folder levels and name prefix from
    // this hash, so changing the formula changes where new downloads are stored.
    return nameSpace.name().hashCode() + 17 * location.hashCode();
  }
  
  @Override
  public String toString() {
    // FileCache uses this string as the key of its persisted index and splits it back at the first
    // '|'. Changing the format would break reading entries that were already stored.
    return nameSpace.name() + "|" + location;
  }

}
