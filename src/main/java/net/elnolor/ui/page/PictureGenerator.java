/*
 * Queues background rendering of zoomed page pictures and stores the results in the shared page
 * cache. requestPicture submits a task for a page view's PDF path unless that path is already
 * pending. A single worker thread runs the tasks in submission order, asks the PDF adapter for the
 * zoomed bitmap, and attaches it with its position to the page's cache entry. It then frees the
 * path and makes the view redraw.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules picture generation for the page view
 *
 */
class PictureGenerator {
    private static Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);
    /**
     * One core thread and one maximum thread over an unbounded queue, so renders run strictly one
     * after another.
     */
    private static final ThreadPoolExecutor service =
                    new ThreadPoolExecutor(1, 1, 250, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * PDF paths whose task is queued or running; every access synchronizes on the vector itself,
     * so the check and add in requestPicture are atomic.
     */
    private static final Vector<String> currentlyOnQueue = new Vector<String>(3);
    private static PagesCache pagesCache = PagesCache.getInstance();
    private static PdfAdapter pdfAdapter = PdfAdapter.getInstance();


    /**
     * Request to generate the picture; a file already queued is skipped
     */
    static void requestPicture(PageView pageView, Float scale, Point drawPoint) {
        String pdfPath = pageView.getPdfPath();
        if (pdfPath == null) {
            logger.debug("{} > pdf path is absent", pageView.getPageKey());
        } else {
            synchronized (currentlyOnQueue) {
                // A second request for a pending path is dropped, together with its scale and draw
                // point.
                if (!currentlyOnQueue.contains(pdfPath)) {
                    currentlyOnQueue.add(pdfPath);
                    service.submit(new PictureGenTask(pageView, scale, drawPoint));
                }
            }
        }
    }

    private static class PictureGenTask implements Runnable {

        private final PageView pageView;
        private final Float scale;
        private final Point drawPoint;

        public PictureGenTask(PageView v, Float scale, Point point) {
            pageView = v;
            this.scale = scale;
            drawPoint = point;
        }


        @Override
        public void run() {
            long beg = System.currentTimeMillis();
            String pdfPath = pageView.getPdfPath();
            PageKey pageKey = pageView.getPageKey();

            String logPrefix = String.format("%s > ", pageKey);

            logger.debug(logPrefix + "started with zoom scale="+ scale + " draw point=" + drawPoint + " file=" + pdfPath);
            try {
                Bitmap b = pdfAdapter.createZoomedBitmap(pageKey, pdfPath, scale, drawPoint);

                PageBitmap page = pagesCache.get(pageKey);

                // needs to put new image into the cache
                if(page == null) {
                    // A page with no cache entry yet gets a new empty one, so the zoomed bitmap
                    // has a holder.
                    page = new PageBitmap();
                    pagesCache.put(pageKey, page);
                }
                // place the zoomed bitmap at the draw point
                Rect scaledRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                // The offset records where the bitmap sits in zoomed page coordinates: an 800 by
                // 600 bitmap at draw point (300, 400) covers (300, 400) to (1100, 1000).
                scaledRect.offset(drawPoint.x, drawPoint.y);

                logger.debug(logPrefix + "generating scaled finish  ScaledRect " + scaledRect.toString());
                page.setScaledBitmap(b, scaledRect, scale);
            } catch (Throwable th) {
                logger.debug(logPrefix + "generate error", th);
            } finally {
                // Runs on success or failure; postInvalidate may be called off the UI thread, and
                // removing the path lets the same file be requested again.
                pageView.postInvalidate();
                synchronized (currentlyOnQueue) {
                    currentlyOnQueue.remove(pdfPath);
                }
                logger.debug(logPrefix + "finished, time " + (System.currentTimeMillis()-beg));
            }
        }
    }

}
