/*
 * A ViewGroup that shows one PDF page. Child 0 is a preview image, and any later children are
 * hotspot images; each child is laid out from a fractional RectF tag relative to the measured
 * size. onMeasure derives fitScale from the page's PDF size and the space offered, then multiplies
 * it by the group's extra zoom. dispatchDraw uses that same product to call
 * PictureGenerator.requestPicture and to draw the cached PageBitmap over the preview. The cache
 * entry is keyed by the page's PageKey and is removed on size changes while no zoom scale is set.
 */
package net.elnolor.ui.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.PROPERTY;

class PageView extends ViewGroup {
    public static final boolean debug = false;


    private final ActivityMain activityMain;
    private final PagesViewGroup pagesViewGroup;
    private final SPage page;
    private final TYPE type;
    private final PagesCache pagesCache;
    private final IconCache iconCache;
    private final boolean fitToScreenSize;
    private float fitScale;


    public PageView(ActivityMain activityMain, PagesViewGroup pagesViewGroup, SPage page, TYPE type) {
        super(activityMain);
        this.activityMain = activityMain;
        this.pagesViewGroup = pagesViewGroup;
        this.page = page;
        this.type = type;

        pagesCache = PagesCache.getInstance();
        iconCache = IconCache.getInstance(activityMain.getApplicationContext());
        fitToScreenSize = PROPERTY.FIT_TO_SCREEN_SIZE.isSet(activityMain.getApplicationContext());

        setWillNotDraw(false);
        setClipChildren(false); // disable clipping of child views

        // adding page preview as first child
        ImageView preview = new ImageView(activityMain.getApplicationContext());
        // The 0,0,1,1 tag makes onLayout stretch the preview over the whole page; onLayout casts
        // every child's tag to RectF.
        preview.setTag(new RectF(0, 0, 1, 1));
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        Uri uri = Uri.parse("file://" + FileStructure.getInstance(activityMain.getApplicationContext()).getIssuePagePreviewPath800(page.filePath));
        preview.setImageURI(uri);
        addView(preview);

        //adding hotspots as subsequent child views
        addHotSpots(activityMain.getApplicationContext());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int pageScreen = pagesViewGroup.getScreenIndex();
        int currentScreen = activityMain.getCurrentScreen();
        PageBitmap pageBitmap = pagesCache.get(page.getPageKey());
        float extraZoom = pagesViewGroup.getZoomScaleValue();
        Float zoomScaleValue = pagesViewGroup.getZoomScale();
        // Since && binds tighter than ||, a request needs the current screen and no movement, plus
        // either no zoom scale with rendering on, or extra zoom above 1.
        if (pageScreen == currentScreen
                && (zoomScaleValue == null && activityMain.getRendering() || extraZoom > 1)
                && !pagesViewGroup.isMoving()) {
            Point location = getLocation();
            // Requests again when nothing is cached or the cached bitmap was rendered at another
            // screen offset.
            if (pageBitmap == null || !pageBitmap.checkScaledBitmapPosition(location)) {
                // isRecycled is also true for a cleared PageBitmap, so an emptied cache entry does
                // not trigger a request here.
                if (pageBitmap == null || !pageBitmap.isRecycled()) {
                    PictureGenerator.requestPicture(this, fitScale * extraZoom, location);
                }
            }
        }
        if (pageBitmap == null) {
            getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            // The preview is hidden so super.dispatchDraw skips it, but it is still drawn directly
            // here, underneath the bitmap.
            getChildAt(0).setVisibility(View.INVISIBLE);

            getChildAt(0).draw(canvas);
            pageBitmap.draw(canvas, fitScale * extraZoom, type);
        }
        super.dispatchDraw(canvas);
    }

    void clearScaledBitmap() {
        pagesCache.remove(page.getPageKey());
    }

    private Point getLocation() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Negated screen position: a view scrolled to screen x = -300 gives x = 300, which is
        // compared with scaledRect's left and top.
        return new Point(-location[0], -location[1]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // During a zoom (zoom scale set) the old bitmap is kept, and PageBitmap.draw rescales it
        // instead.
        if (pagesViewGroup.getZoomScale() == null) {
            clearScaledBitmap();
        }
    }

