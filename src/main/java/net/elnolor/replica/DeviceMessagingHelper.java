package net.elnolor.replica;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device messaging helper class.
 *
 * Provides utils methods for working with ADM (Amazon Device Messaging) and GCM (Google Cloud Messaging).
 */
public class DeviceMessagingHelper {

    private static Logger logger = LoggerFactory.getLogger(S.log.dmHelper);

    public static final String NAME = "DeviceMessagingHelper";
    public static final String REG_ID = "regID";
    public static final String APP_VERSION = "appVersion";
    public static final String DM_TYPE = "dmType";

    public static final String DM_TYPE_ADM = "0";
    public static final String DM_TYPE_GCM = "1";
    public static final String DM_TYPE_GCM_AMAZON = "2";
    private static final String PUB_NAME = "PUB_NAME";
    private static final String ISSUE_DATE = "ISSUE_DATE";
    private static final String MSG_NAME = "MSG_NAME";
    private static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

    /**
     * Asynchronously registers DM (Device Messaging).
     *
     * @param context The application context.
     */
    public static void registerDMAsync(final Context context) {
        // Registration calls can block on the network, so they run off the main thread; errors are
        // only logged and nothing is reported back to the caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nullValues) {
                // ADM is chosen whenever its class is on the classpath, even if GCM would also
                // work; GCM is tried only when ADM is absent.
                if (isADMAvailable()) {
                    registerADM(context);
                } else {
                    registerGCM(context);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Registers Amazon Device Messaging (ADM).
     */
    private static void registerADM(Context context) {
        ADM adm = new ADM(context);
        String regId = adm.getRegistrationId();
        // A null id means this device has no ADM registration yet; startRegister only begins the
        // process and returns no id here.
        if (regId == null) {
            // Start the registration process.
            try {
                adm.startRegister();
            } catch (SecurityException e) {
                logger.warn("App failed to register in ADM", e);
            }
        } else {
            // The app is already registered.
            saveRegistrationId(context, regId, DM_TYPE_ADM);
            logger.info("App is registered in ADM regId is " + regId);
        }
    }

    /**
     * Checks whether ADM is available.
     */
    private static boolean isADMAvailable() {
        boolean result;
        try {
            // Loading the class by name lets the app run on devices without the ADM library
            // instead of failing with NoClassDefFoundError.
            Class.forName("com.amazon.device.messaging.ADM");
            result = true;
        } catch (ClassNotFoundException e) {
            logger.info("ADM is not available");
            result = false;
        }
        return result;
    }

    /**
     * Registers Google Cloud Messaging (GCM).
     */
    private static void registerGCM(Context context) {
        // Check whether device supports GCM.
        if (!isGCMAvailable(context)) {
            logger.info("GCM is not available");
        } else {
            // Check whether the device has been registered.
            String regId = getRegistrationIdForCurrentAppVersion(context);
            // A stored id from a different app version counts as missing, so the old entries are
            // cleared and the device registers again.
            if (regId == null) {
                // The application hasn't been registered.
                removeRegistrationId(context);

                // Obtain the sender ID.
                String senderId = context.getResources().getString(R.string.gcm_registration_id);
                // A sender id of "0" in resources marks a build without GCM, and registration is
                // skipped.
                if ("0".equals(senderId)) {
                    logger.info("Registration id for GCM is not available");
                } else {
                    // Register the device in GCM.
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        regId = gcm.register(senderId);

                        // The stored type records the market, so a GCM id obtained on an Amazon
                        // build is saved as DM_TYPE_GCM_AMAZON; an unknown market falls back to
                        // DM_TYPE_GCM.
                        if (U.MARKET.GOOGLE == U.getMarket(context)) {
                            saveRegistrationId(context, regId, DM_TYPE_GCM);
                        } else if (U.MARKET.AMAZON == U.getMarket(context)) {
                            saveRegistrationId(context, regId, DM_TYPE_GCM_AMAZON);
                        } else {
                            // Default type.
                            saveRegistrationId(context, regId, DM_TYPE_GCM);
                        }

                        logger.info("App has been registered in GCM regId is " + regId);

                        // Register device token after GCM registration.
                        RSSManager.getInstance(context).registerDeviceToken(null, "GCM registration");
                    } catch (IOException e) {
                        logger.warn("Can't register in GCM", e);
                    }
                }
            } else {
                // The application has already been registered.
                logger.info("App is already registered in GCM regId is " + regId);
            }
        }
    }

    /**
     * Saves the registration ID, the application version and the given dmType.
     */
    public static void saveRegistrationId(Context context, String regId, String dmType) {
        // commit writes synchronously, so the id, version and type are all stored before the last
        // registered token is cleared.
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(REG_ID, regId)
                .putInt(APP_VERSION, DeviceMessagingHelper.getAppVersion(context))
                .putString(DM_TYPE, dmType)
                .commit();
        // the token needs to be sent again
        RSSManager.clearLastSuccessfulRegDevToken(context);
    }

    /**
     * Removes the registration ID, the application version and the dmType.
     */
    public static void removeRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(REG_ID)
                .remove(APP_VERSION)
                .remove(DM_TYPE)
                .commit();
    }

