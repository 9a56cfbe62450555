/*
 * Maps a content type to a local HTML file and shows it in the web view of ActivityWebBase. For
 * help, story-about and welcome pages it first asks RSSManager to download fresh content and loads
 * the file when HandlerImpl receives the reply. Can-run pages and any other type, which is taken
 * as a file path and shown full screen, load at once. Welcome, can-run and other pages get a
 * script object named "ireader" that lets the page store a preference, uninstall a package, read
 * the version or market name, or close the activity. Only the content type is saved, and init
 * derives the file name from it again.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.io.File;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

/**
 * Activity showing web content: "welcome", "help", story "about", "can run" screen or a given file.
 */
public class ActivityWebAbout extends ActivityWebBase
{

	/**
	 * Any string other than these four is treated by init as a file path.
	 */
	public static final String CONTENT_TYPE_WELCOME = "welcome";
	public static final String CONTENT_TYPE_HELP = "help";
	public static final String CONTENT_TYPE_STORY_ABOUT = "story";
	public static final String CONTENT_TYPE_CAN_RUN = "canRun";
	
	/**
	 * Serves as the key of both the launch extra and the saved-state entry.
	 */
	private static final String CONTENT_TYPE_PARAM = "CONTENT_TYPE_PARAM";

	private String contentType;
	
	private Handler handler = new HandlerImpl();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger = LoggerFactory.getLogger(S.log.webAbout);
		
		// Saved state is read first here, and the launch extras are read only on a fresh start.
		init(savedInstanceState!=null ? savedInstanceState : getIntent().getExtras());
		logger.info("creating web about, contentType=" + contentType);
		
		// A recreated help, story or welcome page shows the file it downloaded before; can-run and
		// puzzle pages set up their script calls and load their file below, as at their start.
		if (savedInstanceState!=null && (CONTENT_TYPE_HELP.equals(contentType)
				|| CONTENT_TYPE_STORY_ABOUT.equals(contentType) || CONTENT_TYPE_WELCOME.equals(contentType)))
		{
			if (CONTENT_TYPE_WELCOME.equals(contentType))
				webView.addJavascriptInterface(new ScriptArg(), "ireader");
			loadFile();
			return;
		}
		
		// Showing a welcome or can-run page clears RUN_WELCOME_OR_CAN_RUN_SCREEN. A recreated
		// welcome page returns above and does not write it again.
		if (CONTENT_TYPE_WELCOME.equals(contentType) || CONTENT_TYPE_CAN_RUN.equals(contentType))
			preferences.edit().putBoolean(S.pref.RUN_WELCOME_OR_CAN_RUN_SCREEN, false).commit();
		
