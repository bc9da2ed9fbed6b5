/*
 * Rewrites a system init-data XML document into a canonical order: cleanInitDataXml parses it,
 * reorders the children of several top-level sections and of each source's and form's field list,
 * and pretty-prints the result. The sortChildren overloads narrow a section name or compare field
 * down to one routine that detaches, sorts and re-appends an element's children, so the document
 * is changed in place before it is written. main applies this to SystemInitData.xml and writes the
 * result under the same name with a "-fixed" suffix.
 */
package octopus.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import octopus.utils.Utils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class InitDataCleaner {

	public static void main(final String[] args) {
		try {
			String xml = Utils.readFile("SystemInitData.xml", null);
			xml = cleanInitDataXml(xml);
			Utils.writeFile("SystemInitData.xml-fixed", xml, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static String cleanInitDataXml(final String xml) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// External entity and DTD loading are turned off before parsing, and the string is handed
		// to the reader as UTF-8 bytes.
		Document doc = reader.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		//sort menu items by name
		sortChildren(doc, "MainMenuItemTypes", "name");

		//sort forms, sources and types alphabetically
		sortChildren(doc, "ASForms", "name");
		sortChildren(doc, "ASSources", "name");
		sortChildren(doc, "ASSourceTypes", "asClassName");

		//sort fields by entity name, then by name
		sortChildren(doc, "ASFields", new Comparator<Element>() {
			@Override
			public int compare(final Element o1, final Element o2) {
				// getNodeText gives null for a missing child, so entityName goes through deNull
				// with an empty string before comparing; name breaks ties.
				int cmp = Utils.deNull(getNodeText(o1.selectSingleNode("entityName")), "")
					.compareTo(Utils.deNull(getNodeText(o2.selectSingleNode("entityName")), ""));
				if(cmp != 0)
					return cmp;
				return getNodeText(o1.selectSingleNode("name")).compareTo(getNodeText(o2.selectSingleNode("name")));
			}
		});

		//sort source fields by name
		for(Element source : Utils.nodesToElementIterator(doc.getRootElement().selectNodes("ASSources/*"))) {
			// Each child of ASSources has its own ASSourceFields list, which is sorted separately.
			sortChildren((Element )source.selectSingleNode("ASSourceFields"), "name");
		}
		
		//sort form fields by name or label
		for(Element source : Utils.nodesToElementIterator(doc.getRootElement().selectNodes("ASForms/*"))) {
			sortChildren((Element )source.selectSingleNode("ASFormFields"), new Comparator<Element>() {
				@Override
				public int compare(final Element o1, final Element o2) {
					// Each side's key is name, passed to deNull together with label.
					String txt1 = Utils.deNull(getNodeText(o1.selectSingleNode("name")), getNodeText(o1.selectSingleNode("label")));
					String txt2 = Utils.deNull(getNodeText(o2.selectSingleNode("name")), getNodeText(o2.selectSingleNode("label")));
					return txt1.compareTo(txt2);
				}});
		}

		// Pretty printing re-indents with tabs and drops the XML declaration, so the output starts
		// at the root element; empty elements stay self-closing.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setOmitEncoding(true);
		format.setSuppressDeclaration(true);
		format.setExpandEmptyElements(false);
		format.setIndent("\t");

		StringWriter sw = new StringWriter();
		XMLWriter writer = new XMLWriter(sw, format);
		writer.write(doc);
		writer.close();
		return sw.toString();
	}

	private static String getNodeText(final Node node) {
		return node != null ? node.getText() : null;
	}
	
	private static void sortChildren(final Document doc, final String elementName, final String compareField) {
		sortChildren((Element )doc.getRootElement().selectSingleNode(elementName), compareField);
	}

	/**
	 * Builds a comparator on the text of the child element named compareField using
	 * String.compareTo, so ordering is case-sensitive, e.g. "Zeta" sorts before "alpha".
	 */
	private static void sortChildren(final Element element, final String compareField) {
		sortChildren(element, new Comparator<Element>() {
			@Override
			public int compare(final Element e1, final Element e2) {
				String s1 = getNodeText(e1.selectSingleNode(compareField));
				String s2 = getNodeText(e2.selectSingleNode(compareField));
				return s1.compareTo(s2);
			}});
	}

	private static void sortChildren(final Document doc, final String elementName, final Comparator<Element> comparator) {
		sortChildren((Element )doc.getRootElement().selectSingleNode(elementName), comparator);
	}

	private static void sortChildren(final Element element, final Comparator<Element> comparator) {
		// The list is copied because detaching the children changes element.elements() itself.
		List<Element> children = new ArrayList<Element>(element.elements());
		for(Element child : children) {
			// Text directly under each child, such as old indentation, is dropped so the pretty
			// printer lays it out afresh.
			child.detach();
			//remove text nodes directly under the child
			for(int i=0; i<child.nodeCount(); i++) {
				Node node = child.node(i);
				if(node.getNodeType() == Node.TEXT_NODE) {
					node.detach();
				}
			}
		}
		// Collections.sort is stable, so children with equal keys keep their original relative
		// order.
		Collections.sort(children, comparator);
		element.elements().addAll(children);
	}
}
