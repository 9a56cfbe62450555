package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import net.elnolor.AppTest;
import net.elnolor.iab.ActivitySubscriptionScreen;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.sudoku.ActivitySudoku;
import net.elnolor.ui.view.ControlledViewPager;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest extends AppTest {
    private static final IssueKey FIRST = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    private static final IssueKey SECOND = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02"));

    private ActivityMain activity;
    private ControlledViewPager pager;

    private void launch() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pager = (ControlledViewPager) activity.findViewById(R.id.pager);
    }

    private void openSampleIssue(IssueKey key) throws Exception {
        activity = openReader(key);
        pager = (ControlledViewPager) activity.findViewById(R.id.pager);
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void opensTheLatestSampleIssueAtItsFirstScreenWithPreviewsBuilt() throws Exception {
        openSampleIssue(null);
        assertEquals(SECOND.getIssDateString(), activity.getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void eachHotspotOpensItsScreen() throws Exception {
        openSampleIssue(FIRST);
        SIssue issue = PublicationManager.getInstance(activity).getIssue(FIRST);
        Map<Container.TYPE, String> opened = new HashMap<>();
        for (SPage page : issue.pages) {
            for (Container hotSpot : page.hotSpots) {
                pager.setCurrentItem(1);
                activity.onPageClicked(page.getPageKey(), hotSpot);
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
        assertNull(opened.get(Container.TYPE.html));

        boolean shown = activity.getActionBar().isShowing();
        activity.onPageClicked(issue.pages.get(0).getPageKey(), null);
        assertEquals(!shown, activity.getActionBar().isShowing());
    }

    @Test
    public void eachToolbarItemOpensItsScreen() throws Exception {
        openSampleIssue(null);
        ShadowActivity shadow = shadowOf(activity);
        Map<String, String> expected = new HashMap<>();
        expected.put(activity.getString(R.string.title_select_issue), ActivitySelectIssue.class.getName());
        expected.put(activity.getString(R.string.search), ActivitySearch.class.getName());
        expected.put(activity.getString(R.string.about), ActivityWebAbout.class.getName());
        expected.put(activity.getString(R.string.select_pub), ActivitySelectPub.class.getName());
        expected.put(activity.getString(R.string.classifieds_categories), ActivityClassifieds.class.getName());
        expected.put(activity.getString(R.string.audio_player), ActivityMediaPlayer.class.getName());
        expected.put(activity.getString(R.string.news), ActivityBreakingNews.class.getName());
        for (Map.Entry<String, String> item : expected.entrySet()) {
            assertTrue(item.getKey(), shadow.clickMenuItem(itemId(item.getKey())));
            runUntil(new Condition() {
                @Override
                public boolean holds() {
                    return shadowOf(activity).peekNextStartedActivity() != null;
                }
            }, 20000);
            assertEquals(item.getKey(), item.getValue(), nextStarted());
        }
        shadow.clickMenuItem(itemId(activity.getString(R.string.settings)));
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return activity.getFragmentManager().findFragmentById(android.R.id.content) != null;
            }
        }, 5000);
    }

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
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ISSUE_KEY", FIRST));
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                return FIRST.getIssDateString().equals(activity.getTitle().toString()) && pager.getAdapter().getCount() == 2;
            }
        }, 60000);
    }

    @Test
    public void aSubscriptionErrorOnDownloadOpensTheSubscriptionScreen() throws Exception {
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
        assertNotNull(intent.getStringExtra("FILE_NAME"));
        assertTrue(new java.io.File(intent.getStringExtra("FILE_NAME")).exists());
    }
}