		RSSManager rssMgr = RSSManager.getInstance(getApplicationContext());
		if (CONTENT_TYPE_HELP.equals(contentType))
		{
			setTitle(getString(R.string.about));
			// The file is shown once HandlerImpl receives the DOWNLOAD_APP_ABOUT reply.
			rssMgr.downloadAppAbout(handler);
		}
		else if (CONTENT_TYPE_STORY_ABOUT.equals(contentType))
		{
			setTitle(getString(R.string.about));
			rssMgr.downloadStoryAbout(handler);
		}
		else if (CONTENT_TYPE_WELCOME.equals(contentType))
		{
			webView.addJavascriptInterface(new ScriptArg(), "ireader");
			setTitle("Wellcome !");
			// The welcome page waits for the notification image download; a failed download closes
			// the activity in HandlerImpl.
			rssMgr.downloadNotificationImage(handler);
		}
		else if (CONTENT_TYPE_CAN_RUN.equals(contentType))
		{
			webView.addJavascriptInterface(new CanRunArg(), "ireader");
			loadFile();
		}
		else
		{
			// Reached for any type that is not one of the four constants, which shows the given
			// file full screen.
			getWindow().setFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );
			webView.addJavascriptInterface(new PuzzleScriptArg(), "ireader");
			loadFile();
		}
	}

	private void init(Bundle params)
	{
		// Can-run, for example, gives the can-run folder plus "index.html", while an unrecognised
		// type such as a path is used unchanged as the file name.
		contentType = params.getString(CONTENT_TYPE_PARAM);

		FileStructure fileStructure = FileStructure.getInstance(getApplicationContext());
		if (CONTENT_TYPE_HELP.equals(contentType))
			fileName = fileStructure.getAppAboutPath();
		else if (CONTENT_TYPE_STORY_ABOUT.equals(contentType))
			fileName = fileStructure.getStoryAboutPath();
		else if (CONTENT_TYPE_WELCOME.equals(contentType))
			fileName = fileStructure.fileWelcomeScreen();
		else if (CONTENT_TYPE_CAN_RUN.equals(contentType))
			fileName = fileStructure.folderCanRunScreen() + File.separator + "index.html";
		else
			fileName = contentType;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putString(CONTENT_TYPE_PARAM, contentType);
	}

	private class HandlerImpl extends Handler {
		@Override
		public void handleMessage(Message aMessage)
		{
			// arg1 signals success, and the status code in arg2 is only written to the trace log.
			boolean bSuccess = aMessage.arg1 == DownloaderMessage.SUCCESS;
			int statusCode = aMessage.arg2;
			
			switch (aMessage.what)
			{
			case DownloaderMessage.DOWNLOAD_APP_ABOUT:
			case DownloaderMessage.DOWNLOAD_STORY_ABOUT:
			case DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE:
				if (bSuccess)
				{
					loadFile();
				}
				else
				{
					/*
					 * display previously downloaded content, if any
					 */
					logger.trace("handleMessage() not success, message = " + aMessage.what + ", code = " + statusCode);
					// On failure the previously stored file is still loaded. A failed welcome
					// image then closes the activity, and any other failure shows a message asking
					// the user to check the connection.
					loadFile();
					if (aMessage.what == DownloaderMessage.DOWNLOAD_NOTIFICATION_IMAGE)
						finish();
					else
						U.msgBox(ActivityWebAbout.this, R.string.error, R.string.check_internet_connection);
				}

				break;

			default:
				break;
			}
		}
	}
	
	
	// ///////////////////////////////////////////////////////////////////
	//
	// Java script calls
	//
	// //////////////////////////////////////////////////////////////////

	/**
	 * call only from welcome screen .. {@link ActivityWebAbout#CONTENT_TYPE_WELCOME}
	 * finish this activity
	 */
	private class ScriptArg {

		public ScriptArg() {}

		/**
		 * Stores the page's do-not-show-again choice, then returns RESULT_OK and finishes.
		 */
		public void onContinue(boolean doNotShowAgain)
		{
			logger.debug("onContinue " + doNotShowAgain);
			
			preferences.edit().putBoolean(S.pref.WEB_ABOUT_DO_NOT_SHOW_AGAIN,doNotShowAgain).commit();
			setResult(RESULT_OK);
			finish();
		}

		public boolean getDoNotShowAgain(boolean defaultValueIfMissing)
		{
			// Returns the page's default when the flag has never been stored.
			boolean b = preferences.getBoolean(S.pref.WEB_ABOUT_DO_NOT_SHOW_AGAIN,defaultValueIfMissing);
			logger.debug("getDoNotShowAgain arg " + defaultValueIfMissing + " return " + b);
			return b;
		}
		
		public void uninstall(String packageName){
			logger.info("uninstall() " + packageName);
			U.uninstall(ActivityWebAbout.this, packageName);
		}
	}
	
	private class PuzzleScriptArg {

		public PuzzleScriptArg() {}

		public String getVersionName(){
			// Stays an empty string when the package info or its version name cannot be read.
			String result = "";
			try { 
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (packageInfo!=null && packageInfo.versionName!=null)
					result = packageInfo.versionName;
			}catch (PackageManager.NameNotFoundException e){
				logger.warn("Can't get version name", e);
			}
			return result;
		}
	}


	/**
	 * call only from canRun screen
	 */
	private class CanRunArg {

		public CanRunArg() {}
		
		public String getMarket(){
			return U.getMarket(ActivityWebAbout.this).getName();
		}
		
		public void uninstall(String packageName){
			logger.info("uninstall() " + packageName);
			U.uninstall(ActivityWebAbout.this, packageName);
		}

		public void onContinue()
		{
			// Finishes without setting a result.
			finish();
		}

	}
	

	// ///////////////////////////////////////////////////////////////////
	//
	// Static calls to start this activity
	//
	// //////////////////////////////////////////////////////////////////
	
	public static void start(Activity activity, String fileType)
	{
		// Starts for a result under RequestReturnCode.ABOUT; fileType is one of the content types
		// or a file path.
		Intent intent = new Intent(activity, ActivityWebAbout.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(CONTENT_TYPE_PARAM, fileType);
		activity.startActivityForResult(intent, RequestReturnCode.ABOUT);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back on the welcome page first opens the home screen in a new task, then finishes
		// through super.
		if (CONTENT_TYPE_WELCOME.equals(contentType))
		{
			// back from welcome screen is home
			Intent newItent = new Intent(Intent.ACTION_MAIN);
			newItent.addCategory(Intent.CATEGORY_HOME);
			newItent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newItent);
		}

		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyIdx, KeyEvent keyEvent)
	{
		// Back released on the can-run page moves the whole task to the background and skips
		// super.onKeyUp, so onBackPressed does not run for that key.
		if (keyIdx==KeyEvent.KEYCODE_BACK && CONTENT_TYPE_CAN_RUN.equals(contentType))
		{
			return moveTaskToBack(true);
		}
			
		return super.onKeyUp(keyIdx, keyEvent);
	}

}
