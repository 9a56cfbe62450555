package net.elnolor.replica.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import net.elnolor.replica.content.db.PublicationContract;

/**
 * Serves the tables of publications.db as CONTENT_URI/&lt;table&gt;. Projections, selections and
 * sort orders are handed to SQLite as the callers give them ("DISTINCT pub_name" and "1" among
 * them); a null selection covers every row.
 */
public class PublicationProvider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList(
            PublicationContract.CommandStack.TABLE_NAME,
            PublicationContract.DownloadIssueProgress.TABLE_NAME,
            PublicationContract.Properties.TABLE_NAME,
            PublicationContract.Audio.TABLE_NAME);

    /**
     * content://&lt;package&gt;.publications, the authority the manifest declares for this provider.
     */
    public static Uri CONTENT_URI;

    private PublicationsDbHelper dbHelper;

    public static void setContext(Context context) {
        CONTENT_URI = Uri.parse("content://" + context.getPackageName() + ".publications");
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PublicationsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                db.insert(table, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }
}
