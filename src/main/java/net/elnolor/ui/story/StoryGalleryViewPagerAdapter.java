/*
 * Supplies a ViewPager with one inflated page per image. Each page shows an issue header with the
 * publication name and date, the image's caption, and the image file loaded from the story folder
 * of the given issue and section. Created pages are kept in objectPosition, keyed by view, for
 * getItemPosition. Their caption views go into captions, so calling setTextSize and then
 * updateCaptions resizes every live caption. destroyItem removes a page from both.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SImage;
import net.elnolor.ui.R;
import net.elnolor.ui.view.DotsImageView;
import net.elnolor.ui.view.StoryGalleryViewPager;
import net.elnolor.utils.CommonUtils;

public class StoryGalleryViewPagerAdapter extends PagerAdapter {
    private LayoutInflater layoutInflater;
    private List<SImage> images;
    private TBlocksXml blocks;
    private IssueKey issueKey;
    private String sectionName;
    private int textSize;
    /**
     * Maps each live page view to the position it was created for.
     */
    protected Map<Object, Integer> objectPosition;
    protected List<TextView> captions;
    protected Context context;
    protected FileStructure fileStructure;



    public StoryGalleryViewPagerAdapter(Context context, List<SImage> images, TBlocksXml blocks, IssueKey issueKey, String sectionName, int textSize) {
        this.images = images;
        this.blocks = blocks;
        this.issueKey = issueKey;
        this.sectionName = sectionName;
        this.textSize = textSize;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.objectPosition = new HashMap<Object, Integer>();
        this.captions = new ArrayList<TextView>();
        this.context = context;
        this.fileStructure = FileStructure.getInstance(this.context);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.story_small_gallery, null);
        TextView viewIssue = (TextView) view.findViewById(R.id.galleryIssueCaption);
        viewIssue.setText(issueKey.getPubName() + " " + DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate()).toString());
        blocks.apply(viewIssue, TBlocksXml.BLOCK.DATE);

        TextView viewCaption = (TextView) view.findViewById(R.id.galleryImageCaption);
        String caption = images.get(position).alt;
        // An empty alt hides the caption, but the view is still added to captions below.
        if (caption.length() != 0){
            viewCaption.setText(caption);
            blocks.apply(viewCaption, TBlocksXml.BLOCK.CAPTION);
            viewCaption.setTextSize(textSize);
        }else{
            viewCaption.setVisibility(View.GONE);
        }

        // The container must be a StoryGalleryViewPager, because its measured size drives
        // decoding.
        setImage((StoryGalleryViewPager)container, view, position);
        ((StoryGalleryViewPager)container).addView(view, new StoryGalleryViewPager.LayoutParams());
        objectPosition.put(view, Integer.valueOf(position));
        captions.add(viewCaption);

        return view;
    }

    /**
     * A missing file shows a placeholder; a file that fails to decode returns early and leaves
     * position and padding unset.
     */
    private void setImage(StoryGalleryViewPager pager, ViewGroup view, int position) {
        DotsImageView imageView = (DotsImageView) view.findViewById(R.id.galleryImage);
        File file = new File(fileStructure.storyFolder(issueKey, sectionName), images.get(position).src);
        if (file.exists()) {
            int dstWidth = pager.getMeasuredWidth();
            int dstHeight = pager.getMeasuredHeight();
            // Decoding takes two passes: the first reads only the bounds, then the options go to
            // calculateInSampleSize with the pager's size before the real decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            CommonUtils.calculateInSampleSize(options, dstWidth, dstHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) return;
            // An image narrower than the pager is scaled up to its width, keeping the aspect
            // ratio: width 540 in a 1080 pager gives k 2, so 540x800 becomes 1080x1600.
            if (dstWidth > bitmap.getWidth()) {
                float k = dstWidth / (float) bitmap.getWidth();
                int newW = (int) (bitmap.getWidth() * k);
                int newH = (int) (bitmap.getHeight() * k);
                // If either scaled side reaches 2048, the original bitmap is shown unscaled;
                // otherwise the scaled copy replaces it and the original is recycled.
                if (newW >= 2048 || newH >= 2048) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    imageView.setImageDrawable(drawable);
                } else {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
                    imageView.setImageBitmap(scaledBitmap);
                    bitmap.recycle();
                }
            } else {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                imageView.setImageDrawable(drawable);
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found);
        }
        imageView.setPosition(position, getCount());
        imageView.setPadding(0, 0, 0, 0);
    }

    /**
     * Returns the position recorded when the view was created.
     */
    @Override
    public int getItemPosition(Object object) {
        return objectPosition.get(object).intValue();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        objectPosition.remove(object);
        // Removes the caption view so updateCaptions no longer touches it.
        captions.remove(view.findViewById(R.id.galleryImageCaption));
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return o == view;
    }


    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Applies the size last passed to setTextSize to the caption of every page still alive.
     */
    public void updateCaptions() {
        for (TextView caption : captions) {
            caption.setTextSize(textSize);
        }
    }
}
