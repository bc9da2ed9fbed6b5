package octopus.utils;

/**
 * Free space threshold listener.
 */
public interface FreeSpaceCheckerListener {

    /** Free space in a watched disk went down below the defined threshold (warning level) */
    public void warningThresholdReached(FreeSpaceCheckerEvent event);
    
    /** Free space in a watched disk went down below the defined threshold (error level) */
    public void errorThresholdReached(FreeSpaceCheckerEvent event);

    /** Free space in a watched disk went down below the defined threshold (fatal level) */
    public void fatalThresholdReached(FreeSpaceCheckerEvent event);
    
    /** No threshold reached */
    public void noThresholdReached(FreeSpaceCheckerEvent event);
}
