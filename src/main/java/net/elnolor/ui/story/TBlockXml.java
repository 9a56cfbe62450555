/*
 * Keeps one style block's attributes as eleven strings indexed by the int constants, fills them
 * from an XML element's attributes, and applies them to Android views. The apply(View, int...)
 * call either runs applyAll, which covers padding and background plus text colour, font and size
 * for a TextView, or dispatches each requested index to apply(View, int). The pseudo-indices
 * padding and font stand for groups of attributes rather than a single slot. A font file resolved
 * against the stylesheet folder wins over a font family, and each kind of typeface is cached on
 * the instance after its first successful load.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.elnolor.utils.U;

import org.w3c.dom.Element;

public class TBlockXml {

	
	// text rendering attributes
	public static final int padding = 101; // magic num to designate everyone needs padding applied
	public static final int font = 102; // magic num to designate everyone needs font applied

	// block's attributes
	public static final int blockId = 0;
	public static final int blockColorFG = 1;
	public static final int blockColorBG = 2;
	public static final int blockFontFamily = 3;
	public static final int blockFontSize = 4;
	public static final int blockPaddTop = 5;
	public static final int blockPaddBottom = 6;
	public static final int blockPaddLeft = 7;
	public static final int blockPaddRight = 8;
	public static final int blockFontPath = 9;
	public static final int blockAlpha = 10;
	/**
	 * Number of attribute slots, which sizes m_elems; it must stay one above the highest attribute
	 * index or Set and get go out of range.
	 */
	public static final int blockTotal = 11;
	
	/**
	 * index -> name
	 */
	public static String GetItemName(int iItem) {
		// Gives the XML attribute name for an index; the constructor uses these names when it
		// reads an element.
		switch(iItem) {
		case blockId: return "id";
		case blockColorFG: return "color";
		case blockColorBG: return "backgroundColor";
		case blockFontFamily: return "fontFamily";
		case blockFontSize: return "size";
		case blockPaddTop: return "paddingTop";
		case blockPaddBottom: return "paddingBottom";
		case blockPaddLeft: return "paddingLeft";
		case blockPaddRight: return "paddingRight";
		case blockFontPath: return "fontPath";
		case blockAlpha: return "alpha";
		default: return "??? Unknown Block Attr ???";
		}
	}

    Context context;
    /**
     * Holds one string per attribute index; an empty string means the attribute was not given.
     */
    private ArrayList<String> m_elems;
    Typeface fontTypeface;
    Typeface fontFamilyTypeface;
    String styleSheetFolder;
    
    public TBlockXml(Context context) {
        this.context = context;
        m_elems = new ArrayList<String>(blockTotal);
        // Pre-fills every slot with "" because ArrayList.set only replaces existing elements and
        // would throw on an empty list.
        for(int kk = 0; kk < blockTotal; kk ++) {
            m_elems.add("");
        }
        // Writes "0" into the four padding slots.
        SetDefaults();

    }

    public TBlockXml(Context context, Element eBlock, String styleSheetFolder) {
    	this(context);
        this.styleSheetFolder = styleSheetFolder;
        // Per the W3C DOM, getAttribute returns "" for a missing attribute, so every slot is
        // overwritten here, the padding defaults included.
        for(int kk = 0; kk < blockTotal; kk ++) {
        	String val = eBlock.getAttribute(TBlockXml.GetItemName(kk));
        	if (val!=null) {
        		Set(kk, val);
        	}
        }
    }
    /**
     * set default values for padding
     */
    void SetDefaults() {
    	Set(blockPaddTop, 0);
    	Set(blockPaddBottom, 0);
    	Set(blockPaddLeft, 0);
    	Set(blockPaddRight, 0);
    }


    public String get(int ind) {
        return m_elems.get(ind);
    }

    private int getAsInt(int ind) {
    	// Returns U.convertToInt(..., 0) for the slot's string.
    	return U.convertToInt(m_elems.get(ind), 0);
    }

    public void Set(int ind, String str) {
        m_elems.set(ind, str);
    }

    public void Set(int ind, int iVal) {
        m_elems.set(ind, Integer.toString(iVal));
    }

    
    private void applyPadding(View view) {
    	// Uses -1 as the fallback; a side that ends up as -1 keeps the view's current padding
    	// instead.
    	int	padding_top = U.convertToInt(m_elems.get(blockPaddTop), -1);
	    int	padding_bottom = U.convertToInt(m_elems.get(blockPaddBottom), -1);
	    int	padding_left = U.convertToInt(m_elems.get(blockPaddLeft), -1);
	    int	padding_right = U.convertToInt(m_elems.get(blockPaddRight), -1);
	    if (padding_top == -1) {
	    	padding_top = view.getPaddingTop();
	    }
	    if (padding_bottom == -1) {
	    	padding_bottom = view.getPaddingBottom();
	    }
	    if (padding_left == -1) {
	    	padding_left = view.getPaddingLeft();
	    }
	    if (padding_right == -1) {
	    	padding_right = view.getPaddingRight();
	    }
	    // View.setPadding takes left, top, right, bottom, which is a different order from the
	    // reads above.
	    view.setPadding(padding_left, padding_top, padding_right, padding_bottom);
    }


    private void applyFontSize(TextView tv) {
        String s_fs = get(blockFontSize);
        // Skipped when the size is empty, so the view keeps its own size.
        // TextView.setTextSize(float) treats the value as scaled pixels.
        if (!TextUtils.isEmpty(s_fs)) {
            int f_size = getAsInt(blockFontSize);
            tv.setTextSize(f_size);
        }
    }
    
    private void applyColorFG(TextView tv) {

        String s_fg = get(blockColorFG);
        // Only a value exactly 7 characters long is converted; any other length, "" included,
        // leaves the text colour unchanged.
        if (s_fg.length() == 7) {
            int c_fg = U.ConvertToColor(s_fg);
            tv.setTextColor(c_fg);
        }
    }

    private void applyFont(TextView tv) {
    	// try to load font from ttf first
        Typeface typeface = getFontTypeFace(get(blockFontPath));
        if (typeface!=null) {
        	tv.setTypeface(typeface);
        } else {
        	// try to load font from /system/fonts
	        typeface = getFontFamilyTypeFace(get(blockFontFamily));
	        if (typeface!=null) {
	            tv.setTypeface(typeface);
	        }
        }
    }

    /**
     * get font for block if font ttf is included
     */
    Typeface getFontTypeFace(String fontHref) {
        Typeface typeface;

    	// Once a typeface is cached it is returned whatever fontHref is passed. A missing file
    	// leaves the cache null, so the next call checks the disk again.
    	if (fontTypeface!=null) {
    		// return from cache
    		typeface = fontTypeface;
    	} else {
    		if (TextUtils.isEmpty(fontHref)|| styleSheetFolder==null) {
    			typeface = null;
    		} else {
    			File folder = new File(styleSheetFolder);
    	        // fontHref is resolved relative to the stylesheet folder, so a block built without
    	        // a folder never loads a file font.
    	        File f_font = new File(folder, fontHref);
   	        	if (f_font.exists()) {
   	            	typeface = Typeface.createFromFile(f_font);
   	            	// put to cache
   	            	fontTypeface = typeface;
    	        } else {
   	        		typeface = null;
   	        		// put to cache
   	        		fontTypeface = null;
    	        }
    		}
    	}
    	return typeface;
    }
    
    /**
     * get font for block if font family is included
     */
    Typeface getFontFamilyTypeFace(String fontFamily) {
        Typeface typeface;

    	// Same caching as getFontTypeFace: the first non-null family typeface is returned on every
    	// later call.
    	if (fontFamilyTypeface!=null) {
    		// return from cache
    		typeface = fontFamilyTypeface;
    	} else {
    		if (TextUtils.isEmpty(fontFamily)) {
    			typeface = null;
    		} else {
				typeface = Typeface.create(fontFamily, Typeface.NORMAL);
				//put to cache
	            fontFamilyTypeface = typeface;
    		}
    	}
    	return typeface;
    }
    
    private void applyColorBG(View v_) {
        String s_bg = get(blockColorBG);
        if (s_bg.length() == 7) {
            int c_bg = U.ConvertToColor(s_bg);
            v_.setBackgroundColor(c_bg);
        }
    }

    
    private void applyAlpha( View view ) {
        // -1 is the sentinel for no alpha, and it leaves the view's alpha as it is.
        float alpha = U.convertToFloat(get(blockAlpha), -1);
        if ( alpha != -1 ) {
        	view.setAlpha(alpha);
        }
    }

    private void applyAll(View view) {
        // A null view is ignored. Alpha is not part of this set; it is applied only through
        // apply(view, blockAlpha).
        if (view!=null) {
            applyPadding(view);
            applyColorBG(view);
            if (view instanceof TextView) {
                applyColorFG((TextView)view);
                applyFont((TextView)view);
                applyFontSize((TextView)view);
            }
        }
    }

    /**
     * apply for specified childs
     * @param view
     * @param o - list of Block Attributes to apply. If empty, the whole style will be applied
     */
    public void apply(View view, int... o) {
        // An empty index list applies the whole style. Otherwise the indices are applied one at a
        // time in the order given.
        if (o.length==0) {
            applyAll(view);
        } else {
            for(int i : o) {
                apply(view, i);
            }
        }
    }
    
    /**
     * apply for specified child
     * @param view
     * @param o - Block Attribute to apply
     */
    public void apply(View view, int o) {
        // Only padding, foreground and background colour, font, font size and alpha are handled;
        // any other index does nothing. TextView-only attributes are skipped for other views.
        switch (o) {
        case padding:
            applyPadding(view);
            break;
        case blockColorFG:
            if (view instanceof TextView) {
                applyColorFG((TextView)view);
            }
            break;
        case blockColorBG:
            applyColorBG(view);
            break;
        case font:
            if (view instanceof TextView) {
                applyFont((TextView)view);
            }
            break;
        case blockFontSize:
            if (view instanceof TextView) {
                applyFontSize((TextView)view);
            }
        	break;
        // Alpha also reapplies padding, so apply(view, blockAlpha) changes both.
        case blockAlpha:
        	applyAlpha(view);
        	// we need padding apply too
        	applyPadding(view);
        }
    }

}
