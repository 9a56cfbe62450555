/*
 * A RelativeLayout that, only when the manufacturer and model checked in applyFix both match,
 * replaces the top system-window inset with a fixed pixel value chosen by orientation before
 * standard inset handling; on all other devices insets pass through unchanged.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class RelativeLayoutExt extends RelativeLayout {

	public static boolean debug = false;

	public RelativeLayoutExt(Context context) {
		super(context);
	}

	public RelativeLayoutExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (applyFix()) {
		
			int orientation = getResources().getConfiguration().orientation;
			// Any orientation other than portrait or landscape keeps the original top inset even
			// on the matched device.
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {

				if (Build.MODEL.equals("KFSOWI")) {
					insets.top = 72;// hack
				}
			} else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {

				if (Build.MODEL.equals("KFSOWI")) {
					insets.top = 60;// hack
				}
			}
		}
		if (debug)
			Log.d("RelativeLayoutExt", "Model=" + android.os.Build.MODEL + " top=" + insets.top);

		// The inset rectangle is changed in place before super receives it, so the padding applied
		// uses the replaced top value.
		return super.fitSystemWindows(insets);
	}

	/**
	 * Public and static so other code can test the same device condition; both strings must match
	 * exactly.
	 */
	public static boolean applyFix() {
		if (android.os.Build.MANUFACTURER.equals("Amazon")) {

			if (android.os.Build.MODEL.equals("KFSOWI"))
				return true;
		}
		return false;
	}
}
