/*
 * Applies a background load result on the UI thread. The bitmap is shown and memory-cached only if
 * the view still wants this URL.
 */
package cn.torralor.exitpage.imageloader;

import android.graphics.Bitmap;

//Used to display bitmap in the UI thread
final class DisplayTask implements Runnable {	
    final ImageLoader loader;
	Bitmap bitmap = null;
	ImageRequest request;
	public DisplayTask(ImageLoader loader, Bitmap bitmap,
			ImageRequest request) {
		this.loader = loader;
		this.bitmap = bitmap;
		this.request = request;
	}
	
	@Override
	public final void run() {
		if (loader.isReused(request))
			return;
		// A null bitmap here means the load produced nothing, so the view keeps whatever it showed
		// before.
		if (bitmap != null && !bitmap.isRecycled()) {
			request.view.setImageBitmap(bitmap);
			loader.memoryCache.put(request.url, bitmap);
		}
	}
}
