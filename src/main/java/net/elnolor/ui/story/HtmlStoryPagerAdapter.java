/*
 * Supplies ViewPager pages from a StoryCursor, using each position's StoryCursorItem as the page
 * object, tied to its view through the item's path stored as the view's tag. A page becomes a
 * WebView loading the item's file when the item is an interstitial ad whose file exists, or a
 * story that already has a stylesheet path, and a not-ready layout otherwise. getItemPosition
 * answers POSITION_NONE for any object missing from itemPositions, so once notifyDataSetChanged
 * clears that map the pager makes all pages again. setPrimaryItem reports each change of the shown
 * position to the listener set by the activity.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.U;

class HtmlStoryPagerAdapter extends PagerAdapter {

    public interface HtmlStoryPagerAdapterEvent {
        void onChangePosition(int position);
    }
    private final StoryCursor storyCursor;

    private final LayoutInflater inflater;
    private final ActivityHtmlStory activityHtmlStory;

    /**
     * -1 until the first primary item, so the first call always fires the event; page scripts read
     * it through ScriptArg.getPosition.
     */
    private int currentPosition = -1;

    private Map<Object, Integer> itemPositions = new HashMap<Object, Integer>(4);

    private HtmlStoryPagerAdapterEvent event;

    public HtmlStoryPagerAdapter(ActivityHtmlStory activityHtmlStory, StoryCursor storyCursor) {
        this.activityHtmlStory = activityHtmlStory;
        this.storyCursor = storyCursor;
        inflater = (LayoutInflater) activityHtmlStory.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StoryCursorItem si = storyCursor.getEntity(position);
        View view = createView(si, position);
        container.addView(view);
        // The item, not the view, is the page object; isViewFromObject pairs them by path.
        return si;
    }

    private View createView(StoryCursorItem si, int position) {
        View view = null;

        // a story page is shown only once its stylesheet is available
        if("interstitialAds".equals(si.type)) {
            // An ad page is shown only if its file exists; otherwise the not-ready layout is used.
            if(FileHelpers.exists(si.path)) {
                view = createWebView(si.path, null, null);
            }
        } else if (si.xslRelativePath != null) {
            // Story pages get ScriptArg as the script object "ireader" and the cursor's anchor for
            // this position.
            view = createWebView(si.path, new ScriptArg(), storyCursor.getAnchor(position));
        }
        if (view == null) {
            view = inflater.inflate(R.layout.story_not_ready, null);
        }
        // The tag links the view to its item; two items with the same path would match each
        // other's views.
        view.setTag(si.path);
        return view;
    }

    private View createWebView(final String itemPath, Object jsInterface, final String anchor) {
        View view = inflater.inflate(R.layout.story_html, null);
        WebView wv = (WebView) view.findViewById(R.id.idWebBody);
        wv = U.applyDefaultSettings(wv);
        wv.setWebChromeClient(new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar)));
        // Each page gets its own client from the activity, holding that page's anchor.
        wv.setWebViewClient(activityHtmlStory.new WebViewClientImpl(anchor));
        if (jsInterface != null) {
            wv.addJavascriptInterface(jsInterface, "ireader");
        }
        wv.loadUrl("file://" + itemPath);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes each child whose tag equals the item's path.
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (isViewFromObject(view, object)) {
                container.removeView(view);
            }
        }
        itemPositions.remove(object);
    }

    @Override
    public int getItemPosition(Object object) {
        return !itemPositions.containsKey(object) ? POSITION_NONE : itemPositions.get(object);
    }

    @Override
    public int getCount() {
        return storyCursor.getNumberOfEntities();
    }

    @Override
    public void notifyDataSetChanged() {
        itemPositions.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // INVALID_POSITION and repeats of the current position fire nothing.
        if(position != currentPosition && position != AdapterView.INVALID_POSITION) {
            event.onChangePosition(position);
            currentPosition = position;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        StoryCursorItem si = (StoryCursorItem) object;
        return (view.getTag() != null && view.getTag().equals(si.path));
    }

    public void setEvent(HtmlStoryPagerAdapterEvent event) {
        this.event = event;
    }
    /**
     * Object given to story pages: getCount gives the cursor's total number of stories and
     * getPosition the current pager position.
     */
    private class ScriptArg {
        public ScriptArg() {
        }

        public int getCount() {
            return storyCursor.getTotalNumberOfStories();
        }

        public int getPosition() {
            return currentPosition;
        }
    }



    private static class WebChromeClientImpl extends WebChromeClient {
        private ProgressBar progressBar;
        /**
         * Starts at 1, so the bar is hidden on the first load that reaches 100; later loads take
         * the count below zero and leave it hidden.
         */
        private int numberOfView = 1;

        private WebChromeClientImpl(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if((newProgress == 100) && --numberOfView == 0)
                progressBar.setVisibility(View.GONE);
        }
    }

}
