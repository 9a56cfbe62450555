/*
 * Parses each story child of a metadata element into an SStory, numbering the stories 0, 1, 2 and
 * so on in document order, and indexes them by story id.
 */
package net.elnolor.replica.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.parser.XmlHelpers;

import org.w3c.dom.Element;

public class SMetadata {

    public final static String TAG_NAME = "metadata";

    private Map<String, SStory> map;

    public SMetadata(Element eMetadata, Map<String, SPage> storyIdToPageMap, boolean hasLogicalSections) {
        int orderInIssue = 0;
        for (Element eStory = XmlHelpers.FirstChildElement(eMetadata, SStory.TAG_NAME); eStory != null; eStory = XmlHelpers.NextSiblingElement(eStory, SStory.TAG_NAME)) {
            final SStory story = new SStory(eStory, storyIdToPageMap, hasLogicalSections, orderInIssue);

            if (map == null) {
                map = new HashMap<String, SStory>();
            }

            // A repeated id replaces the earlier story, but the counter still advances, so order
            // numbers can skip.
            map.put(story.id, story);
            ++orderInIssue;
        }

        // With no story children the map becomes an immutable empty map, so getStory returns null
        // and getAllStory is empty.
        if (map == null) {
            map = Collections.emptyMap();
        }
    }

    public SStory getStory(String id) {
        return map.get(id);
    }

    public Collection<SStory> getAllStory() {
        return map.values();
    }
}
