/*
 * Gathers application-wide constants: preference keys under pref, logger names under log, keys
 * under bundle, a few fixed strings, and two shared outline paints. LOG_PREFIX is the one mutable
 * value. setContext rewrites it from a string resource, and the log names read it once, when S.log
 * is first loaded. So setContext must run before any code touches S.log, or the names keep the
 * bare "msp." prefix for the life of the process.
 */
package net.elnolor.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import net.elnolor.ui.R;

public final class S {
	/**
	 * Not final, so the log names below are computed at run time rather than inlined as
	 * compile-time constants. That is why setContext can affect them at all.
	 */
	private static String LOG_PREFIX = "msp.";
	public static final String READER_TYPE = "Android";
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String SUBSCRIPTION_MODEL_PRESS_PLUS = "PressPlusNoIAP";
	public static final String PREFERENCES = "iReplica_prefs";
	public static final String PREFERENCES_CONTENT_PROVIDER = "contentProvider";
	public static final String PREFERENCES_ISSUE_MANAGER = "issueMng";


    public static final String GlobalClassifiedAdsCategoryName = "GlobalClassifiedAdsCategoryName";

	/**
	 * Both paints are single shared mutable objects. Any caller that changes their color or width
	 * changes them for every other user.
	 */
	public static final Paint PAINT_RED = new Paint();
	public static final Paint PAINT_GREEN = new Paint();

	static {
		// STROKE draws only outlines, five pixels wide, in red for PAINT_RED and green for
		// PAINT_GREEN.
		PAINT_RED.setColor(Color.RED);
		PAINT_RED.setStyle(Paint.Style.STROKE);
		PAINT_RED.setStrokeWidth(5.0f);
		PAINT_GREEN.setColor(Color.GREEN);
		PAINT_GREEN.setStyle(Paint.Style.STROKE);
		PAINT_GREEN.setStrokeWidth(5.0f);
	}

	/**
	 * Only takes effect for names computed after this call. If the log_prefix resource reads "abc"
	 * and this runs before S.log loads, pagesCache becomes "msp.abc.PagesCache". If S.log was
	 * already loaded, it stays "msp.PagesCache".
	 */
	public static void setContext(Context context){
		LOG_PREFIX = "msp." + context.getString(R.string.log_prefix) +".";
	}

	/**
	 * Keys for stored preferences. Each value matches its constant name except
	 * WEB_ABOUT_DO_NOT_SHOW_AGAIN, whose stored key is lowercase.
	 */
	public static final class pref {
		public static final String USER_ID = "USER_ID";
        public static final String USER_ID_OLD = "USER_ID_OLD";
		public static final String AMAZON_USER_ID = "AMAZON_USER_ID";
		public static final String PROXY_URL = "PROXY_URL";
		public static final String SWITCH_TO_ANDROID_USER_ID = "SWITCH_TO_ANDROID_USER_ID";
		public static final String IS_LOCALYTICS_AVAILABLE = "IS_LOCALYTICS_AVAILABLE";
		public static final String SYNCHRONIZE_AUDIO = "SYNCHRONIZE_AUDIO";
		public static final String RUN_WELCOME_OR_CAN_RUN_SCREEN = "RUN_WELCOME_OR_CAN_RUN_SCREEN";
        public static final String PAGENUM = "PAGENUM";

        public static final String LAST_SUCCESSFUL_REG_DEV_TOKEN = "LAST_SUCCESSFUL_REG_DEV_TOKEN";

		public static final String WAS_ZONE_CHANGED = "WAS_ZONE_CHANGED";
        public static final String USER_REVERTED = "USER_REVERTED";

        public static final String LATEST_ISSUE_IN_RSS = "LATEST_ISSUE_IN_RSS";
        public static final String LATEST_ISSUE_IN_RSS_PROCESSED = "LATEST_ISSUE_IN_RSS_PROCESSED";

        public static final String AUTO_DOWNLOAD_IS_ENABLE = "AUTO_DOWNLOAD_IS_ENABLE";
		public static final String AUTO_DOWNLOAD_IN_ROAMING = "AUTO_DOWNLOAD_IN_ROAMING";
		public static final String AUTO_DOWNLOAD_WIFI_CONNECTION = "AUTO_DOWNLOAD_WIFI_CONNECTION";
		public static final String AUTO_DOWNLOAD_USING_MOBILE_DATA = "AUTO_DOWNLOAD_USING_MOBILE_DATA";

		public static final String WEB_ABOUT_DO_NOT_SHOW_AGAIN = "about_do_not_show_again";

		public static final String PROCESS_CREATED = "PROCESS_CREATED";
        public static final String MPP_SIGN_IN = "MPP_SIGN_IN";
        public static final String STARTING_TIME = "STARTING_TIME";
        public static final String AFTER_DOWNLOAD_SECTION = "AFTER_DOWNLOAD_SECTION";
        public static final String AFTER_DOWNLOAD_PAGE_NUMBER = "AFTER_DOWNLOAD_PAGE_NUMBER";
	}

