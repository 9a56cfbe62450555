/*
 * Lists an issue's pages in an AdapterView, one row per page, each row holding a page-number label
 * and one child view per story on that page. Pages and stories come from a StoryCursor built with
 * a checker that lets each story id through only once, so a story spread over several pages is
 * listed under the first page the checker sees it on. getView moves the cursor to the row's page
 * before reading it, then addPage and addStories resize the row's story container and fill it.
 * Taps are passed on to the two listener interfaces given to the constructor.
 */
package net.elnolor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SStory;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.ui.story.StoryCursorItem;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page and stories item adapter.
 */
public class ArticlesAdapter extends BaseAdapter {

    private static final boolean debug = true;
    private static final int storyCashSize = 40;

    // Store pages and their stories records
    private StoryCursor storyCursor = null;

    private LayoutInflater layoutInflater;
    private Context context;
    private OnStoryClickListener onStoryClickListener;
    private OnPageClickListener onPageClickListener;

    private Logger logger = LoggerFactory.getLogger(S.log.articlesAdapter);

    /**
     * Constructor.
     * 
     * @param context
     * @param issueKey
     */
    public ArticlesAdapter(final Context context, final IssueKey issueKey, OnPageClickListener onPageClickListener, OnStoryClickListener onStoryClickListener) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.onStoryClickListener = onStoryClickListener;
        this.onPageClickListener = onPageClickListener;

