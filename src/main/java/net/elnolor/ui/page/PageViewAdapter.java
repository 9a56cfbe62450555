/*
 * Builds the pages of a ViewPager from a ScreenModel. For each screen position it makes one of
 * three views: a PagesViewGroup holding one or two PageViews once the 800 previews exist, a
 * WebView for an HTML insert or interstitial ad once its file exists, or a progress layout while
 * files are missing. Each view is wrapped in a PageViewItem and kept in pageViewItems. The
 * download and preview callbacks find an item by matching a chunk path against its screen's left
 * or right path, then update its progress widgets. The reload methods mark items POSITION_NONE so
 * the pager rebuilds them. setModel must be called before the pager asks for items.
 */
package net.elnolor.ui.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.Screen;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageViewAdapter extends PagerAdapter {
	private Logger logger = LoggerFactory.getLogger("PageViewAdapter");

	public static boolean debug = false;

	/**
	 * Record the pager gets back for one instantiated screen; the same object is handed to
	 * destroyItem, isViewFromObject and getItemPosition.
	 */
	public static class PageViewItem {
		public Screen screen;
		public int position;
		public View view;
	}

    public interface Event {
        void onDownloadResuming(Screen screen);
    }

	private final ActivityMain context;

	// var: page ref
	private ArrayList<PageViewItem> pageViewItems;

	// layout var
	private final LayoutInflater inflater;

	// model
	private final FileStructure fileStructure;
	/**
	 * The issue whose chunk download percentages are looked up when progress views are filled in.
	 */
	private IssueKey issueKey;
	private ScreenModel model;
	private SharedPreferences preferences;

	/**
	 * Web client for HTML inserts that turns links in the SCHEME.ADRENALIN scheme into in-app page
	 * navigation.
	 */
	class HtmlInsertWebViewClient extends DefaultWebViewClient {

		HtmlInsertWebViewClient() {
			super(true, null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (SCHEME.ADRENALIN.theSame(uri)) {
				final String publication = uri.getQueryParameter("publication");
				final String date = uri.getQueryParameter("date");
				final String section = uri.getQueryParameter("section");
				final String page = uri.getQueryParameter("page");
				// A link without both a section and a page is still consumed, so it opens nothing
				// in the WebView and does not navigate.
				if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(page))
					context.goToPage(publication, date, section, page);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	/**
	 * Returns false for a null key, even while this adapter's own issueKey is null.
	 */
	public boolean containsIssue(final IssueKey issueKey) {
		return issueKey != null && issueKey.equals(this.issueKey);
	}

	private Handler handler;
	private Runnable runnable;

	public PageViewAdapter(final ActivityMain context, final IssueKey issueKey) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fileStructure = FileStructure.getInstance(context.getApplicationContext());
		this.pageViewItems = new ArrayList<PageViewItem>();
		this.issueKey = issueKey;
		preferences = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);

		// The handler and runnable hand ad reordering to the thread that built the adapter, once
		// per batch of pager updates.
		handler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {
				if (model != null) {
					// Entities are keyed by id, so if two live screens hold the same id, the
					// screen later in pageViewItems supplies the entity.
					Map<String, Entity> map = new HashMap<String, Entity>();
					for (PageViewAdapter.PageViewItem pageViewItem : pageViewItems) {
						Collection<Entity> entities = pageViewItem.screen.getAll();
						for (Entity entity : entities) {
							map.put(entity.id, entity);
						}
					}
					model.reorderAds(map);
				}
			}
		};
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (model != null && model.hasAds()) {
			// Removing before posting leaves at most one pending reorder, however many
			// finishUpdate calls arrive before it runs.
			handler.removeCallbacks(runnable);
			handler.post(runnable);
		}
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		PageViewItem pageViewItem;
		final Screen pair = model.getScreen(position);
		View view = null;

		// A screen with no left side gets no item; getItemPosition and destroyItem accept that
		// null.
		if (pair.isLeftAbsent()) {
			return null;
		} else if (pair.isLeftPage()) {
			// 1. PAGE
			if (PageViewAdapter.debug)
				logger.debug(pair.toString());
			// bothPreviewExist also stores each side's ready flag on the screen. Without previews,
			// the layout shows "Loading..." when the full page files are already on disk, and
			// download progress otherwise.
			if (!bothPreviewExist(pair)) {
				view = inflater.inflate(net.elnolor.ui.R.layout.progress_bar_download_chunk, null);
				if (bothPagesExist(pair)) {
					setPreviewProgress(view, pair);
				} else {
					setDownloadProgress(view, pair, issueKey, getText(pair));
				}
			} else {
				PagesViewGroup pagesViewGroup = new PagesViewGroup(context, position);
				List<SPage> pages = model.getPagesByScreenNumber(position);
				// The first page is SINGLE when the screen has no right side. The second page is
				// added only if the model returns more than one page for this screen.
				PageView firstPageView = new PageView(context, pagesViewGroup, pages.get(0),
						pair.isRightAbsent() ? PageView.TYPE.SINGLE : PageView.TYPE.LEFT);
				pagesViewGroup.addView(firstPageView);
				if (pages.size() > 1) {
					PageView secondPageView = new PageView(context, pagesViewGroup, pages.get(1), PageView.TYPE.RIGHT);
					pagesViewGroup.addView(secondPageView);
				}
				view = pagesViewGroup;
				if (position == context.getCurrentScreen())
					context.statisticScreen();
			}
		} else if (pair.isLeftHTMLInsert()) {
			// 2. HTML INSERT
			if (PageViewAdapter.debug)
				logger.debug(pair.toString());
			if (FileHelpers.exists(pair.getLeftPath())) {
				view = inflater.inflate(net.elnolor.ui.R.layout.page_interstitial, null);
				WebView webView = U.applyDefaultSettings((WebView) view.findViewById(net.elnolor.ui.R.id.webView));
				applyDefaultSettings(webView);
				// The page reads the stored MPP_SIGN_IN value, or "0" if unset, from the
				// hasMppAccount query parameter.
				webView.loadUrl("file:///" + pair.getLeftPath() + "?hasMppAccount="
						+ preferences.getString(S.pref.MPP_SIGN_IN, "0"));
				webView.setWebViewClient(new HtmlInsertWebViewClient());
				webView.setWebChromeClient(new WebChromeClient());
				// The ready flag records whether the real content was shown, so the reload methods
				// can tell which items still need rebuilding.
				pair.setLeftIsReady(true);
			} else {
				view = inflater.inflate(net.elnolor.ui.R.layout.progress_bar_download_chunk, null);
				setDownloadProgress(view, pair, issueKey, getText(pair));
				pair.setLeftIsReady(false);
			}
		} else if (pair.isLeftInterstitialAd()) {
			// 3. Interstitial AD
			if (PageViewAdapter.debug)
				logger.debug(pair.toString());
			if (FileHelpers.exists(pair.getLeftPath())) {
				view = inflater.inflate(net.elnolor.ui.R.layout.page_interstitial, null);
				WebView webView = U.applyDefaultSettings((WebView) view.findViewById(net.elnolor.ui.R.id.webView));
				applyDefaultSettings(webView);
				webView.loadUrl("file:///" + pair.getLeftPath() + "?hasMppAccount="
						+ preferences.getString(S.pref.MPP_SIGN_IN, "0"));
				webView.setWebViewClient(new DefaultWebViewClient(true, null));
				webView.setWebChromeClient(new WebChromeClient());
				pair.setLeftIsReady(true);
			} else {
				view = inflater.inflate(net.elnolor.ui.R.layout.progress_bar_download_chunk, null);
				setDownloadProgress(view, pair, issueKey, getText(pair));
				pair.setLeftIsReady(false);
			}
		}
		pageViewItem = new PageViewItem();
		pageViewItem.screen = pair;
		pageViewItem.position = position;
		pageViewItem.view = view;
		pageViewItems.add(pageViewItem);
		container.addView(view);
		return pageViewItem;
	}

	/**
	 * Makes the content fit the screen width, zoomed out. It turns off focus and scroll bars so
	 * the WebView does not take touch focus or show scroll chrome inside the pager.
	 */
	protected void applyDefaultSettings(final WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setNeedInitialFocus(false);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setUseWideViewPort(true);

		webView.setFocusable(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setFocusableInTouchMode(false);
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		PageViewItem pageViewItem = (PageViewItem) object;
		if (pageViewItem == null)
			return;
		final View view = pageViewItem.view;
		if (view instanceof PagesViewGroup)
			((PagesViewGroup) view).clearScaledBitmap();
		container.removeView(view);
		pageViewItems.remove(pageViewItem);
	}

	@Override
	public int getCount() {
		return model == null ? 0 : model.getScreenCount();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		PageViewItem pageViewItem = (PageViewItem) object;
		return pageViewItem != null && view.equals(pageViewItem.view);
	}

	@Override
	public int getItemPosition(final Object object) {
		// Returns the stored position. The reload methods set it to POSITION_NONE so the pager
		// destroys that item and builds it again. A screen with no left side has no item and stays.
		PageViewItem pageViewItem = (PageViewItem) object;
		return pageViewItem == null ? POSITION_UNCHANGED : pageViewItem.position;
	}

	/**
	 * Rebuilds only items that are not ready but whose previews now exist, so they can be replaced
	 * by real page views.
	 */
	public void reloadOnBuildPages() {
		for (PageViewItem pageViewItem : pageViewItems) {
			Screen pair = pageViewItem.screen;
			if (!pair.isReady() && bothPreviewExist(pair))
				pageViewItem.position = POSITION_NONE;
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds items that are not ready and still lack previews, so their progress views start
	 * again after a download is resumed.
	 */
	public void reloadOnLoadIssue() {
		for (PageViewItem pageViewItem : pageViewItems) {
			Screen pair = pageViewItem.screen;
			if (!pair.isReady() && !bothPreviewExist(pair))
				pageViewItem.position = POSITION_NONE;
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds only the first item whose left or right path equals the chunk.
	 */
	public void reloadOnDownloadAd(String chunk) {
		PageViewItem pageViewItem = find(pageViewItems, chunk);
		if (pageViewItem != null) {
			pageViewItem.position = POSITION_NONE;
			notifyDataSetChanged();
		}
	}

	/**
	 * Stops at the first matching item whose progress reads above zero. While the percent is zero
	 * it keeps checking later items with the same path.
	 */
	public void setDownloadProgress(final String chunk) {
		for (PageViewItem item : pageViewItems) {
			Screen pair = item.screen;
			if (pair == null)
				continue;
			if (chunk.equals(pair.getLeftPath()) || //
					chunk.equals(pair.getRightPath())) {
				boolean result = setDownloadProgress(item.view, pair, issueKey, getText(pair));
				if (result)
					break;
			}
		}
	}

	/**
	 * Only the first item matching the chunk is changed. Its progress bar is hidden and a button
	 * is shown in its place. Clicking the button hides it, hands the screen to the callback, then
	 * rebuilds not-ready items.
	 */
	public void setDownloadResuming(final String chunk, final Event onDownloadResuming) {
		for (final PageViewItem item : pageViewItems) {

			final Screen screen = item.screen;
			if (screen == null)
				continue;
			if (chunk.equals(screen.getLeftPath()) || //
					chunk.equals(screen.getRightPath())) {

				final ProgressBar progress = (ProgressBar) item.view.findViewById(R.id.progress);
				TextView textView1 = (TextView) item.view.findViewById(R.id.title);
				TextView textView2 = (TextView) item.view.findViewById(R.id.text2);
				final Button loadIssueOrResume = (Button) item.view.findViewById(R.id.loadIssueIntoService);
				if (progress != null) {
					progress.setVisibility(View.INVISIBLE);
					loadIssueOrResume.setText(getButtonText(screen));
					textView1.setText(getText(screen));
					textView2.setVisibility(View.GONE);
					loadIssueOrResume.setVisibility(View.VISIBLE);
					loadIssueOrResume.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							loadIssueOrResume.setVisibility(View.GONE);
							onDownloadResuming.onDownloadResuming(screen);
							reloadOnLoadIssue();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * With two sides, each side's percent is halved before summing. Example: left 60 and right 40
	 * give 30 + 20 = 50, while a single page at 60 gives 60. Integer division means left 1 and
	 * right 1 give 0, which shows "Waiting for download". Only the left branch finds the title, so
	 * nothing is updated when the left side is absent. Returns true only when a nonzero percent
	 * was shown.
	 */
	private boolean setDownloadProgress(View view, Screen pair, IssueKey issueKey, String text) {
		int percent = 0;

		ProgressBar progress = null;
		TextView title = null;
		if (!pair.isLeftAbsent()) {
			// LEFT
			progress = (ProgressBar) view.findViewById(R.id.progress);
			title = (TextView) view.findViewById(R.id.title);
			int p = IssueManagerService.getChunkPercent(context, issueKey, pair.getLeftChunk());
			if (pair.isRightAbsent())
				percent = p;
			else
				percent = p / 2;
		}
		if (!pair.isRightAbsent()) {
			// RIGHT
			progress = (ProgressBar) view.findViewById(R.id.progress);
			int p = IssueManagerService.getChunkPercent(context, issueKey, pair.getRightChunk());
			percent += p / 2;
		}
		if (progress != null && title != null) {
			if (percent != 0) {
				if (progress.isIndeterminate())
					progress.setIndeterminate(false);
				progress.setMax(100);
				progress.setProgress(percent);
				title.setText("Download");
				TextView textView2 = (TextView) view.findViewById(R.id.text2);
				textView2.setText(text);
				return true;
			} else {

				if (!progress.isIndeterminate())
					progress.setIndeterminate(true);
				title.setText("Waiting for download");
				TextView textView2 = (TextView) view.findViewById(R.id.text2);
				textView2.setText(text);
			}
		}
		return false;
	}

	public void setPreviewProgress(final String chunk) {
		final PageViewItem pageViewItem = find(pageViewItems, chunk);
		if (pageViewItem != null) {
			if (bothPagesExist(pageViewItem.screen)) {
				setPreviewProgress(pageViewItem.view, pageViewItem.screen);
			}
		}
	}

	/**
	 * Returns the first item whose screen's left or right path equals the chunk, or null if none
	 * does.
	 */
	private PageViewItem find(ArrayList<PageViewItem> pageViewItems, final String chunk) {
		PageViewItem pageViewItem = null;
		for (PageViewItem item : pageViewItems) {
			if (chunk.equals(item.screen.getLeftPath()) || //
					chunk.equals(item.screen.getRightPath())) {
				pageViewItem = item;
				break;
			}
		}
		return pageViewItem;
	}

	private void setPreviewProgress(View view, Screen pair) {
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		TextView title = (TextView) view.findViewById(R.id.title);
		if (progress != null && title != null) {
			if (!progress.isIndeterminate())
				progress.setIndeterminate(true);
			title.setText("Loading...");
			TextView textView2 = (TextView) view.findViewById(R.id.text2);
			textView2.setText(getText(pair));
		}
	}

	/**
	 * For a page, the button reads "Reload page(s)" when every page file exists and "Resume
	 * download" otherwise; any other screen type always gets "Resume download".
	 */
	private String getButtonText(final Screen pair) {
		String buttonText = "Load";
		if (pair.isLeftPage()) {
			if (pair.isRightAbsent()) {
				if (FileHelpers.exists(pair.getLeftPath())) {
					buttonText = "Reload page";
				} else {
					buttonText = "Resume download";
				}
			} else {
				if (FileHelpers.exists(pair.getLeftPath()) && //
						FileHelpers.exists(pair.getRightPath())) {
					buttonText = "Reload pages";
				} else {
					buttonText = "Resume download";
				}
			}
		} else {
			buttonText = "Resume download";
		}
		return buttonText;
	}

	/**
	 * Uses each side's sequential_number attribute. For example, a two-page screen numbered 3 and
	 * 4 reads "Pages 3&4". Anything that is not a page reads "Ad".
	 */
	private String getText(final Screen pair) {
		String text;
		if (pair.isLeftPage()) {
			if (pair.isRightAbsent()) {
				text = "Page " + pair.getLeftAttr("sequential_number");
			} else {
				text = "Pages " + pair.getLeftAttr("sequential_number") + "&" + pair.getRightAttr("sequential_number");
			}
		} else {
			text = "Ad";
		}
		return text;
	}

	/**
	 * The check sets each side's ready flag from whether its 800 preview file exists, then returns
	 * the screen's own isReady.
	 */
	private boolean bothPreviewExist(final Screen pair) {
		boolean both;
		if (pair.isRightAbsent()) {
			pair.setLeftIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(pair.getLeftPath())));
			both = pair.isReady();
		} else {
			pair.setLeftIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(pair.getLeftPath())));
			pair.setRightIsReady(FileHelpers.exists(fileStructure.getIssuePagePreviewPath800(pair.getRightPath())));
			both = pair.isReady();
		}
		return both;
	}

	/**
	 * Checks the full page files rather than the previews. A single page needs only its left file,
	 * and a two-page screen needs both.
	 */
	private boolean bothPagesExist(final Screen pair) {
		boolean exist;
		if (pair.isRightAbsent()) {
			exist = FileHelpers.exists(pair.getLeftPath());
		} else {
			if (FileHelpers.exists(pair.getLeftPath()) && FileHelpers.exists(pair.getRightPath())) {
				exist = true;
			} else {
				exist = false;
			}
		}
		return exist;
	}

	public void setModel(final ScreenModel model) {
		this.model = model;
	}

}
