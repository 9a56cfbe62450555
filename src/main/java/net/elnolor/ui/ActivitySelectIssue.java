/*
 * Shows the issues of one publication, or of every publication when no name is given, as a grid of
 * cover previews. Tapping a cell returns that issue's key to the caller. Delete mode instead marks
 * downloaded issues and purges them through the issue manager service. onCreate builds the shared
 * list selectIssueElements with initLists and wires a year grid and a month grid whose clicks set
 * filters on SelectIssueAdapter; setData then re-filters the full list into the grid. HandlerImpl
 * receives download, RSS and purge messages and refreshes or rebuilds the list. Filter changes
 * reach the grid only after setData.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloadIssue;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySelectIssue extends AbstractActivity {
	private final Logger logger = LoggerFactory.getLogger(S.log.activitySelectIssue);

	/**
	 * Size of the year grid, which ends with the current year: with current year Y it shows Y-3,
	 * Y-2, Y-1 and Y.
	 */
	private static final int NUM_OF_YEARS = 4;

	/**
	 * Keys that onSaveInstanceState writes and onCreate, init and initLists read back; ARCHIVE_ON
	 * records whether the calendar panel was visible.
	 */
	private static final String ARCHIVE_ON = "ARCHIVE_ON";
	private static final String YEAR_FILTER = "YEAR_FILTER";
	private static final String YEARS_ADAPTER_CURRENT_POSITION = "YEARS_ADAPTER_CURRENT_POSITION";
	private static final String MONTHS_FILTER = "MONTHS_FILTER";
	private static final String MONTHS_ADAPTER_CURRENT_POSITION = "MONTHS_ADAPTER_CURRENT_POSITION";
	private static final String SELECTED_ISSUES = "SELECTED_ISSUES";

	/**
	 * Tag handed to initCache for the adapter's fragment-held preview cache.
	 */
	private static final String CACHE_FRAGMENT_TAG = "IssuePreviewFragment";

	/**
	 * Null means issues of all publications are listed, and the year and month grids query
	 * availability across all publications.
	 */
	private String publicationName;

	private CalendarAdapter yearsAdapter;
	private CalendarAdapter monthsAdapter;

	/**
	 * Built with the activity, so it exists before onCreate hands it to the service connector's
	 * Messenger and to the RSS manager.
	 */
	private final Handler handler = new HandlerImpl();

	private RSSManager rssMng;
	private PublicationManager pubMng;
	private StatisticsManager statMng;
	private FileStructure fileStructure;
	private IssueManagerServiceConnector issueMng;

	private SelectIssueAdapter selectIssueAdapter;
	/**
	 * While true, taps toggle a cell's check instead of returning a result, the grid is limited to
	 * downloaded issues, and per-cell delete buttons are hidden.
	 */
	private boolean isDeleting = false;

	// real elements
	private volatile List<SelectIssueElement> selectIssueElements = new ArrayList<SelectIssueElement>();

	private ViewGroup calendarContainer;

	/**
	 * Non-null only while the purge progress dialog is showing; dismissPurgeIssueProgressDialog
	 * nulls it, so later dismiss calls do nothing.
	 */
	private ProgressDialog purgeDialog;

	/**
	 * The element comes from the grid's adapter, so the position indexes the filtered list, not
	 * selectIssueElements.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			SelectIssueElement element = (SelectIssueElement) parent.getAdapter().getItem(position);
			logger.debug("mOnItemClickListener pos=" + position + " " + element.issueKey);
			// Only downloaded issues can be checked; the title and menu are refreshed so they show
			// the new checked count.
			if (isDeleting) {
				if (RSSManager.isIssueDownloaded(ActivitySelectIssue.this, element.issueKey)) {
					element.checked = !element.checked;
					setTitle();
					invalidateOptionsMenu();
					selectIssueAdapter.notifyDataSetChanged();
				} else {
					U.msgBox(ActivitySelectIssue.this,
							R.string.warning,
							R.string.this_issue_is_not_yet_downloaded);
				}
			} else {
				// The chosen key goes back to the caller under S.bundle.ISSUE_KEY with RESULT_OK,
				// and the activity closes.
				Bundle bundle = new Bundle();
				bundle.putParcelable(S.bundle.ISSUE_KEY, element.issueKey);
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		}
	};

	/**
	 * getView sets each delete button's tag to its cell's IssueKey on every bind, so a recycled
	 * cell deletes the issue it currently shows.
	 */
	private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// deleteIssue only opens a confirmation dialog, so this refresh runs before any purge
			// happens.
			deleteIssue((IssueKey) view.getTag());
			selectIssueAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Order matters here. init sets isDeleting, publicationName and calendar visibility, which
	 * initLists and the adapters then read. The year adapter must exist before the month adapter,
	 * because the months are built for the year it has checked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_grid_issues);

		logger.debug("onCreate");

		rssMng = RSSManager.getInstance(getApplicationContext());
		pubMng = PublicationManager.getInstance(getApplicationContext());
		statMng = StatisticsManager.getInstance(getApplicationContext());
		fileStructure = FileStructure.getInstance(getApplicationContext());
		issueMng = new IssueManagerServiceConnector(
				this,
				new Intent(this, IssueManagerService.class),
				1,
				new Messenger(handler));

		// get data from prev state
		final Bundle arguments;
		// On first launch the values come from the intent extras. After recreation they come from
		// the saved state, which holds the same keys plus the UI state written by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			final Intent prevIntent = getIntent();
			arguments = prevIntent.getExtras();
		} else {
			arguments = savedInstanceState;
		}
		// Bundle.EMPTY lets every read below fall back to its default when the intent had no
		// extras.
		final Bundle argumentsOrEmpty = arguments != null ? arguments : Bundle.EMPTY;
		// Looked up before init, which may make this panel visible.
		calendarContainer = (ViewGroup) findViewById(R.id.calendarContainer);

		init(argumentsOrEmpty);
		initLists(argumentsOrEmpty);

		GridView issuesGrid = (GridView) findViewById(R.id.grid_layout_issues);
		final GridView yearsGrid = (GridView) findViewById(R.id.years);
		final GridView monthsGrid = (GridView) findViewById(R.id.months);

		// A saved position of -1 (none stored) makes newYearsAdapter check the last entry, the
		// current year.
		yearsAdapter = CalendarAdapter.newYearsAdapter(
				this,
				pubMng,
				publicationName,
				argumentsOrEmpty.getInt(YEARS_ADAPTER_CURRENT_POSITION, -1));
		yearsGrid.setAdapter(yearsAdapter);
		yearsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					final AdapterView<?> parent,
					final View view,
					final int position,
					final long id) {
				// The years adapter moves the check mark first. Then a new month grid is built for
				// the chosen year, and the issue filter becomes that year with no month, so every
				// issue of the year is shown.
				yearsAdapter.onItemClick(parent, view, position, id);
				monthsAdapter = CalendarAdapter.newMonthsAdapter(
						ActivitySelectIssue.this,
						pubMng,
						publicationName,
						yearsAdapter.getItem(position).value);
				monthsGrid.setAdapter(monthsAdapter);
				selectIssueAdapter.resetCalendarFilter();
				selectIssueAdapter.setYear(yearsAdapter.getItem(position).value);
				selectIssueAdapter.setData(selectIssueElements);
				selectIssueAdapter.notifyDataSetChanged();
			}
		});

		// getPosition returns the checked position given at construction, so the months are built
		// for the restored year, or the current year by default.
		monthsAdapter = CalendarAdapter.newMonthsAdapter(
				this,
				pubMng,
				publicationName,
				yearsAdapter.getItem(yearsAdapter.getPosition()).value
		);
		monthsGrid.setAdapter(monthsAdapter);
		monthsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					final AdapterView<?> parent,
					final View view,
					final int position,
					final long id) {
				// The month combines with the year filter already set; setData re-filters from the
				// full list, not from the grid's current contents.
				selectIssueAdapter.setMonth(monthsAdapter.getItem(position).value);
				selectIssueAdapter.setData(selectIssueElements);
				selectIssueAdapter.notifyDataSetChanged();
			}
		});

		// Created after the grid listeners, which only touch selectIssueAdapter when clicked.
		selectIssueAdapter = new SelectIssueAdapter(selectIssueElements);

		// Saved year and month filters are restored only if the calendar panel was open; otherwise
		// every issue is shown.
		if (argumentsOrEmpty.getBoolean(ARCHIVE_ON, false)) {
			selectIssueAdapter.setYear(argumentsOrEmpty.getInt(YEAR_FILTER, -1));
			selectIssueAdapter.setMonth(argumentsOrEmpty.getInt(MONTHS_FILTER, -1));
		}
		// A recreated activity still in delete mode shows only downloaded issues again.
		if (isDeleting) {
			selectIssueAdapter.setDownloadedFilter();
		}
		selectIssueAdapter.setData(selectIssueElements);
		selectIssueAdapter.notifyDataSetChanged();
		issuesGrid.setAdapter(selectIssueAdapter);

		issuesGrid.setOnItemClickListener(mOnItemClickListener);

		setTitle();

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// Drops the stored PUBDATE and page number preferences; apply writes them in the
		// background.
		SharedPreferences settings = getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("PUBDATE");
		editor.remove(S.pref.PAGENUM);
		editor.apply();
		statMng.trackSelectIssueScreenForGoogleAnalytics(this, rssMng.getUserId());
	}

	/**
	 * If a purge command is still queued in the service, the progress dialog is shown again,
	 * because onStop dismissed it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
		issueMng.register(this);
		if (IssueManagerService.inStack(this, IssueManagerService.Command.MSG_PURGE_ISSUE)) {
			showPurgeIssueProgressDialog();
		}
	}

	/**
	 * Each resume asks for the newest RSS; the DOWNLOAD_MOST_RECENT_RSS_MSG reply makes
	 * HandlerImpl rebuild the list.
	 */
	@Override
	public void onResume() {
		super.onResume();
		rssMng.downloadRSSMostRecent(handler, null);
	}

	/**
	 * Checked keys are saved only when at least one exists; initLists treats a missing list as
	 * empty, so nothing comes back checked.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(S.bundle.MODE, isDeleting);
		outState.putString(S.bundle.PUBNAME, publicationName);
		// Read from the view itself, because the calendar's visibility is not kept in a field.
		outState.putBoolean(ARCHIVE_ON,
				findViewById(R.id.calendarContainer).getVisibility() == View.VISIBLE);
		outState.putInt(YEARS_ADAPTER_CURRENT_POSITION, yearsAdapter.getPosition());
		outState.putInt(MONTHS_ADAPTER_CURRENT_POSITION, monthsAdapter.getPosition());

		outState.putInt(YEAR_FILTER, selectIssueAdapter.getYearFilter());
		outState.putInt(MONTHS_FILTER, selectIssueAdapter.getMonthFilter());

		final ArrayList<IssueKey> issueKeys = getSelectedIssueKeys(selectIssueElements);
		if (issueKeys.size() > 0) {
			outState.putParcelableArrayList(SELECTED_ISSUES, issueKeys);
		}
	}

	/**
	 * The dialog is dismissed here so it does not outlive the window; onStart shows it again if
	 * the purge is still pending.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		logger.debug("onStop");
		issueMng.cancel(this);
		dismissPurgeIssueProgressDialog();
	}

	@Override
	protected void onDestroy() {
		// The adapter's cache is cleared before the activity is torn down.
		selectIssueAdapter.clearCache();
		super.onDestroy();
	}

	/**
	 * MODE is applied only when present, so without it isDeleting keeps its false default. A
	 * missing name leaves publicationName null, meaning all issues are listed.
	 */
	private void init(final Bundle arguments) {
		if (arguments.containsKey(S.bundle.MODE)) {
			isDeleting = arguments.getBoolean(S.bundle.MODE);
		}
		publicationName = arguments.getString(S.bundle.PUBNAME, null);
		if (arguments.getBoolean(ARCHIVE_ON, false)) {
			calendarContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A bundle without SELECTED_ISSUES yields an empty list, so no element starts checked.
	 */
	private void initLists(final Bundle arguments) {
		final List<IssueKey> it = arguments.getParcelableArrayList(SELECTED_ISSUES);
		initLists(it != null ? it : Collections.<IssueKey>emptyList());
	}

	/**
	 * Builds a new list and assigns it to the volatile field in one step, so readers see either
	 * the old list or the complete new one. An element starts checked when selectedIssueKeys
	 * contains its key.
	 */
	private void initLists(final List<IssueKey> selectedIssueKeys) {
		final List<SelectIssueElement> newSelectIssueElements = new ArrayList<SelectIssueElement>();

		if (publicationName != null) {
			List<IssueKey> list = pubMng.getPublicationIssueKeys(publicationName);
			// An unknown publication triggers one load of offline data and one retry. If it is
			// still unknown, the method returns and the previous list stays in place.
			if (list == null) {
				logger.warn("Can't find publication with name " + publicationName);

				logger.warn("Try to load offline data");
				rssMng.LoadOfflineData();
			}

			list = pubMng.getPublicationIssueKeys(publicationName);
			if (list == null) {
				logger.warn("Can't find publication with name " + publicationName);
				return;
			}

			for (final IssueKey issueKey : list) {
				newSelectIssueElements.add(new SelectIssueElement(
						issueKey,
						pubMng.getIssue(issueKey).modified,
						selectedIssueKeys.contains(issueKey)));
			}
		} else {
			for (final IssueKey issueKey : pubMng.getAllIssueKeys()) {
				newSelectIssueElements.add(new SelectIssueElement(
						issueKey,
						pubMng.getIssue(issueKey).modified,
						selectedIssueKeys.contains(issueKey)));
			}
		}
		// Sorted in the reverse of SelectIssueElement's order: issue key first, then the modified
		// date when the keys tie.
		Collections.sort(newSelectIssueElements, Collections.<SelectIssueElement>reverseOrder());
		selectIssueElements = newSelectIssueElements;
	}

	/**
	 * Preview and issue download messages only redraw cells, because getView re-reads preview
	 * files and download state on every bind.
	 */
	private class HandlerImpl extends Handler {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
				case DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW:
				case DownloaderMessage.DOWNLOAD_ISSUE:
					runOnUiThread(new Runnable() {
						public void run() {
							selectIssueAdapter.notifyDataSetChanged();
						}
					});
					break;
				case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG:
					runOnUiThread(new Runnable() {
						public void run() {
							// Rebuilds the list from fresh publication data while keeping the keys
							// checked right now, then requests the toolbar.
							initLists(getSelectedIssueKeys(selectIssueElements));
							selectIssueAdapter.setData(selectIssueElements);
							selectIssueAdapter.notifyDataSetChanged();
							rssMng.downloadToolbar(handler);
						}
					});
					break;
				case DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS:
					// The class loader lets the bundle unparcel IssueKey values; only a message
					// flagged START causes a redraw.
					bundle.setClassLoader(IssueKey.class.getClassLoader());
					if (bundle.getBoolean(DownloadIssue.START, false)) {
						bundle.setClassLoader(IssueKey.class.getClassLoader());
						runOnUiThread(new Runnable() {
							public void run() {
								selectIssueAdapter.notifyDataSetChanged();
							}
						});
					}
					break;
				case DownloaderMessage.ISSUES_WERE_PURGED:
					// After a purge, offline data is reloaded and the list rebuilt with nothing
					// checked. Delete mode ends, and the menu and dialog are reset.
					pubMng.loadOfflinePublicationsData();
					initLists(Collections.<IssueKey>emptyList());
					isDeleting = false;
					selectIssueAdapter.setData(selectIssueElements);
					selectIssueAdapter.notifyDataSetChanged();
					invalidateOptionsMenu();
					dismissPurgeIssueProgressDialog();

					break;
			}
		}
	}

	/**
	 * removeCallbacks drops only a pending post of this same Runnable instance. The task then runs
	 * from the handler's queue, after the dialog callback that called this has returned.
	 */
	private void postDelayed(Runnable task) {
		handler.removeCallbacks(task);
		handler.post(task);
	}

	/**
	 * The item ids are the string resource ids, which onOptionsItemSelected compares against; both
	 * items are always shown in the action bar.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		IconCache iconCache = IconCache.getInstance(getApplicationContext());

		CommonUtils.initMenuItem(iconCache,
				menu.add(Menu.NONE,
						R.string.menuItem_calendar,
						Menu.NONE,
						R.string.menuItem_calendar),
				true,
				MenuItem.SHOW_AS_ACTION_ALWAYS,
				IconCache.ICON.CALENDAR);
		CommonUtils.initMenuItem(iconCache,
				menu.add(Menu.NONE,
						R.string.delete_sel_issues,
						Menu.NONE,
						R.string.delete_sel_issues),
				true,
				MenuItem.SHOW_AS_ACTION_ALWAYS,
				IconCache.ICON.TRASH);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles delete mode. Entering it limits the grid to downloaded issues. Leaving it with
		// checked issues asks for confirmation, and the grid is only re-filtered later by the
		// purge message or cancelDelete. Leaving with none checked shows every issue again at
		// once.
		if (item.getItemId() == R.string.delete_sel_issues) {
			if (!isDeleting) {
				isDeleting = true;
				setTitle(R.string.title_delete_issue);
				selectIssueAdapter.setDownloadedFilter();
				selectIssueAdapter.setData(selectIssueElements);
			} else {
				isDeleting = false;
				setTitle(R.string.title_select_issue);
				selectIssueAdapter.resetDownloadedFilter();
				int count = getCheckedIssueCount();
				if (count > 0) {
					deleteSelectedIssues();
				} else {
					selectIssueAdapter.setData(selectIssueElements);
				}
			}
			selectIssueAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.string.menuItem_calendar) {
			// Hiding the calendar clears the year and month filters. Showing it filters to the
			// year the year grid has checked, with no month.
			if (calendarContainer.getVisibility() == View.VISIBLE) {
				selectIssueAdapter.resetCalendarFilter();
				selectIssueAdapter.setData(selectIssueElements);
				selectIssueAdapter.notifyDataSetChanged();

				calendarContainer.setVisibility(View.GONE);
			} else {
				selectIssueAdapter.resetCalendarFilter();
				selectIssueAdapter.setYear(yearsAdapter.getItem(yearsAdapter.getPosition()).value);
				selectIssueAdapter.setData(selectIssueElements);
				selectIssueAdapter.notifyDataSetChanged();

				calendarContainer.setVisibility(View.VISIBLE);
			}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * Holds either a copied key list or one key; run treats an empty list as single-key mode.
	 */
	private class TaskDeleteIssue implements Runnable {
		private List<IssueKey> keys = new ArrayList<IssueKey>();
		private IssueKey singleKey;

		TaskDeleteIssue(List<IssueKey> keys) {
			// Writing the keys to a Parcel and reading them back through IssueKey.CREATOR gives
			// this task its own IssueKey instances, apart from the caller's list.
			Parcel parcel = Parcel.obtain();
			parcel.writeTypedList(keys);
			parcel.setDataPosition(0);
			parcel.readTypedList(this.keys, IssueKey.CREATOR);
			parcel.recycle();
		}

		TaskDeleteIssue(IssueKey key) {
			singleKey = key;
		}

		public void run() {
			// In list mode, only keys still present in selectIssueElements become purge bundles,
			// in that list's order.
			pubMng.loadOfflinePublicationsData();

			ArrayList<Bundle> bundles = new ArrayList<Bundle>();
			if (keys.size() == 0) {
				Bundle bundle = new Bundle();
				bundle.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, singleKey);
				bundles.add(bundle);
			} else {
				for (SelectIssueElement element : selectIssueElements) {
					if (keys.contains(element.issueKey)) {
						Bundle bundle = new Bundle();
						bundle.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, element.issueKey);
						bundles.add(bundle);
					}
				}
			}
			// The dialog is shown before the purge command is queued. The ISSUES_WERE_PURGED handler, or
			// onStop, dismisses it.
			showPurgeIssueProgressDialog();
			issueMng.run(PurgeIssue.purgeIssue(bundles));
		}
	}

	/**
	 * Shows a confirmation naming the issue's date in "MMMM dd, yyyy" form; only OK queues the
	 * purge.
	 */
	private void deleteIssue(IssueKey issueKey) {
		new AlertDialog.Builder(this).setMessage(
				String.format(getString(R.string.to_delete_issue_confirmation),
						DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate())))
				.setTitle(R.string.confirm_deletion)
				.setIcon(R.drawable.ic_menu_delete)
				.setCancelable(true)
				.setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog is closed before the delete task is queued on the handler.
						dialog.cancel();
						postDelayed(new TaskDeleteIssue(issueKey));
					}
				})
				.create().show();
	}

	/**
	 * With one checked issue the fixed singular text is used; with 3 the several-issues text is
	 * formatted with 3.
	 */
	private void deleteSelectedIssues() {
		int count = getCheckedIssueCount();
		final String message;
		if (count == 1) {
			message = getString(R.string.to_delete_one_issue);
		} else {
			message = String.format(getString(R.string.to_delete_several_issues), count);
		}

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle(R.string.confirm_deletion)
				.setIcon(R.drawable.ic_menu_tick)
				.setCancelable(true)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves delete mode and unchecks every issue through cancelDelete.
						postDelayed(new Runnable() {
							public void run() {
								cancelDelete();
							}
						});
					}
				})
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The keys are collected when OK is pressed, not when the dialog opened.
						postDelayed(new TaskDeleteIssue(getSelectedIssueKeys(selectIssueElements)));
					}
				})
				.create()
				.show();
	}

	private void cancelDelete() {
		isDeleting = false;
		// A local copy of the volatile field makes the loop and setData work on the same list.
		List<SelectIssueElement> localSelectIssueElements = selectIssueElements;
		for (SelectIssueElement element : localSelectIssueElements) {
			element.checked = false;
		}
		selectIssueAdapter.setData(localSelectIssueElements);
		selectIssueAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	/**
	 * Keeps the elements' order; returns an empty list when nothing is checked.
	 */
	private ArrayList<IssueKey> getSelectedIssueKeys(List<SelectIssueElement> elements) {
		ArrayList<IssueKey> issueKeys = new ArrayList<IssueKey>();
		for (SelectIssueElement element : elements) {
			if (element.checked) {
				issueKeys.add(element.issueKey);
			}
		}
		return issueKeys;
	}

	private int getCheckedIssueCount() {
		int count = 0;
		List<SelectIssueElement> localSelectIssueElements = selectIssueElements;
		for (SelectIssueElement element : localSelectIssueElements) {
			if (element.checked) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A non-zero count wins over the mode: with 2 checked, title_issue_selected is shown with "2";
	 * otherwise the title follows isDeleting.
	 */
	private void setTitle() {
		int count = getCheckedIssueCount();
		if (count > 0) {
			setTitle(getString(R.string.title_issue_selected, String.valueOf(count)));
		} else {
			if (isDeleting) {
				setTitle(R.string.title_delete_issue);
			} else {
				setTitle(R.string.title_select_issue);
			}
		}
	}

	/**
	 * An inner class, so it can reach pubMng and the application context. The label is fixed at
	 * construction; only checked changes later.
	 */
	private class SelectIssueElement implements Comparable<SelectIssueElement> {
		private final IssueKey issueKey;
		private String label;
		private Date modified;
		private boolean checked;

		private SelectIssueElement(
				final IssueKey issueKey,
				final Date modified,
				final boolean checked
		) {
			this.issueKey = issueKey;
			this.checked = checked;
			this.modified = modified;

			// The issue description is used when USE_ISSUE_NAMES is set and the issue is known.
			// Otherwise, or when that description is null, the issue date is formatted as the
			// label.
			if (PROPERTY.USE_ISSUE_NAMES.isSet(getApplicationContext())) {
				SIssue issue = pubMng.getIssue(issueKey);
				if (issue != null) label =  issue.description;
			}

			if (label == null) {
				label = DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate()).toString();
			}
		}

		/**
		 * The modified dates break a tie only when both are non-null; equal keys with a missing
		 * date compare as equal.
		 */
		public int compareTo(SelectIssueElement lhs) {
			int result = issueKey.compareTo(lhs.issueKey);
			if (result == 0 && modified != null && lhs.modified != null) {
				result = modified.compareTo(lhs.modified);
			}
			return result;
		}

		public String toString() {
			return label;
		}
	}

	/**
	 * Keeps a filtered copy of the full list in elements. The year and month filters are off at
	 * -1, and skipNotDownloaded drops issues not downloaded. Setters only store values; setData
	 * applies them.
	 */
	private class SelectIssueAdapter extends CachedBaseAdapter {

		private volatile List<SelectIssueElement> elements = Collections.emptyList();
		private int year = -1;
		private int month = -1;
		private LayoutInflater inflater;
		private boolean skipNotDownloaded;

		public SelectIssueAdapter(final List<SelectIssueElement> elements) {
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			initElements(elements);
			// The cache is sized by the count after the first filtering.
			initCache(getFragmentManager(), this.elements.size(), CACHE_FRAGMENT_TAG);
		}

		public void setYear(int year) {
			this.year = year;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public void resetCalendarFilter() {
			year = -1;
			month = -1;
		}

		public void resetDownloadedFilter() {
			skipNotDownloaded = false;
		}

		public void setDownloadedFilter() {
			skipNotDownloaded = true;
		}

		public void setData(List<SelectIssueElement> elements) {
			initElements(elements);
		}

		/**
		 * An empty input leaves the previous filtered list unchanged. A month without a year is
		 * ignored, because only a year turns the filter on. Example: year Y with month
		 * Calendar.MARCH keeps an issue dated in March of Y and drops one from April of Y.
		 */
		private void initElements(List<SelectIssueElement> extElements) {
			boolean useFilter = false;
			if (!extElements.isEmpty()) {
				final List<SelectIssueElement> newElements =
						new ArrayList<SelectIssueElement>(extElements.size());
				// Only the YEAR and MONTH fields of this calendar are compared against each issue
				// date.
				final Calendar filter = GregorianCalendar.getInstance();
				if (year != -1) {
					filter.set(Calendar.YEAR, year);
					if (month != -1) {
						filter.set(Calendar.MONTH, month);
					}
					useFilter = true;
				}
				Calendar issueDate = GregorianCalendar.getInstance();
				for (SelectIssueElement extElement : extElements) {
					boolean match = false;
					if (useFilter) {
						issueDate.setTime(extElement.issueKey.getIssDate());
						if (issueDate.get(Calendar.YEAR) == filter.get(Calendar.YEAR)) {
							if (month == -1 || issueDate.get(Calendar.MONTH) == filter.get(Calendar.MONTH)) {
								match = true;
							}
						}
					}

					if (useFilter) {
						if (match) {
							newElements.add(extElement);
						}
					} else {
						newElements.add(extElement);
					}
				}
				// The downloaded-only filter runs after the calendar filter, on the already
				// narrowed list.
				if (skipNotDownloaded) {
					Iterator<SelectIssueElement> iterator = newElements.iterator();
					while (iterator.hasNext()) {
						SelectIssueElement element = iterator.next();
						boolean isDownloaded = RSSManager.isIssueDownloaded(ActivitySelectIssue.this, element.issueKey);
						if (!isDownloaded) {
							iterator.remove();
						}
					}
				}
				// Assigned only when complete, so getCount and getItem never see a partly built
				// list.
				elements = newElements;
			}

		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			// The position is used as the id, so ids are not stable across setData calls.
			return position;
		}

		/**
		 * The delete listener is attached once, when a cell is inflated; every other view state,
		 * including the button's tag, is set on each bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final SelectIssueElement selectIssueElement = (SelectIssueElement) getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_item_issue, null);

				final View deleteButton = convertView.findViewById(R.id.issuePreviewDeleteButton);
				deleteButton.setOnClickListener(deleteOnClickListener);

			}

			final String smallPreviewPath =
					fileStructure.getIssuePreviewPath128(
							fileStructure.getIssuePreviewFile(selectIssueElement.issueKey));
			// A 128 preview on disk is shown directly. Otherwise the cell gets a waiting image and
			// a preview download is requested; the DOWNLOAD_ISSUE_PREVIEW message then redraws the
			// grid, which finds the file.
			if (FileHelpers.exists(smallPreviewPath)) {
				loadPreview((ImageView) convertView.findViewById(R.id.issuePreviewImage), smallPreviewPath);
			} else {
				// A recycled cell shows the waiting image, not an earlier issue's cover (nor one
				// that a late decode for that issue brings: the view no longer names its file).
				ImageView previewImage = (ImageView) convertView.findViewById(R.id.issuePreviewImage);
				previewImage.setTag(null);
				previewImage.setImageResource(R.drawable.test_wait_please);
				issueMng.run(
						DownloadIssuePreview.create(
								selectIssueElement.issueKey,
								pubMng.getIssuePreviewUrl(selectIssueElement.issueKey)));
			}

			// The downloaded state drives the darkening overlay, the red check and the delete
			// button below.
			final boolean isDownloaded = RSSManager.isIssueDownloaded(
					ActivitySelectIssue.this, selectIssueElement.issueKey);

			convertView.findViewById(R.id.issuePreviewDarkeningImage)
					.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);

			convertView.findViewById(R.id.issuePreviewCheckRed)
					.setVisibility(selectIssueElement.checked && isDownloaded
							? View.VISIBLE : View.GONE);

			convertView.findViewById(R.id.issuePreviewProgressBar).setVisibility(
					RSSManager.isIssueDownloadWasStarted(ActivitySelectIssue.this, selectIssueElement.issueKey)
							? View.VISIBLE
							: View.GONE
			);

			((TextView) convertView.findViewById(R.id.issuePreviewLabel)).setText(selectIssueElement.toString());

			final View deleteButton = convertView.findViewById(R.id.issuePreviewDeleteButton);
			// The per-cell delete button appears only outside delete mode and only for downloaded
			// issues.
			deleteButton.setVisibility(
					!isDeleting && isDownloaded
							? View.VISIBLE
							: View.GONE);
			deleteButton.setTag(selectIssueElement.issueKey);
			return convertView;
		}

		public int getYearFilter() {
			return year;
		}

		public int getMonthFilter() {
			return month;
		}
	}

	/**
	 * Tracks its check mark in two fields. initCheckedPosition is applied once in getView and then
	 * cleared. previousPosition is the last checked entry, which getPosition returns. Entries
	 * whose year or month has no issues are disabled and cannot be clicked.
	 */
	public static class CalendarAdapter extends ArrayAdapter<CalendarAdapter.Element>
			implements AdapterView.OnItemClickListener {

		int initCheckedPosition = -1;
		int previousPosition = -1;

		/**
		 * Used for years; both positions start at the checked position given. The other
		 * constructor, used for months, leaves both at -1, so the months adapter's getPosition
		 * stays -1.
		 */
		public CalendarAdapter(final Context context, final int resource, final int textViewResourceId, final List<Element> objects, final int initCheckedPosition) {
			super(context, resource, textViewResourceId, objects);
			this.initCheckedPosition = initCheckedPosition;
			this.previousPosition = initCheckedPosition;
		}

		public CalendarAdapter(final Context context, final int textViewResourceId, final List<Element> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).enabled;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					final View child = viewGroup.getChildAt(i);
					child.setEnabled(getItem(position).enabled);
					// The starting check is set on the first CheckedTextView child at that
					// position. Clearing the field then stops later rebinds from checking it
					// again.
					if (initCheckedPosition == position) {
						if (child instanceof CheckedTextView) {
							((CheckedTextView) child).setChecked(true);
							initCheckedPosition = -1;
						}
					}
				}
			} else {
				view.setEnabled(getItem(position).enabled);
			}

			return view;
		}

		public int getPosition() {
			return previousPosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (previousPosition != -1) {
				((CheckedTextView) parent.getChildAt(previousPosition).findViewById(R.id.year)).setChecked(false);
				((CheckedTextView) view.findViewById(R.id.year)).setChecked(true);
				previousPosition = position;
			} else {
				((CheckedTextView) view.findViewById(R.id.year)).setChecked(true);
				previousPosition = position;
			}
		}

		/**
		 * Builds the NUM_OF_YEARS years ending at the current year, each enabled when the
		 * publication, or any publication for a null name, has issues that year. By default the
		 * last entry (position NUM_OF_YEARS - 1 = 3), the current year, is checked.
		 */
		public static CalendarAdapter newYearsAdapter(
				final Context context,
				final PublicationManager pubMng,
				final String publicationName,
				final int position
		) {
			final Set<Integer> years;
			if (publicationName != null) {
				years = pubMng.getAvailableYears(publicationName);
			} else {
				years = pubMng.getAvailableYears();
			}

			final ArrayList<CalendarAdapter.Element> elements = new ArrayList<Element>();
			final Calendar calendar = GregorianCalendar.getInstance();
			// Starts NUM_OF_YEARS - 1 years back: with current year Y and 4 years, the calendar is
			// set to Y-3.
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - NUM_OF_YEARS + 1);
			for (int i = 0; i < NUM_OF_YEARS; i++) {
				elements.add(new CalendarAdapter.Element(
						Calendar.YEAR,
						calendar.get(Calendar.YEAR),
						years.contains(calendar.get(Calendar.YEAR))));
				// Rolling moves only the YEAR field up by one, so the loop adds Y-3, Y-2, Y-1 and
				// Y.
				calendar.roll(Calendar.YEAR, true);
			}

			return position != -1 ? new CalendarAdapter(
					context, R.layout.grid_element_year, R.id.year, elements, position
			) : new CalendarAdapter(
					context, R.layout.grid_element_year, R.id.year, elements, NUM_OF_YEARS - 1);
		}

		/**
		 * Twelve entries whose values are Calendar month constants 0 to 11, each enabled when the
		 * year has issues in that month.
		 */
		private static CalendarAdapter newMonthsAdapter(
				final Context context,
				final PublicationManager pubMng,
				final String publicationName,
				final int year
		) {
			final ArrayList<CalendarAdapter.Element> elements = new ArrayList<Element>();
			final Set<Integer> months;
			if (publicationName != null) {
				months = pubMng.getAvailableMonths(publicationName, year);
			} else {
				months = pubMng.getAvailableMonths(year);
			}

			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.JANUARY, months.contains(Calendar.JANUARY)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.FEBRUARY, months.contains(Calendar.FEBRUARY)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.MARCH, months.contains(Calendar.MARCH)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.APRIL, months.contains(Calendar.APRIL)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.MAY, months.contains(Calendar.MAY)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.JUNE, months.contains(Calendar.JUNE)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.JULY, months.contains(Calendar.JULY)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.AUGUST, months.contains(Calendar.AUGUST)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.SEPTEMBER, months.contains(Calendar.SEPTEMBER)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.OCTOBER, months.contains(Calendar.OCTOBER)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.NOVEMBER, months.contains(Calendar.NOVEMBER)));
			elements.add(new CalendarAdapter.Element(Calendar.MONTH, Calendar.DECEMBER, months.contains(Calendar.DECEMBER)));

			return new CalendarAdapter(
					context, R.layout.grid_element_month, elements
			);
		}

		/**
		 * key is a Calendar field, YEAR or MONTH, and picks how toString renders value: as the
		 * year number or as a month name.
		 */
		public static class Element {
			int key;
			int value;
			boolean enabled;

			public Element(int key, int value, boolean enabled) {
				this.key = key;
				this.value = value;
				this.enabled = enabled;
			}

			public Element(int key, int value) {
				this(key, value, false);
			}

			@Override
			public String toString() {
				if (Calendar.YEAR == key)
					return String.valueOf(value);
				else if (Calendar.MONTH == key) {
					// value is a 0-based Calendar month index into the default locale's month
					// names.
					return DateFormatSymbols.getInstance().getMonths()[value];
				} else return super.toString();
			}
		}
	}

	/**
	 * Opens this activity for the SELECT_ISSUE result. When DISABLE_PUBLICATIONS is set, no name
	 * is passed, so every publication's issues are listed.
	 */
	static void start(final Activity activity, final String pubName) {
		Intent intent = new Intent(activity, ActivitySelectIssue.class);
		intent.setAction(Intent.ACTION_VIEW);
		if (!PROPERTY.DISABLE_PUBLICATIONS.isSet(activity.getApplicationContext())) {
			intent.putExtra(S.bundle.PUBNAME, pubName);
		}
		activity.startActivityForResult(intent, RequestReturnCode.SELECT_ISSUE);
	}

	private void showPurgeIssueProgressDialog() {
		// The dialog is indeterminate and cannot be cancelled by the user; only
		// dismissPurgeIssueProgressDialog closes it.
		purgeDialog = ProgressDialog.show(this, "", "Delete selected issue", true, false);
	}

	private void dismissPurgeIssueProgressDialog() {
		if (purgeDialog != null) {
			purgeDialog.dismiss();
			purgeDialog = null;
		}
	}
}
