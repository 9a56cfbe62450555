/*
 * A single process-wide map from PageKey to PageBitmap. Each removal through remove(PageKey), and
 * each clear(), calls clear() on the bitmaps that leave the map. getInstance creates the map
 * lazily with double-checked locking on a volatile field. toString reports the total bitmap size
 * and the keys held.
 */
package net.elnolor.ui.page;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagesCache extends ConcurrentHashMap<PageKey, PageBitmap> {

	private static volatile PagesCache pagesCache = null;
	private Logger logger = LoggerFactory.getLogger(S.log.pagesCache);

	private PagesCache() {
		// Initial capacity 3, load factor 0.75 and concurrency level 1, sized for a few pages
		// updated by a single writer.
		super(3, 0.75f, 1);
	}

	public static PagesCache getInstance() {
		if (pagesCache == null) {
			synchronized (PagesCache.class) {
				if (pagesCache == null)
					pagesCache = new PagesCache();
			}
		}
		return pagesCache;
	}

	@Override
	public PageBitmap put(PageKey key, PageBitmap value) {
		logger.debug("put " + key);
		return super.put(key, value);
	}

	@Override
	public String toString() {
		// Example: three bitmaps of 4194304 bytes each sum to 12582912 bytes, which prints as
		// "12.00 MB".
		int bytes = 0;
		Collection<PageBitmap> values = values();
		for (PageBitmap pageContents : values) {
			bytes += pageContents.getByteCount();
		}
		String toString = String.format("Cache size is %.2f MB; state is %s", //
				(float) bytes / 1024 / 1024, //
				this.keySet());
		return toString;
	}

	/**
	 * Removes the bitmap, then clears the one removed, so a bitmap put for the key meanwhile stays.
	 */
	public PageBitmap remove(PageKey key) {
		// This overload takes a PageKey. A call made with a key typed as Object reaches the
		// inherited remove(Object) instead, and that one does not clear the bitmap.
		PageBitmap pageBitmap = super.remove(key);
		if (pageBitmap == null)
			return null;
		logger.debug("removed page " + key);
		pageBitmap.clear();
		return pageBitmap;
	}

	@Override
	public void clear() {
		logger.debug("clear all");
		// Each bitmap is cleared while still in the map, and the entries are dropped afterward.
		Collection<PageBitmap> values = values();
		for (PageBitmap pageContents : values) {
			pageContents.clear();
		}
		super.clear();
	}
}
