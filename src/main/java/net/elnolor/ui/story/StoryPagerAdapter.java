/*
 * Backs a ViewPager of stories. Each page is built from a StoryCursor entry by
 * StoryPagerItem.create and then by createView, which picks a layout (not ready, ad, or a story
 * with any mix of breakout and gallery) and fills its headline, body and breakout views. Built
 * items are kept in storyPagerItems so that text sizes and gallery positions can be pushed to live
 * pages, whose views are found again through tags set on each page's root view. Set the text sizes
 * and the listener before pages are built, because createView reads them only when a page is
 * created.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryPagerAdapter extends PagerAdapter {

	/**
	 * Values stored under R.id.story_pager_layout_type, recording which layout a story page was
	 * inflated from.
	 */
	private static final String STORY_BODY = "STORY_BODY";
	private static final String STORY_BREAKOUT = "STORY_BREAKOUT";
	private static final String STORY_GALLERY = "STORY_GALLERY";
	private static final String STORY_BREAKOUT_GALLERY = "STORY_BREAKOUT_GALLERY";

	/**
	 * Callbacks to the host for single taps on a gallery and for changes of the primary page.
	 */
	public interface StoryPagerAdapterEvent {
		public void onGallerySingleTap(StoryPagerItem item, int index);

		public void onChangePosition(int oldPosition, int newPosition);
	}

    private static Logger logger = LoggerFactory.getLogger(S.log.storyPager);

	/**
	 * Text sizes handed to each new page; setTextSize also reapplies them to pages already built.
	 */
	WebSettings.TextSize bodyTextSize;
	int titleTextSize;
	int galleryCaptionTextSize;

	/**
	 * Last position reported by setPrimaryItem. It starts at -1, so the first onChangePosition
	 * call gets oldPosition -1.
	 */
	private int previousPosition = -1;
	/**
	 * Pending gallery index for the story at storyWithGalleryPosition; instantiateItem consumes
	 * both and resets them to -1.
	 */
	private int galleryPosition  = -1;
	private int storyWithGalleryPosition = -1;

    Context context;
	LayoutInflater inflater;
	StoryCursor storyCursor;
    FileStructure fileStructure;

	/**
	 * Items currently attached to the container: added in instantiateItem and removed in
	 * destroyItem.
	 */
	private List<StoryPagerItem>storyPagerItems = new ArrayList<StoryPagerItem>();
	private StoryPagerAdapterEvent event = null;

	public StoryPagerAdapter(Context context, StoryCursor storyCursor) {

		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.storyCursor = storyCursor;
		this.fileStructure = FileStructure.getInstance(context);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		StoryCursorItem cursorItem = storyCursor.getEntity(position);
		StoryPagerItem pItem = StoryPagerItem.create(context, fileStructure, cursorItem, false);

		// A gallery position requested through setGalleryPosition is handed to the new item only
		// once and then cleared. For example, setGalleryPosition(3, 2) followed by building page 3
		// gives that item galleryPosition 2, and a later rebuild of page 3 starts from -1.
		if (position == storyWithGalleryPosition) {

			pItem.galleryPosition = galleryPosition;
			galleryPosition = -1;
			storyWithGalleryPosition = -1;
		}

		// Text sizes and the listener are read from the fields now, so later changes reach this
		// page only through setTextSize.
		View layout = createView(context, inflater, pItem, cursorItem.blocksXml, bodyTextSize, titleTextSize, galleryCaptionTextSize, event);
		pItem.view = layout;
		pItem.position = position;

		storyPagerItems.add(pItem);
		container.addView(layout);

		// The item itself is the key the pager tracks; isViewFromObject matches it back to its
		// root view.
		return pItem;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

        StoryPagerItem pItem = (StoryPagerItem) object;

		// Clearing the view and position and removing the item from the list keeps setTextSize and
		// setGalleryPosition from touching a detached page.
		container.removeView(pItem.view);
		pItem.view = null;
		pItem.position = POSITION_NONE;

		storyPagerItems.remove(pItem);
	}

	@Override
	public int getItemPosition(Object object) {

        // The stored position is the real index while the page is live, and POSITION_NONE after
        // notifyDataSetChanged or destroyItem.
        StoryPagerItem pItem = (StoryPagerItem) object;

		// return positionNone in view will be recreated
		return pItem.position;
	}

	// return count of stories
	@Override
	public int getCount() {

		return storyCursor.getNumberOfEntities();
	}

	@Override
	public void notifyDataSetChanged() {

		// Every live item is marked before the base call, so getItemPosition reports POSITION_NONE
		// for each one and the pager rebuilds them all from the cursor.
		for (StoryPagerItem item : storyPagerItems) {

			item.position = POSITION_NONE;
		}

		super.notifyDataSetChanged();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		// The pager can call this again for the same page; comparing with previousPosition makes
		// the event fire only when the primary page changes.
		if (position != previousPosition) {

			if (event != null) {
				event.onChangePosition(previousPosition, position);
			}

			previousPosition = position;

			if (object != null) {

                logger.debug("Load " + object.toString());
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

        StoryPagerItem pItem = (StoryPagerItem)object;

		return view.equals(pItem.view);
	}

	public void setTitleTextSize(int size) {

		titleTextSize = size;
	}

	public void setGalleryCaptionTextSize(int size) {

		galleryCaptionTextSize = size;
	}

	public void setBodyTextSize(WebSettings.TextSize bodyTextSize) {

		this.bodyTextSize = bodyTextSize;
	}

	/**
	 * Stores the sizes for future pages and pushes them onto each live page through its tags.
	 * Not-ready and ad pages never get those tags, so the null checks skip them.
	 */
	public void setTextSize(int titleTextSize, int galleryCaptionTextSize, WebSettings.TextSize bodyTextSize) {

		this.bodyTextSize          = bodyTextSize;
		this.titleTextSize         = titleTextSize;
		this.galleryCaptionTextSize = galleryCaptionTextSize;

		for (StoryPagerItem item : storyPagerItems) {

			View          layout        = item.view;
			ViewPager     galleryPager  = (ViewPager)layout.getTag(R.id.story_pager_gallery);
			TextView      titleView     = (TextView)layout.getTag(R.id.story_pager_headline);
			WebView       bodyView      = (WebView) layout.getTag(R.id.story_pager_body);

			// set text size for all elements except breakout

			if (galleryPager != null) {

				// The gallery adapter gets the new caption size and then redraws its captions.
				StoryGalleryViewPagerAdapter adapter = (StoryGalleryViewPagerAdapter) galleryPager.getAdapter();
				adapter.setTextSize(galleryCaptionTextSize);
				adapter.updateCaptions();
			}

			if (titleView != null) {

				titleView.setTextSize(titleTextSize);
			}

			if (bodyView != null) {

				bodyView.getSettings().setTextSize(bodyTextSize);
			}
		}
	}

	public void setEvent(StoryPagerAdapterEvent value) {

		event = value;
	}

	/**
	 * Moves the gallery of a live page at that position without animation. It also stores the
	 * values as pending, so a page built later at that position starts on that gallery index.
	 */
	public void setGalleryPosition(int position, int galleryPosition) {

		this.galleryPosition = galleryPosition;
		this.storyWithGalleryPosition = position;

		for(StoryPagerItem pItem : storyPagerItems) {

			if (pItem.position == position) {

				ViewPager galleryPager = (ViewPager)pItem.view.getTag(R.id.story_pager_gallery);
				if (galleryPager != null) {

					galleryPager.setCurrentItem(galleryPosition, false);
				}
			}
		}
	}

	/*
	 * create view for current item position
	 */
	private static View createView(Context         context,
			                       LayoutInflater  inflater,
			                       StoryPagerItem  pItem,
			                       TBlocksXml      blocksXml,
			                       WebSettings.TextSize bodyTextSize,
			                       int             titleTextSize,
			                       int             galleryCaptionTextSize,
			                       StoryPagerAdapterEvent event) {

		View view = null;

		// Not-ready pages get a placeholder layout and no tags, so later tag lookups on them
		// return null.
		if (pItem.notReady) {

			view = inflater.inflate(R.layout.story_not_ready, null);

		} else if (pItem.adPath != null) {

			// Ad pages only load adPath in a web view whose chrome client hides the progress bar.
			// No default or block settings are applied.
			view = inflater.inflate(R.layout.story_html, null);

			WebView webView = (WebView) view.findViewById(R.id.idWebBody);
			WebChromeClientImpl webChromeClient = new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar));
			webView.setWebChromeClient(webChromeClient);

			webView.loadUrl(pItem.adPath);

		} else {

			// The four flag combinations below exclude each other, so exactly one layout block
			// runs even though they are chained with plain if. For example, a breakout with a
			// non-empty gallery selects story_breakout_gallery.
			boolean hasBreakout     = pItem.breakoutPath != null;
			boolean hasGallery      = pItem.story.getDefaultGallery().size() > 0;
			// An empty title makes setHeadline hide the headline view.
			boolean hasHeadline     = pItem.story.title.length() > 0;
			WebViewClient bodyClient = new DefaultWebViewClient(false, null);

			if (hasBreakout && hasGallery) {

				view = inflater.inflate(R.layout.story_breakout_gallery, null);
				view.setTag(R.id.story_pager_layout_type, STORY_BREAKOUT_GALLERY);
				// The count of 2 is there because the body and breakout web views share this
				// chrome client, so the progress bar hides only after both finish.
				WebChromeClientImpl webChromeClient = new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar), 2);

				setHeadline(pItem, view, hasHeadline, titleTextSize, blocksXml);
				setBody(pItem, view, webChromeClient, bodyClient, bodyTextSize, blocksXml);
				setBreakout(pItem, view, webChromeClient, bodyTextSize, blocksXml);
				setGallery(context, pItem, blocksXml, galleryCaptionTextSize, view, event);

			} if (!hasBreakout && hasGallery) {

				view = inflater.inflate(R.layout.story_gallery, null);
				view.setTag(R.id.story_pager_layout_type, STORY_GALLERY);
				WebChromeClientImpl webChromeClient = new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar));

				setHeadline(pItem, view, hasHeadline, titleTextSize, blocksXml);
				setBody(pItem, view, webChromeClient, bodyClient, bodyTextSize, blocksXml);
				setGallery(context, pItem, blocksXml, galleryCaptionTextSize, view, event);

			} if (hasBreakout && !hasGallery) {

				view = inflater.inflate(R.layout.story_breakout, null);
				view.setTag(R.id.story_pager_layout_type, STORY_BREAKOUT);
				WebChromeClientImpl webChromeClient = new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar), 2);

				setHeadline(pItem, view, hasHeadline, titleTextSize, blocksXml);
				setBody(pItem, view, webChromeClient, bodyClient, bodyTextSize, blocksXml);
				setBreakout(pItem, view, webChromeClient, bodyTextSize, blocksXml);

			} if (!hasBreakout && !hasGallery) {

				view = inflater.inflate(R.layout.story_body, null);
				view.setTag(R.id.story_pager_layout_type, STORY_BODY);
				WebChromeClientImpl webChromeClient = new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar));

				setHeadline(pItem, view, hasHeadline, titleTextSize, blocksXml);
				setBody(pItem, view, webChromeClient, bodyClient, bodyTextSize, blocksXml);
			}
		}

		return view;
	}

	/**
	 * Loads the story body. Default settings are applied first, then block settings and clients,
	 * and the text size is set before loadUrl. The view is tagged so setTextSize can find it
	 * later.
	 */
	private static void setBody(StoryPagerItem   pItem,
            View	             layout, 
            WebChromeClient webChromeClient,
            WebViewClient	 webClient, 
            WebSettings.TextSize bodyTextSize,
            TBlocksXml       blocksXml) {

		WebView bodyWebView = (WebView) layout.findViewById(R.id.idWebBody);
		// The returned view is the one used from here on.
		bodyWebView = U.applyDefaultSettings(bodyWebView);

		// apply block settings
		blocksXml.apply(bodyWebView, TBlocksXml.BLOCK.BODY);

		bodyWebView.setWebChromeClient(webChromeClient);
		bodyWebView.setWebViewClient(webClient);

        logger.debug(bodyTextSize.toString());

		bodyWebView.getSettings().setTextSize(bodyTextSize);
		bodyWebView.loadUrl(pItem.bodyPath);

		layout.setTag(R.id.story_pager_body, bodyWebView);
	}

	private static void setGallery(final Context         context, 
								   final StoryPagerItem  pItem,
								   final TBlocksXml      blocksXml,
								   final int             textSize,
								   View layout, 
			                       final StoryPagerAdapterEvent event) {

		final ViewPager gallery = (ViewPager) layout.findViewById(R.id.id_gallery);

		// apply block settings
		blocksXml.apply(gallery, TBlocksXml.BLOCK.GALLERY);

		// The gallery adapter is given the story's default gallery plus the issue key and section
		// taken from the item.
		gallery.setAdapter(new StoryGalleryViewPagerAdapter(context, pItem.story.getDefaultGallery(), blocksXml, pItem.issueKey, pItem.sectionName, textSize));

		// A single tap that is confirmed, and so not part of a double tap, reports the gallery's
		// current index to the listener. When no listener is set, the tap is not consumed.
		final GestureDetector galleryGestureDetector = 
                    new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			
            @Override
			public boolean onSingleTapConfirmed (MotionEvent e) {

                boolean result = false;

                if (event != null) {

					event.onGallerySingleTap(pItem, gallery.getCurrentItem());
                    result = true;
				}

                return result;
			}
		});

		gallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The detector's result is returned, so touches it does not consume still reach
				// the pager's own swipe handling.
				return galleryGestureDetector.onTouchEvent(event);
			}
		});

		layout.setTag(R.id.story_pager_gallery, gallery);
	}

	private static void setBreakout(StoryPagerItem pItem,
			                        View   layout, 
			                        WebChromeClient webChromeClient, 
			                        WebSettings.TextSize fontSize,
			                        TBlocksXml      blocksXml) {

		// Only a chrome client is set on the breakout view. It shares the body's client, so its
		// progress counts toward the same progress bar.
		WebView viewBreakout = (WebView) layout.findViewById(R.id.galleryBreakout);
		viewBreakout = U.applyDefaultSettings(viewBreakout);

		// apply block settings
		blocksXml.apply(viewBreakout, TBlocksXml.BLOCK.BREAKOUT);

		// This is the same body text size, and setTextSize does not update it later.
		viewBreakout.getSettings().setTextSize(fontSize);
		viewBreakout.setWebChromeClient(webChromeClient);
		viewBreakout.loadUrl(pItem.breakoutPath);

		layout.setTag(R.id.story_pager_breakout, viewBreakout);
	}

	private static void setHeadline(StoryPagerItem pItem,
			                        View   layout, 
			                        boolean hasHeadline, 
			                        int titleTextSize, 
			                        TBlocksXml blocksXml) {

		// The headline view is tagged at the end whether it is shown or hidden, so setTextSize may
		// resize a hidden view.
		TextView header = (TextView) layout.findViewById(R.id.idTextHeadline);

		// apply block settings
		blocksXml.apply(header, TBlocksXml.BLOCK.HEADING);

		if(hasHeadline) {

			header.setVisibility(View.VISIBLE);
			header.setText(pItem.story.title);
			header.setTextSize(titleTextSize);

		} else {

			header.setVisibility(View.GONE);    		    	
		}

		layout.setTag(R.id.story_pager_headline, header);
	}

	/**
	 * Hides the progress bar once numberOfView web views have reported full progress.
	 */
	private static class WebChromeClientImpl extends WebChromeClient {

		private ProgressBar progressBar;
		private int numberOfView = 1;

		private WebChromeClientImpl(ProgressBar progressBar) {

			this.progressBar = progressBar;
		}

		private WebChromeClientImpl(ProgressBar progressBar, int numberOfView) {

			this.progressBar = progressBar;
			this.numberOfView = numberOfView;
		}

		@Override public void onProgressChanged(WebView view, int newProgress) {

			if (newProgress == 100) {

				// Each report of 100 lowers the count. With numberOfView 2, the first 100 leaves 1
				// and the second reaches 0 and hides the bar.
				if (--numberOfView == 0) {

					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}
}
