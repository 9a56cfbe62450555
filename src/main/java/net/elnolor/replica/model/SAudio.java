/*
 * Holds one audio clip attached to a story, built either from an audio element or from explicit
 * values, and flattens a batch of clips into ContentValues rows for the audio table of
 * PublicationContract. create only copies its arguments into the public fields, using the story
 * title when the alt text is null or empty. transform adds issue-wide columns from the SIssue key.
 * It then turns each clip's order into an issue-wide order by offsetting it with the position of
 * its logical section among the issue's sections.
 */
package net.elnolor.replica.model;

import android.content.ContentValues;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.replica.content.db.PublicationContract;

import org.w3c.dom.Element;

public class SAudio {

    public final static String TAG_NAME = "audio";

    public String sectionName;
    public String logicalSectionName;
    public String src;
    public String alt;
    public String image;
    public IssueKey issueKey;
    public int order;
    public int pageNumber;
    public URI audioPath;
    public String storyId;
    public String chunk;

    protected SAudio() {}

    @Override
    public String toString() {
        return "SAudio{" +
                "sectionName='" + sectionName + '\'' +
                ", logicalSectionName='" + logicalSectionName + '\'' +
                ", src='" + src + '\'' +
                ", alt='" + alt + '\'' +
                ", image='" + image + '\'' +
                ", issueKey=" + issueKey +
                ", path='" + audioPath + '\'' +
                '}';
    }

    public static SAudio create(String storyId, String currentSection, String logicalSection, int pageNumber, int orderInStory, String title, String controlImage, String chunk, Element eAudio) {
        // Takes the file name from the element's src attribute and the alt text from its alt
        // attribute, then delegates to the value-based overload.
        return create(storyId, currentSection, logicalSection, pageNumber, orderInStory, title, controlImage, eAudio.getAttribute("src"), eAudio.getAttribute("alt"), chunk);
    }

    public static SAudio create(String storyId, String currentSection, String logicalSection, int pageNumber, int orderInStory, String title, String controlImage, String fileName, String articleImage, String chunk) {
        final SAudio audio = new SAudio();
        audio.src = fileName;
        audio.alt = articleImage;
        // An audio with no alt text takes the story title instead, so the title column gets that
        // value.
        if (audio.alt == null || audio.alt.isEmpty()) {
            audio.alt = title;
        }
        audio.sectionName = currentSection;
        audio.logicalSectionName = logicalSection;
        audio.image = controlImage;
        audio.order = orderInStory;
        audio.storyId = storyId;
        audio.pageNumber = pageNumber;
        audio.chunk = chunk;

        return audio;
    }

    public static void transform(Collection<SAudio> audios, Collection<ContentValues> result, SIssue issue) {
        final IssueKey issueKey = issue.getIssueKey();
        // The section list comes from SIssue.getIssueSections, which uses logical names when any
        // page has one; SStory fills logicalSectionName by the same rule, so the keys below match.
        final ArrayList<String> sections = issue.getIssueSections().first;
        final Map<String, Integer> sectionOrderMap;

        // Each section gets a base of 10000 times its one-based position: for sections [A, B, C]
        // the map is A=10000, B=20000, C=30000.
        if (!sections.isEmpty()) {
            sectionOrderMap = new HashMap<>();
            int order = 10000;
            for (String section : sections) {
                sectionOrderMap.put(section, order);
                order += 10000;
            }
        } else {
            sectionOrderMap = Collections.emptyMap();
        }

        for (SAudio audio : audios) {
            final ContentValues cv = new ContentValues();
            cv.put(PublicationContract.Audio.COLUMN_ISSUE_DATE, issueKey.getIssDate().getTime());
            cv.put(PublicationContract.Audio.COLUMN_PUB_NAME, issueKey.getPubName());
            cv.put(PublicationContract.Audio.COLUMN_FILE_NAME, audio.src);
            cv.put(PublicationContract.Audio.COLUMN_SECTION, audio.sectionName);
            cv.put(PublicationContract.Audio.COLUMN_LOGICAL_SECTION, audio.logicalSectionName);
            cv.put(PublicationContract.Audio.COLUMN_TITLE, audio.alt);

            cv.put(PublicationContract.Audio.COLUMN_IMAGE, audio.image);
            cv.put(PublicationContract.Audio.COLUMN_STORY_ID, audio.storyId);
            cv.put(PublicationContract.Audio.COLUMN_PAGE_NUMBER, audio.pageNumber);
            cv.put(PublicationContract.Audio.COLUMN_CHUNK, audio.chunk);

            // Example: an audio with order 3 whose logical section is B above stores 20003; one
            // whose logical section is null or absent from the list stores its raw order 3.
            if (audio.logicalSectionName != null && sectionOrderMap.containsKey(audio.logicalSectionName)) {
                cv.put(PublicationContract.Audio.COLUMN_ORDER, audio.order + sectionOrderMap.get(audio.logicalSectionName));
            } else {
                cv.put(PublicationContract.Audio.COLUMN_ORDER, audio.order);
            }

            result.add(cv);
        }
    }
}
