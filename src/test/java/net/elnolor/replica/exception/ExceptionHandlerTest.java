/*
 * Checks how ExceptionHandler treats uncaught throwables. The first test calls the default handler
 * installed for the app with crash reports on. It expects the process to be killed and
 * ActivityErrorDialog to be started, presses the dialog's positive button, and waits for a
 * sendApplicationLog request. That request must carry a zip whose first entry is debug.txt,
 * together with the test user's id. The second test builds a handler with a recording default
 * handler and shows that the class a crash came from, nested classes included, decides whether the
 * throwable is forwarded.
 */
package net.elnolor.replica.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import contentserver.ContentServer;
import net.elnolor.AppTest;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.ActivityErrorDialog;
import net.elnolor.utils.PROPERTY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** A crash with crash reports on opens the error dialog, whose "send" posts the zipped log. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest extends AppTest {
    @Test
    public void crashOpensTheErrorDialogWhoseSendPostsTheZippedLog() throws Exception {
        startServer();
        // Set before the crash so the handler already sees reports turned on.
        PROPERTY.CRASH_REPORT.set(app(), "1");
        // What the thread does with an exception nothing caught: the handler ApplicationReplica set.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Waits up to 20 s for the application to have started an activity.
        runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 20000);
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivityErrorDialog.class.getName(), dialog.getComponent().getClassName());

        Robolectric.buildActivity(ActivityErrorDialog.class, dialog).setup();
        // The positive button is the dialog's send action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> log() != null, 20000);
        // The posted body is read as a zip; its first entry must be the log file.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log().body));
        assertEquals("debug.txt", zip.getNextEntry().getName());
        assertEquals(USER_ID, log().params.get("id"));
    }

    @Test
    public void crashInANestedClassCountsAsACrashInItsServiceOrErrorService() {
        List<Throwable> toDefault = new ArrayList<>();
        // The lambda passed as the default handler records each throwable forwarded to it.
        ExceptionHandler handler = new ExceptionHandler(app(), (thread, throwable) -> toDefault.add(throwable));
        // crash reports off: a service's crash is not passed on
        handler.uncaughtException(Thread.currentThread(), crashIn(IssueManagerService.class.getName() + "$1"));
        PROPERTY.CRASH_REPORT.set(app(), "1");
        // crash reports on: the error service's own crash goes to the default handler, not to a new dialog
        Throwable inErrorService = crashIn(ErrorHandlerService.class.getName() + "$1");
        handler.uncaughtException(Thread.currentThread(), inErrorService);

        // Only the error service's crash reached the default handler; the first call, made with
        // reports off, forwarded nothing.
        assertEquals(Arrays.asList(inErrorService), toDefault);
    }

    /**
     * Gives the throwable a one-frame stack trace in the named class, e.g. IssueManagerService$1,
     * so the handler sees the crash as thrown there; StackTraceElement allows a null file and a
     * negative line number.
     */
    private static Throwable crashIn(String className) {
        Throwable crash = new IllegalStateException("crash");
        crash.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", null, -1)});
        return crash;
    }

    /**
     * Returns the first sendApplicationLog request the server received, or null.
     */
    private ContentServer.Request log() {
        for (ContentServer.Request r : server.getReceived()) {
            if ("sendApplicationLog".equals(r.methodName)) return r;
        }
        return null;
    }
}
