/*
 * Builds a story from a story element: its id, date, first paragraph, breakout flag, URL, title,
 * image galleries and audio clips. Galleries live in a map keyed by gallery id. The story's own id
 * keys the default gallery, which collects the story's direct image children plus gallery elements
 * with no id or the story's id. Audio clips are created only when the story id maps to a page, and
 * they take section names, page number and chunk from that page.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SStory {
    private static Logger logger = LoggerFactory.getLogger(S.log.parser);

    public static final String TAG_NAME = "story";

    public static final String ATTR_ID = "id";
    public static final String ATTR_DATE = "date";
    public static final String ATTR_GALLERY = "gallery";
    public static final String ATTR_FIRST_PARAGRAPH = "firstParagpaph";
    public static final String ATTR_HAS_BREAK_OUT = "hasBreakout";
    public static final String ATTR_STORY_URL = "storyUrl";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_ARTICLES_IMAGE_SRC = "articles.image.src";

    public String id;
    public String firstParagraph;
    public Date date;
    public boolean hasBreakout;
    public String storyUrl;
    public String title;
    public List<SAudio> audios;

    public Map<String, ArrayList<SImage>> mapGalleries; // key is gallery id, value is associated list of images

    public SStory(Element item, Map<String, SPage> storyIdToPageMap, boolean hasLogicalSections, int storyOrder) {
        id = item.getAttribute(ATTR_ID);
        // When parsing fails the date is left null and the rest of the story is still built.
        try {
            DateFormat df = new SimpleDateFormat("");
            date = df.parse(item.getAttribute(ATTR_DATE));
        } catch (ParseException e) {
            date = null;
        }
        firstParagraph = item.getAttribute(ATTR_FIRST_PARAGRAPH);
        // Only the exact value "1" sets the breakout flag; anything else, including a missing
        // attribute, leaves it false.
        hasBreakout = "1".equals(item.getAttribute(ATTR_HAS_BREAK_OUT));
        storyUrl = item.getAttribute(ATTR_STORY_URL);
        title = item.getAttribute(ATTR_TITLE);

        mapGalleries = new HashMap<String, ArrayList<SImage>>(1);
        // The default gallery is seeded first, so the loop below can append to it through
        // mapGalleries.get(id) without a null check.
        mapGalleries.put(id, parseImageList(item));

        // A story missing from storyIdToPageMap gets an immutable empty audio list and a warning
        // in the log.
        SPage spage = storyIdToPageMap.get(id);
        if (spage != null) {
            audios = parseAudioList(id, spage, hasLogicalSections, title, storyOrder, item);
        } else {
            audios = Collections.emptyList();
            logger.warn("story id={} is not bound to a page", id);
        }

        Element galleryElement = XmlHelpers.FirstChildElement(item, ATTR_GALLERY);
        while (galleryElement != null) {
            String galleryId = galleryElement.getAttribute(ATTR_ID);
            if (TextUtils.isEmpty(galleryId) || galleryId.equals(id)) {
                // just add images for default gallery
                mapGalleries.get(id).addAll(parseImageList(galleryElement));
            } else {
                // A later gallery element with the same non-default id replaces the earlier one's
                // images.
                mapGalleries.put(galleryId, parseImageList(galleryElement));
            }
            galleryElement = XmlHelpers.NextSiblingElement(galleryElement, ATTR_GALLERY);
        }
    }

    private static ArrayList<SImage> parseImageList(Element item) {
        // The list is created lazily, and an empty list is returned when there are no images, so
        // callers always receive a non-null ArrayList.
        ArrayList<SImage> listImages = null;
        Element imageElement = XmlHelpers.FirstChildElement(item, SImage.TAG_NAME);
        while (imageElement != null) {
            // A null issue folder makes SImage read its src and alt attributes directly.
            SImage simage = new SImage(imageElement, null);
            if (listImages == null) {
                listImages = new ArrayList<SImage>();
            }
            listImages.add(simage);

            imageElement = XmlHelpers.NextSiblingElement(imageElement, SImage.TAG_NAME);
        }
        if (listImages == null) {
            listImages = new ArrayList<SImage>(0);
        }
        return listImages;
    }

    private static ArrayList<SAudio> parseAudioList(String id, SPage spage, boolean hasLogicalSections, String title, int orderInIssue, Element item) {
        ArrayList<SAudio> audios = new ArrayList<>();

        Element audioElement = XmlHelpers.FirstChildElement(item, SAudio.TAG_NAME);
        while (audioElement != null) {
            // Every audio of the story gets the same page data: the key's section name as section,
            // the page's logical or descriptive name as logical section, the key's page number,
            // the story's order in the issue and the page chunk.
            final PageKey pk = spage.getPageKey();
            audios.add(SAudio.create(
                    id,
                    pk.getSectionName(),
                    spage.getSectionName(hasLogicalSections),
                    pk.getPageNumber(),
                    orderInIssue,
                    title,
                    item.getAttribute(ATTR_ARTICLES_IMAGE_SRC),
                    spage.chunk,
                    audioElement)
            );
            audioElement = XmlHelpers.NextSiblingElement(audioElement, SAudio.TAG_NAME);
        }

        return audios;
    }

    public ArrayList<SImage> getDefaultGallery() {
        return mapGalleries.get(id);
    }

    public ArrayList<SImage> getGallery(String galleryId) {
        return mapGalleries.get(galleryId);
    }

    @Override
    public boolean equals(Object o) {
        // Stories are equal when their ids match; parsed ids come from DOM getAttribute, which
        // returns an empty string rather than null for a missing attribute.
        return this == o || o instanceof SStory && id.equals(((SStory) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
