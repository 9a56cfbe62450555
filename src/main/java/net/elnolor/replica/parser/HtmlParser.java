/*
 * Pulls a title and a short text preview from an HTML string into a Container. The title comes
 * from the first title element, and the preview joins the text of the p elements with newlines,
 * cut to 256 characters.
 */
package net.elnolor.replica.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.model.Container;

public class HtmlParser {

    private static final int MAX_FIRST_PARAGRAPH_SIZE = 256;

    public static void parse(String html, Container hotSpot) {

        Pattern title_regex = Pattern.compile("(?s)<title>(.*?)</title>");
        Pattern para_regex = Pattern.compile("(?s)<p>(.*?)</p>");

        Matcher title_matcher = title_regex.matcher(html);
        if (title_matcher.find()) {
            hotSpot.title = HTMLEntities.unhtmlentities(title_matcher.group(1));
        }

        Matcher para_matcher = para_regex.matcher(html);
        StringBuilder firstParagraph = new StringBuilder(MAX_FIRST_PARAGRAPH_SIZE);
        while (para_matcher.find()) {
            // Inner tags are removed before entities are decoded, so decoded text such as a
            // literal less-than sign is kept.
            String para = HTMLEntities.unhtmlentities(para_matcher.group(1).replaceAll("(?s)<.*?>", ""));
            if (firstParagraph.length() != 0) {
                firstParagraph.append('\n');
            }
            firstParagraph.append(para);
            // Stops as soon as the text is over the limit; for example, paragraphs of 200 and 100
            // characters give 301, which is then cut to 256 below.
            if (firstParagraph.length() > MAX_FIRST_PARAGRAPH_SIZE) {
                break;
            }
        }

        if (firstParagraph.length() > MAX_FIRST_PARAGRAPH_SIZE) {
            hotSpot.firstParagraph = firstParagraph.substring(0, MAX_FIRST_PARAGRAPH_SIZE);
        } else {
            hotSpot.firstParagraph = firstParagraph.toString();
        }
    }
}
