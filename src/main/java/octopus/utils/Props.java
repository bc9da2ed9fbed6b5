/*
 * Keeps named values behind a small set of abstract storage methods (has, clear, values, getT,
 * getReqT, setT, removeT) and builds typed getters, copying, equality and XML conversion on top of
 * them. Writing goes from toXml to toElement and then to valueToElement for each entry, and
 * reading goes from parseXml to setFromElement and then to elementToValue. In the XML, the element
 * name is the type tag, attribute "n" holds the property name and attribute "v" holds the value. A
 * shared stack list records the Props, Propsable and Loggable objects currently being written, so
 * a value that contains itself is written as Null instead of recursing forever.
 */
package octopus.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Loggable;
import octopus.utils.logger2.Logger;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class Props implements Loggable, Serializable {
    /**
     * One name/value pair as listed by values(). Two Values are equal only when both name and
     * value match, with null values equal to each other.
     */
    public static class Value {
        String name;
        Object value;
        
        public Value(String name, Object value) {
            this.name = name;
            this.value = value;
        }
        
        public String getName() { return name; }
        public Object getValue() { return value; }
        
        public String toString() { return name + "=" + value; }
        
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Value)) return false;
            
            Value otherValue = (Value) other;
            return name.equals(otherValue.name) &&
                Utils.nullEquals(value, otherValue.value);
        }
        
        /**
         * Hashes only the value, which still agrees with equals: Values that are equal share a
         * value and so share a hash.
         */
        public int hashCode() {
            return value == null ? 0 : value.hashCode();
        }
    }
    
    /**
     * Compares the name-sorted entry lists, so two props holding the same pairs in a different
     * order are equal, whatever subclass stores them.
     */
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other == null) return false;
        if (!(other instanceof Props)) return false;
        
        Props otherProps = (Props) other;
        return sortedValues().equals(otherProps.sortedValues());
    }
    
    /**
     * Sums the per-Value hashes so the result does not depend on entry order, matching the
     * order-blind equals.
     */
    public int hashCode() {
        int code = 0;
        for (Value value: values()) {
            code += value.hashCode();
        }
        return code;
    }
    
    /**
     Determines if this props equals the given props, except for the given
     list of property names.
     
     @param props props to compare to.
     @param exceptions list of property names to be ignored by the
     equality test.
     */
    public boolean equalsExcept(Props props, String... exceptions) {
        // Both sides are copied into fresh DynProps, so removing the excepted names leaves this
        // props and the argument untouched. Names that are absent are skipped by the has check.
        Props p1 = new DynProps();
        Props p2 = new DynProps();
        
        copyTo(p1);
        props.copyTo(p2);
        
        for (String exception: exceptions) {
            if (p1.has(exception)) p1.remove(exception);
            if (p2.has(exception)) p2.remove(exception);
        }
        
        return p1.equals(p2);
    }
    
    public abstract boolean has(String name);
    
    public abstract void clear();
    
    /**
     Returns a list of Values for each property in the props object.
     */
    public abstract List<Value> values();
    
    /**
     * Sorts, in place, the list that values() returns, so values() must hand back a modifiable
     * list. Sorting is by name only.
     */
    public List<Value> sortedValues() {
        List<Value> list = values();
        
        Collections.sort(list, new Comparator<Value>() {
            public int compare(Value o1, Value o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        return list;
    }
    
    public List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Value value: values())
            names.add(value.getName());
        return names;
    }
    
    public String toString() { return Utils.pp(this); }
    
    /**
     * Sets each entry on the target through its set, overwriting same-named entries and keeping
     * the target's other entries, then returns the target so calls can be chained.
     */
    public Props copyTo(Props target) {
        for (Value value: values()) {
            target.set(value.getName(), value.getValue());
        }
        return target;
    }
    
    /**
     Special case of copyTo when copying to a ClassProps object, looking up
     the target's fields only once.
     */
    public void copyTo(ClassProps target) {
        // The field map is built once from the target object's class, and then passed to every
        // setT call instead of being looked up per value.
        Map<String, Field> fields =
            Utils.getFields(target.getObj().getClass());
        
        for (Value value: values()) {
            target.setT(value.getName(), value.getValue(), fields);
        }
    }
    
    /**
     Copies only the given properties in propNames from this props to
     the target props.
     */
    public void copyPartTo(Props target, String[] propNames) {
        copyPartTo(target, propNames, false);
    }
    
    /**
     * With skipMissing false, every listed name is set on the target, and a name this props lacks
     * is copied as whatever get returns for it. With skipMissing true, such names are left out.
     */
    public void copyPartTo(Props target, String[] propNames, boolean skipMissing) {
        for (String propName: propNames) {
            if (!skipMissing || has(propName))
                target.set(propName, get(propName));
        }
    }
    
    /**
     Copies only the properties from this props to the target props that
     are serializable (or null). Nested Props are copied recursively into
     new DynProps objects.
     
     So consider a props object with the structure:
     
     P: a: 1
     b: (non-serializable Foo) 2
     c: 3
     <Props>  d: 1.5
     
     The copied Props would have the structure:
     
     P: a: 1
     c: 3
     <Props>  d: 1.5
     
     */
    public void copySerializableOnly(Props target) {
        copySerializableOnly(this, null, target);
    }
    
    /**
     * A null name marks the top-level call, where props itself is walked into the caller's target.
     * The Props test comes before the Serializable test because Props is itself Serializable, and
     * nested props must be rebuilt as DynProps rather than copied by reference.
     */
    private void copySerializableOnly(Props props, String name, Props target) {
        Object value = name != null ? props.get(name) : null;
        
        if (value instanceof Props || name == null) {
            Props s = name != null ? (Props)value : props;
            Props t = name != null ? new DynProps() : target;
            
            for (String child: s.names()) {
                copySerializableOnly(s, child, t);
            }
            // The rebuilt nested copy is attached only after its children are filled in.
            if (name != null) target.set(name, t);
        }
        else if (value instanceof Serializable) {
            target.set(name, value);
        }
        else if (value == null) {
            target.set(name, value);
        }
        else {
            // value is non-serializable, so don't copy it
        }
    }
    
    public Object get(String name) { return getT(name, Object.class); }
    public void set(String name, Object value) { setT(name, value); }
    public void remove(String name) { removeT(name); }
    
    /**
     * Pushes this props onto the stack before writing, so a nested reference back to it becomes a
     * Null element. Afterwards it is popped, leaving the caller's stack as it was.
     */
    public Element toLogXML(String paramName, List<Object> stack) {
        stack.add(this);
        Element e = toElement(paramName, false, stack);
        stack.remove(this);
        return e;
    }
    
    /**
     * By default, unknown objects are Java-serialized into hex, and the output has no indentation
     * or newlines.
     */
    public String toXml() { return toXml(true, false); }
    
    public String toXml(boolean serializeUnknown, boolean whitespace) {
        Element elem = toElement("Props", serializeUnknown, new ArrayList());
        StringWriter xml = new StringWriter();
        // When whitespace is true, the output is indented with tabs and gets newlines; otherwise
        // it has neither.
        OutputFormat format = new OutputFormat(whitespace ? "\t" : "", whitespace);
        XMLWriter xmlWriter = new XMLWriter(xml, format);
        
        try {
            xmlWriter.write(elem);
            xmlWriter.close();
            return xml.toString();
        }
        catch (IOException e) {
            // Writing goes to an in-memory StringWriter, so an IOException is not expected here
            // and is rethrown unchecked.
            throw new CannotHappenException(e);
        }
    }
    
    public void parseXml(String xml) throws DocumentException {
        // A null string empties the props instead of failing. Any other string is parsed through
        // the shared parse cache.
        if (xml == null) clear();
        else {
            Document doc = Utils.ParseCache.getInst().parseText(xml);
            setFromElement(doc.getRootElement());
        }
    }
    
    public Element toElement(String rootName, boolean serializeUnknown, List<Object> stack) {
        // Each entry becomes one child element of a new root element with the given name. The root
        // itself gets no "n" attribute here; callers that nest it add one.
        Element root = new DOMElement(rootName);
        for (Value entry: values()) {
            String name = entry.getName();
            Object value = entry.getValue();
            root.add(valueToElement(name, value, serializeUnknown, stack));
        }
        return root;
    }
    
    public void setFromElement(Element element) throws DocumentException {
        // Existing entries are dropped first, so the result mirrors the XML exactly. Each child
        // element's "n" attribute becomes the property name.
        clear();
        
        for (Element elem: element.elements()) {
            String name = elem.attributeValue("n");
            set(name, elementToValue(elem));
        }
    }
    
    //////////
    // getters and setters
    //////////
    
    public String getString(String name) { return getT(name, String.class); }
    /**
     * The default is used both when the name is absent and when getString returns null for it.
     */
    public String getString(String name, String def) { String v = getString(name); return (v == null ? def : v); }
    public String getStringTrim(String name) { String s = getT(name, String.class); return (s == null ? null : s.trim()); }
    
    public int getInt(String name, int def) {
        Integer value = getIntObj(name);
        return value != null ? value : def;
    }
    public int getInt(String name) { return getReqT(name, Integer.TYPE); }
    public Integer getIntObj(String name) { return getT(name, Integer.class); }
    
    public boolean getBoolean(String name) { return getReqT(name, Boolean.TYPE); }
    
    /**
     * Any exception getBoolean throws, for a missing name or any other reason, is swallowed, and
     * defaultValue is returned instead.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        boolean retVal = defaultValue;
        try {
            retVal = getBoolean(name);
        }
        catch (Exception e) {
            // ignore exception, defaultValue will be returned
        }
        return retVal;
    }
    
    public Boolean getBooleanObj(String name) { return getT(name, Boolean.class); }
    
    public long getLong(String name, long def) {
        Long value = getLongObj(name);
        return value != null ? value : def;
    }
    public long getLong(String name) { return getReqT(name, Long.TYPE); }
    public Long getLongObj(String name) { return getT(name, Long.class); }
    
    public double getDouble(String name) { return getReqT(name, Double.TYPE); }
    public double getDouble(String name, double def) { Double value = getDoubleObj(name); return value != null ? value : def; }
    public Double getDoubleObj(String name) { return getT(name, Double.class); }
    
    /**
     * Returns null instead of throwing when the value is missing or is not an instance of cls.
     */
    public <T> T getObject(String name, Class<T> cls) { Object obj = get(name); return (obj != null && cls.isAssignableFrom(obj.getClass())) ? (T)obj : null; }
    public Date getDate(String name) { return getT(name, Date.class); }
    
    public List getList(String name) { return getT(name, List.class); }
    public Collection getCollection(String name) { return getT(name, Collection.class); }
    public <T> List<T> getList(String name, Class<T> clazz) { return getT(name, List.class); }
    
    public Set getSet(String name) { return getT(name, Set.class); }
    public <T> Set<T> getSet(String name, Class<T> clazz) { return getT(name, Set.class); }
    
    public Map getMap(String name) { return getT(name, Map.class); }
    
    public <K, V> Map<K, V> getMap(String name, Class<K> key, Class<V> val) { return getT(name, Map.class); }
    
    public Props getProps(String name) { return getT(name, Props.class); }
    public List<Props> getPropsList(String name) { return getT(name, List.class); }
    
    public List<Option<Long>> getLongOptions(String name) { return getT(name, List.class); }
    
    /**
     * Builds a map from a list of Props, taking the key from keyName and the value from valueName
     * in each one. The list property must be present. When two entries share a key, the one later
     * in the list wins.
     */
    public <K, V> Map<K, V> getMap(String name, Class<K> key, String keyName,
                                   Class<V> value, String valueName) {
        Map<K, V> r = new HashMap();
        
        List<Props> props = getPropsList(name);
        for (Props p: props) {
            r.put(p.getT(keyName, key), p.getT(valueName, value));
        }
        
        return r;
    }
    
    /**
     * Returns null both when the property is missing and when its string is not a constant name of
     * clazz, because the exception from valueOf is swallowed.
     */
    public <E extends Enum<E>> E getEnum(String name, Class<E> clazz) {
        String e = getString(name);
        if (e == null) return null;
        try {
            return Enum.valueOf(clazz, e);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public abstract <T> T getReqT(String name, Class<T> cls);
    public abstract <T> T getT(String name, Class<T> cls);
    public abstract void setT(String name, Object value);
    public abstract void removeT(String name);
    
    /**
     * Maps one element back to a value: the element name chooses the type and attribute "v"
     * carries the text form. List, Set, Props and Propsable are handled first because they carry
     * their content in child elements. Their "v" is absent, or is "Props" for nested Props.
     */
    protected static Object elementToValue(Element elem) throws DocumentException {
        String type = elem.getName();
        String value = elem.attributeValue("v");
        
        if (type.equals("List")) {
            List<Object> list = new ArrayList();
            for (Element subElem: elem.elements()) {
                list.add(elementToValue(subElem));
            }
            return list;
        }
        
        if (type.equals("Set")) {
            Set<Object> list = new HashSet();
            for (Element subElem: elem.elements()) {
                list.add(elementToValue(subElem));
            }
            return list;
        }
        
        if (type.equals("Props")) {
            DynProps subProps = new DynProps();
            subProps.setFromElement(elem);
            return subProps;
        }
        
        // The class named by the "class" attribute is created with its no-argument constructor and
        // then filled from the child elements. Any failure is logged and yields null.
        if (type.equals("Propsable")) {
            String className = elem.attributeValue("class");
            DynProps subProps = new DynProps();
            subProps.setFromElement(elem);
            try {
                Propsable propsable = (Propsable) Class.forName(className).newInstance();
                propsable.setProps(subProps);
                return propsable;
            }
            catch (Exception e) {
                Logger.getLogger(LogTopic.Debugging.DEBUGGING).error(e);
                return null;
            }
        }
        
        // Strings are written as element text or CDATA rather than as "v", so they are read back
        // from the text. Any other type without "v", such as Null, becomes null.
        if (value == null) {
            if (type.equals("String")) return value != null ? value : elem.getText();
            return null;
        }
        
        if (type.equals("String")) return value;
        if (type.equals("Integer")) return Integer.valueOf(value);
        // Booleans are written as "t" or "f", so any value other than "t" reads back as false.
        if (type.equals("Boolean")) return Boolean.valueOf(value.equals("t"));
        if (type.equals("Long")) return Long.valueOf(value);
        if (type.equals("Double")) return Double.valueOf(value);
        // Dates are stored as milliseconds since the epoch.
        if (type.equals("Date")) return new Date(Long.valueOf(value));
        if (type.equals("Enum")) {
            // The split is made at the last dot, so "a.b.Color.RED" gives class "a.b.Color" and
            // constant "RED". A value with no dot, or with an unknown class or constant, raises
            // DocumentException.
            int lastDot = value.lastIndexOf(".");
            if (lastDot == -1)
                throw new DocumentException("Invalid Enum specification: " + value);
            String className = value.substring(0, lastDot);
            String enumName = value.substring(lastDot + 1);
            try {
                Class clazz = Class.forName(className);
                return Enum.valueOf(clazz, enumName);
            }
            catch (ClassNotFoundException e) {
                throw new DocumentException("Invalid Enum class: " + className, e);
            }
            catch (IllegalArgumentException e) {
                throw new DocumentException("Invalid Enum constant: " + enumName, e);
            }
        }
        
        if (type.equals("Object")) {
            String str = value.toString();
            if (str.length() == 0) return null;
            try {
                // Two hex characters make one byte, and a trailing odd character is dropped. The
                // writer shifted each byte up by 128, so 128 is subtracted here: "00" becomes -128
                // and "ff" becomes 127.
                byte[] bytes = new byte[str.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (Utils.parseHex(str.substring(
                        i * 2, i * 2 + 2)) - 128);
                }
                return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                    // When a class is found locally under the name Props and its serialVersionUID
                    // differs from the stored one, the local descriptor is used. Any other class,
                    // including one that cannot be loaded, keeps its stored descriptor.
                    protected ObjectStreamClass readClassDescriptor()
                    throws IOException, ClassNotFoundException {
                        ObjectStreamClass serializedClassDescriptor = super.readClassDescriptor();
                        Class serializedClass = null;
                        try {
                            serializedClass = Class.forName(serializedClassDescriptor.getName());
                        }
                        catch (ClassNotFoundException e) {
                            return serializedClassDescriptor;
                        }
                        ObjectStreamClass localClass = ObjectStreamClass.lookup(serializedClass);
                        if (localClass != null && Props.class.getName().equals(serializedClass.getName())) {
                            final long serializedClassUID = serializedClassDescriptor.getSerialVersionUID();
                            final long localClassUID = localClass.getSerialVersionUID();
                            if (serializedClassUID != localClassUID) {
                                return localClass;
                            }
                        }
                        return serializedClassDescriptor;
                    }
                }.readObject();
            }
            catch (Exception e) {
                // Any failure while decoding or deserializing returns a message string as the
                // property value instead of throwing.
                return "Could not deserialize: " + e.getClass().getSimpleName() + " " + e.getMessage();
            }
        }
        
        // Values that could not be serialized when written come back as null, with a warning
        // logged.
        if (type.equals("NotSerializable")) {
            Attribute name = elem.attribute("n");
            Logger.getLogger(LogTopic.Debugging.DEBUGGING).warning("Encountered non-serializable item in Props", "name", (name!=null) ? name.getText() : null, "class", value);
            return null;
        }
        
        // Any other element name stops parsing with an unchecked exception.
        throw new RuntimeException("Unknown type \"" + type + "\"");
    }
    
    /**
     * Builds a leaf element whose tag is the type and whose "n" attribute is the name. The "v"
     * attribute is added only when the value is non-null, which is how Null elements end up
     * without one.
     */
    protected static Element makeElement(String type, String name, String value) {
        Element element = new DOMElement(type);
        element.addAttribute("n", name);
        if (value != null) element.addAttribute("v", value);
        return element;
    }
    
    protected static Element valueToElement(String name, Object value, boolean serializeUnknown, List<Object> stack) {
        if (value == null) return makeElement("Null", name, null);
        
        if (value instanceof String) {
            Element element = new DOMElement("String");
            element.addAttribute("n", name);
            String valueAsString = value.toString();
            // Text containing "<" or "&" is handed to Utils.addStringAsCDATA; other text is added
            // as plain element text.
            if (valueAsString.contains("<") || valueAsString.contains("&")) {
                Utils.addStringAsCDATA(element, valueAsString);
            }
            else
                element.addText(valueAsString);
            
            return element;
        }
        if (value instanceof Integer) return makeElement("Integer", name, value.toString());
        if (value instanceof Boolean) return makeElement("Boolean", name, ((Boolean)value).booleanValue() ? "t" : "f");
        if (value instanceof Long) return makeElement("Long", name, value.toString());
        if (value instanceof Double) return makeElement("Double", name, value.toString());
        if (value instanceof Date) return makeElement("Date", name, String.valueOf(((Date)value).getTime()));
        
        if (value instanceof Enum) {
            Class enumClass = value.getClass();
            // Walks up to the class whose direct superclass is Enum. For a constant with its own
            // body, whose runtime class is an anonymous subclass, this records the declaring enum
            // class, which Enum.valueOf needs on reading.
            while (enumClass.getSuperclass() != Enum.class)
                enumClass = enumClass.getSuperclass();
            return makeElement("Enum", name, enumClass.getName() + "." + ((Enum)value).name());
        }
        
        if (value instanceof List) {
            Element listElem = new DOMElement("List");
            listElem.addAttribute("n", name);
            // Each member is written under the name "elem", and nested collections are handled by
            // the same recursion.
            for (Object elemValue: (List)value) {
                listElem.add(valueToElement("elem", elemValue, serializeUnknown, stack));
            }
            return listElem;
        }
        
        if (value instanceof Set) {
            Element listElem = new DOMElement("Set");
            listElem.addAttribute("n", name);
            for (Object elemValue: (Set)value) {
                listElem.add(valueToElement("elem", elemValue, serializeUnknown, stack));
            }
            return listElem;
        }
        
        if (value instanceof Props) {
            // A Props already being written holds itself; it is written as null to end the cycle.
            if (stack.contains(value)) return makeElement("Null", name, null);
            // The nested props is pushed before it is written and popped afterwards, so only
            // objects on the current path count as cycles and siblings that share an object are
            // still written in full.
            stack.add(value);
            Element element = ((Props)value).toElement("Props", serializeUnknown, stack);
            element.addAttribute("n", name);
            // The "v" attribute set to "Props" only marks the element; on reading, the "Props" tag
            // is recognised before "v" is looked at.
            element.addAttribute("v", "Props");
            stack.remove(value);
            return element;
        }
        
        if (value instanceof Propsable) {
            if (stack.contains(value)) return makeElement("Null", name, null);
            stack.add(value);
            Props props = ((Propsable)value).getProps();
            Element element = props.toElement("Propsable", serializeUnknown, stack);
            element.addAttribute("n", name);
            // The concrete class name is stored so that reading can create the same class again.
            element.addAttribute("class", value.getClass().getName());
            stack.remove(value);
            return element;
        }
        
        // Loggable values write themselves through toLogXML. Unlike Props and Propsable, they are
        // not checked against the stack before being pushed.
        if (value instanceof Loggable) {
            stack.add(value);
            Element element = ((Loggable)value).toLogXML(name, stack);
            element.addAttribute("n", name);
            stack.remove(value);
            return element;
        }
        
        if (serializeUnknown) {
            // The object is Java-serialized, and each byte is written as two hex digits after
            // adding 128. For example, byte -1 becomes 127, written "7f". If serialization throws,
            // a NotSerializable element carrying the object's toString is written instead.
            ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
            try {
                new ObjectOutputStream(byteStr).writeObject(value);
            }
            catch (IOException e) {
                Logger.getLogger(LogTopic.Debugging.DEBUGGING).warning("Encountered non-serializable item in Props", "name", name, "class", value.toString());
                return makeElement("NotSerializable", name, value.toString());
            }
            
            StringBuilder str = new StringBuilder();
            byte[] bytes = byteStr.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                str.append(Utils.leadZero(2, Integer.toHexString(bytes[i] - -128)));
            }
            
            return makeElement("Object", name, str.toString());
        }
        
        // When serializeUnknown is false, an object array is written as readable text, such as
        // "String[]{a, (null)}", for logging.
        if(value instanceof Object[]){
            StringBuilder sb=new StringBuilder();
            sb.append(value.getClass().getSimpleName());sb.append("{");
            boolean first=true;
            for(Object v:(Object[])value){
                if(!first)sb.append(", ");else first=false;
                sb.append(v!=null?v.toString():"(null)");
            }
            sb.append("}");
            return makeElement("Object", name, sb.toString());
        }
        
        // just call .toString() on it for unknown objects in the debugging case
        return makeElement("Object", name, value.toString());
    }
    //////////
    // Convert entries of Props to Map
    //////////
    public Map<String,Object> toHashMap(String prefix, boolean removePrefix)
    {
        // With a null prefix, every name is kept as is. A prefix is stripped only when
        // removePrefix is true and the name starts with it, so prefix "db." maps "db.url" to
        // "url". Names that end up the same overwrite each other, and the entry later in values()
        // wins.
        HashMap<String,Object> retVal = new HashMap<String,Object>();
        for (Value val:values())
        {
            if(prefix!=null)
            {
                if (val.getName().startsWith(prefix)&&removePrefix)
                {
                    retVal.put(val.getName().substring(prefix.length()), val.getValue());
                }
                else
                {
                    retVal.put(val.getName(), val.getValue());
                }
            }
            else
            {
                retVal.put(val.getName(), val.getValue());
            }
        }        
        
        return retVal;
    }
    
    /**
     * Sets up Global and then round-trips single strings containing "]]>" sequences through toXml
     * and createFromXml, printing whether each string came back unchanged.
     */
    public static void main(String[] args) throws Exception {
        Global.setPerThread(false);
        Global.setStruct(new Struct());
        for (String test: new String[] { "", "a", "]]>", "a]]>b]]>c", "a]]>b]]>c]]>"}) {
            Props p1 = DynProps.createFromValues("abc", test);
            String xml = p1.toXml();
            Props p2 = DynProps.createFromXml(xml);
            String out = p2.getString("abc");
            System.out.println("correct=" + test.equals(out) + ", in=" + test + ", out=" + out + ", xml:=" + xml);
        }
    }
}
