/*
 * Implements all four listener callbacks as empty methods, so a subclass overrides only the levels
 * it cares about.
 */
package octopus.utils;

/**
 * Adapter for easet implementing a listener.
 */
public abstract class FreeSpaceCheckerAdapter implements FreeSpaceCheckerListener {

    @Override
    public void warningThresholdReached(FreeSpaceCheckerEvent event) {}

    @Override
    public void errorThresholdReached(FreeSpaceCheckerEvent event) {}

    @Override
    public void fatalThresholdReached(FreeSpaceCheckerEvent event) {}

    @Override
    public void noThresholdReached(FreeSpaceCheckerEvent event) {}
}
