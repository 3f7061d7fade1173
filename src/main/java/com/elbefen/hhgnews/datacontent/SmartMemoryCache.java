/*
 * Wraps an LruCache whose limit is an eighth of the heap in bytes, each entry weighed by its
 * bitmap's byte count.
 */
package com.elbefen.hhgnews.datacontent;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmap memory cache keyed by path, bounded to an eighth of the heap.
 */
public class SmartMemoryCache {

	private LruCache<String, Bitmap> cache;

	public SmartMemoryCache(){
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public Bitmap get(String key) {
		// LruCache throws on null keys or values, so get returns null and put does nothing for
		// them.
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
