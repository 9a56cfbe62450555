/*
 * Parses a classified-ads XML file and merges its ads into a map keyed by category name. Each c
 * element names its category in an n child and holds a elements. Each a element gives an ad number
 * (i), a description (d) and any number of image URLs (p). Unlike the other parsers here this is
 * an instance method, though it keeps no state. Errors are logged, and whatever was merged before
 * them stays in the map.
 */
package net.elnolor.replica.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassifiedAdsParser {

    public void ParseFile(String path,
                          HashMap<String, ArrayList<ClassifiedAd>> adsMap) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(new File(path));
            Element eRoot = doc.getDocumentElement(), eC, eA, eN, eI, eD, eP;
            for (eC = XmlHelpers.FirstChildElement(eRoot, "c");
                    eC != null;
                    eC = XmlHelpers.NextSiblingElement(eC, "c")) {
                eN = XmlHelpers.FirstChildElement(eC, "n");
                // A c element without an n child is skipped along with all its ads.
                if (eN != null) {
                    String categoryName = XmlHelpers.ElementText(eN);
                    ArrayList<ClassifiedAd> ads = adsMap.get(categoryName);
                    // Reusing an existing list lets several c elements, or several files parsed
                    // into the same map, share one category. A category with no a elements still
                    // gets an empty list.
                    if (ads == null) {
                        ads = new ArrayList<>();
                        adsMap.put(categoryName, ads);
                    }
                    for (eA = XmlHelpers.FirstChildElement(eC, "a");
                            eA != null;
                            eA = XmlHelpers.NextSiblingElement(eA, "a")) {
                        ClassifiedAd ad = new ClassifiedAd();
                        eI = XmlHelpers.FirstChildElement(eA, "i");
                        if (eI != null) {
                            ad.adnumber = XmlHelpers.ElementText(eI);
                        }
                        eD = XmlHelpers.FirstChildElement(eA, "d");
                        if (eD != null) {
                            ad.description = XmlHelpers.ElementText(eD);
                        }
                        // Image URLs keep their file order.
                        for (eP = XmlHelpers.FirstChildElement(eA, "p");
                                eP != null;
                                eP = XmlHelpers.NextSiblingElement(eP, "p")) {
                            ad.imageUrls.add(XmlHelpers.ElementText(eP));
                        }
                        ads.add(ad);
                    }
                }
            }
        } catch (Exception e) {
            Logger log = LoggerFactory.getLogger(S.log.parser);
            log.error("File " + path, e);
        }
    }
}
