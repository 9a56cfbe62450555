/*
 * Builds ScreenModel instances for an issue. A Builder walks the issue pages in order and adds one
 * screen per page, or per page pair in two-page layout. It adds an HTML insert screen before or
 * after a matching page, and an interstitial ad screen after the pages where the ad model reports
 * one. getInstance picks the two-page layout only in landscape for spread issues. It caches the
 * models of one issue key; for spread issues it builds both layouts around one shared
 * InterstitialModel2. The Builder needs this order: initHtmlInsert, setInterstitialModel2,
 * buildModel, then the getters.
 */
package net.elnolor.replica.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.elnolor.replica.FileStructure;
import net.elnolor.utils.FileHelpers;

public class ScreenModelFactory {

    /**
     * A Builder is single-use: its maps and counters only grow while buildModel runs, and the
     * finished maps are handed to ScreenModel without copying.
     */
    private static class Builder {

        private SIssue issue;
        private Context context;
        private String htmlInsertsFolder;
        private InterstitialModel2 interstitialModel2;

        public Builder(SIssue issue, Context context) {
            this.issue = issue;
            this.context = context;
        }

        /**
         * index numbers every added entity in screen order across pages, inserts and ads.
         * pageIndex counts only issue pages and feeds their sequential-number attribute.
         */
        private int index = 0;
        private int pageIndex = 0;


        /**
         * Screen numbers are always numberToScreen.size() at the moment of adding, so keys run
         * contiguously from 0 and the TreeMaps iterate in display order.
         */
        private Map<Integer, Screen> numberToScreen = new TreeMap<Integer, Screen>();
        private Map<String, Integer> entityIdToScreen = new TreeMap<String, Integer>();
        private Map<Integer, List<SPage>>screenToPage = new TreeMap<Integer, List<SPage>>();
        private Map<PageKey, SHtmlInsert> insertsWithPageNumber = new HashMap<PageKey, SHtmlInsert>();
        private Map<KeyWithPageDesc, SHtmlInsert> insertsWithPageDesc = new HashMap<KeyWithPageDesc, SHtmlInsert>();

        private void initHtmlInsert() {
            // A second insert with the same key overwrites the first, so each page key or
            // section/description pair holds at most one insert.
            for(SHtmlInsert htmlInsert : issue.htmlInserts) {
                try {
                    // A page value that parses as an integer, such as "3", is keyed by issue,
                    // section and page number; any other text, such as "Cover", falls into the
                    // catch and is keyed by section and page description.
                    int pageNumber = Integer.parseInt(htmlInsert.page);
                    insertsWithPageNumber.put(new PageKey(issue.getIssueKey(), htmlInsert.section, pageNumber), htmlInsert);
                }    catch (NumberFormatException e) {
                    insertsWithPageDesc.put(new KeyWithPageDesc(htmlInsert.section, htmlInsert.page), htmlInsert);
                }
            }
            // The folder is used as a plain prefix: entity paths are this string concatenated with
            // insert file names.
            htmlInsertsFolder = FileStructure.getInstance(context).getHtmlInsertsFolder(issue.getIssueKey());
        }

        private void setInterstitialModel2(InterstitialModel2 interstitialModel2) {
            this.interstitialModel2 = interstitialModel2;
        }

