/*
 * Exercises statistics collection from reading to sending, plus two edge cases. The first test
 * grants the test user a subscription and stores the publication preferences before ActivityMain
 * is built. It then shows a page and a story past the minimum view time and runs the manager's
 * private sender directly. Finally it decodes the posted form to find the event types and expects
 * the local event table to be empty. The other tests check that a zero-length database file can be
 * opened and that an audio play sent through StatisticsService reaches the database with its
 * fields converted.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import contentserver.ContentServer;
import net.elnolor.AppTest;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.ActivityStory;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Reading the sample issue stores download, page and story events, which the sender posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsManagerTest extends AppTest {
    @Test
    public void readingStoresDownloadPageAndStoryEventsThatAreSent() throws Exception {
        startServer().grantSubscription(USER_ID);
        // Stored before the activity is built so it finds them when it starts; commit writes
        // synchronously, unlike apply.
        app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).edit()
                .putString("PUBNAME", "Gazette").putString("PUBDATE", "2024-05-01").commit();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ViewGroup pager = (ViewGroup) main.get().findViewById(R.id.pager);
        // Waits up to 60 s until the pager's first child is a PagesViewGroup, that is, until pages
        // are on screen.
        runUntil(() -> pager.getChildCount() > 0 && pager.getChildAt(0) instanceof PagesViewGroup, 60000);
        Thread.sleep(2100); // a page counts once it is shown for the minimum view time (2 s)
        IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
        SPage page = PublicationManager.getInstance(app()).getIssue(key).pages.get(0);
        // Only story-type hot spots are clicked, each through the activity's own click handler;
        // the story activity it starts is fetched after the pause.
        for (Container hotSpot : page.hotSpots) {
            if (hotSpot.type == Container.TYPE.story) main.get().onPageClicked(page.getPageKey(), hotSpot);
        }
        // Pausing the main activity before the reader opens follows the order of a real switch
        // between the two screens.
        main.pause();
        Intent story = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ActivityStory> reader = Robolectric.buildActivity(ActivityStory.class, story).setup();
        // The story must stay open past the same minimum time to count.
        Thread.sleep(2100);
        reader.pause();

        // What the 20-minute timer runs.
        Field sender = StatisticsManager.class.getDeclaredField("sender");
        // The field is private, so setAccessible lifts the access check; calling run here sends
        // the stored events without waiting for the timer.
        sender.setAccessible(true);
        ((Runnable) sender.get(StatisticsManager.getInstance(app()))).run();
        runUntil(() -> sent() != null, 20000);
        Set<String> types = new HashSet<>();
        // The body is URL-encoded form data; each entry value decodes to comma-separated fields
        // with the event type second, e.g. entry=a%2Cpage%2Cb gives a,page,b and adds page.
        for (String param : new String(sent().body, StandardCharsets.UTF_8).split("&")) {
            if (param.startsWith("entry")) types.add(URLDecoder.decode(param.split("=")[1], "UTF-8").split(",")[1]);
        }
        assertTrue(types.toString(), types.contains("issue") && types.contains("page") && types.contains("story"));
        // Events that were sent are gone from the local table.
        assertEquals(0, new StatisticsDatabase(app()).getEventsCount());
    }

    @Test
    public void statisticsFileLeftWithoutTablesIsRebuilt() throws Exception {
        File file = new File(FileStructure.getInstance(app()).fileStatisticDatabase());
        file.delete();
        assertTrue(file.createNewFile()); // what a first creation cut short leaves

        // Opening the helper on the empty file must give a usable table, so the count is zero
        // rather than an error.
        assertEquals(0, new StatisticsDatabase(app()).getEventsCount());
    }

    @Test
    public void playedAudioIsStoredWithItsLengthTypeAndIssueDate() throws Exception {
        startServer();
        // The flag is written before the service starts, so the write below sees it set.
        app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).edit().putBoolean("IS_LOCALYTICS_AVAILABLE", true).commit();
        IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
        // what the audio player reports of a track listened to for 5 s
        Bundle played = new Bundle();
        played.putParcelable("ISSUE_KEY", key);
        played.putString("SECTION_NAME", "A");
        played.putInt("ISSUE_PAGE_NUMBER", 0);
        played.putString("STORY_ID", "story1");
        played.putString("SRC", "audio.mp3");
        played.putLong("DURATION", 5000);
        // The service writes the event asynchronously, hence the polling below.
        app().startService(StatisticsService.writePlayAudio(app(), played));

        // A one-element array lets the lambda store the found event, since a lambda can only
        // capture effectively final locals.
        Map<String, String>[] audio = new Map[1];
        // Each poll opens a fresh StatisticsDatabase and keeps the last event whose ADID is the
        // played source.
        runUntil(() -> {
            for (Map<String, String> event : new StatisticsDatabase(app()).readEvents()) {
                if ("audio.mp3".equals(event.get("ADID"))) audio[0] = event;
            }
            return audio[0] != null;
        }, 10000);
        // DURATION went in as 5000 ms and is stored in whole seconds: 5000 / 1000 = 5.
        assertEquals("5", audio[0].get("DURATION"));
        assertEquals("audio", audio[0].get("CONTENTTYPE"));
        // The issue date is stored in the format dateToStringForStatistic gives, not as raw
        // milliseconds.
        assertEquals(DateHelpers.dateToStringForStatistic(key.getIssDate()), audio[0].get("ISSUEDATE_MS"));
    }

    /**
     * Returns the first logContentReadingAction request the test server received, or null while
     * none has arrived, so it can be polled.
     */
    private ContentServer.Request sent() {
        for (ContentServer.Request r : server.getReceived()) {
            if ("logContentReadingAction".equals(r.methodName)) return r;
        }
        return null;
    }
}
