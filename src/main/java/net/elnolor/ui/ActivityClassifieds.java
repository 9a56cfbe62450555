/*
 * Shows the classified-ad categories as a grid of images and names, and opens a category's ads
 * when a cell is tapped. onCreate starts the category download through RSSManager and opens a
 * progress dialog. HandlerImpl receives the download reports, and on success it has
 * PublicationManager parse the categories and rebinds the grid. The inner adapter then reads its
 * count and cells from that shared manager. A non-empty category opens ActivityClassifiedsAds with
 * its position, and an empty one shows a toast instead.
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

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAdCategory;

public class ActivityClassifieds extends AbstractActivity
{
	//---------------------------INTERNAL CLASSES-----------------------------//
	public class CwGridAdapterClassifieds extends BaseAdapter
	{
		private Context mContext;

		public CwGridAdapterClassifieds(Context c)
		{
			mContext = c;
		}

		public int getCount()
		{
			// The count is read fresh on each call, so after parsing, rebinding the grid picks up
			// the new categories.
			return pubMng.getClassifiedAdsCategoriesCount();
		}

		public Object getItem(int position)
		{
			// The item is the position itself, boxed as an Integer; the matching category is
			// looked up again in getView.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled cell is reused as is, and a new one is inflated from grid_item only when
			// the grid passes null.
			if (convertView == null)
			{
				LayoutInflater Inflater = 
	    	       (LayoutInflater)mContext.getSystemService
	    	       (Context.LAYOUT_INFLATER_SERVICE);    
	    		convertView = Inflater.inflate(R.layout.grid_item,null);    	           
	    	}
		      
			// A null category gets a placeholder image and a position label instead of its image
			// and name.
			ClassifiedAdCategory cat = pubMng.getClassifiedAdsCategory(position);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.idImage);
			if (iv != null)
			{
				iv.setAdjustViewBounds(false);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (cat != null)
				{
					Uri uri = Uri.parse(cat.imageUrl);
					iv.setImageURI(uri);
				}
				else
				{
					iv.setImageResource(R.drawable.test_wait_please);
				}
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.idText);
			if (tv != null)
			{
				if (cat != null)
				{
					tv.setText(cat.name);
				}
				else
				{
					// The label counts from 1, so position 0 reads "Position: 1".
					tv.setText("Position: "+(position+1));
				}
			}
			return convertView;
		}      		
	}
	//-----------------------------MAIN-----------------------------------//
	Activity mContext;
	GridView mGrid;
			
	CwGridAdapterClassifieds mAdapter;		
	
	//-------------Common fields-----------
	protected static final String TAG = "DownloadClassifiedAdsCategories";
	/**
	 * The request code passed to startActivityForResult when a category's ads are opened.
	 */
	protected static final int REQUEST_RETURN_CODE_CL_ADS = 0x78;
	
	private PublicationManager pubMng = null;
	/**
	 * Built during field initialisation on the UI thread, so it is bound to that thread's looper
	 * and every download report runs on the UI thread.
	 */
	private Handler handler = new HandlerImpl();
	private ProgressDialog dlgProgress = null;
	/**
	 * Set in onDestroy and checked by the handler, because reports can still arrive after the
	 * activity is gone.
	 */
	private boolean bDestroyed = false;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle sis) 
    {
        super.onCreate(sis);
        // Preset so that every way of leaving this screen reports RESULT_OK.
        setResult(RESULT_OK);
        
        mContext = this;
        setContentView(R.layout.act_grid);
        mGrid = (GridView)findViewById(R.id.grid_layout);  
        pubMng =  PublicationManager.getInstance(getApplicationContext());   
        
        mAdapter = new CwGridAdapterClassifieds(this);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				RunADS(position);
			}        	
        }); 
        
        setTitle(getString(R.string.classifieds_categories));
        RSSManager rssMng = RSSManager.getInstance(getApplicationContext());
        // Reports arrive through the main queue only after onCreate returns, so the dialog created
        // on the next line already exists when the first report is handled.
        rssMng.downloadClassifiedAdsCategories(handler);
        ProgressCreate();
    }
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		bDestroyed = true;
	}
	    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuItem mi1 = menu.add(getString(R.string.close));
        mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi1.setIcon(R.drawable.icon_close);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// The item is identified by comparing its title with the close string, so the close title
    	// must stay distinct from any other item's title.
    	String strText = item.getTitle().toString();
    	boolean retval = false;
    	if (strText.equals(getString(R.string.close)))
    	{
    		finish();
    	}    	
    	// Returns true for every item, whether or not it was close.
    	retval = true;
    	return retval;
    }
    
    //-----------------------------------OPEN ACTIVITY-----------------------------------------//
    void RunADS(int position)
    {
    	// Taking the count from the category chooses the branch: a count of 0 shows a toast naming
    	// the category, anything else opens the ads screen.
    	int iSize = pubMng.getClassifiedAdsCategory(position).count;
    	if (iSize != 0)
    	{
    		Intent intent = new Intent(mContext, ActivityClassifiedsAds.class);
    		intent.setAction(Intent.ACTION_VIEW);	
			Bundle bundle = new Bundle();
			// The next screen receives the grid position as "CAT_POSITION", so it stays valid only
			// while the manager's category order is unchanged.
			bundle.putInt("CAT_POSITION", position);
			intent.putExtras(bundle);
			mContext.startActivityForResult(intent, REQUEST_RETURN_CODE_CL_ADS);					
    	}
    	else
    	{
    		Toast.makeText(this, 
    				getString(R.string.category_is_empty, 
    						  pubMng.getClassifiedAdsCategory(position).name), Toast.LENGTH_SHORT).show();
    	}
    }

    //----------------------------------UPDATE DATA-------------------------------------------//
    void UpdateGrid()
    {
    	// Setting the same adapter again makes the grid query getCount and rebuild every visible
    	// cell.
    	mGrid.setAdapter(mAdapter);
    }
    
    //-------------------------------HANDLER's------------------------------------------------//
	private class HandlerImpl extends Handler 
	{
        @Override
        public void handleMessage(Message msg) 
        {   
    		// arg1 carries the status (success, progress or neither), and arg2 carries a result
    		// code that is only logged.
    		final boolean success = msg.arg1 == DownloaderMessage.SUCCESS;
    		final boolean progress = msg.arg1 == DownloaderMessage.PROGRESS;
    		final int code = msg.arg2;
    		// A screen already closed or destroyed takes no report, nor shows or dismisses a dialog.
    		if (isFinishing() || bDestroyed)
    			return;

            switch (msg.what) 
            {
        	//------------------DOWNLOAD_CLASSIFIED_CATEGORIES------------------//
       		case DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES:
        		if (progress) 
        		{
        			// On progress, obj carries a Float percent; 42.5 formats as
        			// "DownloadClassifiedAdsCategories Progress: 42.50%".
        			Float percent = (Float)msg.obj;
        			String s = String.format("%s Progress: %.2f%%", TAG, percent);
        			Log.v(TAG, s);
        			
        			// Recreates the dialog if an earlier report has already removed it.
        			if (dlgProgress == null)
        				ProgressCreate();
        			if (dlgProgress != null)
        				dlgProgress.setMessage(s);
        		}
        		else if (success) 
        		{
        			ProgressDelete();
        			Log.v(TAG, String.format("COMPLETE. code = %d.", code));
        			// Parsing must come before UpdateGrid, or the rebound grid would still read
        			// the old count.
        			pubMng.parseClassifiedAdsCategories();
        			UpdateGrid();
        		}
        		else 
        		{
        			ProgressDelete();
        			Log.e(TAG, String.format("FAILED. code = %d.", code));
        		}
        		break;
        	}
        }	
	}
	
	void ProgressCreate()
	{
		// Keeps at most one dialog open, however many times this is called.
		if (dlgProgress == null)
		{
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getString(R.string.downloading_classified_categories));
			dlgProgress.setIndeterminate(true);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}
	}
	
	void ProgressDelete()
	{
		if(dlgProgress != null)
		{
			// The dialog is dismissed and the reference is dropped, so the next ProgressCreate
			// builds a new one.
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}
}
