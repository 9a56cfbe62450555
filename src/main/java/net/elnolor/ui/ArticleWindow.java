package net.elnolor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import net.elnolor.replica.model.SPage;

/**
 * Popup listing a page's stories beside an anchor view; setContent must run before show, update or
 * setSelection, since those dereference the popup and list built there.
 */
public class ArticleWindow {

    private AdapterView adapterView;
    private ArticlesAdapter adapter;
    private PopupWindow popupWindow;

    private int[] mDrawingLocation = new int[2];
    private Context context;

    public ArticleWindow(Context context) {
        this.context = context;
    }

    /**
     * Should be called before show method
     * 
     * @param contentId ID of used layout
     * @param listViewId ID of list view
     * @param adapter adapter of the list view
     * @param page page to select
     */
    public void setContent(int contentId, int listViewId, ArticlesAdapter adapter, SPage page) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are ignored; the popup sizes it
        // instead.
        View view = layoutInflater.inflate(contentId, null);
        adapterView = (AdapterView) view.findViewById(listViewId);

        this.adapter = adapter;
        adapterView.setAdapter(adapter);

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);

        popupWindow.setTouchable(true);
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it and keeps key
        // events in the list.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        setSelection(page);
    }

    public void show(View from) {
        // Popup takes the anchor's full measured height and 40% of its width, e.g. a 1000 px wide
        // anchor gives a 400 px popup; the anchor must already be measured or both are 0.
        popupWindow.setHeight(from.getMeasuredHeight());
        popupWindow.setWidth((int) (from.getMeasuredWidth() * 0.4));

        from.getLocationInWindow(mDrawingLocation);

        // x is the anchor's left offset in the window plus its width, so the popup starts at the
        // anchor's right edge.
        popupWindow.showAtLocation(from, Gravity.NO_GRAVITY, mDrawingLocation[0] + from.getMeasuredWidth(), mDrawingLocation[1]);
    }

    public void update(View from) {
        from.getLocationInWindow(mDrawingLocation);

        // Repeats the position and size rules of show so a moved or resized anchor keeps the popup
        // aligned.
        popupWindow.update(mDrawingLocation[0] + from.getMeasuredWidth(), mDrawingLocation[1], (int) (from.getMeasuredWidth() * 0.4), from.getMeasuredHeight());
    }

    public void setSelection(SPage page) {
        // An unknown page key maps to position 0, so the list falls back to the first page.
        adapterView.setSelection(adapter.getPositionByPageNumber(page.getPageKey()));
    }

    public boolean isShowing() {
        // False before setContent, since no popup exists yet.
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
