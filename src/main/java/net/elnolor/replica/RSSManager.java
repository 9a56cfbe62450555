/*
 * Runs the app's client side of the Replica proxy protocol: it builds request URLs from the proxy
 * address, user id and zone kept in shared preferences, and wraps each request in an
 * HttpConnection queued on a single HttpConnectionManager. Most download methods first ask the
 * manager whether a connection for the same URL is still running and queue nothing if so. Results
 * reach callers as Handler messages whose what, arg1, arg2 and obj carry the request kind,
 * success, response code and a key. Successful downloads either unzip into FileStructure folders
 * or make PublicationManager reload its offline caches. setUserId has to store the id first,
 * because the requests that send an id read it back from preferences.
 */
package net.elnolor.replica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.replica.parser.ClassifiedAdsParser;
import net.elnolor.replica.parser.CustomPropertiesParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.ui.R;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSSManager {

    /**
     * Lazily created singleton; volatile so that the double-checked locking in getInstance sees a
     * fully built object.
     */
    private static volatile RSSManager rssManager = null;
    /**
     * The context passed to the first getInstance call; the singleton keeps it for the life of the
     * process.
     */
    private Context context;
    /**
     * Owned by this instance; it queues every request built here and is the only source of the
     * isConnectionProcessing duplicate check.
     */
    private HttpConnectionManager connectionMng;
    private PublicationManager pubMng;
    private MetaDataManager metaDataMng;
    private FileStructure fileStructure;
    private Logger logger = LoggerFactory.getLogger(S.log.rssManager);
    /**
     * Time of the last calendar download that succeeded with a body; null until then, which makes
     * checkRSSTime allow a request.
     */
    private Date mostRecentRssTime = null;
    private SharedPreferences iReaderPrefs;
    /**
     * Store the app came from, read once at construction; it picks the subscription archive name
     * and the extra purchase parameters.
     */
    private U.MARKET market;

    private RSSManager(Context context) {
        this.context = context;
        connectionMng = new HttpConnectionManager();
        pubMng = PublicationManager.getInstance(context);
        metaDataMng = MetaDataManager.getInstance(context);
        fileStructure = FileStructure.getInstance(context);
        // MODE_MULTI_PROCESS is used here, while the static helpers open the same "iReplica_prefs"
        // file with MODE_PRIVATE.
        iReaderPrefs = context.getSharedPreferences(S.PREFERENCES, Context.MODE_MULTI_PROCESS);
        market = U.getMarket(context);

        // The default display is handed to two static setters here, so those classes only know the
        // screen after the first getInstance call.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        PdfAdapter.setDisplay(display);
        IssuePagePreviewCreator.setDisplay(display);
    }

    /**
     * Double-checked locking: the unsynchronized read avoids locking once the instance exists, and
     * the second check inside the lock stops two threads from both constructing it. A context
     * passed to later calls is ignored.
     */
    public static RSSManager getInstance(Context context) {
        if (rssManager == null) {
            synchronized (RSSManager.class) {
                if (rssManager == null) {
                    rssManager = new RSSManager(context);
                }
            }
        }
        return rssManager;
    }

    /**
     * Picks and stores the user id in preferences and in the publications database. On the Amazon
     * market the id is rebuilt from the device on each call; elsewhere a stored id is kept for
     * good and only created when missing. It throws RuntimeException if no id can be made.
     */
    public static void setUserId(Context application, Logger logger) {
        U.MARKET market = U.getMarket(application.getApplicationContext());
        SharedPreferences iReaderPrefs = application.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor shEditor = iReaderPrefs.edit();
        String userId;

        // Previously stored id, or null on first run; both branches below compare against it.
        String xuserId = iReaderPrefs.getString(S.pref.USER_ID, null);
        if (U.MARKET.AMAZON.equals(market)) {
            // Amazon path: a fresh device id is compared with the stored one on every start.
            userId = makeUserId(application);
            if (xuserId == null) {
                shEditor.putString(S.pref.USER_ID, userId);
                shEditor.commit();
            }
            else if (!xuserId.equals(userId)) {
                // The stored id differs from the fresh device id, so the old value is kept under
                // AMAZON_USER_ID and in the database as USER_ID_OLD. The switch flag and the
                // current proxy URL are written alongside it, so database readers can see that the
                // id changed.
                shEditor.putString(S.pref.USER_ID, userId);
                shEditor.putString(S.pref.AMAZON_USER_ID, xuserId);
                shEditor.commit();
                PublicationsDbHelper.saveProperty(application, S.pref.USER_ID_OLD, xuserId);
                PublicationsDbHelper.saveProperty(application, S.pref.SWITCH_TO_ANDROID_USER_ID, "1");
                PublicationsDbHelper.saveProperty(application, S.pref.PROXY_URL, getProxyUrl(application, iReaderPrefs));
            }
            else {
                // Ids match; keep the stored value.
                userId = xuserId;
            }
        }
        else {
            // Non-Amazon markets never replace an existing id, so the id survives changes in the
            // device values makeUserId reads.
            userId = xuserId;
            if (userId == null) {
                userId = makeUserId(application);
                shEditor.putString(S.pref.USER_ID, userId);
                shEditor.commit();
            }
        }

        // makeUserId can return null when the Android id, MAC address and serial are all
        // unavailable; the app refuses to go on without an id.
        if (userId == null) {
            logger.error("userId is null");
            throw new RuntimeException();
        }

        // Mirrored into the database as well as preferences, so code reading database properties
        // sees the same id.
        PublicationsDbHelper.saveProperty(application, S.pref.USER_ID, userId);
        logger.info("market={}, userId={}", market, userId);
    }

    /**
     * Reloads the publication, breaking news and custom link caches from files already on disk,
     * with no network access.
     */
    public void LoadOfflineData() {
        pubMng.loadOfflinePublicationsData();
        pubMng.LoadOfflineBreakingNewsData();
        pubMng.loadOfflineCustomLinkData();
    }

    /**
     * An issue counts as downloaded only when its manifest file exists and no command-3 row for it
     * is left in the command stack table. A null key gives false before FileStructure is asked for
     * any path.
     */
    public static boolean isIssueDownloaded(Context context, IssueKey issueKey) {
        FileStructure fileStructure = FileStructure.getInstance(context);
        return issueKey != null && FileHelpers.exists(fileStructure.issueManifestFile(issueKey))
                && !isIssueDownloadWasStarted(context, issueKey, 3);
    }

    /**
     * True when the issue zip is present and no cancel marker file sits beside it; it says nothing
     * about whether the download finished.
     */
    public boolean isIssueDownloadNotCanceled(IssueKey issueKey) {
        return FileHelpers.exists(fileStructure.issueZipFile(issueKey))
                && !FileHelpers.exists(fileStructure.issueCancelFile(issueKey));
    }

    /**
     * Public form of the command-stack check with command fixed to 3; a null key returns false
     * without querying.
     */
    public static boolean isIssueDownloadWasStarted(Context context, IssueKey issueKey) {
        return issueKey != null && isIssueDownloadWasStarted(context, issueKey, 3);
    }

    /**
     * Checks only that the stylesheet folder exists, not what it contains.
     */
    public boolean isStylesheetDownloaded(StyleSheetKey styleSheetKey) {
        return FileHelpers.exists(fileStructure.getStylesheetFolder(styleSheetKey));
    }

    /**
     * Asks the content provider whether the CommandStack table holds any row for this publication,
     * issue date and command. The date is matched as its epoch millisecond value in text form, so
     * it must match the stored value exactly.
     */
    private static boolean isIssueDownloadWasStarted(Context context, IssueKey issueKey, int command) {
        // Placeholder selection; all three values are bound through selectionArgs, so the
        // publication name is never spliced into the SQL.
        String selection = "pub_name =? " + " AND " + "issue_date =? " + " AND " + "command =? ";
        String[] selectionArgs = new String[]{String.valueOf(issueKey.getPubName()),
                String.valueOf(issueKey.getIssDate().getTime()), String.valueOf(command)};

        // Only the id column is projected, since only the row count is used.
        Cursor cursor = context.getContentResolver().query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.CommandStack.TABLE_NAME),
                new String[]{PublicationContract.CommandStack.COLUMN_ID}, selection, selectionArgs, null);
        boolean result = false;

        // A null cursor, which a provider can return, is treated as no rows.
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Rate limit for the calendar request: returns true when no calendar has loaded yet or at
     * least 15 whole minutes have passed since the last one.
     */
    private boolean checkRSSTime() {
        boolean result = true;

        if (mostRecentRssTime != null) {
            Date currentTime = new Date();
            // Whole minutes by integer division: 14 min 59 s gives 14 and returns false, 15 min 0
            // s gives 15 and returns true.
            long difference = (currentTime.getTime() - mostRecentRssTime.getTime()) / 1000 / 60;
            // reload only if at least 15 minutes have passed since the last load
            if (difference >= 15) {
                logger.info("CheckRSSTime. LastLoadTime = {}, Current Time = {}, Difference = {} ",
                        DateHelpers.timeToString(mostRecentRssTime), DateHelpers.timeToString(currentTime), difference);
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Sends request for issue calendar to Remote Replica server
     *
     * @param handler Handler is finished callback handler
     * @param issueKey Issue key which is needed in the final result
     * @param force ignore the minimal interval between requests
     */
    public void downloadRSSMostRecent(final Handler handler, final IssueKey issueKey, final boolean force) {
        downloadRSSMostRecent(handler, issueKey, getZone(), force, false);
    }


    /**
     * Full form: queues a retrievePubIssueDates request unless force is false and the last load is
     * under 15 minutes old. The zone is carried in the message data for every outcome. The issue
     * key is only passed back as the message object.
     */
    public void downloadRSSMostRecent(final Handler handler, final IssueKey issueKey, final String zone, final boolean force, final boolean skipDownloadPreview) {
        // The same bundle is attached to every reply below, including the delayed retry, so the
        // handler always sees which zone was requested.
        final Bundle pack = new Bundle();
        pack.putString(S.bundle.ZONE_NAME, zone);

        // force skips only the time check; the duplicate check below still applies.
        if (force || checkRSSTime()) {
            String url = getProxyUrl() + "?methodName=retrievePubIssueDates";
            // "#empty" is a sentinel zone meaning no zone; both it and null leave the zone
            // parameter off.
            if (zone != null && !"#empty".equals(zone)) {
                url += "&zone=" + zone;
            }

            // The key for the duplicate check is the exact URL string, so the same calendar
            // request for another zone is queued separately.
            if (connectionMng.isConnectionProcessing(url)) {
                // the same request is already running, so answer again later
                Message msg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, DownloaderMessage.PROGRESS, 0, issueKey);
                msg.setData(pack);
                handler.sendMessageDelayed(msg, 3000);
                return;
            }

            // The response is written to the most recent RSS file, which
            // loadOfflinePublicationsData then reads.
            HttpConnection connection = new HttpConnection(context, url, fileStructure.rssMostRecentFile()) {
                @Override
                public void onProgress(CallbackParam result) {
                    logger.trace(String.format("DownloadMostRecentRSS Progress: %.2f%%", result.percent()));
                }

                @Override
                public void onComplete(CallbackParam result) {
                    logger.info("Download most recent RSS complete. Result is {} the code is {}",
                            result.success ? "success" : "failed", result.code);

                    // A separate preferences file records the newest issue seen in any calendar.
                    // PUBDATE defaults to 0, the epoch, so the first calendar with any issue after
                    // 1970 updates it.
                    SharedPreferences preferences = context.getSharedPreferences(S.pref.LATEST_ISSUE_IN_RSS, Context.MODE_PRIVATE);
                    Date lastDate = new Date(preferences.getLong("PUBDATE", 0));

                    // A 304 leaves the file on disk unchanged, so caches are only reloaded and the
                    // timestamp only moved when new content arrived.
                    if (result.success && result.code != 304) {
                        pubMng.loadOfflinePublicationsData();
                        pubMng.loadOfflineCustomLinkData();
                        // Set only here, so a 304 or a failure does not restart the 15-minute
                        // window.
                        mostRecentRssTime = new Date();

                        // compare the latest issue key with the one saved in the preferences
                        IssueKey latestOfflineIssueKey = pubMng.getLatestIssueKey();
                        if (latestOfflineIssueKey != null && latestOfflineIssueKey.getIssDate().after(lastDate)) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("PUBDATE", latestOfflineIssueKey.getIssDate().getTime());
                            editor.putString("PUBNAME", latestOfflineIssueKey.getPubName());
                            // Clearing the processed flag marks the new latest issue as not yet
                            // handled by whatever reads LATEST_ISSUE_IN_RSS_PROCESSED.
                            editor.remove(S.pref.LATEST_ISSUE_IN_RSS_PROCESSED);
                            editor.commit();
                            logger.info("Latest downloaded issue is updated " + latestOfflineIssueKey);
                        }

                        // Each issue in the freshly loaded calendar gets its folder created up
                        // front.
                        List<IssueKey> allIssueKeys = pubMng.getAllIssueKeys();
                        for (IssueKey curIssueKey : allIssueKeys) {
                            FileHelpers.createDirectories(fileStructure.issueFolder(curIssueKey));
                        }

                        // Preview downloads go through IssueManagerService and reply to the same
                        // handler through a Messenger.
                        if (!skipDownloadPreview) {
                            autoDownloadIssuePreview(handler, 15);
                        }
                    }
                    else {
                        // On failure or 304 only the stored latest date is logged; caches and
                        // mostRecentRssTime stay as they were.
                        logger.info("Latest downloaded issue date is  " + DateHelpers.dateToString(lastDate));
                    }

                    // Reply for every completed request: arg1 is the int form of success, arg2 the
                    // HTTP or internal code.
                    Message msg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, result.getSuccess(), result.code, issueKey);
                    msg.setData(pack);
                    handler.sendMessage(msg);
                }
            };

            // setReuse is set so that repeated calendar requests go through the same connection
            // setup. PRIORITY_HIGH is also used for the other lightweight feeds here.
            connection.setReuse(true);
            connection.setPriority(HttpConnection.PRIORITY_HIGH);
            connectionMng.push(connection);
        }
        else {
            // Throttled branch: reported as success with arg2 RSS_TIMEOUT, so callers can tell a
            // skipped request from a real 200 or 304.
            Message msg = handler.obtainMessage(DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG, DownloaderMessage.SUCCESS, HttpConnection.RSS_TIMEOUT, issueKey);
            msg.setData(pack);
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends request for issue calendar to Remote Replica server
     *
     * @param handler Handler is finished callback handler
     * @param issueKey Issue key which is needed in the final result
     */
    public void downloadRSSMostRecent(final Handler handler, final IssueKey issueKey) {
        // Shortest form: not forced, stored zone, previews allowed.
        this.downloadRSSMostRecent(handler, issueKey, false);
    }

    /**
     * Downloads subscription screen
     *
     * @param handler is finished callback handler
     */
    public void downloadSubscriptionScreen(final Handler handler) {
        // Each store gets its own archive; both are fetched with the getStylesheetArchive method
        // and unzip into the same folder.
        final String fileName;
        if (U.MARKET.AMAZON == market) {
            fileName = "subscriptionAmazon.zip";
        }
        else {
            fileName = "subscriptionGoogle.zip";
        }

        // Kept in external files storage; needUpdate compares its journal against the server's
        // modification value.
        final String file = fileStructure.getExternalFileDir() + File.separator + fileName;

        // The modification entry is looked up by method name and file name and may be null, which
        // forces a download.
        Modified modified = pubMng.getModified("getStylesheetArchive", fileName, null);
        if (!needUpdate(modified, file)) {
            logger.debug("Subscription screen does not need updating");
            // Up-to-date reply: what 15, arg1 1, arg2 304, with no object.
            handler.sendMessage(handler.obtainMessage(15, 1, 304));
        }
        else {
            String url;
            // A URL supplied with the modification entry takes precedence over the one built from
            // the proxy address.
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                url = getProxyUrl() + "?methodName=getStylesheetArchive&filename=" + fileName;
            }

            // When the same URL is already running nothing is queued and no reply is sent; the
            // running connection's handler gets the answer.
            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file);
                connection.setResume(true);
                connection.setPassRange(false);
                connection.setUnzipFolder(fileStructure.subscriptionScreenFolder());
                connection.setHandler(handler, 15);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Posts a purchase token to saveTransaction as an octet-stream body. The handler gets what 16
     * with the response text, and the listener is then called with the same result.
     */
    public void saveSubscriptionTransaction(final Handler handler, String productId, String token, Long purchaseTime, final HttpConnectionListener listener) {
        // Unique temp file per call, so two transactions in flight never share an output file; it
        // is removed in onComplete.
        final String tmpFile = fileStructure.getUniqueTempFile("%s/logSaveTransaction_%s.txt");
        final HttpConnection connection = new HttpConnection(context, String.format("%s?methodName=saveTransaction", getProxyUrl()), tmpFile) {
            @Override
            public void onComplete(CallbackParam result) {
                // The handler message goes out before the temp file is deleted and before the
                // listener runs, so the handler reads the response from the result object, not the
                // file.
                handler.sendMessage(handler.obtainMessage(16, result.getSuccess(), result.code, result.response));

                FileHelpers.delete(tmpFile);

                listener.onComplete(result);
            }
        };
        // No duplicate check here: every call queues a new connection, even for the same product.
        connection.appendQueryParameter("id", getUserId()).appendQueryParameter("bundleId", context.getPackageName()).appendQueryParameter("productId",
                productId);
        // With no known market the market, amazonId and receiptType parameters are all omitted.
        if (market != null) {
            connection.appendQueryParameter("market", market.getName());
            if (U.MARKET.AMAZON.equals(market)) {
                connection.appendQueryParameter("amazonId", iReaderPrefs.getString("AMAZON_USER_ID", null));
                connection.appendQueryParameter("receiptType", "2");
            }
        }
        // The token goes in the request body rather than the query string.
        connection.setBody(token);
        connection.setWriteToResponse(true);
        connection.putRequestProperty("Content-Type", "application/octet-stream");
        if (purchaseTime != null) {
            // The purchase time is kept apart from the visible URL through setSecretUrlParams, the
            // same way the password is sent in userAuthenticateByEmail.
            connection.setSecretUrlParams("&pt=" + purchaseTime);
        }
        connectionMng.push(connection);
    }

    /**
     * Sends an e-mail sign-in. The handler gets what 7 with arg1 success, arg2 the code and obj
     * the response text. A 500 carrying the server's error XML becomes a negative error code plus
     * its message.
     */
    public void userAuthenticateByEmail(final Handler handler, String login, String password) {
        // The password is not part of this string, so the duplicate check compares only user id
        // and e-mail.
        String url = String.format("%s?methodName=userAuthenticateByEmail&id=%s&email=%s", getProxyUrl(), getUserId(), U.encode(login));
        if (!connectionMng.isConnectionProcessing(url)) {
            HttpConnection connection = new HttpConnection(context, url, fileStructure
                    .getUniqueTempFile("%s/logUserAuthenticateByEmail_%s.txt")) {
                @Override
                public void onComplete(CallbackParam result) {
                    // Server-side errors arrive as code 500 with an XML body in errorDesc; success
                    // is forced false even when that body cannot be parsed.
                    if (result.code == 500) {
                        result.success = false;
                        // The whole errorDesc must match this exact single-line document; any
                        // other text leaves code at 500 and response unchanged.
                        Matcher mat = Pattern
                                .compile(
                                        "<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?><userAuthenticateByEmailResponse><errorCode>(.*)</errorCode><message>(.*)</message></userAuthenticateByEmailResponse>")
                                .matcher(result.errorDesc);
                        if (mat.matches()) {
                            try {
                                // Negated so callers can tell server error codes from HTTP codes:
                                // an errorCode of 12 gives code -12 and the message text as
                                // response.
                                result.code = -Integer.parseInt(mat.group(1));
                                result.response = mat.group(2);
                            } catch (NumberFormatException nfe) {
                                logger.warn("Response parsing error: " + nfe.getMessage());
                            }
                        }
                    }

                    // Sent for every outcome, including the rewritten 500 case.
                    handler.sendMessage(handler.obtainMessage(7, result.getSuccess(), result.code,
                            result.response));
                }
            };
            connection.setWriteToResponse(true);
            // Added through setSecretUrlParams so it stays out of the URL string kept in url.
            connection.setSecretUrlParams(String.format("&pass=%s", U.encode(password)));
            connectionMng.push(connection);
        }
    }

    /**
     * Fetches one stylesheet archive per publication and section, or a global one, and unpacks it.
     * A non-global key also gets a copy in its story folder. Reply: what DOWNLOAD_STYLESHEET with
     * the key as obj.
     */
    public void downloadStyleSheet(final Handler handler, final StyleSheetKey styleSheetKey) {
        // One shared modification entry for all stylesheets, so a single server change makes every
        // key's journal out of date.
        Modified modified = pubMng.getModified(Modified.GET_STYLE_SHEET_ARCHIVE, Modified.STYLESHEETS_ZIP, null);
        // Zip path is per publication and section name, so each key keeps its own journal for
        // needUpdate.
        final String file = String.format("%s/stylesheet_%s_%s.zip", fileStructure.getStylesheetsFolder(), styleSheetKey.pubName, styleSheetKey.sectionName);
        // Up to date: replies SUCCESS with 304 without touching the folders, so a story folder is
        // not repaired here.
        if (!needUpdate(modified, file)) {
            handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STYLESHEET, DownloaderMessage.SUCCESS, 304, styleSheetKey));
        }
        else {
            String url;
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                // Screen size, OS name and OS release let the server pick a layout for this
                // device.
                url = getProxyUrl()
                        + String.format("?methodName=getStylesheetArchive&screenDim1=%d&screenDim2=%d&os=%s&osVersion=%s",
                        metaDataMng.getDisplayWidth(), metaDataMng.getDisplayHeight(),
                        U.encode("Android"), U.encode(Build.VERSION.RELEASE));

                // A global key sends no product or section, which asks for the shared stylesheet
                // set.
                if (!styleSheetKey.isGlobal()) {
                    url += String.format("&product=%s&section=%s", U.encode(styleSheetKey.pubName),
                            U.encode(styleSheetKey.sectionName));
                }
            }

            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file) {
                    @Override
                    public void onComplete(CallbackParam result) {
                        // Always reported as success. Failures are absorbed by falling back to the
                        // bundled archive under UNKNOWN_EXCEPTION.
                        result.success = true;
                        // Global keys use only outputFolder; a non-global key also gets
                        // storyFolder, which receives a full copy of outputFolder.
                        String outputFolder = fileStructure.getStylesheetFolder(styleSheetKey);
                        String storyFolder = null;
                        if (!styleSheetKey.isGlobal()) {
                            storyFolder = fileStructure.storyFolder(styleSheetKey);
                        }

                        if (result.code == 200) {
                            // replace the folder instead of updating the existing files
                            FileHelpers.delete(outputFolder);
                            FileHelpers.createDirectories(outputFolder);

                            // Extraction reads result.filepath, the downloaded zip, into the
                            // freshly emptied folder.
                            ZipHelpers.extract(result.filepath, outputFolder);
                            if (storyFolder != null) {
                                FileHelpers.copy(outputFolder, storyFolder);
                            }
                        }
                        else if (result.code == 304) {
                            // On 304 the story folder is only refilled when either of its two
                            // required XSL files is missing.
                            if (storyFolder != null) {
                                if (!FileHelpers.exists(storyFolder + File.separator + "index.xsl")
                                        || !FileHelpers.exists(storyFolder + File.separator + "to-portrait.xsl")) {
                                    FileHelpers.copy(outputFolder, storyFolder);
                                }
                            }
                        }
                        else if (result.code == HttpConnection.UNKNOWN_EXCEPTION) {
                            // Network or I/O failure: a non-global key reports 304 once its
                            // stylesheet folder exists, whether it was already there or was just
                            // extracted from the bundled archive. If extraction throws, code stays
                            // UNKNOWN_EXCEPTION.
                            if (storyFolder != null) {
                                // An existing outputFolder is trusted as-is; only a missing folder
                                // triggers the bundled fallback.
                                if (!new File(outputFolder).exists()) {
                                    try {
                                        extractDefaultStyleShits(outputFolder);
                                        FileHelpers.copy(outputFolder, storyFolder);
                                        // Set only after both extract and copy return, so a failed
                                        // extraction keeps the error code.
                                        result.code = 304;
                                    } catch (IOException e) {
                                        logger.error(String.format("Extract file stylesheets to the dir '%s' error.", outputFolder), e);
                                    }
                                }
                                else {
                                    result.code = 304;
                                }
                            }
                            else {
                                // Global key: the bundled archive is extracted when the folder is
                                // missing, but the error code is passed through unchanged.
                                try {
                                    if (!FileHelpers.exists(outputFolder)) {
                                        extractDefaultStyleShits(outputFolder);
                                    }
                                } catch (IOException e) {
                                    logger.error(String.format("Extract file stylesheets to the dir '%s' error.", outputFolder), e);
                                }
                            }
                        }

                        logger.trace("DownloadStylesheet {}, success={}, code = {}.", styleSheetKey, result.success, result.code);
                        handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STYLESHEET, result.getSuccess(),
                                result.code, styleSheetKey));
                    }

                    // Unpacks the app's bundled stylesheets archive from res/raw into
                    // outputFolder, creating the folder first. The stream is closed in finally,
                    // and a close failure is only logged.
                    private void extractDefaultStyleShits(String outputFolder) throws IOException {
                        FileHelpers.createDirectories(outputFolder);
                        logger.info("extracting stylesheets.zip from resources");

                        // openRawResource reads from the APK, so this fallback works without
                        // network or storage of its own.
                        final ZipInputStream zin = new ZipInputStream(new BufferedInputStream(context.getResources().openRawResource(R.raw.stylesheets)));
                        try {
                            ZipHelpers.extract(zin, outputFolder);
                        } finally {
                            try {
                                zin.close();
                            } catch (IOException e) {
                                logger.error("Error closing stream", e);
                            }
                        }
                    }

                };
                // Same range and resume settings as the subscription screen download.
                connection.setPassRange(false);
                connection.setResume(true);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Sends request for getting custom properties to a remote Replica server.
     *
     * @param handler Handler as callback.
     */
    public void downloadCustomProperties(final Handler handler) {
        // Sorted, underscore-joined property names; its hash keys the answer file name.
        final String strNames = PROPERTY.toSortedString();

        // Every property known to the app is requested as p0, p1, and so on in PROPERTY.values()
        // order; with three properties the query ends in &p0=..&p1=..&p2=...
        final StringBuilder sb = new StringBuilder(getProxyUrl()).append("?methodName=getCustomProperties");
        int i = 0;
        // Add to Query String 'p' parms:
        for (PROPERTY prop : PROPERTY.values()) {
            // Names are URL-encoded, so a name with spaces or ampersands cannot split a parameter.
            sb.append("&p").append(i++).append('=').append(U.encode(prop.getName()));
        }

        if (!connectionMng.isConnectionProcessing(sb.toString())) {
            // The file path to answer.
            // The filepath should contain strNames hashCode to differentiate old and new connections.
            final String filePath = String.format("%s/download_custom_properties_%d_answer.xml", fileStructure.folderTemp(), strNames.hashCode());

            final HttpConnection connection = new HttpConnection(context, sb.toString(), filePath) {
                @Override
                public void onComplete(CallbackParam result) {
                    ArrayList<String> props = new ArrayList<String>();
                    Collections.addAll(props, strNames.split("_"));

                    ArrayList<Pair<String, String>> dataProps = new ArrayList<Pair<String, String>>();
                    if (result.success) {
                        // parse result of server
                        CustomPropertiesParser.parse(result.filepath, dataProps);

                        // All stored properties are cleared before applying the answer, so a
                        // property absent from the server's reply ends up cleared, not left at its
                        // old value.
                        PROPERTY.clearProperties(context);

                        for (Pair<String, String> pair : dataProps) {
                            // Names the app does not know map to null and are skipped.
                            PROPERTY prop = PROPERTY.valueOfByName(pair.first);
                            if (prop != null)
                            {
                                prop.set(context, pair.second);
                                logger.info("set property [{}]=[{}]", prop.getName(), pair.second);
                            }
                        }
                    }
                    else {
                        for (String prop : props) {
                            dataProps.add(new Pair(prop, ""));
                        }
                    }
                    // The answer file is deleted whether or not the request succeeded.
                    FileHelpers.delete(result.filepath);
                }
            };
            // The reply to the caller is left to setHandler with the DOWNLOAD_CUSTOM_PROPERTIES
            // message id; onComplete sends nothing itself.
            connection.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_PROPERTIES);
            connectionMng.push(connection);
        }
    }

    /**
     * Registers the push messaging token with the server at most once per 24 hours after a
     * success. It returns early, with no reply to the handler, when the user id or registration id
     * is empty or the window has not passed. invoker is used only in the log.
     */
    public void registerDeviceToken(final Handler handler, String invoker) {
        String userId = getUserId();

        if (TextUtils.isEmpty(userId)) {
            logger.info("User id is empty. Skipping registerDeviceToken");
            return;
        }

        // Read from DeviceMessagingHelper; an empty value means the device has no push token yet.
        final String registrationId = DeviceMessagingHelper.getRegistrationId(context);

        if (TextUtils.isEmpty(registrationId)) {
            logger.info("Registration id is empty. Skipping registerDeviceToken");
            return;
        }

        // 0 means never registered or cleared by clearLastSuccessfulRegDevToken; either way the
        // time check is skipped.
        final long lastSuccessfulRegistrationTime = iReaderPrefs.getLong(S.pref.LAST_SUCCESSFUL_REG_DEV_TOKEN, 0);
        // 86400000 ms is 24 hours: a success 23 h ago blocks the call, one 25 h ago lets it
        // through.
        if (lastSuccessfulRegistrationTime != 0 && System.currentTimeMillis() - lastSuccessfulRegistrationTime <= 86400000L) {
            logger.info("The time not passed since last successful registration on {}. Skipping registerDeviceToken",
                    DateHelpers.timeToString(new Date(lastSuccessfulRegistrationTime)));
            return;
        }

        logger.info("Starting registerDeviceToken() invoker: " + invoker);

        // Model is URL-encoded but user id, token and OS release go in as read, so they are
        // assumed to be URL-safe.
        String url = String.format("%s?methodName=registerDeviceToken&id=%s&token=%s&model=%s&osversion=%s",
                getProxyUrl(), userId, registrationId,
                U.encode(Build.MODEL), Build.VERSION.RELEASE);

        // Same zone rule as the calendar request: null or "#empty" means no zone parameter.
        String zoneName = getZone();
        if (zoneName != null && !"#empty".equals(zoneName)) {
            url += "&zone=" + zoneName;
        }

        String dmType = DeviceMessagingHelper.getDMType(context);
        if (dmType != null) {
            url += "&lang=en-us%2C" + dmType;	// Preferred languages: en-us (default language).
        }
        else {
            url += "&lang=en-us";
        }

        HttpConnection connection = new HttpConnection(context, url, fileStructure
                .getUniqueTempFile("%s/registerDeviceToken_%s.txt")) {
            @Override
            public void onComplete(CallbackParam result) {
                // Narrows success to 200, 304 or 206, so any other code counts as failure and
                // leaves the timestamp untouched.
                result.success = result.success && (result.code == 200 || result.code == 304 || result.code == 206);

                // Only a success starts the 24-hour window; failures let the next call try again
                // at once.
                if (result.success) {
                    iReaderPrefs.edit().putLong(S.pref.LAST_SUCCESSFUL_REG_DEV_TOKEN, System.currentTimeMillis()).commit();
                    logger.info("registerDeviceToken() last successful time is saved {}",
                            DateHelpers.timeToString(new Date(iReaderPrefs.getLong(S.pref.LAST_SUCCESSFUL_REG_DEV_TOKEN, 0))));
                }
            }
        };
        // The handler reply comes from setHandler with REGISTER_DEVICE_TOKEN; onComplete only
        // records the time.
        connection.setHandler(handler, DownloaderMessage.REGISTER_DEVICE_TOKEN);
        connectionMng.push(connection);
    }

    /**
     * Writing 0 puts registerDeviceToken back in its never-registered state, so the next call
     * sends the token at once.
     */
    public static void clearLastSuccessfulRegDevToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        pref.edit().putLong(S.pref.LAST_SUCCESSFUL_REG_DEV_TOKEN, 0).commit();
    }

    /**
     * Uploads a log archive and device info to the server when a user id is stored; otherwise it
     * does nothing. No handler is set, so callers get no reply.
     */
    public void sendApplicationLog() {
        String userId = getUserId();
        if (userId != null) {
            String url = String.format("%s?methodName=sendApplicationLog&readertype=%s&osversion=%s&appversion=%s&id=%s", getProxyUrl(),
                    S.READER_TYPE, Build.VERSION.RELEASE, metaDataMng.getAppVersionName(), userId);
            HttpConnection connection = new HttpConnection(context, url, fileStructure
                    .getUniqueTempFile("%s/sendApplicationLog_%s.txt")) {
                @Override
                public void onStart() {
                    // Device info is written to the main log first so that it ends up inside the
                    // archive built next.
                    String logMsg = U.getDeviceInfo(context, getUserId(), -1, -1);
                    LoggerFactory.getLogger(S.log.activityMain).info(logMsg);

                    // 1 MiB is only the starting capacity; the stream grows if the archive is
                    // larger.
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024);
                    U.writeLogArchive(context, bos, null);
                    setBody(bos.toByteArray());
                }

                @Override
                public void onComplete(CallbackParam result) {
                    logger.debug("Application log is sent");
                }
            };
            connection.putRequestProperty("Content-Type", "application/octet-stream");
            connection.setHandler(null, DownloaderMessage.SEND_APPLICATION_LOG);
            connectionMng.push(connection);
        }
    }

    /**
     * Downloads the classified categories archive and unzips it into the categories folder.
     * Progress is posted as what DOWNLOAD_CLASSIFIED_ADS_CATEGORIES with arg1 PROGRESS and the
     * percent as obj.
     */
    public void downloadClassifiedAdsCategories(final Handler handler) {
        String url = getProxyUrl() + "?methodName=getStylesheetArchive&product=ClassifiedsCategories";
        if (!connectionMng.isConnectionProcessing(url)) {
            // The zip keeps the same name on every download, so each one overwrites the last.
            HttpConnection connection = new HttpConnection(context, url, fileStructure.ClassifiedFolder()
                    + "/categories.zip") {
                @Override
                public void onProgress(CallbackParam result) {
                    handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES,
                            DownloaderMessage.PROGRESS, result.code, result.percent()));
                }
            };
            connection.setHandler(handler, DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES);
            // Unzipping is left to the connection through setUnzipFolder; this class does no
            // extraction here.
            connection.setUnzipFolder(fileStructure.ClassifiedAdsCategoriesFolder());
            connectionMng.push(connection);
        }
    }

    /**
     * Downloads the ads for one category, or the whole feed for the global category name. Each
     * category has its own zip and folder, and the parsed ads replace that category's entries in
     * the shared in-memory map.
     */
    public void downloadClassifiedAds(final Handler handler, final String category) {
        String url;
        // The global name asks for the full feed; any other name asks for that section of the
        // categories product.
        if (S.GlobalClassifiedAdsCategoryName.equals(category)) {
            url = getProxyUrl() + "?methodName=getStylesheetArchive&product=ClassifiedsFeed";
        }
        else {
            url = getProxyUrl()
                    + String.format("?methodName=getStylesheetArchive&product=ClassifiedsCategories&section=%s",
                    U.encode(category));
        }

        if (!connectionMng.isConnectionProcessing(url)) {
            HttpConnection connection = new HttpConnection(context, url, String.format("%s/ads_%s.zip",
                    fileStructure.ClassifiedFolder(), category)) {
                @Override
                public void onProgress(CallbackParam result) {
                    handler.sendMessage(handler
                            .obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS, DownloaderMessage.PROGRESS, result.code,
                                    result.percent()));
                }

                @Override
                public void onComplete(CallbackParam result) {
                    // A 304 keeps both the extracted folder and the map as they were.
                    if (result.success && result.code != 304) {
                        String adsFolder = fileStructure.ClassifiedAdsFolder(category);
                        FileHelpers.delete(adsFolder);
                        ZipHelpers.extract(result.filepath, adsFolder);

                        // The map is owned by PublicationManager and changed in place, so anyone
                        // holding it sees the new ads.
                        HashMap<String, ArrayList<ClassifiedAd>> adsMap = pubMng.GetClassifiedAdsMap();
                        // The global feed can carry any category, so the whole map is cleared
                        // before parsing.
                        if (category.equals(S.GlobalClassifiedAdsCategoryName)) {
                            adsMap.clear();
                        }
                        else {
                            ArrayList<ClassifiedAd> currentCategoryAdsList = adsMap.get(category);
                            // only remove a list that is actually in the map
                            if (null != currentCategoryAdsList) {
                                adsMap.remove(category);
                            }
                        }

                        String classifiedAdsFile = fileStructure.ClassifiedAdsFile(category);
                        // The parser fills adsMap from the extracted file, putting back entries
                        // for the categories it contains.
                        new ClassifiedAdsParser().ParseFile(classifiedAdsFile, adsMap);
                    }
                    // The category name comes back as obj so the handler knows which list changed.
                    handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS,
                            result.getSuccess(), result.code, category));
                }
            };
            connectionMng.push(connection);
        }
    }

    /**
     * Downloads a classified ad image into a temp file and copies it to its cached path only on
     * success. Because of that, the cached file never holds a partial download. An image already
     * cached gets an immediate SUCCESS with 304.
     */
    public void downloadClassifiedAdImage(final Handler handler, final String url) {
        // The cache path is derived from the URL, so the same URL is never fetched twice once
        // stored.
        if (FileHelpers.exists(fileStructure.getClassifiedAdImageFile(url))) {
            handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE, DownloaderMessage.SUCCESS, 304, url));
        }
        else {
            if (!connectionMng.isConnectionProcessing(url)) {
                // Temp name built from the URL, so two different images in flight do not collide.
                HttpConnection connection = new HttpConnection(context, url, String.format(
                        "%s/downloading_classified_ad_image_%s", fileStructure.folderTemp(),
                        FileStructure.nameFromUrl(url))) {
                    @Override
                    public void onProgress(CallbackParam result) {
                        handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE,
                                DownloaderMessage.PROGRESS, (int) result.percent(), url));
                    }

                    @Override
                    public void onComplete(CallbackParam result) {
                        // The images folder is created lazily on the first successful image.
                        if (result.success) {
                            FileHelpers.createDirectories(fileStructure.ClassifiedAdImagesFolder());
                            FileHelpers.copy(result.filepath, fileStructure.getClassifiedAdImageFile(url));
                        }
                        // The temp file is removed on both success and failure.
                        FileHelpers.delete(result.filepath);

                        handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE,
                                result.getSuccess(), result.code, url));
                    }
                };
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Fetches the breaking news feed at high priority with an If-Modified-Since check, so an
     * unchanged feed comes back as 304 and is not reloaded.
     */
    public void downloadBreakingNews(final Handler handler) {
        String url = getProxyUrl() + "?methodName=getBreakingNewsFeed&brief=0";
        if (!connectionMng.isConnectionProcessing(url)) {
            HttpConnection connection = new HttpConnection(context, url, fileStructure.BreakingNewsFile()) {
                @Override
                public void onProgress(CallbackParam result) {
                    logger.trace(String.format("DownloadBreakingNews Progress: %.2f%%", result.percent()));
                }

                @Override
                public void onComplete(CallbackParam result) {
                    logger.info("DownloadBreakingNews Complete: success=" + result.success);
                    // Cache reload only happens when new content arrived; the handler reply comes
                    // from setHandler.
                    if (result.success && result.code != 304) {
                        pubMng.LoadOfflineBreakingNewsData();
                    }
                }
            };
            connection.setHandler(handler, DownloaderMessage.DOWNLOAD_BREAKING_NEWS);
            connection.setPriority(HttpConnection.PRIORITY_HIGH);
            connection.setCheckIfModifiedSince();
            connectionMng.push(connection);
        }
    }

    /**
     * Fetches the custom link manifest; on new content the custom link data is reloaded, which
     * gives downloadCustomLink its URL.
     */
    public void downloadCustomLinkManifest(final Handler handler) {
        String url = getProxyUrl() + "?methodName=getCustomLink";
        if (!connectionMng.isConnectionProcessing(url)) {
            HttpConnection connection = new HttpConnection(context, url, fileStructure.CustomLinkManifestFile()) {
                @Override
                public void onComplete(CallbackParam result) {
                    if (result.success && result.code != 304) {
                        pubMng.loadOfflineCustomLinkData();
                    }
                }
            };
            connection.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_LINK_MANIFEST);
            connectionMng.push(connection);
        }
    }

    /**
     * Fetches the page behind the custom link. Its URL is read from the custom link data
     * PublicationManager holds, so that data has to be loaded first.
     */
    public void downloadCustomLink(final Handler handler) {
        // Whatever link the cache holds at call time is used; a later manifest update does not
        // change a request already queued.
        String url = pubMng.GetCustomLink().url;
        if (!connectionMng.isConnectionProcessing(url)) {
            HttpConnection connection = new HttpConnection(context, url, fileStructure.CustomLinkFile()) {
                @Override
                public void onComplete(CallbackParam result) {
                    if (result.success && result.code != 304) {
                        pubMng.loadOfflineCustomLinkData();
                    }
                }
            };
            connection.setHandler(handler, DownloaderMessage.DOWNLOAD_CUSTOM_LINK);
            connectionMng.push(connection);
        }
    }

    /**
     * Downloads the about-app archive when the server's modification value is newer than the local
     * journal, and unzips it into the about folder. When it is up to date the handler gets SUCCESS
     * with 304.
     */
    public void downloadAppAbout(final Handler handler) {
        String file = fileStructure.AppAboutDownloadFile();
        Modified modified = pubMng.getModified(Modified.GET_ABOUT_IMAGE, null, null);
        // Same update check as the stylesheet downloads, with the modification entry found by
        // method name only.
        if (!needUpdate(modified, file)) {
            handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_APP_ABOUT, DownloaderMessage.SUCCESS, 304));
        }
        else {
            String url;
            // A server-supplied URL wins over the built one, as in the other archive downloads.
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                url = getProxyUrl() + "?methodName=getAboutImage";
            }

            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file);
                connection.setHandler(handler, DownloaderMessage.DOWNLOAD_APP_ABOUT);
                connection.setUnzipFolder(fileStructure.appAboutFolder());
                connection.setResume(true);
                connection.setPriority(HttpConnection.PRIORITY_HIGH);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Same flow as downloadAppAbout for the story about archive, with its own modification entry,
     * file, folder and message id.
     */
    public void downloadStoryAbout(final Handler handler) {
        String file = fileStructure.StoryAboutDownloadFile();
        Modified modified = pubMng.getModified(Modified.GET_ABOUT_STORY_IMAGE, null, null);
        if (!needUpdate(modified, file)) {
            handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_STORY_ABOUT, DownloaderMessage.SUCCESS, 304));
        }
        else {
            String url;
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                url = getProxyUrl() + "?methodName=getAboutStoryImage";
            }

            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file);
                connection.setHandler(handler, DownloaderMessage.DOWNLOAD_STORY_ABOUT);
                connection.setUnzipFolder(fileStructure.storyAboutFolder());
                connection.setResume(true);
                connection.setPriority(HttpConnection.PRIORITY_HIGH);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Same flow as downloadAppAbout for the notification image archive, which unzips into the
     * welcome screen folder.
     */
    public void downloadNotificationImage(final Handler handler) {
        String file = fileStructure.NotificationImageDownloadFile();
        Modified modified = pubMng.getModified(Modified.GET_NOTIFICATION_IMAGE, null, null);
        if (!needUpdate(modified, file)) {
            handler.sendMessage(handler.obtainMessage(DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE, DownloaderMessage.SUCCESS, 304));
        }
        else {
            String url;
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                url = getProxyUrl() + "?methodName=getNotificationImage";
            }

            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file);
                connection.setHandler(handler, DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE);
                // The notification image shares its folder with the welcome screen content.
                connection.setUnzipFolder(fileStructure.folderWelcomeScreen());
                connection.setResume(true);
                connection.setPriority(HttpConnection.PRIORITY_HIGH);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Always downloads the can-run screen archive, with no modification check, and unzips it. The
     * reply uses message id 4.
     */
    public void downloadCanRunScreen(final Handler handler) {
        String url = getProxyUrl() + "?methodName=getStylesheetArchive&filename=canRunScreen.zip";
        if (!connectionMng.isConnectionProcessing(url)) {
            // The old folder is deleted before queueing, so after a failed download no stale
            // screen is left behind.
            FileHelpers.delete(fileStructure.folderCanRunScreen());
            HttpConnection connection = new HttpConnection(context, url, fileStructure.fileCanRunScreen());
            connection.setUnzipFolder(fileStructure.folderCanRunScreen());
            connection.setHandler(handler, 4);
            connectionMng.push(connection);
        }
    }

    /**
     * Refreshes the toolbar archive when needed. The handler always gets an empty DOWNLOAD_TOOLBAR
     * message: when up to date, on success and on failure.
     */
    public void downloadToolbar(final Handler handler) {
        String file = fileStructure.ToolBarFile();
        Modified modified = pubMng.getModified(Modified.GET_STYLE_SHEET_ARCHIVE, Modified.TOOLBAR_ZIP, null);
        if (!needUpdate(modified, file)) {
            handler.sendEmptyMessage(DownloaderMessage.DOWNLOAD_TOOLBAR);
        }
        else {
            String url;
            if (modified != null && modified.hasUrl()) {
                url = modified.attrUrl;
            }
            else {
                url = getProxyUrl() + "?methodName=getStylesheetArchive"
                        + "&filename=toolbar.zip";
            }

            if (!connectionMng.isConnectionProcessing(url)) {
                HttpConnection connection = new HttpConnection(context, url, file) {
                    @Override
                    public void onComplete(CallbackParam result) {
                        // Cached icons are dropped after a success so they are read again from the
                        // newly unzipped files.
                        if (result.success) {
                            IconCache.getInstance(context).clear();
                        }
                        else {
                            // On failure the toolbar folder is deleted, so the app does not use a
                            // partly unzipped toolbar.
                            FileHelpers.delete(fileStructure.getToolbarFolder());
                        }

                        handler.sendEmptyMessage(DownloaderMessage.DOWNLOAD_TOOLBAR);
                    }
                };
                connection.setUnzipFolder(fileStructure.getToolbarFolder());
                connection.setResume(true);
                connectionMng.push(connection);
            }
        }
    }

    /**
     * Signs the user out on the server. The handler gets what 29 twice: arg1 3 when the connection
     * starts, then arg1 1 or 0 with the code when it ends.
     */
    public void customerSignOut(final Handler handler) {
        String url = getProxyUrl() + "?methodName=customerSignOut&id=" + getUserId();
        if (!connectionMng.isConnectionProcessing(url)) {
            final String fileStub = fileStructure.getUniqueTempFile("%s/customerSignOut_%s.txt");
            HttpConnection connection = new HttpConnection(context, url, fileStub) {
                @Override
                public void onStart() {
                    // arg1 3 tells the handler the request has started, ahead of the final 1 or 0.
                    handler.sendMessage(handler.obtainMessage(29, 3, 0));
                }

                @Override
                public void onComplete(CallbackParam result) {
                    // A 500 counts as failure even when the transport succeeded.
                    handler.sendMessage(handler.obtainMessage(29,
                            (result.success && (result.code != 500)) ? 1 : 0, result.code));

                    // The temp output is only needed during the request and is removed on
                    // completion.
                    FileHelpers.delete(fileStub);
                }
            };

            connectionMng.push(connection);
        }
    }

    /**
     * Queues preview downloads for issues whose preview file is missing, looking at no more than
     * the given number of issues. Zero or a negative number checks none.
     */
    private void autoDownloadIssuePreview(final Handler handler, int maxNumberPreviewEditionForDownloading) {
        List<IssueKey> issueKeysForDownloading = new ArrayList<IssueKey>();

        // check only the newest issues, up to the given number, for missing previews
        if (maxNumberPreviewEditionForDownloading > 0) {

            // counter counts issues looked at, not previews queued, so issues that already have a
            // preview still use up the limit.
            int counter = 1;
            // Walks keys in reverse of their natural order. With max 3 and keys k1 to k5 it looks
            // at k5, k4 and k3, then stops when counter reaches 3.
            for (IssueKey curIssueKey : pubMng.getAllIssueKeys(Collections.<IssueKey> reverseOrder())) {
                String preview = fileStructure.getIssuePreviewFile(curIssueKey);
                if (!FileHelpers.exists(preview)) {
                    issueKeysForDownloading.add(curIssueKey);
                }

                if (counter == maxNumberPreviewEditionForDownloading) {
                    break;
                }
                counter++;
            }
        }

        // No connector is created when every preview checked is already present.
        if (!issueKeysForDownloading.isEmpty()) {
            // One connector serves all requests; replies go to the given handler through a
            // Messenger.
            IssueManagerServiceConnector mngPreviewConnector = new IssueManagerServiceConnector(context, new Intent(context, IssueManagerService.class),
                    1, new Messenger(handler));

            for (IssueKey curIssueKey : issueKeysForDownloading) {
                // The preview URL for each issue comes from PublicationManager, not from the proxy
                // address.
                mngPreviewConnector.run(DownloadIssuePreview.create(curIssueKey, pubMng.getIssuePreviewUrl(curIssueKey)));
            }
        }
    }

    /**
     * Passes the question straight to the connection manager.
     */
    public boolean isInternetConnectionAvailable(){
    	return connectionMng.isInternetConnectionAvailable();
    }

    /**
     * Decides whether a file must be downloaded by comparing the server's modification value with
     * the number stored in the file's journal. A download is needed unless the journal exists, is
     * non-empty and its value is at least the server's value.
     */
    private boolean needUpdate(Modified modified, String filepath) {
        // Without a modification entry or value there is nothing to compare, so it always
        // downloads.
        if (modified != null && modified.value != null) {
            // The journal sits next to the target file at a path FileStructure derives from it.
            final String modifiedFilepath = FileStructure.getJournalFilePath(filepath);
            try {
                File lastUpdate = new File(modifiedFilepath);
                if (lastUpdate.exists()) {
                    String contents = FileHelpers.readUtf8(lastUpdate);
                    if (contents != null && contents.length() != 0) {
                        // Strictly greater: a server value of 1500 against a journal of 1200
                        // downloads, while 1500 against 1500 does not.
                        return modified.getValueAsLong() > Long.parseLong(contents);
                    }
                }
            } catch (ParseException e) {
                // A ParseException inside the try falls through to return true, so a bad value
                // leads to a download.
                logger.debug("Error while parsing modification date", e);
            }
        }
        return true;
    }

    /**
     * Stores the zone and resets the device token timestamp, so the next registerDeviceToken call
     * sends the new zone right away instead of waiting out the 24 hours.
     */
    public void setZone(String zone) {
        SharedPreferences iReaderPrefs = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
        iReaderPrefs.edit().putString("ZONE_NAME", zone).commit();
        clearLastSuccessfulRegDevToken(context);
        logger.debug("Zone is set = " + zone);
    }

    /**
     * Reads the same ZONE_NAME key that setZone writes; null when no zone was ever set.
     */
    public String getZone() {
        return getZone(context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE));
    }

    /**
     * Static form for callers that already hold the preferences object.
     */
    public static String getZone(SharedPreferences iReaderPrefs) {
        return iReaderPrefs.getString("ZONE_NAME", null);
    }

    /**
     * Read on each call, so an id written later by setUserId is seen by requests built after it.
     */
    public String getUserId(){
        return iReaderPrefs.getString(S.pref.USER_ID, null);
    }

    private String getProxyUrl() {
        return getProxyUrl(context, iReaderPrefs);
    }

    /**
     * A proxy URL stored in preferences overrides the one in app resources.
     */
    public static String getProxyUrl(Context context, SharedPreferences iReaderPrefs) {
        return iReaderPrefs.getString(S.pref.PROXY_URL, context.getString(R.string.app_proxy_url));
    }

    /**
     * Builds a device id from the first source available: the Android secure id with "A" appended,
     * the SHA-1 of the Wi-Fi MAC with "M", or the build serial with "S". It returns null when all
     * three are missing.
     */
    private static String makeUserId(Context application) {
        String userId = null;
        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            // The suffix records which source produced the id: an Android id of "xyz" gives
            // "xyzA".
            userId = androidId + "A";
        }

        // The MAC source is only tried when no Android id was found.
        if (userId == null) {
            WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
            // use the hashed MAC address of the device as the unique identifier
            String macAddress = wifi.getConnectionInfo().getMacAddress();
            if (macAddress != null) {
                userId = U.sha1Hash(macAddress) + "M";
            }
        }

        if (userId == null) {
            // Serial fallback, used only when neither earlier source gave a value.
            String serial = Build.SERIAL;
            if (serial != null) {
                // The id keeps the characters from index 1 up to, but not including, index 63, so
                // a 70-character serial yields 62 characters plus "S". A serial "ABC123" becomes
                // "BC123S".
                if (serial.length() > 63) {
                    userId = serial.substring(1, 63) + "S";
                }
                else {
                    userId = serial.substring(1, serial.length()) + "S";
                }
            }
        }
        return userId;
    }

}
