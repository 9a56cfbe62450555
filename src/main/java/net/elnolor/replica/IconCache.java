/*
 * Loads icon bitmaps for a fixed set of ICON keys and keeps one process-wide instance that
 * remembers each result. Construction picks a file-name suffix and a decode density from the
 * screen density. If the toolbar folder does not exist yet, construction also unpacks a bundled
 * raw "toolbar" zip into it. getIconBitmap tries a PNG in that folder with the density suffix,
 * then the same PNG without the suffix at baseline density, then the constant's bundled drawable,
 * and stores what it finds. getIconDrawable and getFontSizeIconBitmap both go through
 * getIconBitmap, and clear() empties the stored results so later lookups read the files again.
 */
package net.elnolor.replica;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconCache {
    /**
     * volatile so that a thread reading it in getInstance without the lock sees a fully
     * constructed instance.
     */
    private static volatile IconCache iconCache = null;

    private Logger logger = LoggerFactory.getLogger(S.log.rssManager);

    private final String toolbarSuffix;
    private final String toolbarFolder;
    /**
     * Source density given to the decoder for suffixed files, so the bitmap is scaled from that
     * density to the screen density.
     */
    private final int densityDpi;
    private final Context applicationContext;

    /**
     * Each constant pairs a base file name in the toolbar folder with a fallback drawable id. A
     * null name means only the drawable is used, and an id of 0 means there is no fallback, so the
     * lookup can return null.
     */
    public enum ICON {
        ISSUES("issues", R.drawable.icon_date),
        SECTIONS("sections", R.drawable.icon_page),
        PAGES("pages", R.drawable.icon_pages),
        NEWS("news", R.drawable.icon_breakingnews),
        SEARCH("search", R.drawable.ic_menu_search),
        HELP("help", R.drawable.icon_about),

        GALLERY("gallery", R.drawable.gfx_gallery),
        PLUS("plus", R.drawable.gfx_plus_sign),
        PLAY("play", R.drawable.icon_video_ena),
        CAN_NOT_PLAY("cantplay", R.drawable.icon_video_dis),

        CALENDAR("calendar", R.drawable.icon_date),
        PUBLICATIONS("publications", R.drawable.icon_pubs),
        CLASSIFIEDS(null, R.drawable.ico_classified),
        DAILY_DEALS(null, R.drawable.icon_daily_deals),

        TRASH("trash", R.drawable.ic_menu_delete),
        FRONT_SIZE(null, R.drawable.icon_font_size),
        SHARE("share", R.drawable.icon_share),

        PUZZLES("puzzles", R.drawable.icon_puzzles),
        ARTICLES("articles", R.drawable.articles),

        MAIL("mail", 0),
        STORY2LOGO_MON_SAT("Story2LogoMonSat", 0),
        STORY2LOGO_SUN("Story2LogoSun", 0),
        FONT_SIZE_SMALL("fontSizeSmall", 0),
        FONT_SIZE_NORMAL("fontSizeNormal", 0),
        FONT_SIZE_LARGE("fontSizeLarge", 0),

        TOOLBAR_BACKGROUND("toolbarBackground", R.drawable.toolbar_background),

        AUDIO("audio", R.drawable.player)
        ;

        private final String fileName;
        private final int defaultIconResource;

        ICON(String fileName, int defaultIconResource) {
            this.fileName = fileName;
            this.defaultIconResource = defaultIconResource;
        }

        public String getFileName() {
            return fileName;
        }

        public int getDefaultIconResource() {
            return defaultIconResource;
        }
    }
    /**
     * Sized to the number of constants. Only non-null bitmaps are put in, so an icon that resolved
     * to nothing is looked up again on every call.
     */
    private final Hashtable<ICON, Bitmap> cache = new Hashtable<ICON, Bitmap>(ICON.values().length);

    /**
     * The context passed on the first call is kept for the life of the process, and contexts
     * passed on later calls are ignored.
     */
    public static IconCache getInstance(Context context) {
        if (iconCache == null) {
            synchronized (RSSManager.class) {
                if (iconCache == null) {
                    iconCache = new IconCache(context);
                }
            }
        }
        return iconCache;
    }

    private IconCache(Context context) {
        applicationContext = context;
        toolbarFolder = FileStructure.getInstance(context).getToolbarFolder();
        WindowManager windowMng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMng.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Only an exact 320 or 240 dpi gets a suffix. Any other density, such as 480 or 213, uses
        // plain names and the 160 dpi baseline.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            toolbarSuffix = "@3x";
            densityDpi = DisplayMetrics.DENSITY_XHIGH;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            toolbarSuffix = "@2x";
            densityDpi = DisplayMetrics.DENSITY_HIGH;
        } else {
            toolbarSuffix = "";
            densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        }

        String toolbarDir =  FileStructure.getInstance(context).getToolbarFolder();
        int rawId = context.getResources().getIdentifier("toolbar", "raw", context.getPackageName());
        // Runs only when the folder is absent and the raw resource exists; getIdentifier returns 0
        // when there is no such resource. If the folder exists, nothing is extracted, whatever it
        // contains.
        if (!FileHelpers.exists(toolbarDir) && rawId != 0) {
            logger.info("extracting toolbar.zip from resources");
            FileHelpers.createDirectories(toolbarDir);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(context.getResources().openRawResource(rawId)));
            try {
                ZipHelpers.extract(zis, toolbarDir);
            } catch (IOException t) {
                // The error is only logged. Because the folder was already created, extraction is
                // not attempted again by a later construction.
                logger.error("Error extracting toolbar.zip", t);
            }
            finally {
                try {
                    zis.close();
                } catch (IOException e) {
                    logger.error("Error closing stream", e);
                }
            }
        }
    }

    public Drawable getIconDrawable(ICON icon) {
        return new BitmapDrawable(applicationContext.getResources(), getIconBitmap(icon));
    }

    public Bitmap getIconBitmap(ICON icon) {
        Bitmap bm = null;
        if (icon.getFileName() != null) {
            String fileName = icon.getFileName() + toolbarSuffix;
            String filePath = toolbarFolder + File.separator + fileName + ".png";
            if (cache.containsKey(icon)) {
                return cache.get(icon);
            }
            try {
                // A missing file throws from FileInputStream and lands in the catch. An unreadable
                // image instead returns null. Either way the next fallback is tried.
                bm = getIconBitmap(filePath, densityDpi);
                if (bm != null) logger.info("For icon {} using file {}", icon, filePath);
            } catch (IOException e) {
                logger.info("Icon file ({}) does not exist, trying icon without suffix", filePath);
            }
            if (bm == null) {
                try {
                    filePath = toolbarFolder + File.separator + icon.getFileName() + ".png";
                    // the file without suffix is the baseline (160 dpi) icon
                    bm = getIconBitmap(filePath, DisplayMetrics.DENSITY_DEFAULT);
                    if (bm != null) logger.info("For icon {} using file {}", icon, filePath);
                } catch (IOException e) {
                    logger.info("Icon file ({}) does not exist, using default icon", filePath);
                }
            }
        }
        if (bm == null) {
            // MAIL, STORY2LOGO_* and FONT_SIZE_* have no fallback drawable, so they return null
            // when their files are absent.
            if (icon.getDefaultIconResource() != 0) {
                bm = BitmapFactory.decodeResource(applicationContext.getResources(), icon.getDefaultIconResource());
            }
        }
        if (bm != null) {
            cache.put(icon, bm);
        }
        return bm;
    }

    /**
     * TypedValue.density tells decodeResourceStream the density of the source image, and the
     * decoder scales it to the display density of the resources. A 48 px wide file declared as 160
     * dpi comes out 72 px wide on a 240 dpi screen. The Rect receives padding that is not read
     * afterwards.
     */
    private Bitmap getIconBitmap(String path, int density) throws IOException {
        TypedValue value = new TypedValue();
        value.density = density;
        BitmapFactory.Options options = new BitmapFactory.Options();

        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(path));
            Bitmap bitmap = BitmapFactory.decodeResourceStream(applicationContext.getResources(), value, is, new Rect(), options);
            return bitmap;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    //font size icons
    private static ICON[] FONT_SIZE_ICONS = {ICON.FONT_SIZE_SMALL, ICON.FONT_SIZE_NORMAL, ICON.FONT_SIZE_LARGE};
    /**
     * fontSizeCode is 1-based: 1 is small, 2 is normal, 3 is large. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public Bitmap getFontSizeIconBitmap(int fontSizeCode) {
        return getIconBitmap(FONT_SIZE_ICONS[fontSizeCode - 1]);
    }

    /**
     * Bitmaps are dropped from the map but not recycled, so callers still holding them can keep
     * using them.
     */
    void clear() {
        cache.clear();
        logger.info("Icon cache is cleared");
    }
}
