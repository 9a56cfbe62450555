/*
 * Reads a breaking-news XML file whose root holds a sequence of html elements. Each one becomes an
 * SBreakingNews with a title, meta fields, an image gallery and an empty-body flag, and its raw
 * markup is written to its own numbered file. The file is read twice: once through DOM for the
 * fields, and once as text so a regex can cut out each html block verbatim. Entries are appended
 * to the caller's list. Any exception ends the loop and is logged, and entries added before it
 * stay in the list.
 */
package net.elnolor.replica.parser;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BreakingNewsParser {

    public static void parseFile(String path,
                                 ArrayList<SBreakingNews> breakingNews,
                                 String breakingNewsFolder) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(XmlHelpers.NO_EXTERNAL_ENTITIES);
            Document doc = db.parse(new File(path));
            Element eRoot = doc.getDocumentElement();

            String xml = FileHelpers.readUtf8(path);
            // The match is non-greedy with DOTALL, so each match spans one html block across
            // newlines and ends at its first closing tag.
            Pattern htmlRegex = Pattern.compile("(?s)<html.*?</html>");
            Matcher htmlMatcher = htmlRegex.matcher(xml);

            int n = 0;
            for (Element eHtml = XmlHelpers.FirstChildElement(eRoot, "html");
                    eHtml != null;
                    eHtml = XmlHelpers.NextSiblingElement(eHtml, "html")) {

                SBreakingNews brNews = new SBreakingNews();
                Element eHead = XmlHelpers.FirstChildElement(eHtml, "head");
                Element eBody = XmlHelpers.FirstChildElement(eHtml, "body");

                if (eHead != null) {
                    Element eTitle = XmlHelpers.FirstChildElement(eHead, "title");
                    if (eTitle != null) {
                        brNews.title = XmlHelpers.ElementText(eTitle);
                    }

                    for (Element eMeta = XmlHelpers.FirstChildElement(eHead, "meta");
                            eMeta != null;
                            eMeta = XmlHelpers.NextSiblingElement(eMeta, "meta")) {

                        String name = eMeta.getAttribute("name");
                        String content = eMeta.getAttribute("content");
                        // Meta names other than these three are ignored, and a repeated name keeps
                        // the last content.
                        if (name.equals("pubDate")) {
                            brNews.date = content;
                        } else if (name.equals("storyURL")) {
                            brNews.friendUrl = content;
                        } else if (name.equals("commentsURL")) {
                            brNews.commentsUrl = content;
                        }
                    }
                }

                if (eBody != null) {
                    // Collects every img under the body at any depth, in document order, as (src,
                    // alt) pairs.
                    NodeList eeImg = eBody.getElementsByTagName("img");
                    if (eeImg != null) {
                        for (int i = 0; i < eeImg.getLength(); i++) {
                            Element eImg = (Element) eeImg.item(i);
                            brNews.gallery.add(new Pair<>(
                                    eImg.getAttribute("src"),
                                    eImg.getAttribute("alt")));
                        }
                    }
                }

                brNews.isBodyEmpty = eBody == null || !eBody.hasChildNodes();

                // Advances the text matcher once per DOM element, which pairs the nth html element
                // with the nth regex match of the raw text.
                htmlMatcher.find();
                // The counter gives zero-padded names; for example, n = 3 with the folder "news"
                // gives "news/000003.html". The html field stores this path, not the markup.
                brNews.html = String.format("%s/%06d.html", breakingNewsFolder, n);
                FileHelpers.writeUtf8(brNews.html, htmlMatcher.group(0));

                n += 1;

                breakingNews.add(brNews);
            }
        } catch (Exception e) {
            Logger log = LoggerFactory.getLogger(S.log.parser);
            log.error("File " + path, e);
        }
    }
}
