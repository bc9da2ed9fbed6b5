/*
 * Tree node with a display name that flattens its descendants into options labelled by their path
 * of names.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.List;

public class NamedTreeNode<T> extends TreeNode<T> {

    String name;

    public NamedTreeNode() {
        // empty ctor
    }

    public NamedTreeNode(T id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public List<Option<T>> getOptions() {
        List<Option<T>> options = new ArrayList<>();
        addOptions(options, null);
        return options;
    }

    private void addOptions(List<Option<T>> options, String prefix) {
        // The root itself is not added, but its name starts every label. Root "A" with child "B"
        // and grandchild "C" gives "A ~ B" and "A ~ B ~ C"; with a null root name the labels are
        // "B" and "B ~ C".
        String nodeName = (prefix != null ? prefix : "") + (prefix != null && prefix.length() > 0 ? " ~ " : "") + (name != null ? name : "");
        if (prefix != null)
            options.add(new Option<T>(getId(), nodeName));
        for (TreeNode<T> c : children.values()) {
            ((NamedTreeNode<T>)c).addOptions(options, nodeName);
        }
    }

}
