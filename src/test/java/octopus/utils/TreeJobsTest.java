/*
 * Tests tree building. Tree.createTree groups items by the keys a Splitter returns per level.
 * TreeNodeData builds a tree from id and parent-id props through IDS, then clones it, names paths
 * and filters by FolderSubtreeMode. TreeNode and NamedTreeNode add, find, list descendants and
 * produce indented option names.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import octopus.common.FolderSubtreeMode;

class TreeJobsTest {

    @BeforeAll
    static void struct() {
        Global.setPerThread(false);
        Global.setStruct(new Struct());
    }

    /**
     * Reads "id" and "parent" as Long objects, so a root's parent is null.
     */
    private static final TreeNodeData.IdConverter<Long> IDS = new TreeNodeData.IdConverter<Long>() {
        @Override
        public Long getObjectId(Props props) {
            return props.getLongObj("id");
        }

        @Override
        public Long getParentId(Props props) {
            return props.getLongObj("parent");
        }
    };

    /**
     * Builds one item; a null parent makes it a root.
     */
    private static Props item(long id, Long parent, String name) {
        return DynProps.createFromValues("id", id, "parent", parent, "name", name);
    }

    private static List<Object> values(List<TreeNodeData> nodes) {
        List<Object> res = new ArrayList<>();
        for (TreeNodeData n : nodes) {
            res.add(n.getValue());
        }
        return res;
    }

    @Test
    void createTreeGroupsItemsBySplitterKeys() {
        // Level 0 groups items by "cat" with a null first bound; level 1 gives each item a range
        // of its own id.
        Tree.Splitter splitter = (props, level) -> level == 0
                ? new Tree.Range<String, String>(null, props.getString("cat"))
                : new Tree.Range<Long, Long>(props.getLongObj("id"));
        List<Props> items = Arrays.asList(DynProps.createFromValues("id", 1L, "cat", "b"),
                DynProps.createFromValues("id", 3L, "cat", "a"), DynProps.createFromValues("id", 2L, "cat", "a"));
        TreeNodeData root = Tree.createTree(splitter, items);
        // The root has no key of its own, so its text is "null".
        assertEquals("null", root.getProps().getString("_text"));
        List<String> texts = new ArrayList<>();
        for (TreeNodeData group : root) {
            texts.add(group.getProps().getString("_text") + values(group.toList()));
        }
        // Groups come in key order, a before b, while items inside a group keep their input order,
        // 3 before 2.
        assertEquals(Arrays.asList("a[3, 2]", "b[1]"), texts);
        assertEquals(items.get(2), root.toPropsList().get(2));
    }

    @Test
    void treeNodeDataFromListToListAndSubtreeFiltering() throws Exception {
        List<Props> list = Arrays.asList(item(1, null, "root"), item(2, 1L, "mid"), item(3, 2L, "leaf"),
                item(4, null, "other"), item(5, 99L, "orphan"));
        // Item 5 names a parent 99 that is not in the list and is left out. The values come
        // depth-first from the two roots 1 and 4.
        TreeNodeData tree = TreeNodeData.createFromList(list, IDS);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), tree.toValueList());
        // In depth-first order, index 2 is leaf 3 under 1 and 2.
        TreeNodeData leaf = tree.toList().get(2);
        assertEquals("root/mid/leaf", leaf.getFullName("name", "/"));
        assertEquals(tree.toValueList(), tree.clone().toValueList());
        // A second item with id 1 whose parent is 1 makes a cycle.
        assertThrows(TreeNodeData.CircularTreeException.class,
                () -> TreeNodeData.createFromList(Arrays.asList(item(1, null, "a"), item(1, 1L, "b")), IDS));

        // Each mode gets fresh copies, because filterFolder changes the tree it runs on.
        Map<FolderSubtreeMode, List<Object>> kept = new HashMap<>();
        for (FolderSubtreeMode mode : FolderSubtreeMode.values()) {
            List<Props> copies = new ArrayList<>();
            for (Props p : list) {
                copies.add(DynProps.createCopy(p));
            }
            TreeNodeData t = TreeNodeData.createFromList(copies, IDS);
            t.filterFolder(false, mode, Collections.singleton(2L), "id", Predicate.TRUE);
            kept.put(mode, Arrays.asList(t.toValueList(), t.toList(TreeNodeData.valueConverter, TreeNodeData.folderFilter)));
        }
        // The first list is what stays in the tree and the second is what folderFilter picks.
        // SELECTED_ONLY keeps the path to 2 and picks only 2, SUBTREE_ONLY keeps the subtree too
        // but picks only 3, and ALL picks 2 and 3.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), Arrays.asList(2L)), kept.get(FolderSubtreeMode.SELECTED_ONLY));
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L), Arrays.asList(3L)), kept.get(FolderSubtreeMode.SUBTREE_ONLY));
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L), Arrays.asList(2L, 3L)), kept.get(FolderSubtreeMode.ALL));
    }

    @Test
    void treeNodesFindAndNameTheirDescendants() {
        TreeNode<Long> tree = new TreeNodeProps<>(0L, DynProps.createFromValues());
        // add takes the new id and then its parent's id, which must already be in the tree.
        tree.add(1L, 0L);
        tree.add(2L, 1L);
        assertTrue(tree.contains(2L));
        // The root is level 0, so node 2 under 1 is at level 2.
        assertEquals(2, tree.getNode(2L).getLevel());
        // Descendants exclude the node itself.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), tree.getDescendants());
        // A parent id that is not in the tree is refused.
        assertThrows(RuntimeException.class, () -> tree.add(5L, 9L));

        NamedTreeNode<Long> named = new NamedTreeNode<>(0L, "R");
        Map<Long, List<TreeNode<Long>>> children = new HashMap<>();
        children.put(0L, Arrays.asList(new NamedTreeNode<>(1L, "A"), new NamedTreeNode<>(2L, "B")));
        children.put(1L, Arrays.asList(new NamedTreeNode<>(3L, "A1")));
        // The map gives each node id its children, so 3 ends up under A.
        named.addChildren(children);
        List<String> options = new ArrayList<>();
        for (Option<Long> o : named.getOptions()) {
            options.add(o.getValue() + "=" + o.getText());
        }
        // Options list descendants depth-first, each named by its path from the root joined with "
        // ~ "; the root itself is not listed.
        assertEquals(Arrays.asList("1=R ~ A", "3=R ~ A ~ A1", "2=R ~ B"), options);
    }
}
