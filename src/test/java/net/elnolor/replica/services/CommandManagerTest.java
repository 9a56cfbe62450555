/*
 * Runs commands the two ways the issue manager does. runOn starts a CommandManager, adds a Job,
 * polls until the manager is idle, then stops it; the Job counts its runs so retries can be seen.
 * The PurgeIssue tests build IssueManagerService with Robolectric and advance its command
 * handler's looper by hand, so delayed retries run on virtual time with no real waiting. Other
 * tests cover the service's issue cache and parcel round trips of queued commands. Every test
 * reaches the command_stack table through the provider context set before it.
 */
package net.elnolor.replica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.BuildPage;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.replica.services.commands.SendToClients;
import net.elnolor.replica.services.commands.UpdateNotification;
import net.elnolor.utils.FileHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Commands as the issue manager runs them: on a CommandManager's workers, and PurgeIssue on the
 * service's handler, retrying while a page build of the issue is still queued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandManagerTest {
    /**
     * One key shared by every command these tests queue, so stack rows can be matched on it.
     */
    private static final IssueKey ISSUE = new IssueKey("Sun", 1714521600000L);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test writes or reads stack rows, so the provider's context is set first.
        PublicationProvider.setContext(app);
    }

    @Test
    public void managerRunsACommandAndDropsItsStackRow() throws InterruptedException {
        Job job = runOn(new Job(false, false));

        // Ran once, and afterwards no command 8 row for ISSUE remains in the stack.
        assertEquals(1, job.runs.get());
        assertFalse(IssueManagerService.inStack(app, ISSUE, 8));
    }

    @Test
    public void managerRunsAFailedCommandAgainOnlyWhenItCanRetry() throws InterruptedException {
        // A failed first run is repeated only when canRetry is true: two runs with retry, one
        // without.
        assertEquals(2, runOn(new Job(true, true)).runs.get());
        assertEquals(1, runOn(new Job(true, false)).runs.get());
    }

    @Test
    public void purgeRetryKeepsItsStackRow() throws IOException {
        IssueManagerService service = Robolectric.buildService(IssueManagerService.class).create().get();
        FileStructure fs = FileStructure.getInstance(service);
        fs.createDirectories();
        File page = new File(fs.issueFolder(ISSUE), "p1.pdf");
        page.getParentFile().mkdirs();
        // This file shows whether the purge ran: it must survive while the build row is still
        // queued.
        assertTrue(page.createNewFile());
        ContentResolver cr = service.getContentResolver();
        Uri stack = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack");
        ContentValues build = new ContentValues();
        build.put("pub_name", ISSUE.getPubName());
        build.put("issue_date", ISSUE.getIssDate().getTime());
        // A command 8 row for the same issue is the queued page build that holds the purge back.
        build.put("command", 8);
        String buildRow = String.valueOf(ContentUris.parseId(cr.insert(stack, build)));
        Bundle bundle = new Bundle();
        bundle.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, ISSUE);
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        bundles.add(bundle);
        Looper looper = service.commandHandler.getLooper();

        service.addToQueue(PurgeIssue.purgeIssue(bundles));
        // idle runs what is already queued; idleFor then moves the clock 3 s so a retry posted
        // with a delay up to that length runs too.
        shadowOf(looper).idle();
        shadowOf(looper).idleFor(Duration.ofSeconds(3));
        // Still one purge row and the file kept: the purge saw the build row and did not delete
        // anything.
        assertEquals(1, purgeRows(cr, stack));
        assertTrue(page.exists());

        // Removing the build row lets the next retry go ahead.
        cr.delete(stack, "_id =? ", new String[] { buildRow });
        shadowOf(looper).idleFor(Duration.ofSeconds(3));
        // After that retry the purge row is gone and the file deleted.
        assertEquals(0, purgeRows(cr, stack));
        assertFalse(page.exists());
    }

    @Test
    public void purgeWithoutATempFolderStillFinishes() {
        IssueManagerService service = Robolectric.buildService(IssueManagerService.class).create().get();
        // With the temp folder deleted first, the purge must still finish and drop its stack row.
        FileHelpers.delete(FileStructure.getInstance(service).folderTemp());
        Bundle bundle = new Bundle();
        bundle.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, ISSUE);
        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        bundles.add(bundle);

        service.addToQueue(PurgeIssue.purgeIssue(bundles));
        shadowOf(service.commandHandler.getLooper()).idle();
        assertEquals(0, purgeRows(service.getContentResolver(), PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack")));
    }

    @Test
    public void theIssueCacheKeepsTheIssueJustParsed() {
        IssueManagerService service = Robolectric.buildService(IssueManagerService.class).create().get();
        // Ten other issues, one day (86400000 ms) apart, go through the service before the
        // eleventh is asked for.
        for (int day = 0; day < 10; day++) {
            service.getIssue(new IssueKey("Sun", ISSUE.getIssDate().getTime() + day * 86400000L), "0");
        }
        IssueKey eleventh = new IssueKey("Sun", ISSUE.getIssDate().getTime() + 10 * 86400000L);
        // Two reads in a row return the same object, so the issue just parsed stays cached despite
        // the ten read before it.
        assertSame(service.getIssue(eleventh, "0"), service.getIssue(eleventh, "0"));
    }

    @Test
    public void queuedCommandsAreReadBackFromAParcel() {
        // One command each of BuildPage, SendToClients and UpdateNotification, each with its own
        // parameters.
        for (AbstractCommand command : new AbstractCommand[] {BuildPage.create(ISSUE, "pages/A1.pdf", false, 4L),
                SendToClients.create(24, ISSUE, null), UpdateNotification.showProgress(ISSUE, true)}) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(command, 0);
            // Rewinds the parcel so reading starts where writing began.
            parcel.setDataPosition(0);
            // AbstractCommand's class loader is passed so the concrete command class can be loaded
            // when reading.
            AbstractCommand copy = parcel.readParcelable(AbstractCommand.class.getClassLoader());
            parcel.recycle();
            // The copy must print the same as the command written.
            assertEquals(command.toString(), copy.toString());
        }
    }

    /**
     * Counts stack rows whose command is 16, the purge rows in these tests.
     */
    private static int purgeRows(ContentResolver cr, Uri stack) {
        Cursor c = cr.query(stack, new String[] { "_id" }, "command =? ", new String[] { "16" }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private Job runOn(Job job) throws InterruptedException {
        // The manager is started before the job is added and stopped after the wait, so no worker
        // outlives the test.
        CommandManager<AbstractCommand> manager = new CommandManager<AbstractCommand>(new AtomicLong(), null);
        manager.start(1);
        manager.add(job);
        // Waits at most 500 × 10 ms = 5 s; if the manager is still busy then, the test goes on and
        // the run count decides.
        for (int i = 0; i < 500 && !manager.isIdle(); i++) {
            Thread.sleep(10);
        }
        manager.stop();
        return job;
    }

    /**
     * A page build of ISSUE that may fail its first run.
     */
    private class Job extends AbstractCommand {
        /**
         * Atomic because run executes on a worker thread while the test thread reads the count.
         */
        final AtomicInteger runs = new AtomicInteger();
        final boolean failFirst;
        final boolean retry;

        Job(boolean failFirst, boolean retry) {
            super(ISSUE);
            this.failFirst = failFirst;
            this.retry = retry;
            // Sets the inherited contentResolver from the test application before the command is
            // queued.
            contentResolver = app.getContentResolver();
        }

        @Override
        public int getCommand() {
            return 8;
        }

        @Override
        public void onTerminate() {
        }

        @Override
        public boolean canRetry() {
            return retry;
        }

        @Override
        public void run() {
            // The run is counted before the check, so a failing run counts too; only the first run
            // of a failFirst job throws.
            if (runs.incrementAndGet() == 1 && failFirst) {
                throw new IllegalStateException("first run fails");
            }
        }
    }
}
