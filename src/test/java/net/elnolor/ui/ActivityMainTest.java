/*
 * Robolectric tests of the main reader screen covering opening sample issues, page hotspots,
 * toolbar items, icons and links that arrive from the content server, the issue picker's result,
 * the pages dialog, jumplines, a purge during a download, and a subscription error. Each test
 * first calls launch or openSampleIssue, which set the activity and pager fields that the rest of
 * the test reads. nextStarted pops the next intent the activity started and reduces it to a class
 * name or an action, so assertions compare plain strings. Anything the screen does in the
 * background is awaited with AppTest's runUntil, which polls a condition until a timeout given in
 * milliseconds.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;

import net.elnolor.AppTest;
import net.elnolor.iab.ActivitySubscriptionScreen;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.sudoku.ActivitySudoku;
import net.elnolor.ui.view.ControlledViewPager;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest extends AppTest {
    /**
     * Two issues of the same publication, one day apart. The first test expects SECOND's title
     * when no key is given, so SECOND is the issue opened by default.
     */
    private static final IssueKey FIRST = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    private static final IssueKey SECOND = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02"));

    /**
     * Set by launch or openSampleIssue. Every test calls one of them before touching this field or
     * pager.
     */
    private ActivityMain activity;
    private ControlledViewPager pager;

    /**
     * setup drives the activity through create, start and resume without asking for any particular
     * issue. The pager is then looked up from the finished layout.
     */
    private void launch() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pager = (ControlledViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * Delegates to AppTest's openReader. A null key opens the default issue, which the first test
     * checks is SECOND.
     */
    private void openSampleIssue(IssueKey key) throws Exception {
        activity = openReader(key);
        pager = (ControlledViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees a newer
     * start. A component gives its class name, and an implicit intent gives its action: the mail
     * hotspot yields ACTION_SEND. The result is null when nothing was started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void opensTheLatestSampleIssueAtItsFirstScreenWithPreviewsBuilt() throws Exception {
        // Opening without a key must land on SECOND at screen 0, and the issue must have been
        // built into two screens.
        openSampleIssue(null);
        assertEquals(SECOND.getIssDateString(), activity.getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void eachHotspotOpensItsScreen() throws Exception {
        // Every hotspot of every page of FIRST is clicked, and the result is kept per hotspot
        // type. A later hotspot of the same type overwrites an earlier one's entry.
        openSampleIssue(FIRST);
        SIssue issue = PublicationManager.getInstance(activity).getIssue(FIRST);
        Map<Container.TYPE, String> opened = new HashMap<>();
        for (SPage page : issue.pages) {
            for (Container hotSpot : page.hotSpots) {
                // Reset to screen 1 before each click, so a jumpline that moves the pager to
                // screen 0 can be told apart from one that leaves it in place.
                pager.setCurrentItem(1);
                activity.onPageClicked(page.getPageKey(), hotSpot);
                // A jumpline records the screen it reached. Other types record what nextStarted
                // popped, which is null when the click started nothing.
                opened.put(hotSpot.type, hotSpot.type == Container.TYPE.jumpline
                        ? "screen " + pager.getCurrentItem() : nextStarted());
            }
        }
        assertEquals(ActivityStory.class.getName(), opened.get(Container.TYPE.story));
        assertEquals(ActivitySudoku.class.getName(), opened.get(Container.TYPE.crossword));
        assertEquals(ActivityGallery.class.getName(), opened.get(Container.TYPE.gallery));
        assertEquals(ActivityWebViewVideo.class.getName(), opened.get(Container.TYPE.video));
        assertEquals(ActivityWebBrowser.class.getName(), opened.get(Container.TYPE.ad));
        assertEquals(Intent.ACTION_SEND, opened.get(Container.TYPE.mail));
        assertEquals("screen 0", opened.get(Container.TYPE.jumpline));
        // Null here holds both when FIRST has no html hotspot and when its html hotspots started
        // nothing.
        assertNull(opened.get(Container.TYPE.html));

        // A click with no hotspot must toggle the action bar, whichever state it starts in.
        boolean shown = activity.getActionBar().isShowing();
        activity.onPageClicked(issue.pages.get(0).getPageKey(), null);
        assertEquals(!shown, activity.getActionBar().isShowing());
    }

    @Test
    public void eachToolbarItemOpensItsScreen() throws Exception {
        openSampleIssue(null);
        ShadowActivity shadow = shadowOf(activity);
        // Maps each toolbar title to the screen its item must start. Titles are resolved through
        // itemId, so the test does not depend on the menu ids.
        Map<String, String> expected = new HashMap<>();
        expected.put(activity.getString(R.string.title_select_issue), ActivitySelectIssue.class.getName());
        expected.put(activity.getString(R.string.search), ActivitySearch.class.getName());
        expected.put(activity.getString(R.string.about), ActivityWebAbout.class.getName());
        expected.put(activity.getString(R.string.select_pub), ActivitySelectPub.class.getName());
        expected.put(activity.getString(R.string.classifieds_categories), ActivityClassifieds.class.getName());
        expected.put(activity.getString(R.string.audio_player), ActivityMediaPlayer.class.getName());
        for (Map.Entry<String, String> item : expected.entrySet()) {
            assertTrue(item.getKey(), shadow.clickMenuItem(itemId(item.getKey())));
            // peekNextStartedActivity leaves the intent queued, so nextStarted can still pop and
            // check it below. The first argument of each assertion names the item that failed.
            runUntil(new Condition() {
                @Override
                public boolean holds() {
                    return shadowOf(activity).peekNextStartedActivity() != null;
                }
            }, 20000);
            assertEquals(item.getKey(), item.getValue(), nextStarted());
        }
        // Settings starts no activity. The test passes once a fragment appears in the settings
        // container.
        shadow.clickMenuItem(itemId(activity.getString(R.string.settings)));
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return activity.getFragmentManager().findFragmentById(R.id.settings) != null;
            }
        }, 5000);
    }

    @Test
    public void theDailyDealsItemShowsOnceTheServerNamesItsLinkAndOpensIt() throws Exception {
        // The subscription is granted before launch. The daily deals item only joins the menu once
        // the server has named its link, so its presence is polled. Its id is the icon's ordinal.
        startServer().grantSubscription(USER_ID);
        launch();
        runUntil(() -> shadowOf(activity).getOptionsMenu().findItem(IconCache.ICON.DAILY_DEALS.ordinal()) != null, 20000);
        assertTrue(shadowOf(activity).clickMenuItem(IconCache.ICON.DAILY_DEALS.ordinal()));
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebBrowser.class.getName(), browser.getComponent().getClassName());
        // The expected link is built from the running server's port.
        assertEquals("http://localhost:" + server.getPort() + "/files/web/weather.html",
                browser.getStringExtra(ActivityWebBrowser.PARAM_URL));
    }

    @Test
    public void theMenuShowsTheServersToolbarIconsOnceTheCalendarArrives() throws Exception {
        startServer();
        launch();
        // The news icon is replaced after launch, so the pixel check is polled rather than
        // asserted once.
        runUntil(() -> {
            android.view.MenuItem news = shadowOf(activity).getOptionsMenu().findItem(IconCache.ICON.NEWS.ordinal());
            return ((BitmapDrawable) news.getIcon()).getBitmap().getPixel(12, 12) == 0xFFE06000; // the server's news.png
        }, 20000);
    }

    /**
     * Linear scan of the options menu. contentEquals compares the title CharSequence by content.
     * An absent title fails the test with an AssertionError that names it.
     */
    private int itemId(String title) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i).getItemId();
            }
        }
        throw new AssertionError("no toolbar item " + title);
    }

    @Test
    public void theIssuePickersChoiceIsOpened() throws Exception {
        openSampleIssue(null);
        assertTrue(shadowOf(activity).clickMenuItem(itemId(activity.getString(R.string.title_select_issue))));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Answers the picker as a successful pick carrying FIRST under ISSUE_KEY. The title and
        // the two screens are then polled, because the switch to FIRST completes asynchronously.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ISSUE_KEY", FIRST));
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return FIRST.getIssDateString().equals(activity.getTitle().toString()) && pager.getAdapter().getCount() == 2;
            }
        }, 60000);
    }

    @Test
    public void thePagesDialogsPreviewStaysDrawableWhenItsModelIsSetAgain() throws Exception {
        openSampleIssue(FIRST);
        assertTrue(shadowOf(activity).clickMenuItem(itemId(activity.getString(R.string.pages))));
        // The pages item opens an alert dialog whose view is a grid backed by GalleryPagesAdapter.
        GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        GalleryPagesAdapter pages = (GalleryPagesAdapter) grid.getAdapter();
        // The 128-size preview path of page 0 is derived from the first entity's path. The wait
        // for that file ensures the cell has something to read.
        File file = new File(FileStructure.getInstance(activity).getIssuePagePreviewPath128(((Entity) pages.getItem(0)).path));
        runUntil(file::exists, 20000);
        ImageView preview = (ImageView) pages.getView(0, null, grid).findViewById(R.id.page_preview);
        Drawable waiting = activity.getDrawable(R.drawable.test_wait_please); // the cell's image until its preview is read
        // Drawables from the same resource share their constant state, so a different constant
        // state means the cell's placeholder has been replaced by the preview.
        runUntil(() -> preview.getDrawable().getConstantState() != waiting.getConstantState(), 20000);
        // The activity's private model is read by reflection and set on the adapter again.
        pages.setModel(ReflectionHelpers.<ScreenModel>getField(activity, "model"), null); // without a fragment manager
        preview.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))); // throws on a recycled preview
    }

    @Test
    public void aJumplineToAPageTheIssueLacksLeavesTheReaderOnItsScreen() throws Exception {
        openSampleIssue(SECOND);
        // A jumpline to page "9", which SECOND does not contain. Starting from screen 1, the pager
        // must not move.
        Container jumpline = new Container();
        jumpline.type = Container.TYPE.jumpline;
        jumpline.targetPage = "9";
        pager.setCurrentItem(1);
        activity.onPageClicked(PublicationManager.getInstance(activity).getIssue(SECOND).pages.get(1).getPageKey(), jumpline);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPurgeWhileThePickedIssueDownloadsLeavesTheReaderOnIt() throws Exception {
        openSampleIssue(SECOND);
        // The port is kept so that a silent socket, and later a new server, can take the same
        // address the app is downloading from.
        int port = server.getPort();
        server.stop();
        // the server's address answers nothing for now: the picked issue's download stays under way
        List<Socket> held = new CopyOnWriteArrayList<>();
        // Backlog 50 on the loopback address. The socket accepts connections but never writes, so
        // a download started against it neither finishes nor fails.
        ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            try {
                // Loops until silent.close() below makes accept throw. The catch then ends the
                // thread, which lets join return.
                while (true) {
                    held.add(silent.accept());
                }
            } catch (Exception closed) {
            }
        });
        accepting.start();
        assertTrue(shadowOf(activity).clickMenuItem(itemId(activity.getString(R.string.title_select_issue))));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("ISSUE_KEY", FIRST));
        // The purge is run only after FIRST's download has started, so it overlaps that download.
        runUntil(() -> RSSManager.isIssueDownloadWasStarted(activity, FIRST), 20000);
        new IssueManagerServiceConnector(app(), new Intent(app(), IssueManagerService.class), 1, null)
                .run(PurgeIssue.purgeIssue(new ArrayList<Bundle>())); // a purge of other issues ends: reply 26
        // A plain wall-clock wait of 2 s, with runUntil's 5 s limit as an upper bound. It gives
        // the purge's reply time to reach the activity before the title is checked.
        long end = System.currentTimeMillis() + 2000;
        runUntil(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(FIRST.getIssDateString(), activity.getTitle().toString());

        // Closing the server socket ends the accepting thread. Closing each held socket drops the
        // open connections, so the stalled download can fail and retry.
        silent.close();
        accepting.join();
        for (Socket socket : held) {
            socket.close();
        }
        // A fresh ContentServer is started on the same port with the stub data, and the
        // subscription is granted again.
        server = new ContentServer(new File("stubs/server-data"), port);
        server.grantSubscription(USER_ID);
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the download's retry
            return RSSManager.isIssueDownloaded(activity, FIRST) && pager.getAdapter().getCount() == 2
                    && FIRST.getIssDateString().equals(activity.getTitle().toString());
        }, 60000);
    }

    @Test
    public void aKeptIssueTheCalendarNoLongerHoldsOpensTheDefaultIssue() throws Exception {
        // A key for an issue outside the two sample issues must fall back to the default issue,
        // SECOND.
        openSampleIssue(new IssueKey("Gazette", DateHelpers.dateFromString("2024-04-30")));
        assertEquals(SECOND.getIssDateString(), activity.getTitle().toString());
    }

    @Test
    public void aSubscriptionErrorOnDownloadOpensTheSubscriptionScreenWhoseFailureIsTold() throws Exception {
        // The server is started without granting a subscription. The launch's download then ends
        // in the subscription screen, which is the only start this test waits for.
        startServer();
        launch();
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, 60000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySubscriptionScreen.class.getName(), intent.getComponent().getClassName());
        // FILE_NAME must name a file that already exists when the subscription screen is started.
        assertNotNull(intent.getStringExtra("FILE_NAME"));
        assertTrue(new java.io.File(intent.getStringExtra("FILE_NAME")).exists());

        shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null); // signup failed on the server
        // A RESULT_FIRST_USER result must show a dialog whose sole view is a TextView with the
        // no-valid-subscription message.
        assertEquals(activity.getString(R.string.no_valid_subscription),
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }
}
