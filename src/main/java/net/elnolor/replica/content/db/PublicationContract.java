/*
 * Names the database tables and columns for publication content: audio files, a command stack,
 * issue download progress and key/value properties. Each nested class pairs a table name with its
 * column names, so queries and schema code share one spelling. getURI builds a per-publication
 * content URI.
 */
package net.elnolor.replica.content.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PublicationContract {

    /**
     * Ends in a space so it can be put straight in front of a column name in a projection, giving
     * for example "DISTINCT pub_name".
     */
    public static final String DISTINCT = "DISTINCT ";

    /**
     * Appends pubName as one extra path segment to the given URI; Uri.Builder encodes the segment,
     * so a name containing a slash stays a single segment.
     */
    public static Uri getURI(Uri uri, String pubName) {
        return uri.buildUpon().appendPath(pubName).build();
    }

    /**
     * COLUMN_ID reuses the platform's _id column name, which cursor-based adapters expect.
     */
    public static abstract class Audio implements BaseColumns {
        public static final String TABLE_NAME = "audio";

        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_CHUNK = "chunk";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_SECTION = "section";
        public static final String COLUMN_LOGICAL_SECTION = "logical_section";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_PAGE_NUMBER = "page_number";
        public static final String COLUMN_STORY_ID = "story_id";
        public static final String COLUMN_TITLE = "file_title";
        public static final String COLUMN_ORDER = "sort_order";

    }

    public static abstract class CommandStack implements BaseColumns {
        public static final String TABLE_NAME = "command_stack";

        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        public static final String COLUMN_COMMAND = "command";

    }

    public static abstract class DownloadIssueProgress implements BaseColumns {
        public static final String TABLE_NAME = "download_issue_progress";

        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CHUNK_PERCENT = "chunk_percent";
        public static final String COLUMN_START_DATE = "start_date";
        public static final String COLUMN_END_DATE = "end_date";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_ISSUE_PERCENT = "issue_percent";
        public static final String COLUMN_SUCCESS = "success";

    }

    /**
     * Rows are keyed by COLUMN_KEY and have separate integer and string value columns; the string
     * column's stored name is value_srt, so queries should name it through the constant.
     */
    public static abstract class Properties implements BaseColumns {
        public static final String TABLE_NAME = "properties";

        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE_INT = "value_int";
        public static final String COLUMN_VALUE_STR = "value_srt";

    }

}
