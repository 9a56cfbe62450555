/*
 * Shows the classified ads of one category in a grid and lets the user step through the
 * categories. onInit clears the shared ad list, asks RSSManager to download the chosen category
 * and shows a progress dialog. Results come back as messages to HandlerImpl, which parses the ads
 * through PublicationManager, queues every ad image for download and rebuilds the grid as each
 * image finishes. The adapter reads the static arrAds list, so the list is shared by every
 * instance of this activity and stays null while a download is pending. Tapping a cell opens
 * ActivityClassifiedsAd with the category name and the tapped position.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.FileHelpers;

public class ActivityClassifiedsAds extends AbstractActivity
{
    /**
     * Log tag, and also the prefix of the progress text shown while the ad list downloads.
     */
    protected static final String TAG = "DownloadClassifiedAds";
    
    /**
     * Request code used when RunAD opens a single ad.
     */
    protected static final int REQUEST_RETURN_CODE_CL_AD = 121;

    /**
     * Name of the category now shown; it becomes the window title, is sent along with a tapped ad,
     * and lets the handler drop results for a category the user has already left.
     */
    String strCat;
    int iCatPosition;
    /**
     * Read again on every onInit and used by nextPos and prevPos to wrap around.
     */
    int numberOfCats;

    private String s_ActNext;
    private String s_ActPrev;
    private String s_Close;

    private FileStructure fileStructure;
    private PublicationManager pubMng;
    private RSSManager rssMng;
    CwGridAdapterClassifiedsAds mAdapter;

    Activity mContext;
    GridView mGrid;

    /**
     * Receives progress and completion for both the ad list and the ad images; the no-argument
     * Handler is bound to the looper of the thread that constructs the activity.
     */
    private Handler handler = new HandlerImpl();
    /**
     * Null whenever no dialog is showing, which is how ProgressCreate avoids opening a second
     * dialog.
     */
    private ProgressDialog dlgProgress = null;
    /**
     * Set in onDestroy so that download messages arriving later are ignored.
     */
    private boolean bDestroyed = false;
    
    /**
     * Static, so it outlives a single activity and is shared by all of them; null means the
     * current category's list has not arrived, and the adapter then reports zero cells.
     */
    static ArrayList<ClassifiedAd> arrAds;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The result is RESULT_OK from the start, so the caller sees success however this screen
        // is closed.
        setResult(Activity.RESULT_OK);
        mContext = this;
        
        s_ActNext = getString(R.string.next_cat);
        s_ActPrev = getString(R.string.prev_cat);
        s_Close   = getString(R.string.close);

        rssMng = RSSManager.getInstance(getApplicationContext());
        pubMng = PublicationManager.getInstance(getApplicationContext());
        fileStructure = FileStructure.getInstance(getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // The extras are dereferenced directly, so the caller must always supply them with the
        // start category index.
        iCatPosition = extras.getInt("CAT_POSITION");
        
        setContentView(R.layout.act_grid);

        mGrid = (GridView) findViewById(R.id.grid_layout);
        mAdapter = new CwGridAdapterClassifiedsAds(this);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                RunAD(position);
            }
        });

        // The first download starts only after the grid and adapter exist, because onInit notifies
        // the adapter.
        onInit(iCatPosition);
    }

    public void onDestroy()
    {
        super.onDestroy();
        bDestroyed = true;
    }

    void onInit(int iPosition)
    {   
    	numberOfCats = pubMng.getClassifiedAdsCategoriesCount();

    	arrAds = null;  //need to clear because we download async
    	// With arrAds null, getCount returns 0, so the grid empties instead of showing the
    	// previous category's ads.
    	mAdapter.notifyDataSetChanged();
        iCatPosition = iPosition;
        strCat = pubMng.getClassifiedAdsCategory(iPosition).name;
        // Results arrive later on handler as message DOWNLOAD_CLASSIFIED_ADS, so arrAds stays null
        // until then.
        rssMng.downloadClassifiedAds(handler, strCat);
        // An open dialog is reused, so switching category during a download does not stack a
        // second dialog.
        ProgressCreate();
        setTitle(strCat);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The items carry no ids, and onOptionsItemSelected tells them apart only by title, so the
        // three strings must differ.
        MenuItem mi1 = menu.add(s_ActPrev);
        mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi1.setIcon(R.drawable.icon_go_prev);
        
        MenuItem mi2 = menu.add(s_ActNext);
        mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi2.setIcon(R.drawable.icon_go_next);

        MenuItem miClose = menu.add(s_Close);
        miClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        miClose.setIcon(R.drawable.icon_close);

        return true;
    }

    /**
     * Wraps forward: with 5 categories, position 4 gives (4 + 1) % 5 = 0.
     */
    int nextPos()
    {
    	return (iCatPosition + 1) % numberOfCats;
    }

    /**
     * Wraps backward: position 0 gives numberOfCats - 1, which is 4 for 5 categories; any other
     * position steps down by one.
     */
    int prevPos()
    {
        return iCatPosition > 0
        		? iCatPosition - 1
        		: numberOfCats - 1;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The title is compared with the strings loaded in onCreate; any other title does nothing
        // but is still reported as handled.
        String strText = item.getTitle().toString();
        if (strText.equals(s_ActPrev))
        {
            onInit(prevPos());
        }
        else
        if (strText.equals(s_ActNext))
        {
            onInit(nextPos());
        }
        else
        if (strText.equals(s_Close))
            finish();
        return true;
    }

    /**
     * The position is also the index into arrAds, because getItemId and getItem both return the
     * position itself.
     */
    void RunAD(int position)
    {
        Intent intent = new Intent(mContext, ActivityClassifiedsAd.class);
        intent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        bundle.putString("CATEGORY_NAME", strCat);
        bundle.putInt("AD_POSITION", position);
        intent.putExtras(bundle);
        mContext.startActivityForResult(intent, REQUEST_RETURN_CODE_CL_AD);
    }

    /**
     * Builds one cell per ad in arrAds; getItem and getItemId both return the position rather than
     * an ad.
     */
    public class CwGridAdapterClassifiedsAds extends BaseAdapter
    {
        private Context mContext;
        public CwGridAdapterClassifiedsAds(Context c)
        {
            mContext = c;
        }
        public int getCount()
        {
            return null != arrAds ? arrAds.size() : 0;
        }
        public Object getItem(int position)
        {
            return position;
        }
        public long getItemId(int position)
        {
            return position;
        }
        /**
         * A new view is inflated on every call and convertView is never reused; the layout depends
         * on whether the ad's first image is already stored locally.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean bExists = false;
            String imagePath = null;
            
            // getCount returns 0 while arrAds is null, so positions are requested only once the
            // list is set.
            ArrayList<String> images = arrAds.get(position).imageUrls;
            if (null != images && images.size() > 0)
            {
                String image_url = images.get(0);
                // Only the first image URL decides the cell: FileStructure maps it to a local
                // path, and until that file has been downloaded the cell uses the text-only
                // layout.
                imagePath = fileStructure.getClassifiedAdImageFile(image_url);
                bExists = FileHelpers.exists(imagePath);
            }

            LayoutInflater Inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            // Views below are looked up with null checks, so either layout may lack idImage or
            // idText.
            View view = Inflater.inflate((bExists ? R.layout.grid_ad : R.layout.grid_ad_text), null);

            if (bExists)
            {
                ImageView iv = ((ImageView) view.findViewById(R.id.idImage));
                if (null != iv)
                {
                    iv.setAdjustViewBounds(false);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageURI(Uri.parse(imagePath));
                }
            }
            
            final TextView tv = ((TextView) view.findViewById(R.id.idText)); 
            if (null != tv)
            {
                tv.setText(arrAds.get(position).description);
            }
            
            return view;
        }
    }

    private class HandlerImpl extends Handler {

        @Override
        public void handleMessage(Message msg) 
        {
            // arg1 carries the status: SUCCESS, PROGRESS, or any other value, which is handled as
            // failure.
            boolean success = (msg.arg1 == DownloaderMessage.SUCCESS);
            boolean progress = (msg.arg1 == DownloaderMessage.PROGRESS);
            // arg2 is a result code for the log; for image downloads it also carries the progress
            // percentage.
            int code = msg.arg2;
            // Downloads still report after the screen is closed, when a dialog can't be shown.
            if (isFinishing() || bDestroyed)
                return;
            switch(msg.what)
            {
                case DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS: // classified ads download
                    if (progress)
                    {
                    	// List progress arrives as a Float in obj; a value of 42.5 is shown as
                    	// "... Progress: 42.50%".
                    	Float percent = (Float)msg.obj;
                    	String s = String.format(TAG + " Progress: %.2f%%", percent);
                    	Log.v(TAG, s);
                    	// Reopens the dialog if an earlier message had already dismissed it.
                    	ProgressCreate();
            			dlgProgress.setMessage(s);
                    }
                    else if (success) 
                    {
                    	ProgressDelete();
                        
                    	Log.v(TAG, String.format("COMPLETE. code = %d.",code));

						// On success, obj holds the name of the category that was downloaded.
						String categoryName = (String)msg.obj;
						if (!categoryName.equals(strCat))
							break; // the ads of a category the user has since left
						
						// parse newly downloaded ad list back into memory
						HashMap<String, ArrayList<ClassifiedAd>> mapAds = pubMng.parseClassifiedAds(categoryName);
						arrAds = mapAds.get(categoryName); // these are just ads for the current category
						
						// A null list from the parser counts as empty.
						final int kkSize = null != arrAds ? arrAds.size() : 0;
						// Every image URL of every ad is queued; each finished image refreshes the
						// grid through message DOWNLOAD_CLASSIFIED_AD_IMAGE.
						for (int kk = 0; kk < kkSize; ++kk)
						{
							ArrayList<String> imList = arrAds.get(kk).imageUrls;
							if (null != imList)
								for (String imageUrl : imList)
									rssMng.downloadClassifiedAdImage(handler, imageUrl);
						}
						
						// An empty category shows a toast and closes the whole screen instead of
						// leaving an empty grid.
						if (kkSize > 0)
						{
							UpdateGrid();
						}
						else
						{
							Toast.makeText(mContext, getString(R.string.category_contains_empty_ad_list, categoryName), Toast.LENGTH_SHORT).show();
							
							finish();
						}							
                    } 
                    else
                    {
                    	// A failed list download only closes the dialog and logs; the grid stays
                    	// empty.
                    	ProgressDelete();
                    	Log.e(TAG, String.format("FAILED. code = %d.",code));
                    }
                    break;

                case DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE: // classified ad image download
                    if (progress)
                    {
                    	// Image progress takes arg2 as a whole-number percentage.
                    	Float percent = (float) code;
                    	String s = String.format("Downloading Ad Images... Progress: %.2f%%", percent);
                    	Log.v(TAG, s);
                    	ProgressCreate();
            			dlgProgress.setMessage(s);
                    }
                    else
                    {
                    	// Every non-progress image message, success or failure, closes the dialog
                    	// and rebuilds the grid, so cells whose files now exist switch to the
                    	// image layout.
                    	ProgressDelete();
                        UpdateGrid();
                    }
                    break;
            }
        }
    }

    /**
     * Setting the same adapter again makes the grid drop its cells and call getView afresh for
     * each visible position.
     */
    void UpdateGrid()
    {
        mGrid.setAdapter(mAdapter);
    }

    /**
     * Creates and shows a non-cancelable, indeterminate dialog only when none is open; after that
     * the handler only changes its message.
     */
    void ProgressCreate()
    {
    	if (dlgProgress == null)
    	{
	        dlgProgress = new ProgressDialog(this);
	        dlgProgress.setMessage(getString(R.string.downloading_classifieds));
	        dlgProgress.setIndeterminate(true);
	        dlgProgress.setCancelable(false);
	        dlgProgress.show();
    	}
    }
    
    /**
     * Clearing the field lets the next ProgressCreate build a new dialog.
     */
    void ProgressDelete()
    {
    	if (dlgProgress != null)
    	{
	    	dlgProgress.dismiss();
	    	dlgProgress = null;
    	}
    }
    
}
