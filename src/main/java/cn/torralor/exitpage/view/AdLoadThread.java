/*
 * Fetches the alert ad off the main thread. It checks a preference switch, builds request
 * parameters from stored app config and asks AdParser for an ad, which it stores on the view. The
 * result goes to the view's AdMessageHandler as message 0 (show the stored ad) or 1 (show
 * nothing), and isSysType records whether taps should act.
 */
package cn.torralor.exitpage.view;

import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.adparse.AdParser;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppPrefs;

/**
 * 读取广告信息线程
 */
final class AdLoadThread extends Thread
{
	
	/** 表示的那个图片框 */
	final AdImageView adView;
	
	/**
	 * @param v 要加载广告的图片控件
	 */
	AdLoadThread(AdImageView v)
	{
		this.adView = v;
	}

	@Override
	public final void run()
	{
		if(!AppPrefs.getInstance(this.adView.context).isSwitcher5Enabled())
		{//没开关
			AdHelper.logInfo("Preference开关关闭。、。。。");
			this.adView.refreshHandler.sendEmptyMessage(1);
			this.adView.isSysType = false;
			return;
		}
		LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
		try
		{
			JSONObject appConfig = new JSONObject(AppPrefs
					.getInstance(this.adView.context).getConstantAdParams());
			// getString throws JSONException when appid or publisher is missing, ending in the
			// catch below.
			props.put("appid", appConfig.getString("appid"));
			props.put("publisher", appConfig.getString("publisher"));
			props.put("dexid", "5");
			String cityKey = AppPrefs.getInstance(this.adView.context)
					.getCurCityKey();
			if (!TextUtils.isEmpty(cityKey))
			{
				props.put("city_key", cityKey);
			}
			props.put("page", "1");
			props.put("alert_type", this.adView.type);
			props.put("alert_date", String.valueOf(this.adView.timeMillis));
			AdHelper.fillCommonParams(this.adView.context, props, appConfig);
			if (this.adView.fromReminder)
			{
				props.put("isFromRemider", "isFromRemider");
			}
			AdParser parser = new AdParser(this.adView.context
					.getApplicationContext());
			this.adView.adInfo = parser.loadAd(this.adView.refreshHandler,
					"", props);
			// adInfo and isSysType are written before the message is sent; message 0 carries no
			// object, so the handler reads the new ad from the view.
			if (this.adView.adInfo != null)
			{
				if (this.adView.adInfo.isShowable())
				{
					if(this.adView.ugcRecord != null){
						// An existing view record is re-pointed at the new ad's id, cast to int.
						this.adView.ugcRecord.remoteId = (int)this.adView.adInfo.adId;
					}
					this.adView.isSysType = true;
					this.adView.refreshHandler.sendEmptyMessage(0);
				} else
				{
					AdHelper.logInfo("广告展示次数到了，不展示了。、。。。");
					this.adView.isSysType = false;
					this.adView.refreshHandler.sendEmptyMessage(1);
				}
			} else{
				AdHelper.logInfo("返回bean为空。、。。。");
				this.adView.isSysType = false;
				this.adView.refreshHandler.sendEmptyMessage(1);
			}
		} catch (JSONException e)
		{
			// Neither catch sends a message, so the view keeps whatever it showed before.
			this.adView.isSysType = false;
			e.printStackTrace();
		} catch (Exception e)
		{
			this.adView.isSysType = false;
			e.printStackTrace();
		}
	}
}
