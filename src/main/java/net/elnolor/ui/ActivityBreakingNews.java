/*
 * Shows a list of breaking-news items in a swipeable pager, starting at a given position, and
 * returns the list to the caller with the read items removed. On first creation its state comes
 * from the intent extras, and afterwards from the saved state; addToBundle writes both, so start()
 * and onSaveInstanceState use the same keys. Each page shown is marked read and sets both the
 * title and the item used by the share actions. The menu's seek bar picks one text size index that
 * applies to both titles and bodies. Back and the home button both finish through
 * setResultAndFinish.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Iterator;

import net.elnolor.replica.IconCache;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.ui.news.BreakingNewsPagerAdapter;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.U;

public class ActivityBreakingNews extends AbstractActivity {

    private static final String PARAM_ISSUE_KEY = "PARAM_ISSUE_KEY";
    private static final String PARAM_POSITION = "BN_POSITION";
    public static final String PARAM_BREAKING_NEWS = "PARAM_BREAKING_NEWS";
    public static final String FRONT_INDEX = "FRONT_INDEX";
    /**
     * Indexed by frontIndex together with TITLE_TEXT_SIZES, so both arrays need the same length;
     * the default index 1 selects NORMAL with a title size of 30.
     */
    private static WebSettings.TextSize[] BODY_TEXT_SIZES = {
            WebSettings.TextSize.SMALLER,
            WebSettings.TextSize.NORMAL,
            WebSettings.TextSize.LARGER
    };
    private static int[] TITLE_TEXT_SIZES = {24, 30, 33};


    ViewPager pager;
    BreakingNewsPagerAdapter pagerAdapter;
    IssueKey issueKey;
    /**
     * Index into the two size arrays; it is read from the bundle with a default of 1.
     */
    int frontIndex;
    SBreakingNews pieceOfNews;
    ArrayList<SBreakingNews> news;
    private int position;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar;
        setContentView(R.layout.act_breaking_news);
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        Intent intent = getIntent();
        // A saved state takes precedence over the launch extras, so recreating the activity keeps
        // the current page and text size.
        init(savedInstanceState == null ? intent.getExtras() : savedInstanceState);
        // The title shows a one-based count; for example, position 0 of 5 items passes 1 and 5 to
        // article_title.
        setTitle(getString(R.string.article_title, position + 1, news.size()));
        // The starting item counts as read even if the user never swipes.
        pieceOfNews = news.get(position);
        pieceOfNews.hasBeenRead = true;
        pagerAdapter = new BreakingNewsPagerAdapter(this, news);
        pagerAdapter.setFontSize(TITLE_TEXT_SIZES[frontIndex], BODY_TEXT_SIZES[frontIndex]);
        pager = (ViewPager) findViewById(R.id.breakingNews);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) // nudge the pager by one pixel once it settles
                    pager.scrollBy(1, 0);
            }

            @Override
            public void onPageSelected(int position) {
                pieceOfNews = news.get(position);
                pieceOfNews.hasBeenRead = true;

                // Written through the outer class because the parameter shadows the field;
                // onSaveInstanceState saves this value.
                ActivityBreakingNews.this.position = position;
                setTitle(getString(R.string.article_title, position + 1, news.size()));
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
    }


    private void init(Bundle arguments) {
        if (arguments != null) {
            news = arguments.getParcelableArrayList(PARAM_BREAKING_NEWS);
            issueKey = arguments.getParcelable(PARAM_ISSUE_KEY);
            position = arguments.getInt(PARAM_POSITION);
            // The default of 1 applies when the key is absent from the bundle.
            frontIndex = arguments.getInt(FRONT_INDEX, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as start(), so init can read either bundle.
        addToBundle(outState, news, position, issueKey);
        outState.putInt(FRONT_INDEX, frontIndex);
    }


    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.breaking_news_menu, menu);
        IconCache iconCache = IconCache.getInstance(this.getApplicationContext());
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        shareItem.setIcon(iconCache.getIconDrawable(IconCache.ICON.SHARE));

        LayoutInflater inflater = getLayoutInflater();
        View textSizeLayout = inflater.inflate(R.layout.textsize_seeking_bar, null);
        menu.add(getResources().getString(R.string.font_size)).setActionView(textSizeLayout).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SeekBar seekBar = (SeekBar) textSizeLayout.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is used directly as the array index, so the seek bar's range has to
                // match the three entries in each size array.
                frontIndex = progress;
                pagerAdapter.setFontSize(TITLE_TEXT_SIZES[frontIndex],
                        BODY_TEXT_SIZES[frontIndex]);
            }
        });
        // The search and information items use their string resource ids as item ids, and
        // onOptionsItemSelected compares against those ids.
        MenuItem searchMenu =
                menu.add(0, R.string.search, 0, R.string.search);
        CommonUtils.initMenuItem(iconCache, searchMenu, true,
                MenuItem.SHOW_AS_ACTION_ALWAYS, IconCache.ICON.SEARCH);
        MenuItem helpMenu =
                menu.add(0, R.string.information, 0, R.string.information);
        CommonUtils.initMenuItem(iconCache, helpMenu, true,
                MenuItem.SHOW_AS_ACTION_ALWAYS, IconCache.ICON.HELP);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every share action uses the item currently shown, which pieceOfNews tracks.
        if (R.id.menu_share_email == item.getItemId())
            U.EMailByIntent(this, pieceOfNews.title, pieceOfNews.commentsUrl);
        else if (R.id.menu_share_twitter == item.getItemId()) {
            ActivityWebBrowser.start(this, U.getTwitterUrl(pieceOfNews.title,
                    pieceOfNews.friendUrl));
        } else if (R.id.menu_share_facebook == item.getItemId()) {
            ActivityWebBrowser.start(this, U.getFacebookUrl(pieceOfNews.friendUrl));
        } else if (R.string.search == item.getItemId())
            ActivitySearch.start(this, issueKey);
        else if (R.string.information == item.getItemId()) {
            ActivityWebAbout.start(this, ActivityWebAbout.CONTENT_TYPE_STORY_ABOUT);
        } else if (android.R.id.home == item.getItemId()) {
            setResultAndFinish();
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }


    /**
     * Read items are removed before the list is returned, so the caller receives only the unread
     * ones, with result code RESULT_FIRST_USER + 6.
     */
    private void setResultAndFinish() {
        deleteReadNews(news);
        setResult(Activity.RESULT_FIRST_USER + 6, new Intent().putParcelableArrayListExtra(
                PARAM_BREAKING_NEWS, news));
        finish();
    }

    /**
     * Does not call super; back finishes through setResultAndFinish, so the result is set the same
     * way as for the home button.
     */
    @Override
    public void onBackPressed() {
        setResultAndFinish();
    }

    /**
     * Delete from list news that were read by user.
     *
     * @param  news  list with breaking news.
     */
    private void deleteReadNews(ArrayList<SBreakingNews> news) {
        // The list passed in is changed in place; iterator.remove allows deleting during the loop.
        Iterator<SBreakingNews> iterator = news.iterator();
        while (iterator.hasNext()) {
            SBreakingNews pieceOfNews = iterator.next();
            if (pieceOfNews.hasBeenRead)
                iterator.remove();
        }
    }

    /**
     * Launched for a result with RequestReturnCode.BREAKING_NEWS, so the caller gets the trimmed
     * list back.
     */
    public static void start(Activity activity, ArrayList<SBreakingNews> breakingNews, int position,
                             IssueKey key) {
        Intent intent = new Intent(activity, ActivityBreakingNews.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtras(addToBundle(new Bundle(), breakingNews, position, key));
        activity.startActivityForResult(intent, RequestReturnCode.BREAKING_NEWS);
    }

    private static Bundle addToBundle(Bundle bundle, ArrayList<SBreakingNews> breakingNews, int position,
                                      IssueKey key) {
        bundle.putParcelableArrayList(PARAM_BREAKING_NEWS, breakingNews);
        bundle.putInt(PARAM_POSITION, position);
        bundle.putParcelable(PARAM_ISSUE_KEY, key);
        return bundle;
    }
}
