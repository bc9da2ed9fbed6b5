/*
 * Wraps an Iterator of S as an Iterator of D, converting each element through get as next() is
 * called.
 */
package octopus.utils;

import java.util.Iterator;

public abstract class ProxyIterator<S, D> implements Iterator<D> {
    private final Iterator<S> iterator;
    
    public ProxyIterator(Iterator<S> iterator) {
        this.iterator = iterator;
    }
    
    protected abstract D get(S source);
    
    public boolean hasNext() {
        return iterator.hasNext();
    }
    
    public D next() {
        return get(iterator.next());
    }
    
    public void remove() {
        // Removal passes through to the source iterator.
        iterator.remove();
    }
}
