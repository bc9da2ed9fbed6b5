/*
 * Pretty-prints one named field as name=value, delegating the value to its own PPValue.
 */
package octopus.utils;

class PPField implements PPValue {

    String name;
    PPValue value;

    Integer inlineLength;
    PrettyPrinter pp;

    public PPField(String name, PPValue value, PrettyPrinter pp) {
        this.name = name;
        this.value = value;
        this.pp = pp;
    }

    String getHead() {
        return name + "=";
    }

    @Override
    public int getInlineLength() {

        // Computed on the first call and cached after that.
        if (inlineLength == null) {
            inlineLength = getHead().length() + value.getInlineLength();
        }
        return inlineLength;

    }

    @Override
    public void print(StringBuffer buff, int shift) {

        buff.append(getHead());
        // The value is printed with shift raised by one.
        value.print(buff, shift + 1);

    }
}