	/**
	 * All of these names are fixed when this nested class initializes, from whatever LOG_PREFIX
	 * holds at that moment. ZipHelpers passes one of them to LoggerFactory as its logger name.
	 */
	public static final class log {
		/**
		 * The only name without the prefix, so it stays the same whatever setContext does.
		 */
		public static final String androidRuntime = "AndroidRuntime";
		public static final String pagesCache = LOG_PREFIX + "PagesCache";
		public static final String pictureGenerator = LOG_PREFIX + "PictureGenerator";
		public static final String pictureLoader = LOG_PREFIX + "PictureLoader";
		public static final String rssManager = LOG_PREFIX + "RssMngr";
        public static final String httpConnMng = LOG_PREFIX + "HttpConnMngr";
        public static final String iabManager = LOG_PREFIX + "IabHelper";
        public static final String parser = LOG_PREFIX + "Parser";
        public static final String statistic = LOG_PREFIX + "Statistic";
        public static final String utils = LOG_PREFIX + "Utils";
        public static final String fileHelpers = LOG_PREFIX + "FileHelpers";

        public static final String activityMain = LOG_PREFIX + "ActivityMain";
        public static final String pagesHistory = LOG_PREFIX + "PagesHistory";
        public static final String activityStory = LOG_PREFIX + "ActivityStory";
        public static final String activityHtmlStory = LOG_PREFIX + "ActivityHtmlStory";
		public static final String activitySelectIssue = LOG_PREFIX + "ActivitySelectIssue";

        public static final String sudoku = LOG_PREFIX + "Sudoku";
        public static final String puzzleView = LOG_PREFIX + "PuzzleView";
        public static final String breakingNews = LOG_PREFIX + "BreakingNews";
        public static final String activityWebBrowser = LOG_PREFIX + "WebBrowser";
        public static final String activityYouTubeVideo = LOG_PREFIX + "YoutubeVideo";
		public static final String activitySubscribe = LOG_PREFIX + "SubscribeScreen";
		public static final String articlesAdapter = LOG_PREFIX + "ArticlesAdapter";
		public static final String activityWebAbout = LOG_PREFIX + "ActivityWebAbout";

        public static final String pubMng = LOG_PREFIX + "PublicationMngr";
        /**
         * Produces the same string as activityWebAbout, so loggers created from either constant
         * share one name.
         */
        public static final String webAbout = LOG_PREFIX + "ActivityWebAbout";

        public static final String downloadIssueService = LOG_PREFIX + "DownloadIssueService";
		public static final String admHandler = LOG_PREFIX + "ADMHandler";
		public static final String dmHelper = LOG_PREFIX + "DMHelper";

        public static final String gcmReceiver = LOG_PREFIX + "GCMBroadcastReceiver";
        public static final String excHandler = LOG_PREFIX + "ExceptionHandler";
		public static final String activityErrorDlg = LOG_PREFIX + "ErrorDlg";
		public static final String issueManagerService = LOG_PREFIX + "IssueManagerService";
        public static final String storyPager = LOG_PREFIX + "StoryPager";
        public static final String htmlStoryPager = LOG_PREFIX + "HtmlStoryPager";
        public static final String pageViewAdapter = LOG_PREFIX + "PageViewAdapter";
        public static final String imageCache = LOG_PREFIX + "ImageCache";

		public static final String brightCove = LOG_PREFIX + "brightCove";

		public static final String locationService = LOG_PREFIX + "LocationService";

		public static final String touchImageView = LOG_PREFIX + "TouchImageView";
		public static final String settingsFragment = LOG_PREFIX + "SettingsFragment";
		public static final String controlledViewPager = LOG_PREFIX + "ControlledViewPager";
		public static final String activityGallery = LOG_PREFIX + "ActivityGallery";
		public static final String mediaPlayerService = LOG_PREFIX + "MediaPlayerService";
		public static final String activityMediaPlayer = LOG_PREFIX + "ActivityMediaPlayer";
		public static final String mediaControllerView = LOG_PREFIX + "MediaControllerView";
	}

	/**
	 * Keys for passing values between components. B_SEARCH's value drops the "B_" and is just
	 * "SEARCH".
	 */
	public static final class bundle {
		public static final String MODE = "MODE";
		public static final String ZONE_NAME = "ZONE_NAME";
		public static final String ISSUE_KEY = "ISSUE_KEY";
        public static final String PAGE_KEY = "PAGE_KEY";
        public static final String PUBNAME = "PUBNAME";
        public static final String PUBDATE = "PUBDATE";
        /**
         * The constant name and its string differ, so code reading this entry must use the value
         * "SEARCH", not "B_SEARCH".
         */
        public static final String B_SEARCH = "SEARCH";
        public static final String SEARCH_PUBNAME = "SEARCH_PUBNAME";
        public static final String SEARCH_PUBDATE = "SEARCH_PUBDATE";
        public static final String FILE_NAME = "FILE_NAME";
    }
}
