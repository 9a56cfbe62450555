/*
 * Scales its drawable through the image matrix, to the view's width in portrait or the view's
 * height in landscape, where orientation is judged from the display metrics. The image is shifted
 * down by the top window inset, or centred when SHOW_PAGE_CENTER is set. updateMatrix runs
 * whenever the size or the image changes, and it stores the scaled image height that onScroll uses
 * to limit vertical scrolling.
 */
package net.elnolor.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import net.elnolor.utils.PROPERTY;

/**
 * Displays image that is scrollable and fitting its width to screen width
 * (its height in landscape).
 */
public class ImageByWidthView extends ImageView {
	
	private final GestureDetector gestureDetector;
	/**
	 * Scaled height of the drawable, set by updateMatrix and used as the lower scroll limit.
	 */
	private int imageHeight;
	/**
	 * Recorded by fitSystemWindows; it takes effect at the next updateMatrix, which this method
	 * does not trigger.
	 */
	private int insetTop;

	
	
	public ImageByWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new ImageGestureListener());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Scroll goes back to the top before rescaling, since the old offset may lie outside the
		// new image height.
		scrollTo(0,0);
		updateMatrix();
	}
	
	@Override
	public void setImageBitmap(Bitmap b) {
		// White shows behind bitmaps and black behind resource images.
		setBackgroundColor(0xffffffff);
		super.setImageBitmap(b);
		updateMatrix();
	}

	@Override
	public void setImageResource(int resId) {
        setBackgroundColor(0xff000000);
		super.setImageResource(resId);
		updateMatrix();
	}
	
    @SuppressLint("NewApi")
	@Override
	protected boolean fitSystemWindows(Rect insets) {
    	boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
			super.fitSystemWindows(insets);
			// remember the top inset
			insetTop = insets.top;
			result = false;
		} else {
			result = super.fitSystemWindows(insets);
		}
		return result;
	}

    private void updateMatrix() {
    	// Skipped when there is no image, the image has zero intrinsic width, or the view is not
    	// yet measured; the width check prevents division by zero.
    	if (getDrawable() == null || getDrawable().getIntrinsicWidth()==0 || getMeasuredWidth()==0) {
    		return;
    	}
			
    	float scale;
    	DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		// Orientation comes from the display, not from the view's own shape.
		boolean isLand = metrics.heightPixels < metrics.widthPixels;
		
		if (isLand) {
			scale = ((float)getMeasuredHeight())/(float)getDrawable().getIntrinsicHeight();
		} else {
			// Example: a view 1080 wide with a 540x800 drawable gives scale 2.0 and imageHeight
			// 1600.
			scale = (float)getMeasuredWidth()/(float)getDrawable().getIntrinsicWidth();
		}
		imageHeight = Math.round(scale * getDrawable().getIntrinsicHeight());

		int dx = 0;
		int dy = insetTop;

		// center image
    	if (PROPERTY.SHOW_PAGE_CENTER.isSet(getContext())) {
        	int imageWidth = Math.round(scale * getDrawable().getIntrinsicWidth());

    		if (getMeasuredHeight() > imageHeight) {
    			// Centring replaces the insetTop offset and subtracts the top padding. For a view
    			// 1000 high, imageHeight 600 and padding 0, dy = 200.
    			dy = (getMeasuredHeight() - imageHeight - getPaddingTop()) / 2;
    		}
        	if (getMeasuredWidth() > imageWidth) {
        		dx = (getMeasuredWidth() - imageWidth) / 2;
        	}
		}
		Matrix matrix = getImageMatrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Always returns true, so this view consumes every touch it receives.
        return true;
    }
    
    private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        	boolean isScrollV;

        	// Mostly horizontal scrolls are not handled and return false.
        	if ( Math.abs(distanceY) < Math.abs(distanceX) ) {
        		isScrollV = false;
        	} else {
        		isScrollV = true;
        		// distanceY is clamped to the range from -scrollY to imageHeight - height -
        		// scrollY. For imageHeight 1600, height 1000 and scrollY 500, that range is -500
        		// to 100. An image no taller than the view only allows a return to the top.
        		int maxTopScroll = -getScrollY();
        		int bottomScroll = -getScrollY();

        		{ // check for image height (scrolling area)
        			int bottom = imageHeight - getMeasuredHeight();
        			if (bottom > 0) {
                        bottomScroll += bottom;
                    }
        		}
        		if ( distanceY < maxTopScroll ) {
					distanceY = maxTopScroll;
				}
                if ( distanceY > bottomScroll ) {
					distanceY = bottomScroll;
				}
                scrollBy(0, (int) distanceY);
        	}
            return isScrollV;
        }

    }

}
