/*
 * Tests resumable downloads. halfDownloaded fetches a whole issue from the content server, then
 * mimics an interrupted download by writing half its bytes to another path and copying the journal
 * that goes with it; resume builds a second connection on that path with resume on and a callback
 * that keeps its result in result[0]. The cases check the Range header sent, a server that ignores
 * Range, unzipping after a resume, reuse of the finished file, a server error and the build number
 * sent.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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

    private String url;
    /**
     * Holds the CallbackParam the latest callback was given; tests read code, success and
     * errorDesc from it.
     */
    private final HttpConnection.CallbackParam[] result = new HttpConnection.CallbackParam[1];

    /** Downloads the sample issue whole, and leaves at resumed what an interrupted download leaves: half the file and the journal of its start. */
    private byte[] halfDownloaded(String resumed) throws Exception {
        startServer().grantSubscription(USER_ID);
        // Asks the content server's getFile method for the issue on behalf of USER_ID, just
        // granted a subscription.
        url = server.getProxyUrl() + "?methodName=getFile&name=Gazette&issueDate=2024-05-01&id=" + USER_ID;
        String whole = new File(tmp.getRoot(), "whole.zip").getPath();
        HttpConnection first = new HttpConnection(app(), url, whole);
        first.setResume(true);
        // run() executes on this thread, so the download is complete when it returns.
        first.run();
        byte[] all = Files.readAllBytes(Paths.get(whole));
        assertTrue(all.length > 100);
        // Half, rounded down: for a 1001-byte file 500 bytes remain, and the resumed request
        // should ask for bytes=500-.
        Files.write(Paths.get(resumed), Arrays.copyOf(all, all.length / 2));
        // The journal is copied too, to the path FileStructure.getJournalFilePath derives from the
        // resumed file's path, since the journal belongs with the partial file.
        Files.copy(Paths.get(FileStructure.getJournalFilePath(whole)), Paths.get(FileStructure.getJournalFilePath(resumed)));
        return all;
    }

    private HttpConnection resume(String url, String resumed) {
        HttpConnection second = new HttpConnection(app(), url, resumed);
        second.setResume(true);
        second.setCallback((conn, param) -> result[0] = param);
        return second;
    }

    @Test
    public void resumedDownloadSendsRangeAndGivesTheSameFile() throws Exception {
        String resumed = new File(tmp.getRoot(), "resumed.zip").getPath();
        byte[] all = halfDownloaded(resumed);
        resume(url, resumed).run();

        List<ContentServer.Request> received = server.getReceived();
        // The last request received is the resumed one; its Range starts at the partial file's
        // length and is open-ended.
        assertEquals("bytes=" + all.length / 2 + "-", received.get(received.size() - 1).range);
        assertArrayEquals(all, Files.readAllBytes(Paths.get(resumed)));
    }

    @Test
    public void resumedDownloadAnsweredWholeWithoutRangeReplacesThePartialFile() throws Exception {
        String resumed = new File(tmp.getRoot(), "resumed.zip").getPath();
        byte[] all = halfDownloaded(resumed);
        // a server that ignores Range: the same file, whole, with a 200
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(
                Long.parseLong(new String(Files.readAllBytes(Paths.get(FileStructure.getJournalFilePath(resumed))), "UTF-8").trim())).atZone(ZoneOffset.UTC));
        // Bound to loopback on port 0, so the system picks a free port, read back below for the
        // URL.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            ex.getResponseHeaders().set("Last-Modified", modified);
            // Always status 200 with the whole file, whatever Range was asked, so the connection
            // must replace the partial bytes, not append to them.
            ex.sendResponseHeaders(200, all.length);
            ex.getResponseBody().write(all);
            ex.close();
        });
        plain.start();
        try {
            resume("http://localhost:" + plain.getAddress().getPort() + "/issue.zip", resumed).run();
        } finally {
            plain.stop(0);
        }

        // The file must hold exactly the whole content once, not the half followed by the whole.
        assertEquals(200, result[0].code);
        assertArrayEquals(all, Files.readAllBytes(Paths.get(resumed)));
    }

    @Test
    public void resumedDownloadWithUnzipFolderIsExtracted() throws Exception {
        String resumed = new File(tmp.getRoot(), "resumed.zip").getPath();
        halfDownloaded(resumed);
        HttpConnection second = resume(url, resumed);
        File folder = new File(tmp.getRoot(), "issue");
        second.setUnzipFolder(folder.getPath());
        second.run();

        // 206 shows the content server answered the Range; extraction then runs on the completed
        // file and yields manifest.xml.
        assertEquals(206, result[0].code);
        assertTrue(result[0].success);
        assertTrue(new File(folder, "manifest.xml").isFile());
    }

    @Test
    public void resumedDownloadWithReuseKeepsTheCompletedFile() throws Exception {
        String resumed = new File(tmp.getRoot(), "resumed.zip").getPath();
        byte[] all = halfDownloaded(resumed);
        HttpConnection second = resume(url, resumed);
        second.setReuse(true);
        second.run();

        // With reuse set, the resumed file must still end up byte for byte equal to the whole
        // download.
        assertArrayEquals(all, Files.readAllBytes(Paths.get(resumed)));
    }

    @Test
    public void serverErrorIsReportedAsFailureWithItsBody() throws Exception {
        startServer(); // no subscriber: the issue is refused with a 500
        HttpConnection connection = new HttpConnection(app(), server.getProxyUrl() + "?methodName=getFile&name=Gazette&issueDate=2024-05-01&id="
                + USER_ID, new File(tmp.getRoot(), "issue.zip").getPath());
        connection.setCallback((conn, param) -> result[0] = param);
        connection.run();

        assertEquals(500, result[0].code);
        assertFalse(result[0].success);
        // The server's error body is passed on in errorDesc, which also serves as the assertion
        // message.
        assertTrue(result[0].errorDesc, result[0].errorDesc.contains("<errorCode>1</errorCode>"));
    }

    @Test
    public void buildNumberWithLeadingZeroIsSentInDecimal() throws Exception {
        startServer();
        // The version reported by the package manager is changed to one whose last part has a
        // leading zero.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "2.5.010";
        new HttpConnection(app(), server.getProxyUrl() + "?methodName=customerSignOut", new File(tmp.getRoot(), "out.txt").getPath()).run();

        String sent = null;
        for (ContentServer.Request r : server.getReceived()) {
            // Keeps the appBuildNumber of the last customerSignOut request; the expected 10 is
            // "010" read in base ten, whereas octal would give 8.
            if ("customerSignOut".equals(r.methodName)) sent = r.params.get("appBuildNumber");
        }
        assertEquals("10", sent);
    }
}
