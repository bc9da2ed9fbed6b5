/*
 * Adds a Props record to each TreeNode; the constructor or setProps sets it, and otherwise it
 * stays null.
 */
package octopus.utils;

public class TreeNodeProps<T> extends TreeNode<T> {
    private Props props;

    public TreeNodeProps() {
    }

    public TreeNodeProps(T id, Props props) {
        super(id);
        this.props = props;
    }

    public void setProps(Props props) {
        this.props = props;
    }

    public Props getProps() {
        return props;
    }

}
