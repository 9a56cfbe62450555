/*
 * Keeps a local SQLite file of statistics events plus a record of content ids already viewed. The
 * constructor opens or creates the file and reads the schema version stored in the Master table.
 * On any mismatch it deletes the file and builds the tables afresh, so later calls can assume the
 * current schema. Events go in through writeEvent as string maps, come back from readEvents with
 * their row ids, and are removed by id through deleteEvents. All methods share the one connection
 * held in db.
 */
package net.elnolor.replica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsDatabase {

    /**
     * Written to Master row 1 at creation. Raising it makes every existing file fail the check in
     * the constructor and be rebuilt, losing the stored events.
     */
    private final static int DB_VERSION = 2; // current DB version

    /**
     * Opened by the constructor and reopened after a rebuild; every method uses this connection
     * and none of them closes it.
     */
    private SQLiteDatabase db = null;

    private Logger logger = LoggerFactory.getLogger(S.log.statistic);

    StatisticsDatabase(Context context){
        String fileStatisticDatabase = FileStructure.getInstance(context).fileStatisticDatabase();
        // Checked before opening, because openDatabase with CREATE_IF_NECESSARY makes the file,
        // after which it would always appear to exist.
        boolean exists = FileHelpers.exists(fileStatisticDatabase);
        // NO_LOCALIZED_COLLATORS opens without localized collators, so Android does not add its
        // android_metadata table beside the tables built here.
        db = SQLiteDatabase.openDatabase(fileStatisticDatabase,null,SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        if (exists){
            // Stays 0 if Master has no row with id 1, or no Master table at all (a first creation
            // cut short), which never equals DB_VERSION and so forces a rebuild.
            int db_version = 0;
            // get version
            try {
                // The named parameter :id takes the single bound argument by position.
                Cursor cursor = db.rawQuery("SELECT version FROM Master WHERE id = :id", new String[]{"1"});
                cursor.moveToFirst();
                // id is the primary key, so at most one row comes back; on an empty cursor the
                // loop body never runs.
                while (!cursor.isAfterLast()){
                    db_version = Integer.parseInt(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (SQLiteException e) {
                // no Master table
            }

            // Any stored version other than DB_VERSION, older or newer, leads to the same rebuild;
            // e.g. a file stamped 1, opened while DB_VERSION is 2, is deleted with all its events.
            if (db_version!=DB_VERSION){
                // The connection is closed before the file is deleted, and the reopen then starts
                // from an empty file.
                db.close();
                FileHelpers.delete(fileStatisticDatabase);
                db = SQLiteDatabase.openDatabase(fileStatisticDatabase,null,SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                createDatabase();
            }
        } else {
            createDatabase();
        }
    }

    /**
     * Builds all tables and stamps Master row 1 in one transaction, so a failure rolls everything
     * back and the next start rebuilds again. It expects an empty database, since CREATE TABLE
     * throws if a table already exists.
     */
    void createDatabase(){
        db.beginTransaction();

        try {
            db.execSQL("CREATE TABLE Statistics\n" +
                    "(\n" +
                    "id                       INTEGER PRIMARY KEY,\n" +
                    "event_date_time          TEXT    NOT NULL,\n" +
                    "content_type             TEXT    NOT NULL,\n" +
                    "publication_name         TEXT    NOT NULL,\n" +
                    "issue_date               TEXT    NOT NULL,\n" +
                    "is_first_time            INTEGER NOT NULL,\n" +
                    "section_name             TEXT    NOT NULL,\n" +
                    "section_description      TEXT    NOT NULL,\n" +
                    "page_number              INTEGER NOT NULL,\n" +
                    "story_id                 TEXT    NOT NULL,\n" +
                    "ad_id                    TEXT    NOT NULL,\n" +
                    "external_url             TEXT    NOT NULL,\n" +
                    "duration                 INTEGER NOT NULL,\n" +
                    "interstitial_folder_name TEXT    NOT NULL,\n" +
                    "online                   INTEGER NOT NULL,\n" +
                    "zoom                     TEXT    NOT NULL,\n" +
                    "appversion               TEXT    NOT NULL\n" +
                    ")");

            db.execSQL("CREATE TABLE Viewed_content (id INTEGER PRIMARY KEY, content_id TEXT UNIQUE NOT NULL)");
            db.execSQL("CREATE TABLE Zoomed_content (id INTEGER PRIMARY KEY, content_id TEXT UNIQUE NOT NULL)");

            db.execSQL("CREATE TABLE Master (id INTEGER PRIMARY KEY, version INT NOT NULL)");
            ContentValues cv = new ContentValues();
            cv.put("id",1);
            cv.put("version",DB_VERSION);
            db.insert("Master",null,cv);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies one event's fields into a new Statistics row, storing the map's strings as given;
     * SQLite column affinity decides how the INTEGER columns keep them.
     */
    void writeEvent(Map<String,String> event){
        ContentValues cv = new ContentValues();
        cv.put("event_date_time",event.get(StatisticsManager.EVENTTIME));
        cv.put("content_type",event.get(StatisticsManager.CONTENTTYPE));
        cv.put("publication_name",event.get(StatisticsManager.PUBLICATION));
        cv.put("issue_date",event.get(StatisticsManager.ISSUEDATE_MS));
        cv.put("is_first_time",event.get(StatisticsManager.FIRSTTIME));
        cv.put("section_name",event.get(StatisticsManager.SECTIONNAME));
        cv.put("section_description",event.get(StatisticsManager.SECTIONDESC));
        cv.put("page_number",event.get(StatisticsManager.PAGENUMBER));
        cv.put("story_id",event.get(StatisticsManager.STORYID));
        cv.put("ad_id",event.get(StatisticsManager.ADID));
        cv.put("external_url",event.get(StatisticsManager.EXTERNALURL));
        cv.put("duration",event.get(StatisticsManager.DURATION));
        cv.put("interstitial_folder_name",event.get(StatisticsManager.INTERSTITIALNAME));
        cv.put("online",event.get(StatisticsManager.ISONLINE));
        cv.put("zoom",event.get(StatisticsManager.ZOOMRECT));
        cv.put("appversion",event.get(StatisticsManager.APPVERSION));

        // Every column is NOT NULL, so a missing map entry would make the insert fail; an event
        // with no story id is stored with story_id as an empty string instead.
        for (String key : cv.keySet()){
            if (cv.getAsString(key) == null) cv.put(key,"");
        }

        // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so this
        // method completes and logs either way.
        db.insert("Statistics",null,cv);

        logger.info("Event saved " + event);
    }

    List<Map<String,String>> readEvents(){

        // The aliases become the map keys, so each map carries id plus upper-case names such as
        // EVENTTIME instead of the table's column names; every value is read back as a string.
        Cursor cursor = db.rawQuery("SELECT id, event_date_time as EVENTTIME, content_type as CONTENTTYPE, publication_name as PUBLICATION, issue_date as ISSUEDATE_MS, is_first_time as FIRSTTIME, section_name as SECTIONNAME, section_description as SECTIONDESC, page_number as PAGENUMBER, story_id as STORYID, ad_id as ADID, external_url as EXTERNALURL, duration as DURATION, interstitial_folder_name as INTERSTITIALNAME, online as ISONLINE, zoom as ZOOMRECT, appversion as APPVERSION FROM Statistics", null);
        List<Map<String,String>> events = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            Map<String,String> event = new HashMap<>();
            for (int i=0; i<cursor.getColumnCount(); i++){
                event.put(cursor.getColumnName(i), cursor.getString(i));
            }
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();

        return events;
    }

    /**
     * Issues one delete per id with no enclosing transaction; ids with no row are simply skipped
     * by SQLite.
     */
    void deleteEvents(List<String> ids){
        for (String id : ids){
            db.delete("Statistics", "id = :id",new String[]{id});
        }
    }

    /**
     * count(id) on an empty table still yields one row holding 0; count stays 0 only if the query
     * returns no row at all.
     */
    int getEventsCount(){
        int count = 0;
        Cursor cursor = db.rawQuery("SELECT count(id) FROM Statistics", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()){
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    private boolean isContentViewed(String content_id){
        boolean viewed = false;
        Cursor cursor = db.rawQuery("SELECT id FROM Viewed_content WHERE content_id = :content_id", new String[]{content_id});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            viewed = true;
            cursor.moveToNext();
        }
        cursor.close();
        return viewed;
    }

    /**
     * content_id is UNIQUE, so inserting an id already present fails rather than adding a
     * duplicate; updateContentViewed checks first.
     */
    private void setContentViewed(String content_id){
        ContentValues cv = new ContentValues();
        cv.put("content_id",content_id);
        db.insert("Viewed_content",null,cv);
    }

    /**
     * Returns "1" the first time a content id is seen, recording it, and "0" on every later call;
     * e.g. two calls with the same id give "1" then "0".
     */
    String updateContentViewed(String content_id){
        boolean viewed = isContentViewed(content_id);
        if (!viewed) setContentViewed(content_id);
        return viewed?"0":"1";
    }
}
