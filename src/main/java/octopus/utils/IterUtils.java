/*
 * Iterator adapters: mapping and filtering wrappers around another iterator, iterators over an
 * array or a single element, and a helper that drains an iterator into a collection. The mapping,
 * filtering and array iterators treat a null source as empty, and every next here throws
 * IllegalStateException once exhausted. Only MappingIterator passes remove through; the rest
 * refuse it.
 */
package octopus.utils;

import java.util.Collection;
import java.util.Iterator;

public class IterUtils {

    public static <T> void addAll(Iterator<T> iter, Collection<T> target) {
        // Adds in iteration order until hasNext is false, leaving the source exhausted.
        while (iter.hasNext()) 
            target.add(iter.next());
    }

    public static class ToStringIterator<InT> extends MappingIterator<InT, String> {
        public ToStringIterator(Iterator<InT> iter) {
            super(iter);
        }

        public ToStringIterator(Iterable<InT> iter) {
            super(iter);
        }
        
        @Override
        public String map(InT obj) {
            // Null elements stay null instead of becoming the text "null".
            return obj == null ? null : obj.toString();
        }
    }

    public static abstract class MappingIterator<InT, OutT> implements Iterator<OutT> {
        private Iterator<InT> iter;
        public MappingIterator(Iterator<InT> iter) {
            this.iter = iter;
        }

        public MappingIterator(Iterable<InT> iter) {
            this(iter == null ? null : iter.iterator());
        }

        public abstract OutT map(InT obj);

        @Override
        public boolean hasNext() {
            // A null source reports no elements.
            return iter != null && iter.hasNext();
        }
        
        @Override
        public OutT next() {
            if (!hasNext())
                throw new IllegalStateException();
            // Each source element is mapped exactly once, when it is taken.
            return map(iter.next());
        }
        
        @Override
        public void remove() {
            if (iter != null)
                iter.remove();
        }
    }

    public static class NullRemovingIterator<T> extends FilteringIterator<T> {
        public NullRemovingIterator(Iterator<T> iter) {
            super(iter);
        }

        public NullRemovingIterator(Iterable<T> iter) {
            super(iter);
        }

        @Override
        public boolean accepts(T obj) {
            // Drops nulls: a source of [a, null, b] yields a, then b.
            return obj != null;
        }
    }
    

    public static abstract class FilteringIterator<T> implements Iterator<T> {
        private Iterator<T> iter;
        /**
         * next holds an accepted element fetched ahead; knowsNext says it is still waiting to be
         * returned.
         */
        private T next;
        private boolean knowsNext;

        public FilteringIterator(Iterator<T> iter) {
            this.iter = iter;
        }

        public FilteringIterator(Iterable<T> iter) {
            this(iter == null ? null : iter.iterator());
        }

        public abstract boolean accepts(T obj);

        @Override
        public boolean hasNext() {
            // Searches only when nothing is buffered, so repeated hasNext calls do not skip
            // elements; the search does consume rejected elements from the source.
            if (!knowsNext)
                findNext();
            return this.knowsNext;
        }

        @Override
        public T next() {
            if (!hasNext())
                throw new IllegalStateException();
            // Clearing the flag makes the following hasNext search again instead of returning the
            // same element.
            knowsNext = false;
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private void findNext() {
            if (iter == null)
                return;
            // Stays false when the source runs out without an accepted element, which ends the
            // iteration.
            this.knowsNext = false;
            while (iter.hasNext()) {
                T obj = iter.next();
                if (accepts(obj)) {
                    this.next = obj;
                    this.knowsNext = true;
                    break;
                }
            }
        }
    }

    public static class ArrayIterator<T> implements Iterator<T> {
        private int nextPos;
        private T[] arr;
        public ArrayIterator(T[] arr) {
            this.arr = arr;
        }
        @Override
        public boolean hasNext() {
            return arr != null && nextPos < arr.length;
        }
        @Override
        public T next() {
            if (!hasNext())
                throw new IllegalStateException();
            // Post-increment returns the current slot and moves to the following one.
            return arr[nextPos++];
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /** Iterator over a single element */
    public static class SingleIterator<T> implements Iterator<T> {
        public SingleIterator(T elem) {
            this.elem = elem;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public T next() {
            if (!hasNext)
                throw new IllegalStateException();
            // The element, even a null one, is returned once; afterwards hasNext is false.
            hasNext = false;
            return elem;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private boolean hasNext = true;
        private T elem;
    }

}
