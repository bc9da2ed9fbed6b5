/*
 * Pairs a value with the text shown for it: toString returns the text, ordering compares text
 * only, and equality and hash use both fields. getProps and setProps store the pair under the keys
 * value and text, so setProps restores what getProps writes.
 */
package octopus.utils;

import java.io.Serializable;

public class Option<ValueType> implements Serializable, Comparable, Propsable {

    private ValueType value;
    private String text;

    public Option() {
    }

    public Option(ValueType value, String text) {
        this.value = value;
        this.text = text;
    }

    public ValueType getValue() {
        return value;
    }

    public void setValue(ValueType value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public int compareTo(Object o) {
        // Non-Option arguments are compared by their toString, so an Option can be ordered against
        // plain strings.
        String otherText = o instanceof Option? ((Option)o).getText() : o.toString();
        return text.compareTo(otherText);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            // Options with equal text but different values are unequal, which keeps equals
            // consistent with hashCode.
            return Utils.nullEquals(((Option) obj).text, text) && Utils.nullEquals(((Option) obj).value, value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + (this.value != null ? this.value.hashCode() : 0);
        hash = 47 * hash + (this.text != null ? this.text.hashCode() : 0);
        return hash;
    }

    @Override
    public Props getProps() {
        return DynProps.createFromValues("value", value, "text", text);
    }

    @Override
    public void setProps(Props props) {
        this.value = (ValueType) props.get("value");
        this.text = props.getString("text");
    }
}
