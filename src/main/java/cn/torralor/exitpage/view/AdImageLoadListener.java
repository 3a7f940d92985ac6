/*
 * Receives the banner when ImageLoader finishes loading it asynchronously and does what
 * AdMessageHandler does for a banner available at once. It shows the bitmap, enables exposure
 * counting, counts one view, sends the view-tracking request and fades the view in.
 */
package cn.torralor.exitpage.view;

import android.graphics.Bitmap;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.ImageCallback;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 图片加载回调
 */
final class AdImageLoadListener implements ImageCallback
{
	/** 所属的消息处理器 */
	final AdMessageHandler handler;

	AdImageLoadListener(AdMessageHandler h)
	{
		this.handler = h;
	}

	/**
	 * 处理图片加载
	 */
	@Override
	public final void onBitmapLoaded(Bitmap bitmap, AdInfo adInfo)
	{
		AdHelper.logInfo("alarm图片下载完毕，展示："+bitmap);
		this.handler.adView.bitmap = bitmap;
		this.handler.adView.shouldCountExposure = true;
		this.handler.adView.setImageBitmap(bitmap);
		// The first shown banner creates the view record; with no ad info, no record is made and
		// no view is counted.
		if(this.handler.adView.ugcRecord == null){
			if(adInfo != null){
				this.handler.adView.ugcRecord = new AdUgcBean();
				this.handler.adView.ugcRecord.remoteId = (int)adInfo.adId;
				this.handler.adView.ugcRecord.cacheKey = AdHelper.appendAlertSuffix(this.handler.adView.type);
				this.handler.adView.ugcRecord.viewCount++;
			}
		}else{
			this.handler.adView.ugcRecord.viewCount++;
		}
		if(adInfo != null){
			HttpHelper.getInstance(this.handler.adView.context)
					.requestAsync(adInfo.viewOther);
		}
		AdImageView.fadeIn(this.handler.adView);
	}
}
