package cn.torralor.exitpage.imageloader;

import android.graphics.Bitmap;

import cn.torralor.exitpage.cache.AdHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存缓存类，default max cache size = 10% of the max available VM memory
 * 
 */
public final class MemoryCache {
	/**
	 * Access order makes iteration start from the least recently used entry, which is what
	 * eviction in put relies on.
	 */
	private Map cache = Collections
			.synchronizedMap(new LinkedHashMap(10, 1.5f, true));//Last argument true for LRU ordering
	private long currentSize = 0;//current allocated size
	private long maxSize = 1000000;//max memory in bytes

	/**
	 * Budget is one tenth of the maximum heap. For example, a 256 MB heap allows about 25.6 MB of
	 * bitmaps.
	 */
	public MemoryCache() {
		//use 10% of available heap size
		maxSize = Runtime.getRuntime().maxMemory() / 10;
	}

	public final Bitmap get(String id) {
		try {
			if (!cache.containsKey(id))
				return null;
			return (Bitmap) cache.get(id);
		} catch (NullPointerException ex) {
			return null;
		}
	}
	
	/**
	 * Recycles every cached bitmap, so views still showing them must not draw them afterwards.
	 */
	public final void clear() {
		if(cache.isEmpty()) 
			return;
		Collection valueList = cache.values();
		Iterator iterator = valueList.iterator();
		while(iterator.hasNext()) {
			Bitmap bitmap = (Bitmap) iterator.next();
			if(null == bitmap || bitmap.isRecycled()) 
				continue;
			bitmap.recycle();
			//将进行回收
			AdHelper.logDebug("ExitPage MemoryCache", "AD Bitmap recycle...");
		}
		cache.clear();
	}

	public final void put(String id, Bitmap bitmap) {
		try {
			if (cache.containsKey(id))
				currentSize -= sizeOf((Bitmap) cache.get(id));
			cache.put(id, bitmap);
			currentSize += sizeOf(bitmap);
			if (currentSize <= maxSize)
				return;
			// Evicted bitmaps are only dropped, not recycled, since a view may still show them.
			// Eviction can reach the entry just inserted if it alone exceeds the budget.
			Iterator iterator = cache.entrySet().iterator();
			//least recently accessed item will be the first one iterated
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				currentSize -= sizeOf((Bitmap) entry.getValue());
				iterator.remove();
				if (currentSize <= maxSize)
					break;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private static long sizeOf(Bitmap bitmap) {
		if (bitmap == null)
			return 0L;
		// Height times row bytes. A 100x100 ARGB_8888 bitmap is 100 × 400 = 40000 bytes.
		return bitmap.getHeight() * bitmap.getRowBytes();
	}

}
