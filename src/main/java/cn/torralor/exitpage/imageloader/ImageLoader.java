/*
 * Loads images by URL into ImageViews through three tiers: the memory cache, a file from the disk
 * cache, and an HTTP download saved to that file and then decoded from it. displayImage records
 * which URL each view now wants and, on a memory miss, submits a LoadTask to the pool. LoadTask
 * calls downloadBitmap off the UI thread and posts a DisplayTask. Both tasks check isReused
 * against the recorded binding, so stale results for views that were rebound are dropped. preload
 * fills only the disk tier.
 */
package cn.torralor.exitpage.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载类，网络是下载到磁盘中的
 *
 */

public final class ImageLoader {
	MemoryCache memoryCache = new MemoryCache();
	private DiskCache diskCache = new FileDiskCache();
	/**
	 * Maps each view to the URL it was last asked to show. Weak keys let discarded views drop out,
	 * and the synchronized wrapper is needed because worker threads read the map through isReused.
	 */
	private Map viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor;

	/**
	 * Only a true argument creates the five-thread pool that displayImage submits loads to;
	 * shutdown later releases it.
	 */
	public ImageLoader(boolean threadPool) {
		if (threadPool) 
			executor = Executors.newFixedThreadPool(5);
	}
	
	public final Bitmap getCached(String url) {
		return memoryCache.get(url);
	}
	
	public final void clearCache() {
		memoryCache.clear();
		viewUrls.clear();
	}
	
	public final void displayImage(String url, ImageView imageView) {
		/*返回值不用接收*/
		viewUrls.put(imageView, url);
		// The binding is recorded before the cache check, so a load still running for this view's
		// previous URL sees itself as reused and discards its result.
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
		} else {
			ImageRequest request = new ImageRequest(this, url, imageView);
			executor.submit(new LoadTask(this, request));
		}
	}

	public final void shutdown() {
		memoryCache.clear();
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
	
	/**
	 * Downloads only into the disk tier, so a later downloadBitmap finds the file there; nothing
	 * is decoded or put in memory. Any existing file counts as already cached.
	 */
	public final void preload(String url) {
	    File f = diskCache.getFile(url);
	    if(f.exists()) 
	        return;
	    //from web
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            is = new BufferedInputStream(connection.getInputStream(), 8192);
            os = new BufferedOutputStream(new FileOutputStream(f), 8192);
            copyStream(is, os);
        } catch (IOException ex) {
           ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
	}
	
	final Bitmap downloadBitmap(String url) {
	    BufferedInputStream is = null;
        BufferedOutputStream os = null;
        //from SD cache
        File f = diskCache.getFile(url);
        // A file that exists but fails to decode falls through, and a fresh download is written
        // over it.
        Bitmap b = f.exists() ? decodeFile(f) : null;
        if (b != null) 
            return b;
        //from web
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            is = new BufferedInputStream(connection.getInputStream(), 8192);
            os = new BufferedOutputStream(new FileOutputStream(f), 8192);
            copyStream(is, os);
            // Flushed before decoding because decodeFile opens the file separately and would
            // otherwise miss bytes still held in the buffer.
            os.flush();
            b = decodeFile(f);
            return b;
        } catch (IOException ex) {
           ex.printStackTrace();
           return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) 
                    is.close();
                if (os != null) 
                    os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
	}
	
	/**
	 * Decodes twice: first only the bounds to choose a power-of-two sample size, then the
	 * subsampled pixels. Returns null if the file cannot be read or decoded.
	 */
	private static Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			//decode image size
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, boundsOptions);
			fis.close();
			// Find the correct scale value, power of 2.
			final int REQUIRED_SIZE = 100;
			int scale = 1;
			int w = boundsOptions.outWidth;
			int h = boundsOptions.outHeight;
			// Halves while both halved sides stay at least 100. For 800x600: 400x300 gives scale
			// 2, 200x150 gives scale 4, then 100x75 fails the height test. So inSampleSize is 4
			// and the bitmap is about 200x150.
			while (w / 2 >= REQUIRED_SIZE && h / 2 >= REQUIRED_SIZE) {
				w /= 2;
				h /= 2;
				scale *= 2;
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, decodeOptions);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	// true if the view has since been bound to another url
	final boolean isReused(final ImageRequest request) {
		// A missing entry also counts as reused; this covers views removed by clearCache or
		// dropped from the weak map.
		String boundUrl = (String) viewUrls.get(request.view);
		return (boundUrl == null || !boundUrl.equals(request.url));
	}

	private static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		final int buffer_size = 8192;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			// read returns -1 only at end of stream, so a zero-length read just loops again.
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}
	
}
