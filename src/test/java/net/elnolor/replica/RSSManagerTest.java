/*
 * Drives a calendar download against the local test server and checks the result in two places:
 * the message posted back to the caller's handler and the issue keys the publication manager holds
 * afterwards. The handler runs on the main looper and keeps a copy of each message whose what is
 * 2, because Android recycles a Message once handleMessage returns.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elnolor.AppTest;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSManagerTest extends AppTest {

    @Test
    public void calendarDownloadFillsPublicationManagerWithBothIssues() throws Exception {
        startServer();
        // A copy-on-write list, so the test thread can read it while the handler adds to it.
        final List<Message> answers = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    answers.add(Message.obtain(msg));
                }
            }
        };

        RSSManager.getInstance(app()).downloadRSSMostRecent(handler, null, true);
        runUntil(() -> !answers.isEmpty(), 20000);

        assertEquals(1, answers.get(0).arg1);
        assertEquals(200, answers.get(0).arg2);
        // Compared as sets, so the order getAllIssueKeys returns does not matter; an extra issue
        // or a missing one fails the test.
        assertEquals(new HashSet<>(Arrays.asList(new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01")),
                        new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02")))),
                new HashSet<>(PublicationManager.getInstance(app()).getAllIssueKeys()));
    }
}
