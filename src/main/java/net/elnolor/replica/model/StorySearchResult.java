/*
 * Keeps a list of story search hits and the selected position, and flattens them into an Android
 * Bundle and back. Each item field is stored under its key prefix followed by the item position,
 * and a count key says how many positions to read. For example, two items produce
 * SearchStoryItemsID0 and SearchStoryItemsID1 with a count of 2.
 */
package net.elnolor.replica.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.utils.DateHelpers;

public class StorySearchResult {
    public List<Item> items;
    /**
     * -1 means nothing is selected; clear leaves this value unchanged.
     */
    public int selectedItem;

    public StorySearchResult() {
        items = new ArrayList<Item>(10);
        selectedItem = -1;
    }

    public StorySearchResult(Bundle sis) {
        // Here the list comes only from the bundle.
        loadFromBundle(sis);
    }

    public void clear() {
        items.clear();
    }

    public void SetSel(int _sel) {
        selectedItem = _sel;
    }

    public int GetSel() {
        return selectedItem;
    }

    public void Add(List<? extends Item> list) {
        // Appends to the current results instead of replacing them.
        items.addAll(list);
    }

    public int GetSize() {
        return items.size();
    }

    public Item GetItem(int index) {
        return items.get(index);
    }

    public static class Item {
        public PageKey           pageKey;
        public String            id;
        public String            hotSpotFileName;
        public String            hotSpotTitle;
        public String            hotSpotFirstParagraph;
    }

    private static final String     SEARCH_STORY_ITEMS_INDEX = "SearchStoryItemsIndex";
    private static final String     SEARCH_STORY_ITEMS_COUNT = "SearchStoryItemsCount";
    private static final String     PUBNAME = "SearchStoryItemsPUBNAME";
    private static final String     PUBDATE = "SearchStoryItemsPUBDATE";
    private static final String     SECTION = "SearchStoryItemsSECTION";
    private static final String     PAGENUM = "SearchStoryItemsPAGENUM";
    private static final String     STORYID = "SearchStoryItemsID";
    private static final String     HSFLNME = "SearchStoryItemsHSFLNME";
    private static final String     HSTITLE = "SearchStoryItemsHSTITLE";
    private static final String     HSFIRST = "SearchStoryItemsHSFIRST";

    public void saveToBundle(Bundle sis) {
        // Every item needs a pageKey with an issue key, since each field of the key is read out
        // separately.
        sis.putInt(SEARCH_STORY_ITEMS_INDEX, selectedItem);
        int kkSize = items.size();
        sis.putInt(SEARCH_STORY_ITEMS_COUNT, kkSize);
        for (int kk = 0; kk < kkSize; ++kk) {
            Item searchStoryItem = items.get(kk);
            sis.putString(PUBNAME + kk, searchStoryItem.pageKey.getIssueKey().getPubName());
            // The date is written as a string and turned back into a date with
            // DateHelpers.dateFromString on load.
            sis.putString(PUBDATE + kk, searchStoryItem.pageKey.getIssueKey().getIssDateString());
            sis.putString(SECTION + kk, searchStoryItem.pageKey.getSectionName());
            sis.putInt(PAGENUM + kk, searchStoryItem.pageKey.getPageNumber());
            sis.putString(STORYID + kk, searchStoryItem.id);
            sis.putString(HSFLNME + kk, searchStoryItem.hotSpotFileName);
            sis.putString(HSTITLE + kk, searchStoryItem.hotSpotTitle);
            sis.putString(HSFIRST + kk, searchStoryItem.hotSpotFirstParagraph);
        }
    }

    public void loadFromBundle(Bundle sis) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without these keys gives an empty
        // list with position 0 selected, not -1.
        selectedItem = sis.getInt(SEARCH_STORY_ITEMS_INDEX);
        int kkSize = sis.getInt(SEARCH_STORY_ITEMS_COUNT);
        items = new ArrayList<Item>(10);
        // Items are rebuilt in position order, so their order and the selected position match the
        // saved state.
        for (int kk = 0; kk < kkSize; ++kk) {
            Item i_ = new Item();
            i_.pageKey = new PageKey(
                new IssueKey(sis.getString(PUBNAME + kk),
                    DateHelpers.dateFromString(sis.getString(PUBDATE + kk))),
                sis.getString(SECTION + kk),
                sis.getInt(PAGENUM + kk));
            i_.id = sis.getString(STORYID + kk);
            i_.hotSpotFileName = sis.getString(HSFLNME + kk);
            i_.hotSpotTitle = sis.getString(HSTITLE + kk);
            i_.hotSpotFirstParagraph = sis.getString(HSFIRST + kk);
            items.add(i_);
        }
    }
}
