/*
 * Holds a parsed issue: its key, URLs, flags, ordered pages, HTML inserts, ads, metadata and
 * puzzle. The lookups walk the pages list in order and return the first match or null.
 * getIssueSections uses logical section names when at least one page has one and section
 * descriptions otherwise. It yields the distinct names in page order with the index of each one's
 * first page, and SAudio.transform builds its ordering from that list.
 */
package net.elnolor.replica.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SIssue {

  public String id, description;
  public String contentUrl = "";
  public String chunkUrl = "";

  public String previewUrl = "";

  public boolean isDefault = false;
  public boolean htmlStory;

  public boolean spreadMode = false;
  public boolean hastOneStoryAtLeast = false;

  public Date modified;
  public ArrayList<SPage> pages = new ArrayList<SPage>();
  public ArrayList<SHtmlInsert> htmlInserts = new ArrayList<SHtmlInsert>();
  public SInterstitialAds ads;

  public SMetadata metadata;

  public SPuzzle puzzle;

  private final IssueKey issueKey;

  public SIssue(IssueKey key) {
    issueKey = key;
  }

  public IssueKey getIssueKey() {
    return issueKey;
  }

  public String getPageIdBySectionAndNumber(String section, String numberStr) {
    int number;
    try {
      // A non-numeric number string returns null; a negative number, or a null section, makes the
      // PageKey constructor throw instead.
      number = Integer.parseInt(numberStr);
    } catch (NumberFormatException e) {
      return null;
    }

    PageKey key = new PageKey(issueKey, section, number);

    for (SPage page : pages) {
      // Matching relies on PageKey equality, so only section name and page number are compared.
      if (key.equals(page.getPageKey())) {
        return page.id;
      }
    }

    return null;
  }

  public String getStoryPathById(String idStory) {
    for (SPage page : pages) {
      for (Container container : page.containers) {
        if ((container.type == Container.TYPE.story) && (container.id != null) && (container.id.equals(idStory))) {
          return container.url;
        }
      }
    }

    return null;
  }

  public boolean useChunks(){
    // Chunked delivery is chosen whenever chunkUrl is non-empty, and getUrl then returns chunkUrl
    // rather than contentUrl.
    return chunkUrl.length() > 0;
  }

  public String getUrl(){
    return useChunks() ? chunkUrl : contentUrl;
  }

  private boolean hasLogicalSections() {
    // we suppose that if issue has logical sections for at least one spage
    // then we use logical section and fallback to topics otherwise
    boolean hasLogicalSections = false;
    for (SPage sPage : pages) {
      hasLogicalSections = !TextUtils.isEmpty(sPage.logicalSectionName);
      if (hasLogicalSections) {
        break;
      }
    }
    return hasLogicalSections;
  }

  public Pair<ArrayList<String>, ArrayList<Integer>> getIssueSections() {
    ArrayList<String> sections = new ArrayList<>();
    ArrayList<Integer> pageNumber = new ArrayList<>();
    boolean hasLogicalSections = hasLogicalSections();
    // Example: pages with sections A, A, B, empty, B yield (["A", "B"], [0, 2]); the integers are
    // list indexes, not page numbers, and empty names are skipped.
    for (int i = 0; i < pages.size(); ++i) {
      SPage spage = pages.get(i);
      String sectionName = spage.getSectionName(hasLogicalSections);
      if (TextUtils.isEmpty(sectionName) == false && sections.contains(sectionName) == false) {
        sections.add(sectionName);
        pageNumber.add(i);
      }
    }
    return Pair.create(sections, pageNumber);
  }

  public List<SAudio> getAllAudios() {
    if (metadata == null) {
      return Collections.emptyList();
    }

    final Collection<SStory> allStories = metadata.getAllStory();
    if (allStories.isEmpty()) {
      return Collections.emptyList();
    }

    List<SAudio> audioList = new ArrayList<>();

    for (SStory story: allStories) {
      audioList.addAll(story.audios);
    }

    // An issue whose stories carry no audio returns the shared empty list rather than the new one.
    return audioList.isEmpty() ? Collections.<SAudio>emptyList() : audioList;
  }
}
