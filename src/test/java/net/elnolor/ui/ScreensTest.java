/*
 * Opens each group of screens through its public start method from a bare host Activity. It then
 * builds the started activity from the recorded intent with Robolectric and checks what its layout
 * shows: web pages, videos, a gallery, breaking news, search, the publication and issue pickers,
 * and the sudoku puzzle. Input files are written into a TemporaryFolder that JUnit deletes after
 * each test, so no test depends on another's data. Because opened pops the host's next started
 * intent and asserts its target class, each start call must be followed by its opened call before
 * the next start, or the intents fall out of step.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.android.internal.view.menu.MenuBuilder;
import com.brightcove.player.view.BrightcoveVideoView;

import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.SImage;
import net.elnolor.sudoku.ActivitySudoku;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * Each screen group opens from its start method, with the extras that method puts, on the app's
 * layouts, and shows the data it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends net.elnolor.AppTest {
    /**
     * A per-test directory for the HTML, XML and news files that the screens read; it is deleted
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A plain Activity used only as the Context that the start methods launch from. Its recorded
     * intents are what opened reads.
     */
    private Activity host;
    /**
     * A fixed issue key built from a millisecond timestamp, so no date parsing is involved. No
     * test downloads this issue.
     */
    private final IssueKey issueKey = new IssueKey("Gazette", new Date(1714521600000L));

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds, with the intent that the start method put, the activity that it asked for. */
    private <T extends Activity> T opened(Class<T> type) {
        // Removes and returns the oldest unread started intent. If the start method launched
        // nothing, it is null and getComponent throws a NullPointerException.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the views exist and
        // onResume work has run before the test inspects them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The action bar's menu, as the screen builds it into the window's menu. */
    private Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // onCreateOptionsMenu must return true, meaning the menu is to be shown; the MenuBuilder
        // then holds the items the screen added.
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu;
    }

    private File file(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Written as UTF-8, replacing any file of that name in the folder.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void webScreensLoadWhatTheyAreGiven() throws Exception {
        ActivityWebBrowser.start(host, "example.org/page");
        ActivityWebBrowser browserScreen = opened(ActivityWebBrowser.class);
        WebView browser = (WebView) browserScreen.findViewById(R.id.act_webview);
        assertEquals("http://example.org/page", shadowOf(browser).getLastLoadedUrl());
        // A fresh browser has no history, so its back item starts disabled.
        assertFalse(menu(browserScreen).findItem(R.id.go_back).isEnabled());

        File puzzle = file("crossword.html", "<html><body>Crossword</body></html>");
        ActivityWebAbout.start(host, puzzle.getAbsolutePath());
        WebView about = (WebView) opened(ActivityWebAbout.class).findViewById(R.id.web_view_body);
        assertEquals("file:///" + puzzle.getAbsolutePath() + "?hasMppAccount=0", shadowOf(about).getLastLoadedUrl());
    }

    @Test
    public void videoScreensPlayTheVideoTheyAreGiven() throws Exception {
        PageKey pageKey = new PageKey(issueKey, "A", 1);
        // The id travels in the URI's id parameter. The screen exposes it to the page script
        // through a JavaScript interface named args.
        ActivityWebViewVideo.startYouTube(host, pageKey, Uri.parse("youtube://watch?id=abc123"), "s1");
        WebView youTube = (WebView) opened(ActivityWebViewVideo.class).findViewById(R.id.webView);
        assertTrue(shadowOf(youTube).getLastLoadData().data.contains("args.getYoutubeVideoId()"));
        Object args = shadowOf(youTube).getJavascriptInterface("args");
        // The test does not import the interface object's class, so its getter is called by
        // reflection. setAccessible allows the call even if that class is not public.
        Method videoId = args.getClass().getMethod("getYoutubeVideoId");
        videoId.setAccessible(true);
        assertEquals("abc123", videoId.invoke(args));

        ActivityWebViewVideo.startHttp(host, pageKey, Uri.parse("http://example.org/clip.mp4"), "s1");
        WebView http = (WebView) opened(ActivityWebViewVideo.class).findViewById(R.id.webView);
        // An http URI is loaded directly as the web view's URL rather than wrapped in a page.
        assertEquals("http://example.org/clip.mp4", shadowOf(http).getLastLoadedUrl());

        // videoId and userToken are passed as query parameters of the bc URI.
        ActivityBrightCoveVideo.start(host, pageKey, Uri.parse("bc://video?videoId=42&userToken=token"), "s1");
        ActivityBrightCoveVideo brightCove = opened(ActivityBrightCoveVideo.class);
        // Runs the main looper's pending work so the player's start is processed before isPlaying
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((BrightcoveVideoView) brightCove.findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void galleryShowsTheCaptionAndOneDotPerImage() throws Exception {
        // Three images built from detached DOM elements that carry id, src and alt attributes.
        ArrayList<SImage> images = new ArrayList<SImage>();
        for (String alt : new String[] {"Harbour", "Bridge", "Market"}) {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("image");
            e.setAttribute("id", alt);
            e.setAttribute("src", alt + ".png");
            e.setAttribute("alt", alt);
            images.add(new SImage(e, null));
        }
        // Index 1 selects the second image, Bridge.
        ActivityGallery.startActivity(host, new PageKey(issueKey, "A", 1), 1, images, "g1", tmp.getRoot() + "/");
        ActivityGallery gallery = opened(ActivityGallery.class);

        assertEquals("Bridge", ((TextView) gallery.findViewById(R.id.imageDescription)).getText().toString());
        // One index dot per image gives three children in indexLayout, and the pager starts on the
        // chosen index.
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.indexLayout)).getChildCount());
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void breakingNewsShowsTheChosenPieceOfNews() throws Exception {
        ArrayList<SBreakingNews> news = new ArrayList<SBreakingNews>();
        // Each item's HTML file is named from its title with spaces turned into underscores; for
        // example, "Storm warning" becomes Storm_warning.html.
        for (String title : new String[] {"Calm morning", "Storm warning"}) {
            SBreakingNews n = new SBreakingNews();
            n.title = title;
            n.html = file(title.replace(' ', '_') + ".html",
                    "<html><head><title>" + title + "</title></head><body><p>" + title + " text</p></body></html>").getAbsolutePath();
            news.add(n);
        }
        // Index 1 opens the second of two items, so the title reads "2 of 2".
        ActivityBreakingNews.start(host, news, 1, issueKey);
        ActivityBreakingNews screen = opened(ActivityBreakingNews.class);
        assertEquals("2 of 2", screen.getTitle().toString());
        assertNotNull(menu(screen).findItem(R.id.menu_share).getIcon());

        // The page is filled when its background transform ends.
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.breakingNews);
        final String[] shown = new String[1];
        // Scans the pager's current children for the page titled "Storm warning" and takes the
        // data that its web view was given through loadDataWithBaseURL.
        runUntil(new Condition() {
            public boolean holds() {
                for (int c = 0; c < pager.getChildCount(); c++) {
                    View page = pager.getChildAt(c);
                    if ("Storm warning".equals(((TextView) page.findViewById(R.id.textTitle)).getText().toString())) {
                        shown[0] = shadowOf((WebView) page.findViewById(R.id.act_webview)).getLastLoadDataWithBaseURL().data;
                    }
                }
                return shown[0] != null;
            }
        }, 20000);
        assertTrue(shown[0].contains("Storm warning text"));
    }

    @Test
    public void searchWaitsForTextAndTellsWhenNothingIsFound() {
        // Both search buttons start disabled until the query field holds text. setText notifies
        // the field's listeners, and the enabling relies on that.
        ActivitySearch.start(host, issueKey);
        ActivitySearch search = opened(ActivitySearch.class);
        Button current = (Button) search.findViewById(R.id.btn_search_cur);
        assertFalse(current.isEnabled());
        assertFalse(search.findViewById(R.id.btn_search_all).isEnabled());

        ((EditText) search.findViewById(R.id.text2search)).setText("rain");
        assertTrue(current.isEnabled());
        current.performClick();
        // 200 ms of fake time lets the search post its outcome before the no-result view is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The issue is not downloaded, so it has no search database.
        assertEquals(View.VISIBLE, search.findViewById(R.id.act_search_no_result).getVisibility());
    }

    @Test
    public void selectScreensListThePublicationsAndItsIssues() throws Exception {
        // Dates use the current year; with year Y the items are dated Y-01-01 and Y-01-02.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The feed is written into FileStructure's RSS folder, creating the folder first if
        // needed.
        File rss = new File(FileStructure.getInstance(app()).rssFolder(), "rss_most_recent.xml");
        rss.getParentFile().mkdirs();
        StringBuilder items = new StringBuilder();
        for (String day : new String[] {"01", "02"}) {
            String date = year + "-01-" + day;
            // Two items of the one publication, Courier, each a default issue modified on its own
            // date and carrying a zip enclosure.
            items.append("<item><title>Courier</title><description>Day ").append(day)
                    .append("</description><cw:issueDate>").append(date).append("</cw:issueDate><cw:default>1</cw:default><cw:modified>")
                    .append(date).append("</cw:modified><enclosure type=\"application/zip\" url=\"http://localhost/issue.zip\"/></item>");
        }
        Files.write(rss.toPath(), ("<rss xmlns:cw=\"urn:x-cw\"><channel><title>Calendar</title>" + items + "</channel></rss>")
                .getBytes(StandardCharsets.UTF_8));

        // The main screen reads the stored feeds when it starts, and starts the issue list with the
        // publication that the list of publications returns.
        PublicationManager.getInstance(app()).loadOfflinePublicationsData();
        ActivitySelectPub pubs = Robolectric.buildActivity(ActivitySelectPub.class).setup().get();
        GridView pubGrid = (GridView) pubs.findViewById(R.id.grid_layout);
        assertEquals(1, pubGrid.getAdapter().getCount());
        View pub = pubGrid.getAdapter().getView(0, null, pubGrid);
        assertEquals("Courier", ((TextView) pub.findViewById(R.id.idThumbnailText)).getText().toString());
        // Clicking the grid item sets the picker's result. Its PUBNAME extra is then handed to the
        // issue screen's start method.
        pubGrid.performItemClick(pub, 0, 0);
        ActivitySelectIssue.start(host, shadowOf(pubs).getResultIntent().getStringExtra("PUBNAME"));
        ActivitySelectIssue screen = opened(ActivitySelectIssue.class);

        GridView issues = (GridView) screen.findViewById(R.id.grid_layout_issues);
        // Both feed items are listed as issues, one per date.
        assertEquals(2, issues.getAdapter().getCount());
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            View item = issues.getAdapter().getView(i, null, issues);
            labels.add(((TextView) item.findViewById(R.id.issuePreviewLabel)).getText().toString());
        }
        // Labels use the full month name, a zero-padded day and the year, so the second item reads
        // "January 02, " followed by the year.
        assertTrue(labels.toString(), labels.contains("January 02, " + year));
        assertEquals(View.GONE, screen.findViewById(R.id.calendarContainer).getVisibility());
        // The calendar starts hidden; its year grid holds 4 entries and its month grid 12.
        assertEquals(4, ((GridView) screen.findViewById(R.id.years)).getAdapter().getCount());
        assertEquals(12, ((GridView) screen.findViewById(R.id.months)).getAdapter().getCount());
    }

    @Test
    public void sudokuOpensItsPuzzleWithTheDigitKeypad() throws Exception {
        // A solved grid: cell (x, y) holds ((3y + y/3 + x) mod 9) + 1; every cell is shown.
        StringBuilder data = new StringBuilder();
        // k is the 3x3 box and i the cell within it, so each sud element lists one box row by row,
        // and x and y are the cell's column and row in the grid. For example, k = 4 and i = 0 give
        // x = 3 and y = 3, so the value is (9 + 1 + 3) mod 9 + 1 = 5.
        for (int k = 0; k < 9; k++) {
            StringBuilder answer = new StringBuilder();
            for (int i = 0; i < 9; i++) {
                int x = (k % 3) * 3 + i % 3, y = (k / 3) * 3 + i / 3;
                answer.append((3 * y + y / 3 + x) % 9 + 1);
            }
            // One sud element per box, so data holds nine of them.
            data.append("<sud answ=\"").append(answer).append("\" visible=\"111111111\"/>");
        }
        File puzzle = file("sudoku1.xml", "<puzzle><Category v=\"sudoku\"/><data>" + data + "</data></puzzle>");

        // Passes the puzzle file and the folder that holds it.
        ActivitySudoku.StartActivity(host, puzzle.getAbsolutePath(), tmp.getRoot().getAbsolutePath());
        ActivitySudoku sudoku = opened(ActivitySudoku.class);

        // The root layout must get a background, and the field must get at least one child view.
        assertNotNull(sudoku.findViewById(R.id.mainid).getBackground());
        assertTrue(((ViewGroup) sudoku.findViewById(R.id.puzzleFieldLayoutID)).getChildCount() > 0);
        ViewGroup keypad = (ViewGroup) sudoku.findViewById(R.id.keyPadLayoutID);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < keypad.getChildCount(); i++) {
            // Only Button children count, so other views in the keypad are skipped. Both ends of
            // the digit range must be present.
            if (keypad.getChildAt(i) instanceof Button) {
                keys.add(((Button) keypad.getChildAt(i)).getText().toString());
            }
        }
        assertTrue(keys.toString(), keys.contains("1") && keys.contains("9"));
    }
}
