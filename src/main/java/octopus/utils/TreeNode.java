/*
 * Keeps a tree of ids in which each node stores its children in a TreeMap keyed by id, so siblings
 * iterate in id order and one id appears at most once per parent. Lookups with contains and
 * getNode check this node, then its direct children, then search each subtree depth-first. add and
 * addChildren grow the tree below an existing node and set each child's level to one above its
 * parent's.
 */
package octopus.utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import octopus.utils.logger2.Logger;

public class TreeNode<T> implements Serializable {
    /**
     * Depth counted from the node the child was attached to; only addChild sets it, so a node that
     * is built directly stays at 0.
     */
    int level;
    T id;
    TreeMap<T, TreeNode<T>> children = new TreeMap<T, TreeNode<T>>();

    public TreeNode() {}

    public TreeNode(T id) {
        this();
        this.id = id;
    }

    public T getId() {
        return id;
    }

    /**
     * Check, if this instance contains a node whose id "equals" to parameter id.
     * If the param is <code>null</code>, this instance must contain <code>null</code> id.
     *
     * @return true if object is present
     */
    public boolean contains(T id) {
        // Utils.nullEquals lets a null id match an unnamed node; a null id skips the TreeMap
        // lookup because a naturally ordered TreeMap rejects null keys.
        if (Utils.nullEquals(this.id, id))
            return true;
        if (id != null && children.containsKey(id))
            return true;
        for (TreeNode<T> c : children.values()) {
            if (c.contains(id))
                return true;
        }
        return false;
    }

    public void add(T id, T parentId) {
        TreeNode<T> parent = getNode(parentId);
        if (parent == null)
            throw new RuntimeException("Parent node with id " + parentId + " not found");
        parent.addChild(id);
    }

    public void traverse(TreeNodeCallback<T> callback) {
        // A node with a null id is not reported, but its children are; a callback that returns
        // false prunes that node's subtree.
        if (id != null && !callback.nodeFound(this))
            return;
        for (TreeNode<T> c : children.values()) {
            c.traverse(callback);
        }
    }

    public Set<T> getDescendants() {
        return getDescendants(true);
    }

    /**
     * With recursive false only the direct child ids are returned; the set keeps one copy of an id
     * found in several branches.
     */
    public Set<T> getDescendants(boolean recursive) {
        Set<T> desc = new HashSet<T>();
        for (TreeNode<T> c : children.values()) {
            desc.add(c.getId());
            if (recursive)
                desc.addAll(c.getDescendants(recursive));
        }
        return desc;
    }

    public TreeNode<T> getNode(T id) {
        if (Utils.nullEquals(this.id, id))
            return this;
        if (id != null) {
            TreeNode<T> c = children.get(id);
            if (c != null)
                return c;
        }
        for (TreeNode<T> c : children.values()) {
            TreeNode<T> n = c.getNode(id);
            if (n != null)
                return n;
        }
        return null;
    }

    public void dump(int level, Logger log) {
        for (TreeNode<T> c : children.values()) {
            c.dump(level + 1, log);
        }
    }

    /**
     * Looks up this node's id in the map and attaches each listed node, then repeats from that
     * node, so a map from parent id to children builds the whole subtree out of the given node
     * objects.
     */
    public void addChildren(Map<T, List<TreeNode<T>>> map) {
        List<? extends TreeNode<T>> items = map.get(id);
        if (items != null) {
            for (TreeNode<T> i : items) {
                addChild(i).addChildren(map);
            }
        }
    }

    public int getLevel() {
        return level;
    }

    private TreeNode<T> addChild(T id) {
        return addChild(new TreeNode<T>(id));
    }

    /**
     * A child whose id is already present replaces the earlier child together with its subtree.
     */
    private TreeNode<T> addChild(TreeNode<T> node) {
        children.put(node.getId(), node);
        node.level = this.level + 1;
        return node;
    }

    public static interface TreeNodeCallback<T> {
        boolean nodeFound(TreeNode<T> node);
    }
}
