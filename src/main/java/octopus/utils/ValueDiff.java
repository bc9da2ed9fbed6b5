package octopus.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Value diff. It can hold values existing in both existing and added sets and values removed from set.
 * @param <T> what is in lists
 */
public class ValueDiff<T> implements Serializable {

    /** elements in both elements set */
    private List<T> existing = new ArrayList<T>();
    /** elements removed from from existing set */
    private List<T> deleted = new ArrayList<T>();
    /** elements which exists in added set and doesn't in existing set */
    private List<T> added = new ArrayList<T>();

    /**
     * Default constructor for empty lists
     */
    public ValueDiff() {
    }
    /**
     * Default constructor
     * @param existing existing values
     * @param removed removed values
     * @param added added values
     */
    public ValueDiff(List<T> existing, List<T> removed, List<T> added) {
        // The lists are stored as given, not copied, so later changes by the caller show through
        // this object.
        this.existing = existing;
        this.deleted = removed;
        this.added = added;
    }
    /**
     * Sets existing set
     * @param elems existing set
     */
    public void setExisting(List<T> elems) {
        existing = elems;
    }
    /**
     * Gets existing
     * @return existing set
     */
    public List<T> getExisting() {
        return existing;
    }
    /**
     * Sets adedd set
     * @param elems added set
     */
    public void setAdded(List<T> elems) {
        added = elems;
    }
    /**
     * Gets added set
     * @return added set
     */
    public List<T> getAdded() {
        return added;
    }
    /**
     * Sets removed set
     * @param elems removed set
     */
    public void setDeleted(List<T> elems) {
        deleted = elems;
    }
    /**
     * Gets removed set
     * @return removed set
     */
    public List<T> getDeleted() {
        return deleted;
    }
    /**
     * Generated current set based on existing, delted and added values.
     * @return current set
     */
    public List<T> getCurrent() {
        // Removal runs before addition, so a value both deleted and added ends up in the result.
        // Example: existing [a,b], deleted [b], added [b,c] gives [a,b,c].
        List<T> current = new ArrayList<T>(getExisting());
        // removeAll drops every equal occurrence, not just one, so duplicates in existing all go.
        current.removeAll(deleted);
        current.addAll(added);
        return current;
    }
    /**
     * Comparing two objects. Two ValueDiff objects are equals,
     * if existing, removed and added lists are the same.
     * @param obj other object
     * @return true, if object are the same
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ValueDiff)) {
            return false;
        }
        ValueDiff other = (ValueDiff) obj;
        // Order matters: equal elements in a different order make two diffs unequal.
        return Utils.nullEquals(existing, other.existing)
                && Utils.nullEquals(deleted, other.deleted)
                && Utils.nullEquals(added, other.added);
    }

    @Override
    public int hashCode() {
        // Only existing feeds the hash, which stays consistent with equals because equal objects
        // have equal existing lists.
        return existing == null ? 0 : existing.hashCode();
    }
}
