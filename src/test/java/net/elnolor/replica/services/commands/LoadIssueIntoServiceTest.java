/*
 * Reads the chunked sample issue in ActivityMain against the stub server, watching the pager's
 * children and the getFile requests the server records. First it waits for both pages and the
 * puzzle file and checks the chunk order. Then it stops the server, deletes page 2 and its
 * previews, reopens the reader and asks IssueManagerService directly, via PickUpPage, for each
 * page. Last, it starts a new server on the same port, taps the resume button shown for page 2 and
 * expects only chunk 002 to be fetched.
 */
package net.elnolor.replica.services.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;
import net.elnolor.AppTest;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.ui.view.ControlledViewPager;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** A chunked issue (its calendar entry gives a chunk URL) read in the reader: loaded chunk by chunk, a lost chunk resumed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadIssueIntoServiceTest extends AppTest {
    private final IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    /**
     * Reassigned by each openReader call, so the helpers always read the current activity's pager.
     */
    private ControlledViewPager pager;

    private ActivityController<ActivityMain> openReader() {
        ActivityController<ActivityMain> reader = Robolectric.buildActivity(ActivityMain.class).setup();
        pager = (ControlledViewPager) reader.get().findViewById(R.id.pager);
        return reader;
    }

    /**
     * True only with exactly two children, both PagesViewGroup. Any placeholder view in either
     * slot makes it false.
     */
    private boolean bothPagesShown() {
        return pager.getChildCount() == 2 && pager.getChildAt(0) instanceof PagesViewGroup
                && pager.getChildAt(1) instanceof PagesViewGroup;
    }

    /**
     * Returns the first visible loadIssueIntoService view among the pager's children, or null when
     * none is shown.
     */
    private View resumeButton() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.loadIssueIntoService);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }

    private List<String> chunksRequested() {
        List<String> chunks = new ArrayList<>();
        for (ContentServer.Request request : server.getReceived()) {
            if ("getFile".equals(request.methodName)) {
                // Records each getFile request's "chunk" parameter, in the order the server
                // received them.
                chunks.add(request.params.get("chunk"));
            }
        }
        return chunks;
    }

    @Test
    public void aChunkedIssueLoadsChunkByChunkAndALostChunkIsResumedFromItsPage() throws Exception {
        startServer().grantSubscription(USER_ID);
        // PUBNAME and PUBDATE match the key and are committed before the reader opens, so the
        // reader opens that issue.
        app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).edit()
                .putString("PUBNAME", "Gazette").putString("PUBDATE", "2024-05-01").commit();
        ActivityController<ActivityMain> reader = openReader();
        FileStructure fs = FileStructure.getInstance(app());
        File puzzle = new File(fs.issueFolder(key), "puzzles/sudoku1.xml");
        runUntil(() -> bothPagesShown() && puzzle.isFile(), 60000);
        // the first chunk (manifest and page 1) first, then page 2's and the puzzle's, each once
        List<String> chunks = chunksRequested();
        // Chunk 001 is checked before sorting, because it must come first.
        assertEquals("001", chunks.get(0));
        // After sorting, the list must equal exactly 001, 002 and 003, so a repeated chunk fails
        // the check.
        chunks.sort(null);
        assertEquals(Arrays.asList("001", "002", "003"), chunks);

        // page 2's chunk is lost and the server is out of reach when the reader is opened again
        int port = server.getPort();
        server.stop();
        String page1 = fs.issueFolder(key) + "/pages/A1.pdf";
        String page2 = fs.issueFolder(key) + "/pages/A2.pdf";
        for (String file : new String[] {page2, fs.getIssuePagePreviewPath800(page2), fs.getIssuePagePreviewPath128(page2)}) {
            // Each delete is asserted, so a file that was never written fails here.
            assertTrue(new File(file).delete());
        }
        // The old activity goes through its full teardown before a fresh reader is opened.
        reader.pause().stop().destroy();
        openReader();

        // PickUpPage answers its client at once: built (24), or, with nothing on disk or queued, not found (25)
        List<Message> replies = new CopyOnWriteArrayList<>();
        IssueManagerServiceConnector issueMng = new IssueManagerServiceConnector(app(), new Intent(app(), IssueManagerService.class), 1,
                new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        replies.add(Message.obtain(msg));
                    }
                }));
        issueMng.run(PickUpPage.create(key, page1, null, "001", null, "0"));
        // Waits both for the reply and for the issue to stop loading before page 2 is requested,
        // so the two answers are taken one after the other.
        runUntil(() -> replies.size() == 1 && !IssueManagerService.isIssueBeingLoaded(app(), key), 20000);
        issueMng.run(PickUpPage.create(key, page2, null, "002", null, "0"));
        runUntil(() -> replies.size() == 2, 10000);
        // Page 1 still has its files and gets 24. Page 2, deleted while the server is down, gets
        // 25. Each reply names its own page path.
        assertEquals(24, replies.get(0).what);
        assertEquals(page1, replies.get(0).getData().getString(IssueManagerService.PARAM_PAGE_PATH));
        assertEquals(25, replies.get(1).what);
        assertEquals(page2, replies.get(1).getData().getString(IssueManagerService.PARAM_PAGE_PATH));

        // swiping to page 2 gets the reader the same answer: it offers to resume, which fetches the
        // chunk again, and the page shows once built
        pager.setCurrentItem(1);
        runUntil(() -> resumeButton() != null, 10000);
        // A new server starts with an empty request log, so the check below counts only the
        // requests made after the resume.
        server = new ContentServer(new File("stubs/server-data"), port);
        // The click comes only once the server is back on the old port.
        resumeButton().performClick();
        runUntil(this::bothPagesShown, 30000);
        assertEquals(Arrays.asList("002"), chunksRequested());
    }
}
