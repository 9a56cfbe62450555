/*
 * Parses a category-list XML file, building one ClassifiedAdCategory per category element under
 * the root and appending it to the caller's list. Name, picture and count come from optional child
 * elements, and a missing one leaves that field at its default. Errors are logged, and categories
 * added before the error stay in the list.
 */
package net.elnolor.replica.parser;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.ClassifiedAdCategory;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassifiedAdsCategoriesParser {

    public static void parseFile(String path,
                                 List<ClassifiedAdCategory> categories,
                                 String categoriesFolder) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(new File(path));
            Element eRoot = doc.getDocumentElement(), eCategory;
            for (eCategory = XmlHelpers.FirstChildElement(eRoot, "category");
                    eCategory != null;
                    eCategory = XmlHelpers.NextSiblingElement(eCategory, "category")) {

                Element eName = XmlHelpers.FirstChildElement(eCategory, "name");
                Element ePicture = XmlHelpers.FirstChildElement(eCategory, "picture");
                Element eCount = XmlHelpers.FirstChildElement(eCategory, "count");
                ClassifiedAdCategory category = new ClassifiedAdCategory();
                if (eName != null) {
                    category.name = XmlHelpers.ElementText(eName);
                }
                if (ePicture != null) {
                    // The picture text is treated as relative to categoriesFolder; for example,
                    // "cats" and "car.png" give "cats/car.png".
                    category.imageUrl = categoriesFolder + "/" + XmlHelpers.ElementText(ePicture);
                }
                if (eCount != null) {
                    // Text that is not an integer throws NumberFormatException, which ends the
                    // whole loop rather than just this category.
                    category.count = Integer.parseInt(XmlHelpers.ElementText(eCount));
                }
                categories.add(category);
            }
        } catch (Exception ex) {
            Logger log = LoggerFactory.getLogger(S.log.parser);
            log.error("File " + path, ex);
        }
    }
}
