/*
 * Displays a swipeable full-screen gallery of images with a caption bar and a row of index dots,
 * and returns the last viewed position to its caller. startActivity packs the page key, image
 * list, start position, gallery id and optional story folder. onCreate unpacks them, styles the
 * caption bar and builds a ViewPager whose pages the inner adapter inflates on demand. Each page
 * change runs setPosition, which records an image-open statistic and refreshes the caption and
 * dots. A single tap on an image toggles the caption bar, and Back returns the page key with the
 * current position.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SImage;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityGallery extends AbstractActivity {

    private Logger logger = LoggerFactory.getLogger(S.log.activityGallery);

    /**
     * Carries the start image in and the current image back out when the screen closes.
     */
    public static final String PARAM_POSITION = "PARAM_POSITION";
    public static final String PARAM_STORY_FOLDER = "PARAM_STORY_FOLDER";

    private static final String PARAM_IMAGES = "PARAM_IMAGES";
    private static final String PARAM_GALLERY_ID = "PARAM_GALLERY_ID";

    private GestureDetector gestureDetector;
    private ViewGroup descriptionBar;
    private ViewPager pager;

    private PageKey pageKey;
    private ArrayList<SImage> images;
    private String galleryId;

    private StatisticsManager statisticsManager;

    // can be null
    private String storyFolder;
    /**
     * Built from the application context and used by the adapter to inflate each page.
     */
    private LayoutInflater inflater;

    /**
     * Helper method
     */
    public static void startActivity(Activity source, PageKey pageKey, int imagePosition, ArrayList<SImage> images, String galleryId, String storyFolder) {
        // putParcelableArrayList requires SImage to be Parcelable; the caller gets the result
        // under RequestReturnCode.GALLERY.
        Bundle bundle = new Bundle();
        bundle.putParcelable(S.bundle.PAGE_KEY, pageKey);
        bundle.putParcelableArrayList(PARAM_IMAGES, images);
        bundle.putInt(PARAM_POSITION, imagePosition);
        bundle.putString(PARAM_GALLERY_ID, galleryId);
        bundle.putString(PARAM_STORY_FOLDER, storyFolder);
        
        Intent intent = new Intent(source, ActivityGallery.class);
        intent.putExtras(bundle);
        intent.setAction(Intent.ACTION_VIEW);
        source.startActivityForResult(intent, RequestReturnCode.GALLERY);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate");
       
        setContentView(R.layout.act_gallery);
   
        this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.statisticsManager = StatisticsManager.getInstance(getApplicationContext());
        
        Bundle bundle = getIntent().getExtras();
        // mandatory
        this.pageKey = (PageKey) bundle.getParcelable(S.bundle.PAGE_KEY);
        this.images = bundle.getParcelableArrayList(PARAM_IMAGES);
        this.galleryId = bundle.getString(PARAM_GALLERY_ID);
        // optional
        this.storyFolder = bundle.getString(PARAM_STORY_FOLDER);        
                
        descriptionBar = (ViewGroup)this.findViewById(R.id.descriptionBar);

        // apply caption style
        final TextView textView = (TextView)descriptionBar.findViewById(R.id.imageDescription);
        // Caption styling comes from the global stylesheet folder and is applied first to the bar,
        // then to its text view.
        TBlocksXml blocksXml = TBlocksXml.create(this, FileStructure.getInstance(this).getStylesheetFolder(StyleSheetKey.createGlobalStyleSheetKey()));

        blocksXml.apply(descriptionBar, TBlocksXml.BLOCK.GALLERYCAPTION, 2, 10);
        blocksXml.apply(textView, TBlocksXml.BLOCK.GALLERYCAPTION, 101, 102, 1);
        
        pager = (ViewPager) findViewById(R.id.viewPager); 
        // Each confirmed single tap toggles the caption bar; INVISIBLE keeps the bar's space in
        // the layout, unlike GONE.
        final PagerAdapter adapter = new FragmentPagerAdapterImpl(new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
                if (descriptionBar.getVisibility() != View.INVISIBLE) {
                    descriptionBar.setVisibility(View.INVISIBLE);
                }
                else {
                    descriptionBar.setVisibility(View.VISIBLE);
                }
	            return true;
	        }
	    }));
        pager.setAdapter(adapter);

        pager.setCurrentItem(bundle.getInt(PARAM_POSITION));
        
        pager = (ViewPager) findViewById(R.id.viewPager); 
        final PagerAdapter adapter2 = new FragmentPagerAdapterImpl(new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
                if (descriptionBar.getVisibility() != View.INVISIBLE) {
                    descriptionBar.setVisibility(View.INVISIBLE);
                }
                else {
                	descriptionBar.setVisibility(View.VISIBLE);
                }
	            return true;
	        }
	    }));
        pager.setAdapter(adapter2);
        
        // Each page the user settles on updates the caption, the dots and the statistics.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		setPosition(position);
        	}
		});

        // setPosition is also called directly, so the starting image gets its caption, dots and
        // statistic even when the pager reports no change, as when it starts at position 0.
        final int position = bundle.getInt(PARAM_POSITION);
		pager.setCurrentItem(position);
		setPosition(position);
        
        // hide Action Bar
        getActionBar().hide();

        
        // Opening the gallery is recorded here and again in onRestart.
        addStatistic(statisticsManager.openGallery(pageKey, galleryId));
    }
    
    /**
     * Back leaves through setResultAndFinish, so the caller always receives the current position.
     */
    public void onBackPressed() {
        setResultAndFinish();
    }

    private void setResultAndFinish() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(S.bundle.PAGE_KEY, pageKey);
        // If the user swiped from image 2 to image 5, 5 is returned.
        bundle.putInt(PARAM_POSITION, pager.getCurrentItem());
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }

	@Override
	protected void onRestart() {
        super.onRestart();
        // Returning to this screen records the gallery and the visible image again, because
        // neither onCreate nor a page change runs then.
        addStatistic(statisticsManager.openGallery(pageKey, galleryId));
        
        SImage image = images.get(pager.getCurrentItem());
        addStatistic(statisticsManager.openImage(pageKey, galleryId, image.id));
	}
	
    private void setPosition(int position) {

    	logger.debug("gallery setPosition() " + position);
    	
        // position must be a valid index into images.
        SImage image = images.get(position);

        // The image statistic goes through replaceStatistic, while the gallery opening uses
        // addStatistic.
        replaceStatistic(statisticsManager.openImage(pageKey, galleryId, image.id));

        final TextView textView = (TextView)descriptionBar.findViewById(R.id.imageDescription);

        // set description if we have any
        if (!TextUtils.isEmpty(image.alt)) {
        	textView.setText(image.alt);
        	textView.setVisibility(View.VISIBLE);
        }
        else {
        	// A null or empty alt hides the text view with GONE, so it takes no space.
        	textView.setVisibility(View.GONE);
        }
        
        // set Active Index image
        if (images.size() > 1) {
            // Dots are built only for two or more images and are rebuilt from scratch on each
            // call; with 3 images at position 1 they read off, selected, off.
            final ViewGroup indexLayout = (ViewGroup)descriptionBar.findViewById(R.id.indexLayout);
            indexLayout.removeAllViews();
            for (int i = 0; i < images.size(); i++) {
                final ImageView view = new ImageView(descriptionBar.getContext());
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(1, 1, 1, 1);
                view.setClickable(false); 
                view.setImageResource(position != i ? R.drawable.item_off : R.drawable.item_sel);
                indexLayout.addView(view);
            }
        }
    }
    
	/**
	 * Each page is an inflated view holding one image, and the object handed to the pager is that
	 * view itself.
	 */
	private class FragmentPagerAdapterImpl extends PagerAdapter {
 
	    View.OnTouchListener onTouchListener;

		public FragmentPagerAdapterImpl(final GestureDetector gestureDetector) {
			// Every page's image shares this listener, which forwards its touches to the single
			// gesture detector.
			onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
		            return gestureDetector.onTouchEvent(event);
		        }
		    };
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
            final View galleryFragment = inflater.inflate(R.layout.fragment_gallery, null);
           
            final ImageView image = (ImageView) galleryFragment.findViewById(R.id.imageView);
            // The path is storyFolder and src joined with no separator added, or src alone when
            // there is no story folder.
            image.setImageURI(Uri.parse(storyFolder != null ? storyFolder + images.get(position).src : images.get(position).src));
            image.setOnTouchListener(onTouchListener);
            
            container.addView(galleryFragment);
            return galleryFragment;
		}
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages the pager drops are removed from the container.
			container.removeView((View) object);
        }
		    
		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}
		
		@Override
		public int getCount() {
			// One page per image.
			return images.size();
		}
	}
	
}