    /**
     * Get DM (device messaging) registration id for current device.
     *
     * @return Registration id, or null if there is no current registration.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getString(REG_ID, null);
    }

    /**
     * Get DM (device messaging) type for current device.
     * @return Device messaging type or null if there is no current registration.
     */
    public static String getDMType(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getString(DM_TYPE, null);
    }

    /**
     * Checks the device to make sure it has the Google Play Services APK.
     */
    private static boolean isGCMAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or null if the application is not registered
     * or app version doesn't match.
     */
    private static String getRegistrationIdForCurrentAppVersion(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(REG_ID, null);
        if (registrationId != null) {
            // The default of Integer.MAX_VALUE makes a missing version count as a mismatch, so the
            // stored id is ignored.
            int registeredVersion = prefs.getInt(APP_VERSION, Integer.MAX_VALUE);
            int currentVersion = DeviceMessagingHelper.getAppVersion(context);
            if (currentVersion != registeredVersion) {
                // App version was changed.
                registrationId = null;
            }
        }
        return registrationId;
    }

    /**
     * Returns the application APP_VERSION.
     */
    private static int getAppVersion(Context context) {
        return MetaDataManager.getInstance(context).getAppVersionWithBranch();
    }

    public static void onMessage(Context context, Intent intent) {
        String msgName = intent.getStringExtra(MSG_NAME);
        logger.info("Receive {}", msgName);
        // DOWNLOAD_ISSUE and SHOW_NOTIFICATION are handled here; any other message goes to
        // Localytics only when Localytics is available, and is otherwise dropped.
        if ("DOWNLOAD_ISSUE".equals(msgName)) {
            onDownloadIssueMsg(context, intent);
        } else if ("SHOW_NOTIFICATION".equals(msgName)) {
            onShowNotificationMsg(context, intent);
        } else if (StatisticsManager.isLocalyticsAvailable(context)) {
            Localytics.tagPushReceivedEvent(intent.getExtras());
            // Only pushes that carry an "ll" extra are shown through Localytics; the others are
            // only tagged as received.
            if (intent.hasExtra("ll")) {
                Localytics.displayPushNotification(intent.getExtras());
            }
        }
    }

