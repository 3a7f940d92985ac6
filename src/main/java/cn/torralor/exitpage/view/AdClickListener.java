/*
 * Handles taps on the ad image. Once the loader has marked a server ad as active, it bumps the
 * view's click and landing counters and fires the click-tracking request. It then passes the ad's
 * fields, as a JSON string in the tapped view's tag, to the host's click listener.
 */
package cn.torralor.exitpage.view;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;

final class AdClickListener implements View.OnClickListener {
	final AdImageView adView;

	AdClickListener(AdImageView v) {
		this.adView = v;
	}

	@Override
	public final void onClick(View v) {
		// isSysType is set true by AdLoadThread only after a showable ad loads; until then taps do
		// nothing.
		if(!this.adView.isSysType){
			return;
		}
		if (this.adView.ugcRecord != null) {
			this.adView.ugcRecord.clickCount++;
			this.adView.ugcRecord.landingCount++;
			if(this.adView.adInfo != null){
				HttpHelper.getInstance(this.adView.context).requestAsync(this.adView.adInfo.clickOther);
			}
			AdHelper.logInfo("提醒广告clickCount，landingCount+1");
		}
		if (this.adView.adInfo != null) {
			JSONObject jsonBean = new JSONObject();
			try {
				jsonBean.put("id", this.adView.adInfo.adId);
				jsonBean.put("title", this.adView.adInfo.title);
				jsonBean.put("banner", this.adView.adInfo.banner);
				jsonBean.put("actionUrl", this.adView.adInfo.actionUrl);
				jsonBean.put("returnType", this.adView.adInfo.returnType);
				jsonBean.put("npath", this.adView.adInfo.npath);
				jsonBean.put("requireUserid", this.adView.adInfo.requireUserId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (this.adView.externalClickListener != null) {
				// The host reads the ad from the tag; without a host listener, only the counters
				// and the tracking request take effect.
				v.setTag(jsonBean.toString());
				this.adView.externalClickListener.onClick(v);
			}
		}
	}
}
