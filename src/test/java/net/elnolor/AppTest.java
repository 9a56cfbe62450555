package net.elnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;

import contentserver.ContentServer;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PagesViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests that run the app: starts the content server's stand-in on a free port when a
 * test asks for it, points the app at it, runs the device's loopers until a condition holds, and
 * clears the app's singletons around each test (Robolectric keeps static state between tests).
 */
public abstract class AppTest {
    /** The user id the app is given, so that a test can make it a subscriber on the server. */
    protected static final String USER_ID = "test-user";

    protected ContentServer server;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the content server and points the app at it, as the PROXY_URL setting does. The
     * statistics sender reads that setting when the app starts, so it is made afresh.
     */
    protected ContentServer startServer() throws Exception {
        // Port 0 asks for a free port, so the proxy URL written below must come from the server
        // itself.
        server = new ContentServer(new File("stubs/server-data"), 0);
        // commit writes the prefs before the app starts, so its first read sees this server and
        // user.
        app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit()
                .putString("PROXY_URL", server.getProxyUrl()).putString("USER_ID", USER_ID).commit();
        // Looked up by name; renaming the field makes this fail with NoSuchFieldException.
        Field statistics = Class.forName("net.elnolor.replica.StatisticsManager").getDeclaredField("statisticsManager");
        statistics.setAccessible(true);
        statistics.set(null, null);
        return server;
    }

    /**
     * Opens the reader as its launcher start does, for a subscriber, on the issue kept from the last
     * reading (null: the calendar's default), and waits until it shows a built page.
     */
    protected ActivityMain openReader(IssueKey key) throws Exception {
        // The subscription is granted before the activity is built, so the app's first requests
        // already come from a subscriber.
        startServer().grantSubscription(USER_ID);
        if (key != null) {
            app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit()
                    .putString("PUBNAME", key.getPubName()).putString("PUBDATE", key.getIssDateString()).commit();
        }
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final ViewGroup pager = (ViewGroup) main.findViewById(R.id.pager);
        // A PagesViewGroup among the pager's children means a page has been built. Slow downloads
        // get up to 60 seconds.
        runUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof PagesViewGroup) {
                    return true;
                }
            }
            return false;
        }, 60000);
        return main;
    }

    /** Runs the main looper (and with it the services it delivers to) until the condition holds. */
    protected void runUntil(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The short sleep lets worker threads make progress between looper passes.
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * In native graphics mode the runtime looks up its JNI classes on first use; done from a worker
     * thread that lookup fails, so the first use happens here, on the main thread.
     */
    @Before
    public void initNativeGraphicsOnMainThread() {
        // One ARGB_8888 pixel takes 4 bytes, which is just enough for the buffer.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /**
     * The last test's services may still be finishing work when it ends, and so make a singleton
     * again for that gone application: drop those before this test runs.
     */
    @Before
    public void clearSingletonsLeftByTheLastTest() throws Exception {
        clearSingletons();
    }

    @After
    public void stopServerAndClearSingletons() throws Exception {
        // Null when the test never started a server.
        if (server != null) {
            server.stop();
        }
        // Services are destroyed first so they cannot make a singleton again after it has been
        // cleared.
        ShadowDeviceServices.destroyAll();
        clearSingletons();
        // Robolectric keeps one external storage for all the tests of a run: an issue one test
        // downloaded must not be on the next test's device.
        File external = app().getExternalFilesDir(null);
        if (external != null && external.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(external.toPath())) {
                // Reverse order deletes children before their directories, since File.delete fails
                // on a directory that is not empty.
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void clearSingletons() throws Exception {
        // Each pair is a class name and its static field. Nulling the field makes the next use
        // build a new instance. Renaming a class or field here fails only at run time.
        String[][] singletons = {
                {"net.elnolor.replica.RSSManager", "rssManager"},
                {"net.elnolor.replica.PublicationManager", "sharedInstance"},
                {"net.elnolor.replica.StatisticsManager", "statisticsManager"},
                {"net.elnolor.replica.FileStructure", "fileStructure"},
                {"net.elnolor.replica.MetaDataManager", "metaDataManager"},
                {"net.elnolor.replica.IconCache", "iconCache"},
                {"net.elnolor.ui.page.PagesCache", "pagesCache"},
                {"net.elnolor.ui.page.PdfAdapter", "instance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
