/*
 * Shows the stories of an issue, or of a search result, as swipeable pages in a ViewPager fed by a
 * StoryCursor through a StoryPagerAdapter. onCreate reads its parameters through init, from the
 * launch intent or from saved state, and builds the adapter with the three size tables indexed by
 * fontSizeIndex. It then moves the pager to the cursor's current entity and asks RSSManager once
 * for each distinct story style sheet. Download replies arrive in HandlerImpl, which attaches the
 * style sheet path and blocks to matching cursor items and refreshes the adapter. Page changes
 * close the running statistic and open one for the new story, and back or home returns the current
 * page key to the caller.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.story.StoryCursor;
import net.elnolor.ui.story.StoryCursorItem;
import net.elnolor.ui.story.StoryPagerAdapter;
import net.elnolor.ui.story.StoryPagerItem;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

public class ActivityStory extends AbstractActivity
{
	// Incoming Parameters
	public final static String PARAM_STORY_ID = "PARAM_STORY_ID";
	/**
	 * Serves as the key of the launch extra, of the saved-state entry and of the
	 * shared-preferences entry for the chosen font size index.
	 */
	public final static String FONT_SIZE_INDEX = "FONT_SIZE_INDEX";

	// Frame work classes
	private ViewPager pager;
	private StoryPagerAdapter storyPagerAdapter;
	/**
	 * Entity indexes in this cursor are used directly as pager positions, as in
	 * getEntity(pager.getCurrentItem()).
	 */
	private StoryCursor storyCursor;
	private IssueKey issueKey;
	
	// Story font sizes 
	private static WebSettings.TextSize[] BODY_TEXT_SIZES = new WebSettings.TextSize[]{
		WebSettings.TextSize.SMALLER, 
		WebSettings.TextSize.NORMAL,
		WebSettings.TextSize.LARGER
	};
	/**
	 * The three size tables run in parallel and are indexed by fontSizeIndex, so they must keep
	 * the same length; index 1 gives NORMAL body text, title 30 and caption 20.
	 */
	private static int[] TITLE_TEXT_SIZES = new int[]{24, 30, 33};
	private static int[] GALLERY_CAPTION_SIZES = new int[]{16, 20, 26};
	/**
	 * Selects a row of the size tables; init caps it at 2, and the seek bar writes it directly.
	 */
	private int fontSizeIndex;
	
	// Managers
	private RSSManager rssManager;
	private FileStructure structure;
	private StatisticsManager statMgr;
	
	// Search related
	private boolean bSearch = false;
	/**
	 * Set only in search mode; it is written to saved state so that init can rebuild the search
	 * cursor.
	 */
	private StorySearchResult searchStoryItems = null;
	/**
	 * Receives the replies to the rssManager.downloadStyleSheet calls made in requestStyleShits.
	 */
	private Handler handler = new HandlerImpl();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);	
		actionBar.setDisplayShowHomeEnabled(false);
		
		rssManager = RSSManager.getInstance(getApplicationContext());
        statMgr = StatisticsManager.getInstance(getApplicationContext());
        structure = FileStructure.getInstance(getApplicationContext());
        
		// A fresh start reads the intent extras, and a recreation reads the bundle that
		// onSaveInstanceState wrote.
		init(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

		// Main controls 
		pager = (ViewPager)findViewById(R.id.stories);
        storyPagerAdapter = new StoryPagerAdapter(this, storyCursor);
        // The initial sizes come from the same index as the seek bar; index 2, for example, gives
        // LARGER body text, title 33 and caption 26.
        storyPagerAdapter.setBodyTextSize(BODY_TEXT_SIZES[fontSizeIndex]);
        storyPagerAdapter.setTitleTextSize(TITLE_TEXT_SIZES[fontSizeIndex]);
        storyPagerAdapter.setGalleryCaptionTextSize(GALLERY_CAPTION_SIZES[fontSizeIndex]);
        storyPagerAdapter.setEvent(new StoryPagerAdapter.StoryPagerAdapterEvent()
        {
			@Override
			public void onChangePosition(int oldPosition, int newPosition)
			{
				// Shows the new position as a one-based number out of the total number of stories.
				ActivityStory.this.setTitle(newPosition, storyCursor.getTotalNumberOfStories());
				// Statistics
				closeStatistic();
				StoryCursorItem item = storyCursor.getEntity(newPosition);
				// When the cursor has no entity at the new position, the title is still updated
				// but no statistic is opened.
				if(item != null){
					addStatistic(statMgr.openStory(item.pageKey, item.story));
				}
			}
			@Override
			public void onGallerySingleTap(StoryPagerItem pItem, int itemIndex)
			{
				// The gallery opens for the story at the current pager position; onActivityResult
				// later applies a GALLERY result to that same page.
				StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
				ActivityGallery.startActivity(ActivityStory.this, item.pageKey, itemIndex, pItem.story.getDefaultGallery(), pItem.story.id, 
						structure.storyFolder(pItem.issueKey, pItem.sectionName) + File.separator);
			}
		});
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
        	@Override
        	public void onPageScrollStateChanged(int state)
        	{
        		if(state == ViewPager.SCROLL_STATE_IDLE)
        		{
        			// nudge the pager once scrolling has settled
        			ActivityStory.this.pager.scrollBy(1, 0);
        		}
        	}
        });
        pager.setAdapter(storyPagerAdapter);
        // Called after setAdapter, because the pager can only move to a position its adapter
        // provides.
        pager.setCurrentItem(storyCursor.getCurrentEntityIndex());
        // Style sheets are requested only once the adapter is attached, so that HandlerImpl's
        // notifyDataSetChanged reaches the pager.
        requestStyleShits(storyCursor);
	}
	
	/**
	 * Walks every cursor entity and skips those that are not of type STORY or that have no style
	 * sheet key. It requests each remaining key once, so five stories that share two keys lead to
	 * two downloads.
	 */
	void requestStyleShits(StoryCursor cursor)
	{
		Set<StyleSheetKey> set = new HashSet<StyleSheetKey>();
		for(int i=0;i<=cursor.getNumberOfEntities()-1;i++)
		{
			StoryCursorItem e = cursor.getEntity(i);
			if(!e.type.equals(StoryCursor.STORY))
				continue;
			if(e.styleSheetKey == null)
				continue;
			if(!set.contains(e.styleSheetKey))
			{
				rssManager.downloadStyleSheet(handler, e.styleSheetKey);
				set.add(e.styleSheetKey); // to reduce redundancy
			}
		}
	}

	private void init(Bundle params)
	{
		// get initialization parameters
		issueKey = (IssueKey)params.getParcelable(S.bundle.ISSUE_KEY);
		// The bundle value comes first, then the stored preference, then 1. With neither set, the
		// index is 1, which gives NORMAL, 30 and 20.
		fontSizeIndex = params.getInt(FONT_SIZE_INDEX, getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE).getInt(FONT_SIZE_INDEX,1));
		// Clamps values above 2 so that indexing the three-entry size tables stays in range.
		if(fontSizeIndex>2)
			fontSizeIndex = 2;
		
		bSearch = params.getBoolean(S.bundle.B_SEARCH);
		
		// get story cursor
		if(bSearch)
		{
			// In search mode the cursor is built from the results stored in the bundle; otherwise
			// it is built from the issue key and the story id extra.
			searchStoryItems = new StorySearchResult(params);
			storyCursor = StoryCursor.getInstanceForStory(this, searchStoryItems);
		}
		else
		{
			storyCursor = StoryCursor.getInstanceForStory(this, issueKey, 
					params.getString(PARAM_STORY_ID), null, null);
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the keys that init reads back when the activity is recreated.
		outState.putParcelable(S.bundle.ISSUE_KEY, issueKey);
		outState.putBoolean(S.bundle.B_SEARCH, bSearch);
		outState.putInt(FONT_SIZE_INDEX, fontSizeIndex);
		if(searchStoryItems != null) // save search items
			searchStoryItems.saveToBundle(outState);
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // The pager already exists here, since onCreate ran first, so its restored position can
        // drive the title.
        setTitle(pager.getCurrentItem(), storyCursor.getTotalNumberOfStories());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// add font size seek bar as action view menu item
		View  view = getLayoutInflater().inflate(R.layout.textsize_seeking_bar, null);
		// The first menu item hosts the font-size seek bar as its action view; moving the bar
		// resizes the text and stores the new index.
		menu.add(getResources().getString(R.string.font_size)).
        	setActionView(view).
        	setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The seek bar progress is used directly as the index into the size tables.
				fontSizeIndex = progress;
				setFontSize(fontSizeIndex);
			}
		});
        seekBar.setProgress(fontSizeIndex);
		// adding menus    
        IconCache iCache = IconCache.getInstance(getApplicationContext());
        // The item ids are the string resource ids, which onOptionsItemSelected compares against.
        CommonUtils.initMenuItem(iCache, menu.add(0, R.string.search, 0, R.string.search), true, MenuItem.SHOW_AS_ACTION_IF_ROOM, IconCache.ICON.SEARCH);
        CommonUtils.initMenuItem(iCache, menu.add(0, R.string.information, 0, R.string.information), true, MenuItem.SHOW_AS_ACTION_IF_ROOM, IconCache.ICON.HELP);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(R.string.search == item.getItemId())
		{
			ActivitySearch.start(this, issueKey);
		}
		else if(R.string.information == item.getItemId())
		{
			ActivityWebAbout.start(this, ActivityWebAbout.CONTENT_TYPE_STORY_ABOUT);
		}
		else if(android.R.id.home == item.getItemId()) {
			// app icon in action bar clicked; return to caller
			setResultAndFinish();
		}
		// Returns true for every item, including items it does not recognise.
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        	case RequestReturnCode.GALLERY:
        		// Passes the gallery position returned by the gallery activity to the page
        		// currently shown, using 0 when the extra is absent.
        		storyPagerAdapter.setGalleryPosition(pager.getCurrentItem(), data.getIntExtra(ActivityGallery.PARAM_POSITION, 0));
        		break;
        	default:
        		break;
        }
	}


	private void setTitle(int index, int count)
	{
		// Index -1 stands for no current page and blanks the title. Otherwise index 0 with a count
		// of 12 passes 1 and 12 to article_title.
		if(index == -1)
			setTitle("");
		else
			setTitle(getString(R.string.article_title, Integer.valueOf(index + 1), Integer.valueOf(count)));
	}


	@Override
	public void onBackPressed()
	{
		setResultAndFinish();
	}
	

	private void setResultAndFinish()
	{
		Bundle bundle = new Bundle();
		// The result carries the current page's key only when the cursor has an entity at that
		// position.
		StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
		if(item != null)
			bundle.putParcelable(S.bundle.PAGE_KEY, item.pageKey);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
		super.onBackPressed();		
	}
	

	private void setFontSize(int fontSizeIndex)
	{
		// Applies all three sizes to the adapter together. The index is also stored, so the next
		// start picks it up through init.
		storyPagerAdapter.setTextSize(TITLE_TEXT_SIZES[fontSizeIndex],
                GALLERY_CAPTION_SIZES[fontSizeIndex],
                BODY_TEXT_SIZES[fontSizeIndex]);
		SharedPreferences preferences = getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);
    	preferences.edit().putInt(ActivityStory.FONT_SIZE_INDEX, fontSizeIndex).commit();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Opens a fresh statistic for the page shown when the activity comes back after being
		// stopped.
		StoryCursorItem item = storyCursor.getEntity(pager.getCurrentItem());
		if(item != null)
			addStatistic(statMgr.openStory(item.pageKey, item.story));
	}


	/**
	 * Start story activity for a single issue.
	 */
    static void start(Activity activity, IssueKey key, File file, String id)
	{
		// The extras carry the search flag off, the issue key and the story id that init reads.
		// The launch asks for a result under RequestReturnCode.STORY, which setResultAndFinish
		// supplies.
		Intent intent = new Intent(activity, ActivityStory.class);
		Bundle bundle = new Bundle();
		bundle.putString(S.bundle.FILE_NAME, file.getAbsolutePath());
		bundle.putBoolean(S.bundle.B_SEARCH, false);
		bundle.putParcelable(S.bundle.ISSUE_KEY, key);
		bundle.putString(ActivityStory.PARAM_STORY_ID, id);
		intent.putExtras(bundle).setAction(Intent.ACTION_VIEW);
		activity.startActivityForResult(intent, RequestReturnCode.STORY);
	}
    
	/**
     * Start story activity from search.
     */
    static void start(ActivitySearch activity, int cursorPosition, StorySearchResult.Item item, IssueKey currentIssueKey, StorySearchResult results)
    {
		final Bundle bundle = new Bundle();
		// The issue key comes from the hit's own page key. The current issue's name and date are
		// stored separately under the search keys.
		bundle.putParcelable(S.bundle.ISSUE_KEY, item.pageKey.getIssueKey());
		bundle.putString(S.bundle.FILE_NAME, item.hotSpotFileName);
		bundle.putBoolean(S.bundle.B_SEARCH, true);
		bundle.putString(S.bundle.SEARCH_PUBNAME, currentIssueKey.getPubName());
		bundle.putString(S.bundle.SEARCH_PUBDATE, currentIssueKey.getIssDateString());
		// The chosen position is marked in the results before they are saved, so the saved results
		// carry that selection. Unlike the single-issue start, this launch asks for no result.
		results.SetSel(cursorPosition);
		results.saveToBundle(bundle);
		final Intent intent = new Intent(activity, ActivityStory.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtras(bundle);
		activity.startActivity(intent);
    }

    
    /**
     * Handles style sheet download replies; other message types are ignored.
     */
    private class HandlerImpl extends Handler
	{
		@Override
		public void handleMessage(Message aMessage)
		{
			int responseCode = aMessage.arg2;
			
			switch(aMessage.what)
			{
				case DownloaderMessage.DOWNLOAD_STYLESHEET:
				{
					// Only HTTP status 200 or 304 (not modified) lets the style sheet be applied.
					if(!((responseCode == 200) || (responseCode == 304)))
						break;
					StyleSheetKey key = (StyleSheetKey)aMessage.obj;
					// global style sheets are not applied here
					if(key.isGlobal())
						break; 
					// update entities using this stylesheet key
					String xslRelativePath = FileHelpers.getRelativePath(
							new File(structure.storyFolder(key)), 
							new File(structure.getStylesheetFolder(key)));
					// One TBlocksXml is built per reply and shared by every matching item.
					TBlocksXml blocks = TBlocksXml.create(ActivityStory.this, structure.getStylesheetFolder(key));
					for(int i=0;i<=storyCursor.getNumberOfEntities()-1;i++)
					{
						StoryCursorItem e = storyCursor.getEntity(i);
						if(e.doesStyleSheetMatch(key)){
							e.xslRelativePath = xslRelativePath;
							e.blocksXml = blocks;
						}
					}
					// Lets the adapter pick up the changed items.
					storyPagerAdapter.notifyDataSetChanged();
					break;
				}
				default:
					break;
			}
		}
	} 
}
