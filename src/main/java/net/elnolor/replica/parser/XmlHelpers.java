package net.elnolor.replica.parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM walking helpers shared by the parsers. Tags are matched by their qualified name (such as
 * "cw:modified"), since the parsers' DOM is not namespace-aware; a null tag matches any element.
 */
public final class XmlHelpers {

    public static Element FirstChildElement(Element element, String tagName) {
        return nextElement(element.getFirstChild(), tagName);
    }

    public static Element NextSiblingElement(Element element, String tagName) {
        return nextElement(element.getNextSibling(), tagName);
    }

    /**
     * The element's text, untrimmed; an absent element gives "", so optional elements read as
     * empty.
     */
    public static String ElementText(Element element) {
        return (element != null) ? element.getTextContent() : "";
    }

    private static Element nextElement(Node n, String tagName) {
        for (; n != null && (n.getNodeType() != Node.ELEMENT_NODE || tagName != null && !tagName.equals(((Element) n).getTagName())); n = n.getNextSibling());
        return (Element) n;
    }
}
