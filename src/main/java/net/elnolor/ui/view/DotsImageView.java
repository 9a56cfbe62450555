/*
 * Draws a row of page-indicator dots along the bottom centre of an image, using the selected
 * drawable for the current position and the off drawable for every other dot. Nothing is drawn
 * when there is one page or none.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.elnolor.ui.R;

public class DotsImageView extends ImageView {

	private Drawable bmpItemOff;
	private Drawable bmpItemSel;
	
	private int position;
	private int count;

	/**
	 * Each dot takes 14 raw pixels, not density-scaled units.
	 */
	private static final int widthDrawable = 14; 
	
    public DotsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bmpItemOff = context.getResources().getDrawable(R.drawable.item_off);
        bmpItemSel = context.getResources().getDrawable(R.drawable.item_sel);
    }

    public void setPosition(int position, int count) {
    	// No invalidate is called here, so the new position shows on the next draw.
    	this.position = position;
    	this.count = count;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if( count > 1 ) {
	    	// draw dots centered at the bottom
	    	int middle_x = (getWidth() - (count * widthDrawable) ) / 2 ;
	    	int top_y = getHeight() - widthDrawable;
	    	int bottom_y = getHeight();
	    	for(int i=0;i<count;i++) {
	    		Drawable draw = bmpItemOff;
	    		// A position outside 0 to count-1 leaves every dot in the off state.
	    		if (i==position) draw = bmpItemSel;
	    		draw.setBounds(i*widthDrawable+middle_x, top_y, i*widthDrawable+middle_x+widthDrawable, bottom_y);
	    		draw.draw(canvas);
	        } 
    	}
    }

}
