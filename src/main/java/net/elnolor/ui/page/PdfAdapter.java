package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.ImageCache;

/**
 * Renders PDF pages to bitmaps. One renderer serves the whole process, since it sets up its
 * library once and its render calls are synchronized on the instance.
 */
public abstract class PdfAdapter {
    /**
     * AppTest resets this field to null by reflection under the name "instance", so a rename
     * breaks those tests at run time.
     */
    private static PdfAdapter instance;

    /**
     * The size of a zoomed bitmap, which covers the screen.
     */
    protected static int displayWidth;
    protected static int displayHeight;
    /**
     * Page bitmaps are shrunk until both sides fit this; StoryGalleryViewPagerAdapter caps its
     * bitmaps at the same 2048.
     */
    protected static int maxTextureSize = 2048;

    /**
     * Synchronized so that threads calling this at the same moment on first use still get one
     * shared PdfAdapterFoxit.
     */
    public static synchronized PdfAdapter getInstance() {
        if (instance == null) {
            instance = new PdfAdapterFoxit();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public static void setDisplay(Display display) {
        // Until this runs, both sizes stay 0.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
    }

    protected abstract void destroy();

    public abstract RectF getPageSize(String pdfPath) throws Exception;

    public abstract Bitmap createPageBitmap(String pdfPath, ImageCache imageCache, int reqWidth);

    public abstract Bitmap createZoomedBitmap(PageKey pageKey, String pdfPath, Float zoomScale, Point drawPoint) throws Exception;
}