        // The checker's id set lives as long as this adapter, so the filtering spans all pages
        // rather than resetting per page.
        storyCursor = StoryCursor.getInstanceForArticle(context, issueKey, null, new StoryCursor.StoryChecker() {

            // Ids of stories already accepted, so each story is shown once
            Set<String> ids = new HashSet<String>();

            @Override
            public boolean check(SPage page, Entity entity) {
                // The id is added after the lookup, so only the first call for an id returns true;
                // for ids "a", "b", "a" the results are true, true, false.
                boolean result = ids.contains(entity.id);
                ids.add(entity.id);
                return !result;
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The row count is the number of pages, not stories; stories are nested inside each page
        // row.
        return storyCursor.getTotalNumberOfPages();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int pos) {
        return storyCursor.getPage(pos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int pos) {
        // Ids are plain positions, so they change meaning whenever the page list changes.
        return pos;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int pos, final View convertView, final ViewGroup parent) {
        // Reuses the recycled row when given one; addStories then adjusts its existing story
        // children instead of inflating a full set.
        View rView = (convertView == null) ? layoutInflater.inflate(R.layout.articles_page_item, parent, false) : convertView;
        rView.setClickable(false);

        // setCurrentPage must run first, because getCurrentPage reads the page the cursor was just
        // moved to.
        storyCursor.setCurrentPage(pos);
        addPage(rView, convertView, parent, storyCursor.getCurrentPage(), storyCursor.getStoriesOfPage(pos));

        return rView;
    }

    /**
     * Get page position by page key.
     * 
     * @param pageKey
     * @return page position
     */
    public int getPositionByPageNumber(PageKey pageKey) {
        // The loop does not stop at a match, so the last matching position wins; when no page
        // matches, 0 is returned and the first row is selected.
        int result = 0;
        for (int i = 0; i < storyCursor.getTotalNumberOfPages(); i++) {
            if (storyCursor.getPage(i).getPageKey().equals(pageKey)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Add new page row.
     * 
     * @param rowLayoutResource
     * @param convertView
     * @param parent
     * @param page
     * @param stories
     */
    private void addPage(final View rowLayoutResource, View convertView, ViewGroup parent, final SPage page,
            final Collection<StoryCursorItem> stories) {
        int number = page.getPageKey().getPageNumber();

        TextView numberTv = (TextView) rowLayoutResource.findViewById(R.id.pageNumber);
        // The page number is formatted into the article_page string, and tapping only this label
        // reports the page.
        numberTv.setText(context.getString(R.string.article_page, number));
        numberTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPageClickListener.onPageClick(page);
            }
        });

        // addStories page
        logger.debug("Add stories for page number {}", number);
        // convertView being non-null tells addStories that the container already holds story views
        // left from another page.
        addStories(parent, (ViewGroup) rowLayoutResource.findViewById(R.id.stories), page, stories, convertView != null);
    }

    /**
     * Add stories into page.
     * 
     * @param parent
     * @param viewGroup
     * @param page
     * @param stories
     * @param setExist
     */
    void addStories(ViewGroup parent, ViewGroup viewGroup, final SPage page, final Collection<StoryCursorItem> stories, boolean setExist) {
        // Add stories into page
        if (setExist) {
            // A recycled row is resized to exactly one child per story: with 5 child views and 3
            // stories, removeViews(0, 2) drops the first two; with 2 views and 4 stories, two more
            // are inflated.
            int numberOfStories = stories.size();
            int numberOfView = viewGroup.getChildCount();
            if (numberOfView > numberOfStories) {
                viewGroup.removeViews(0, numberOfView - numberOfStories);
            } else {
                for (int i = 0; i < numberOfStories - numberOfView; i++) {
                    viewGroup.addView(layoutInflater.inflate(R.layout.articles_story_item, parent, false));
                }
            }
        } else {
            // A fresh row gets one inflated story view per story; the loop variable is only used
            // for counting.
            for (StoryCursorItem story : stories) {
                viewGroup.addView(layoutInflater.inflate(R.layout.articles_story_item, parent, false));
            }
        }

        // After resizing, child i is filled from the i-th story in the collection's iteration
        // order.
        addStory(viewGroup, page, stories);
    }

    /**
     * Add stories to viewGroup
     * 
     * @param viewGroup
     * @param page
     * @param stories
     */
    void addStory(ViewGroup viewGroup, final SPage page, final Collection<StoryCursorItem> stories) {
        // Add stories into page
        int i = 0;
        for (final StoryCursorItem story : stories) {
            // Relies on the container having at least as many children as there are stories, which
            // addStories ensures just before.
            View v = viewGroup.getChildAt(i++);

            addStory(v, page, story, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStoryClickListener.onStoryClick(page, story);
                }
            }, (TextView) v.findViewById(R.id.articlesItemHead), (TextView) v.findViewById(R.id.articlesItemText));
        }
    }

    void addStory(View v, SPage page, StoryCursorItem story, View.OnClickListener r, TextView articleItemHead, TextView articleItemText) {
        boolean hasIntro;
        boolean hasHeadline;
        // The click listener is set before the try, so the row stays tappable even if filling its
        // text fails.
        v.setOnClickListener(r);

        // Any exception while filling is logged and swallowed, so one bad story cannot abort the
        // row; a null story.story ends here with both text views left as they were.
        try {
            final SStory sstory = story.story;
            // A null title or first paragraph counts as empty, so its view is hidden rather than
            // left with a recycled row's previous story text.
            hasIntro = sstory.firstParagraph != null && sstory.firstParagraph.length() > 0;
            hasHeadline = sstory.title != null && sstory.title.length() > 0;

            if (hasHeadline) {
                articleItemHead.setText(sstory.title);
                articleItemHead.setVisibility(View.VISIBLE);
            } else {
                articleItemHead.setVisibility(View.GONE);
            }
            if (hasIntro) {
                articleItemText.setText(sstory.firstParagraph);
                articleItemText.setVisibility(View.VISIBLE);
            } else {
                articleItemText.setVisibility(View.GONE);
            }

            // Only stories with both a headline and an intro are logged.
            if (hasIntro && hasHeadline) {
                logger.debug("Add story {} to page number {}", story.id, page.getPageKey().getPageNumberString());
            }
        } catch (Exception e) {
            logger.error("addStory", e);
        }
    }

    /**
     * onStoryClick receives the StoryCursorItem itself as its Entity argument.
     */
    interface OnStoryClickListener {

        void onStoryClick(SPage page, Entity entity);
    }

    interface OnPageClickListener {

        void onPageClick(SPage entity);
    }
}
