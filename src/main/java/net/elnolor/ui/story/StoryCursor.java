/*
 * Builds an ordered, navigable list of stories, each paired with the page it sits on, either from
 * a stored issue's pages or from a search result, and moves a current index over that list. For
 * issues, a second list records where each page's first story starts, so page-level calls can jump
 * to a page or gather its stories. getInstanceForStory may then splice interstitial ad entries
 * between stories. After that splice the page-level data is cleared, and the one-time anchor is
 * tied to the chosen story's new index.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.InterstitialModel;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SInterstitialAds;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SMetadata;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;

public class StoryCursor {
    public interface StoryChecker {
        boolean check(SPage page, Entity story);
    }

    public static final String STORY = "story";

    private static boolean debug = false;

    /**
     * Ordered cursor contents: each entry pairs a story, or an inserted ad entry, with its page,
     * and entries for the same page stay next to each other.
     */
    private List<Pair<SPage, StoryCursorItem>> pairPageEntity = new ArrayList<Pair<SPage, StoryCursorItem>>();
    /**
     * One entry per page that has at least one accepted story, holding the index in pairPageEntity
     * of that page's first story; it stays empty for search results and is cleared once ads are
     * added.
     */
    private List<Pair<SPage, Integer>> pairPageIndexOfPairPageStories = new ArrayList<Pair<SPage, Integer>>();
    private int currentEntityIndex = 0;
    /**
     * Counts stories only, so after ads are inserted it can be smaller than getNumberOfEntities.
     */
    private int totalNumberOfStories = 0;
    /**
     * Anchor handed out once by getAnchor, when the selected position equals anchorIndex.
     */
    private String anchor;
    private int anchorIndex = 0;

    /**
     * Each search hit becomes one entry, in result order, with a fresh SPage built from its page
     * key; no page index is kept, so getTotalNumberOfPages returns 0 for this cursor.
     */
    protected StoryCursor(Context context, StorySearchResult searchResult) {
        //stories from searchResult as pairs page, story
        PublicationManager publicationManager = PublicationManager.getInstance(context.getApplicationContext());
        // Issue lookups are cached by issue key, so getIssue runs once per distinct issue; ten
        // hits from two issues cost two lookups.
        Map<IssueKey, SMetadata> metadataMap = new HashMap<IssueKey, SMetadata>();
        //metadata map for every issue of the search result items
        for (StorySearchResult.Item item : searchResult.items) {
            if (!metadataMap.containsKey(item.pageKey.getIssueKey())) {
                SIssue sIssue = publicationManager.getIssue(item.pageKey.getIssueKey());
                metadataMap.put(item.pageKey.getIssueKey(), sIssue.metadata);
            }
        }
        int typeIndex = 0;
        //filling pairPageEntity (pagekey, story item) from search result items
        for (StorySearchResult.Item item : searchResult.items) {
            StoryCursorItem storyCursorItem = new StoryCursorItem(item.id, STORY, null);
            storyCursorItem.pageKey = item.pageKey;
            storyCursorItem.styleSheetKey = new StyleSheetKey(item.pageKey);
            storyCursorItem.path = item.hotSpotFileName;
            storyCursorItem.typeIndex = typeIndex++;
            storyCursorItem.story = metadataMap.get(item.pageKey.getIssueKey()).getStory(item.id);
            SPage page = new SPage(item.pageKey);
            pairPageEntity.add(new Pair<SPage, StoryCursorItem>(page, storyCursorItem));
        }
        // The search result's own selection becomes the starting position.
        currentEntityIndex = searchResult.GetSel();
        totalNumberOfStories = pairPageEntity.size();
    }

    /**
     * Walks every page's containers in order and keeps story hotspots that pass all checkers; the
     * entry whose id equals id becomes current, otherwise the cursor starts at 0.
     */
    protected StoryCursor(SIssue issue, String id, PageKey pageKey, StoryChecker... checkers) {
        Set<String> paths = new HashSet<String>();
        int typeIndex = 0;
        for (int j = 0; j < issue.pages.size(); j++) {
            SPage page = issue.pages.get(j);
            boolean isFirstStoryOnPage = true;
            if (debug) Log.d("StoryCursor", "pages");
            for (Container hotSpot : page.containers) {
                if (debug) Log.d("StoryCursor", "containers");
                if (isItStory(hotSpot)) {
                    if (debug) Log.d("StoryCursor", "it is story");
                    String path = hotSpot.url;
                    // A url seen before is skipped even on a later page; it is recorded before the
                    // checkers run, so a rejected story's url also blocks later duplicates.
                    if (!paths.contains(path)) {
                        paths.add(path);
                    } else {
                        continue;
                    }
                    StoryCursorItem storyCursorItem = new StoryCursorItem(hotSpot.id, STORY, hotSpot.subType);
                    storyCursorItem.path = path;
                    storyCursorItem.story = issue.metadata.getStory(hotSpot.id);

                    if (!check(page, storyCursorItem, checkers)) continue;

                    // typeIndex advances only for accepted stories, giving them consecutive
                    // numbers 0, 1, 2 and so on.
                    storyCursorItem.typeIndex = typeIndex++;
                    storyCursorItem.pageKey = page.getPageKey();
                    storyCursorItem.styleSheetKey = new StyleSheetKey(storyCursorItem.pageKey);
                    pairPageEntity.add(new Pair<SPage, StoryCursorItem>(page, storyCursorItem));

                    // Only the first accepted story on a page is recorded, so pages with no
                    // accepted story get no page entry.
                    if (isFirstStoryOnPage) {
                        pairPageIndexOfPairPageStories.add(new Pair<SPage, Integer>(page, pairPageEntity.size() - 1));
                        isFirstStoryOnPage = false;
                    }

                    if (hotSpot.id.equals(id)) {
                        currentEntityIndex = pairPageEntity.size() - 1;
                        // A caller-supplied page key replaces the page's own key only on the
                        // chosen story.
                        if (pageKey != null) {
                            storyCursorItem.pageKey = pageKey;
                        }
                    }
                    totalNumberOfStories++;
                }
            }
        }
    }

    public int getCurrentEntityIndex() {
        return currentEntityIndex;
    }

    /**
     * Rebuilds the list with ad entries inserted after the story positions the InterstitialModel
     * selects; each ad takes the page of the story before it.
     */
    private void addInterstitialAds(SIssue sIssue, String id) {
        InterstitialModel interstitialModel = new InterstitialModel(sIssue.ads, pairPageEntity.size(), InterstitialModel.Type.Story).build();
        List<Pair<SPage, StoryCursorItem>> newPairPageEntity = new ArrayList<Pair<SPage, StoryCursorItem>>();
        totalNumberOfStories = 0;
        currentEntityIndex = 0;
        for (int i = 0; i < pairPageEntity.size(); i++) {
            SPage sPage = pairPageEntity.get(i).first;
            StoryCursorItem entity = pairPageEntity.get(i).second;

            newPairPageEntity.add(pairPageEntity.get(i));

            // The chosen story is found again here because inserted ads move its index.
            if (entity.id.equals(id)) {
                currentEntityIndex = newPairPageEntity.size() - 1;
            }
            // The model is asked by 1-based story count: with an ad at 3, one ad entry follows the
            // third story, shifting every later story by one.
            if (interstitialModel.hasInterstitialAd(i + 1)) {
                List<SInterstitialAds.Ad> ads = interstitialModel.get(i + 1);
                for (SInterstitialAds.Ad ad : ads) {
                    StoryCursorItem entityNew = new StoryCursorItem(null, "interstitialAds", null);
                    entityNew.path = ad.path;
                    newPairPageEntity.add(new Pair<SPage, StoryCursorItem>(sPage, entityNew));
                }
            }
            totalNumberOfStories++;
        }
        pairPageEntity = newPairPageEntity;
        // Stored page start indices would point at the wrong entries after insertion, so
        // page-level calls are disabled by emptying the list.
        pairPageIndexOfPairPageStories.clear();
        if (debug) {
            print(pairPageEntity);
        }

    }

    /**
     * Returns true only if every checker accepts, and true when there are no checkers; once one
     * rejects, && stops calling the rest.
     */
    protected static boolean check(SPage page, StoryCursorItem story, StoryChecker... checkers) {
        if (checkers == null || checkers.length == 0) return true;
        boolean result = true;
        for (StoryChecker checker : checkers) {
            if (result && checker.check(page, story)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * A story container counts only when its subtype is empty; any other subtype is skipped.
     */
    public static boolean isItStory(Container hotSpot) {
        return (hotSpot.type == Container.TYPE.story && hotSpot.subType.length() == 0);
    }

    public int getTotalNumberOfStories() {
        return totalNumberOfStories;
    }

    public int getTotalNumberOfPages() {
        return pairPageIndexOfPairPageStories.size();
    }

    public boolean hasNextEntity() {
        return currentEntityIndex + 1 <= pairPageEntity.size() - 1;
    }

    public boolean hasPreviousEntity() {
        return currentEntityIndex - 1 >= 0 && currentEntityIndex - 1 <= pairPageEntity.size() - 1;
    }

    /**
     * Advances and returns the new current item, or returns null at the end and leaves the index
     * unchanged.
     */
    public StoryCursorItem nextEntity() {
        if (!hasNextEntity()) {
            return null;
        } else {
            currentEntityIndex++;
            return pairPageEntity.get(currentEntityIndex).second;
        }
    }

    public StoryCursorItem previousEntity() {
        if (!hasPreviousEntity()) {
            return null;
        } else {
            currentEntityIndex--;
            return pairPageEntity.get(currentEntityIndex).second;
        }
    }

    public StoryCursorItem getCurrentEntity() {
        return currentEntityIndex >= pairPageEntity.size() ? null : pairPageEntity.get(currentEntityIndex).second;
    }

    public int getNumberOfEntities() {
        return pairPageEntity.size();
    }

    public StoryCursorItem getEntity(int position) {
        return position >= pairPageEntity.size() ? null : pairPageEntity.get(position).second;
    }

    /**
     * Returns the first entry whose id equals id, skipping ad entries, which have null ids;
     * returns -1 if there is none.
     */
    public int getStoryPositionById(String id) {
        for (int i = 0; i < pairPageEntity.size(); i++) {
            StoryCursorItem story = pairPageEntity.get(i).second;
            if (story != null && story.id != null && story.id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasItem(int i) {
        return pairPageEntity.size() >= i - 1 && pairPageEntity.size() != 0;
    }

    public SPage getCurrentPage() {
        return currentEntityIndex >= pairPageEntity.size() ? null : pairPageEntity.get(currentEntityIndex).first;
    }

    public SPage getPage(int i) {
        return pairPageIndexOfPairPageStories.get(i).first;
    }

    /**
     * i is a page number, not an entity index; the cursor moves to that page's first story.
     */
    public void setCurrentPage(int i) {
        Pair<SPage, Integer> pair = pairPageIndexOfPairPageStories.get(i);
        currentEntityIndex = pair.second;
    }

    /**
     * Collects stories from the page's first index onward and stops at the first entry on another
     * page, relying on each page's entries being contiguous.
     */
    public Collection<StoryCursorItem> getStoriesOfPage(int pageIndex) {
        Pair<SPage, Integer> pairPageIndexOfPairPageStory = pairPageIndexOfPairPageStories.get(pageIndex);
        List<StoryCursorItem> stories = new ArrayList<StoryCursorItem>();
        for (int i = pairPageIndexOfPairPageStory.second; i < pairPageEntity.size(); i++) {
            Pair<SPage, StoryCursorItem> pairPageIndexOfStory = pairPageEntity.get(i);
            if (pairPageIndexOfPairPageStory.first.id.equals(pairPageIndexOfStory.first.id)) {
                stories.add(pairPageIndexOfStory.second);
            } else {
                break;
            }
        }
        return stories;
    }

    /**
     * Hands the anchor out once: with anchorIndex 4, the first call with 4 returns the anchor and
     * clears it, and later calls return null.
     */
    public String getAnchor(int storySelected) {
        if (storySelected == anchorIndex) {
            String anchorTmp = anchor;
            anchor = null;
            return anchorTmp;
        }
        return null;
    }

    private static void print(List<Pair<SPage, StoryCursorItem>> pageEntities) {
        for (Pair<SPage, StoryCursorItem> pairPageIndexOfStory : pageEntities) {
            if (pairPageIndexOfStory.first != null) {
                Log.d("StoryCursor", "first " + pairPageIndexOfStory.first.toString());
            }
            if (pairPageIndexOfStory.second != null) {
                Log.d("StoryCursor", "second " + pairPageIndexOfStory.second.toString());
            }
        }
    }

    /**
     * Builds an issue cursor with no ads and no anchor.
     */
    public static StoryCursor getInstanceForArticle(Context context, IssueKey issueKey, String storyId, StoryChecker... checkers) {
        PublicationManager pubManager = PublicationManager.getInstance(context.getApplicationContext());
        SIssue issue = pubManager.getIssue(issueKey);
        StoryCursor storeries = new StoryCursor(issue, storyId, null, checkers);
        return storeries;
    }

    public static StoryCursor getInstanceForStory(Context context, IssueKey issueKey, String storyId, String anchor, PageKey pageKey, StoryChecker... checkers) {
        if (debug) Log.d("StoryCursor", "getInstanceForStory story");
        PublicationManager pubManager = PublicationManager.getInstance(context.getApplicationContext());
        SIssue issue = pubManager.getIssue(issueKey);
        StoryCursor stories = new StoryCursor(issue, storyId, pageKey, checkers);
        stories.anchor = anchor;

        // Ads are inserted only when the issue has story intervals.
        if (issue.ads != null && issue.ads.storyIntervals.size() > 0) {
            stories.addInterstitialAds(issue, storyId);
        }
        // anchorIndex is taken after ad insertion, so it matches the story's final position.
        stories.anchorIndex = stories.currentEntityIndex;

        return stories;
    }

    /**
     * A search-based cursor gets no checkers, ads or anchor.
     */
    public static StoryCursor getInstanceForStory(Context context, StorySearchResult searchResult) {
        if (debug) Log.d("StoryCursor", "getInstanceForStory search");
        StoryCursor stories = new StoryCursor(context, searchResult);
        return stories;
    }
}