    /**
     * Calculates fit (default) scale of page.
     * Fits it to height in LandScape mode (for Spectrum) and fits page width and halves it.
     * At Portrait mode, calculates scale to fit page width.
     * Sets appropriate fit scale to fitScale field, then uses it to calculate and set
     * page dimensions with applied PagesViewGroup.zoom (if any).
     *
     * @param widthMeasureSpec  resolveSizeAndState(widthSize, widthMeasureSpec, 0)
     * @param heightMeasureSpec resolveSizeAndState(heightSize, heightMeasureSpec, 0)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (pagesViewGroup.getZoomScale() == null)  {
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            heightSize = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            widthSize = resolveSizeAndState(widthSize, widthMeasureSpec, 0);

            boolean landscape = false;
            // A square space counts as portrait.
            if (heightSize < widthSize) {
                landscape = true;
            }
            if (landscape && fitToScreenSize && type != TYPE.SINGLE) {
                fitScale = heightSize / page.pdfHeight;
            } else if (landscape) {
                if (type != TYPE.SINGLE) {
                    // E.g. width 2000 and pdfWidth 500 give 4, which becomes 2 after halving.
                    fitScale = widthSize / page.pdfWidth;
                    // two pages share the width, so the scale is halved
                    fitScale /= 2;
                } else {
                    fitScale = heightSize / page.pdfHeight;
                }
            } else {
                fitScale = widthSize / page.pdfWidth;
            }
        }
        // While a zoom scale is set, fitScale keeps its last value and only extraZoom changes the
        // size: pdfWidth 500, fitScale 2 and extraZoom 1.5 measure 1500.
        float extraZoom = pagesViewGroup.getZoomScaleValue();
        int calcX = Math.round(page.pdfWidth * fitScale * extraZoom);
        int calcY = Math.round(page.pdfHeight * fitScale * extraZoom);
        setMeasuredDimension(calcX, calcY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View iconView = this.getChildAt(i);
            RectF iconRect = (RectF) iconView.getTag();
            // Tag fractions times the measured size, truncated: left 0.25 on a 1200-pixel-wide
            // page places the child at x = 300.
            iconView.layout((int) (iconRect.left * this.getMeasuredWidth()),
                    (int) (iconRect.top * this.getMeasuredHeight()),
                    (int) (iconRect.right * this.getMeasuredWidth()),
                    (int) (iconRect.bottom * this.getMeasuredHeight()));
        }
    }

    PageKey getPageKey() {
        return page.getPageKey();
    }

    String getPdfPath() {
        return page.filePath;
    }

    Container getHotSpot(int x, int y) {
        Container found = null;
        List<Container> hotSpots = page.hotSpots;

        // Converts the touch point to page fractions to match the hotspot rects; if rects overlap,
        // the last match in the list wins, and null means no hit.
        float xI = (float) x / this.getMeasuredWidth();
        float yI = (float) y / this.getMeasuredHeight();
        for (Container hs : hotSpots) {
            if (hs.rect.contains(xI, yI)) {
                found = hs;
            }
        }
        return found;
    }

    private void addHotSpots(Context context) {
        List<Container> listHotSpots = page.hotSpots;
        if (listHotSpots != null && listHotSpots.size() != 0) {
            // Connectivity is read once, when the view is built, so the icons chosen below reflect
            // that moment.
            boolean isOnline = CommonUtils.isConnectedOrConnecting(activityMain);

            for (Container hotspot : listHotSpots) {
                ImageView image = new ImageView(context);
                image.setTag(hotspot.rect);
                // In debug mode each hotspot gets a visible border.
                if (activityMain.getDebugMode()) {
                    image.setBackgroundResource(R.drawable.hot_spot_border);
                }
                if (hotspot.type == Container.TYPE.html) { // html hotspot: show the image at its url
                    image.setPadding(2, 2, 2, 2);
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    Uri uri = Uri.parse(hotspot.url);
                    image.setImageURI(uri);
                } else {
                    // Non-html hotspots show a centered cached icon, or no image when getIcon
                    // returns null.
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    IconCache.ICON icon = hotspot.getIcon(isOnline);
                    if (icon != null) {
                        image.setImageBitmap(iconCache.getIconBitmap(icon));
                    }
                }
                addView(image);
            }
        }
    }

    /**
     * Any value other than SINGLE is treated in landscape as one of two pages sharing the width
     * (see onMeasure).
     */
    public enum TYPE {
        SINGLE, LEFT, RIGHT
    }
}
