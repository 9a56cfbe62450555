/*
 * Fills a caller-supplied CustomLink from a manifest XML file, taking its name from the
 * CustomLinkName child of the root and its url from the CustomLinkFile child.
 */
package net.elnolor.replica.parser;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.CustomLink;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomLinkManifestParser {

    public void ParseFile(String path, CustomLink customLink) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(new File(path));
            Element eRoot = doc.getDocumentElement();

            Element eCustomLinkName = XmlHelpers.FirstChildElement(eRoot, "CustomLinkName");
            // Each field is set only when its element exists, so a missing element leaves the
            // existing value in place.
            if (eCustomLinkName != null) {
                customLink.name = XmlHelpers.ElementText(eCustomLinkName);
            }

            Element eCustomLinkFile = XmlHelpers.FirstChildElement(eRoot, "CustomLinkFile");
            if (eCustomLinkFile != null) {
                customLink.url = XmlHelpers.ElementText(eCustomLinkFile);
            }
        } catch (Exception ex) {
            // Failures are logged, not thrown, and fields set before the failure stay set.
            Logger log = LoggerFactory.getLogger(S.log.parser);
            log.error("File " + path, ex);
        }
    }
}
