/*
 * Checks the small helper types against fixed inputs whose results can be traced by hand. The
 * first test covers the iterator wrappers: mapping, skipping nulls, walking arrays, and chaining
 * several collections, including how remove reaches the underlying list. The second covers a
 * fixed-size ring buffer, bit sets, an averager, value diffs and options. The third checks that
 * value holders tell key-specific and general listeners about real changes only, and that a
 * listener can unregister itself while it is being notified.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class HelpersJobsTest {

    /**
     * Consumes the iterator completely and returns what it produced, so each assertion can compare
     * a whole sequence at once.
     */
    private static <T> List<T> drain(Iterator<T> iter) {
        List<T> res = new ArrayList<>();
        IterUtils.addAll(iter, res);
        return res;
    }

    @Test
    void iteratorsMapFilterConcatenateAndRemove() {
        // A mutable ArrayList is needed because the ProxyIterator below removes an element through
        // it. The null in the middle tests how each wrapper handles nulls.
        List<Integer> src = new ArrayList<>(Arrays.asList(1, null, 3));
        // A null element stays null and is not turned into the text "null".
        assertEquals(Arrays.asList("1", null, "3"), drain(new IterUtils.ToStringIterator<>(src)));
        IterUtils.NullRemovingIterator<Integer> nonNull = new IterUtils.NullRemovingIterator<>(src);
        // Calling hasNext twice in a row must not use up an element: drain still sees both 1 and 3
        // afterwards.
        assertTrue(nonNull.hasNext() && nonNull.hasNext());
        assertEquals(Arrays.asList(1, 3), drain(nonNull));
        // Once exhausted, this wrapper throws IllegalStateException, whereas ExtendedIterator
        // below throws NoSuchElementException.
        assertThrows(IllegalStateException.class, nonNull::next);
        assertEquals(Arrays.asList("x", "y"), drain(new IterUtils.ArrayIterator<>(new String[] { "x", "y" })));

        // Each source element is passed through get, which doubles numbers and maps null to -1.
        Iterator<Integer> doubled = new ProxyIterator<Integer, Integer>(src.iterator()) {
            @Override
            protected Integer get(Integer source) {
                return source == null ? -1 : source * 2;
            }
        };
        // The first element, 1, is doubled to 2.
        assertEquals(2, doubled.next());
        doubled.next();
        // The second next returned -1 for the null. remove is passed on to the source iterator, so
        // the null disappears from src and leaves [1, 3].
        doubled.remove();
        assertEquals(Arrays.asList(1, 3), src);

        List<String> a = new ArrayList<>(Arrays.asList("a"));
        List<String> c = new ArrayList<>(Arrays.asList("b", "c"));
        // This suppresses the generic-array warning caused by passing lists as varargs.
        @SuppressWarnings("unchecked")
        ExtendedIterator<String> ext = new ExtendedIterator<>(a, new ArrayList<String>(), c);
        assertEquals("a", ext.next());
        assertEquals("b", ext.next());
        // remove acts on the collection that produced the last element, so "b" is removed from c,
        // which leaves ["c"].
        ext.remove();
        assertEquals(Arrays.asList("c"), c);
        Collection<String> current = ext.getCollection();
        // The identity check proves that getCollection returns the very list object being walked,
        // not a copy.
        assertTrue(current == c);
        assertEquals("c", ext.next());
        assertThrows(NoSuchElementException.class, ext::next);
    }

    @Test
    void smallValueHelpers() {
        // The array passed in has length 3, which sets the buffer's capacity.
        CircularBuffer<Integer> buf = new CircularBuffer<>(new Integer[3]);
        assertTrue(buf.add(1) && buf.add(2) && buf.add(3));
        // Once the buffer is full, add refuses the element and returns false.
        assertFalse(buf.add(4));
        // forceAdd evicts the oldest element, 1, and returns it. The buffer then holds 2, 3, 4;
        // removeFirst takes 2, and adding 5 fills it again with 3, 4, 5.
        assertEquals(1, buf.forceAdd(4));
        assertEquals(2, buf.removeFirst());
        buf.add(5);
        assertEquals(3, buf.size());
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(buf.removeFirst(), buf.removeFirst(), buf.removeFirst()));
        // An empty buffer returns null from removeFirst rather than throwing.
        assertNull(buf.removeFirst());

        // Bits 0 and 3 are set, so the value is 1 + 8 = 9.
        BitSet bits = new BitSet(0, 3);
        assertEquals(9, bits.getValue());
        // After bit 3 is cleared, only bit 0 remains set.
        bits.set(3, false);
        assertTrue(bits.isSet(0) && !bits.isSet(3));

        // With these arguments, getAvg stays null after one value. After 10 and 20 it gives 15.0.
        Averager avg = new Averager(0.5, 2, null);
        avg.newValue(10);
        assertNull(avg.getAvg());
        avg.newValue(20);
        assertEquals(15.0, avg.getAvg());
        // With these arguments, even one value leaves getAvg null.
        Averager stale = new Averager(0.5, 0, -1L);
        stale.newValue(1);
        assertNull(stale.getAvg());

        // The duplicated "b" appears only once in the current values. Two diffs built from equal
        // lists are equal to each other.
        ValueDiff<String> diff = new ValueDiff<>(Arrays.asList("a", "b", "b"), Arrays.asList("b"), Arrays.asList("b", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), diff.getCurrent());
        assertEquals(diff, new ValueDiff<>(Arrays.asList("a", "b", "b"), Arrays.asList("b"), Arrays.asList("b", "c")));

        // Global is configured with a fresh, shared Struct before any Option is created.
        Global.setPerThread(false);
        Global.setStruct(new Struct());
        Option<Long> opt = new Option<>();
        // setProps copies the props of another Option, so opt ends up equal to Option(5, "five").
        opt.setProps(new Option<>(5L, "five").getProps());
        assertEquals(new Option<>(5L, "five"), opt);
        // Option(5, "five") sorts before Option(1, "six") even though its id is larger.
        assertTrue(opt.compareTo(new Option<>(1L, "six")) < 0);
    }

    @Test
    void valueHoldersTellListenersAboutChanges() {
        List<String> events = new ArrayList<>();
        ValueChangeListener<String, Object> onA = (k, o, n) -> events.add("a:" + k + o + n);
        ValueChangeListener<String, Object> onAll = (k, o, n) -> events.add("all:" + k + o + n);
        // The same scenario runs against both holder types, and both must produce exactly the same
        // events.
        for (AbstractValueHolder<String, Object> holder : Arrays.<AbstractValueHolder<String, Object>>asList(
                new MapValueHolder<>(), new PropsValueHolder())) {
            events.clear();
            holder.addValueChangeListener("a", onA);
            holder.addValueChangeListener(onAll);
            holder.putValue("a", 1);
            // Putting the same value again fires no events. The put of "b" reaches only the
            // general listener.
            holder.putValue("a", 1);
            holder.putValue("b", 2);
            holder.removeValueChangeListener("a", onA);
            holder.putValue("a", 3);
            holder.removeValueChangeListener(onAll);
            holder.putValue("a", 4);
            // After onA is removed, a=3 reaches only onAll, giving "a13". After onAll is removed,
            // a=4 reaches nobody.
            assertEquals(Arrays.asList("a:anull1", "all:anull1", "all:bnull2", "all:a13"), events);
        }
        events.clear();
        // This holder reports every put with an old value of null, even a repeated one, so it
        // never remembers values.
        NullValueHolder<String, Object> none = new NullValueHolder<>();
        none.addValueChangeListener(onAll);
        none.putValue("x", 1);
        none.putValue("x", 1);
        assertEquals(Arrays.asList("all:xnull1", "all:xnull1"), events);

        // A listener may remove itself while it is told; the listeners after it are still told.
        events.clear();
        // The anonymous listener removes itself during its first notification.
        MapValueHolder<String, Object> map = new MapValueHolder<>();
        map.addValueChangeListener(new ValueChangeListener<String, Object>() {
            @Override
            public void valueChanged(String k, Object o, Object n) {
                map.removeValueChangeListener(this);
                events.add("once");
            }
        });
        map.addValueChangeListener(onAll);
        map.putValue("a", 1);
        map.putValue("a", 2);
        // onAll is still told about the first put in the same round, and the second put reaches
        // only onAll.
        assertEquals(Arrays.asList("once", "all:anull1", "all:a12"), events);
    }
}
