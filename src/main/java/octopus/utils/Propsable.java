/*
 * Lets an object export and restore its state as Props.
 */
package octopus.utils;

public interface Propsable {
    Props getProps();
    void setProps(Props props);
}
