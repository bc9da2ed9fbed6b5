/*
 * Holds a mutable display tree in which each node carries a value, a Props record, a form name, a
 * tri-state collapsed flag, an ordered list of children and a single parent. Trees are built from
 * records linked by parent id through createFromList, or node by node with addChild, which refuses
 * a node that already has a parent. Removing through this class's iterator clears that parent
 * link, so a pruned node can be attached again. The filter*Folder methods prune the tree in place
 * and mark the nodes they keep with a needed property. folderFilter reads that mark when toList
 * flattens the tree through a Filter and a Converter.
 */
package octopus.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octopus.common.AssignmentFolderSubtreeMode;
import octopus.common.FolderSubtreeMode;
import octopus.common.StoryFolderSubtreeMode;
import octopus.common.WireFolderSubtreeMode;

public class TreeNodeData implements Serializable, Cloneable, Iterable<TreeNodeData> {
	private Object value;
	private Props props;
	private String formName;

	/**
	 * Built from the root down by recursing to the parent first, so index 0 is the root and the
	 * last element is this node.
	 */
	public List<TreeNodeData> getPath() {
		List<TreeNodeData> res = parent == null ? new ArrayList<>() : parent.getPath();
		res.add(this);
		return res;
	}

	/**
	 * Maps each node on the path to its nameField value, or to null where a node has no Props, and
	 * hands these to Utils.joinNonEmptyStrings in root-to-node order.
	 */
	public String getFullName(String nameField, String separator) {
		List<TreeNodeData> path = getPath();
		Iterator<String> iter = new IterUtils.MappingIterator<TreeNodeData, String>(path) {
			@Override
			public String map(TreeNodeData node) {
				return node.getProps() == null ? null : node.getProps().getString(nameField);
			}
		};
		return Utils.joinNonEmptyStrings(iter, separator);
	}

	public TreeNodeData() {
	}

	public TreeNodeData(Object value) {
		setValue(value);
	}

	public Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	public Props getProps() {
		return props;
	}

