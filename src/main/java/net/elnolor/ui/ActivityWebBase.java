/*
 * Shows a local HTML file in a WebView and treats taps on SCHEME.ADRENALIN links as account calls
 * on RSSManager: a sign-out when the action query parameter is mppsignout, otherwise an email and
 * password sign-in. RSSManager reports back through the handler, and the message code decides
 * whether to reload the page, finish with RESULT_OK or show an error. The MPP_SIGN_IN preference
 * holds "0" or "1" and is appended to the file URL as hasMppAccount, so the page can show the
 * current state. SCHEME.LOCALYTICS links are forwarded to StatisticsService.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.SCHEME;
import net.elnolor.utils.U;

import org.slf4j.Logger;

public class ActivityWebBase extends Activity {

	protected WebView webView;

	/**
	 * Created while the activity is constructed, so the no-argument Handler binds to that thread's
	 * Looper and handleMessage runs on the UI thread, which the dialogs and finish() below need.
	 */
	private Handler handler = new HandlerImpl();

	private class HandlerImpl extends Handler {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the outcome, where 1 means success, and arg2 an error code; for message
			// 29, arg1 may also be 3, which is handled before the outcome is used.
			boolean successful = msg.arg1 == 1;
			int errCode = msg.arg2;

			switch (msg.what) {
			case 29:
				// arg1 == 3 only opens the modal, non-cancelable progress dialog and stops. A
				// later message 29 with another arg1 dismisses it, so the dialog field must
				// survive between the two messages.
				if (msg.arg1 == 3) {
					// show dialog 'sing out...' modal
					ActivityWebBase.this.singOutDialog = ProgressDialog.show(ActivityWebBase.this, "", "Sing out...", true, false);
					break;
				}
				if (ActivityWebBase.this.singOutDialog != null) {
					ActivityWebBase.this.singOutDialog.dismiss();
				}
				// On success the stored flag drops to "0" before loadFile(), so the reloaded page
				// receives hasMppAccount=0.
				if (successful) {
					ActivityWebBase.this.preferences.edit().putString("MPP_SIGN_IN", "0").commit();
					loadFile();
				} else {
					new AlertDialog.Builder(ActivityWebBase.this).setMessage("An error has occurred. Please try again later.").setCancelable(true)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
				break;

			case 7:
				logger.debug("userAuthenticateByEmail success={} code={} response={}", successful, errCode, msg.obj);
				// On success the flag is stored as "1" and the activity closes with RESULT_OK, so
				// the caller learns of the sign-in through onActivityResult.
				if (successful) {
					ActivityWebBase.this.preferences.edit().putString("MPP_SIGN_IN", "1").commit();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// Codes -6 and -7 get their own dialogs, and -7 offers to email the log with
					// the user id from RSSManager. Any other code shows the response object from
					// msg.obj.
					if (errCode == -6) {
						U.msgBox(ActivityWebBase.this, R.string.error, R.string.no_valid_subscription);
					} else if (errCode == -7) {
						// Show message dialog with suggestion to send log to
						// server
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWebBase.this);
						builder.setCancelable(true).setTitle(R.string.authentication_failed)
								.setView(U.createDialogTextView(ActivityWebBase.this, R.string.internal_server_error))
								.setPositiveButton(R.string.send_log, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										U.emailLog(ActivityWebBase.this, ActivityWebBase.this.rssManager.getUserId(), 0, 0);
									}
								})
								.setNegativeButton(R.string.close, null).create().show();
					} else {
						U.msgBox(ActivityWebBase.this, R.string.authentication_failed, R.string.empty_error, msg.obj);
					}
				}
				break;

			default:
				break;
			}

		}
	}

	protected String fileName;
	protected Logger logger;
	protected SharedPreferences preferences;

	private ProgressDialog singOutDialog;
	private RSSManager rssManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);
		getActionBar().hide();

		webView = (WebView) findViewById(R.id.web_view_body);
		U.applyDefaultSettings(webView);
		webView.setWebViewClient(new WebViewClientImpl());

		rssManager = RSSManager.getInstance(getApplicationContext());
		preferences = getSharedPreferences("iReplica_prefs", MODE_PRIVATE);
	}

	protected void loadFile() {

		if (FileHelpers.exists(fileName)) {
			webView.loadUrl("file:///" + fileName + "?hasMppAccount=" + preferences.getString("MPP_SIGN_IN", "0"));
		} else {
			findViewById(R.id.web_view_progress_bar).setVisibility(View.GONE);
			logger.error("File does not exist '" + fileName + "'.");
		}
	}

	private class WebViewClientImpl extends DefaultWebViewClient {

		WebViewClientImpl() {
			super(false, findViewById(R.id.web_view_progress_bar));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null URL returns false, leaving it to the WebView.
			boolean result = false;
			if (url != null) {
				// URLs containing "pass" are not logged, because the sign-in URL carries the
				// password as a query parameter.
				if (!url.contains("pass")) {
					logger.debug("shouldOverrideUrlLoading() " + url);
				}

				Uri uri = Uri.parse(url);
				// The sign-out test must come before the plain ADRENALIN test. Any other URL of
				// that scheme is treated as a sign-in, and email or pass is null when its
				// parameter is absent.
				if (SCHEME.ADRENALIN.theSame(uri) && "mppsignout".equalsIgnoreCase(uri.getQueryParameter("action"))) {
					rssManager.customerSignOut(handler);
					result = true;
				} else if (SCHEME.ADRENALIN.theSame(uri)) {
					String email = uri.getQueryParameter("email");
					String pass = uri.getQueryParameter("pass");
					rssManager.userAuthenticateByEmail(handler, email, pass);
					result = true;
				} else if (SCHEME.FILE.theSame(uri)) {
					// Returning false lets the WebView load local file URLs itself.
					result = false;
				} else if (StatisticsManager.isLocalyticsAvailable(getBaseContext()) && SCHEME.LOCALYTICS.theSame(uri)) {
					Intent logReportIntent = StatisticsService.sendToLocalytics(getBaseContext(), uri.getQueryParameter("event"),
							uri.getQueryParameter("attributes"));
					startService(logReportIntent);
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
			}

			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			logger.debug("onLoadResource() " + url);
		}
	}

}
