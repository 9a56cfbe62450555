/*
 * Shows a grid of publication names, each with a preview image, and returns the tapped name to the
 * caller as a PUBNAME result extra before finishing. The names are read and sorted once in
 * onCreate and held in a static list that both the adapter and the click listener index by
 * position. While rows are drawn, missing issue previews are requested from the issue manager
 * service. The service replies through a Messenger wrapping HandlerImpl, whose
 * DOWNLOAD_ISSUE_PREVIEW message redraws the grid so getView tries again. The connector is
 * registered in onStart and cancelled in onStop.
 */
package net.elnolor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

public class ActivitySelectPub extends AbstractActivity {
	private Handler handler = new HandlerImpl();
	IssueManagerServiceConnector issueMng;
	private PublicationManager publicationMng;
	private FileStructure fileStructure;
	/**
	 * Static, so every instance shares it; each onCreate replaces it with a freshly sorted list.
	 */
	private static List<String> publicationNames;
	private SelectPublicationAdapter adapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		publicationMng = PublicationManager.getInstance(getApplicationContext());
		fileStructure = FileStructure.getInstance(getApplicationContext());
		publicationNames = publicationMng.getPublicationNames();
		Collections.sort(publicationNames);
		setContentView(R.layout.act_grid);
		setTitle(R.string.select_pub);
		final GridView mGrid = (GridView) findViewById(R.id.grid_layout);
		mGrid.setAdapter(adapter = new SelectPublicationAdapter());
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				setResult(RESULT_OK,
						new Intent().putExtra(S.bundle.PUBNAME, publicationNames.get(position)));
				finish();
			}
		});
		// Replies from the service reach HandlerImpl through this Messenger.
		issueMng = new IssueManagerServiceConnector(this, new Intent(this, IssueManagerService.class), 1, new Messenger(
				handler));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while visible; onStop cancels it, so download replies are handled only
		// between onStart and onStop.
		issueMng.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		issueMng.cancel(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the string resource id as the item id, which onOptionsItemSelected then matches.
		MenuItem menuClose = menu.add(Menu.NONE, R.string.close, Menu.NONE, R.string.close);
		menuClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuClose.setIcon(R.drawable.icon_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.string.close == item.getItemId()) {
			finish();
		}
		// Returns true for every item, marking any menu selection as consumed.
		return true;
	}

	public class SelectPublicationAdapter extends BaseAdapter {
		public int getCount() {
			return publicationNames.size();
		}

		public Object getItem(int position) {
			return publicationNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_item_page, null);
			}
			String publicationName = (String) getItem(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.idThumbnailImage);
			// May queue preview downloads and returns null when no preview exists yet, which
			// leaves the image empty until a later redraw.
			imageView.setImageURI(getPublicationPreview(publicationName));
			TextView textView = (TextView) convertView.findViewById(R.id.idThumbnailText);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_empty16, 0, 0, 0);
			textView.setText(publicationName);
			return convertView;
		}
	}

	/**
	 * Runs two passes over the publication's issues. The first queues a download for each issue
	 * whose preview file is missing. The second takes the first issue, in the manager's order,
	 * whose preview file exists, builds the 128 preview from it, and returns that as a file URI.
	 * Because getView calls this on every redraw, downloads for still-missing files are queued
	 * again on each redraw.
	 */
	private Uri getPublicationPreview(String publicationName) {
		Uri result = null;
		List<IssueKey> keys = publicationMng.getPublicationIssueKeys(publicationName);
		for (IssueKey key : keys) {
			String filename = fileStructure.getIssuePreviewFile(key);
			if (!FileHelpers.exists(filename))
				issueMng.run(DownloadIssuePreview.create(key, publicationMng.getIssuePreviewUrl(key)));
		}
		for (IssueKey key : keys) {
			String filename = fileStructure.getIssuePreviewFile(key);
			if (FileHelpers.exists(filename)) {
				String targetFilename = fileStructure.getIssuePreviewPath128(filename);
				IssuePagePreviewCreator.createIssuePreview(filename, targetFilename);
				// Adds the file scheme so setImageURI loads the local file.
				return Uri.parse("file://" + targetFilename);
			}
		}
		// Still null when the publication has no issues or none of them has a preview file yet.
		return result;
	}

	private class HandlerImpl extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message DOWNLOAD_ISSUE_PREVIEW from the service triggers a redraw, so getView runs
			// again and picks up newly downloaded previews.
			case DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Redrawing makes getView call getPublicationPreview again, which picks up
						// the newly downloaded files.
						adapter.notifyDataSetChanged();
					}
				});
				break;
			default:
				break;
			}
		}
	}
}