        private void buildModel(boolean twoPagesOnScreen) {

            // The loop variables below shadow the field pageIndex, so the field changes only
            // inside add(SPage, SPage).
            int numberOfPage = issue.pages.size();

            if(twoPagesOnScreen) {
                SPage lPage = null, rPage = null;
                // Two-page trace with pages P0..P4: P0 gets its own screen; P1 is held and the
                // loop continues; P2 pairs with it as [P1,P2]; then [P3,P4]. With four pages, P3
                // is the last page, so it is not held and gets a screen alone.
                for (int pageIndex = 0; pageIndex < numberOfPage; pageIndex++) {
                    if (pageIndex == 0) {
                        lPage = issue.pages.get(pageIndex);
                    } else {
                        if (lPage == null) {
                            lPage = issue.pages.get(pageIndex);
                            // The last page skips the continue and falls through with rPage still
                            // null, so a trailing odd page is not lost.
                            if (pageIndex + 1 != numberOfPage) {
                                continue;
                            }
                        } else {
                            rPage = issue.pages.get(pageIndex);
                        }
                    }
                    addHtmlInsertBefore(lPage);
                    add(lPage, rPage);
                    // An after-insert attaches to the right page of a pair, because it is the
                    // later page on the screen.
                    addHtmlInsertAfter(rPage != null ? rPage : lPage);
                    if (rPage == null) {
                        rPage = lPage;
                    }
                    // The ad position is the 1-based position of the screen's last page; in the
                    // trace above it is 1, 3 and 5.
                    addInterstitialAd(rPage, pageIndex+1);
                    lPage = rPage = null;
                }
            } else {
                if(issue.spreadMode) {
                    for (int pageIndex = 0; pageIndex < numberOfPage; pageIndex++) {
                        SPage page = issue.pages.get(pageIndex);
                        // Single-page spread mode keeps spread boundaries: page 0 stands alone,
                        // odd indices open a spread and even indices close it. Before-inserts go
                        // at openings, while after-inserts and ad checks go at closings, so for
                        // pages 0..4 ads are checked at positions 1, 3 and 5, as in the two-page
                        // layout.
                        if(pageIndex == 0 || pageIndex%2 != 0) {
                            addHtmlInsertBefore(page);
                        }
                        add(page, null);
                        if(pageIndex == 0 || pageIndex%2 == 0) {
                            addHtmlInsertAfter(page);
                            addInterstitialAd(page, pageIndex+1);
                        }
                    }
                } else {
                    // Without spreads, every page gets both insert checks and an ad check at its
                    // own 1-based position.
                    for (int pageIndex = 0; pageIndex < numberOfPage; pageIndex++) {
                        SPage page = issue.pages.get(pageIndex);
                        addHtmlInsertBefore(page);
                        add(page, null);
                        addHtmlInsertAfter(page);
                        addInterstitialAd(page, pageIndex+1);
                    }
                }
            }
        }

        private void addInterstitialAd(SPage page, int i) {
            // Each position with an ad takes one ad from nextAd(), so the visiting order of
            // positions decides which ad lands after which page. The ad entity's id is derived
            // from the page it follows.
            if (interstitialModel2.hasAd(i)) {
                SInterstitialAds.Ad ad = interstitialModel2.nextAd();
                Entity entity = new Entity(Entity.createInterstitialAdId(page), "interstitialAds", null);
                entity.path = ad.path;
                entity.chunk = ad.chunk;
                add(entity);
            }
        }

        private void addHtmlInsertBefore(SPage page) {
            SHtmlInsert insert = getHtmlInsert(page);
            // A page's insert is placed here only when its position is before; it is then removed,
            // so the same insert cannot also be placed as an after-insert.
            if (insert != null && SHtmlInsert.POSITION_BEFORE.equals(insert.position)) {
                addHtmlInsert(Entity.createHtmlInsertId(page, SHtmlInsert.POSITION_BEFORE), page, insert);
                removeHtmlInsert(page);
            }
        }

        private void addHtmlInsertAfter(SPage page) {
            SHtmlInsert insert = getHtmlInsert(page);
            if (insert != null && SHtmlInsert.POSITION_AFTER.equals(insert.position)) {
                addHtmlInsert(Entity.createHtmlInsertId(page, SHtmlInsert.POSITION_AFTER), page, insert);
                removeHtmlInsert(page);
            }
        }

        private void addHtmlInsert(String id, SPage page, SHtmlInsert insert) {
            // The preview path is set only when the preview name is non-empty and the file exists,
            // so previewPath may stay unset.
            Entity entity = new Entity(id, "htmlInsert", insert.getContentType());
            entity.path = htmlInsertsFolder + insert.file;
            entity.chunk = insert.chunk;

            if(insert.preview.length() > 0) {
                String previewPath = htmlInsertsFolder + insert.preview;
                if(FileHelpers.exists(previewPath)) {
                    entity.previewPath = previewPath;
                }
            }

            entity.setAttr(SHtmlInsert.ATTR_SECTION, insert.section);
            entity.setAttr(SHtmlInsert.ATTR_FILE, insert.file);
            add(entity);
        }

