/*
 * Reads an XML file of chunk elements under the root into a map from each chunk's name attribute
 * to its url attribute.
 */
package net.elnolor.replica.parser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChunksXMLParser {

    public static Map<String, String> parse(File chunksFile) {
        Map<String, String> map = new HashMap<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(chunksFile);
            Element eRoot = doc.getDocumentElement(), eChunk;
            for (eChunk = XmlHelpers.FirstChildElement(eRoot, "chunk");
                    eChunk != null;
                    eChunk = XmlHelpers.NextSiblingElement(eChunk, "chunk")) {
                // A repeated name overwrites the earlier url, and a missing attribute maps as the
                // empty string, which is what DOM getAttribute returns.
                map.put(eChunk.getAttribute("name"), eChunk.getAttribute("url"));
            }
        } catch (Exception e) {
            // On failure the map is still returned, holding whatever was read before the error.
            e.printStackTrace();
        }
        return map;
    }
}
