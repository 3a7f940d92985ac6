/*
 * Applies ad results to the view on the handler's thread. Message 0 shows an ad, taken from
 * msg.obj if present, else from the view; 1 clears the display; 2 clears it and forgets the ad.
 * For a shown ad, the view count and tracking request happen here when the bitmap is ready at
 * once, or later in AdImageLoadListener.
 */
package cn.torralor.exitpage.view;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.ImageLoader;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 广告信息消息处理类
 */
final class AdMessageHandler extends Handler
{

	/** 操作的那个imageview */
	final AdImageView adView;
	
	AdMessageHandler(AdImageView v)
	{
		this.adView = v;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 0:// 正常
			if (msg.obj != null)
			{
				AdInfo newAd = (AdInfo) msg.obj;
				// An ad with the same id and banner as the current one is ignored, so repeat
				// deliveries don't reload it or count extra views.
				if (this.adView.adInfo != null
						&& this.adView.adInfo.adId == newAd.adId
						&& TextUtils.equals(this.adView.adInfo.banner, newAd.banner))
				{
					// 同一条广告，不再重复处理
					break;
				} else
				{
					this.adView.adInfo = newAd;
					if(this.adView.ugcRecord != null){
						this.adView.ugcRecord.remoteId = (int)this.adView.adInfo.adId;
						// A different ad restarts the view count on the existing record.
						this.adView.ugcRecord.viewCount = 0;
					}
				}
			}
			if (this.adView.adInfo != null)
			{
				if (!TextUtils.isEmpty(this.adView.adInfo.banner))
				{
					// The view's path is joined directly with .icon/, so it must end with a
					// separator for this to be a subfolder.
					ImageLoader imageLoader = new ImageLoader(this.adView.path
							+ ".icon/");
					this.adView.bitmap = imageLoader
							.loadImage(
									this.adView.adInfo.banner,
									this.adView.context
											.getResources()
											.getDisplayMetrics().widthPixels,
									new AdImageLoadListener(this),
									this.adView.adInfo);
					// Nothing is shown here for a null or recycled bitmap; display is left to the
					// callback passed to loadImage.
					if (this.adView.bitmap == null || this.adView.bitmap.isRecycled())
					{
					} else
					{
						if(this.adView.ugcRecord == null){
							this.adView.ugcRecord = new AdUgcBean();
							this.adView.ugcRecord.remoteId = (int)this.adView.adInfo.adId;
							this.adView.ugcRecord.cacheKey = AdHelper.appendAlertSuffix(this.adView.type);
						}
						this.adView.ugcRecord.viewCount++;
						if(this.adView.adInfo != null){
							HttpHelper.getInstance(this.adView.context)
							.requestAsync(this.adView.adInfo.viewOther);
						}
						AdHelper.logInfo("alarm图片读取完毕明显出来");
						this.adView.shouldCountExposure = true;
						this.adView.setImageBitmap(this.adView.bitmap);
						AdImageView.fadeIn(this.adView);
					}
				}
				// An ad with an empty banner stops here, leaving the view unchanged.
				break;
			}
			AdHelper.logInfo("alarm广告bean为空，不显示");
			this.adView.shouldCountExposure = false;
			this.adView.setImageBitmap(null);
			this.adView.ugcRecord = null;
			break;
		case 1:// 异常
			AdHelper.logInfo("alarm广告开关关闭，不显示");
			this.adView.shouldCountExposure = false;
			this.adView.setImageBitmap(null);
			this.adView.ugcRecord = null;
			break;
		case 2:// 移除
			AdHelper.logInfo("alarm广告移除，接口关掉广告了");
			this.adView.shouldCountExposure = false;
			this.adView.setImageBitmap(null);
			this.adView.ugcRecord = null;
			// Clearing adInfo means a later message 0 with the same ad is no longer skipped as a
			// duplicate.
			this.adView.adInfo = null;
			break;
		}
		super.handleMessage(msg);
	}
}
