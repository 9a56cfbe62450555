/*
 * Shows the stories of an issue, or the hits of a search, as ViewPager pages whose WebViews load
 * local story files. onCreate reads its state from the saved bundle or else the launching intent,
 * builds a StoryCursor, gives it to HtmlStoryPagerAdapter and asks RSSManager for each distinct
 * stylesheet the cursor's stories use. HandlerImpl takes the download results, writes the
 * stylesheet path and blocks onto the matching cursor items and makes the adapter rebuild its
 * pages. WebViewClientImpl, made per page by the adapter, turns links into story jumps, gallery
 * and video screens, and applies the font size and first anchor once a page has loaded.
 */
package net.elnolor.ui.story;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.AbstractActivity;
import net.elnolor.ui.ActivityBrightCoveVideo;
import net.elnolor.ui.ActivityGallery;
import net.elnolor.ui.ActivitySearch;
import net.elnolor.ui.ActivityWebAbout;
import net.elnolor.ui.ActivityWebViewVideo;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.ui.RequestReturnCode;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityHtmlStory extends AbstractActivity {

    /**
     * Preference key for the text size index that the size button cycles through 1, 2 and 3.
     */
    public static final String FONT_SIZE_INDEX = "FONT_SIZE_INDEX";

    /**
     * Used when no index is stored.
     */
    public static final int DEFAULT_FONT_SIZE_INDEX = 2;
    public static final String PARAM_STORY_ID = "PARAM_STORY_ID";
    public static final String PARAM_ANCHOR = "PARAM_ANCHOR";


    private Logger logger = LoggerFactory.getLogger(S.log.activityHtmlStory);

    /**
     * Issue this screen was opened for; it picks the weekday logo and is the issue searched and
     * looked up by jumpToStory.
     */
    private IssueKey issueKey;

    private ViewPager pager;

    /**
     * Single list shared by the activity, the adapter and the handler; an index into it is also a
     * pager position.
     */
    private StoryCursor storyCursor;

    /**
     * True when opened from search; searchStoryItems then holds the result, which
     * onSaveInstanceState writes back.
     */
    private boolean bSearch = false;
    private StorySearchResult searchStoryItems = null;
    private StatisticsManager statMgr;
    /**
     * Read by WebViewClientImpl.onPageFinished, so pages loaded after a change also get the
     * current size.
     */
    private int fontSizeIndex;
    private IconCache iconCache;

    private HtmlStoryPagerAdapter storyPagerAdapter;

    private RSSManager rssManager;
    private PublicationManager publicationManager;
    private FileStructure structure;

    /**
     * Made on the thread that creates the activity, so its stylesheet messages are handled on that
     * thread's looper.
     */
    private Handler handler = new HandlerImpl();

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_story);

        rssManager = RSSManager.getInstance(getApplicationContext());
        publicationManager = PublicationManager.getInstance(getApplicationContext());
        statMgr = StatisticsManager.getInstance(getApplicationContext());
        structure = FileStructure.getInstance(getApplicationContext());
        iconCache = IconCache.getInstance(getApplicationContext());
        
        // Saved state wins over the intent extras, so a recreated activity rebuilds its cursor
        // from what onSaveInstanceState stored.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        // extract from bundle
        issueKey = bundle.getParcelable(S.bundle.ISSUE_KEY);
        bSearch = bundle.getBoolean(S.bundle.B_SEARCH);
        // Search mode builds the cursor from the stored StorySearchResult; otherwise from story
        // id, optional anchor and page key.
        if (bSearch) {
            searchStoryItems = new StorySearchResult(bundle);
            storyCursor = StoryCursor.getInstanceForStory(this, searchStoryItems);
        } else {
            String storyId = bundle.getString(PARAM_STORY_ID);
            String anchor = bundle.getString(PARAM_ANCHOR, null);
            PageKey pageKey = bundle.getParcelable(S.bundle.PAGE_KEY);
            storyCursor = StoryCursor.getInstanceForStory(this, issueKey, storyId, anchor, pageKey);
        }


        // get default font size index
        SharedPreferences prefs = getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        fontSizeIndex = prefs.getInt(FONT_SIZE_INDEX, DEFAULT_FONT_SIZE_INDEX);
        // A stored value below 1 is raised to 1, e.g. 0 becomes 1.
        if (fontSizeIndex < 1) {
            fontSizeIndex = 1;
        }

        // Title and home are hidden so only the custom view inflated below is shown.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View viewActionBar = getLayoutInflater().inflate(R.layout.story_html_actionbar, null);
        actionBar.setCustomView(viewActionBar);

        // setup title logo image
        Calendar cal = Calendar.getInstance();
        cal.setTime(issueKey.getIssDate());
        // Sunday issues get the STORY2LOGO_SUN image and every other day the other one; a null
        // bitmap leaves the layout's image in place.
        if (Calendar.SUNDAY == cal.get(Calendar.DAY_OF_WEEK)) {
            Bitmap bitmap = iconCache.getIconBitmap(IconCache.ICON.STORY2LOGO_SUN);
            if (bitmap != null) {
                ((ImageView) viewActionBar.findViewById(R.id.imageLogo)).setImageBitmap(bitmap);
            }
        } else {
            Bitmap bitmap = iconCache.getIconBitmap(IconCache.ICON.STORY2LOGO_MON_SAT);
            if (bitmap != null) {
                ((ImageView) viewActionBar.findViewById(R.id.imageLogo)).setImageBitmap(bitmap);
            }
        }

        ImageButton buttonSearch = (ImageButton) viewActionBar.findViewById(R.id.imageButtonSearch);
        buttonSearch.setImageBitmap(iconCache.getIconBitmap(IconCache.ICON.SEARCH));
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySearch.start(ActivityHtmlStory.this, issueKey);
            }
        });

        ImageButton buttonHelp = (ImageButton) viewActionBar.findViewById(R.id.imageButtonHelp);
        buttonHelp.setImageBitmap(iconCache.getIconBitmap(IconCache.ICON.HELP));
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWebAbout.start(ActivityHtmlStory.this, "story");
            }
        });

        ImageButton buttonTextSize = (ImageButton) viewActionBar.findViewById(R.id.imageButtonTextSize);
        buttonTextSize.setImageBitmap(iconCache.getFontSizeIconBitmap(fontSizeIndex));
        buttonTextSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the index: 1 gives 2, 2 gives 3, 3 gives 1.
                fontSizeIndex = (fontSizeIndex == 3) ? 1 : fontSizeIndex + 1;
                // store data
                SharedPreferences prefs = getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
                // commit writes synchronously, so the new index is stored before the pages are
                // repainted.
                prefs.edit().putInt(FONT_SIZE_INDEX, fontSizeIndex).commit();
                ((ImageButton) v).setImageBitmap(iconCache.getFontSizeIconBitmap(fontSizeIndex));
                // re-paint the page
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View currentView = pager.getChildAt(i);
                    WebView wv = (WebView) currentView.findViewById(R.id.idWebBody);
                    if (wv != null) {
                        wv.loadUrl(String.format("javascript:setTextSizeAdjust(%d)", fontSizeIndex));
                    }
                }
            }
        });

        pager = (ViewPager) findViewById(R.id.stories);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // Each time the pager's scroll settles, it is shifted by one pixel horizontally.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pager.scrollBy(1, 0);
                }
            }
        });

        storyPagerAdapter = new HtmlStoryPagerAdapter(this, storyCursor);
        pager.setAdapter(storyPagerAdapter);
        // The pager opens on the cursor's current entity.
        pager.setCurrentItem(storyCursor.getCurrentEntityIndex());

        // One download request per distinct stylesheet; the answers arrive in HandlerImpl.
        requestStyleShits(storyCursor);

        // The adapter calls this listener in setPrimaryItem without a null check, so it has to be
        // set before the pager first lays out its pages.
        storyPagerAdapter.setEvent(new HtmlStoryPagerAdapter.HtmlStoryPagerAdapterEvent() {
            @Override
            public void onChangePosition(int position) {
                // The previous story's statistic is closed before one is opened for the new
                // position; a null entity opens nothing.
                closeStatistic();

                StoryCursorItem si = storyCursor.getEntity(position);

                if(si != null) {
                    addStatistic(statMgr.openStory(si.pageKey, si.story));
                }
            }
        });
    }

    /**
     * Walks every entity and, for STORY items with a stylesheet key, requests each key once,
     * relying on StyleSheetKey equality in the set; e.g. three stories sharing one key give a
     * single request.
     */
    private void requestStyleShits(StoryCursor storyCursor) {
        Set<StyleSheetKey> styles = new HashSet<StyleSheetKey>();
        for (int i = 0; i <= storyCursor.getNumberOfEntities()-1; i++)
        {
            StoryCursorItem item = storyCursor.getEntity(i);
            if(item.type.equals(StoryCursor.STORY))
            {
                if(item.styleSheetKey != null) {
                    if(!styles.contains(item.styleSheetKey)) {
                        rssManager.downloadStyleSheet(handler, item.styleSheetKey);
                        styles.add(item.styleSheetKey);
                    }
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The story id, anchor and page key the screen was opened with are saved, so the cursor
        // is built again as it was; the pager keeps its own position.
        super.onSaveInstanceState(outState);
        outState.putParcelable(S.bundle.ISSUE_KEY, issueKey);
        outState.putBoolean(S.bundle.B_SEARCH, bSearch);
        outState.putString(PARAM_STORY_ID, getIntent().getStringExtra(PARAM_STORY_ID));
        outState.putString(PARAM_ANCHOR, getIntent().getStringExtra(PARAM_ANCHOR));
        outState.putParcelable(S.bundle.PAGE_KEY, getIntent().getParcelableExtra(S.bundle.PAGE_KEY));
        // Only set in search mode.
        if (searchStoryItems != null) {
            searchStoryItems.saveToBundle(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the page key of the shown entity to the caller that used request code STORY;
        // with no entity the result holds an empty bundle.
        Bundle bundle = new Bundle();
        StoryCursorItem si = storyCursor.getEntity(pager.getCurrentItem());
        if(si != null) {
            bundle.putParcelable(S.bundle.PAGE_KEY, si.pageKey);
        }
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // The adapter fires onChangePosition only when the position changes, so coming back to the
        // same story reopens its statistic here.
        StoryCursorItem si = storyCursor.getEntity(pager.getCurrentItem());
        if(si != null) {
            addStatistic(statMgr.openStory(si.pageKey, si.story));
        }
    }

    /**
     * Opens a single story. Request code STORY lets the caller read the PAGE_KEY returned from
     * onBackPressed.
     */
    public static void start(Activity activity, IssueKey issueKey, String storyId, String anchor, PageKey pageKey) {
        Intent intent = new Intent(activity, ActivityHtmlStory.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(S.bundle.ISSUE_KEY, issueKey);
        bundle.putParcelable(S.bundle.PAGE_KEY, pageKey);
        bundle.putBoolean(S.bundle.B_SEARCH, false);
        bundle.putString(PARAM_STORY_ID, storyId);
        bundle.putString(PARAM_ANCHOR, anchor);
        intent.putExtras(bundle);
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivityForResult(intent, RequestReturnCode.STORY);
    }

    /**
     * Starts search mode with the issue key of the hit's page; the chosen index is set on the
     * search result before it is saved into the bundle, and no result is returned, unlike the
     * other start.
     */
    public static void start(ActivitySearch activity, int index, StorySearchResult.Item item, IssueKey currentIssueKey, StorySearchResult search) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(S.bundle.ISSUE_KEY, item.pageKey.getIssueKey());
        bundle.putString(S.bundle.FILE_NAME, item.hotSpotFileName);
        bundle.putBoolean(S.bundle.B_SEARCH, true);
        bundle.putString(S.bundle.SEARCH_PUBNAME, currentIssueKey.getPubName());
        bundle.putString(S.bundle.SEARCH_PUBDATE, currentIssueKey.getIssDateString());
        search.SetSel(index);
        search.saveToBundle(bundle);

        Intent intent = new Intent(activity, ActivityHtmlStory.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private class HandlerImpl extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // arg2 carries the download status.
            int status = msg.arg2;

            switch (msg.what) {
                // stylesheet download finished
                case DownloaderMessage.DOWNLOAD_STYLESHEET: {
                    // Only status 200 or 304 updates the items; any other status is ignored.
                    if(status == 304 || status == 200) {
                        StyleSheetKey key = (StyleSheetKey) msg.obj;
                        // Global stylesheets change no item here.
                        if(!key.isGlobal()) {
                            // The stylesheet folder path relative to the story folder; the blocks
                            // XML is parsed once and shared by every matching item.
                            String rp = FileHelpers.getRelativePath(new File(structure.storyFolder(key)), new File(structure.getStylesheetFolder(key)));
                            TBlocksXml bxml = TBlocksXml.create(ActivityHtmlStory.this, structure.getStylesheetFolder(key));
                            for (int i = 0; i <= storyCursor.getNumberOfEntities()-1; i++)
                            {
                                StoryCursorItem item = storyCursor.getEntity(i);
                                if(item.doesStyleSheetMatch(key)) {
                                    item.xslRelativePath = rp;
                                    item.blocksXml = bxml;
                                }
                            }
                            // This clears the adapter's position map, so every page reports
                            // POSITION_NONE and is made again, now taking the WebView branch for
                            // stories that got a path.
                            storyPagerAdapter.notifyDataSetChanged();
                    }
                }
            }
            default: {
                // do nothing
            }
            }
        }
    }

    /**
     * Handle interaction with the WebView
     */
    class WebViewClientImpl extends DefaultWebViewClient {

        /**
         * Used on the first finished load only and then cleared, so later loads in the same
         * WebView don't jump again.
         */
        private String anchor;

        WebViewClientImpl(String anchor) {
            super(false, null);
            this.anchor = anchor;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            logger.debug("URL " + url);
            boolean result = true;

            Uri uri = Uri.parse(url);

            // Link handling depends on the pager's current entity; with none, the URL is consumed
            // without any action.
            StoryCursorItem si = storyCursor.getEntity(pager.getCurrentItem());
            if (si == null) {
               return  result;
            }

            PageKey pageKey = si.pageKey;

            // Returning true keeps the WebView from loading the URL itself; only the default
            // branch lets DefaultWebViewClient decide.
            switch (SCHEME.valueOfByUrl(url)) {
                // iReplica specific urls
                case ADRENALIN:
                    String action = uri.getQueryParameter("action");
                    // jump to story within the iReplica
                    if ("jumpToStory".equalsIgnoreCase(action)) {
                        String id = uri.getQueryParameter("id");
                        if (TextUtils.isEmpty(id)) {
                            return true;
                        }
                        // try to find on the same page
                        int page = storyCursor.getStoryPositionById(id);
                        logger.debug("jumpToStory position " + page);

                        SIssue sIssue = publicationManager.getIssue(issueKey);
                        String path = sIssue.getStoryPathById(id);
                        logger.info("jumpToStory path " + path);

                        // The story's file path comes from the issue; an empty path ends the jump
                        // without any action.
                        if (TextUtils.isEmpty(path)) {
                            return true;
                        }
                        // set position
                        if (page != -1) {
                            pager.setCurrentItem(page, false);
                        }
                        // process jump
                        View currentView = pager.getFocusedChild();
                        if (currentView == null) {
                            return true;
                        }
                        WebView wv = (WebView) currentView.findViewById(R.id.idWebBody);
                        if (wv == null) {
                            return true;
                        }
                        final String urlPath = "file://" + path;
                        if (wv.getUrl() == null || !urlPath.equals(URLDecoder.decode(wv.getUrl()))) {
                            wv.loadUrl(urlPath);
                        }
                    } else if ("openGallery".equalsIgnoreCase(action)) {
                        String id = uri.getQueryParameter("id");
                        if (TextUtils.isEmpty(id)) {
                            // thumbnail does not have the image id, we suppose it's current story
                            id = si.story.id;
                        }
                        logger.debug("openGallery id = " + id + " from the story " + si.story.id);
                        // open gallery
                        ActivityGallery.startActivity(ActivityHtmlStory.this, pageKey, 0,
                                si.story.getGallery(id), id,
                                structure.storyFolder(pageKey.getIssueKey(), pageKey.getSectionName()) + File.separator);
                    } else if("openvideourl".equalsIgnoreCase(action)) {
                        String videoUrl = uri.getQueryParameter("url");
                        if (TextUtils.isEmpty(videoUrl)) {
                            logger.warn("url is invalid {}", uri);
                            // Leaves the switch with result still true, so the link is consumed
                            // without any action.
                            break;
                        }
                        // The url parameter is parsed again as its own Uri for the video screen.
                        ActivityWebViewVideo.startHttp(ActivityHtmlStory.this, pageKey, Uri.parse(videoUrl), si.id);
                    }
                    break;
                case YOUTUBE:
                    ActivityWebViewVideo.startYouTube(ActivityHtmlStory.this, pageKey, uri, si.id);
                    break;
                case BRIGHTCOVE:
                    ActivityBrightCoveVideo.start(ActivityHtmlStory.this, pageKey, uri, si.id);
                    break;
                default:
                   // Any other scheme gets the answer of DefaultWebViewClient.
                   result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        /**
         *
         * In onPageFinished we are doing FontSize styling and go to anchor if needed
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            logger.info("onPageFinished() " + url);
            // set font size adjust
            view.loadUrl(String.format("javascript:setTextSizeAdjust(%d)", fontSizeIndex));
            // jump to anchor
            if (anchor != null) {
                logger.info("jumping to anchor " + anchor);
                // escape the anchor so it stays inside the script's string literal
                String safeAnchor = anchor.replace("\\", "\\\\").replace("'", "\\'");
                view.loadUrl("javascript:document.location.hash='#" + safeAnchor + "';");
                // Cleared so the jump happens only once per client.
                anchor = null;
            }
            super.onPageFinished(view, url);
        }

    }
}
