/*
 * Lets the user run a full-text story search over either the current issue or every issue the
 * publication manager lists, then opens a chosen hit as a story. The issue key arrives as a
 * parcelable extra set by start(). A search button click clears the shared result list and posts
 * mRunSearch on mHandler. That runnable queries the manager, appends hits to items and refreshes
 * SearchAdapter, which reads the same list. Each row carries its position as a tag so onClick can
 * find the item, and onDestroy closes the full-text databases.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.ui.story.ActivityHtmlStory;
import net.elnolor.utils.S;

public class ActivitySearch extends AbstractActivity implements View.OnClickListener {
	private Handler mHandler = new Handler();

	/**
	 * Shared list: the adapter reads it, the search runnable appends to it, and the story
	 * activities receive it along with the clicked position.
	 */
	private StorySearchResult items = new StorySearchResult();
	private SearchAdapter adapter;

	private EditText textSearch;

	private IssueKey currentIssueKey;
	private PublicationManager publicationManager;
	/**
	 * Set by onClick before the runnable is posted, so run() knows which scope was chosen; true
	 * means only the current issue.
	 */
	private volatile boolean searchInCurrentIssue = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() returns null if the activity was started without extras, so this assumes a
		// launch through start() or with the same extra.
		currentIssueKey = getIntent().getExtras().getParcelable(S.bundle.ISSUE_KEY);
		publicationManager = PublicationManager.getInstance(getApplicationContext());
		setContentView(R.layout.act_search);

		adapter = new SearchAdapter(this);
		ListView lv = (ListView) findViewById(R.id.act_search_ListView);
		lv.setAdapter(adapter);

		textSearch = (EditText) findViewById(R.id.text2search);

		final Button btnSearchCur = (Button) findViewById(R.id.btn_search_cur);
		final Button btnSearchAll = (Button) findViewById(R.id.btn_search_all);
		// Both buttons start disabled because the field starts empty; the watcher re-enables them
		// only while the text is non-empty, so a button search never runs with an empty query.
		btnSearchCur.setEnabled(false);
		btnSearchAll.setEnabled(false);

		btnSearchCur.setOnClickListener(this);
		btnSearchAll.setOnClickListener(this);
		findViewById(R.id.btn_speak_now).setOnClickListener(this);

		textSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				btnSearchCur.setEnabled(s.length() > 0);
				btnSearchAll.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	public void onDestroy() {
		// Closes the full-text databases before the superclass teardown, since this activity's
		// searches opened them.
		publicationManager.ftsCloseAllDb();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_RETURN_CODE_VR is the request code this activity matches for voice recognition
		// results; other codes and cancelled results are ignored.
		if (requestCode == CVoiceRecognition.REQUEST_RETURN_CODE_VR && resultCode == RESULT_OK) {
			CVoiceRecognition.SetVoiceRecognitionResult(this, data, textSearch);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_speak_now) {
			CVoiceRecognition.StartActivity(this, false);
		} else if (v.getId() == R.id.btn_search_cur || v.getId() == R.id.btn_search_all) {
			searchInCurrentIssue = (v.getId() == R.id.btn_search_cur);
			// Clears and redraws at once, so the old hits disappear before the new search fills
			// the list again.
			items.clear();
			adapter.notifyDataSetChanged();
			// Drops a still-pending search first, so taps less than 100 ms apart give one search
			// instead of several appending to the same list.
			mHandler.removeCallbacks(mRunSearch);
			mHandler.postDelayed(mRunSearch, 100);
		} else if (v.getId() == R.id.LL_search_list_item) {
			// The tag is the row position that getView stored, which is also the index into items.
			int pos = (Integer) v.getTag();
			StorySearchResult.Item item = items.GetItem(pos);
			// The viewer is chosen from the current issue's htmlStory flag, even when the hit
			// comes from another issue in the all-issues scope.
			if (publicationManager.getIssue(currentIssueKey).htmlStory)
				ActivityHtmlStory.start(this, pos, item, currentIssueKey, items);
			else
				ActivityStory.start(this, pos, item, currentIssueKey, items);
		}
	}

	/**
	 * mHandler was created on the main thread, so this runs there and can touch the views
	 * directly.
	 */
	private Runnable mRunSearch = new Runnable() {
		public void run() {
			hideKeyboard();
			final String strSearch = textSearch.getText().toString();
			if (searchInCurrentIssue) {
				// A null result adds nothing, so items stays empty and the no-result view is shown
				// below.
				List<StorySearchResult.Item> tmp = publicationManager.ftsSearchStory(strSearch, currentIssueKey);
				if (tmp != null) {
					items.Add(tmp);
					adapter.notifyDataSetChanged();
				}
			} else {
				List<IssueKey> allIssues = publicationManager.getAllIssueKeys();
				// Searches issues in descending IssueKey order, so hits are grouped by issue in
				// that order.
				Collections.sort(allIssues, Collections.reverseOrder());
				for (IssueKey issue : allIssues) {
					List<StorySearchResult.Item> tmp = publicationManager.ftsSearchStory(strSearch, issue);
					if (tmp != null) {
						items.Add(tmp);
						// Refreshes after each issue, so hits from earlier issues appear while
						// later issues are still being searched.
						adapter.notifyDataSetChanged();
					}
				}
			}
			// Checked only after every searched issue is done, so one hit anywhere hides the
			// no-result view.
			if (items.GetSize() == 0)
				findViewById(R.id.act_search_no_result).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.act_search_no_result).setVisibility(View.GONE);
		}
	};

	private class SearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		SearchAdapter(Context ctx) {
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.GetSize();
		}

		public Object getItem(int position) {
			return items.GetItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.search_list_item, null);
			}
			TextView tv0 = (TextView) v.findViewById(R.id.idSearchItemHead);
			TextView tv1 = (TextView) v.findViewById(R.id.idSearchItemText);
			TextView tv2 = (TextView) v.findViewById(R.id.idSearchItemPage);
			TextView tv3 = (TextView) v.findViewById(R.id.idSearchItemIssue);
			StorySearchResult.Item item = (StorySearchResult.Item) getItem(position);
			// A null item gets a placeholder row, and its tag and click listener are left unset.
			if (item == null) {
				tv0.setText("No result");
				tv1.setText("");
				tv2.setText("");
				tv3.setText("");
			} else {
				tv0.setText(item.hotSpotTitle);
				tv1.setText(item.hotSpotFirstParagraph);
				tv2.setText(item.pageKey.getSectionName() + item.pageKey.getPageNumberString());
				tv3.setText(item.pageKey.getIssueKey().getPubName() + ", "
						+ item.pageKey.getIssueKey().getIssDateString());
				// The boxed position is read back as Integer in onClick.
				v.setTag(Integer.valueOf(position));
				v.setOnClickListener(ActivitySearch.this);
			}
			return v;
		}
	}

	void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(textSearch.getWindowToken(), 0);
	}

	/**
	 * Packs the issue key as the parcelable extra that onCreate requires, then launches the search
	 * screen.
	 */
	public static void start(final Activity activity, final IssueKey issueKey) {
		Bundle b = new Bundle();
		b.putParcelable(S.bundle.ISSUE_KEY, issueKey);
		Intent i = new Intent(activity, ActivitySearch.class);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtras(b);
		activity.startActivity(i);
	}
}
