/*
 * Displays a web page given by URL in a WebView, with menu items to go back, go forward, reload or
 * stop. When the user leaves with Back, the activity returns that URL to the caller. The URL
 * arrives under PARAM_URL in the intent extras, set by start or startForResult, and is written
 * again in onSaveInstanceState. A WebChromeClientHTML5VideoImpl handles full-screen video and
 * hides the action bar while it shows, and Back leaves full-screen video before closing. The
 * WebViewClient keeps the back and forward menu items in step with the WebView history on each
 * loaded resource.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to show HTML document
 * 
 */
public class ActivityWebBrowser extends AbstractActivity {
    /**
     * Extras key for the URL in the launch intent, the saved state and the result intent.
     */
    public static String PARAM_URL = "HTTP_LINK";
    
    private String sUrl = "";
    private WebView webView;
    private ViewGroup mWebViewContainer;
    private MenuItem goBack, goForward;
    private WebChromeClientHTML5Video chromeClientHTML5Video;

    /** Logger */
    private Logger logger = LoggerFactory.getLogger(S.log.activityWebBrowser);

    WebViewClient webClient = new WebViewClient() {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            // Only the activity's own WebView hides the progress bar, so the bar stays visible
            // until the first page finishes.
            if (webView == ActivityWebBrowser.this.webView) {
                findViewById(R.id.web_browser_progress_bar).setVisibility(View.GONE);
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            // Each resource load can change the history, so the enabled state of the menu items is
            // checked again here.
            changeMenuButtonsVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_web_comment);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mWebViewContainer = (ViewGroup) findViewById(R.id.webViewContainer);
        webView = U.applyDefaultSettings((WebView) findViewById(R.id.act_webview));
        webView.setWebChromeClient(chromeClientHTML5Video = new WebChromeClientHTML5VideoImpl(this, actionBar, webView, mWebViewContainer));
        Intent intent = getIntent();
        // Extras from the launching intent take priority; the saved state is read only when the
        // intent has no extras.
        Bundle bundle = (intent != null) ? intent.getExtras() : null;
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            sUrl = bundle.getString(PARAM_URL);
        }
        if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://") && !sUrl.startsWith("file://")) {
            sUrl = "http://" + sUrl;
        }
        logger.info("Load url " + sUrl);
        webView.loadUrl(sUrl);
        webView.setWebViewClient(webClient);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // sUrl is assigned only in onCreate, so the saved value is the URL first loaded, not the
        // page the user navigated to.
        outState.putString(PARAM_URL, sUrl);
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.elnolor.ui.AbstractActivity#onPause()
     */
    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
        // Lets the WebView pause its own processing while the activity is not in the foreground;
        // onResume undoes this.
        webView.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.elnolor.ui.AbstractActivity#onResume()
     */
    @Override
    protected void onResume() {
        logger.debug("onResume");
        super.onResume();
        webView.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.elnolor.ui.AbstractActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");

        // The WebView is detached from its container before destroy(), because it must be removed
        // from the view system before it is destroyed.
        mWebViewContainer.removeView(this.webView);
        this.webView.removeAllViews();
        this.webView.destroy();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // While full-screen video is showing, Back only leaves it. Otherwise the activity closes
        // with result code 102 and the start URL under PARAM_URL.
        if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
            chromeClientHTML5Video.onHideCustomView();
        } else {
            setResult(102, new Intent().putExtra(PARAM_URL, sUrl));
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.elnolor.ui.AbstractActivity#onCreateOptionsMenu(android.view
     * .Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.web_comment_link_menu, menu);

        // The items are kept for changeMenuButtonsVisibility; until the menu is created they are
        // null and that method skips them.
        goBack = menu.findItem(R.id.go_back);
        goForward = menu.findItem(R.id.go_forward);
        changeMenuButtonsVisibility();
        return true;
    }

    private void changeMenuButtonsVisibility() {
        if (goBack != null) {
            goBack.setEnabled(webView.canGoBack());
        }
        if (goBack != null) {
            goForward.setEnabled(webView.canGoForward());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.elnolor.ui.AbstractActivity#onOptionsItemSelected(android.
     * view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The close item only stops loading; it does not finish the activity.
        if (R.id.close == id) {
            webView.stopLoading();
        } else if (R.id.go_back == id) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (R.id.go_forward == id) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (R.id.reload_current_page == id) {
            webView.reload();
        }

        // Enabled states are refreshed after every action, because going back or forward changes
        // the history.
        changeMenuButtonsVisibility();

        return true;
    }

    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, ActivityWebBrowser.class);
        intent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_URL, url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Same launch as start, but the caller receives result code 102 with the URL in
     * onActivityResult under request code rc.
     */
    public static void startForResult(Activity activity, String url, int rc) {
        Intent intent = new Intent(activity, ActivityWebBrowser.class);
        intent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_URL, url);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, rc);
    }

    /**
     * Hides the action bar passed in from onCreate while a custom full-screen view is shown, and
     * shows it again when that view is hidden.
     */
    static class WebChromeClientHTML5VideoImpl extends WebChromeClientHTML5Video {
        ActionBar bar;

        WebChromeClientHTML5VideoImpl(Context context, ActionBar bar, WebView mWebView, ViewGroup mWebViewContainer) {
            super(context, mWebView, mWebViewContainer);
            this.bar = bar;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            bar.hide();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            bar.show();
        }
    }

}
