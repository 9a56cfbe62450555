package net.elnolor.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;

import net.elnolor.replica.IconCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {
    private static Logger logger = LoggerFactory.getLogger(S.log.utils);

    public static void initMenuItem(IconCache iconCache, MenuItem item, boolean visible, int showAsAction, IconCache.ICON icon) {
        item.setIcon(iconCache.getIconDrawable(icon));
        item.setVisible(visible);
        item.setShowAsAction(showAsAction);
    }

    /**
     * Picks the largest power of 2 that keeps the decoded image at least the requested size, as
     * ActivityMediaPlayer does, and sets it on options too. A size of 0 (a view not laid out yet)
     * gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // For example, a 2000x1500 image with a request of 500x400 gives 2: halving once more
            // would leave a height of 375, under 400. The decode is then 1000x750.
            while (options.outHeight / 2 / inSampleSize >= reqHeight
                    && options.outWidth / 2 / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        return inSampleSize;
    }

    public static boolean isConnectedOrConnecting(Context context) {
        // No active network gives null, which counts as offline.
        ConnectivityManager connectivityMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityMng.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Reads the stream as UTF-8 and closes it; a read error gives null.
     */
    public static String convertStreamToStringAndClose(InputStream in) {
        try {
            return U.readStringFully(in);
        } catch (IOException e) {
            logger.error("error reading stream", e);
            return null;
        } finally {
            try {
                // The stream is closed on success too, so the caller must not read it afterwards.
                in.close();
            } catch (IOException e) {
                logger.warn("error closing stream", e);
            }
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