        private SHtmlInsert getHtmlInsert(SPage page) {
            // The page-number key is tried first; the section plus page description key is only a
            // fallback.
            SHtmlInsert htmlInsert = insertsWithPageNumber.get(page.getPageKey());
            if(htmlInsert == null) {
                htmlInsert = insertsWithPageDesc.get(new KeyWithPageDesc(page.getPageKey().getSectionName(), page.desc));
            }
            return htmlInsert;
        }

        private void removeHtmlInsert(SPage page) {
            // The description key is removed only when no number-keyed insert was removed,
            // matching the lookup order in getHtmlInsert.
            SHtmlInsert htmlInsert = insertsWithPageNumber.remove(page.getPageKey());
            if(htmlInsert == null) {
                insertsWithPageDesc.remove(new KeyWithPageDesc(page.getPageKey().getSectionName(), page.desc));
            }
        }

        private void add(SPage lPage, SPage rPage) {
            // The page list in screenToPage uses the screen number read before the entity is
            // added; add(Entity) reads the same size, so both maps use one key. Sequential numbers
            // are 1-based: after [P0], pageIndex is 1, so the pair [P1,P2] gets 2 and 3 and
            // pageIndex becomes 3.
            Entity left = new Entity(lPage.id, "page", null);
            left.path = lPage.filePath;
            left.chunk = lPage.chunk;
            int screenNumber = numberToScreen.size();
            if(rPage == null) {
                left.setAttr(SPage.ATTR_SEQUENTIAL_NUMBER, String.valueOf(pageIndex +1));
                left.setAttr(SPage.ATTR_SITE_SECTION, lPage.getSectionName(false));
                left.setAttr(SPage.ATTR_TOPIC_NAME, lPage.getTopicName());

                screenToPage.put(screenNumber, Arrays.asList(lPage));
                pageIndex++;
                add(left);
            } else {
                left.setAttr(SPage.ATTR_SEQUENTIAL_NUMBER, String.valueOf(pageIndex +1));
                left.setAttr(SPage.ATTR_SITE_SECTION, lPage.getSectionName(false));
                left.setAttr(SPage.ATTR_TOPIC_NAME, lPage.getTopicName());

                Entity right = new Entity(rPage.id, "page", null);
                right.path = rPage.filePath;
                right.setAttr(SPage.ATTR_SEQUENTIAL_NUMBER, String.valueOf(pageIndex +2));
                right.setAttr(SPage.ATTR_SITE_SECTION, rPage.getSectionName(false));
                right.setAttr(SPage.ATTR_TOPIC_NAME, rPage.getTopicName());
                right.chunk = rPage.chunk;

                screenToPage.put(screenNumber, Arrays.asList(lPage, rPage));
                pageIndex += 2;
                add(left, right);
            }
        }

        private void add(Entity entity) {
            // Null is ignored, so no screen number or index is used up.
            if(entity != null) {
                int screenNumber = numberToScreen.size();
                entity.index = index++;
                Screen screen = new SimpleScreen(screenNumber, entity);
                // A repeated entity id would now point to the newest screen.
                entityIdToScreen.put(entity.id, screenNumber);
                numberToScreen.put(screenNumber, screen);
            }
        }

        private void add(Entity entity1, Entity entity2) {
            // The pair is added only when both entities are non-null; otherwise nothing is added
            // and no index is used.
            if(entity1 != null && entity2 != null) {
                int screenNumber = numberToScreen.size();
                entity1.index = index++;
                entity2.index = index++;
                Screen screen = new SimpleScreen(screenNumber, entity1, entity2);
                entityIdToScreen.put(entity1.id, screenNumber);
                entityIdToScreen.put(entity2.id, screenNumber);
                numberToScreen.put(screenNumber, screen);
            }
        }

        public Map<Integer, Screen> getNumberToScreen() {
            return numberToScreen;
        }

        public Map<String, Integer> getEntityIdToScreen() {
            return entityIdToScreen;
        }

        public Map<Integer, List<SPage>> getScreenToPage() {
            return screenToPage;
        }

        /**
         * Keys inserts whose page value is not a number. Both fields must be non-null, because
         * equals and hashCode dereference them.
         */
        static class KeyWithPageDesc {
            public String pageDesc;
            public String section;

            KeyWithPageDesc(String section, String pageDesc) {
                this.pageDesc = pageDesc;
                this.section = section;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof KeyWithPageDesc)) return false;
                KeyWithPageDesc that = (KeyWithPageDesc) o;
                return pageDesc.equals(that.pageDesc) && section.equals(that.section);
            }

