/*
 * Checks PublicationProvider through the same PublicationsDbHelper and ContentResolver calls the
 * app makes, using a plain Application whose context is handed to the provider before each test.
 * One test covers saving a property twice under one key, reading it and deleting it. Another
 * bulk-inserts audio rows and looks them up by issue. The last uses the command stack: each insert
 * returns a row URI with a new id, raw projection text such as DISTINCT passes through to the
 * query, and deletes return row counts.
 */
package net.elnolor.replica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The provider as the manifest declares it, reached through the app's ContentResolver calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublicationProviderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test so every helper and resolver call below can reach the provider's
        // context.
        PublicationProvider.setContext(app);
    }

    @Test
    public void propertyIsInsertedUpdatedReadAndDeleted() {
        PublicationsDbHelper.saveProperty(app, "PROXY_URL", "http://a");
        // The second save under the same key replaces the first instead of adding a row, so the
        // read returns the second value.
        PublicationsDbHelper.saveProperty(app, "PROXY_URL", "http://b");
        assertEquals("http://b", PublicationsDbHelper.getProperty(app, "PROXY_URL"));

        PublicationsDbHelper.deleteProperty(app, "PROXY_URL");
        // After deletion the getter returns null, not an empty string.
        assertNull(PublicationsDbHelper.getProperty(app, "PROXY_URL"));
    }

    @Test
    public void audioRowsGoInBulkAndAreFoundByIssue() {
        IssueKey issue = new IssueKey("Sun", 1714521600000L);
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (int i = 0; i < 2; i++) {
            ContentValues cv = new ContentValues();
            cv.put("pub_name", "Sun");
            cv.put("issue_date", issue.getIssDate().getTime());
            cv.put("sort_order", i);
            rows.add(cv);
        }
        // Both rows go into the audio table in one call.
        PublicationsDbHelper.saveBulk(app, PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"), rows);

        assertTrue(PublicationsDbHelper.hasAudio(app, issue));
        // Rows match on publication name as well as date: the same date under another name gives
        // false.
        assertFalse(PublicationsDbHelper.hasAudio(app, new IssueKey("Moon", 1714521600000L)));
    }

    @Test
    public void commandRowUriCarriesItsIdAndRawProjectionsPassThrough() {
        ContentResolver cr = app.getContentResolver();
        Uri stack = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack");
        long first = ContentUris.parseId(cr.insert(stack, command("Sun", 8)));
        // Two identical rows still get distinct ids; the stack keeps duplicates.
        long second = ContentUris.parseId(cr.insert(stack, command("Sun", 8)));
        cr.insert(stack, command("Moon", 3));
        assertNotEquals(first, second);

        // DISTINCT is written into the projection itself; the two Sun rows share name and date and
        // collapse to one, and the Moon row is filtered out by its command value of 3.
        Cursor c = cr.query(stack, new String[] { "DISTINCT pub_name", "issue_date" }, "command =? ", new String[] { "8" }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Sun", c.getString(c.getColumnIndex("pub_name")));
        c.close();

        // Deleting by _id removes just the first row; deleting with no selection then removes the
        // two left.
        assertEquals(1, cr.delete(stack, "_id =? ", new String[] { String.valueOf(first) }));
        assertEquals(2, cr.delete(stack, null, null));
    }

    /**
     * Builds a command_stack row for the given publication and command at a fixed issue date.
     */
    private static ContentValues command(String pubName, int command) {
        ContentValues values = new ContentValues();
        values.put("pub_name", pubName);
        values.put("issue_date", 1714521600000L);
        values.put("command", command);
        return values;
    }
}
