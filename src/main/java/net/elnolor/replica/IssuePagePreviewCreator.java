/*
 * Writes PNG preview images: a large page preview rendered from a PDF through PdfAdapter, a small
 * thumbnail cut from that preview, and small issue previews made from an existing image. Pixel
 * sizes come from static display metrics stored by setDisplay, so setDisplay must be called before
 * any create method; until then width, height and dpi are zero. Output files that already exist
 * are reused instead of being produced again. Large previews pass through ImageCache, keyed by
 * size, so their memory can be reused when a later decode has the same size.
 */
package net.elnolor.replica;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;

import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuePagePreviewCreator {

        /**
         * Does nothing when both files exist. Otherwise the large preview is loaded or rendered,
         * and the small one is cut from it only if it is missing.
         */
        public static void create(PdfAdapter pageManager, String pdfFile, String pdfPreview, String pdfPreviewSmall, ImageCache cache, boolean spreadMode) {
            if (!FileHelpers.exists(pdfPreview) || !FileHelpers.exists(pdfPreviewSmall)) {
                Bitmap pdfPreviewImage = createBigPreview(pageManager, pdfFile, pdfPreview, cache, spreadMode);
                if (pdfPreviewImage != null) {
                    createSmallPreview(pdfPreviewSmall, pdfPreviewImage);
                }
            }
        }

        private static Bitmap createSmallPreview(String outputPath, Bitmap sourceBitmap) {
            Bitmap smallPreviewBitmap = null;
            if (!FileHelpers.exists(outputPath)) {
                // The inch sizes are converted to pixels with the horizontal dpi. At 160 dpi this
                // gives round(207.87) = 208 by round(239.37) = 239.
                smallPreviewBitmap = createPreviewFromBitmap(sourceBitmap, pixelsFromInches(1.2992126f), pixelsFromInches(1.496063f));
                if (smallPreviewBitmap != null) {
                    saveBitmapAsPng(smallPreviewBitmap, outputPath);
                    // Only the written file is needed, so the bitmap is released right after
                    // saving; create ignores the return value.
                    smallPreviewBitmap.recycle();
                }
            }
            return smallPreviewBitmap;
        }

        /**
         * An existing preview file is decoded first. Its memory comes from a cached bitmap of the
         * same dimensions when one is available, which is why inMutable is set. If the file cannot
         * be decoded it is deleted and the page is rendered again.
         */
        private static Bitmap createBigPreview(PdfAdapter pageManager, String pdfFile, String pdfPreview, ImageCache cache, boolean spreadMode) {
            Bitmap bitmap = null;
            if (FileHelpers.exists(pdfPreview)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inBitmap = cache.getBitmapFromMemCache(new ImageCache.Key(getBounds(pdfPreview)));
                bitmap = BitmapFactory.decodeFile(pdfPreview, options);
                if (bitmap == null) {
                    FileHelpers.delete(pdfPreview);
                }
            }
            if (bitmap == null) {
                int width;
                // Spread mode uses half the shorter screen side and single-page mode uses half the
                // longer side. On a 1280×800 display that gives 400 and 640 pixels wide.
                int min = Math.min(displayWidth, displayHeight);
                int max = Math.max(displayWidth, displayHeight);
                if (spreadMode) {
                    width = min / 2;
                } else {
                    width = max / 2;
                }
                bitmap = pageManager.createPageBitmap(pdfFile, cache, width);
                if (bitmap != null) {
                    saveBitmapAsPng(bitmap, pdfPreview);
                }
            }
            if (bitmap != null) {
                // Keyed by the bitmap's own dimensions, so a later decode of a preview with the
                // same bounds can reuse this bitmap's memory.
                cache.addBitmapToCache(new ImageCache.Key(bitmap.getWidth(), bitmap.getHeight()), bitmap);
            }
            return bitmap;
        }

        private static BitmapFactory.Options getBounds(String pdfPreview) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pdfPreview, options);
            return options;
        }

        /**
         * Same small size as the page thumbnail, but taken from an existing image file instead of
         * a rendered page.
         */
        public static void createIssuePreview(String thumbImage, String smallPreviewPath) {
            if (!FileHelpers.exists(smallPreviewPath)) {
                Bitmap smallPreviewBitmap = createPreviewFromImagePath(thumbImage, pixelsFromInches(1.2992126f), pixelsFromInches(1.496063f));
                if (smallPreviewBitmap != null) {
                    saveBitmapAsPng(smallPreviewBitmap, smallPreviewPath);
                    smallPreviewBitmap.recycle();
                }
            }
        }

        private static Bitmap createPreviewFromImagePath(String thumbImage, int width, int height) {
            Bitmap previewBitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbImage, options);
            // Two passes: the first reads only the dimensions, the second decodes a subsampled
            // image to save memory.
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap sourceBitmap = BitmapFactory.decodeFile(thumbImage, options);
            if (sourceBitmap != null) {
                previewBitmap = createPreviewFromBitmap(sourceBitmap, width, height);
                sourceBitmap.recycle();
            } else {
                previewBitmap = null;
            }
            return previewBitmap;
        }

        /**
         * Returns the smaller of the rounded width and height ratios, so neither side is reduced
         * far below its target. With an 800×2000 source and a 200×250 target, the ratios are 4 and
         * 8, so the result is 4. An image that already fits gets 1.
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int heightRatio;
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > reqHeight || width > reqWidth) {
                heightRatio = Math.round((float) height / reqHeight);
                inSampleSize = Math.round((float) width / reqWidth);
                if (heightRatio < inSampleSize) {
                    inSampleSize = heightRatio;
                }
            }
            return inSampleSize;
        }

        /**
         * Scales to the target width while keeping the aspect ratio, then keeps the top-left area
         * of the target height. A 400×600 source with a 208×239 target scales by 0.52 to 208×312,
         * which is then cut to 208×239. A result shorter than the target keeps its shorter height.
         */
        private static Bitmap createPreviewFromBitmap(Bitmap sourceBitmap, int width, int height) {
            int resizedWidth = sourceBitmap.getWidth();
            int resizedHeight = sourceBitmap.getHeight();
            float scaleRate = (float) width / resizedWidth;
            resizedWidth = Math.round(resizedWidth * scaleRate);
            resizedHeight = (int) (resizedHeight * scaleRate);
            Bitmap smallPreviewBitmap = Bitmap.createScaledBitmap(sourceBitmap, resizedWidth, resizedHeight, true);
            if (!(resizedWidth == width && resizedHeight == height)) {
                Bitmap newSmallPreviewBitmap = Bitmap.createBitmap(smallPreviewBitmap, 0, 0, width, Math.min(height, resizedHeight));
                smallPreviewBitmap.recycle();
                smallPreviewBitmap = newSmallPreviewBitmap;
            }
            return smallPreviewBitmap;
        }

        /**
         * Writes only when the parent directory already exists; it is never created here. The
         * quality argument does not affect PNG output. Any exception is logged and not passed to
         * the caller.
         */
        private static void saveBitmapAsPng(Bitmap bitmap, String outputPath) {
            try {
                File previewFile = new File(outputPath);
                if (previewFile.getParentFile().exists()) {
                    FileOutputStream smallPreviewFileOutputStream = new FileOutputStream(previewFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, smallPreviewFileOutputStream);
                    smallPreviewFileOutputStream.close();
                    logger.info("Preview saved " + outputPath);
                    return;
                }
                logger.info("Preview is not saved, because page directory doesn't exist. " + previewFile.getParent());
            } catch (Exception e) {
                logger.error("error saving bitmap as png", e);
            }
        }

    /**
     * getWidth and getHeight report the size in the current orientation. The min and max in
     * createBigPreview make page widths independent of rotation.
     */
    public static void setDisplay(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        xDpi = metrics.xdpi;
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * The horizontal dpi is used for heights as well as widths.
     */
    private static int pixelsFromInches(float inches) {
        return Math.round(xDpi * inches);
    }

    private static int displayHeight;
    private static int displayWidth;
    private static float xDpi;


    private static Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);
}