	public void setProps(Props props) {
		this.props = props;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setFormName(String formName, boolean recursive) {
		this.formName = formName;
		if (recursive && children != null) {
			for (TreeNodeData c : children)
				c.setFormName(formName, recursive);
		}
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void addChild(TreeNodeData child) {
		// Adding the same child twice, or a child attached elsewhere, throws; detach it first
		// through remove on this class's iterator.
		if (child.parent == this)
			throw new RuntimeException("A TreeNodeData child cannot be multiple times in its parent");
		if (child.parent != null)
			throw new RuntimeException("A TreeNodeData child cannot have multiple parents");
		children.add(child);
		child.parent = this;
	}

	private final List<TreeNodeData> children = new ArrayList<TreeNodeData>();
	private Boolean collapsed = null;

	private TreeNodeData parent;

	public TreeNodeData getParent() {
		return parent;
	}

	/**
	 * Returns the node's own flag when it is set and the caller's default otherwise, e.g.
	 * getCollapsed(true) on an unset node gives true.
	 */
	public Boolean getCollapsed(Boolean collapsed) {
		if (this.collapsed == null)
			return collapsed;
		return this.collapsed;
	}

	public void setCollapsed(Boolean collapsed) {
		this.collapsed = collapsed;
	}

	/**
	 * These flatteners use rootFilter, so the result is every descendant in pre-order, never this
	 * node itself.
	 */
	public List<Props> toPropsList() {
		return toList(propsConverter, rootFilter);
	}

	public List toValueList() {
		return toList(valueConverter, rootFilter);
	}

	public List<TreeNodeData> toList() {
		return toList(null, rootFilter);
	}

	public <T> List<T> toList(Converter<T> converter, Filter filter) {
		List<T> result = new ArrayList<T>();
		toList(converter, filter, this, result);
		return result;
	}

	/**
	 * Pre-order walk: NO skips the node and its subtree, ME adds only the node, ALL adds the node
	 * and falls through to its children, and DUNNO visits the children without adding the node.
	 * The filter is asked again for every child, always with the same root, and a null converter
	 * adds the nodes themselves.
	 */
	private <T> List<T> toList(Converter<T> converter, Filter filter, TreeNodeData root, List<T> result) {
		switch (filter == null ? FilterResult.ALL : filter.accept(root, this)) {
		case ME:
			result.add(converter == null ? (T) this : converter.convert(this));
			break;
		case ALL:
			result.add(converter == null ? (T) this : converter.convert(this));
		case DUNNO:
			if (children != null) {
				for (TreeNodeData node : children) {
					node.toList(converter, filter, root, result);
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Prunes in place and returns whether this node is kept. needed comes from the parent; when
	 * this folder's id is in parentIds, or parentIds is null, the mode widens it: SELECTED_ONLY
	 * keeps just this folder, SUBTREE_ONLY only what lies below it, ALL both. Example: with
	 * parentIds {5}, SUBTREE_ONLY and needed false, folder 5 passes needed true to its children
	 * but is itself kept only as the ancestor of a kept child.
	 */
	public boolean filterFolder(boolean needed, FolderSubtreeMode subtreeMode, Set<Long> parentIds,
			String idPropName, Predicate<Props> filter) {
		Long folderId = props == null ? null : props.getLongObj(idPropName);
		boolean neededChildren = needed && subtreeMode != FolderSubtreeMode.SELECTED_ONLY;
		boolean neededParent = false;
		if (folderId != null && (parentIds == null || parentIds.contains(folderId))) {
			switch (subtreeMode) {
			case SELECTED_ONLY:
				needed = true;
				break;
			case SUBTREE_ONLY:
				neededChildren = true;
				break;
			case ALL:
				needed = true;
				neededChildren = true;
				break;
			}
		}
		// Children are filtered before this node, and any that return false are removed through
		// the detaching iterator, so a branch with nothing needed disappears.
		Iterator<TreeNodeData> i = children.iterator();
		while (i.hasNext())
			if (i.next().filterFolder(neededChildren, subtreeMode, parentIds, idPropName, filter))
				neededParent = true;
			else
				i.remove();

		// The filter can only veto a node that is already needed; a kept ancestor that is not
		// needed itself is never tested and gets no needed mark.
		if (needed)
			needed = filter.isTrue(props);
		if (needed) {
			if (props == null) {
				// A node without Props gets an empty DynProps so that the needed mark, which
				// folderFilter later reads, has somewhere to go.
				props = DynProps.createFromValues();
				setProps(props);
			}
			props.set("needed", true);
		}
		return needed || neededParent;
	}

	/**
	 * Same pruning rules as filterFolder, but the folder id comes from the filter, and
	 * hasSufficientRights decides whether a needed folder keeps its mark.
	 */
	public boolean filterStoryFolder(boolean needed, StoryFolderSubtreeMode subtreeMode, Set<Long> parentIds,
			StoryFolderFilter filter) {
		Long folderId = filter.getStoryFolderId(props);
		boolean neededChildren = needed && subtreeMode != StoryFolderSubtreeMode.SELECTED_ONLY;
		boolean neededParent = false;
		if (folderId != null && (parentIds == null || parentIds.contains(folderId))) {
			switch (subtreeMode) {
			case SELECTED_ONLY:
				needed = true;
				break;
			case SUBTREE_ONLY:
				neededChildren = true;
				break;
			case ALL:
				needed = true;
				neededChildren = true;
				break;
			}
		}
		Iterator<TreeNodeData> i = children.iterator();
		while (i.hasNext())
			if (i.next().filterStoryFolder(neededChildren, subtreeMode, parentIds, filter))
				neededParent = true;
			else
				i.remove();

		if (needed)
			needed = filter.hasSufficientRights(props);
		if (needed) {
			if (props == null) {
				props = DynProps.createFromValues();
				setProps(props);
			}
			props.set("needed", true);
		}
		return needed || neededParent;
	}

	/**
	 * Same pruning rules as filterFolder, with the folder id and the rights check supplied by the
	 * assignment filter.
	 */
	public boolean filterAssignmentFolder(boolean needed, AssignmentFolderSubtreeMode subtreeMode,
			Set<Long> parentIds, AssignmentFolderFilter filter) {
		Long folderId = filter.getAssignmentFolderId(props);
		boolean neededChildren = needed && subtreeMode != AssignmentFolderSubtreeMode.SELECTED_ONLY;
		boolean neededParent = false;
		if (folderId != null && (parentIds == null || parentIds.contains(folderId))) {
			switch (subtreeMode) {
			case SELECTED_ONLY:
				needed = true;
				break;
			case SUBTREE_ONLY:
				neededChildren = true;
				break;
			case ALL:
				needed = true;
				neededChildren = true;
				break;
			}
		}
		Iterator<TreeNodeData> i = children.iterator();
		while (i.hasNext())
			if (i.next().filterAssignmentFolder(neededChildren, subtreeMode, parentIds, filter))
				neededParent = true;
			else
				i.remove();

		if (needed)
			needed = filter.hasSufficientRights(props);
		if (needed) {
			if (props == null) {
				props = DynProps.createFromValues();
				setProps(props);
			}
			props.set("needed", true);
		}
		return needed || neededParent;
	}

	/**
	 * Same pruning rules as filterFolder, with the folder id and the rights check supplied by the
	 * wire filter.
	 */
	public boolean filterWireFolder(boolean needed, WireFolderSubtreeMode subtreeMode, Set<Long> parentIds,
			WireFolderFilter filter) {
		Long folderId = filter.getWireFolderId(props);
		boolean neededChildren = needed && subtreeMode != WireFolderSubtreeMode.SELECTED_ONLY;
		boolean neededParent = false;
		if (folderId != null && (parentIds == null || parentIds.contains(folderId))) {
			switch (subtreeMode) {
			case SELECTED_ONLY:
				needed = true;
				break;
			case SUBTREE_ONLY:
				neededChildren = true;
				break;
			case ALL:
				needed = true;
				neededChildren = true;
				break;
			}
		}
		Iterator<TreeNodeData> i = children.iterator();
		while (i.hasNext())
			if (i.next().filterWireFolder(neededChildren, subtreeMode, parentIds, filter))
				neededParent = true;
			else
				i.remove();

		if (needed)
			needed = filter.hasSufficientRights(props);
		if (needed) {
			if (props == null) {
				props = DynProps.createFromValues();
				setProps(props);
			}
			props.set("needed", true);
		}
		return needed || neededParent;
	}

	public static class CircularTreeException extends Exception {
		public CircularTreeException(String message) {
			super(message);
		}
	}

	/**
	 * Groups records by parent id, keeping input order within each group, then attaches them below
	 * a root whose value is null, so the top-level records are those whose parent id is null.
	 * Records whose parent id is never reached from there are left out.
	 */
	public static <T> TreeNodeData createFromList(Iterable<Props> list, IdConverter<T> converter)
			throws CircularTreeException {
		TreeNodeData root = new TreeNodeData(null);
		Map<T, Set<Props>> tree = new HashMap<T, Set<Props>>();
		Set<T> used = new HashSet<T>();
		for (Props p : list) {
			T parentId = converter.getParentId(p);
			Set<Props> children = tree.get(parentId);
			if (children == null) {
				children = new LinkedHashSet<Props>();
				tree.put(parentId, children);
			}
			children.add(p);
		}
		addChildren(tree, used, root, converter);
		return root;
	}

	/**
	 * Depth-first: every id visited is put into used, so reaching an id a second time, through a
	 * cycle or through two records sharing an object id, throws CircularTreeException instead of
	 * recursing forever.
	 */
	private static <T> void addChildren(Map<T, Set<Props>> tree, Set<T> used, TreeNodeData node,
			IdConverter<T> converter) throws CircularTreeException {
		T id = (T) node.getValue();
		if (used.contains(id))
			throw new CircularTreeException("Invalid tree, it contains a circular reference id " + id);
		used.add(id);
		Set<Props> children = tree.get(id);
		if (children == null)
			return;
		for (Props p : children) {
			TreeNodeData child = new TreeNodeData(converter.getObjectId(p));
			child.setProps(p);
			node.addChild(child);
			addChildren(tree, used, child, converter);
		}
	}

	public interface Converter<T> {
		T convert(TreeNodeData node);
	}

	public static final Converter<Props> propsConverter = new Converter<Props>() {

		@Override
		public Props convert(TreeNodeData node) {
			return node.getProps();
		}
	};

	public static final Converter<Object> valueConverter = new Converter<Object>() {

		@Override
		public Object convert(TreeNodeData node) {
			return node.getValue();
		}
	};

	public interface Filter {
		FilterResult accept(TreeNodeData root, TreeNodeData node);
	}

	public static enum FilterResult {
		NO, DUNNO, ME, ALL
	}

	/**
	 * Excludes only the root passed to toList; every other node is returned and its subtree
	 * walked.
	 */
	public static final Filter rootFilter = new Filter() {
		@Override
		public FilterResult accept(TreeNodeData root, TreeNodeData node) {
			return root == node ? FilterResult.DUNNO : FilterResult.ALL;
		}
	};

	/**
	 * Adds each node other than the root that is marked needed, and walks past unmarked nodes to
	 * their children, so the result is every marked node in pre-order.
	 */
	public static final Filter folderFilter = new Filter() {
		@Override
		public FilterResult accept(TreeNodeData root, TreeNodeData node) {
			Props props = node.getProps();
			Boolean needed = props == null ? null : props.getBooleanObj("needed");
			return node != root && Boolean.TRUE.equals(needed) ? FilterResult.ALL : FilterResult.DUNNO;
		}
	};

	@Override
	public TreeNodeData clone() {
		TreeNodeData clone;
		try {
			clone = getClass().newInstance();
		} catch (InstantiationException ex) {
			throw new CannotHappenException(ex);
		} catch (IllegalAccessException ex) {
			throw new CannotHappenException(ex);
		}
		clone.setValue(value);
		clone.setCollapsed(collapsed);
		clone.setFormName(formName);
		if (props != null) {
			clone.setProps(props.copyTo(new DynProps()));
		}
		if (children != null) {
			for (TreeNodeData child : children)
				clone.addChild(child.clone());
		}
		return clone;
	}

	@Override
	public Iterator<TreeNodeData> iterator() {
		final Iterator<TreeNodeData> iterator = children.iterator();
		// Wraps the child iterator so that remove also clears the removed child's parent link,
		// letting that child be added to another node later.
		return new Iterator<TreeNodeData>() {
			private TreeNodeData last = null;

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public TreeNodeData next() {
				return last = iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
				if (last != null)
					last.parent = null;
			}
		};
	}

	public interface WireFolderFilter {
		Long getWireFolderId(Props props);

		boolean hasSufficientRights(Props props);
	}

	public interface AssignmentFolderFilter {
		Long getAssignmentFolderId(Props props);

		boolean hasSufficientRights(Props props);
	}

	public interface StoryFolderFilter {
		Long getStoryFolderId(Props props);

		boolean hasSufficientRights(Props props);
	}

	/**
	 * Supplies each record's own id and its parent's id for createFromList; a null parent id
	 * places the record at the top level.
	 */
	public interface IdConverter<T> {
		T getObjectId(Props props);

		T getParentId(Props props);
	}
}
