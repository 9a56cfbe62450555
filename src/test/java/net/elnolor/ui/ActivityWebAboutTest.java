/*
 * Robolectric tests of the web page screen that shows help, welcome, can-run and puzzle pages. The
 * first test drives the main screen through leave-and-return cycles and checks which page each
 * return starts. Each started page is built and its loaded file is read to confirm its text. The
 * second starts each page type from a bare host activity, recreates it, and checks that its script
 * interface survives.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.elnolor.AppTest;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Help, welcome and can-run pages from their starts, with the server's pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityWebAboutTest extends AppTest {
    /**
     * Kept as a controller so the tests can drive the main screen's lifecycle.
     */
    private ActivityController<ActivityMain> main;

    /** Runs the page that the main screen started and waits until it shows a page holding the text. */
    private ActivityWebAbout opened(String text) throws Exception {
        // Popping the intent means later null checks only see pages started after this one.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityWebAbout.class.getName(), intent.getComponent().getClassName());
        ActivityWebAbout page = Robolectric.buildActivity(ActivityWebAbout.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view_body);
        runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000);
        // The loaded URL is a file URL. Its path is read from disk and searched for the text.
        String shown = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()));
        assertTrue(shown, shown.contains(text));
        return page;
    }

    /** The user leaves the app and comes back to the main screen. */
    private void leaveAndReturn() {
        // A full pause-to-resume cycle. Idling one second lets work the main screen posted with a
        // delay run.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void helpWelcomeAndCanRunPagesShowTheServersPages() throws Exception {
        startServer().grantSubscription(USER_ID);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Waits until the publication manager holds a modification time for getNotificationImage
        // before using the menu.
        runUntil(() -> PublicationManager.getInstance(app()).getModified("getNotificationImage", null, null) != null, 20000);

        // The help item's id is the HELP icon's ordinal.
        shadowOf(main.get()).clickMenuItem(IconCache.ICON.HELP.ordinal());
        opened("Gazette reader");
        leaveAndReturn(); // back from the help page: no welcome
        // Returning from help must not start the welcome page.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        leaveAndReturn();
        ActivityWebAbout welcome = opened("Do not show again");
        // The page's script interface is found under "ireader". onContinue is called by
        // reflection; setAccessible lets the call through even if the interface class is not
        // public.
        Object script = shadowOf((WebView) welcome.findViewById(R.id.web_view_body)).getJavascriptInterface("ireader");
        java.lang.reflect.Method onContinue = script.getClass().getMethod("onContinue", boolean.class);
        onContinue.setAccessible(true);
        onContinue.invoke(script, true);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // Passing true must finish with RESULT_OK and set the do-not-show-again preference.
        assertTrue(app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).getBoolean("about_do_not_show_again", false));

        // Back from the welcome page, then a later return: the welcome page stays away, while a
        // can-run screen that the server now offers is shown.
        server.offerCanRunScreen();
        leaveAndReturn();
        leaveAndReturn();
        runUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 20000);
        ActivityWebAbout canRun = opened("Please update");
        // Only the can-run page may have started, with no welcome after it.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // Back on the can-run page must move the task to the back rather than return to the main
        // screen.
        canRun.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(canRun).isTaskMovedToBack());
    }

    @Test
    public void welcomeCanRunAndPuzzlePagesKeepTheirScriptCallsWhenRecreated() throws Exception {
        startServer();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<ActivityWebAbout> page = null;
        // Two content type constants and a puzzle path are each started through
        // ActivityWebAbout.start. Each is then built from the intent that start issued.
        for (String type : new String[] {ActivityWebAbout.CONTENT_TYPE_WELCOME, ActivityWebAbout.CONTENT_TYPE_CAN_RUN, "/puzzles/crossword.html"}) {
            ActivityWebAbout.start(host, type);
            page = Robolectric.buildActivity(ActivityWebAbout.class, shadowOf(host).getNextStartedActivity()).setup();
            page.recreate(); // as on a rotation
            // After recreation, each page must still have its script interface.
            assertNotNull(type, shadowOf((WebView) page.get().findViewById(R.id.web_view_body)).getJavascriptInterface("ireader"));
        }
        // The page is left on the puzzle after the loop, and it must run full screen.
        assertTrue((page.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
