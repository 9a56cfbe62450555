/*
 * Shows a single classified ad: its text with clickable links, a gallery of its images, and a
 * title with its place in the category. The ad is found in PublicationManager's map by category
 * name and position, both taken from the intent extras. onInit selects an ad, starts downloads for
 * any of its images that are missing from disk, and binds the text and gallery. Previous and next
 * menu items move around the category and wrap at either end. Each image download reports to
 * HandlerImpl, which shows progress and rebinds the gallery once that image finishes.
 */
package net.elnolor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.FileHelpers;

public class ActivityClassifiedsAd extends AbstractActivity
{
	//---------------------------INTERNAL CLASSES-----------------------------//
	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;

		public ImageAdapter(Context c)  
		{  
			mContext = c;  
		}  
		 
		@Override  
		public View getView(int position, View convertView, ViewGroup parent)  
		{
			// A new ImageView is built on every call, and the recycled convertView is not used.
			ImageView iv = new ImageView(mContext);
			if (arrImage != null)
			{
				//--GetImagePath--//
				String image_url = arrImage.get(position); 
				// Images are shown from their local files; any image not yet on disk shows the
				// not-found drawable until a later rebind.
				String imagePath = fileStructure.getClassifiedAdImageFile(image_url);
				boolean bExists = FileHelpers.exists(imagePath); 				
				if (bExists)
					iv.setImageURI(Uri.parse(imagePath));
				else
					iv.setImageResource(R.drawable.not_found_260);
				iv.setPadding(20, 20, 20, 20);
				// Each cell is 260 by 260 with 20 of padding on every side.
				iv.setLayoutParams(new Gallery.LayoutParams(260, 260));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setClickable(false);
			}
			return iv;  
		}  

		@Override  
		public int getCount()  
		{  
			// nImages is updated with arrImage in onInit and LoadAdImages, so the gallery's count
			// follows the selected ad.
			return nImages;  
		}  

		@Override  
		public Object getItem(int position)  
		{  
			return position;  
		}  

