/*
 * Sends DownloadMainPartOfIssue through IssueManagerServiceConnector to the stub server and checks
 * the replies and files it leaves. The download helper starts the server, grants the subscription
 * when asked, stores the user id, runs the command and waits for the first collected reply.
 * toClient keeps copies of what 6 and 26 messages only and is shared within a test, so a second
 * run appends after the first run's reply. Results are read back through FileStructure paths
 * (manifest, page PDFs and their two preview sizes), from the server's getFile count, or from
 * RSSManager and hasAudio after a second, newer issue is downloaded.
 */
package net.elnolor.replica.services.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;
import net.elnolor.AppTest;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

/**
 * An issue download sent to IssueManagerService as the app sends it, answered with what 6; it
 * purges the older issues beyond the number kept, answered with what 26.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMainPartOfIssueTest extends AppTest {
    /**
     * One fixed issue, Gazette of 2024-05-01. Every path checked below is derived from it.
     */
    private final IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    private final List<Message> toClient = new CopyOnWriteArrayList<>();

    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every other message code is ignored, so toClient.get(0) is always the first 6 or 26
            // to arrive.
            if (msg.what == 6 || msg.what == 26) {
                // Message.obtain(msg) keeps a copy, because the Looper recycles the delivered
                // Message once handleMessage returns.
                toClient.add(Message.obtain(msg));
            }
        }
    });

    /** Sends the command through IssueManagerServiceConnector and runs the app until what 6 arrives. */
    private Message download(boolean subscriber) throws Exception {
        startServer();
        if (subscriber) {
            server.grantSubscription(USER_ID);
        }
        RSSManager.setUserId(app(), LoggerFactory.getLogger("test"));
        run(key, "");
        // Waits up to 30 s for any collected reply. Its first entry is taken as the download's
        // result.
        runUntil(() -> !toClient.isEmpty(), 30000);
        return toClient.get(0);
    }

    private void run(IssueKey issue, String totalNumberOfIssues) {
        // Each call builds a new connector with the test's client Messenger, so the service's
        // replies land in toClient.
        new IssueManagerServiceConnector(app(), new Intent(app(), IssueManagerService.class), 1, client)
                .run(DownloadMainPartOfIssue.create(app(), issue, server.getProxyUrl() + "?methodName=getFile&name=Gazette",
                        USER_ID, "", totalNumberOfIssues, false, 3));
    }

    @Test
    public void downloadLeavesManifestPagesAndPreviewsAndReportsSuccess() throws Exception {
        Message done = download(true);

        // Success is read from the reply's Bundle, along with the HTTP code 200.
        assertTrue(done.getData().getBoolean("DownloadIssue.SUCCESS"));
        assertEquals(200, done.getData().getInt("DownloadIssue.CODE"));
        FileStructure fs = FileStructure.getInstance(app());
        assertTrue(new File(fs.issueManifestFile(key)).isFile());
        for (String page : new String[] {"A1.pdf", "A2.pdf"}) {
            String pdf = fs.issueFolder(key) + "/pages/" + page;
            assertTrue(pdf, new File(pdf).isFile());
            File big = new File(fs.getIssuePagePreviewPath800(pdf));
            File small = new File(fs.getIssuePagePreviewPath128(pdf));
            // Previews can still be written after the reply, so both sizes are polled for up to 30
            // s per page instead of being checked once.
            runUntil(() -> big.isFile() && small.isFile(), 30000);
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h626dp") // pages are previewed 313 px wide, which scales to 207.9 px for the 208 px small preview
    public void downloadLeavesSmallPreviewsWhenTheirScalingEndsBelowAWholePixel() throws Exception {
        download(true);

        FileStructure fs = FileStructure.getInstance(app());
        File small = new File(fs.getIssuePagePreviewPath128(fs.issueFolder(key) + "/pages/A1.pdf"));
        // Only the small preview is awaited. If its scaled size never yields a file, the test
        // fails by timeout rather than by an assertion.
        runUntil(small::isFile, 30000);
    }

    @Test
    public void downloadRefusedForNoSubscriptionReportsFailureWithoutRetry() throws Exception {
        // No subscription is granted, so the server refuses the download.
        Message done = download(false);

        assertFalse(done.getData().getBoolean("DownloadIssue.SUCCESS"));
        // A refusal reports -1, not an HTTP status.
        assertEquals(-1, done.getData().getInt("DownloadIssue.CODE"));
        int requests = 0;
        for (ContentServer.Request r : server.getReceived()) {
            if ("getFile".equals(r.methodName)) requests++;
        }
        // Exactly one getFile request means the refused download was not tried again.
        assertEquals(1, requests);
        // The failed download writes no manifest for the issue.
        assertFalse(new File(FileStructure.getInstance(app()).issueManifestFile(key)).exists());
    }

    @Test
    public void downloadPurgesTheOlderIssuesBeyondTheNumberKeptWithTheirAudio() throws Exception {
        download(true);
        // Audio is present after the first download, so its absence at the end shows that the
        // purge removed it.
        assertTrue(IssueManagerService.hasAudio(app(), key));
        IssueKey newer = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02"));
        // Passing "1" as totalNumberOfIssues keeps one issue, which leaves the older 2024-05-01
        // issue beyond the number kept.
        run(newer, "1");
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the purge retries after 3 s
            // Reads the last message, not the first, since toClient still holds the first
            // download's what 6.
            return toClient.get(toClient.size() - 1).what == 26;
        }, 30000);

        assertTrue(RSSManager.isIssueDownloaded(app(), newer));
        assertFalse(RSSManager.isIssueDownloaded(app(), key));
        // The old issue's pages folder must be gone, not merely its downloaded flag cleared.
        assertFalse(new File(FileStructure.getInstance(app()).issueFolder(key), "pages").exists());
        assertFalse(IssueManagerService.hasAudio(app(), key));
    }
}
