package octopus.utils.viz;

/**
 * Presentation of a set of snapshots image
 */
public class VizSnapshot {
}
