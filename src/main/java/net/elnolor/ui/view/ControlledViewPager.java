/*
 * A ViewPager whose touch handling can be switched off, and which turns taps in its side zones
 * into page steps. It also pads PagesViewGroup and LinearLayout children to keep them clear of
 * system bars. On Jelly Bean and later, fitSystemWindows records the window insets and applies
 * them to existing children, while addView applies the last recorded insets to children added
 * later. On older versions, addView uses the value from setPaddingTop instead. Nothing is padded
 * when HIDE_TOOLBAR is set, and LinearLayout children are also skipped when
 * HIDE_TOOLBAR_ON_INTERSTITIAL is set.
 */
package net.elnolor.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.elnolor.ui.page.PagesViewGroup;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ViewPager that can disable paging and switches pages on taps near its left and right edges.
 */
public class ControlledViewPager extends ViewPager {

    /**
     * Logger
     */
    private Logger logger = LoggerFactory.getLogger( S.log.controlledViewPager );


	/**
	 * Both stay 0 until fitSystemWindows runs, so children added before then get no inset padding.
	 */
	private volatile int insetTop;
	private volatile int insetBottom;
	/**
	 * Read only by the pre-Jelly Bean branch of addView.
	 */
	private int mPaddingTop;

	private boolean isPagingEnabled;

	GestureDetector detector;

	public ControlledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		isPagingEnabled = true;
		// The null handler and true flag make the detector ignore multitouch gestures.
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				boolean b_processed;
				float x;

				x = e.getX();

				// The left zone is the first 5% of the width. The right zone starts at 95%, or at
				// 90% on Amazon devices in landscape. For a width of 1000, a tap at x<50 goes back
				// one page and a tap at x>950 (x>900 there) goes forward one.
				float small_switch_zone = 0.95f;
				if( Build.MANUFACTURER.equals( "Amazon" ) && getResources().
						getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
					small_switch_zone = 0.9f;
				}

				int controlledViewPagerWidth = getMeasuredWidth();
				if( x < controlledViewPagerWidth * 0.05f ) {
					int cur_page = getCurrentItem();
					setCurrentItem( cur_page - 1, true );
					b_processed = true;
				} else if( x > controlledViewPagerWidth * small_switch_zone ) {
					int cur_page = getCurrentItem();
					setCurrentItem( cur_page + 1, true );
					b_processed = true;
				} else {
					b_processed = false;
				}

				// Returning true reports the tap as handled, which the touch methods use to stop
				// the event from going further.
				return b_processed;
			}

		}, null, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
				// When paging is disabled, every touch returns false without reaching the detector
				// or the pager.
				if (isPagingEnabled) {
                    try {
					    // An edge tap the detector consumes short-circuits the ||, so the pager's
					    // own handling is skipped. If an IllegalArgumentException is thrown, it is
					    // logged and the touch returns false.
					    result = detector.onTouchEvent(ev) || super.onTouchEvent(ev);
                    } catch( IllegalArgumentException iae) {
                        logger.debug("error onInterceptTouchEvent() " + iae.getMessage());
                    }
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (isPagingEnabled) {
			try {
				// A consumed edge tap is intercepted, so the child page never receives it.
				result = detector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
			} catch( IllegalArgumentException iae) {
                logger.debug("error onInterceptTouchEvent() " + iae.getMessage());
            }
		}
		return result;
	}
	
	public void setPagingEnabled(boolean isPagingEnabled) {
		this.isPagingEnabled = isPagingEnabled;
	}

	
	public void setPaddingTop(int paddingTop) {
		// Affects only children added later on pre-Jelly Bean versions; existing children are not
		// re-padded.
		mPaddingTop = paddingTop;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// apply window insets to current child
		if (!PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (child instanceof PagesViewGroup) {
					PagesViewGroup pv = (PagesViewGroup) child;
					pv.setPaddingTop(insetTop);
					pv.setPaddingBottom(insetBottom);
				}
				if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext())) {
					if (child instanceof LinearLayout ) {
						child.setPadding(0, insetTop, 0, insetBottom);
					}
				}
			} else {
				if (child instanceof PagesViewGroup) {
					((PagesViewGroup)child).setPaddingTop(mPaddingTop);
				}
				if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext())) {
					if (child instanceof LinearLayout ) {
						child.setPadding(0, mPaddingTop, 0, 0);
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PROPERTY.HIDE_TOOLBAR.isSet(getContext())) {
			// The super result is ignored and false is returned, which reports the insets as not
			// consumed.
			super.fitSystemWindows(insets);
			// remember the insets
			insetTop = insets.top;
			insetBottom = insets.bottom;

			// Re-pads children that already exist, because addView covers only children added
			// after the insets were known.
			final int count = getChildCount();
			for (int i = 0;i<count;i++) {
				// apply insets to all children
				View view = getChildAt(i);
				if (view instanceof PagesViewGroup) {
					PagesViewGroup pv = (PagesViewGroup)view;
					// apply window insets to pages view
					pv.setPaddingTop(insetTop);
					pv.setPaddingBottom(insetBottom);
				}
				if (!PROPERTY.HIDE_TOOLBAR_ON_INTERSTITIAL.isSet(getContext())) {
					if (view instanceof LinearLayout) {
						view.setPadding(0, insetTop, 0, insetBottom);
					}
				}
			}
			result = false;
		} else {
			result = super.fitSystemWindows(insets);
		}
		return result;
	}
	
}
