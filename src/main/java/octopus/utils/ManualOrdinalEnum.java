/*
 * Contract for types exposing an explicitly assigned short id through getId.
 */
package octopus.utils;

public interface ManualOrdinalEnum {
    public short getId();
}
