/*
 * Pages through a list of breaking news, each shown as a title above a WebView. instantiateItem
 * inflates a page, adds it to items and starts ApplyStyleShitToBreakingNews on the news HTML,
 * using a stylesheet chosen by screen orientation. When the task ends, its result is loaded only
 * if the page is still in items, so pages destroyed in the meantime are skipped. setFontSize
 * restyles the live pages and sets the sizes used for new ones.
 */
package net.elnolor.ui.news;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.ui.story.StoryPagerItem;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreakingNewsPagerAdapter extends PagerAdapter {

    Context context;
    ArrayList<SBreakingNews> news;
    /**
     * Pages that have been created and not yet destroyed. setFontSize uses this list to find live
     * views, and task results use it to find their page.
     */
    ArrayList<NewsPagerItem> items = new ArrayList<>();
    LayoutInflater inflater;
    FileStructure fileStructure;

    /**
     * Applied to each new page; both keep Java default values until setFontSize is first called.
     */
    private WebSettings.TextSize bodyTextSize;
    private float captionTextSize;

    private static final String mimeType = "text/html";
    private Logger logger = LoggerFactory.getLogger(S.log.breakingNews);

    public BreakingNewsPagerAdapter(Context context, ArrayList<SBreakingNews> news) {
        this.news = news;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fileStructure = FileStructure.getInstance(context);
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the view is added to container at the end of this method.
        View item = inflater.inflate(R.layout.breaking_news_page, null);
        final View view = item;
        final TextView titleView = (TextView) item.findViewById(R.id.textTitle);
        titleView.setTextSize(captionTextSize);

        final WebView webView = U.applyDefaultSettings((WebView) item.findViewById(R.id.act_webview));
        webView.getSettings().setTextSize(bodyTextSize);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebChromeClient(new WebChromeClientImpl((ProgressBar) item.findViewById(R.id.progressBar)));
        webView.setWebViewClient(new DefaultWebViewClient(false, null));

        // The NewsPagerItem, not the view, is the page key handed to the ViewPager;
        // isViewFromObject and destroyItem map it back through its view.
        NewsPagerItem p = new NewsPagerItem();
        p.view = item;
        p.position = position;
        this.items.add(p);

        SBreakingNews news = this.news.get(position);
        final SBreakingNews pieceOfNews = news;
        File file = new File(news.html);
        final File f = file;
        File stylesheetFolder = new File(fileStructure.getStylesheetFolder(StyleSheetKey.createGlobalStyleSheetKey()));
        // Landscape uses XLS_TO_BODY and any other orientation uses XLS_TO_PORTRAIT, both from the
        // global stylesheet folder. The choice is fixed when the page is created.
        File template = new File(stylesheetFolder,
            this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                StoryPagerItem.XLS_TO_BODY : StoryPagerItem.XLS_TO_PORTRAIT);
        new ApplyStyleShitToBreakingNews(){

            @Override
            protected void onPostExecute(String transformedNews) {
                // The page may be destroyed before the task finishes; matching the view against
                // items drops results for pages that are gone.
                for (NewsPagerItem p : items) {
                    if (p.view == view) {
                        if (transformedNews != null) {
                            titleView.setText(pieceOfNews.title);
                            // The base URL is the news file's own location, so relative links and
                            // images in the HTML resolve against its folder.
                            webView.loadDataWithBaseURL(Uri.fromFile(f).toString(), transformedNews, mimeType, S.ENCODING_UTF8, null);
                        } else {
                            // A null result means reading or styling failed; the title is still
                            // shown, and the bundled error page loads with no base URL.
                            titleView.setText(pieceOfNews.title);
                            String data = CommonUtils.convertStreamToStringAndClose(context.getResources().openRawResource(R.raw.error));
                            webView.loadDataWithBaseURL(null, data, mimeType, S.ENCODING_UTF8, null);
                        }
                        break;
                    }
                }
            }
        }.execute(new ApplyStyleShitToBreakingNews.In(template, file));

        logger.debug("file {}", file);
        container.addView(item);
        return p;
    }

    /**
     * New sizes apply at once to live pages and, through the fields, to pages created later.
     */
    public void setFontSize(float captionTextSize, WebSettings.TextSize bodyTextSize) {
        this.captionTextSize = captionTextSize;
        this.bodyTextSize = bodyTextSize;
        for (NewsPagerItem item : this.items){
            WebView wv = (WebView)item.view.findViewById(R.id.act_webview);
            TextView tv = (TextView)item.view.findViewById(R.id.textTitle);
            wv.getSettings().setTextSize(bodyTextSize);
            tv.setTextSize(captionTextSize);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        NewsPagerItem item = (NewsPagerItem) object;
        container.removeView(item.view);
        // Removing the item here also makes a pending task result for this page be ignored.
        this.items.remove(item);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        NewsPagerItem item = (NewsPagerItem) object;
        // Identity comparison: each page object owns the one view inflated for it.
        return item.view == view;
    }

    public static class NewsPagerItem {
        public int position;
        public View view;
    }

    private static class WebChromeClientImpl extends WebChromeClient {

        private ProgressBar progressBar;

        private WebChromeClientImpl(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden once loading reaches 100; lower values leave it as inflated.
            if (newProgress == 100) {
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

}
