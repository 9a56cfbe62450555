/*
 * Shows pages side by side in a horizontal row and handles zooming, panning and taps over them.
 * Every touch goes first to a pinch detector and, only while no pinch is in progress, to a gesture
 * detector. A double tap toggles between no zoom and a fixed 4x zoom centred on the tapped point.
 * A pinch changes zoomScale between 0.5 and 4, and a drag scrolls within the measured content.
 * zoomScale is null while unzoomed, and children are asked to lay out again after each change.
 * Activity paging is turned off during zoom and horizontal panning, and back on when the page is
 * reset.
 */
package net.elnolor.ui.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import net.elnolor.ui.ActivityMain;
import net.elnolor.utils.PROPERTY;

public class PagesViewGroup extends LinearLayout {

    /**
     * Bounds that onScale clamps zoomScale to; a double tap jumps straight to the maximum.
     */
    private static final float MAX_ZOOM_SCALE = 4f;
    private static final float MIN_ZOOM_SCALE = 0.5f;
    private final ActivityMain activityMain;
    private final int screenIndex;
    /*
     * PROPERTIES
     */
    private final boolean showPageCenter;
    /*
     * DETECTORS
     */
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /*
     * SCALE
     */
    private volatile Float zoomScale;
    /**
     * Viewport size offered by the parent; onScroll limits scrolling to the measured size minus
     * this.
     */
    private int fittedWidth;
    private int fittedHeight;
    /**
     * True from ACTION_DOWN until ACTION_UP; exposed through isMoving.
     */
    private volatile boolean moving = false;
    /**
     * Extra margins applied on the next measure; kept apart because onMeasure overwrites the real
     * padding with setPadding.
     */
    private int mPaddingTop;
    private int mPaddingBottom;

 // ------------------------------------------------------

    public PagesViewGroup(ActivityMain activityMain, int screenIndex) {
        super(activityMain);

        this.activityMain = activityMain;
        this.screenIndex = screenIndex;

        showPageCenter = PROPERTY.SHOW_PAGE_CENTER.isSet(activityMain);

        setOrientation(HORIZONTAL);
        setWillNotDraw(false);

        gestureDetector = new GestureDetector(activityMain, new PagesViewGroupGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(activityMain,new PagesViewGroupScaleGestureListener());
    }

    /*
     *
     * OVERRIDEN METHODS
     *
     */

// ------------------------------------------------------

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The desired size equals the spec size, so this is just the size the parent offers.
        fittedWidth = resolveSizeAndState(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec, 0);
        fittedHeight = resolveSizeAndState(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, 0);

        // Children lose the extra vertical margins but keep the full width spec, so each page may
        // be as wide as the viewport.
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom,
                MeasureSpec.getMode(heightMeasureSpec));
        int childrenWidth = 0;
        int childrenHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.measure(widthMeasureSpec, childHeightMeasureSpec);
            childrenHeight = Math.max(childrenHeight, child.getMeasuredHeight());
            childrenWidth += child.getMeasuredWidth();
        }

        int paddingLeft = 0;
        int paddingTop = mPaddingTop;
        int paddingBottom = mPaddingBottom;

        // Example: viewport 1000 high, pages 600 high, so paddingTop becomes max(mPaddingTop,
        // 200), which centres them.
        if (childrenHeight < fittedHeight && showPageCenter) {
            paddingTop = Math.max(paddingTop, (fittedHeight - childrenHeight) / 2);
        }

        // Narrow content keeps the viewport size and is centred: a 1080 viewport with 800 of pages
        // gives paddingLeft 140. Wider content makes the group as wide as the pages, which is what
        // gives onScroll room to scroll.
        if (childrenWidth < fittedWidth) {
            setMeasuredDimension(fittedWidth, fittedHeight);
            paddingLeft = (fittedWidth - childrenWidth) / 2;
        } else {
            setMeasuredDimension(childrenWidth, Math.max(fittedHeight, childrenHeight + paddingTop + paddingBottom));
        }

        setPadding(paddingLeft, paddingTop, 0, paddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Every redraw of the group also invalidates each child.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

// ------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            moving = true;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            moving = false;

            // Once the finger lifts, children redraw in their resting state.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).invalidate();
            }
        }

        scaleGestureDetector.onTouchEvent(ev);

        // Keeps a pinch from also being read as a scroll or tap.
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(ev);
        }

        // Claims every event so the rest of the gesture keeps arriving here.
        return true;
    }

    /*
     * SERVICE METHODS
     */

// ------------------------------------------------------

    private void resetPage() {
        // Returns to the unzoomed state: no scale, scroll at the origin, scaled bitmaps dropped
        // and paging allowed again.
        zoomScale = null;
        scrollTo(0, 0);
        setTop(0);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).requestLayout();
        }

        clearScaledBitmap();

        activityMain.setPagingEnabled(true);
    }

    void clearScaledBitmap() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only PageView children hold scaled bitmaps.
            if (child instanceof PageView) {
                ((PageView) child).clearScaledBitmap();
            }
        }
    }

    /*
     *
     * DETECTOR LISTENERS
     *
     */

