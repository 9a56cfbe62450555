/*
 * Lists breaking-news titles as rows, each preceded by a small oval dot drawn as the text's left
 * compound drawable. The BREAKINGNEWS block from blocks.xml sets the text's font and foreground
 * colour on each row. The same colour, when it is a 7-character value, also tints the shared dot,
 * which otherwise uses the platform background_light colour.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.ui.R;
import net.elnolor.ui.story.TBlockXml;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.U;

public class BreakingNewsAdapter extends BaseAdapter{

	Context context;
	List<SBreakingNews> breakingNews;
	LayoutInflater inflater;

	ShapeDrawable shapeDrawable;
	TBlocksXml blocksXml;
	
	
	public BreakingNewsAdapter(Context context, List<SBreakingNews> breakingNews, TBlocksXml blocksXml ){
		this.context = context;
		// Copies the list, so later changes to the caller's list do not alter the rows.
		this.breakingNews = new ArrayList<SBreakingNews>(breakingNews);
		this.blocksXml = blocksXml;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The dot is 4dp across, converted to pixels for this screen.
		float size = CommonUtils.convertDpToPixel(4, context);
		OvalShape ovalShape = new OvalShape();
		ovalShape.resize(size, size);
		shapeDrawable = new ShapeDrawable(ovalShape);
		// setCompoundDrawables draws the dot at its bounds, so they take the shape's size.
		shapeDrawable.setBounds(0, 0, Math.round(size), Math.round(size));
		shapeDrawable.getPaint().setColor(context.getResources().getColor(android.R.color.background_light));
		applyBlockXML();
	}
	
	@Override
	public int getCount() {
		return breakingNews.size();
	}

	@Override
	public Object getItem(int position) {
		return breakingNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	public void setBreakingNews(List<SBreakingNews> breakingNews) {
		// Replaces the rows with a copy; this method does not notify observers, so visible rows
		// change only when the list is redrawn.
		this.breakingNews = new ArrayList<SBreakingNews>(breakingNews);
	}
	
	public void setBlocksXml(TBlocksXml blocksXml) {
		// blocksXml must be non-null, because applyBlockXML reads from it straight away.
		this.blocksXml = blocksXml;
		applyBlockXML();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Inflates a new row only when the list offers no recycled view.
		if (convertView == null) {
			row = inflater.inflate(R.layout.creeping_line_item, null);
		}
		TextView tv = (TextView) row.findViewById(R.id.id_creeping_line_view_item);
		tv.setText(breakingNews.get(position).title);
		// Every row shares one drawable, so recolouring it affects all rows.
		tv.setCompoundDrawables(shapeDrawable, null, null, null);
		// Only the font and the foreground colour are applied here; padding and background from
		// the block are not.
		blocksXml.apply(tv, TBlocksXml.BLOCK.BREAKINGNEWS, TBlockXml.font, TBlockXml.blockColorFG);
		return row;
	}

	
	private void applyBlockXML() {
		TBlockXml block = blocksXml.getBLOCK(TBlocksXml.BLOCK.BREAKINGNEWS);
		if (block!=null) {
        	String s_fg = block.get(TBlockXml.blockColorFG);
    	    // Uses the same 7-character rule as TBlockXml. When the block or its colour is
    	    // missing, the dot keeps its current colour, including one set by an earlier
    	    // blocksXml.
    	    if (s_fg.length() == 7) {
    	        int c_fg = U.ConvertToColor(s_fg);
    	        shapeDrawable.getPaint().setColor(c_fg);
    	    }
		} 
	}
	
}
