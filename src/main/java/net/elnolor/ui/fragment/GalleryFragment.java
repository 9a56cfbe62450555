/*
 * Shows one image, given by a Uri, in the fragment_gallery layout. create stores the Uri in the
 * arguments. onCreate reads it back, preferring saved state over arguments, and onCreateView puts
 * it on the image view. onSaveInstanceState writes the same key, so the Uri survives when the
 * fragment is recreated.
 */
package net.elnolor.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.elnolor.ui.R;

public class GalleryFragment extends ListFragment {

    protected static String PARAM_URI = "PARAM_URI";

    protected Uri uri;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; both hold the Uri under PARAM_URI.
        Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
        uri = b.getParcelable(PARAM_URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        View image = v.findViewById(R.id.imageView);
        ((ImageView)image).setImageURI(uri);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putIntoBundle(uri, outState);
    }

    public static GalleryFragment create(Uri uri) {
        GalleryFragment f = new GalleryFragment();
        f.setArguments(putIntoBundle(uri, new Bundle()));
        return f;
    }

    /**
     * Used by both create and onSaveInstanceState, so both write the single key that onCreate
     * reads; it returns the bundle it was given so callers can chain.
     */
    private static Bundle putIntoBundle(Uri uri, Bundle b) {
        b.putParcelable(PARAM_URI, uri);
        return b;
    }

}
