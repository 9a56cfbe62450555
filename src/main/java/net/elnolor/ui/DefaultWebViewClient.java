/*
 * Shows a progress view while a WebView page loads and routes tapped links by URL scheme. Web
 * links open in the app's own browser activity, optionally logging a statistics event first; mail
 * links open an email app, video links open the video activities, and store links go out as
 * ACTION_VIEW. Any other URL is handed to whatever app handles its MIME type, and only file URLs
 * are left for the WebView to load itself.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.S;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

public class DefaultWebViewClient extends WebViewClient {

    private final boolean activateUrl;
    private final View progressBar;

    public DefaultWebViewClient(boolean activateUrl, View progressBar) {
        this.activateUrl = activateUrl;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; only the FILE case sets
        // false.
        boolean handled = true;
        // The cast requires the WebView to have been created with an Activity as its context.
        Activity context = (Activity) view.getContext();

        switch (SCHEME.valueOfByUrl(url)) {
        case HTTP:
        case HTTPS:
            // The statistics event is sent only when activateUrl is set and the hosting activity
            // is an AbstractActivity.
            if (activateUrl && context instanceof AbstractActivity) {
                StatisticsManager.getInstance(context).activateUrlEvent(
                        ((AbstractActivity) context).getOpenedStatisticId(), url);
            }
            ActivityWebBrowser.start(context, url);
            break;

        case MAILTO:
            context.startActivity(U.newEmailIntent(MailTo.parse(url)));
            // After handing the address to the email app, the current page is reloaded.
            view.reload();
            break;

        case YOUTUBE:
            ActivityWebViewVideo.startYouTube(context, null, Uri.parse(url), null);
            break;

        case BRIGHTCOVE:
            ActivityBrightCoveVideo.start(context, null, Uri.parse(url), null);
            break;

        case FILE:
            handled = false;
            break;

        case AMAZON:
        case MARKET:
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
            break;

        default:
            String mimeType = null;
            try {

                // Query the file's extension
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                // With no extension in the URL the MIME type stays null, and the intent is sent
                // with only its data; if no app accepts it, the error is logged and true is still
                // returned, so the WebView does not load it either.
                MimeTypeMap mimeTypeMap;
                if (extension != null) {
                    mimeTypeMap = MimeTypeMap.getSingleton();

                    // Get the corresponding mime type for the extension
                    mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                }

                // Open the url in a matching app
                context.startActivity((new Intent(Intent.ACTION_VIEW)).setDataAndType(Uri.parse(url), mimeType));

            } catch (ActivityNotFoundException ex) {
                LoggerFactory.getLogger(S.log.utils).error("App has not been found, url={}", url);
            }
        }
        return handled;
    }
}
