package octopus.utils;

/**
 * Listener notified when an object is destroyed
 */
public interface DestructionListener {
    /**
     * sender is the object being destroyed.
     */
    void onDestroy (Object sender);
}