		@Override  
		public long getItemId(int position)  
		{  
			return position;  
		}
	}
	
	//-----------------------------MAIN-----------------------------------//
	Context mContext;	
	ImageAdapter mAdapter;
	
	Gallery gv;
	TextView tv;
	
	//-----------------Ads---------------
	String strCat;
	/**
	 * Number, text and image URLs of the selected ad, copied from the manager's map by onInit and
	 * LoadAdImages.
	 */
	String adNumb;
	String adText;
	ArrayList<String> arrImage;
	/**
	 * Size of the category's ad list, used for the title and as the wrap-around length in nextPos
	 * and prevPos.
	 */
	int numberOfAds = 0;
	int iAdPosition;
	int nImages = 0;
	
	//-------------Common fields-----------
	private PublicationManager pubMng = null;
	private RSSManager rssMng = null;
	private FileStructure fileStructure = null;
	private Handler handler = new HandlerImpl();
	private ProgressDialog dlgProgress = null;
	private boolean bDestroyed = false;
	
	/**
	 * Menu titles, cached once; onOptionsItemSelected tells the items apart by comparing titles
	 * with these strings.
	 */
	private String s_ActNext;
	private String s_ActPrev;
	private String s_Close;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle sis) 
    {
        super.onCreate(sis);
        setResult(RESULT_OK);
        
        mContext = this;        
        s_ActNext = getString(R.string.next_ad);
		s_ActPrev = getString(R.string.prev_ad);
		s_Close = getString(R.string.close);    
		
	    Bundle bundle = getIntent().getExtras();
	    // The category name is the key into the manager's ad map, and AD_POSITION is the index in
	    // that category's list.
	    strCat = bundle.getString("CATEGORY_NAME");
	    iAdPosition = bundle.getInt("AD_POSITION");
	    
        setContentView(R.layout.act_ad);
        gv = (Gallery)findViewById(R.id.idGallery);
        tv = (TextView)findViewById(R.id.idText);
        
        rssMng =  RSSManager.getInstance(getApplicationContext());
        pubMng =  PublicationManager.getInstance(getApplicationContext());
        fileStructure = FileStructure.getInstance(getApplicationContext());
      
   		mAdapter = new ImageAdapter(this);
   		// The adapter must exist before onInit, because onInit binds it to the gallery.
   		onInit(iAdPosition);
    }
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
        bDestroyed = true;
	}
	    
    void onInit(int iPosition)
    {
    	// The map is read again on every call, so moving between ads sees the manager's current
    	// lists.
    	HashMap<String, ArrayList<ClassifiedAd>> mapAds = pubMng.GetClassifiedAdsMap();
    	ArrayList<ClassifiedAd> arrAds = mapAds.get(strCat);
    	numberOfAds = arrAds != null ? arrAds.size() : 0;
    	
    	if (arrAds != null && numberOfAds > 0)
    	{
   		   	iAdPosition = iPosition;
   		   	adNumb = arrAds.get(iPosition).adnumber;
   		   	adText = arrAds.get(iPosition).description;
   		   	arrImage = arrAds.get(iPosition).imageUrls;
   		   	nImages = arrImage != null ? arrImage.size() : 0;
   		   	// Downloads start before the gallery is bound, so images still missing show the
   		   	// not-found drawable until their download reports back.
   		   	DownloadAdImages();
   		   	LoadAdImages(true);
    	}
    	else
    	{
    		iAdPosition = -1;
    		arrImage = null;
    		nImages = 0;
    		// A missing or empty category clears the image state and closes the screen.
    		finish();
    	}
    }

    void DownloadAdImages()
    {
    	// an ad may come without images
    	if (arrImage == null)
    		return;
    	for(String imageUrl : arrImage)
    	{
    		String imagePath = fileStructure.getClassifiedAdImageFile(imageUrl);
            if(!FileHelpers.exists(imagePath))
            {   
            	// One download is started for each missing image, and each of them reports
            	// separately to the handler.
            	rssMng.downloadClassifiedAdImage(handler, imageUrl);
            }
    	}
    }
    
    /**
     * Refreshes the ad's fields from the map at the current iAdPosition; the text is rebuilt only
     * when bLoadText is true.
     */
    void LoadAdImages(boolean bLoadText)
    {
    	HashMap<String, ArrayList<ClassifiedAd>> mapAds = pubMng.GetClassifiedAdsMap();
    	ArrayList<ClassifiedAd> arrAds = mapAds.get(strCat);
    	numberOfAds = arrAds != null ? arrAds.size() : 0;
    	
    	if (arrAds != null && numberOfAds > 0)
    	{
   		   	adNumb = arrAds.get(iAdPosition).adnumber;
   		   	adText = arrAds.get(iAdPosition).description;
   		   	arrImage = arrAds.get(iAdPosition).imageUrls;
   		   	nImages = arrImage != null ? arrImage.size() : 0;
    	}
		
    	if(bLoadText)
    	{
    		SpannableString s = new SpannableString(adText);
    		// Web addresses and e-mail addresses in the ad text become clickable spans.
    		Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    		tv.setText(s);
    	}
			    	
    	// Setting the adapter again makes the gallery re-query the count and rebuild every image
    	// view.
    	gv.setAdapter(mAdapter);
    	
    	// For category "Cars", position 2 and 5 ads, the title is "Cars. " followed by the ad
    	// string and " 3/5".
    	setTitle(strCat + ". " + getString(R.string.ad) + " " + (iAdPosition+1) + "/" + numberOfAds);    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuItem mi1 = menu.add(s_ActPrev);
        mi1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi1.setIcon(R.drawable.icon_go_prev);
        
        MenuItem mi2 = menu.add(s_ActNext);
        mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi2.setIcon(R.drawable.icon_go_next);
        
        MenuItem mi3 = menu.add(s_Close);
        mi3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi3.setIcon(R.drawable.icon_close);
        return true;
    }
    
    int nextPos()
    {
    	// Wraps forward: with 5 ads, position 4 goes to 0.
    	return (iAdPosition + 1) % numberOfAds;
    }
    
    int prevPos()
    {
    	// Wraps backward: with 5 ads, position 0 goes to 4.
    	return iAdPosition > 0 ? iAdPosition - 1 : numberOfAds - 1;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	String strText = item.getTitle().toString();
    	boolean retval = false;
    	
    	if (strText.equals(s_ActPrev))
    	{
    		onInit(prevPos());
    		retval = true;
    	}
    	else if (strText.equals(s_ActNext))
    	{
    		onInit(nextPos());
    		retval = true;
    	}
    	else if (strText.equals(s_Close))
    	{
    		setResult(RESULT_OK);
    		finish();
    		retval = true;
    	}   	

    	return retval;
    }
    
    //-------------------------------HANDLER's------------------------------------------------//
	private class HandlerImpl extends Handler 
	{
        @Override
        public void handleMessage(Message msg) 
        {   
    		final boolean progress = msg.arg1 == DownloaderMessage.PROGRESS;
    		final int code = msg.arg2;
    		// Downloads still report after the screen is closed, when a dialog can't be shown.
    		if (isFinishing() || bDestroyed)
    			return;

            switch (msg.what) 
            {
        	//-------------------DOWNLOAD_CLASSIFIED_AD_IMAGE-------------------//
       		case DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE:
       			
       			if (progress) 
        			{
        				// For image reports, arg2 holds the percent and obj holds the image URL;
        				// 40 gives "AdImage <url> Progress: 40%".
        				int percent = code;
        				String url = (String)msg.obj;
        				String s = String.format("AdImage %s Progress: %d%%", url, percent);
        				// ProgressCreate leaves dlgProgress set, so setting the message on the
        				// next line is safe.
        				ProgressCreate();
        				dlgProgress.setMessage(s);
        			}
        			else
        			{
        				// Any report other than progress, success or failure alike, closes the
        				// dialog and rebinds the gallery without touching the text.
        				ProgressDelete();
        				LoadAdImages(false);
        			}
                break;
        	}
        }	
	}
	
	void ProgressCreate()
	{
		if (dlgProgress == null)
		{
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getString(R.string.downloading_classified_ad_images));
			dlgProgress.setIndeterminate(true);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}
	}
	
	void ProgressDelete()
	{
		if(dlgProgress != null)
		{
			// The dialog is dismissed and the reference is dropped, so a later progress message
			// builds a new one.
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}
}
