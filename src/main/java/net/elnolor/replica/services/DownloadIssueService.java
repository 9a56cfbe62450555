/*
 * Downloads one issue per start request on a background HandlerThread. onStartCommand checks the
 * publication name and date, rejects a key already in progress, takes the wake lock (and
 * optionally the Wi-Fi lock) and posts START_DOWNLOAD. The handler then asks RSSManager for the
 * most recent RSS, and on its reply either hands the issue download to the issue manager service,
 * retries after a second, or gives up after three counted attempts. A DOWNLOAD_ISSUE reply, or
 * giving up, calls stop, which removes the key, releases one lock reference and stops the service
 * once no keys remain.
 */
package net.elnolor.replica.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.CancelClient;
import net.elnolor.replica.services.commands.DownloadMainPartOfIssue;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadIssueService extends Service {

    private static final String SERVICE_NAME = "net.elnolor.services.DownloadIssueService";

    public static final String PUB_NAME_PARAM = "PUB_NAME_PARAM";

    public static final String ISSUE_DATE_PARAM = "ISSUE_DATE_PARAM";

    public static final String LOCK_WIFI = "LOCK_WIFI";

    private final static int START_DOWNLOAD = 99911;

    /**
     * Static and reference counted, so every instance shares these locks and each acquire needs
     * its own release; the Wi-Fi lock stays null until a start asks for it.
     */
    private static WifiManager.WifiLock wifiLock = null;

    private static PowerManager.WakeLock wakeLock = null;

    private PublicationManager pubMng;

    private FileStructure fileStructure;

    private RSSManager rssMng;

    private IssueManagerServiceConnector issueMng;

    private volatile Looper mServiceLooper;

    private volatile ServiceHandler mServiceHandler;

    private static Logger logger = LoggerFactory.getLogger(S.log.downloadIssueService);

    //put IssueKey only if task is in the process of execution
    private Set<IssueKey> issueKeys;

    //number of download attempts per issue
    private Map<IssueKey, Integer> attempts;

    // Start id of the last start request handled, set once its key is accepted
    private volatile int lastStartId;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the service's worker thread, so START_DOWNLOAD requests and the replies from
         * RSSManager and the issue manager are handled one at a time, in arrival order.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case START_DOWNLOAD:
                    // Rebuilds the key from the bundle that startDownload filled; -1 is only the
                    // default for a missing date.
                    IssueKey key = new IssueKey(bundle.getString(PUB_NAME_PARAM), bundle.getLong(ISSUE_DATE_PARAM, -1));
                    downloadMostRecentRss(key);
                    break;

                // reply: download state of an issue
                case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG: {
                        IssueKey issueKey = (IssueKey) msg.obj;
                        SIssue issue = pubMng.getIssue(issueKey);
                        // An arg1 of 2 asks for the RSS again at once; this path bypasses
                        // downloadMostRecentRss, so it adds no attempt.
                        if(msg.arg1 == 2) {
                            rssMng.downloadRSSMostRecent(mServiceHandler, issueKey, true);
                        } else
                        if(msg.arg1 == 1 && issue != null && !FileHelpers.exists(fileStructure.issueManifestFile(issueKey))) {
                            // Reached only when arg1 is 1, the publication manager knows the issue
                            // and its manifest file does not exist yet.
                            downloadIssue(issue);
                        } else {
                            if(issue == null) {
                                logger.warn("Issue {} can't be found in rss ", issueKey);
                            }
                            // Trace: the first request sets the count to 1, and each retry a
                            // second later raises it, to 2 and then 3. The next failed reply,
                            // seeing 3, stops the task. With no count for the key, only a warning
                            // is logged and nothing is rescheduled.
                            Integer attempt = attempts.get(issueKey);
                            if(attempt == null) {
                                logger.warn("It seems as if the service was destroyed");
                            } else if (attempt == 3) {
                                stop(issueKey);
                            } else {
                                //repeat download
                                startDownload(issueKey.getPubName(), issueKey.getIssDate().getTime(), 1000);
                            }
                        }
                    }
                    break;

                // reply: task cancelled
                case DownloaderMessage.DOWNLOAD_ISSUE:
                    // The bundle needs the app's class loader to unmarshal the IssueKey
                    // parcelable; the default loader cannot find app classes.
                    bundle.setClassLoader(IssueKey.class.getClassLoader());
                    IssueKey issueKey = bundle.getParcelable(AbstractCommand.ISSUE_KEY);
                    stop(issueKey);
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("IntentService[" + SERVICE_NAME + "]");
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        thread.start();

        RSSManager.setUserId(this, logger);

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        rssMng = RSSManager.getInstance(getApplicationContext());
        pubMng = PublicationManager.getInstance(getApplicationContext());
        fileStructure = FileStructure.getInstance(getApplicationContext());

        // A concurrent set because onStartCommand reads it on the main thread while stop changes
        // it on the handler thread.
        issueKeys = Collections.newSetFromMap(new ConcurrentHashMap<IssueKey, Boolean>());
        // A plain map suffices: only handler-thread code touches it (downloadMostRecentRss,
        // handleMessage and stop).
        attempts = new HashMap<IssueKey, Integer>();

        // register reply messenger
        issueMng = new IssueManagerServiceConnector(this, new Intent(this, IssueManagerService.class), Context.BIND_AUTO_CREATE, new Messenger(mServiceHandler));
        // Sends RegisterClient and binds; replies come back through the Messenger that wraps
        // mServiceHandler, so they land in handleMessage.
        issueMng.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String pubName = intent.getStringExtra(PUB_NAME_PARAM);
        long issueDate = intent.getLongExtra(ISSUE_DATE_PARAM, -1);

        if(issueDate == -1 || pubName == null) {
            logger.warn("Input parameters invalid");
            logger.warn("Issue date {}", issueDate);
            logger.warn("Publication name {}", pubName);
            // With nothing in progress the bad request ends the service; otherwise running
            // downloads keep it alive.
            if(issueKeys.size() == 0)
                stopSelf();
        } else {
            IssueKey key = new IssueKey(pubName, issueDate);
            if(issueKeys.contains(key)) {
                logger.warn("The service with the same input parameters has already been started");
                if(issueKeys.size() == 0)
                    stopSelf();
            } else { //ok
                // Added before the download is posted, so a repeated start for the same key is
                // rejected while this one runs.
                issueKeys.add(key);
                // One lock reference per accepted key, matched by one release in stop.
                acquireLock(this, intent.getBooleanExtra(LOCK_WIFI, false));
                startService(StatisticsService.writeReceiveDownload(this, key));

                startDownload(pubName, issueDate, 0);
                logger.debug("Start " + startId);
            }
        }

        lastStartId = startId;
        // If the process is killed, the service is not restarted unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Queues a START_DOWNLOAD on the worker handler; a delay of 0 sends it now, and any other
     * value, in milliseconds, schedules it, as the 1000 ms retry does.
     */
    public void startDownload(String pubName, long issDate, long delay) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = START_DOWNLOAD;
        Bundle bundle = msg.getData();
        bundle.putString(PUB_NAME_PARAM, pubName);
        bundle.putLong(ISSUE_DATE_PARAM, issDate);
        if(delay == 0) {
            mServiceHandler.sendMessage(msg);
        } else {
            mServiceHandler.sendMessageDelayed(msg, delay);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the issue manager before the looper quits; quitting drops any delayed
        // retry still queued, so no handler code runs after the keys are cleared.
        issueMng.cancel(DownloadIssueService.this);
        mServiceLooper.quit();
        issueKeys.clear();
        issueMng.run(CancelClient.create());
        // Releases every reference that stop calls left unmatched.
        releaseAllLocks();
    }

    private void downloadMostRecentRss(IssueKey key) {
        rssMng.downloadRSSMostRecent(mServiceHandler, key, true);
        // Counts RSS attempts per key; the third one is the last (see the DOWNLOAD_MOST_RECENT_RSS_MSG case).
        Integer attempt = attempts.get(key);
        if(attempt == null) {
            attempts.put(key, 1);
        } else {
            attempts.put(key, ++attempt);
        }
    }

    private void downloadIssue(SIssue issue) {

        // Hands the main-part download to the issue manager service; that service's replies come
        // back on mServiceHandler through the messenger registered in onCreate.
        issueMng.run(DownloadMainPartOfIssue.create(
                this,
                issue.getIssueKey(),
                issue.contentUrl,
                rssMng.getUserId(),
                PROPERTY.SPREAD_MODE.get(this),
                PROPERTY.TOTAL_NUMBER_OF_DOWNLOADED_ISSUES.get(this),
                false,
                3));
            }

    private void stop(IssueKey key) {
        // Read before the check below: a start whose key it misses has a newer id, and
        // stopSelf(startId) then leaves the service running.
        final int startId = lastStartId;
        issueKeys.remove(key);
        attempts.remove(key);
        releaseLock();
        if(issueKeys.size() == 0) {
            logger.debug("stopSelf");

            DownloadIssueService.this.stopSelf(startId);
        }
    }


    @SuppressWarnings("deprecation")
    private synchronized static void acquireLock(final Context context, boolean lockWiFi) {
        if(lockWiFi && wifiLock == null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "net.elnolor.replica.services.DownloadIssueService.wifi");
            wifiLock.setReferenceCounted(true);
        }
        if(wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "net.elnolor.replica.services.DownloadIssueService.power");
            wakeLock.setReferenceCounted(true);
        }
        if(wifiLock != null)
            wifiLock.acquire();
        wakeLock.acquire();
        logger.debug("Acquire locks");
    }

    @SuppressWarnings("deprecation")
    private synchronized static void releaseLock() {
        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if(wakeLock.isHeld())
            wakeLock.release();
        logger.debug("Release locks");
    }

    @SuppressWarnings("deprecation")
    private synchronized static void releaseAllLocks() {
        if(wifiLock != null) {
            while(wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        if(wakeLock != null) {
            while(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        logger.debug("Release all locks");
    }

    public static void start(Context context, String pubName, Date issDate, boolean lockWiFi) {
        context.startService(createIntent(context, pubName, issDate, lockWiFi));
    }

    /**
     * issDate must be non-null; it is stored as epoch milliseconds, and onStartCommand treats a
     * value of -1 as missing.
     */
    public static Intent createIntent(Context context, String pubName, Date issDate, boolean lockWiFi) {
        Bundle bundle = new Bundle();
        bundle.putString(PUB_NAME_PARAM, pubName);
        bundle.putLong(ISSUE_DATE_PARAM, issDate.getTime());
        bundle.putBoolean(LOCK_WIFI, lockWiFi);
        Intent intent = new Intent(context, DownloadIssueService.class);
        intent.putExtras(bundle);
        return intent;
    }

}
