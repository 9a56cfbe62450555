/*
 * Robolectric tests of the issue list screen. The first downloads an issue through the issue
 * manager service, enters delete mode, checks the issue and confirms, then verifies that its page
 * files, download mark and audio are gone. The second holds the cover decodes of a second screen
 * and runs them out of order, to check that a cell rebound to another issue ends up showing that
 * issue's cover.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.AppTest;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadMainPartOfIssue;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.slf4j.LoggerFactory;

/** The issue list's delete mode removes a checked issue's files and its audio rows. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelectIssueTest extends AppTest {
    /**
     * One of the two issues the server's calendar lists. It is the only one downloaded here.
     */
    private final IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));

    @Test
    public void deleteModeRemovesTheCheckedIssuesFilesAndAudio() throws Exception {
        startServer().grantSubscription(USER_ID);
        RSSManager.setUserId(app(), LoggerFactory.getLogger("test"));
        // The issue's main part is downloaded by running the service command directly rather than
        // through any screen.
        new IssueManagerServiceConnector(app(), new Intent(app(), IssueManagerService.class), 1, null)
                .run(DownloadMainPartOfIssue.create(app(), key, server.getProxyUrl() + "?methodName=getFile&name=Gazette",
                        USER_ID, "", "", false, 3));
        runUntil(() -> RSSManager.isIssueDownloaded(app(), key) && IssueManagerService.hasAudio(app(), key), 30000);
        // The pages folder is captured before the delete, so its removal can be checked
        // afterwards.
        File pages = new File(FileStructure.getInstance(app()).issueFolder(key), "pages");

        ActivitySelectIssue screen = Robolectric.buildActivity(ActivitySelectIssue.class,
                new Intent(app(), ActivitySelectIssue.class).putExtra("PUBNAME", "Gazette")).setup().get();
        GridView issues = (GridView) screen.findViewById(R.id.grid_layout_issues);
        // The list starts with both issues in the calendar.
        runUntil(() -> issues.getAdapter().getCount() == 2, 30000);
        // The first tap on delete enters delete mode.
        assertTrue(shadowOf(screen).clickMenuItem(R.string.delete_sel_issues));
        runUntil(() -> issues.getAdapter().getCount() == 1, 5000); // only downloaded issues
        // Checks the one downloaded issue by clicking its cell.
        issues.performItemClick(issues.getAdapter().getView(0, null, issues), 0, 0);
        // The second tap on delete, with an issue checked, asks for confirmation.
        assertTrue(shadowOf(screen).clickMenuItem(R.string.delete_sel_issues));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the purge retries after 3 s
            return !ShadowDialog.getLatestDialog().isShowing(); // what 26 closes the purge's progress
        }, 30000);

        // Back to two issues, because the list left delete mode after the purge.
        assertEquals(2, issues.getAdapter().getCount()); // the list left delete mode
        assertFalse(pages.exists());
        assertFalse(RSSManager.isIssueDownloaded(app(), key));
        assertFalse(IssueManagerService.hasAudio(app(), key));
    }

    @Test
    public void aRecycledCellShowsItsNewIssuesCoverWhenTheOldOnesDecodeEndsLater() throws Exception {
        startServer();
        Intent intent = new Intent(app(), ActivitySelectIssue.class).putExtra("PUBNAME", "Gazette");
        // The first screen fetches the calendar and writes both covers to disk. That screen is
        // then dropped.
        Robolectric.buildActivity(ActivitySelectIssue.class, intent).setup(); // fetches the calendar and covers
        FileStructure files = FileStructure.getInstance(app());
        for (String day : new String[] {"2024-05-01", "2024-05-02"}) {
            File cover = new File(files.getIssuePreviewPath128(files.getIssuePreviewFile(new IssueKey("Gazette", DateHelpers.dateFromString(day)))));
            // Waits until each issue's 128-size cover file exists, so the second screen only has
            // to decode them.
            runUntil(cover::exists, 30000);
        }

        List<Runnable> decodes = new ArrayList<>(); // the covers' decodes, held until the test runs them
        // From here on, each cover decode is queued in decodes rather than run.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        ActivitySelectIssue screen = Robolectric.buildActivity(ActivitySelectIssue.class, intent).setup().get();
        GridView issues = (GridView) screen.findViewById(R.id.grid_layout_issues);
        assertEquals(2, issues.getAdapter().getCount());
        // The index of the first decode queued by the two getView calls below. Earlier entries
        // belong to the screen's own setup.
        int first = decodes.size();
        // One cell is bound to issue 0 and then rebound to issue 1. This queues one decode for
        // each binding.
        View cell = issues.getAdapter().getView(0, null, issues);
        issues.getAdapter().getView(1, cell, issues); // the grid scrolled: the cell now shows the second issue
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(first + 2, decodes.size());
        // Issue 1's decode finishes first and issue 0's finishes last, so a cell that took the
        // late result would show the wrong cover.
        decodes.get(first + 1).run();
        decodes.get(first).run(); // the first issue's cover is read last
        shadowOf(Looper.getMainLooper()).idle();
        View fresh = issues.getAdapter().getView(1, null, issues);
        // assertSame compares instances, so the rebound cell must hold the very bitmap that a
        // freshly bound cell for issue 1 shows.
        assertSame(((BitmapDrawable) ((ImageView) fresh.findViewById(R.id.issuePreviewImage)).getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.issuePreviewImage)).getDrawable()).getBitmap());
    }
}
