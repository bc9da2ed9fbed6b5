/*
 * Groups a flat list of Props into a tree of TreeNodeData by asking a Splitter, level by level,
 * which Range each record falls into. createTree feeds every record into a root Container, and
 * setup walks each record downwards. At each level it reuses a child whose Range is equal, or
 * creates a Container for an EXACT or RANGE key and a leaf Item for an END key, so the splitter
 * decides how deep each record goes. getNode then turns the Node structure into TreeNodeData,
 * ordering each container's children and deriving its collapsed state from them.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tree {

    /**
     * Called with the record and its depth, starting at 0 for the root's children; an END range
     * stops the descent at a leaf, while any other type makes setup ask again at level + 1.
     */
    public interface Splitter {
        public Range getRange(Props props, int level);
    }

    public static TreeNodeData createTree(Splitter splitter, List<Props> props) {
        Node root = new Container();
        for (Props p : props) {
            root.setup(splitter, p, 0);
        }
        // The root is rendered with a null range, so its node value is null and its collapsed
        // state comes only from its children.
        return root.getNode(null);
    }

    /**
     * A grouping key for one tree level: END names a leaf by its key, EXACT groups by a single
     * value, and RANGE groups by a value and a nextValue bound. Equality, hashing and ordering use
     * only the fields that matter for the type, so the key of EXACT and RANGE instances plays no
     * part when children are merged.
     */
    public static class Range<K extends Comparable, V extends Comparable> implements Comparable<Range> {
        public enum Type {
            END, EXACT, RANGE
        }

        /**
         * A Range built with only a key stays END.
         */
        private Type type = Type.END;
        private K key;
        private V value = null, nextValue = null;

        public Range(K key) {
            this.key = key;
        }

        public Range(K key, V value) {
            this(key);
            setAsExact(value);
        }

        public Range(K key, V value, V nextValue) {
            this(key);
            setAsRange(value, nextValue);
        }

        protected void setAsExact(V value) {
            this.type = Type.EXACT;
            this.value = value;
        }

        protected void setAsRange(V value, V nextValue) {
            this.type = Type.RANGE;
            this.value = value;
            this.nextValue = nextValue;
        }

        /**
         * Narrows this range to its overlap with another RANGE: the start rises to the larger
         * value and the bound drops to the smaller nextValue, and a null on this side is simply
         * replaced. Example: 1-10 applied with 3-20 becomes 3-10; arguments of other types are
         * ignored.
         */
        public void apply(Range<K, V> range) {
            if (range.getType() != Type.RANGE)
                return;
            V v = range.getValue(), n = range.getNextValue();
            if (v != null && (value == null || value.compareTo(v) < 0))
                value = v;
            if (n != null && (nextValue == null || nextValue.compareTo(n) > 0))
                nextValue = n;
        }

        public void apply(Range<K, V>[] ranges) {
            apply(ranges, 0, ranges.length - 1);
        }

        /**
         * Both from and to are inclusive indices.
         */
        public void apply(Range<K, V>[] ranges, int from, int to) {
            for (int i = from; i <= to; i++)
                apply(ranges[i]);
        }

        public Type getType() {
            return type;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V getNextValue() {
            return nextValue;
        }

        /**
         * Consulted by Container.getNode only when no child is explicitly expanded; null leaves
         * the rendered node's collapsed state unset.
         */
        private Boolean collapsed = null;

        protected Boolean getCollapsed() {
            return collapsed;
        }

        protected void setCollapsed(Boolean collapsed) {
            this.collapsed = collapsed;
        }

        @Override
        public String toString() {
            switch (type) {
                case EXACT:
                    return String.valueOf(value);
                case RANGE:
                    return String.valueOf(value) + "-" + String.valueOf(nextValue);
                default:
                    return "";
            }
        }

        @Override
        public int hashCode() {
            // The RANGE case falls through into EXACT, so a RANGE hash mixes in nextValue and then
            // value, matching equals, which compares both.
            int hash = type.hashCode();
            switch (type) {
                case RANGE:
                    hash = 71 * hash + (this.nextValue == null ? 0 : this.nextValue.hashCode());
                case EXACT:
                    hash = 71 * hash + (this.value == null ? 0 : this.value.hashCode());
                    break;
                case END:
                    hash = 71 * hash + (this.key == null ? 0 : this.key.hashCode());
                    break;
            }
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // Types must match first; then only the fields relevant to that type are compared via
            // cmp, so two EXACT ranges with the same value are equal even when their keys differ.
            if (!(o instanceof Range))
                return false;
            Range<K, V> r = (Range)o;
            if (r.getType() != type)
                return false;
            switch (type) {
                case EXACT:
                    return cmp(value, r.getValue()) == 0;
                case RANGE:
                    return cmp(value, r.getValue()) == 0 && cmp(nextValue, r.getNextValue()) == 0;
                case END:
                    return cmp(key, r.getKey()) == 0;
                default: // cannot happen
                    return true;
            }

        }

        public int compareTo(Range o) {
            // Types order by enum declaration, END before EXACT before RANGE; within one type the
            // same fields as in equals are compared, RANGE by start value and then by nextValue.
            int res = type.compareTo(o.getType());
            if (res != 0)
                return res;
            switch (type) {
                case EXACT:
                    return cmp(value, o.getValue());
                case RANGE:
                    res = cmp(value, o.getValue());
                    if (res != 0)
                        return res;
                    return cmp(nextValue, o.getNextValue());
                case END:
                    return cmp(key, o.getKey());
                default:
                    return 0;
            }
        }

        /**
         * Null-tolerant comparison in which null sorts before any non-null value, e.g. cmp(null,
         * 5) is -1 and cmp(null, null) is 0.
         */
        protected int cmp(Comparable v1, Comparable v2) {
            if (v1 == null)
                return v2 == null ? 0 : -1;
            if (v2 == null)
                return 1;
            return v1.compareTo(v2);
        }
    }

    private abstract static class Node {
        public abstract void setup(Splitter splitter, Props props, int level);

        public abstract TreeNodeData getNode(Range range);
    }

    /**
     * Leaf holding one record's Props; a second record mapped to the same END key replaces the
     * first, because setup just reassigns the field.
     */
    private static class Item extends Node {
        private Props props = null;

        public void setup(Splitter splitter, Props props, int level) {
            this.props = props;
        }

        public TreeNodeData getNode(Range range) {
            // The END range's key becomes the node value.
            TreeNodeData node = new TreeNodeData(range == null ? null : range.getKey());
            node.setFormName("TreeForm");
            node.setProps(props);
            return node;
        }

    }

    private static class Container extends Node {
        /**
         * Keyed by Range equality, so records whose ranges are equal at this level share one
         * child; LinkedHashMap keeps first-seen order, although getNode re-sorts the children.
         */
        protected Map<Range, Node> children = new LinkedHashMap<Range, Node>();

        public void setup(Splitter splitter, Props props, int level) {
            try {
                // An exception from the splitter or from a deeper level is printed and setup
                // returns, so the record is placed no further down; nodes already created for it
                // stay in place.
                Range range = splitter.getRange(props, level);
                Node node = children.get(range);
                if (node == null) {
                    if (range.getType() == Range.Type.END)
                        node = new Item();
                    else
                        node = new Container();
                    children.put(range, node);
                }
                node.setup(splitter, props, level + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public TreeNodeData getNode(Range range) {
            TreeNodeData node = new TreeNodeData(range == null ? null : range.getKey());
            node.setFormName("TreeForm");
            // The display text is the range's string form, e.g. 3-10 for a RANGE, the bare value
            // for EXACT and empty for END.
            node.setProps(DynProps.createFromValues("_text", String.valueOf(range)));
            List<Range> endpts = new ArrayList<Range>(children.size()),
                        exacts = new ArrayList<Range>(children.size()),
                        ranges = new ArrayList<Range>(children.size());
            for (Range key : children.keySet()) {
                switch (key.getType()) {
                    case EXACT:
                        exacts.add(key);
                        break;
                    case RANGE:
                        ranges.add(key);
                        break;
                    case END:
                        endpts.add(key);
                        break;
                }
            }
            // children are ordered as: sorted exact values, sorted ranges, then end points
            Collections.sort(ranges);
            Collections.sort(exacts);
            exacts.addAll(ranges); // ranges are sorted by the start value first
            exacts.addAll(endpts); // finally add ends

            // A node is expanded as soon as one child reports collapsed false; otherwise it falls
            // back to its range's own flag, which may stay null. Example: children null, true and
            // false give false, while children null and true give range.getCollapsed().
            Boolean collapsed = null;
            for (Range key : exacts) {
                TreeNodeData child = children.get(key).getNode(key);
                node.addChild(child);
                // Passing null asks for the child's own flag without a default.
                Boolean c = child.getCollapsed(null);
                if (c != null && !c)
                    collapsed = false;
            }
            if (collapsed == null && range != null)
                collapsed = range.getCollapsed();
            node.setCollapsed(collapsed);
            return node;
        }
    }
}
