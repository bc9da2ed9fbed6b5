package octopus.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Xml Utilities.
 */
public class XmlUtils {
    /**
     * Inner class. Represents set of xml elements.
     */
    private static class ElementSet implements Comparable<ElementSet> {

        private Element parent;
        private String xpath;
        private List<Element> elems;
        
        public ElementSet(Element parent, List<Element> elems) {
            // The xpath comes from the first non-null element; if all are null or the list is
            // empty, xpath stays null.
            for (Element e : elems) {
                if (e != null) {
                    this.xpath = e.getPath(parent);
                    break;
                }
            }
            this.parent = parent;
            this.elems = elems;
        }

        public ElementSet(Element elem) {
            // A single element becomes a one-element set, relative to itself as parent.
            this(elem, Utils.createList(elem));
        }

        /**
         * Determines whether element set is text-only. Return true,
         * if all elements from elems field have text-only content,
         * otherwise returns false
         * @return true, if all elements have text-only content
         * @see Element.isTextOnly()
         */
        public boolean isTextOnly() {
            for (Element e : elems) {
                if (!e.isTextOnly()) return false;
            }
            return true;
        }
        /**
         * Detaches elements from thier parents
         */
        public void detach() {
            for (Element e : elems) {
                e.detach();
            }
        }
        /**
         * Selects set of elements based on xpath properties of path element.
         * If there are no elements matching xPath, empty element set is created when create is set
         * @param path element location
         * @param create whether a missing path is created; if not, the set holds a detached
         * empty element
         * @return set of nodes appropriate to above xPath expression
         * @see org.dom4j.Element.selectNodes
         */
        public ElementSet selectNodes(ElementSet path, boolean create) {
            List<Element> path_nodes = new ArrayList<Element>();
            path_nodes.addAll(Utils.nodesToElements(parent.selectNodes(path.xpath)));
            if (path_nodes.isEmpty()) {
                // When nothing matches, the set is never empty: merge creates the path under
                // parent, so the tree gains new empty elements, while filter gets a detached empty
                // element, which compares the same way and leaves the tree as it is.
                path_nodes.add(create ? DocumentHelper.makeElement(parent, path.xpath)
                        : DocumentHelper.createElement("missing"));
            }
            return new ElementSet(parent, path_nodes);
        }
        /**
         * Replaces elements from this set with elements from replacement set.
         * The first element of replacement set replaces first element of this set.
         * @param replacement set which elements replaces elements in this set
         */
        public void replace(ElementSet replacement) {
            int i = -1;
            // The parent is read before the loop below detaches the elements, since a detached
            // element has no parent.
            Element elementParent = getElementParent();
            if (elementParent == null) {
                // A root element has no parent to take a copy, so it takes the replacement's
                // content in place.
                elems.get(0).clearContent();
                elems.get(0).appendContent(replacement.elems.get(0));
                return;
            }
            for (Element e : elems) {
                if (i == -1) {
                    // Only the first element's position is kept; replacements are inserted
                    // starting there.
                    i = e.getParent().elements().indexOf(e);
                }
                e.detach();
            }
            int c = 0;
            for (Element r : replacement.elems) {
                // The index is clamped to the current size, because removing the old elements may
                // have shortened the list. Copies are inserted, so the replacement tree is left
                // unchanged.
                elementParent.elements().add(Math.min(i + c++, elementParent.elements().size()), r.createCopy());
            }
        }
        /**
         * Returns list of all element received from elements() method 
         * of all elements from this set. Resultings element sets are
         * grouped as xml section (based on Element.getPath function)
         * @return set of elements received from elements() method
         * of all elements from this set.
         * @see org.dom4j.Element.elements
         */
        public List<ElementSet> elements() {
            List<ElementSet> result = new ArrayList<ElementSet>();
            // A LinkedHashMap keeps the children grouped by path in first-seen order, so repeated
            // siblings such as two line elements form one set.
            Map<String, List<Element>> elements = new LinkedHashMap<String, List<Element>>();
            for (Element e : elems) {
                for (Element c : e.elements()) {
                    // Paths are taken relative to the grandparent so that they resolve against
                    // parent in selectNodes.
                    String xpath = c.getPath(parent.getParent());
                    List<Element> l = elements.get(xpath);
                    if (l == null) {
                        l = new ArrayList<Element>();
                        elements.put(xpath, l);
                    }
                    l.add(c);
                }
            }
            for (List<Element> e : elements.values()) {
                result.add(new ElementSet(parent, e));
            }
            return result;
        }
        /**
         * Gets text content of this elements.
         * @return text content of this elements
         */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Element e : elems) {
                // A null element makes the whole text null, so it compares equal only to another
                // null text.
                if (e == null) return null;
                sb.append(e.getText());
                // A newline follows each element, so sets of different lengths give different
                // texts. Example: "1" and "1","1" give "1\n" and "1\n1\n".
                sb.append("\n");
            }
            return sb.toString();
        }
        /**
         * Gets parent of this elements
         * @return parent of this elements
         */
        private Element getElementParent() {
            return !elems.isEmpty() ? elems.get(0).getParent() : null;
        }
        /**
         * Compares text content of this elements in according with other set of elements.
         * @param o other set of elemets, which are compared to this ones
         * @return 0, if all elements from this and other sets have the same text content and their lists
         * have the same length, otherwise 1.
         */
        public int compareTo(ElementSet o) {
            // The result is only 0 or 1, which works as an equality test but not as an ordering.
            return Utils.nullEquals(getText(), o.getText()) ? 0 : 1;
        }
    }

    /**
     * Filters src element nodes with text nodes of dest element nodes and removes src elements with the same content as dest.
     * @param before elements on which data are filtered
     * @param after elements which are filtered and will be returned after all.
     * @return true, if first and second arguments have the same text-only content.
     */
    public static boolean filter(Element before, Element after) {
        return filter(new ElementSet(before), new ElementSet(after));
    }

    private static boolean filter(ElementSet before, ElementSet after) {
        if (after.isTextOnly()) {
            // Matching text in both sets causes the after side to be removed, leaving only
            // differences.
            if (after.compareTo(before) == 0) {
                after.detach();
                return true;
            } else {
                return false;
            }
        } else {
            Boolean filter = null;
            for (ElementSet child : after.elements()) {
                boolean res = filter(before.selectNodes(child, false), child);
                // This records false as soon as any child differs, so the parent is detached only
                // when every child matched.
                if (filter == null || !res) filter = res;
            }

            // A non-text-only set with no child elements leaves filter null, which counts as a
            // difference, so after is kept.
            if (Boolean.TRUE.equals(filter)) {
                after.detach();
            }
            return Boolean.TRUE.equals(filter);
        }
    }

    public static void merge(Element src, Element dest) {
        merge(new ElementSet(src), new ElementSet(dest));
    }

    public static void merge(Element before, Element after, Element dest) {
        // Filtering works on a copy, so after itself is never altered.
        Element diff = after.createCopy();
        boolean same = XmlUtils.filter(before, diff);
        // Only what survived filtering (the changed parts) is merged into dest. When all matched,
        // nothing is, since the root of diff cannot be removed and may still hold whitespace.
        if (!same && diff.hasContent()) {
            XmlUtils.merge(diff, dest);
        }
    }

    private static void merge(ElementSet src, ElementSet dest) {
        if (src.isTextOnly()) {
            // Text-only sources overwrite dest only where the texts differ; otherwise dest is
            // recursed by child path.
            if (dest.compareTo(src) != 0) dest.replace(src);
        } else {
            for (ElementSet r : src.elements()) {
                merge(r, dest.selectNodes(r, true));
            }
        }
    }

    public static void main(String[] args) {
        try {
            Element t1, t2;

            t1 = DocumentHelper.parseText("<cg><line>1</line><line>1</line><x><y>22</y></x></cg>").getRootElement();
            t2 = DocumentHelper.parseText("<cg><line>1</line><line>2</line><x><y>22</y><z>1</z></x></cg>").getRootElement();
            filter(t1, t2);
            System.out.println("BEFORE: " + t1.asXML());
            System.out.println("AFTER: " + t2.asXML());

            t1 = DocumentHelper.parseText("<studio><clip><objectid></objectid><in>1</in><out>2</out></clip></studio>").getRootElement();
            t2 = DocumentHelper.parseText("<studio><label>GGG</label><elid>16</elid><objectid>308370445</objectid><content/></studio>").getRootElement();
            merge(t1, t2);
            System.out.println("SOURCE: " + t1.asXML());
            System.out.println("TARGET: " + t2.asXML());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
