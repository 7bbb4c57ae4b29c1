package vc.bjn.catalyst.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading XML documents.
 */
public final class XmlUtils {

	/**
	 * The prefix bound to the document element's namespace.
	 */
	private static final String DOCUMENT_PREFIX = "t";

	private XmlUtils() {
	}

	/**
	 * Evaluates an XPath expression against a document.
	 *
	 * @param bindDocumentNamespace
	 *            when true, the prefix <code>t</code> names the namespace of the document element
	 * @return the matching nodes, empty when none match
	 */
	public static List<Node> findNodesByXPath(Document document, String xpathExpression, boolean bindDocumentNamespace) {
		// A new XPath per call, since one XPath must not be used by several threads at once.
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (bindDocumentNamespace) {
			// XPath 1.0 names without a prefix match only no-namespace elements, so documents with
			// a default namespace need t:, e.g. //t:item.
			String namespace = document.getDocumentElement().getNamespaceURI();
			// Null when the document was parsed without namespace awareness; the xmlns attribute
			// is read instead.
			if (namespace == null) {
				namespace = document.getDocumentElement().getAttribute("xmlns");
			}
			final String documentNamespace = namespace;
			xpath.setNamespaceContext(new NamespaceContext() {
				@Override
				public String getNamespaceURI(String prefix) {
					return DOCUMENT_PREFIX.equals(prefix) ? documentNamespace : null;
				}

				@Override
				public String getPrefix(String namespaceURI) {
					return documentNamespace.equals(namespaceURI) ? DOCUMENT_PREFIX : null;
				}

				@Override
				public Iterator<String> getPrefixes(String namespaceURI) {
					return Collections.singletonList(getPrefix(namespaceURI)).iterator();
				}
			});
		}
		try {
			NodeList nodeList = (NodeList) xpath.evaluate(xpathExpression, document, XPathConstants.NODESET);
			// Copied into a new list so callers get a java.util.List apart from the live NodeList.
			List<Node> nodes = new ArrayList<>(nodeList.getLength());
			for (int i = 0; i < nodeList.getLength(); i++) {
				nodes.add(nodeList.item(i));
			}
			return nodes;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Invalid XPath expression " + xpathExpression, e);
		}
	}

	/**
	 * Appends a new child element.
	 *
	 * @param namespace
	 *            the child's namespace, or null for none
	 * @param text
	 *            the child's text; null leaves it empty
	 * @return the new child
	 */
	public static Element appendElement(Element parent, String namespace, String name, String text) {
		// Created by the parent's own document, since appending an element from another document
		// throws.
		Element child = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}
}
