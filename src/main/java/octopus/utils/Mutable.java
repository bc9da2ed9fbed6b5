/*
 * Holder for one value that can be read and replaced. setValue is final, so the constructor's call
 * cannot be overridden, and toString adds the value or "(null)" to the identity string.
 */
package octopus.utils;

public class Mutable<T> {
    private T value;
    public Mutable() {
        // parameterless ctor
    }
    public Mutable(T value) {
        setValue(value);
    }
    public T getValue() {
        return value;
    }
    public final void setValue(T value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return "[" + super.toString() + " value: " + (value != null ? value.toString() : "(null)") + "]";
    }
}
