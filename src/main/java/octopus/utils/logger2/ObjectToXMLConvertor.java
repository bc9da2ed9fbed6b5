package octopus.utils.logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * ObjectToXMLConvertor is used by the logger to convert objects to xml-formatted string.
 */
public class ObjectToXMLConvertor {
    /**
     * Convert object to xml-formatted string.
     * @param obj object to convert
     * @param paramName representative name of object
     * @return converted object
     */
    public static String convert(Object obj, String paramName) {
        return convertToElement(obj, paramName, new ArrayList<Object>()).asXML();
    }

    /**
     * Convert object to xml-formatted element.
     * @param obj object to convert
     * @param paramName representative name of object
     * @param stack stack of objects used to avoid circular references
     * @return  converted object
     */
    private static Element convertToElement(Object obj, String paramName, List<Object> stack) {
        // Pushed for as long as this object is being converted, so iterables nested inside it can
        // spot a reference back to an ancestor.
        stack.add(obj);
        Element e = DocumentFactory.getInstance().createElement(paramName);
        if (obj == null)
            e.setText("(null)");
        else if (obj instanceof Integer || obj instanceof Long || obj instanceof Double || obj instanceof Short
                || obj instanceof Character || obj instanceof CharSequence)
            e.setText(obj.toString());
        else if (obj instanceof Boolean)
            if ((Boolean) obj)
                e.setText("true");
            else
                e.setText("false");
        else if (obj instanceof Iterable)
            return iterableToXML(obj, e, stack);
        else if (obj instanceof Loggable) {   //if object is loggable
            // Returns at once without removing obj, so it stays on the stack after a Loggable or
            // Iterable finishes.
            return ((Loggable) obj).toLogXML(paramName, stack);
        } else {
            e.setText(obj.toString());
        }
        stack.remove(obj);
        return e;
    }

    /**
     * Convert iterable to xml-formatted element.
     * @param obj iterable to convert
     * @param e element to append iterated objects to
     * @param stack stack of objects used to avoid circular references
     * @return converted object
     */
    private static Element iterableToXML(Object obj, Element e, List<Object> stack) {
        Iterator iter = ((Iterable) obj).iterator();
        int i = 0;
        while (iter.hasNext()) {
            Object next = iter.next();
            // A child already on the stack is written out with toString to stop endless recursion.
            // Children are named parent-0, parent-1 and so on.
            if (stack.contains(next)) {
                Element newElem = DocumentFactory.getInstance().createElement(e.getName() + "-" + i);
                newElem.setText(next.toString());
                e.add(newElem);
            } else {
                e.add(convertToElement(next, e.getName() + "-" + i, stack));
            }
            i++;
        }
        return e;
    }
}
