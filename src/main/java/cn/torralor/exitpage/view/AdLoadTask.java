/*
 * Runs on a background thread to fetch the single ad for SingleAdWebView and reports to its
 * handler: message 1 carries an AdPage whose singleAd is set, message 0 means nothing to show or
 * an error. If the view has no bean yet it is filled from cached rows, then request parameters are
 * built from the stored constant ad params and AdRepository is asked for a cached page and, when
 * needed, a network page. Nothing at all happens when the cache count is not positive.
 */
package cn.torralor.exitpage.view;

import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdPage;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * 从网络或者缓存中获取广告数据
 * 
 */
final class AdLoadTask implements Runnable {

	final SingleAdWebView				view;
	final int						page;
	final String					key;

	AdLoadTask(SingleAdWebView singleAdWebView, String key) {
		view = singleAdWebView;
		page = 1;
		this.key = key;
	}

	@Override
	public final void run() {
		AdDatabase.getInstance(view.context);
		int maxAdNum = AdDatabase.countCache("1", "single_ad");
		if (maxAdNum > 0) {
			if (view.ad == null) {
				AdDatabase.getInstance(view.context);
				Cursor cursor = AdDatabase.queryUgcByKey("single_ad", page);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Each row overwrites view.ad, so the bean ends up holding the last row;
						// the indexes are column positions in the cursor from queryUgcByKey.
						do {
							view.ad = new AdUgcBean();
							view.ad.remoteId = cursor.getInt(1);
							view.ad.pkg = cursor.getString(2);
							view.ad.times = cursor.getInt(7);
							view.ad.uploadFlag = cursor.getInt(8);
							view.ad.page = cursor.getInt(9);
							view.ad.key = cursor.getString(10);
							view.ad.time = cursor.getLong(11);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
			AdRepository getter = new AdRepository(
					view.context.getApplicationContext());
			// LinkedHashMap keeps the parameters in insertion order.
			Map expandParams = new LinkedHashMap();
			try {
				JSONObject constantAdParamsJson = new JSONObject(
						view.settings.getConstantAdParams());
				// getString throws JSONException when appid or publisher is missing, which ends in
				// message 0.
				expandParams.put("appid",
						constantAdParamsJson.getString("appid"));
				expandParams.put("publisher",
						constantAdParamsJson.getString("publisher"));
				expandParams.put("dexid", "1");
				String cityKey = AppPrefs.getInstance(view.context)
						.getCurCityKey();
				if (!TextUtils.isEmpty(cityKey)) {
					expandParams.put("city_key",
							cityKey);
				}
				expandParams.put("key", this.key);
				expandParams.put("page", String.valueOf(this.page));
				AdHelper
						.fillCommonParams(view.context
								.getApplicationContext(), expandParams,
								constantAdParamsJson);
				AdPage pageData = getter
						.queryCachedAdsByMap(expandParams);
				if (pageData != null && pageData.singleAd != null) {
					AdHelper.logInfo(">>>>> SingleADWebView getADFromNetOrDB 获取缓存广告成功 ....");
					Message msg = view.handler.obtainMessage();
					msg.what = 1;
					msg.obj = pageData;
					view.handler.sendMessage(msg);
				}
				// The network is asked when the cache had no single ad or isAdDataUpdated returns
				// false, so message 1 can be posted twice and the second load replaces the first;
				// if the network then fails, message 0 only hides the progress bar and the cached
				// page stays.
				if (pageData == null || pageData.singleAd ==null
						|| !view.settings
								.isAdDataUpdated()) {

					AdPage adPage = getter
							.loadXmlAds(expandParams);
					if (adPage != null && adPage.singleAd != null) {
						AdHelper.logInfo(">>>>> SingleADWebView getADFromNetOrDB 获取网络广告成功 ....");
						Message msg = view.handler.obtainMessage();
						msg.what = 1;
						msg.obj = adPage;
						view.handler.sendMessage(msg);
					}else{
						// 没有可展示的广告
						view.handler.sendEmptyMessage(0);
						return;
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				view.handler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				view.handler.sendEmptyMessage(0);
			}
		}
	}
}
