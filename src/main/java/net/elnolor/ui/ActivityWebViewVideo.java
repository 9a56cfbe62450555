/*
 * Plays a video in a WebView in one of three modes chosen by the PARAMETER_TYPE extra. The first
 * loads a plain HTTP page directly. The other two load a bundled raw HTML player that reads its
 * input from a ScriptArg object exposed to JavaScript as "args". The static start methods pack the
 * video Uri, PageKey, story id and type into the launch intent, while startHttp hands the Uri to
 * an external browser on KITKAT and earlier. Each onResume reports an opened video to
 * StatisticsManager, and WebChromeClientHTML5Video handles full-screen video, which onPause and
 * Back close first.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityWebViewVideo extends AbstractActivity {
    private static String PARAMETER_URI = "ActivityBrightCoveVideo.url";
    private static String PARAMETER_TYPE = "ActivityBrightCoveVideo.type";
    private static String PARAMETER_STORY_ID = "STORY_ID";
    private static final int TYPE_YOUTUBE = 0;
    private static final int TYPE_WIBBITZ = 1;
    private static final int TYPE_HTTP = 2;

    private WebChromeClientHTML5Video chromeClientHTML5Video;
    private ViewGroup mWebViewContainer;
    protected WebView mWebView;

    private Uri videoUri;
    private StatisticsManager statMng;
    
    private PageKey pageKey;
    private String storyId;

    /** Logger */
    private Logger logger = LoggerFactory.getLogger(S.log.activityYouTubeVideo);

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.info("onCreate");

        setContentView(R.layout.youtube_video);

        mWebViewContainer = (ViewGroup) findViewById(R.id.webViewContainer);
        mWebView = (WebView) findViewById(R.id.webView);

        // The Uri extra must be present, because each known type below and onResume dereference
        // videoUri.
        videoUri = (Uri) getIntent().getParcelableExtra(PARAMETER_URI);
        pageKey = (PageKey) getIntent().getParcelableExtra(S.bundle.PAGE_KEY);
        storyId = getIntent().getStringExtra(PARAMETER_STORY_ID);

        mWebView = U.applyDefaultSettings(mWebView);
        mWebView.setWebChromeClient(chromeClientHTML5Video = new WebChromeClientHTML5Video(this, mWebView, mWebViewContainer));

        // A missing type extra falls back to TYPE_YOUTUBE; an unknown value only logs a warning
        // and leaves the WebView empty.
        switch (getIntent().getIntExtra(PARAMETER_TYPE, TYPE_YOUTUBE)) {
        case TYPE_HTTP:
            // In HTTP mode the WebView fills its parent in both directions before the page loads.
            mWebView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.loadUrl(videoUri.toString());
            break;
        case TYPE_WIBBITZ:
            // Every query parameter of the Uri reaches the page as JSON through
            // args.getAttributes(). The player HTML is loaded with a fixed https base URL, so
            // relative references inside it resolve against that host.
            mWebView.addJavascriptInterface(new ScriptArg(getAttributesAsJson(videoUri)), "args");
            mWebView.loadDataWithBaseURL("https://cdn4.wibbitz.com", CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.wibbitzvideo)), "text/html", S.ENCODING_UTF8, null);
            break;
        case TYPE_YOUTUBE:
            // Only the id query parameter reaches the page, and autoplay is enabled only on
            // ICE_CREAM_SANDWICH_MR1 or earlier.
            String videoId = videoUri.getQueryParameter("id");
            mWebView.addJavascriptInterface(new ScriptArg(videoId, Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1), "args");
            mWebView.loadData(CommonUtils.convertStreamToStringAndClose(getResources().openRawResource(R.raw.youtubevideo)), "text/html", S.ENCODING_UTF8);
            break;
        default:
            logger.warn("The unknown video type");
            break;
        }

        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Check connection Internet
        if (!CommonUtils.isConnectedOrConnecting(this)) {
            // Show alert about missing of Internet connection
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Without a connection the page is still loaded, and pressing OK finishes the
            // activity. The alert is cancelable, so dismissing it any other way leaves the
            // activity open.
            builder.setMessage(getString(R.string.check_internet_connection)).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        }

        // onResume uses statMng and runs after onCreate, so assigning it last here is enough.
        statMng = StatisticsManager.getInstance(getApplicationContext());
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

        // A full-screen video still showing is closed before the WebView pauses, so it is not left
        // in full-screen while the activity is in the background.
        if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
            chromeClientHTML5Video.onHideCustomView();
        }
        mWebView.onPause();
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

        mWebView.onResume();

        // Runs on every resume, so returning to this screen records another open of the same video
        // with its page key and story id.
        addStatistic(statMng.openVideo(pageKey, videoUri.toString(), storyId));
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.elnolor.ui.AbstractActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");

        // The WebView is detached from its container before it is destroyed.
        mWebViewContainer.removeView(this.mWebView);
        this.mWebView.removeAllViews();
        this.mWebView.destroy();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then steps back through the WebView history, and
        // only then closes the activity.
        if (!chromeClientHTML5Video.hideCustomViewHasBeenCalled()) {
            chromeClientHTML5Video.onHideCustomView();
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps each query parameter name to its first value; a Uri with no query gives "{}". Example:
     * query a=1&b=2&a=3 gives {"a":"1","b":"2"}, with no fixed key order because of the HashMap.
     */
    static private String getAttributesAsJson(Uri videoUri) {
        Set<String> params = videoUri.getQueryParameterNames();
        if (params.size() == 0) {
            return "{}";
        } else {
            Map<String, String> map = new HashMap<String, String>(params.size());
            for (String p : params) {
                map.put(p, videoUri.getQueryParameter(p));
            }
            return new JSONObject(map).toString();
        }
    }

    /**
     * Holds the values a bundled player page reads through the args interface. Each constructor
     * fills only the fields for one mode, so the rest stay null or false.
     */
    private class ScriptArg {
        private String youtubeVideoId;
        private boolean enableAutoPlay = false;
        private String attributes;

        private ScriptArg() {
        }

        private ScriptArg(String attr) {
            attributes = attr;
        }

        private ScriptArg(String youtubeVideoId, boolean enableAutoPlay) {
            this.youtubeVideoId = youtubeVideoId;
            this.enableAutoPlay = enableAutoPlay;
        }

        public String getYoutubeVideoId() {
            return youtubeVideoId;
        }

        public boolean isEnableAutoPlay() {
            return enableAutoPlay;
        }

        public String getAttributes() {
            return attributes;
        }
    }

    public static void startYouTube(Activity activity, PageKey pageKey, Uri uri, String storyId) {
        start(activity, pageKey, uri, storyId, TYPE_YOUTUBE);
    }

    public static void startWibbitz(Activity activity, PageKey pageKey, Uri uri, String storyId) {
        start(activity, pageKey, uri, storyId, TYPE_WIBBITZ);
    }

    /**
     * startYouTube and startWibbitz both go through here and differ only in the type extra.
     */
    private static void start(Activity activity, PageKey pageKey, Uri uri, String storyId, int type) {
        Intent intent = new Intent(activity, ActivityWebViewVideo.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(PARAMETER_URI, uri);
        intent.putExtra(S.bundle.PAGE_KEY, pageKey);
        intent.putExtra(PARAMETER_STORY_ID, storyId);
        intent.putExtra(PARAMETER_TYPE, type);
        activity.startActivity(intent);
    }

    public static void startHttp(Activity activity, PageKey pageKey, Uri uri, String storyId) {
        // On KITKAT and earlier the Uri opens outside the app: first in one named browser package,
        // then in a second, then with no package so any app handling ACTION_VIEW may take it. If
        // none exists, the last ActivityNotFoundException reaches the caller. Later versions use
        // this activity in TYPE_HTTP mode.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.chrome");
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setPackage("com.amazon.cloud9");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent.setPackage(null);
                    activity.startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(activity, ActivityWebViewVideo.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(PARAMETER_URI, uri);
            intent.putExtra(S.bundle.PAGE_KEY, pageKey);
            intent.putExtra(PARAMETER_TYPE, TYPE_HTTP);
            intent.putExtra(PARAMETER_STORY_ID, storyId);
            activity.startActivity(intent);
        }
    }

}
