/*
 * Holds one node of a simple tree: a value, display text, hidden, disabled and checked flags in
 * public fields, and a child list that starts empty and grows through addChild in insertion order.
 */
package octopus.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class TreeStruct implements Serializable {

    public Object value;
    public String text;
    public boolean hidden, disabled, checked;
    public List<TreeStruct> children;

    public TreeStruct(Object value, String text, boolean disabled, boolean hidden, boolean checked) {
        this.value = value;
        this.text = text;
        this.disabled = disabled;
        this.hidden = hidden;
        this.checked = checked;
        children = new Vector<TreeStruct>();
    }

    public void addChild (TreeStruct child) {
	children.add(child);
    }
}
