package net.elnolor.replica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;
import net.elnolor.AppTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resumedDownloadSendsRangeAndGivesTheSameFile() throws Exception {
        startServer().grantSubscription(USER_ID);
        String url = server.getProxyUrl() + "?methodName=getFile&name=Gazette&issueDate=2024-05-01&id=" + USER_ID;
        String whole = new File(tmp.getRoot(), "whole.zip").getPath();
        String resumed = new File(tmp.getRoot(), "resumed.zip").getPath();
        HttpConnection first = new HttpConnection(app(), url, whole);
        first.setResume(true);
        first.run();
        byte[] all = Files.readAllBytes(Paths.get(whole));
        assertTrue(all.length > 100);

        // what an interrupted download leaves: half the file and the journal of its start
        Files.write(Paths.get(resumed), Arrays.copyOf(all, all.length / 2));
        Files.copy(Paths.get(FileStructure.getJournalFilePath(whole)), Paths.get(FileStructure.getJournalFilePath(resumed)));
        HttpConnection second = new HttpConnection(app(), url, resumed);
        second.setResume(true);
        second.run();

        List<ContentServer.Request> received = server.getReceived();
        assertEquals("bytes=" + all.length / 2 + "-", received.get(received.size() - 1).range);
        assertArrayEquals(all, Files.readAllBytes(Paths.get(resumed)));
    }
}
