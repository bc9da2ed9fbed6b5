package octopus.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for iterating over collections supporting
 * concatenating multiple collections.
 */
public class ExtendedIterator<T> implements Iterator<T> {

    /** Array of collection */
    private Collection<T>[] collections;
    /** Index of currently used collections */
    private int index;
    /** Iterator of currently used collections */
    private Iterator<T> iterator;

    /**
     * Creates a new extended iterator complex over given arrays of collections.
     * @param collections iterator over these collections
     * @throws {@link IllegalArgumentException} at least one collection is required
     */
    public ExtendedIterator(Collection<T>... collections) {
        // No collections throws; the first collection's iterator is taken at once.
        if (collections.length == 0) {
            throw new IllegalArgumentException("At least one collection has to be passed as an argument");
        }

        this.collections = collections;
        index = 0;
        iterator = collections[index].iterator();
    }

    @Override
    public boolean hasNext() {
        boolean has = false;
        // Skips empty collections and stops on the last one, so index never passes the end of the
        // array.
        while (!(has = iterator.hasNext()) && (index < collections.length - 1)) {
            iterator = collections[++index].iterator();
        }

        return has;
    }

    @Override
    public T next() {
        if (hasNext()) {
            return iterator.next();
        }

        throw new NoSuchElementException("No more items present");
    }

    @Override
    public void remove() throws IllegalStateException {
        // Valid only right after next(): hasNext() may move to the next collection, whose iterator
        // then has no element to remove.
        iterator.remove(); // currently working with concrete collection
    }

    /**
     *  @return collection iterated in last call of {@link #next()}
     */
    public Collection<T> getCollection() {
        return (index < collections.length) ? collections[index] : null;
    }
}
