/*
 * Reads prop elements under the root of an XML file and appends a (name, value) pair for each one
 * to the caller's list, in file order. Errors are logged, and pairs added before them remain.
 */
package net.elnolor.replica.parser;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomPropertiesParser {

    public static void parse(String path, ArrayList<Pair<String, String>> nameValuePairs) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(new File(path));
            Element eRoot = doc.getDocumentElement(), eProp;
            for (eProp = XmlHelpers.FirstChildElement(eRoot, "prop");
                    eProp != null;
                    eProp = XmlHelpers.NextSiblingElement(eProp, "prop")) {

                Element eName = XmlHelpers.FirstChildElement(eProp, "name");
                Element eValue = XmlHelpers.FirstChildElement(eProp, "value");
                // Both children are looked up without a null check, so each prop is expected to
                // have a name and a value.
                String name = XmlHelpers.ElementText(eName);
                String value = XmlHelpers.ElementText(eValue);
                // Only the value is trimmed; the name is kept as ElementText returns it. Duplicate
                // names are all kept.
                nameValuePairs.add(new Pair<>(name, value.trim()));
            }
        } catch (Exception ex) {
            Logger log = LoggerFactory.getLogger(S.log.parser);
            log.error("File " + path, ex);
        }
    }
}
