/*
 * Sends push intents shaped as the messaging services deliver them and checks what follows: a
 * download message leads to the issue's page previews on disk and the download service stopping
 * itself, a notification message to a posted notification whose tap opens ActivityMain. The last
 * test calls DeviceMessagingHelper.onMessage directly after each settings change and reads back
 * the started service intent, to see whether a download began and whether it asked for the Wi-Fi
 * lock.
 */
package net.elnolor.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.amazon.device.messaging.ADM;

import java.io.File;

import net.elnolor.AppTest;
import net.elnolor.ShadowDeviceServices;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push messages as the device's push service delivers them, to the receivers in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMessagingHelperTest extends AppTest {

    /**
     * MSG_NAME picks the kind of message; PUB_NAME and ISSUE_DATE name the issue it is about.
     */
    private Intent message(String action, String name) {
        return new Intent(action).addCategory(app().getPackageName()).putExtra("MSG_NAME", name)
                .putExtra("PUB_NAME", "Gazette").putExtra("ISSUE_DATE", "2024-05-01");
    }

    @Test
    public void downloadIssueMessageFromAdmDownloadsTheIssueInTheBackground() throws Exception {
        // The subscription is granted first, since the server refuses the issue file to a
        // non-subscriber.
        startServer().grantSubscription(USER_ID);
        app().sendBroadcast(message(ADM.ACTION_RECEIVE, "DOWNLOAD_ISSUE"));

        IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
        FileStructure fs = FileStructure.getInstance(app());
        // The preview file for page A2 in the issue's folder is what the test waits for, up to 60
        // s.
        File lastPreview = new File(fs.getIssuePagePreviewPath128(fs.issueFolder(key) + "/pages/A2.pdf"));
        runUntil(() -> lastPreview.isFile(), 60000);
        // the service ends once the issue manager reports the download done
        runUntil(() -> shadowOf(ShadowDeviceServices.running(DownloadIssueService.class)).isStoppedBySelf(), 10000);
    }

    @Test
    public void showNotificationMessageFromGcmPostsANotificationThatOpensTheApp() throws Exception {
        app().sendBroadcast(message("com.google.android.c2dm.intent.RECEIVE", "SHOW_NOTIFICATION")
                .putExtra("NOTIFICATION_TEXT", "New issue out"));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled for up to 5 s, since the notification is posted after the broadcast is handled,
        // not inside sendBroadcast.
        runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 5000);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New issue out", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must target ActivityMain, so tapping the notification opens the app.
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Whether a DOWNLOAD_ISSUE message starts the download, and with the Wi-Fi lock, under each setting. */
    @Test
    public void downloadFollowsTheAutoDownloadAndNetworkSettings() {
        SharedPreferences prefs = app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Mobile data stays the active network until the last check; between checks only Wi-Fi and
        // the preferences change.
        shadowOf(connectivity).setActiveNetworkInfo(mobile);

        wifi.setWifiEnabled(true);
        // Defaults with Wi-Fi on: the download starts and asks for the Wi-Fi lock (TRUE).
        assertEquals(Boolean.TRUE, downloadStarted());
        prefs.edit().putBoolean("AUTO_DOWNLOAD_IS_ENABLE", false).commit();
        // Auto-download off: no service is started at all (null).
        assertNull(downloadStarted());
        prefs.edit().putBoolean("AUTO_DOWNLOAD_IS_ENABLE", true).commit();

        // not opened for longer than the stop.background.downloads.after.days property allows
        app().getSharedPreferences("RSS_MANAGER_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("stop.background.downloads.after.days", "7").commit();
        // 8 days since STARTING_TIME exceeds the 7 allowed, so no download; 6 days is within it,
        // and the download starts again.
        prefs.edit().putLong("STARTING_TIME", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        assertNull(downloadStarted());
        prefs.edit().putLong("STARTING_TIME", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).commit();
        assertEquals(Boolean.TRUE, downloadStarted());

        // Wi-Fi off: mobile data only when allowed, and when roaming only if that is allowed too
        wifi.setWifiEnabled(false);
        // Wi-Fi off with mobile data not allowed: nothing starts.
        assertNull(downloadStarted());
        prefs.edit().putBoolean("AUTO_DOWNLOAD_USING_MOBILE_DATA", true).commit();
        // Mobile data allowed: the download starts without the Wi-Fi lock (FALSE).
        assertEquals(Boolean.FALSE, downloadStarted());
        mobile.setRoaming(true);
        // Roaming blocks it again until roaming downloads are allowed as well.
        assertNull(downloadStarted());
        prefs.edit().putBoolean("AUTO_DOWNLOAD_IN_ROAMING", true).commit();
        assertEquals(Boolean.FALSE, downloadStarted());
        shadowOf(mobile).setConnectionType(ConnectivityManager.TYPE_WIFI);
        // With the Wi-Fi radio off, a network reported as Wi-Fi gives no download either.
        assertNull(downloadStarted());
    }

    /** Delivers a DOWNLOAD_ISSUE message; null if no download was started, else whether it locks Wi-Fi. */
    private Boolean downloadStarted() {
        // Clears earlier starts, so getNextStartedService can only return the intent from this one
        // message.
        shadowOf(app()).clearStartedServices();
        DeviceMessagingHelper.onMessage(app(), message(ADM.ACTION_RECEIVE, "DOWNLOAD_ISSUE"));
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            return null;
        }
        assertEquals(DownloadIssueService.class.getName(), started.getComponent().getClassName());
        // A missing extra reads as false, so FALSE means a start without the lock.
        return started.getBooleanExtra(DownloadIssueService.LOCK_WIFI, false);
    }
}
