/*
 * Renders the first page of a PDF file into Android bitmaps through the Foxit native library, and
 * reports that page's size. The static block loads the native code, the constructor initializes
 * and unlocks the shared library instance, and destroy tears that instance down. Each public
 * method opens the file, document and page anew, parses the page, works from its size, then closes
 * page, document and file handle in finally. The methods are synchronized, so calls on one adapter
 * run one at a time.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

import com.foxit.gsdk.PDFException;
import com.foxit.gsdk.PDFLibrary;
import com.foxit.gsdk.pdf.PDFDocument;
import com.foxit.gsdk.pdf.PDFPage;
import com.foxit.gsdk.pdf.Progress;
import com.foxit.gsdk.pdf.RenderContext;
import com.foxit.gsdk.pdf.Renderer;
import com.foxit.gsdk.utils.FileHandler;
import com.foxit.gsdk.utils.SizeF;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs PDF rendering using Foxit library
 */
class PdfAdapterFoxit extends PdfAdapter {
    private static final String license_id = "YOUR_FOXIT_LICENSE_ID";
    private static final String unlockCode = "YOUR_FOXIT_UNLOCK_CODE";
    /**
     * Uses the same log category as the picture generator, so rendering and scheduling messages
     * appear together.
     */
    private Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);

    /**
     * A PDFException from initialize or unlock is logged and swallowed, so construction succeeds
     * even when the library is not ready.
     */
    public PdfAdapterFoxit() {
        try {
            PDFLibrary pdfLibrary = PDFLibrary.getInstance();
            pdfLibrary.initialize(125829120, true);
            pdfLibrary.unlock(license_id, unlockCode);

            logger.debug("Foxit library is loaded");
        } catch (PDFException ex) {
            logger.error("Error init Foxit", ex);
        }
    }

    static {
        // Runs once when the class is first loaded, before any constructor, so the native code is
        // present when PDFLibrary is first used.
        System.loadLibrary("fsdk_android");
    }

    @Override
    protected void destroy() {
        // Acts on the instance returned by PDFLibrary.getInstance, the same one the constructor
        // initialized, not on anything held by this adapter.
        PDFLibrary pdfLibrary = PDFLibrary.getInstance();
        pdfLibrary.destroy();
        logger.info("onDestroy() foxit destroyed");
    }

    /**
     * Returns the first page's size as the library reports it, as a rect anchored at the origin,
     * so a 612 by 792 page gives (0, 0, 612, 792); unlike createPageBitmap, open, parse and close
     * errors propagate to the caller.
     */
    @Override
    public synchronized RectF getPageSize(String pdfPath) throws Exception {
        FileHandler fileHandle = null;
        PDFDocument doc = null;
        PDFPage page = null;
        try {
            fileHandle = FileHandler.create(pdfPath, 1);
            doc = PDFDocument.open(fileHandle, null);
            page = doc.getPage(0);
            // The page is parsed before its size is read, the same order every method here
            // follows.
            parsePage(page);

            SizeF size = page.getSize();
            return new RectF(0, 0,size.getWidth(), size.getHeight());
        } finally {
            // The page is closed before its document and the file handle is released last; each
            // step checks for null because any of the opens may have thrown.
            if (doc != null) {
                if (page != null) {
                    doc.closePage(page);
                }
                doc.close();
            }
            if (fileHandle != null) {
                fileHandle.release();
            }
        }
    }

    /**
     * Fits the page to reqWidth keeping its aspect ratio, shrinks the result below maxTextureSize
     * and renders into it; returns null if a PDFException occurs before the bitmap exists, or a
     * bitmap that may be blank or partly drawn if one occurs later.
     */
    @Override
    public synchronized Bitmap createPageBitmap(final String pdfPath, ImageCache imageCache, final int reqWidth) {
        FileHandler fileHandle = null;
        PDFDocument doc = null;
        PDFPage page = null;
        Renderer renderer = null;
        Bitmap bitmap = null;
        try {
            fileHandle = FileHandler.create(pdfPath, 1);
            doc = PDFDocument.open(fileHandle, null);
            page = doc.getPage(0);
            parsePage(page);

            SizeF size = page.getSize();
            // now calculate bitmap dimension taking pdf aspect ratio
            int bitmapWidth = reqWidth;
            // Height follows the aspect ratio: reqWidth 1000 on a 600 by 800 page gives round(1000
            // / 600 * 800) = 1333.
            int bitmapHeight = ( int ) Math.round(bitmapWidth / size.getWidth() * size.getHeight());

            int w = reqWidth;
            int h = bitmapHeight;
            // k is the next divisor to try, so the first pass halves both sides.
            int k = 2;

            // shrink the bitmap until it fits the texture limit,
            // dividing the requested size by 2, 3, 4, ...
            while(w > maxTextureSize || h > maxTextureSize) {
                // Each pass divides the original size, not the previous result, using integer
                // division; with maxTextureSize 4096, a 5000 by 7000 request gives 2500 by 3500 on
                // the first pass and the loop stops.
                w = reqWidth / k;
                h = bitmapHeight / k;
                k += 1;
            }

            logger.debug("requested bitmap w={} h={}, creating bitmap w={} h={}", reqWidth, bitmapHeight, w, h);

            // create a bitmap
            bitmap = imageCache.getBitmapFromMemCache(new ImageCache.Key(w,h));
            // A cached bitmap of exactly w by h is reused when one is available; otherwise a new
            // ARGB_8888 bitmap is allocated.
            if (bitmap == null) {
                logger.debug("create bitmap w=" + w + " h=" + h );
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Erasing to white clears any picture a reused bitmap still holds before the page is
            // drawn over it.
            bitmap.eraseColor(Color.WHITE);

            renderer = Renderer.create(bitmap);

            // Maps the whole page onto the full w by h bitmap, with no offset and no rotation.
            Matrix matrix = page.getDisplayMatrix(0, 0, w, h, 0);
            RenderContext renderContext = RenderContext.create();
            renderContext.setMatrix(matrix);
            renderContext.setFlags(17);
            // startRender may return null; otherwise the progress is stepped until
            // continueProgress returns something other than 1, then released.
            Progress render = page.startRender(renderContext, renderer, 0);
            if (render != null) {
                int ret = 1;
                while (ret == 1) {
                    ret = render.continueProgress(100);
                }
                render.release();
            }
            renderContext.release();

            logger.info("bitmap crated " + bitmap.getByteCount());
        } catch (PDFException ex) {
            logger.error("Load pdf error", ex);
        } finally {
            // Release errors are logged instead of thrown, so the bitmap built above is still
            // returned.
            try {
                if (renderer != null) {
                    renderer.release();
                }

                if (doc != null) {
                    if (page != null) {
                        doc.closePage(page);
                    }
                    doc.close();
                }

                if (fileHandle != null) {
                    fileHandle.release();
                }
            } catch (PDFException ex2) {
                logger.error("Error releasing pdf", ex2);
            }
        }
        return bitmap;
    }

    /**
     * Renders a displayWidth by displayHeight window of the page enlarged by zoomScale, with the
     * window's top-left corner at drawPoint in zoomed pixels; unlike createPageBitmap there is no
     * texture-size check and no cache reuse, and errors while releasing propagate.
     */
    @Override
    public synchronized Bitmap createZoomedBitmap(final PageKey pageKey, String pdfPath, Float zoomScale, Point drawPoint) throws Exception {
        String logPrefix = String.format("%s > ", pageKey);

        FileHandler fileHandle = null;
        PDFDocument doc = null;
        PDFPage page = null;
        Renderer renderer = null;
        Bitmap bitmap = null;
        try {
            fileHandle = FileHandler.create(pdfPath, 1);
            doc = PDFDocument.open(fileHandle, null);
            page = doc.getPage(0);
            parsePage(page);

            SizeF size = page.getSize();
            // now calculate bitmap dimension taking pdf aspect ratio and zoom scale
            int pdfWidth = Math.round(size.getWidth() * zoomScale);
            int pdfHeight = Math.round(size.getHeight() * zoomScale);

            logger.debug(logPrefix + "create bitmap w=" + displayWidth + " h=" + displayHeight + "  scale=" + zoomScale);

            // create a bitmap
            bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);

            renderer = Renderer.create(bitmap);

            // Shifting the page by minus drawPoint puts that point at the bitmap origin; with
            // drawPoint (300, 400) the bitmap shows the 1200 by 1600 zoomed page from (300, 400)
            // onward, cut to the display size.
            Matrix matrix = page.getDisplayMatrix(-drawPoint.x, -drawPoint.y, pdfWidth, pdfHeight, 0);
            RenderContext renderContext = RenderContext.create();
            renderContext.setMatrix(matrix);
            renderContext.setFlags(17);
            Progress render = page.startRender(renderContext, renderer, 0);
            if (render != null) {
                int ret = 1;
                while (ret == 1) {
                    ret = render.continueProgress(100);
                }
                render.release();
            }
            renderContext.release();

            logger.info("bitmap crated " + bitmap.getByteCount());
        } catch (PDFException ex) {
            logger.error("Load pdf error", ex);
        } finally {
            if (renderer != null) {
                renderer.release();
            }

            if (doc != null) {
                if (page != null) {
                    doc.closePage(page);
                }
                doc.close();
            }

            if (fileHandle != null) {
                fileHandle.release();
            }
        }
        return bitmap;
    }

    /**
     * Parses page content step by step, repeating while continueProgress returns 1; a null
     * progress means there is nothing to step.
     */
    private void parsePage(PDFPage page) throws PDFException {
        Progress parse = page.startParse(0);
        if (parse != null) {
            int ret = 1;
            while (ret == 1) {
                 ret = parse.continueProgress(30);
            }
            parse.release();
        }
    }
}
