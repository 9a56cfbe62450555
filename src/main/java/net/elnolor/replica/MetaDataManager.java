/*
 * Gathers app and device facts once per process and keeps them in a lazily created singleton. It
 * records the version name and code, a branch number taken from the version name, an identifier
 * derived from the Wi-Fi MAC address, the display size and the Android ID. All values are fixed
 * when the instance is constructed.
 */
package net.elnolor.replica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

public class MetaDataManager {
    private static volatile MetaDataManager metaDataManager = null;

    private String appVersionName;
    private int appVersionCode = 0;
    /**
     * The digits after the second dot of the version name, or the version code when there are
     * none. "3.4.127" gives 127 and "3.4" gives versionCode. If the package lookup fails it stays
     * 0.
     */
    private int appVersionWithBranch = 0;
    private String hashUserId;
    private int displayWidth;
    private int displayHeight;
    private final String androidId;

    public static MetaDataManager getInstance(Context context) {
        if (metaDataManager == null) {
            synchronized (RSSManager.class) {
                if (metaDataManager == null) {
                    metaDataManager = new MetaDataManager(context);
                }
            }
        }
        return metaDataManager;
    }

    private MetaDataManager(Context context) {
        try {
            appVersionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            appVersionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            Pattern pattern = Pattern.compile(".*\\..*\\.(\\d+)");
            Matcher matcher = pattern.matcher(appVersionName);
            appVersionWithBranch = matcher.find() ? Integer.parseInt(matcher.group(1)) : appVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LoggerFactory.getLogger(S.log.rssManager).error("get package version error", e);
        }

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String mac = info.getMacAddress();
        if (mac != null) {
            hashUserId = U.sha1Hash(mac + "<HASH_SALT>");
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Captured once, in the orientation current at construction, and not updated when the
        // screen rotates.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public int getAppVersionWithBranch() {
        return appVersionWithBranch;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }
}
