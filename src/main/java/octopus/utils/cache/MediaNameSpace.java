package octopus.utils.cache;

/**
 * Defines which kind of media it is and how it should be handled
 */
public enum MediaNameSpace {
  
  DEFAULT,
  WIRES,
  HIRES,
  LOWRES,
  THUMBNAILS,
  /**
   * Locations forced here by network prefixes in MediaLocation.
   */
  NETWORK // File on network location

}
