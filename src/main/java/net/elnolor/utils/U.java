/*
 * Static helpers for an Android reader app: logback setup with pruning of old log files, string
 * and number parsing, WebView defaults, share and email intents, message dialogs, store detection,
 * and building a zipped diagnostic archive. emailLog builds a device report with getDeviceInfo,
 * has writeLogArchive fill a zip (logcat dump, preferences, ANR traces, then log files added
 * through addFile until logSize passes a cap) and sends it with an ACTION_SEND intent.
 * writeLogArchive finds the log folder through the logback property DATA_DIR, which initLogs sets,
 * so initLogs has to run first. getDeviceInfo also compares a resource string with the key that
 * getCompoundGK assembles.
 */
package net.elnolor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.ui.ApplicationReplica;
import net.elnolor.ui.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class U {
	private static Logger logger = LoggerFactory.getLogger(S.log.utils);

	/**
	 * Used as the line break in device reports, logcat lines and preference lines inside the
	 * archive.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Build values are fixed for the process, so both strings are computed once when the class
	 * loads.
	 */
	private static final String DEVICE_MODEL = Build.MANUFACTURER + "/" + Build.MODEL;
	private static final String DEVICE_BRAND= Build.BRAND + "/" + Build.PRODUCT +"/" + Build.DEVICE +"/" + Build.ID;

	/**
	 * Must run before anything reads the DATA_DIR property, writeLogArchive in particular.
	 */
	public static void initLogs(Context context) {
		final FileStructure fileStructure = FileStructure.getInstance(context);
		// Creates the folders before configuration so the folder passed as DATA_DIR already exists
		// when appenders open their files.
		fileStructure.createDirectories();
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc = new JoranConfigurator();
		jc.setContext(loggerContext);
		
		// Reset drops any earlier configuration; the property has to be set after the reset and
		// before doConfigure so that logback.xml can resolve DATA_DIR.
		loggerContext.reset();
		loggerContext.putProperty("DATA_DIR", fileStructure.folderLogs());
		
		// A failed configuration is only printed, and logging then stays unconfigured instead of
		// stopping the app.
		try {
			jc.doConfigure(context.getAssets().open("logback.xml"));
		} catch (JoranException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		StatusPrinter.print(loggerContext);
		
		// asynchronously delete old logs
		(new Thread() {
			@Override
			public void run() {
                // Matches names like debug.<date>.txt or info.<date>.txt, where group 4 captures
                // the dash-separated date part passed to DateHelpers.dateFromString.
                final Pattern pattern = Pattern.compile("((debug)|(info))\\.(\\d*-\\d*-\\d*)\\.txt");
				final Calendar threshold = GregorianCalendar.getInstance();
				// The threshold is five days before now; a log is removed only when its parsed
				// date comes before it.
				threshold.add(Calendar.DATE, -5);
				FilenameFilter filter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						Matcher m = pattern.matcher(filename);
						return m.matches() &&
								threshold.getTime().after(
										DateHelpers.dateFromString(m.group(4)));
					}
				};
				File[] toRemove = (new File(fileStructure.folderLogs())).listFiles(filter);
				// listFiles returns null when the folder is missing or cannot be read, so the loop
				// is guarded.
				if (toRemove != null) {
					for(File file : toRemove) {
						logger.info("Removing log " + file);
						FileHelpers.deleteFile(file);
					}
				}
			}
		}).start();
	}

	/**
	 * URLEncoder writes a space as "+", which is replaced so "a b" becomes "a%20b"; if encoding
	 * throws, the input comes back unchanged.
	 */
	public static String encode(String s) {
		try {
            s = URLEncoder.encode(s, S.ENCODING_UTF8).replace("+", "%20");
		} catch (Exception e){
		}
		return s;
	}

	/**
	 * Copies recipient, body, subject and CC from the parsed mailto link; the message/rfc822 type
	 * narrows the chooser to email-capable apps.
	 */
	public static Intent newEmailIntent(MailTo mt) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
		intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
		intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		intent.putExtra(Intent.EXTRA_CC, mt.getCc());
		intent.setType("message/rfc822");
		return intent;
	}

	/**
	 * Writes an xml-stylesheet instruction pointing at sXsl, then the whole contents of flnme, to
	 * sTargetPath, overwriting any existing file; failures are only logged.
	 */
	public static void MakeXHtml(String flnme, String sTargetPath, String sXsl) {
		logger.debug("Make XHtml from " + flnme + " to " + sTargetPath + " href=" + sXsl);
		File targetFile = new File(sTargetPath);

		try {
			String contentHtml = readFileToString(flnme);
			@SuppressWarnings("resource")
			FileOutputStream outputStream = new FileOutputStream(targetFile);
			PrintWriter pw = new PrintWriter(outputStream);
			pw.write("<?xml-stylesheet type=\"text/xsl\" href=\"");
			pw.write(sXsl);
			pw.write("\"?>\r\n");

			pw.write(contentHtml);
			pw.close();
		} catch (Exception e) {
			logger.error("MakeXHtml error", e);
		}
	}

	/**
	 * A null, empty or unparsable value yields defaultValue; "42" gives 42, while "4.2" logs a
	 * warning and returns the default.
	 */
	public static int convertToInt(String value, int defaultValue) {
		if (!TextUtils.isEmpty(value)) {
			try {
				defaultValue = Integer.parseInt(value, 10);
			} catch (NumberFormatException e) {
				logger.warn("parsing string error, value=<{}>", value);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Same contract as convertToInt: "1.5" gives 1.5f, and a null, empty or bad value returns the
	 * default.
	 */
	public static float convertToFloat(String value, float defaultValue) {
		if (!TextUtils.isEmpty(value)) {
			try {
				defaultValue = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				logger.warn("parsing string error, value=<{}>", value);
			}
		}
		
		return defaultValue;
	}

	private static byte[] readBytesFully(InputStream in) throws IOException {
		return readBytesFully(in, 0, null);
	}

	/**
	 * Reads until end of stream into a buffer that starts at 4096 bytes and doubles each time it
	 * fills, then returns a copy trimmed to the exact byte count; max above zero caps the size,
	 * and progressBar receives the running total.
	 */
	private static byte[] readBytesFully(InputStream in, int max, ProgressBar progressBar) throws IOException {
		byte buf[] = new byte[4096];
		int totalReadBytes = 0;

		while (true) {
			// Reads only into the free tail of the buffer; because the buffer grows as soon as it
			// is full, the free space is never zero here.
			int readBytes = in.read(buf, totalReadBytes, buf.length - totalReadBytes);
			if (readBytes < 0) {
				break;
			}
			totalReadBytes += readBytes;

			if (progressBar != null) {
				progressBar.setProgress(totalReadBytes);
			}
			// The check comes after the bytes are counted, so with max 1000 the call fails once
			// the total reaches 1001, not before the read.
			if (max > 0 && totalReadBytes > max) {
				throw new IOException("Remote file is too big");
			}

			// Example: after 4096 bytes the buffer becomes 8192 with the data copied over, and
			// reading continues at offset 4096.
			if (totalReadBytes == buf.length) {
				logger.debug("readBytesFully: growing buffer from " + buf.length + " to " + buf.length * 2);
				byte newbuf[] = new byte[buf.length * 2];
				System.arraycopy(buf, 0, newbuf, 0, totalReadBytes);
				buf = newbuf;
			}
		}

		byte result[] = new byte[totalReadBytes];
		System.arraycopy(buf, 0, result, 0, totalReadBytes);

		return result;
	}

	/**
	 * Reads the whole stream, then decodes it with S.ENCODING_UTF8 in one step, so multi-byte
	 * characters are never split across reads.
	 */
	static String readStringFully(InputStream in) throws IOException {
		byte[] bytes = readBytesFully(in);
		return new String(bytes, S.ENCODING_UTF8);
	}

	private static String readFileToString(String flnme) throws Exception {
        FileInputStream fis = new FileInputStream(flnme);
        BufferedInputStream is = new BufferedInputStream(fis);
        // Closing the buffered wrapper in finally also closes the underlying FileInputStream, even
        // when reading throws.
        try {
                return readStringFully(is);
        } finally {
                is.close();
        }
	}

	public static String getFacebookUrl(String url) {
        // Only spaces are escaped; the caller must encode any other reserved characters in url.
        return "http://m.facebook.com/sharer.php?u=" + url.replace(" ", "%20");
	}

	public static String getTwitterUrl(String sTitl, String sUrlF) {
		// The fixed part is the percent-encoded redirect "/home?status="; title and URL are
		// appended as given, joined by an encoded " - ", so callers must pass them already
		// encoded.
		return "http://twitter.com/login?redirect_after_login=%2Fhome%3Fstatus%3D"
				+ sTitl
				+ "%20-%20" + sUrlF;
	}

	/**
	 * A null view is ignored; the database path comes from FileStructure for the view's own
	 * context.
	 */
	public static void initWebView(WebView view) {
		if (view != null) {
			WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
			settings.setAllowContentAccess(true);
			settings.setEnableSmoothTransition(true);
            settings.setLoadsImagesAutomatically(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath(FileStructure.getInstance(view.getContext()).folderWebViewDB());
		}
	}
	
	/**
	 * Returns the same instance so a WebView can be created and configured in one expression.
	 */
	public static <T extends WebView> T applyDefaultSettings(T webView) {
		initWebView(webView);
		return webView;
	}

	/**
	 * HEX color value in string format
	 * (like "ffFF00FF") will be transformed to integer.
	 * Transformation supports string with prefix ("0xFF00FF00") and without prefix.
	 */
	private static int hexString2Int(String sVal) {
		// 0x prefix will be dropped
		if (sVal == null) {
			// A null value is treated as "0", which gives 0 (transparent black).
			sVal = "0";
		}

		if (sVal.startsWith("0x") || sVal.startsWith("0X")) {
			// Strips the prefix; a bare "0x" becomes "0" so parseLong gets a valid string.
			sVal = sVal.substring(2);

			// 0x value will be transformed to black color
			if (sVal.length() == 0)
				sVal = "0";
		}

		// Investigate the format of the string and transform to integer
		// contained in the string.
		long lVal = Long.parseLong(sVal, 16);

		// Long to int transformation
		return (int) lVal;
	}

	/**
	 * Prefixes full alpha, so "#FF0000" becomes "0xFFFF0000", which gives opaque red; for an
	 * 8-digit "80FF0000" the value is 0xFF80FF0000, and the int cast keeps the low 32 bits,
	 * 0x80FF0000, so the given alpha survives.
	 */
	public static int ConvertToColor(String sval) {
		sval = "0xFF" + (sval.startsWith("#") ? sval.substring(1) : sval);
		int clr = hexString2Int(sval);
		return clr;
	}

	/**
	 * Sends a text/html share of a link; when several handlers match, the last one whose package
	 * ends in ".gm" or whose activity name contains "gmail" is chosen, otherwise the system picks.
	 */
	public static void EMailByIntent(Activity activity, String sTit, String sUrlF) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");

		ResolveInfo resolveInfo = null;

		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		for (final ResolveInfo info : matches) {
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
				resolveInfo = info;
		}

		if (resolveInfo != null)
			intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

		// Fills the template's placeholders with the raw title and link; Html.fromHtml then turns
		// the markup into styled text for EXTRA_TEXT.
		String shref = "<p>Breaking News: <a href=\"_LINK_\">_TEXT_</a><p>".replace("_TEXT_", sTit).replace("_LINK_", sUrlF);

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTit);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shref));
		
		activity.startActivity(intent);
	}

	/**
	 * Builds a multi-line plain-text report; if the package version lookup fails, the error is
	 * logged and the line ends without a version.
	 */
	public static String getDeviceInfo(Context activity, String userId, int pageViewWidth, int pageViewHeight){
		StringBuilder sb = new StringBuilder();

		Context context = activity.getApplicationContext();
		sb.append("Application: ").append(context.getString(R.string.app_name));
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append(" v. ").append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("getting package version error", e);
		}
		sb.append(LINE_SEPARATOR);

		sb.append("Package: ");
		sb.append(context.getPackageName());
		sb.append(LINE_SEPARATOR);

		sb.append("Model: ").append(DEVICE_MODEL).append(LINE_SEPARATOR);
        sb.append("Product: ").append(DEVICE_BRAND).append(LINE_SEPARATOR);
		sb.append("Android Release: ").append(Build.VERSION.RELEASE).append(LINE_SEPARATOR);
		sb.append("Android SDK Version: ").append(Build.VERSION.SDK_INT).append(LINE_SEPARATOR);
		sb.append("Screen: ").append(IssuePagePreviewCreator.getDisplayWidth()).
				append("x").append(IssuePagePreviewCreator.getDisplayHeight()).append(LINE_SEPARATOR);
		sb.append("Page view size: ").
				append(pageViewWidth).append("x").append(pageViewHeight).append(LINE_SEPARATOR);

		// getInstallerPackageName can return null, which StringBuilder writes as "null".
		sb.append("Installer package name: ").append(context.getPackageManager().getInstallerPackageName(context.getPackageName())).append(LINE_SEPARATOR);

		sb.append("UserId: ").append(userId).append(LINE_SEPARATOR);

        // Prints true when the R.string.gk resource equals the key assembled by getCompoundGK for
        // this package.
        sb.append("Test: ").append(context.getString(R.string.gk).equals(getCompoundGK(context))).append(LINE_SEPARATOR);

		return sb.toString();
	}

	/**
	 * Based only on the brand prefix of Build.BRAND, so "Amazon..." devices report "Amazon".
	 */
	public static String getReaderType() {
		return DEVICE_BRAND.startsWith("Amazon")? "Amazon" : "Android";
	}

	/**
	 * Unlike EMailByIntent, packages ending in ".email" are also preferred, and the last preferred
	 * match wins.
	 */
	public static void emailLog(Activity activity, String userId, int pageViewWidth, int pageViewHeight) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");

		ResolveInfo resolveInfo = null;

		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		for (final ResolveInfo info : matches) {
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")
				|| info.activityInfo.packageName.endsWith(".email"))
				resolveInfo = info;
		}

		if (resolveInfo != null)
			intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

		String subject = "iReplica Android log for ID: " + DEVICE_MODEL + DEVICE_BRAND;
        String info = getDeviceInfo(activity, userId, pageViewWidth, pageViewHeight);
		Application application = activity.getApplication();
		// The report is also written to the app log when the Application is an ApplicationReplica.
		if (application instanceof ApplicationReplica) {
			((ApplicationReplica)application).logInfo(info);
		}
		StringBuilder sb = new StringBuilder(info);
        sb.append(LINE_SEPARATOR);
        sb.append("Please leave the subject and the information above unchanged to help us assist you with the issue.");
        sb.append(LINE_SEPARATOR);
		sb.append(LINE_SEPARATOR);
		sb.append("<Please provide any additional details here>");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {PROPERTY.LIST_EMAILS_FOR_SEND_LOG.get(activity, "applogs@vendor.example")});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		// Reuses one log.zip in the app's external files folder, so each call overwrites the
		// previous archive.
		File zipFile = new File(activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/log.zip");
		try {
			FileOutputStream outputStream = new FileOutputStream(zipFile);
			writeLogArchive(activity.getApplicationContext(), outputStream, zipFile);
			// From Android M the file is shared through FileProvider; the authority, package name
			// plus ".files", must match a provider the app declares or getUriForFile throws.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				intent.putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(activity,
								activity.getPackageName() +  ".files", zipFile));
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
			}
			// Lets the receiving mail app read the attached URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (FileNotFoundException e) {
			logger.error("writing zip archive error", e);
		} catch (ActivityNotFoundException e) {
			msgBox(activity, R.string.msg_feature_unavailable, R.string.e_mail_app_not_installed);
		}
	}

	/**
	 * Entries are written in this order: debug.txt with a logcat dump, preferences.txt, the ANR
	 * traces if present, then log files in the order FileHelpers.contentsLastModifiedReverseOrder
	 * returns; the stream is closed in finally in every case.
	 */
	public static void writeLogArchive(Context context, OutputStream outputStream, File zipFile) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(outputStream));

			//// add LOGCAT information
			zos.putNextEntry(new ZipEntry("debug.txt"));

			// "-d" dumps the current buffer and exits, so readLine reaches the end instead of
			// blocking; "threadtime" adds timestamps and thread ids.
			String[] commandLine = new String[]{"logcat", "-d", "-v", "threadtime"};
			logger.debug(Arrays.asList(commandLine).toString());
			Process process = Runtime.getRuntime().exec(commandLine);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				zos.write(line.getBytes());
				zos.write(LINE_SEPARATOR.getBytes());
			}
			// destroy also closes the process's pipes
			process.destroy();

			//// add PREFERENCES
			zos.putNextEntry(new ZipEntry("preferences.txt"));
			SharedPreferences preferences = context.getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
			zos.write("User id=".getBytes());
			String userId = PublicationsDbHelper.getProperty(context, S.pref.USER_ID);
			if (userId != null) {
				zos.write(userId.getBytes());
			}
			zos.write(LINE_SEPARATOR.getBytes());
			zos.write("Registration id=".getBytes());
			zos.write(String.valueOf(DeviceMessagingHelper.getRegistrationId(context)).getBytes());
			zos.write(LINE_SEPARATOR.getBytes());
			zos.write("DM type=".getBytes());
			zos.write(String.valueOf(DeviceMessagingHelper.getDMType(context)).getBytes());
			zos.write(LINE_SEPARATOR.getBytes());
			zos.write("Last successful register device token=".getBytes());
			// A missing preference gives 0, which prints the epoch time instead of failing.
			zos.write(DateHelpers.timeToString(new Date(preferences.getLong(S.pref.LAST_SUCCESSFUL_REG_DEV_TOKEN, 0))).getBytes());
			zos.write(LINE_SEPARATOR.getBytes());

			//// add the most recent logs until the archive exceeds MAX_FILE_SIZE
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			File dir = new File(loggerContext.getProperty("DATA_DIR"));
			// Without the log folder the archive keeps only logcat and preferences; the finally
			// block still closes the zip.
			if (!dir.exists()) {
				return;
			}

			// The 0.9 factor uses integer arithmetic: 1*1024*1024*9/10 = 943718 bytes for an
			// in-memory stream, 5*1024*1024*9/10 = 4718592 bytes for a file.
			int MAX_FILE_SIZE = (outputStream instanceof ByteArrayOutputStream? 1 : 5) * 1024 * 1024 * 9 / 10; // 90% of 1 MB or 5 MB
			File anr = new File("/data/anr/traces.txt");
			if (anr.exists()) {
				addFile(anr, zos);
			}

			for (File file : FileHelpers.contentsLastModifiedReverseOrder(dir)) {
				addFile(file, zos);
				// Flushing pushes compressed data down so logSize measures what has been written;
				// the check follows each file, so the archive can exceed the cap by its last file.
				zos.flush();

				if (logSize(outputStream, zipFile) > MAX_FILE_SIZE) {
					break;
				}
			}

			logger.info("Log archive size is {} Kb", logSize(outputStream, zipFile) / 1024);
		} catch (IOException e) {
			logger.error("Collect logs error", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					logger.error("Collect logs error", e);
				}
			}
		}
	}

	/**
	 * An in-memory stream reports its own byte count; otherwise the zip file's length on disk is
	 * used.
	 */
	private static long logSize(OutputStream outputStream, File zipFile) {
		return outputStream instanceof ByteArrayOutputStream
				? ((ByteArrayOutputStream) outputStream).size() : zipFile.length();
	}

	/**
	 * Each call opens a new entry named after the file, which closes the previous entry; a read
	 * error is logged and leaves that entry truncated without stopping the archive.
	 */
	private static void addFile(File file, ZipOutputStream zos) {
		InputStream fis = null;
		try {
			// Uses a 16 KB buffer from Honeycomb on and 4 KB before it.
			final int buffSize = 1024 * 4 * (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB? 4 : 1);
			byte data[] = new byte[buffSize];
			fis = new BufferedInputStream(new FileInputStream(file), buffSize);
			zos.putNextEntry(new ZipEntry(file.getName()));
			int count;
			while ((count = fis.read(data, 0, buffSize)) != -1) {
				zos.write(data, 0, count);
			}
		} catch (IOException e) {
			logger.error("Zipping entry '{}' error: {}", file, e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					logger.error("Zipping error", e1);
				}
			}
		}
	}
	
	/**
	 * Formats the message resource with formatArgs and shows it centered at 10 points with
	 * 10-pixel padding.
	 */
	public static TextView createDialogTextView(Context context, int messageResourceId, Object ... formatArgs) {
    	String message = context.getString(messageResourceId, formatArgs);
    	TextView tv = new TextView(context);
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
    	tv.setPadding(10, 10, 10, 10);
    	tv.setGravity(Gravity.CENTER);
    	tv.setText(message);
    	tv.setFocusable(true);
    	return tv;
	}
    
    /**
     * The OK button has no listener, so it only dismisses the dialog; back or an outside tap also
     * cancels it.
     */
    public static Dialog createMsgBox(Context context, int titleResourceId, int messageResourceId, Object ... formatArgs) {
    	return new AlertDialog.Builder(context)
           .setTitle(titleResourceId)
           .setCancelable(true)
    	   .setPositiveButton(R.string.button_ok, null)
    	   .setView(createDialogTextView(context, messageResourceId, formatArgs))
           .create();
    }
	
	public static void msgBox(Activity activity, int titleResourceId, int messageResourceId, Object ... formatArgs) {
        // A finishing activity is skipped so no dialog is attached to a window that is going away.
        if (!activity.isFinishing()) {
    		createMsgBox(activity, titleResourceId, messageResourceId, formatArgs).show();
    	}
	}
	
	/**
	 * Each constant holds the package name of a store's installer app.
	 */
	public static enum MARKET{
		GOOGLE ("com.android.vending"),
		AMAZON ("com.amazon.venezia");
		
		public String getName() {
			return name;
		}

		private final String name;
		/**
		 * Maps installer package name to constant, filled by the static block once all constants
		 * exist.
		 */
		private static Map<String, MARKET> table = new HashMap<String, MARKET>(2);

		MARKET(String name) {
			this.name = name;
		}
		
		static {
			for(MARKET market : values()) {
				table.put(market.name, market);
			}
		}
		
		/**
		 * The input is lowercased, so lookups ignore case; null or an unknown name gives null,
		 * e.g. "COM.AMAZON.VENEZIA" maps to AMAZON.
		 */
		public static MARKET valueOfByName(String name) {
			if (name != null) {
				name = name.toLowerCase();
			}
			return !table.containsKey(name) ? null : table.get(name);
		}
		
	}
	
	/**
	 * Returns 40 uppercase hex digits; "%02X" prints each byte as unsigned, so -1 becomes "FF";
	 * returns null if the digest or charset is unavailable.
	 */
	public static String sha1Hash(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder sb = new StringBuilder();
			for( byte b : bytes ) {
				sb.append( String.format("%02X", b) );
			}
			hash = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logger.error("sha1 error", e);
		} catch (UnsupportedEncodingException e) {
			logger.error("sha1 error", e);
		}
		
		return hash;
	}
	
	/**
	 * Trusts the recorded installer first; when it is unknown or null, AMAZON is chosen if the
	 * Amazon store app is installed, otherwise GOOGLE, so the result is never null.
	 */
	public static MARKET getMarket(Context context) {
		String marketName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		MARKET market = MARKET.valueOfByName(marketName);
		if (market == null) {
			market = isPackageInstalled(context, MARKET.AMAZON.getName()) ? MARKET.AMAZON : MARKET.GOOGLE;
		}
		return market;
	}
	
	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static String getPlatform(Context context) {
		return (MARKET.AMAZON == getMarket(context)) ? "FireOS" : "Android";
	}

    /**
     * Returns null when Resource.RANDOM has no resource id; otherwise scans the bitmap column by
     * column and, for each pixel whose red, green and blue all differ, appends one byte equal to
     * the largest channel.
     */
    public static String getRandom(Context context) {
        Integer resourceId = Resource.RANDOM.getIdentifier(context);
        if (resourceId == null) {
            return null;
        } else {
            Bitmap in = BitmapFactory.decodeResource(
                    context.getResources(), resourceId);
            StringBuilder builder = new StringBuilder();
            byte[] sym = new byte[1];
            for (int x = 0; x < in.getWidth(); x++) {
                for (int y = 0; y < in.getHeight(); y++) {
                    int color = in.getPixel(x, y);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    if (r!=g && g!=b && b!=r) {
                        sym[0] = (byte)Math.max(Math.max(r, g), b);
                        // Each byte is decoded separately with the platform default charset.
                        builder.append(new String(sym));
                    }
                }
            }
            return builder.toString();
        }
    }

	/**
	 * The greedy pattern pins the last two dots of the package name, and the groups take up to two
	 * characters after the last one: "a.b.cd" yields "c" and "d"; names with fewer than two dots
	 * leave both empty.
	 */
	public static String getCompoundGK(Context context) {
		Pattern p = Pattern.compile(".*\\..*\\.(.?)(.?).*");
		Matcher matcher = p.matcher(context.getPackageName());
		String s1 = "";
		String s2 = "";
		if (matcher.find()) {
			s1 = matcher.group(1);
			s2 = matcher.group(2);
		}
		// The key is the fixed prefix, then gkf, s1, gks, s2, gkt and the fixed suffix,
		// concatenated in that order.
		String strKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
		strKey += context.getString(R.string.gkf);
		strKey += s1 + context.getString(R.string.gks);
		strKey += s2 + context.getString(R.string.gkt);
		strKey += "IDAQAB";
		return strKey;
	}

	/**
	 * Asks the system to show the uninstall prompt for pkg; from a non-Activity context, Android
	 * requires FLAG_ACTIVITY_NEW_TASK for startActivity.
	 */
	public static void uninstall(Context context, String pkg) {
		Uri packageURI = Uri.parse("package:" + pkg);
		Intent uninstallIntent =
				new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> jsonToMap(String str) {
		// Null input and malformed JSON both return the immutable empty map, so callers must not
		// add to the result.
		Map<String, String> map = Collections.emptyMap();
		if (str == null) {
			return map;
		} else {
			map = new HashMap<>();
		}
		try {
			JSONObject jsonObject = new JSONObject(str);

			Iterator<String> keys = jsonObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into text, e.g. 1 becomes "1" and nested
				// objects become their JSON text.
				String value = jsonObject.getString(key);

				map.put(key, value);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Entries read before the error are discarded, never returned partially.
			map = Collections.emptyMap();
		}

		return map;
	}

}
