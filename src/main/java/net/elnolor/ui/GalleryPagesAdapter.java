/*
 * Feeds a grid of issue previews, built from a ScreenModel's page and HTML-insert entities. Each
 * cell shows a decoded image through CachedBaseAdapter's fragment-retained cache. setModel has to
 * run with a FragmentManager before previews can appear, because it lets initCache size the cache
 * to the number of items; without a manager the cache is dropped and loadPreview does nothing.
 * getPositionByEntity maps a screen back to a grid position.
 */
package net.elnolor.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.Screen;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.utils.FileHelpers;

class GalleryPagesAdapter extends CachedBaseAdapter {

    private FileStructure fileStructure;

    private List<Entity> entities;

    private static final String CACHE_FRAGMENT_TAG = "PagePreviewFragment";

    GalleryPagesAdapter(Context context) {
        fileStructure = FileStructure.getInstance(context);

        // Starts with no items until setModel supplies a model.
        entities = Collections.emptyList();
    }

    public void setModel(ScreenModel model, FragmentManager manager) {
        // A null model empties the list but leaves the cache as it was.
        if (model == null) {
            entities = Collections.emptyList();
        } else {
            entities = model.getAllEntity("page", "htmlInsert");
            // HTML inserts without a preview path are removed, while pages stay because their
            // preview path is built from entity.path in getView; removing through the iterator
            // needs getAllEntity to return a modifiable list.
            Iterator<Entity> iterator = entities.iterator();
            while (iterator.hasNext()) {
                Entity entity = iterator.next();
                if (entity.previewPath == null) {
                    if ("htmlInsert".equals(entity.type)) {
                        iterator.remove();
                    }
                }
            }
            // The cache holds as many previews as there are items, for example 12 for 12 items;
            // for 0 items initCache falls back to 10.
            if (manager != null) {
                initCache(manager, entities.size(), CACHE_FRAGMENT_TAG);
            } else {
                clearCache();
            }
        }
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    /**
     * Get position in list of entity which belong to the page
     * 
     * @param page news page from tree
     * @return position in list, starting from 0. -1 if not found
     */
    public int getPositionByEntity(Screen page) {
        // Returns the last entity whose index is at most left's index or, when right exists,
        // right's index; for entity indices 0, 2, 4 with left 2 and right 3 it returns 1. It
        // returns -1 when none match, and page.getLeft() must not be null.
        int i = 0;
        int pos = -1;
        for (Entity entity : entities) {
            Entity left = page.getLeft();
            Entity right = page.getRight();

            if (entity.index <= left.index) {
                pos = i;
            }
            if (right != null && entity.index <= right.index) {
                pos = i;
            }
            i++;
        }
        return pos;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.grid_item_page_preview, null);
        }
        Entity entity = (Entity) getItem(position);
        String previewPath = null;
        // The ImageView is kept as a tag on the cell so recycled cells skip findViewById.
        ImageView imageView = (ImageView) v.getTag(R.id.page_preview);
        if (imageView == null) {
            imageView = (ImageView) v.findViewById(R.id.page_preview);
            v.setTag(R.id.page_preview, imageView);
        }
        // The progress bar is hidden first so a recycled cell does not keep it; it is shown again
        // only for a page whose 128 preview file does not exist yet.
        v.findViewById(R.id.page_preview_progress_bar).setVisibility(View.GONE);
        if ("page".equals(entity.type)) {
            previewPath = fileStructure.getIssuePagePreviewPath128(entity.path);
            v.findViewById(R.id.page_preview_progress_bar).setVisibility(FileHelpers.exists(previewPath) ? View.GONE : View.VISIBLE);
        } else if ("htmlInsert".equals(entity.type)) {
            previewPath = entity.previewPath;
        }

        // Only existing files are loaded; an entity of any other type has a null path and gets no
        // load.
        if (FileHelpers.exists(previewPath)) {
            loadPreview(imageView, previewPath);
        }
        return v;
    }

}
