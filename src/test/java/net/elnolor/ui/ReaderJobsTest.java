/*
 * Drives the reader end to end under Robolectric with native graphics. Each test opens an issue in
 * ActivityMain, taps a hotspot through onPageClicked, builds the activity that the tap started
 * from its recorded intent, and checks what that screen loaded or shows. Story pages are checked
 * after the JDK's TransformerFactory applies the xml-stylesheet that each loaded file names, so
 * the assertions see laid-out text rather than the raw file. Swipes are faked on a ViewPager and
 * the main looper is advanced by hand. Tests must call openIssue first, because tap and
 * returnToMain read the main field that it sets.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.android.internal.view.menu.MenuBuilder;
import com.brightcove.player.view.BrightcoveVideoView;

import net.elnolor.AppTest;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.ui.story.ActivityHtmlStory;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reading jobs from a tap on the sample issue's page in ActivityMain: stories (plain and HTML),
 * search, galleries and videos, each started screen run on the downloaded issue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest extends AppTest {
    /**
     * Two issues of one publication. tap looks up hotspot ids (s1, s2, g1, v1 to v5) only in the
     * issue it is passed, so each test taps in the issue it opened.
     */
    private static final IssueKey FIRST = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    private static final IssueKey SECOND = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02"));

    /**
     * Set by openIssue and read by tap, returnToMain and the tests. JUnit makes a fresh instance
     * for each test, so nothing carries over between tests.
     */
    private ActivityMain main;
    /**
     * Kept so that a test can move the main pager away from the tapped page and later check that
     * the returned result moved it back.
     */
    private ViewPager mainPager;

    /** Opens ActivityMain on the issue (downloaded from the server) and waits for its pages. */
    private void openIssue(IssueKey key) throws Exception {
        main = openReader(key);
        mainPager = (ViewPager) main.findViewById(R.id.pager);
    }

    /** Taps the hotspot on its page of the open issue and gives the screen that ActivityMain started. */
    private Intent tap(IssueKey key, String hotSpotId) {
        // Scans every page of the issue as PublicationManager holds it, in page order, and every
        // hotspot on each page. The first hotspot whose id matches wins, so a duplicate id on a
        // later page is never tapped.
        for (SPage page : PublicationManager.getInstance(main).getIssue(key).pages) {
            for (Container hotSpot : page.hotSpots) {
                if (hotSpotId.equals(hotSpot.id)) {
                    // Calls the click handler directly rather than dispatching a touch, so the
                    // hotspot's position on screen plays no part.
                    main.onPageClicked(page.getPageKey(), hotSpot);
                    // Robolectric records started activities instead of launching them. This pops
                    // the oldest one not yet read, and gives null if the click started nothing.
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        // Reached only when no page of the issue has the id, so a wrong id fails loudly instead of
        // returning null.
        throw new AssertionError("no hotspot " + hotSpotId);
    }

    /** The web view of the pager's page that loaded a file of this name, once it is there. */
    private WebView page(final ViewGroup pager, final String file) throws Exception {
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the match back.
        final WebView[] found = new WebView[1];
        // Pages are built and loaded asynchronously, so the scan is handed to runUntil and
        // repeated until it finds a match; 20000 is the limit passed with it.
        runUntil(() -> {
            // Only the pager's current child views are searched, so a page that has not been
            // created yet cannot be found. A child without idWebBody gives a null body and is
            // skipped.
            for (int i = 0; i < pager.getChildCount(); i++) {
                WebView body = (WebView) pager.getChildAt(i).findViewById(R.id.idWebBody);
                String url = body == null ? null : shadowOf(body).getLastLoadedUrl();
                // Matching on "/" plus the name keeps story1.xhtml from also matching a file such
                // as xstory1.xhtml. If two children loaded the same file, the later child wins.
                if (url != null && url.endsWith("/" + file)) {
                    found[0] = body;
                }
            }
            // The array is never reset between polls, so once a match is seen the wait ends.
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** What a browser shows for the story page: the page's own xml-stylesheet applied to it. */
    private static String transformed(WebView body) throws Exception {
        File page = new File(Uri.parse(shadowOf(body).getLastLoadedUrl()).getPath());
        TransformerFactory factory = TransformerFactory.newInstance();
        // Reads the file's xml-stylesheet processing instruction. Null media, title and charset
        // ask for its default stylesheet.
        Source xsl = factory.getAssociatedStylesheet(new StreamSource(page), null, null, null);
        StringWriter out = new StringWriter();
        // StreamSource(File) takes its system id from the file, so relative hrefs in the page and
        // its stylesheet resolve against the page's own folder.
        factory.newTransformer(xsl).transform(new StreamSource(page), new StreamResult(out));
        return out.toString();
    }

    /** A swipe to the next page; the pager settles there when a frame is drawn after its scroll time. */
    private static void swipeLeft(ViewPager pager) {
        // Fake dragging moves the pager as a finger would, without real MotionEvents. Ten steps of
        // a fifteenth of the width drag two thirds of a page to the left: on a 480 px pager that
        // is 32 px a step and 320 px in all.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 15f);
        }
        pager.endFakeDrag();
        View root = pager.getRootView();
        // Drawing into this off-screen bitmap runs the children's computeScroll, which advances
        // the pager's settle animation. The root view must be laid out with a non-zero size, or
        // createBitmap throws.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Three rounds of 400 ms of fake time, each followed by a frame, so that a later frame
        // lands after the scroll time has run out. The final 100 ms lets work posted on settling
        // run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(frame);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Sends the screen's result back to ActivityMain as Android would when the screen finishes. */
    private void returnToMain(Intent started, Activity screen) {
        // Robolectric delivers no results by itself. This feeds the screen's result code and
        // intent into ActivityMain's onActivityResult, matched to the request by the started
        // intent, so the screen must have set its result before this call.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Follows a plain story from tap to return: layout by the downloaded stylesheet, a swipe to
     * the second story, the text-size control, and the page that ActivityMain goes back to.
     */
    @Test
    public void aStoryIsLaidOutByTheIssuesStylesheetsSwipesToTheNextAndReturnsItsPage() throws Exception {
        openIssue(FIRST);
        Intent started = tap(FIRST, "s1");
        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, started).setup().get();
        ViewPager stories = (ViewPager) story.findViewById(R.id.stories);
        // The server's stylesheet puts the title in the page; the breakout has its own view.
        String first = transformed(page(stories, "story1.xhtml"));
        // The assertion message is the whole transformed page, so a failure shows what the
        // stylesheet produced.
        assertTrue(first, first.contains("<h1>Town opens new library</h1>") && first.contains("Main Street"));
        assertFalse(first, first.contains("Open daily"));

        swipeLeft(stories);
        // The title counts the current story, one-based, out of all the stories in the story
        // pager.
        assertEquals("2 of 2", story.getTitle().toString());
        WebView second = page(stories, "story3.xhtml");
        assertTrue(transformed(second).contains("The council approved the budget"));

        // A MenuBuilder is passed to onCreateOptionsMenu so that the test can reach item 0's
        // action view, which holds the text-size SeekBar.
        Menu toolbar = new MenuBuilder(story);
        story.onCreateOptionsMenu(toolbar);
        SeekBar textSize = (SeekBar) toolbar.getItem(0).getActionView().findViewById(R.id.seekBar);
        // Progress 2 must set LARGER on the visible web view and also be stored as index 2 under
        // FONT_SIZE_INDEX in iReplica_prefs.
        textSize.setProgress(2);
        assertEquals(WebSettings.TextSize.LARGER, second.getSettings().getTextSize());
        assertEquals(2, app().getSharedPreferences("iReplica_prefs", 0).getInt(ActivityStory.FONT_SIZE_INDEX, 0));

        // Moving the main pager to item 0 first means the later check for item 1 passes only if
        // the story's result moved it back. The test expects onBackPressed to set that result.
        mainPager.setCurrentItem(0);
        story.onBackPressed();
        returnToMain(started, story);
        assertEquals(1, mainPager.getCurrentItem());
    }

    @Test
    public void whenTheStylesheetsCantBeDownloadedTheBundledOnesLayOutTheStory() throws Exception {
        openIssue(FIRST);
        // Stopping the server after the issue is open leaves the issue's files on the device but
        // makes the stylesheet download fail. The bundled stylesheet is told apart by its
        // setTextSizeAdjust script.
        server.stop();
        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, tap(FIRST, "s1")).setup().get();
        String page = transformed(page((ViewGroup) story.findViewById(R.id.stories), "story1.xhtml"));
        assertTrue(page, page.contains("setTextSizeAdjust") && page.contains("Main Street"));
    }

    @Test
    public void anHtmlStoryOpensSwipesChangesItsTextSizeAndReturnsItsPage() throws Exception {
        openIssue(SECOND);
        Intent started = tap(SECOND, "s2");
        // A tap on s2 must choose ActivityHtmlStory, so the component class is checked before the
        // activity is built from the intent.
        assertEquals(ActivityHtmlStory.class.getName(), started.getComponent().getClassName());
        ActivityHtmlStory story = Robolectric.buildActivity(ActivityHtmlStory.class, started).setup().get();
        ViewPager stories = (ViewPager) story.findViewById(R.id.stories);
        // Only waits for the first page to load; the returned view is not needed.
        page(stories, "story2.html");

        swipeLeft(stories);
        assertEquals(1, stories.getCurrentItem());
        WebView second = page(stories, "story4.html");
        // The action bar's text-size button applies the new size to the current page by loading a
        // javascript: URL, so the last loaded URL carries the value.
        story.getActionBar().getCustomView().findViewById(R.id.imageButtonTextSize).performClick();
        assertEquals("javascript:setTextSizeAdjust(3)", shadowOf(second).getLastLoadedUrl());

        mainPager.setCurrentItem(0);
        story.onBackPressed();
        returnToMain(started, story);
        assertEquals(1, mainPager.getCurrentItem());
    }

    @Test
    public void searchFindsStoriesInTheIssueAndInAllIssuesAndOpensOne() throws Exception {
        openIssue(SECOND);
        // SECOND is opened through openReader and FIRST then through ActivityMain.openIssue, so
        // the two searches cover a current issue and another one on the device. The wait ends when
        // FIRST is downloaded and its date string is the main title, or at the 60000 limit.
        main.openIssue(FIRST);
        runUntil(() -> RSSManager.isIssueDownloaded(main, FIRST) && FIRST.getIssDateString().equals(main.getTitle().toString()), 60000);
        // The menu item id is the SEARCH icon's ordinal, so the menu's ids must follow the
        // IconCache.ICON order.
        assertTrue(shadowOf(main).clickMenuItem(IconCache.ICON.SEARCH.ordinal()));
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView results = (ListView) search.findViewById(R.id.act_search_ListView);

        ((EditText) search.findViewById(R.id.text2search)).setText("the");
        search.findViewById(R.id.btn_search_cur).performClick();
        // Advances the main looper 200 ms so the search's posted updates reach the list before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(titles(results).toString(), 2, results.getAdapter().getCount());
        search.findViewById(R.id.btn_search_all).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<String> all = titles(results);
        assertEquals(all.toString(), 4, all.size());

        // The result is found by its title rather than its position, since the order across issues
        // is not asserted. A missing title gives -1.
        int council = all.indexOf("Council approves the budget");
        // getView builds a fresh row, and clicking it runs the row's own listener, which starts
        // the story screen from the search screen.
        results.getAdapter().getView(council, null, results).performClick();
        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(transformed(page((ViewGroup) story.findViewById(R.id.stories), "story3.xhtml")).contains("The council approved"));
    }

    /**
     * Builds each row from the adapter and reads its idSearchItemHead text, so no layout pass of
     * the ListView is needed. The list serves both as counts and as assertion messages.
     */
    private static List<String> titles(ListView results) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            titles.add(((TextView) results.getAdapter().getView(i, null, results).findViewById(R.id.idSearchItemHead)).getText().toString());
        }
        return titles;
    }

    @Test
    public void galleriesOpenOnTheTappedImageAndVideosInTheScreenTheirSchemeNames() throws Exception {
        openIssue(FIRST);
        // Hotspot g1 opens the gallery on its tapped image, whose caption is "The new library".
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class, tap(FIRST, "g1")).setup().get();
        assertEquals("The new library", ((TextView) gallery.findViewById(R.id.imageDescription)).getText().toString());

        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, tap(FIRST, "s1")).setup().get();
        page((ViewGroup) story.findViewById(R.id.stories), "story1.xhtml");
        ViewPager storyGallery = (ViewPager) story.findViewById(R.id.id_gallery);
        // Moved without animation to the second image, so the tap must carry index 1 into the
        // gallery screen.
        storyGallery.setCurrentItem(1, false);
        // A tap on the story's gallery, a single tap once the double-tap time has passed.
        long now = SystemClock.uptimeMillis();
        // Both events use now as the down time, and the up comes 50 ms later at the same point.
        // The 500 ms idle below must exceed the double-tap timeout for the confirmed single tap to
        // fire.
        storyGallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        storyGallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(story).getNextStartedActivity();
        gallery = Robolectric.buildActivity(ActivityGallery.class, started).setup().get();
        assertEquals("The reading room", ((TextView) gallery.findViewById(R.id.imageDescription)).getText().toString());
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewPager)).getCurrentItem());

        // The video hotspots are routed to three screens: v1, v2 and v5 to ActivityWebViewVideo,
        // v3 to ActivityBrightCoveVideo and v4 to ActivityVideoPlayer. The web-view variants are
        // told apart by which load call their web view received.
        WebView page = (WebView) Robolectric.buildActivity(ActivityWebViewVideo.class, tap(FIRST, "v1")).setup().get().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/files/web/video.html"));
        WebView youTube = (WebView) Robolectric.buildActivity(ActivityWebViewVideo.class, tap(FIRST, "v2")).setup().get().findViewById(R.id.webView);
        // The YouTube variant loads an inline page through loadData, whose script asks for the
        // video id instead of loading a URL.
        assertTrue(shadowOf(youTube).getLastLoadData().data.contains("getYoutubeVideoId"));
        ActivityBrightCoveVideo brightCove = Robolectric.buildActivity(ActivityBrightCoveVideo.class, tap(FIRST, "v3")).setup().get();
        // Idles the main looper so the player's posted start runs before isPlaying is read.
        ShadowLooper.idleMainLooper();
        assertTrue(((BrightcoveVideoView) brightCove.findViewById(R.id.video_view)).isPlaying());
        VideoView clip = (VideoView) Robolectric.buildActivity(ActivityVideoPlayer.class, tap(FIRST, "v4")).setup().get().findViewById(R.id.video);
        assertTrue(shadowOf(clip).getVideoURIString().endsWith("/files/web/clip.mp4"));
        WebView wibbitz = (WebView) Robolectric.buildActivity(ActivityWebViewVideo.class, tap(FIRST, "v5")).setup().get().findViewById(R.id.webView);
        // v5 is loaded through loadDataWithBaseURL, and its script reads the hotspot's attributes
        // through args.
        assertTrue(shadowOf(wibbitz).getLastLoadDataWithBaseURL().data.contains("args.getAttributes()"));
    }
}
