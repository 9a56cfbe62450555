package net.elnolor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

 class WebChromeClientHTML5Video extends WebChromeClient
{
    CustomViewCallback callback;

    /** Custom view shown while video plays in full-screen. */
    FrameLayout mCustomViewContainer;

    /** Layout that receives the custom view. */
    ViewGroup mWebViewContainer;

    /** Occupy the entire screen of a display */
    FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
        new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
            Gravity.CENTER);

    WebView             mWebView;
    Context             context;

    WebChromeClientHTML5Video(Context context, WebView webView, ViewGroup mWebViewContainer)
    {
        mWebView = webView;
        this.mWebViewContainer = mWebViewContainer;
        this.context    = context;
    }

    /** Called when video starts playing in full-screen.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        this.callback = callback;

        // The cast assumes the full-screen view is a FrameLayout; any other view type throws
        // ClassCastException.
        mCustomViewContainer = (FrameLayout) view;
        // The WebView is hidden while the full-screen view covers its container, and shown again
        // on hide.
        mWebView             .setVisibility(View.GONE);
        mWebViewContainer    .addView(mCustomViewContainer, COVER_SCREEN_GRAVITY_CENTER);
    }

    /** Called when video exits full-screen.
    */
    @Override
    public void onHideCustomView()
    {
        // The callback is told only once; clearing it marks that no custom view is shown.
        if (callback != null)
        {
            callback.onCustomViewHidden();
            callback = null;
        }

        mWebViewContainer.removeView(mCustomViewContainer);
        mWebView         .setVisibility(View.VISIBLE);
    }

    /**
    * @return true if no custom view is currently shown
    * @see ActivityWebViewVideo
    */
    public boolean hideCustomViewHasBeenCalled()
    {
        return callback == null;
    }

    public View getVideoLoadingProgressView()
    {
        // A fresh spinner is created each time the WebView asks for one.
        return new ProgressBar( context );
    }
}
