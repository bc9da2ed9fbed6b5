package octopus.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Value diff that also holds values to be created, which do not exist yet anywhere.
 * @param <T> what is in the existing, deleted and added lists
 * @param <C> what is in the created list
 */
public class CreateValueDiff<T, C extends T> extends ValueDiff<T> {

    /** elements which don't exist yet and are to be created */
    private List<C> created = new ArrayList<C>();

    /**
     * Gets created set
     * @return created set
     */
    public List<C> getCreated() {
        // The live list, not a copy, so adding to it changes this diff. C extends T, so created
        // items also fit the other lists.
        return created;
    }
}
