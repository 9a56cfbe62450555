package net.elnolor.replica.parser;

import java.io.StringReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DOM walking helpers shared by the parsers. Tags are matched by their qualified name (such as
 * "cw:modified"), since the parsers' DOM is not namespace-aware; a null tag matches any element.
 */
public final class XmlHelpers {

    /**
     * Reads every external entity and DTD as empty, so parsing a downloaded file opens no other
     * file or URL; the parsers set it on their DocumentBuilder.
     */
    public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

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
