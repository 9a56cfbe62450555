/*
 * Handles the callbacks of an HTTP download of one file. When the transfer succeeds, it unpacks
 * the download as a zip into the folder FileStructure gives for the issue, then deletes the
 * download. onComplete turns a 500 response whose error text is a getFileResponse XML into a
 * negative result code, then sets the public success and code fields. Progress from both the
 * download and the unzip step is only logged.
 */
package net.elnolor.replica.proxy;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

public class HttpGetFile extends HttpConnection {
	public static final String PARAM_CHUNK = "chunk";
	public static final String PARAM_MARKET = "market";
	public static final String PARAM_ISSUE_DATE = "issueDate";
	public static final String PARAM_BUNDLE_ID = "bundleId";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_ID = "id";

	FileStructure fileStructure;
	private IssueKey issueKey;
	private String name;
	public ZipManager zipManager;
	public boolean success;
	public int code;

	public HttpGetFile(Context context, String url, String filepath,
			IssueKey issueKey, boolean skipBuildNumber) {
		super(context, url, filepath, skipBuildNumber);

		fileStructure = FileStructure.getInstance(context);
		this.issueKey = issueKey;
		zipManager = new ZipManager();
		// The chunk query parameter of the request URL, used only to label progress log lines.
		name = getBuilder().build().getQueryParameter(PARAM_CHUNK);
	}

	@Override
	public void onProgress(CallbackParam param) {
		onProgress(param.percent(), false);
	}

	@Override
	public void onComplete(CallbackParam param) {
		if (param.code == 500) {
			param.success = false;
			Pattern pat = Pattern
					.compile("<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?><getFileResponse><errorCode>(.*)</errorCode>.*");
			Matcher mat = pat.matcher(param.errorDesc);
			if (mat.matches()) {
				try {
					// Negated so error codes from the XML stay apart from HTTP status codes, e.g.
					// errorCode 12 gives code -12; success was already set false above.
					param.code = -Integer.parseInt(mat.group(1));
				} catch (NumberFormatException e) {
					logger.warn("Response parsing error: " + e.getMessage());
				}
			}
		}
		if (param.success) {
			zipManager.extract(param.filepath,
					fileStructure.issueFolder(issueKey), this);
			FileHelpers.delete(param.filepath);
		}
		this.code = param.code;
		// Counts as success only for 200, 304 or 206, and only if the inherited abort flag is not
		// set.
		success = (param.success && (code == 200 || code == 304 || code == 206))
				&& !abort;

	}

	public void onProgress(float percent, boolean unzip) {
		logger.trace(S.log.httpConnMng,
				String.format("GetFile %s Progress: %.2f%% unzip %s", name,
						percent, unzip));
	}

	public String renameFile(String filepath) {
		return filepath;
	}

	public void terminate() {
	}

}
