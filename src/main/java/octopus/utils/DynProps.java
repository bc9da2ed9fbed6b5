/*
 * Props backed by an insertion-ordered map wrapped with Collections.synchronizedMap. Static
 * factories fill one from key-value pairs, XML or another object. Getters convert stored values to
 * the requested type through Global.getStruct(), and a deep copy round-trips the source through
 * its XML form.
 */
package octopus.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class DynProps extends Props implements Serializable {

    /**
     * Keeps insertion order for values(); single calls are synchronized, but iterating it requires
     * holding its lock.
     */
    final protected Map<String, Object> props = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public static Props createFromValues (Object... init) {
        Props copy = new DynProps();
        // Reads alternating keys and values; integer division drops an odd trailing element, e.g.
        // ("a", 1, "b") sets only a=1, and a null key throws NullPointerException.
        for (int propNum = 0; propNum < Math.floor (init.length / 2); propNum++) {
            copy.set ((init[propNum * 2]).toString(), init[propNum * 2 + 1]);
        }
        return copy;
    }

    /**
     * Returns a Props parsed from the given XML
     */
    public static Props createFromXml (String xml) throws DocumentException {
        DynProps copy = new DynProps();
        copy.parseXml(xml);
        return copy;
    }

    public static Props createFromXml (Element xml) throws DocumentException {
        DynProps copy = new DynProps();
        copy.setFromElement (xml);
        return copy;
    }



    /**
     * Returns a Props as a shallow copy of the given Object
     */
    public static Props createCopy (Object source, String[] names) {
        Props copy = new DynProps();
        if (source instanceof Props) {
            ((Props)source).copyPartTo (copy, names);
        } else {
            // Objects that are not Props are wrapped in ClassProps before the named entries are
            // copied.
            new ClassProps(source).copyPartTo(copy, names);
        }
        return copy;
    }

    /**
     * Returns a Props as a shallow copy of the given Object
     */
    public static Props createCopy (Object source) {
        Props copy = new DynProps();
        if (source instanceof Props) {
            ((Props)source).copyTo (copy);
        } else {
            new ClassProps(source).copyTo(copy);
        }
        return copy;
    }

    public static Props createDeepCopy (Props source) {
        try {
            // Writes the source to XML and parses it back; a DocumentException is rethrown
            // unchecked as CannotHappenException.
            return DynProps.createFromXml (source.toXml (false, false));
        } catch (DocumentException e) {
            throw new CannotHappenException (e);
        }
    }


    public List<Props.Value> values() {
        // Holds the map's lock for the whole iteration, as Collections.synchronizedMap requires,
        // and returns a separate list.
        synchronized (props) {
            Set<Map.Entry<String, Object>> entries = props.entrySet();
            List<Props.Value> values = new ArrayList<Props.Value>();
            for (Map.Entry<String, Object> entry: entries) {
                values.add (new Props.Value (entry.getKey(), entry.getValue()));
            }
            return values;
        }
    }

    public boolean has (String name) {
        // True for a key stored with a null value too.
        return props.containsKey(name);
    }

    @Override
    public void clear() {
        props.clear();
    }

    @Override
    public <T> T getReqT(String name, Class<T> clazz) {
        T obj = getT (name, clazz);
        // Null covers both a missing key and a stored value that converts to null.
        if (obj == null) {
            throw new RuntimeException ("Field \"" + name + "\" not found in Props");
        }
        return obj;
    }

    @Override
    public <T> T getT(String name, Class<T> clazz) {
        // The raw value, null included, goes to convertValue, which decides the conversion.
        return Global.getStruct().convertValue(props.get(name), clazz);
    }


    @Override
    public void setT (String name, Object value) {
        props.put (name, value);
    }

    @Override
    public void removeT(String name) {
        props.remove(name);
    }


}
