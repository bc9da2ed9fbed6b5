/*
 * Keeps named values in an array whose slots come from a name-to-position map, which is held as
 * given and grows when setT meets a new name. Reads look up the position, treat slots beyond the
 * array as null, and convert through the global struct's convertValue. clear and removeT are
 * unsupported.
 */
package octopus.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Optimized {@link Props} implementation for Objects[]
 *
 */
public class MultiProps extends Props implements Serializable {
    /** Position in the array for each name */
    private Map<String, Integer> posMap;
    private Object[] values;
    
    /** Constructor for new, empty instances */
    public MultiProps(Map<String, Integer> posMap) {
        this.posMap = posMap;
        // Sized one slot larger than the map's entry count.
        this.values = new Object[posMap.size() + 1];
    }
    
    /** Get array for internal use */
    public Object[] getArray() {
        return values;
    }
    
    @Override
    public boolean has(String name) {
        return posMap.get(name) != null;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public List<Value> values() {
        List<Value> arr = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : posMap.entrySet()) {
            int pos = entry.getValue();
            arr.add(new Value(entry.getKey(), pos < values.length ? values[pos] : null));
        }
        return arr;
    }

    @Override
    public <T> T getReqT(String name, Class<T> clazz) {
        T obj = getT(name, clazz);
        // Any null from getT throws, whether the name is unknown or the stored value is null.
        if (obj == null)
            throw new RuntimeException("Field \"" + name + "\" not found in Props");
        return obj;
    }

    @Override
    public <T> T getT(String name, Class<T> clazz) {
        Integer pos = posMap.get(name);
        if (pos == null)
            return null;
        Object value = pos < values.length ? values[pos] : null;
        return Global.getStruct().convertValue(value, clazz);
    }

    @Override
    public void setT(String name, Object value) {
        Integer pos = posMap.get(name);
        if (pos != null && pos < values.length) {
            values[pos] = value;
        } else {
            if (pos == null)
                posMap.put(name, pos = posMap.size());
            values = Arrays.copyOf(values, posMap.size());
            values[pos] = value;
        }
    }

    @Override
    public void removeT(String name) {
        throw new UnsupportedOperationException("Not supported.");
    }

}
