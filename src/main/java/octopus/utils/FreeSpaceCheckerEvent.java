/*
 * Carries one free-space notification: a CURRENT event holds the measured free percentage with
 * zero remaining minutes, a FUTURE event holds the extrapolated minutes until full with zero free
 * space.
 */
package octopus.utils;

/**
 * Free space checker event.
 */
public class FreeSpaceCheckerEvent {
    
    public enum Type {
        /** current real free space */
        CURRENT,
        /** exptrapolated free space */
        FUTURE
    };
    
    private final String path;
    private final Type type;
    private final float freeSpace; // in %
    private final float remainingMinutes; // time until the disk is full
    
    /**
     * freeSpace is a percentage from 0 to 100, as computed by the checker.
     */
    public static FreeSpaceCheckerEvent createCurrentFreeSpaceEvent(String path, float freeSpace) {
        return new FreeSpaceCheckerEvent(path, Type.CURRENT, freeSpace, 0);
    }
    
    public static FreeSpaceCheckerEvent createFutureFreeSpaceEvent(String path, float remainingMinutes) {
        return new FreeSpaceCheckerEvent(path, Type.FUTURE, 0, remainingMinutes);
    }
    
    /**
     * Private, so the two factories are the only way to build an event and each type gets only its
     * own value set.
     */
    private FreeSpaceCheckerEvent(String path, Type type, float freeSpace, float remainingMinutes) {
        this.path = path;
        this.type = type;
        this.freeSpace = freeSpace;
        this.remainingMinutes = remainingMinutes;
    }

    public String getPath() {
        return path;
    }

    public Type getType() {
        return type;
    }

    public float getFreeSpace() {
        return freeSpace;
    }

    public float getRemainingMinutes() {
        return remainingMinutes;
    }
}