// ------------------------------------------------------

    private class PagesViewGroupGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles: if zoomed it resets, otherwise it zooms to the maximum.
            if (zoomScale != null) {
                resetPage();
            } else {
                zoomScale = MAX_ZOOM_SCALE;

                //  Рассчитываем точку, которую клиент пожелал отзумить.
                Rect childRec = new Rect();
                // The first child's on-screen rectangle is the origin the tap is scaled about.
                View view = getChildAt(0);
                view.getGlobalVisibleRect(childRec);
                int dx = childRec.left;
                int dy = childRec.top;

                // The tap is moved to child coordinates, scaled, then moved back. Example: child
                // left 100, tap x 300 gives 200, then 800, then 900.
                float[] points = { e.getX(), e.getY() };

                Matrix matrix = new Matrix();

                matrix.setTranslate(-dx, -dy);
                matrix.mapPoints(points);

                matrix.reset();
                matrix.setScale(zoomScale, zoomScale);
                matrix.mapPoints(points);

                matrix.reset();
                matrix.setTranslate(dx, dy);
                matrix.mapPoints(points);

                int halfWidth = (getMeasuredWidth() - getPaddingLeft()) / 2;
                int halfHeight = (getMeasuredHeight() - getPaddingTop()) / 2;

                // Scrolls so the scaled tap point sits in the middle of the area past the padding.
                scrollTo((int) points[0] - halfWidth - getPaddingLeft(), (int) points[1] - getPaddingTop() - halfHeight);

                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).requestLayout();
                }
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Adding the scroll turns the tap into content coordinates, matching the children's
            // hit rectangles; the hotspot gets coordinates relative to the page.
            final int x = (int) e.getX() + getScrollX();
            final int y = (int) e.getY() + getScrollY();

            boolean inHotspot = false;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if (!(child instanceof PageView)) {
                    continue;
                }

                PageView pageView = (PageView)child;

                Rect hitRect = new Rect();
                pageView.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    activityMain.onPageClicked(pageView.getPageKey(), pageView.getHotSpot(x - hitRect.left, y - hitRect.top));
                    inHotspot = true;
                }
            }

            // A tap that lands on no page toggles the toolbar instead.
            if (!inHotspot) {
                activityMain.switchToolbar();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Positive distances scroll towards larger scroll values. Example: measured width
            // 2000, viewport 1080, scrollX 900, dx 50 gives min(50, 20) = 20, so scrolling stops
            // at the right edge.
            final int dx = Math.round(distanceX);
            final int dy = Math.round(distanceY);
            final int sx = getScrollX();
            final int sy = getScrollY();
            final int maxDx;
            final int maxDy;

            if (dx < 0) {
                maxDx = Math.max(dx, -sx);
            } else {
                maxDx = Math.min(dx, -sx + getMeasuredWidth() - fittedWidth);
            }

            if (dy < 0) {
                maxDy = Math.max(dy, -sy);
            } else {
                // Content no taller than the viewport cannot scroll down.
                if (getMeasuredHeight() > fittedHeight) {
                    maxDy = Math.min(dy, -sy + getMeasuredHeight() - fittedHeight);
                } else {
                    maxDy = 0;
                }
            }

            // Paging is allowed only when no horizontal scroll is possible, so at an edge the page
            // switcher takes over.
            activityMain.setPagingEnabled(maxDx == 0);
            scrollBy(maxDx, maxDy);
            return true;
        }
    }

// ------------------------------------------------------

    private class PagesViewGroupScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float prevFocusX;
        private float prevFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // zoomScale is never null here, because onScaleBegin sets it first.
            zoomScale *= scaleGestureDetector.getScaleFactor();

            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();

            if (zoomScale > MAX_ZOOM_SCALE)
                zoomScale = MAX_ZOOM_SCALE;
            else if (zoomScale < MIN_ZOOM_SCALE) {
                zoomScale = MIN_ZOOM_SCALE;
            } else {
                // Keeps the focus point fixed on screen: scroll 0, focus 500 and factor 1.1 give
                // scroll 50. When the scale is clamped, the scroll is left as it is.
                int x = (int) ((getScrollX() + focusX) * scaleGestureDetector.getScaleFactor() - focusX);
                int y = (int) ((getScrollY() + focusY) * scaleGestureDetector.getScaleFactor() - focusY);

                if (zoomScale < 1) {
                    x /= getChildCount();
                }

                scrollTo(x, y);
            }

            // Follows the movement of the focus between events, so a two-finger drag also pans.
            scrollBy(Math.round(prevFocusX - focusX), Math.round(prevFocusY - focusY));

            prevFocusX = focusX;
            prevFocusY = focusY;

            // Children measure again after each scale change.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).requestLayout();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // A pinch that starts unzoomed starts from scale 1.
            if (zoomScale == null) {
                zoomScale = 1f;
            }

            activityMain.setPagingEnabled(false);

            prevFocusX = scaleGestureDetector.getFocusX();
            prevFocusY = scaleGestureDetector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            // A pinch that ends below 1 snaps back to the unzoomed page.
            if (zoomScale < 1) {
                resetPage();
            }
        }
    }

    // -- getters & setters --------------------------------

    float getZoomScaleValue() {
        // Gives 1 when no zoom is active, so callers need no null check.
        return zoomScale == null ? 1 : zoomScale;
    }

    Float getZoomScale() {
        return zoomScale;
    }

    boolean isMoving() {
        return moving;
    }

    public void setPaddingTop(int paddingTop) {
        this.mPaddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.mPaddingBottom = paddingBottom;
    }

    int getScreenIndex() {
        return screenIndex;
    }
}
