/*
 * Holds one rendered page bitmap with the rectangle and zoom it was rendered for, and redraws it
 * scaled to the caller's current zoom. setScaledBitmap recycles any previous bitmap first, so a
 * bitmap passed in is owned here until clear or the next set.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

class PageBitmap {
    private static final boolean DEBUG = false;

    private Bitmap scaledBitmap;
    private Rect scaledRect;
    private float scaledBitmapZoom;


    void draw(Canvas canvas, float zoom, PageView.TYPE type) {
        if (scaledBitmap != null) {

            int save = canvas.save();
            // Rescales by the ratio of current to rendered zoom: rendered at 2 and drawn at 3
            // gives 1.5, stretching the old bitmap.
            canvas.scale(zoom / scaledBitmapZoom, zoom / scaledBitmapZoom);
            canvas.drawBitmap(scaledBitmap, null, scaledRect, null);
            canvas.restoreToCount(save);
        }
    }

    void setScaledBitmap(Bitmap scaledBitmap, Rect scaledRect, float zoom) {
        clear();
        this.scaledBitmap = scaledBitmap;
        this.scaledRect = scaledRect;
        this.scaledBitmapZoom = zoom;
    }

    void clear() {
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
            scaledRect = null;
            scaledBitmapZoom = 1.0f;
        }
    }

    boolean checkScaledBitmapPosition(Point point) {
        return scaledBitmap != null && scaledRect != null
                && scaledRect.left == point.x
                && scaledRect.top == point.y;
    }

    int getByteCount() {
        return scaledBitmap == null ? 0 : scaledBitmap.getByteCount();
    }

    public boolean isRecycled() {
        return scaledBitmap == null || scaledBitmap.isRecycled();
    }
}
