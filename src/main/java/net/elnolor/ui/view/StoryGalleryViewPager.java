/*
 * A ViewPager that, when its parent gives an AT_MOST height, sizes itself to the current page's
 * height, capped at 60% of the available height. It first measures the child whose adapter
 * position equals the current item, then measures itself exactly at that height, then measures the
 * other pages with the same cap. Its own delegator is always the registered page-change listener.
 * An outside listener is wrapped inside the delegator, which also requests a new layout after a
 * page is selected in a two-page adapter, so the height follows the new page.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryGalleryViewPager extends ViewPager {

	private Logger logger = LoggerFactory.getLogger(S.log.activityStory);
	OnPageChangeListenerDelegator listenerDelegator;
	/**
	 * Height size from the last onMeasure spec; getMaxHeight derives the child cap from it.
	 */
	int maxHeight;

	public StoryGalleryViewPager(Context context) {
		super(context);

		// Installing the delegator at construction keeps the two-page relayout hook active even
		// when no outside listener is ever set.
		super.setOnPageChangeListener(listenerDelegator = new OnPageChangeListenerDelegator(null));
	}

	public StoryGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(listenerDelegator = new OnPageChangeListenerDelegator(null));
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// The outside listener only lives inside the delegator; super always holds the delegator
		// itself.
		listenerDelegator.setListener(listener);
		super.setOnPageChangeListener(listenerDelegator);
	}

	/**
	 * Defaults to full width and wrapped height, which the wrapping measure in onMeasure relies
	 * on.
	 */
	public static class LayoutParams extends ViewPager.LayoutParams {
		public LayoutParams() {
			this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			this.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logger.trace("onConfigurationChanged");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only an AT_MOST height triggers wrapping; EXACTLY and UNSPECIFIED keep the result of the
		// first super.onMeasure.
		boolean measureToWrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;

		maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (measureToWrapHeight) {
			int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			int currentItem = getCurrentItem();
			int wSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
			int hSpec;
			{

				PagerAdapter adapter = getAdapter();

				int childCount = getChildCount();
				if (childCount > 0) {

					for (int i = 0; i < getChildCount(); i++) {
						View childAt = getChildAt(i);
						// Requires an adapter whose getItemPosition returns the page index for a
						// child view; if no child matches, the height measured by super is kept.
						int position = adapter.getItemPosition(childAt);
						if (position == currentItem) {
							// For example, a 1000 px available height caps the child at 600 px.
							hSpec = MeasureSpec.makeMeasureSpec(getMaxHeight(), MeasureSpec.AT_MOST);
							childAt.measure(wSpec, hSpec);
							measuredHeight = childAt.getMeasuredHeight();
							break;
						}
					}
				}
			}

			// Fixes the pager's own height to the measured current page; the loop after it
			// measures the other pages with the same cap.
			super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			{
				PagerAdapter adapter = getAdapter();

				int childCount = getChildCount();
				if (childCount > 0) {

					for (int i = 0; i < getChildCount(); i++) {
						View childAt = getChildAt(i);
						int position = adapter.getItemPosition(childAt);
						if (position != currentItem) {
							hSpec = MeasureSpec.makeMeasureSpec(getMaxHeight(), MeasureSpec.AT_MOST);
							childAt.measure(wSpec, hSpec);
						}
					}
				}
			}
			if (getParent() instanceof View)
				((View) getParent()).postInvalidate();
			logger.debug("measuredWidth {}, measuredHeight {}", getMeasuredWidth(), getMeasuredHeight());
			logger.debug("StoryGalleryViewPager current item " + currentItem);
		}

	}

	public int getMaxHeight() {
		// Truncated to an int; for example, a 1280 px spec gives 768, and before the first measure
		// it is 0.
		return (int) (0.60 * maxHeight);
	}

	class OnPageChangeListenerDelegator implements OnPageChangeListener {

		OnPageChangeListener listener;

		OnPageChangeListenerDelegator(OnPageChangeListener listener) {
			this.listener = listener;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (listener != null) {
				listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

		}

		@Override
		public void onPageSelected(int position) {
			if (listener != null) {
				listener.onPageSelected(position);
			}
			// In a two-page adapter, a layout request is posted so onMeasure runs again for the
			// newly selected page after this callback returns.
			if (StoryGalleryViewPager.this.getAdapter().getCount() == 2) {

				post(new Runnable() {
					public void run() {
						requestLayout();
					}
				});
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}

		}

		public void setListener(OnPageChangeListener listener) {
			this.listener = listener;
		}

	}
}
