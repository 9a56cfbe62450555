package net.elnolor.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Base adapter keeping decoded previews in a cache retained by a fragment.
 */
public abstract class CachedBaseAdapter extends BaseAdapter {

    final private Logger logger = LoggerFactory.getLogger(S.log.utils);

    /**
     * Headless fragment kept across configuration changes, so the cache outlives the adapter and
     * activity being recreated.
     */
    public static class PreviewFragment extends Fragment {

        LruCache<String, Bitmap> previewCache;
    }

    private LruCache<String, Bitmap> previewCache;
    /** The views loadPreview gave a preview; clearCache empties them before it recycles. */
    private final Set<ImageView> previewViews = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

    protected void initCache(FragmentManager manager, int count, String tag) {

        // The old cache is recycled and emptied first, so a retained fragment may still point at
        // that emptied cache and reuse it.
        if (previewCache != null) {
            clearCache();
        }

        PreviewFragment f = (PreviewFragment) manager.findFragmentByTag(tag);
        if (f == null) {
            f = new PreviewFragment();
            f.setRetainInstance(true);
            manager.beginTransaction().add(f, tag).commit();
        }

        previewCache = f.previewCache;
        if (previewCache == null) {
            // default size when count is 0
            previewCache = new LruCache<String, Bitmap>(count == 0 ? 10 : count);
            f.previewCache = previewCache;
        }

    }

    protected void loadPreview(final ImageView v, final String filePath) {
        // Without initCache nothing is loaded and the view keeps its old image.
        if (previewCache != null) {
            // The view remembers the file it shows now: a decode that ends after the view was bound
            // to another item is cached but not shown.
            v.setTag(filePath);
            previewViews.add(v);
            Bitmap bmp = previewCache.get(filePath);
            if (bmp != null) {
                v.setImageBitmap(bmp);
            } else {
                new AsyncTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap bmp = BitmapFactory.decodeFile(params[0]);
                        if (bmp == null) {
                            logger.warn("Can't decode preview " + params[0]);
                        }
                        return bmp;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (filePath.equals(v.getTag())) {
                            v.setImageBitmap(result);
                        }
                        // A decoded result is stored only if no other task cached the same path
                        // first, and never a null from a failed decode.
                        if ((previewCache != null) && (previewCache.get(filePath) == null) && (result != null)) {
                            previewCache.put(filePath, result);
                        }
                    }
                }.execute(filePath);
            }
        }
    }

    public void clearCache() {
        if (previewCache != null) {
            // Drawing a recycled bitmap throws, so the views showing previews are emptied first.
            for (ImageView v : previewViews) {
                v.setImageDrawable(null);
            }
            previewViews.clear();
            for (Bitmap bmp : previewCache.snapshot().values()) {
                bmp.recycle();
            }
            previewCache.evictAll();
            previewCache = null;
        }
    }

}