            @Override
            public int hashCode() {
                int result = section.hashCode();
                result = 31 * result + pageDesc.hashCode();
                return result;
            }
        }

        /**
         * Logs each screen number and its entities under the tag msp.ScreenModel.
         */
        private static void print(Map<Integer, Screen> map) {
            for(Map.Entry<Integer, Screen> entry : map.entrySet()) {
                Screen screen = entry.getValue();
                Log.d("msp.ScreenModel", "key " + entry.getKey());
                Log.d("msp.ScreenModel", "values " + screen.getAll());
            }
        }
    }

    /**
     * Holds the models for a single issue key; a new key clears everything.
     */
    private static class Cache {
        private IssueKey issueKey;
        private ScreenModel onePageOnScreen;
        private ScreenModel twoPageOnScreen;
        private InterstitialModel2 model2;

        public boolean contains(IssueKey issueKey) {
            // After clear, the stored key is null, so the comparison is false and the next request
            // rebuilds.
            return issueKey.equals(this.issueKey) ;
        }

        public ScreenModel get(boolean twoPageOnScreen) {
            // For a non-spread issue the two-page slot holds null, but getInstance only asks for
            // it when the issue is in spread mode.
            return twoPageOnScreen ?
                    this.twoPageOnScreen : this.onePageOnScreen;
        }

        public void clear() {
            this.issueKey = null;
            this.onePageOnScreen = null;
            this.twoPageOnScreen = null;
            this.model2 = null;
        }

        public void set(ScreenModel onePageOnScreen, ScreenModel twoPageOnScreen, IssueKey issueKey) {
            this.issueKey = issueKey;
            this.onePageOnScreen = onePageOnScreen;
            this.twoPageOnScreen = twoPageOnScreen;
            this.model2 = model2;
        }
    }

    private static final boolean debug = false;
    private Cache cache;

    public ScreenModelFactory() {
        cache = new Cache();
    }

    public ScreenModel getInstance(Context context, SIssue issue) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // A square display counts as portrait, because the width must be strictly greater than the
        // height.
        boolean landscapeMode = displayMetrics.heightPixels < displayMetrics.widthPixels;
        boolean twoPagesOnScreen = landscapeMode && issue.spreadMode;

        ScreenModel model;
        // On a hit the stored model is returned without rebuilding, so turning the device picks
        // the other prebuilt layout.
        if(cache.contains(issue.getIssueKey())) {
            model = cache.get(twoPagesOnScreen);
        } else {
            cache.clear();
            // One InterstitialModel2, built from the issue's ads and page count, is shared by
            // every layout built for this issue.
            InterstitialModel2 model2 = InterstitialModel2.create(
                    issue.ads, issue.pages.size(), InterstitialModel2.Type.Page);
            model = getInstance(context, issue, model2, twoPagesOnScreen);
            // The requested layout is built first, then the other layout for spread issues, so
            // both are in the cache before the first one is returned.
            if(issue.spreadMode) {
                ScreenModel onePageModel = twoPagesOnScreen ? getInstance(context, issue, model2, false) : model;
                ScreenModel twoPageModel = twoPagesOnScreen ? model : getInstance(context, issue, model2, true);
                cache.set(onePageModel, twoPageModel, issue.getIssueKey());
            } else {
                cache.set(model, null, issue.getIssueKey());
            }
        }
        return model;
    }

    public ScreenModel getInstance(Context context, SIssue issue, InterstitialModel2 interstitialModel2,
                                   boolean twoPagesOnScreen) {
        // A fresh Builder means fresh insert maps, so each layout can place every insert once. The
        // ad model must be set before buildModel, because addInterstitialAd calls it.
        Builder builder = new Builder(issue, context);
        builder.initHtmlInsert();
        builder.setInterstitialModel2(interstitialModel2);
        builder.buildModel(twoPagesOnScreen);
        ScreenModel model = new ScreenModel(
                builder.getNumberToScreen(),
                builder.getEntityIdToScreen(),
                builder.getScreenToPage(),
                interstitialModel2);
        // Binds the shared interstitial model to this model and layout. With spread issues it is
        // called once per layout, and it keeps one model for each.
        interstitialModel2.set(model, twoPagesOnScreen);
        return model;
    }
}
