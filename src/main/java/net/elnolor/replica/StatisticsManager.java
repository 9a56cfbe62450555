/*
 * Records reading statistics (page, story, gallery, image, audio, video, HTML insert,
 * interstitial, ad, mail, URL, newsstand and issue-download events) as string maps, keeps them in
 * a StatisticsDatabase, uploads them in batches and mirrors each one to Localytics; it also sends
 * Google Analytics screen views. Timed content goes through an open method that parks a map in
 * openedEvents under a generated contentId, then through closeEvent, which turns the stored start
 * time into elapsed seconds, may drop too-short page and story views, and writes the map. One-shot
 * actions write their map at once. Uploads run on a single-thread executor every 20 minutes, and
 * sooner once the stored count reaches a threshold. Localytics calls are gated by a preference
 * flag that only setLocalytics writes.
 */
package net.elnolor.replica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SHtmlInsert;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.SStory;
import net.elnolor.replica.model.Screen;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class StatisticsManager {

    /**
     * Keys of every event map; the same keys name the columns StatSender reads back from the
     * database and the attributes passed to Localytics, so renaming one changes what is stored and
     * sent.
     */
    static final String EVENTTIME = "EVENTTIME";
    static final String CONTENTTYPE = "CONTENTTYPE";
    static final String READERTYPE = "READERTYPE";
    static final String PUBLICATION = "PUBLICATION";
    static final String ISSUEDATE = "ISSUEDATE";
    static final String ISSUEDATE_MS = "ISSUEDATE_MS";
    static final String FIRSTTIME = "FIRSTTIME";
    static final String SECTIONNAME = "SECTIONNAME";
    static final String SECTIONDESC = "SECTIONDESC";
    static final String SECTION = "SECTION";

    static final String PAGENUMBER = "PAGENUMBER";
    static final String STORYID = "STORYID";
    static final String ADID = "ADID";
    static final String EXTERNALURL = "EXTERNALURL";
    static final String DURATION = "DURATION";

    static final String HEADLINE = "HEADLINE";
    static final String INTERSTITIALNAME = "INTERSTITIALNAME";
    static final String ISONLINE = "ISONLINE";

    static final String ZOOMRECT = "ZOOMRECT";

    static final String APPVERSION = "APPVERSION";
    /**
     * Despite its name, this key holds Android's Build.VERSION.RELEASE string (see createEvent).
     */
    static final String IOSVERSION = "IOSVERSION";
    static final String SHA1UDID = "SHA1UDID";

    /**
     * Holds the single instance; volatile so the unlocked first read in getInstance sees a fully
     * built object.
     */
    private static volatile StatisticsManager statisticsManager = null;
    /**
     * Fixed at false, so the debug-only logging in issueDownload and the Google Analytics methods
     * does not run unless this is changed.
     */
    private static boolean debug = false;

    private Tracker tracker;
    private Context context;
    private Logger logger = LoggerFactory.getLogger(S.log.statistic);

    private RSSManager rssManager;
    private PublicationManager publicationManager;
    private MetaDataManager metaDataManager;
    private StatisticsDatabase sdb;

    /**
     * Events started by the open methods and not yet closed, keyed by contentId; closeEvent
     * removes the entry and activateUrlEvent only copies it.
     */
    private Map<String, Map<String, String>> openedEvents = new HashMap<>(10);
    /**
     * One worker thread runs both the periodic upload and every extra upload that sendEvents or
     * onResume submits, so uploads run one after another.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private StatSender sender;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null. The context
     * given on the first call is the one kept; later calls ignore their argument.
     */
    public static StatisticsManager getInstance(Context context) {
        if (statisticsManager == null) {
            synchronized (StatisticsManager.class) {
                if (statisticsManager == null) {
                    statisticsManager = new StatisticsManager(context);
                }
            }
        }
        return statisticsManager;
    }

    /**
     * Content type names, each used both as the CONTENTTYPE value and as the prefix of a
     * contentId; closeEvent relies on the "page", "story" and "audio" prefixes.
     */
    final private class ContentType {
        private static final String ad = "ad";
        private static final String gallery = "gallery";
        private static final String image = "image";
        private static final String mail = "mail";
        private static final String audio = "audio";
        private static final String video = "video";
        private static final String story = "story";
        private static final String interstitial = "interstitial";
        private static final String page = "page";
        private static final String newsstand = "Newsstand";
        private static final String issue = "issue";
    }

    /**
     * Google Analytics custom dimension indexes used by the two tracking methods.
     */
    final private class CustomDimensionGA {
        public static final int ENVIRONMENT = 3;
        public static final int PLATFORM_TYPE = 4;
        public static final int APPLICATION_NAME = 5;
        public static final int OWNER = 7;
        public static final int PUBLICATION_NAME = 9;
        public static final int ISSUE_DATE = 14;
        public static final int PAGE_NAME = 30;
    }

    private StatisticsManager(Context context) {
        this.context = context;
        publicationManager = PublicationManager.getInstance(context.getApplicationContext());
        metaDataManager = MetaDataManager.getInstance(context.getApplicationContext());
        rssManager = RSSManager.getInstance(context.getApplicationContext());

        sdb = new StatisticsDatabase(context);
        // The URL built from the app_proxy_url resource is only the initial value; the block below
        // replaces it with the proxy URL read from preferences before the first upload is
        // scheduled.
        sender = new StatSender(context,
            context.getString(R.string.app_proxy_url) + "?methodName=logContentReadingAction",
            FileStructure.getInstance(context).folderTemp() + "/logContentReadingAction.txt");
        {
            String proxyStatisticsFullUrl = RSSManager.getProxyUrl(
                context, context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE));
            sender.setUrl(proxyStatisticsFullUrl + "?methodName=logContentReadingAction");
        }
        // The first scheduled upload runs 20 minutes after construction, and each later one 20
        // minutes after the previous run ends.
        executor.scheduleWithFixedDelay(sender, 20, 20, TimeUnit.MINUTES);
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
    }

    /**
     * Builds the fields shared by all events. If page is non-null its issue key replaces the
     * issueKey argument, so callers may pass null for issueKey only when they pass a page. The
     * capacity is only a sizing hint.
     */
    private Map<String, String> createEvent(int capasity, String contentType, String contentId, IssueKey issueKey,
                                            SPage page, boolean hasDuration) {
        if (page != null) {
            issueKey = page.getPageKey().getIssueKey();
        }
        Map<String, String> data = new HashMap<>(capasity);
        data.put(CONTENTTYPE, contentType);
        data.put(EVENTTIME, DateHelpers.timeToString());
        data.put(APPVERSION, metaDataManager.getAppVersionName());
        data.put(ISONLINE, rssManager.isInternetConnectionAvailable() ? "1" : "0");
        data.put(READERTYPE, U.getReaderType());
        data.put(SHA1UDID, rssManager.getUserId());
        data.put(IOSVERSION, Build.VERSION.RELEASE);

        data.put(PUBLICATION, issueKey.getPubName());
        data.put(ISSUEDATE, issueKey.getIssDateString());
        data.put(ISSUEDATE_MS, DateHelpers.dateToStringForStatistic(issueKey.getIssDate()));

        // FIRSTTIME comes from the database's viewed-content bookkeeping for this id; events built
        // without a contentId (receiveDownloadMsg) carry no FIRSTTIME.
        if (contentId != null) {
            data.put(FIRSTTIME, sdb.updateContentViewed(contentId));
        }

        if (page != null) {
            data.put(PAGENUMBER, page.getPageKey().getPageNumberString());
            data.put(SECTIONNAME, page.getPageKey().getSectionName());
            data.put(SECTIONDESC, page.sectionDescription);
            data.put(SECTION, page.logicalSectionName);
        }

        // DURATION holds the start time in milliseconds for now; updateDuration later replaces it
        // with elapsed seconds, or playAudio overwrites it with a known length.
        if (hasDuration) {
            data.put(DURATION, String.valueOf(System.currentTimeMillis()));
        }
        return data;
    }

    /**
     * Does nothing for an empty id or an id with no open event, so closing twice is harmless. The
     * map is removed before filtering, so an event that fails the duration limit is discarded
     * rather than kept open.
     */
    public void closeEvent(String contentId) {
        if (TextUtils.isEmpty(contentId)) {
            return;
        } else {
            Map<String, String> data = openedEvents.get(contentId);
            if (data == null) {
                return;
            }
            openedEvents.remove(contentId);
            // Only page and story events are filtered by duration; gallery, image, video,
            // interstitial and HTML insert events are written whatever their length, though their
            // DURATION is still converted.
            boolean isDurationConsider = contentId.startsWith(ContentType.page)
                || contentId.startsWith(ContentType.story);
            logger.debug("close " + contentId + "  consideringDuration " + isDurationConsider);
            // This runs for every type but audio, because it also rewrites DURATION from a start
            // time into elapsed seconds before the event is stored; playAudio stores the length.
            boolean isDurationWithinLimit = contentId.startsWith(ContentType.audio) || updateDuration(data);
            // Example: a page opened at 10,000 ms and closed at 11,400 ms gives 1 s, below the
            // default minimum of 2, so nothing is written; the same page closed at 13,000 ms gives
            // 3 s and is written, uploaded when due and sent to Localytics.
            if (!isDurationConsider || isDurationWithinLimit) {
                sdb.writeEvent(data);
                sendEvents();
                sendToLocalytics(data);
            }
        }
    }

    /**
     * Returns the new contentId, or null when page is null or an event for that page is already
     * open, so a caller only closes an id it really opened.
     */
    public String openPage(SPage page) {
        String contentId = null;
        if (page != null) {
            contentId = contentId(ContentType.page, page.getPageKey());
        } else {
            return contentId;
        }
        if (!openedEvents.containsKey(contentId)) {
            logger.debug("open page " + page.getPageKey());
            Map<String, String> event = createEvent(16, ContentType.page, contentId, null, page, true);
            openedEvents.put(contentId, event);
        } else {
            contentId = null;
        }
        return contentId;
    }

    /**
     * The content type and the id prefix both come from entity.type, so closeEvent treats the
     * event as a page or story only if that type starts with "page" or "story". The entity must be
     * non-null.
     */
    public String openHtmlInsert(IssueKey issueKey, Entity entity) {
        String contentId = null;
        if (issueKey != null) {
            contentId = contentId(entity.type, issueKey, entity.id);
        } else {
            return contentId;
        }
        if (!openedEvents.containsKey(contentId)) {
            Map<String, String> event = createEvent(14, entity.type, contentId, issueKey, null, true);
            // Values come from the entity's section and file attributes; a missing one may leave a
            // null or empty value, which Localytics never receives because clearEmptyValues drops
            // it.
            event.put(SECTIONNAME, entity.getAttr(SHtmlInsert.ATTR_SECTION));
            event.put(INTERSTITIALNAME, entity.getAttr(SHtmlInsert.ATTR_FILE));
            openedEvents.put(contentId, event);
        } else {
            contentId = null;
        }
        return contentId;
    }

    public String openInterstitialAd(IssueKey issueKey, String orientedAdFilePath) {
        String contentId = null;
        if (issueKey != null && orientedAdFilePath != null) {
            contentId = contentId(ContentType.interstitial, issueKey, orientedAdFilePath);
        } else {
            return contentId;
        }
        if (!openedEvents.containsKey(contentId)) {
            Map<String, String> event = createEvent(13, ContentType.interstitial, contentId, issueKey, null, true);
            // Only the last folder name of the ad path is recorded, while the contentId keeps the
            // full path.
            event.put(INTERSTITIALNAME, FileHelpers.lastFolderName(orientedAdFilePath));
            openedEvents.put(contentId, event);
        } else {
            contentId = null;
        }
        return contentId;
    }

    /**
     * Writes a one-off event that copies the open event's fields, so the URL is reported with the
     * page or story it was opened from. The open event stays in openedEvents and keeps its start
     * time; DURATION is removed from the copy because it still holds that start time.
     */
    public void activateUrlEvent(String contentId, String url) {
        Map<String, String> event = openedEvents.get(contentId);
        if (event != null) {
            Map<String, String> data = new HashMap<>(event.size());
            data.putAll(event);
            data.remove(DURATION);
            data.put(EXTERNALURL, url);
            data.put(EVENTTIME, DateHelpers.timeToString());
            data.put(ISONLINE, rssManager.isInternetConnectionAvailable() ? "1" : "0");
            sdb.writeEvent(data);
            sendEvents();
            sendToLocalytics(data);
        }
    }

    /**
     * Newsstand event with no contentId and no duration, written immediately.
     */
    public void receiveDownloadMsg(IssueKey issueKey) {
        Map<String, String> data = createEvent(10, ContentType.newsstand, null, issueKey, null, false);
        sdb.writeEvent(data);
        sendEvents();
        sendToLocalytics(data);
    }

    /**
     * Unlike openPage, there is no check for an already open story: opening the same story again
     * replaces the map and restarts its timer. Stories without a hot spot on the page are not
     * tracked, and null is returned.
     */
    public String openStory(PageKey pageKey, SStory story) {
        String contentId = null;
        SPage page = publicationManager.getPage(pageKey);
        if (pageKey == null || page == null || story == null) {
            return contentId;
        }
        Container container = publicationManager.getHotSpot(pageKey, story.id);
        if (container == null) {
            return contentId;
        }
        // Example id: "story_" + pageKey.toString() + "_" + story.id, so the "story" prefix is
        // what closeEvent checks.
        contentId = contentId(ContentType.story, pageKey, story.id);
        logger.debug("open story " + contentId);
        Map<String, String> event = createEvent(17, ContentType.story, contentId, null, page, true);

        event.put(STORYID, story.id);
        event.put(HEADLINE, story.title);
        openedEvents.put(contentId, event);

        return contentId;
    }

    /**
     * Writes a complete issue event at once with the caller's duration stored as given; the issue
     * key string is used only to look up FIRSTTIME.
     */
    public void issueDownload(IssueKey issueKey, long duration) {
        String contentId = issueKey.toString();
        Map<String, String> event = createEvent(12, ContentType.issue, contentId, issueKey, null, false);

        event.put(DURATION, String.valueOf(duration));
        sdb.writeEvent(event);
        sendEvents();
        sendToLocalytics(event);

        if (debug) {
            // EVENTTIME and DURATION are still present here; sendToLocalytics removes only
            // CONTENTTYPE and ISSUEDATE_MS from the map.
            logger.debug("issueDownload " + issueKey + "duration = " + event.get(DURATION) + ", event time = " +
                event.get(EVENTTIME));
        }
    }

    /**
     * Immediate event for an ad on a page; ignored when the page cannot be found, and the ad id
     * goes into ADID.
     */
    public void activateAd(PageKey pageKey, String adId) {
        SPage page = publicationManager.getPage(pageKey);
        if (page != null) {
            String contentId = contentId(ContentType.ad, pageKey, adId);
            Map<String, String> event = createEvent(16, ContentType.ad, contentId, null, page, false);
            event.put(ADID, adId);
            sdb.writeEvent(event);
            sendEvents();
            sendToLocalytics(event);
        }
    }

    /**
     * Immediate event for a mail link, with the URL stored in EXTERNALURL; ignored when the page
     * cannot be found.
     */
    public void activateMail(PageKey pageKey, String mailUrl) {
        SPage page = publicationManager.getPage(pageKey);
        if (page != null) {
            String contentId = contentId(ContentType.mail, pageKey, mailUrl);
            Map<String, String> event = createEvent(16, ContentType.mail, contentId, null, page, false);
            event.put(EXTERNALURL, mailUrl);
            sdb.writeEvent(event);
            sendEvents();
            sendToLocalytics(event);
        }
    }

    /**
     * Reopening the same gallery replaces the open map and restarts its timer, as in openStory.
     */
    public String openGallery(PageKey pageKey, String storyId) {
        String contentId = null;
        SPage page = publicationManager.getPage(pageKey);
        if (pageKey == null || storyId == null || page == null) {
            return contentId;
        }
        contentId = contentId(ContentType.gallery, pageKey, storyId);
        logger.debug("open gallery " + contentId);
        Map<String, String> event = createEvent(17, ContentType.gallery, contentId, null, page, true);
        event.put(STORYID, storyId);
        openedEvents.put(contentId, event);

        return contentId;
    }

    /**
     * The image id is stored under ADID, since the upload format has no separate image field.
     */
    public String openImage(PageKey pageKey, String storyId, String imageId) {
        String contentId = null;
        SPage page = publicationManager.getPage(pageKey);
        if (pageKey == null || storyId == null || page == null) {
            return contentId;
        }
        contentId = contentId(ContentType.image, pageKey, storyId, imageId);
        logger.debug("open image " + contentId);
        Map<String, String> event = createEvent(18, ContentType.image, contentId, null, page, true);
        event.put(STORYID, storyId);
        event.put(ADID, imageId);
        openedEvents.put(contentId, event);

        return contentId;
    }

    /**
     * Records a playback whose length is already known, so closeEvent skips updateDuration for
     * audio and writes this DURATION unchanged.
     */
    public String playAudio(IssueKey issueKey, String sanitizeSection, int pageIndex,
                            String imageId, String audioId, long duration) {
        String contentId = null;
        if (issueKey == null || sanitizeSection == null || pageIndex < 0 ||
            imageId == null || audioId == null || duration < 0) {
            logger.warn("Can't write statistic for audio");
            return contentId;
        }

        // Integer division in milliseconds: 999 ms gives 0 and is rejected below, 2,500 ms gives
        // 2.
        long durationSec = duration / 1000;
        if (durationSec == 0) {
            logger.warn("Can't write statistic for audio, duration < 1 second");
            return contentId;
        }

        PageKey pageKey = new PageKey(issueKey, sanitizeSection, pageIndex);
        contentId = contentId(ContentType.audio, pageKey, imageId, audioId);
        logger.debug("play audio {} duration={}", contentId, durationSec);

        // createEvent stores a start time in DURATION, which the put three lines down overwrites
        // with the playback length in seconds.
        Map<String, String> event = createEvent(19, ContentType.audio, contentId, issueKey, null, true);
        event.put(STORYID, imageId);
        event.put(ADID, audioId);
        event.put(DURATION, Long.toString(durationSec));
        openedEvents.put(contentId, event);

        // sendToLocalytics strips CONTENTTYPE and ISSUEDATE_MS from the map it gets, so it gets a
        // copy: closeEvent writes the one held in openedEvents.
        sendToLocalytics(new HashMap<>(event));

        return contentId;
    }

    public String openVideo(PageKey pageKey, String videoId, String storyId) {
        // The id is built before the null checks; with a null pageKey or videoId it contains the
        // text "null", but it is returned only when both values and the page exist.
        String contentId = contentId(ContentType.video, pageKey, videoId);
        logger.debug("open video " + contentId);
        SPage page = publicationManager.getPageTrace(pageKey);
        if (page == null) {
            // Logs the caller's stack when the page lookup fails, to show where a video was opened
            // without a loaded page.
            logger.debug("open video with null page {} in {}. StackTrace: {}",
                pageKey, pageKey == null ? null : pageKey.getIssueKey(), Thread.currentThread().getStackTrace());
        }
        if ((pageKey == null || videoId == null) || page == null) {
            return null;
        }
        Map<String, String> event = createEvent(17, ContentType.video, contentId, null, page, true);
        event.put(EXTERNALURL, videoId);
        event.put(STORYID, storyId);
        openedEvents.put(contentId, event);

        return contentId;
    }

    /**
     * Submits an extra upload once 50 or more events are stored; smaller batches wait for the
     * 20-minute schedule or for onResume.
     */
    private void sendEvents() {
        if (sdb.getEventsCount() >= 50) {
            executor.submit(sender);
        }
    }

    /**
     * Appends one comma-terminated field; commas inside a value become "%2C" so they cannot split
     * the field, and null becomes an empty field. Example: "a,b" is written as "a%2Cb,".
     */
    private void append(StringBuilder sb, String string) {
        sb.append(string == null ? "" : string.replace(",", "%2C"))
            .append(',');
    }

    /**
     * Joins the type and each argument's toString() with underscores, e.g. ("ad", pageKey, "42")
     * gives "ad_" + pageKey + "_42"; a null argument adds the text "null".
     */
    private String contentId(String contentType, Object... pageKeyOrArgs) {
        StringBuilder builder = new StringBuilder(contentType);
        for (Object pageKeyOrArg : pageKeyOrArgs) {
            builder.append('_').append(pageKeyOrArg);
        }
        return builder.toString();
    }

    /**
     * Upload task: onStart builds the request body from all stored events and notes their ids, and
     * onComplete deletes exactly those ids after a successful request.
     */
    private class StatSender extends HttpConnection {
        /**
         * Set while a run is in progress so a second call returns at once instead of sending the
         * same events twice.
         */
        private AtomicBoolean isSending = new AtomicBoolean(false);

        /**
         * Ids of the events in the body being sent; onStart sets it and onComplete uses it, then
         * clears it.
         */
        private List<String> sendingEventIds = Collections.emptyList();

        public StatSender(Context context, String url, String filename) {
            super(context, url, filename);
            logger = LoggerFactory.getLogger(S.log.statistic);
        }

        @Override
        public void run() {
            // getAndSet returns the previous value, so true means another run holds the flag; that
            // run's finally block is what clears it.
            if (isSending.getAndSet(true) == true) {
                logger.debug("sender exit");
                return;
            }
            try {
                // With no stored events no request is made, and the finally block still resets the
                // flag.
                if (sdb.getEventsCount() == 0) {
                    return;
                }
                super.run();
            } finally {
                isSending.set(false);
            }
        }

        /**
         * Body format: "numEntries=N" followed by "&entry1=...", "&entry2=..." and so on, each
         * entry being the comma-separated fields below passed through U.encode.
         */
        @Override
        public void onStart() {
            StringBuilder bodySb = new StringBuilder();
            List<Map<String, String>> data = sdb.readEvents();
            List<String> ids = new ArrayList<>(data.size());
            bodySb.append("numEntries=").append(data.size());
            int i = 1; // 1-based indexing
            // Fields are positional, 21 per entry, so adding, removing or reordering an append
            // shifts every later field.
            for (Map<String, String> events : data) {
                ids.add(events.get("id"));
                StringBuilder entry = new StringBuilder();
                append(entry, events.get(EVENTTIME));
                append(entry, events.get(CONTENTTYPE));
                // Reader type, OS release and user id are read when sending, not from the stored
                // event, so they reflect the device state at upload time.
                append(entry, U.getReaderType());
                append(entry, events.get(PUBLICATION));
                append(entry, events.get(ISSUEDATE_MS));
                append(entry, events.get(FIRSTTIME));
                append(entry, events.get(SECTIONNAME));
                append(entry, events.get(SECTIONDESC));
                append(entry, events.get(PAGENUMBER));
                append(entry, events.get(STORYID));
                append(entry, events.get(ADID));
                append(entry, events.get(EXTERNALURL));
                append(entry, events.get(DURATION));
                // Two slots, this one and the one after ZOOMRECT, are always sent empty to keep
                // later fields in place.
                append(entry, "");
                append(entry, events.get(INTERSTITIALNAME));
                append(entry, events.get(ISONLINE));
                append(entry, events.get(ZOOMRECT));
                append(entry, "");
                append(entry, events.get(APPVERSION));
                append(entry, Build.VERSION.RELEASE);
                append(entry, rssManager.getUserId());
                bodySb.append("&entry").append(i++).append('=').append(U.encode(entry.toString()));
                logger.debug("send statistic > " + events.toString());
                logger.debug("send statistic > " + entry.toString());
            }
            setBody(bodySb.toString());
            sendingEventIds = ids;
        }

        /**
         * The temp file is deleted whether or not the request succeeded. On failure the events
         * stay in the database and are sent again on a later run.
         */
        @Override
        public void onComplete(CallbackParam cp) {
            FileHelpers.delete(cp.filepath);
            if (cp.success) {
                sdb.deleteEvents(sendingEventIds);
                logger.debug("sent events are removed");
            }
            sendingEventIds = null;
        }
    }

    /**
     * Localytics is treated as available only when the manifest meta-data holds a non-empty String
     * for LOCALYTICS_APP_KEY; missing meta-data or a lookup failure leaves it disabled.
     */
    public void setLocalytics(Application application) {
        boolean isLocalyticsInvalid = true;
        try {
            Context context = application.getApplicationContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object appKey = ai.metaData.get("LOCALYTICS_APP_KEY");
                isLocalyticsInvalid = (!(appKey instanceof String) || TextUtils.isEmpty((String) appKey));
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            logger.error("Error getting localytics key: " + nfe.getMessage());
        }
        // save state
        SharedPreferences prefs = this.context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        // The flag defaults to false when read, so every other Localytics method here does nothing
        // until this method has saved true.
        prefs.edit().putBoolean(S.pref.IS_LOCALYTICS_AVAILABLE, !isLocalyticsInvalid).apply();
        if (isLocalyticsInvalid) {
            logger.debug("Localytics is disabled");
            return;
        }
        try {
            Localytics.setLoggingEnabled(false);
            application.registerActivityLifecycleCallbacks(
                new LocalyticsActivityLifecycleCallbacks(application.getApplicationContext()));
            // The customer id is set only when a user id exists; otherwise events are tagged
            // without one.
            String cid = rssManager.getUserId();
            if (cid != null) {
                Localytics.setCustomerId(cid);
            }
        } catch (Exception e) {
            logger.error("Error setting Localytics", e);
        }
    }

    /**
     * Reads the flag saved by setLocalytics; false when it was never saved.
     */
    public static boolean isLocalyticsAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(S.pref.IS_LOCALYTICS_AVAILABLE, false);
    }

    public void registerLocalyticsIntent(Activity activity, Intent intent) {
        if (!isLocalyticsAvailable(activity)) {
            logger.debug("Localytics is disabled, skiping onNewIntent registering");
            return;
        }
        Localytics.onNewIntent(activity, intent);
    }

    public void registerLocalyticsPush(Application application) {
        if (!isLocalyticsAvailable(application)) {
            logger.debug("Localytics is disabled, skiping push registering");
            return;
        }
        try {
            String senderId = application.getApplicationContext().getString(R.string.gcm_registration_id);
            Localytics.registerPush(senderId);
        } catch (Exception e) {
            logger.error("Error setting Localytics push", e);
        }
    }

    /**
     * Uploads on resume once 10 or more events are stored, a lower threshold than the 50 used
     * after each written event.
     */
    public void onResume() {
        int size = sdb.getEventsCount();
        if (size >= 10) {
            executor.submit(sender);
        }
    }

    /**
     * Changes the map it receives: the content type becomes the event name and is removed together
     * with ISSUEDATE_MS, then empty values are dropped. Callers that still need the map pass a
     * copy, as playAudio does.
     */
    private void sendToLocalytics(Map<String, String> data) {
        if (!isLocalyticsAvailable(context)) {
            return;
        }
        try {
            String eventName = data.get(CONTENTTYPE);
            data.remove(CONTENTTYPE);
            data.remove(ISSUEDATE_MS);
            sendToLocalytics(eventName, data);
        } catch (Exception e) {
            logger.error("open page statistic error", e);
        }
    }


    /**
     * Public entry point without the availability check; a null name is logged and skipped.
     */
    public void sendToLocalytics(String eventName, Map<String, String> attributes) {
        if (eventName == null) {
            logger.error("Localytics tag can't be null");
            return;
        }
        Localytics.tagEvent(eventName, clearEmptyValues(attributes));
        logger.debug("Localytics tagEvent - eventName: {}, attributes: {}", eventName, attributes);
    }

    /**
     * Removes null and empty values in place and returns the same map.
     */
    private static Map<String, String> clearEmptyValues(Map<String, String> map) {
        final Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            if (TextUtils.isEmpty(iter.next().getValue())) {
                iter.remove();
            }
        }
        return map;
    }

    /**
     * Replaces the start time in DURATION with elapsed whole seconds and reports whether the
     * minimum view time is met. Less than one second counts as 1, so a reported duration is never
     * 0. A minimum of 0 accepts every duration.
     */
    private boolean updateDuration(Map<String, String> data) {
        final long durationMsec;
        try {
            durationMsec = Long.parseLong(data.get(DURATION));
            long time = System.currentTimeMillis() - durationMsec;
            long durationSec = time / 1000;
            if (durationSec == 0) {
                durationSec = 1;
            }
            data.put(DURATION, String.valueOf(durationSec));

            // The minimum view time comes from a property, with "2" as the default string when it
            // is not set.
            Integer minDurationSec = PROPERTY.MIN_PAGE_VIEW_STATISTICS_INTERVAL.getInteger(context, "2");
            return minDurationSec == 0 || durationSec >= minDurationSec;

        } catch (NumberFormatException nfe) {
            logger.error("Parsing duration error : " + nfe.getMessage());
            data.put(DURATION, "");
            return false;
        }
    }

    /**
     * Sends one Google Analytics screen view per entity when the screen shows a page on the left,
     * one view when it shows an ad, and nothing for any other screen. The tracker is created in
     * the constructor.
     */
    public void trackPageDisplayedForGoogleAnalytics(Context context, String nativeUdid, SIssue issue, Screen screen) {
        if (tracker == null) {
            logger.warn("Can't log google analytics events");
            return;
        }

        tracker.setScreenName("Page Displayed");
        IssueKey issueKey = issue.getIssueKey();

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(CustomDimensionGA.ENVIRONMENT, "prod");
        Map<String, String> params = new HashMap<>(12);

        // Issue date formatted as day/month/year with two-digit day and month, e.g. 05/03/2020.
        builder.setCustomDimension(CustomDimensionGA.ISSUE_DATE, String.format("%1$td/%1$tm/%1$tY", issueKey.getIssDate()));
        params.put("issueNumber", issue.id);

        builder.setCustomDimension(CustomDimensionGA.APPLICATION_NAME, context.getResources().getString(R.string.app_name));
        params.put("timeStamp", String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", new Date()));

        builder.setCustomDimension(CustomDimensionGA.OWNER, issueKey.getPubName());
        builder.setCustomDimension(CustomDimensionGA.PUBLICATION_NAME, issueKey.getPubName());

        builder.setCustomDimension(CustomDimensionGA.PLATFORM_TYPE, "E-Edition Android");
        builder.setCustomDimension(CustomDimensionGA.PAGE_NAME, "Page Displayed");
        params.put("nativeAppUdid", nativeUdid);
        // The same builder and params map are reused for each entity, so each hit carries the
        // shared fields plus that entity's page name and topic.
        if (screen.isLeftPage()) {
            String orientation = getOrientation(context);
            Collection<Entity> entities = screen.getAll();
            for (Entity entity : entities) {
                // Zero-based index shown as a two-digit one-based number: index 0 gives "01",
                // index 11 gives "12".
                params.put("pageName", String.format("%02d", entity.index + 1));
                builder.set("&cg1", entity.getAttr(SPage.ATTR_TOPIC_NAME));
                params.put("pageDisplayed", "1");
                params.put("deviceOrientation", orientation);
                tracker.send(builder.setAll(params).build());
                if (StatisticsManager.debug) {
                    android.util.Log.d("Statistic", builder.build().toString());
                }
            }
        } else if (screen.isLeftAd()) {
            // The ad hit carries "Advert" as its content group and has no pageDisplayed parameter.
            params.put("pageName", String.format("%02d", screen.getLeft().index + 1));
            builder.set("&cg1", "Advert");
            params.put("deviceOrientation", getOrientation(context));
            tracker.send(builder.setAll(params).build());
            if (StatisticsManager.debug) {
                android.util.Log.d("Statistic", builder.build().toString());
            }
        }
    }

    /**
     * Simpler screen view for the issue picker, with no issue fields.
     */
    public void trackSelectIssueScreenForGoogleAnalytics(Context context, String nativeUdid) {
        if (tracker == null) {
            logger.warn("Can't log google analytics events");
            return;
        }

        tracker.setScreenName("Select Issue Screen");

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(CustomDimensionGA.PAGE_NAME, "Select Issue Screen");
        Map<String, String> params = new HashMap<>(4);
        params.put("nativeAppUdid", nativeUdid);
        params.put("timeStamp", String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", new Date()));
        builder.setCustomDimension(CustomDimensionGA.PLATFORM_TYPE, "E-Edition Android");
        tracker.send(builder.setAll(params).build());
    }

    /**
     * Maps the current configuration to the name sent in deviceOrientation; any value other than
     * landscape or portrait gives "Unknown".
     */
    private static String getOrientation(Context context) {
        String orientation;
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "Landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "Portrait";
                break;
            default:
                orientation = "Unknown";
        }
        return orientation;
    }
}
