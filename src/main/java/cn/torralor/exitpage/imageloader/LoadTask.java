/*
 * Background step of a load: skips work for views already rebound, fetches the bitmap from disk or
 * the network, rechecks the binding because the fetch may take long, then posts a DisplayTask to
 * the view's activity.
 */
package cn.torralor.exitpage.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;

final class LoadTask implements Runnable {
	final ImageLoader loader;
	ImageRequest request;
	LoadTask(ImageLoader loader, ImageRequest request) {
		this.loader = loader;
		this.request = request;
	}

	@Override
	public final void run() {
		if (loader.isReused(request))
			return;
		Bitmap bitmap = loader.downloadBitmap(request.url);
		if (loader.isReused(request))
			return;
		DisplayTask displayer = new DisplayTask(loader, bitmap, request);
		Activity activity = (Activity) request.view.getContext();
		/**注意这里若是没有找到对应activity的context,会出现异常崩溃*/
		activity.runOnUiThread(displayer);
	}
}