    /**
     * Handles a "download issue" message:
     * checks whether auto-downloads are enabled,
     * and if so, whether the issue should be downloaded
     * via WiFi connection or via mobile network connection.
     */
    public static void onDownloadIssueMsg(Context context, Intent intent) {
        String pubName = intent.getStringExtra(PUB_NAME);
        Date issueDate = DateHelpers.dateFromString(intent.getStringExtra(ISSUE_DATE));

        // A missing name, or a date that cannot be parsed, ends handling after a warning.
        if (null == pubName) {
            logger.warn("Publication name is absent");
        } else if (null == issueDate) {
            logger.warn("Publication date is absent");
        } else {
            // The message has publication name issue date for auto-download.
            SharedPreferences p = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
            // Auto-download is on unless the user turned it off, because the preference defaults
            // to true.
            if (!p.getBoolean(S.pref.AUTO_DOWNLOAD_IS_ENABLE, true)) {
                logger.warn("Auto-download is disable");
            } else {
                boolean downloadWithWiFi;
                boolean downloadWithMobilNetwork;
                boolean downloadWhileRoaming;

                /* Check whether the app was NOT opened for more than the number which is specified in 'STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS' property */
                long startingTime = p.getLong(S.pref.STARTING_TIME, 0);
                // Whole days since STARTING_TIME, rounded down; for example 3.9 days gives 3.
                long timeIntervalInDays = (System.currentTimeMillis() - startingTime) / 1000 / 60 / 60 / 24;
                Integer stopAfterNumberOfTimes = PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getInteger(context);
                // A STARTING_TIME of 0 (never set) or a missing property never blocks the
                // download; the limit is passed only when the day count is strictly greater than
                // it.
                if (startingTime != 0 && stopAfterNumberOfTimes != null && timeIntervalInDays > stopAfterNumberOfTimes) {
                    logger.warn(String.format("The app has not been opened for %d days, it's more then %d days specified in '%s' property", timeIntervalInDays, stopAfterNumberOfTimes, PROPERTY.STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS.getName()));
                } else {
                    // Read settings form shared preferences.
                    downloadWithWiFi = p.getBoolean(S.pref.AUTO_DOWNLOAD_WIFI_CONNECTION, true);
                    downloadWithMobilNetwork = p.getBoolean(S.pref.AUTO_DOWNLOAD_USING_MOBILE_DATA, false);
                    downloadWhileRoaming = p.getBoolean(S.pref.AUTO_DOWNLOAD_IN_ROAMING, false);

                    // Apply settings and start download if needed.
                    if (downloadWithWiFi) {
                        logger.info("Using WiFi");
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        // This checks only that WiFi is switched on, not that it is connected; if
                        // it is on, the download starts and mobile data is never tried.
                        if (wifiManager.isWifiEnabled()) {
                            DownloadIssueService.start(context, pubName, issueDate, true);
                            // Only one preference should be selected so
                            // return if download should be started with WiFi preference.
                            return;
                        } else {
                            logger.info("WiFi is not available");
                        }
                    }

                    if (downloadWithMobilNetwork) {
                        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mMobile = connManager.getActiveNetworkInfo();
                        // Mobile data is used only when it is the active network; when the device
                        // is roaming, the download also needs the roaming preference.
                        if (mMobile != null && mMobile.getType() == ConnectivityManager.TYPE_MOBILE) {
                            logger.info("Using mobile data connection");
                            if (mMobile.isRoaming()) {
                                if (downloadWhileRoaming) {
                                    DownloadIssueService.start(context, pubName, issueDate, false);
                                }
                            } else {
                                DownloadIssueService.start(context, pubName, issueDate, false);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void onShowNotificationMsg(Context context, Intent intent) {
        String notificationText = intent.getStringExtra(NOTIFICATION_TEXT);
        if (null == notificationText || notificationText.isEmpty()) {
            logger.warn("Notification text is empty");
        } else {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(applicationInfo.icon)
                            .setContentTitle(context.getResources().getString(applicationInfo.labelRes))
                            .setContentText(notificationText)
                            .setContentIntent(PendingIntent.getActivity(context, 0, getIntentForActivityMain(context), PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Show the notification.
            mNotificationManager.notify((new Random(new Date().getTime())).nextInt(), mBuilder.build());
        }
    }

    private static Intent getIntentForActivityMain(Context context) {
        Intent notificationIntent = new Intent(context, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return notificationIntent;
    }
}
