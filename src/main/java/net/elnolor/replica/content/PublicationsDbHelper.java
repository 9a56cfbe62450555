/*
 * Defines the schema of the publications SQLite database and static helpers over its properties
 * and audio tables. The framework drives the instance: onCreate builds four tables on a fresh
 * install, and onUpgrade rebuilds the two download tables and then adds later tables version by
 * version. The static methods never use this helper's own connection. Each builds a URI under
 * PublicationProvider.CONTENT_URI and goes through the ContentResolver, so they depend on the
 * provider serving these tables. A property is a keyed row that either holds a string value or
 * acts as a flag by its presence alone.
 */
package net.elnolor.replica.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.S;

public class PublicationsDbHelper extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper compares this with the version stored in the file on first open and calls
     * onCreate or onUpgrade accordingly; raising it is what triggers onUpgrade.
     */
    public static final int DATABASE_VERSION = 6;

    public static final String DATABASE_NAME = "publications.db";

    /**
     * Each type fragment starts with a space, so concatenation yields e.g. "pub_name TEXT," inside
     * the CREATE statements.
     */
    private static final String TEXT_TYPE_NOT_NULL = " TEXT NOT NULL";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE_NOT_NULL = " INTEGER NOT NULL";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_COMMAND_STACK =
        "CREATE TABLE command_stack" +
        " (" +
            "_id INTEGER PRIMARY KEY," +
            "pub_name" + TEXT_TYPE + COMMA_SEP +
            "issue_date" + INTEGER_TYPE + COMMA_SEP +
            "command" + INTEGER_TYPE +
        " )";

    /**
     * IF EXISTS lets onUpgrade drop the table even when it was never created.
     */
    private static final String SQL_DROP_COMMAND_STACK =
        "DROP TABLE IF EXISTS command_stack";

    private static final String SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS =
        "CREATE TABLE download_issue_progress" +
        " (" +
            "_id INTEGER PRIMARY KEY," +
            "pub_name" + TEXT_TYPE + COMMA_SEP +
            "issue_date" + INTEGER_TYPE + COMMA_SEP +
            "name" + TEXT_TYPE + COMMA_SEP +
            "issue_percent" + REAL_TYPE + COMMA_SEP +
            "chunk_percent" + REAL_TYPE + COMMA_SEP +
            "success" + INTEGER_TYPE + COMMA_SEP +
            "start_date" + INTEGER_TYPE + COMMA_SEP +
            "end_date" + INTEGER_TYPE + COMMA_SEP +
            "code" + INTEGER_TYPE +
        " )";

    private static final String SQL_DROP_DOWNLOAD_ISSUE_PROGRESS =
        "DROP TABLE IF EXISTS download_issue_progress";

    /**
     * Created here and by step 5 of onUpgrade; onUpgrade never drops it, so stored properties
     * survive upgrades.
     */
    private static final String SQL_CREATE_PROPERTIES =
        "CREATE TABLE properties" +
        " (" +
            "_id INTEGER PRIMARY KEY," +
            "key" + TEXT_TYPE + COMMA_SEP +
            "value_int" + INTEGER_TYPE + COMMA_SEP +
            "value_srt" + TEXT_TYPE +
        " )";

    /**
     * Created only by onCreate and by step 6 of onUpgrade, so it exists from version 6 on and is
     * kept across later upgrades.
     */
    private static final String SQL_CREATE_AUDIO =
            "CREATE TABLE audio" +
            " (" +
                    "_id INTEGER PRIMARY KEY," +
                    "pub_name" + TEXT_TYPE + COMMA_SEP +
                    "issue_date" + INTEGER_TYPE + COMMA_SEP +
                    "section" + TEXT_TYPE + COMMA_SEP +
                    "logical_section" + TEXT_TYPE + COMMA_SEP +
                    "page_number" + INTEGER_TYPE + COMMA_SEP +
                    "file_name" + TEXT_TYPE + COMMA_SEP +
                    "image" + TEXT_TYPE + COMMA_SEP +
                    "sort_order" + INTEGER_TYPE + COMMA_SEP +
                    "story_id" + TEXT_TYPE + COMMA_SEP +
                    "chunk" + TEXT_TYPE + COMMA_SEP +
                    "file_title" + TEXT_TYPE +
            " )";

    public static boolean debug = false;

    public PublicationsDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database has no schema yet and builds the current one directly. Unlike
     * the upgrade path it adds no SYNCHRONIZE_AUDIO row, so isSynchronizeAudioSet is false on a
     * fresh install until that key is saved.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_COMMAND_STACK);
        db.execSQL(SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS);
        db.execSQL(SQL_CREATE_PROPERTIES);
        db.execSQL(SQL_CREATE_AUDIO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Whatever the versions, the two download tables are dropped and recreated on every
        // upgrade, so their rows are lost while properties and audio are kept.
        db.execSQL(SQL_DROP_COMMAND_STACK);
        db.execSQL(SQL_DROP_DOWNLOAD_ISSUE_PROGRESS);

        db.execSQL(SQL_CREATE_COMMAND_STACK);
        db.execSQL(SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS);

        // Applies each version step above oldVersion in order; e.g. going from 4 to 6 runs case 5
        // then case 6, while going from 5 to 6 runs only case 6. Steps with no case, such as 3 or
        // 4, do nothing here.
        for (int i = oldVersion + 1; i <= newVersion; i++){
            switch (i){
                case 5: {
                    db.execSQL(SQL_CREATE_PROPERTIES);
                    break;
                }
                case 6: {
                    // Only databases upgraded to version 6 get this row, which marks audio
                    // synchronization with the value "1" before the audio table is created.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(PublicationContract.Properties.COLUMN_KEY, S.pref.SYNCHRONIZE_AUDIO);
                    contentValues.put(PublicationContract.Properties.COLUMN_VALUE_STR, "1");
                    db.insert(PublicationContract.Properties.TABLE_NAME, null, contentValues);

                    db.execSQL(SQL_CREATE_AUDIO);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Removes every properties row keyed SWITCH_TO_ANDROID_USER_ID; because
     * isEnableSwitchToAndroidUserId tests only whether such a row exists, this is what turns the
     * flag off.
     */
    public static void disableSwitchToAndroidUserId(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] selectionArgs = new String[] { S.pref.SWITCH_TO_ANDROID_USER_ID };

        cr.delete(propersUri, "key =? ", selectionArgs);
    }

    public static boolean isEnableSwitchToAndroidUserId(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] projection = new String[] { PublicationContract.Properties.COLUMN_ID };
        String[] selectionArgs = new String[] { S.pref.SWITCH_TO_ANDROID_USER_ID };

        Cursor c = cr.query(propersUri, projection, "key =? ", selectionArgs, null);

        // Any matching row counts as enabled whatever value it holds; a null cursor from the
        // resolver counts as absent.
        boolean result = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }

        return result;
    }

    public static boolean isSynchronizeAudioSet(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] projection = new String[] { PublicationContract.Properties.COLUMN_ID };
        String[] selectionArgs = new String[] { S.pref.SYNCHRONIZE_AUDIO };

        Cursor c = cr.query(propersUri, projection, "key =? ", selectionArgs, null);

        // Presence alone is tested, so a row holding any value, not only "1", reads as set.
        boolean result = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }

        return result;
    }

    public static void deleteProperty(Context ctx, String key) {
        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] selectionArgs = new String[] { key };

        cr.delete(propersUri, "key =? ", selectionArgs);
    }

    /**
     * Updates the string value of every row with this key, or inserts one row if none exists. A
     * null value returns at once and leaves any stored value untouched, so removing a key takes
     * deleteProperty.
     */
    public static void saveProperty(Context ctx, String key, String value){
        if (value == null) {
            return;
        }

        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] projection = new String[] { PublicationContract.Properties.COLUMN_ID };
        String[] selectionArgs = new String[] { key };

        Cursor c = cr.query(propersUri, projection, "key =? ", selectionArgs, null);

        boolean isProperyExists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }

        if (isProperyExists) {
            ContentValues cv = new ContentValues();
            // Only the string value column is set on update, so any value_int already in the row
            // stays as it was.
            cv.put(PublicationContract.Properties.COLUMN_VALUE_STR, value);

            cr.update(propersUri, cv, "key =? ", new String[] { key });
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put(PublicationContract.Properties.COLUMN_KEY, key);
            cv.put(PublicationContract.Properties.COLUMN_VALUE_STR, value);

            cr.insert(propersUri, cv);
        }
    }

    /**
     * Returns the string value of the first row found for key; it gives null when no row matches,
     * when the resolver returns no cursor, or when the stored value is null.
     */
    public static String getProperty(Context ctx, String key){
        String value = null;

        ContentResolver cr = ctx.getContentResolver();
        Uri propersUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Properties.TABLE_NAME);
        String[] projection = new String[] { PublicationContract.Properties.COLUMN_VALUE_STR };
        String[] selectionArgs = new String[] { key };

        Cursor c = cr.query(propersUri, projection, "key =? ", selectionArgs, null);

        boolean isProperyExists = c != null && c.getCount() > 0;
        if (isProperyExists) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndex(PublicationContract.Properties.COLUMN_VALUE_STR));
            }
        }

        if (c != null) {
            c.close();
        }

        return value;
    }

    /**
     * A missing key and a stored null both give defaultValue.
     */
    public static String getProperty(Context ctx, String key, String defaultValue){
        String value = getProperty(ctx, key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Passes all rows to the provider for the given URI in one bulkInsert call; an empty list
     * returns before the resolver is touched.
     */
    public static void saveBulk(Context ctx, Uri uri, ArrayList<ContentValues> cvs){
        if (cvs.isEmpty()){
            return;
        }

        ContentResolver cr = ctx.getContentResolver();

        ContentValues[] outArray = new ContentValues[cvs.size()];
        int j = 0;
        for (ContentValues cv : cvs) {
            outArray[j++] = cv;
        }
        cr.bulkInsert(uri, outArray);
    }

    /**
     * True when at least one audio row matches the issue's publication name and its date, passed
     * as millisecond time in string form, e.g. a Date at 1000 ms becomes "1000". The projection
     * "1" asks for no real column, since only the row count is used.
     */
    public static boolean hasAudio(Context ctx, IssueKey issueKey){
        ContentResolver cr = ctx.getContentResolver();
        Uri audioUri = PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME);
        String[] projection = new String[] { "1" };
        String selection = "pub_name =? "
                + " AND "
                + "issue_date =? ";
        String[] selectionArgs = new String[] { issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime()) };

        Cursor c = cr.query(audioUri, projection, selection, selectionArgs, null);

        boolean result = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }

        return result;
    }
}
