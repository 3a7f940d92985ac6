package cn.torralor.exitpage.imageloader;

import android.widget.ImageView;

//One image to load: the url and the view it is shown in
final class ImageRequest {
	public String url;
	public ImageView view;
	/**
	 * The loader argument is not stored.
	 */
	public ImageRequest(ImageLoader loader, String url, ImageView view) {
		this.url = url;
		this.view = view;
	}
}
