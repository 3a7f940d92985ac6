/*
 * A full-screen ImageView for one ad banner, loaded synchronously in the constructor from basePath
 * + ".icon/" and scaled to the screen width. It reports through the handler: message 33632546
 * marks it done, sent at once when there is no image or 2 s after a shown one. Message 538183185
 * carries the shown ad's id as a Long. startDisplayTimer then sends the ad's viewOther request and
 * stores one view in AdDatabase, after 10 s through AdShownRunnable when there is a handler.
 */
package cn.torralor.exitpage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

public final class FullScreenAdView extends ImageView
{
  public FullScreenAdView(Context context, Handler handler, String basePath, AdInfo adInfo)
  {
    super(context);
    this.basePath = basePath;
    this.handler = handler;
    this.context = context;
    setScaleType(ImageView.ScaleType.CENTER_CROP);
    this.adInfo = adInfo;
    // With no ad, or an ad with an empty banner, this signals done at once so the caller does not
    // wait.
    if (this.adInfo == null || TextUtils.isEmpty(this.adInfo.banner)) {
    	setVisibility(View.GONE);
    	setImageBitmap(null);
    	if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
        this.handler.sendEmptyMessage(33632546);
	}else{
	        setVisibility(View.VISIBLE);
	        ImageLoader imageLoader = new ImageLoader(this.basePath + ".icon/");
	        // The image is decoded on the thread that constructs the view, before the constructor
	        // returns.
	        bitmap = imageLoader.loadImage(this.adInfo.banner, context.getResources().getDisplayMetrics().widthPixels, null);
	        if ((bitmap == null) || (bitmap.isRecycled())) {
	        	setImageBitmap(null);
	        	setVisibility(View.GONE);
			this.handler.sendEmptyMessage(33632546);
			return;
		}
		setImageBitmap(bitmap);
		// The ad id is sent as the message's obj, boxed as a Long.
		this.handler.obtainMessage(538183185, Long.valueOf(this.adInfo.adId)).sendToTarget();
		this.handler.sendEmptyMessageDelayed(33632546, 2000L);
		return;
	}
  }
  
  final void recordAdShown()
  {
    // A fresh bean holding only the ad's id and one view. The merge decides how it combines with
    // stored data.
    AdUgcBean bean = new AdUgcBean();
    bean.remoteId = ((int)this.adInfo.adId);
    bean.viewCount = (1 + bean.viewCount);
    AdDatabase.getInstance(this.context);
    if (AdDatabase.mergeAdUgc(bean) > 0L) {
			AdDatabase.notifyChanged();
	}
  }
  
  public final void startDisplayTimer()
  {
    // Does nothing without an ad. With one, the view is recorded only after 10 s through
    // AdShownRunnable, or at once when there is no handler.
    if (this.adInfo != null)
    {
      AdHelper.logUgc("FullScreenImageView addAdUGC <<<<<<<<<<< " + this.adInfo.adId);
      HttpHelper.getInstance(this.context).requestAsync(this.adInfo.viewOther);
      if (this.handler != null) {
				this.handler.postDelayed(new AdShownRunnable(this), 10000L);
			}else {
				recordAdShown();
			}
    }
 }
  
  protected final void onDetachedFromWindow()
  {
    if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
    {
      this.bitmap.recycle();
      this.bitmap = null;
    }
    super.onDetachedFromWindow();
  }
  
  private AdInfo adInfo;
  private Bitmap bitmap;
  private String basePath = "";
  private Context context;
  private Handler handler;
}
