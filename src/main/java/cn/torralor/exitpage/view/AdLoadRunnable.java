/*
 * Loads the first page of ads on a background thread when ListAdView is built, and shows a stored
 * copy first when one exists. It builds the same ordered parameter map as AdFetchRunnable, but
 * always asks for page 1 with no key, so all three has-next flags come from the result.
 * XmlPageParser.loadCached is tried before load. With a cached page, the view gets message 1 at
 * once. If the stored data is not marked updated, a second message 1 follows with the network
 * page. isLoading stays true on the shared view while this runs.
 */
package cn.torralor.exitpage.view;

import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.adparse.XmlPageParser;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdPage;

final class AdLoadRunnable implements Runnable {

	@Override
	public final void run() {
		// Message 6 is posted before anything else, just as in AdFetchRunnable.
		listView.handler.sendEmptyMessage(6);
		listView.isLoading = true;
		AdHelper.logInfo("ListAdView getADFromNetOrDB ......");
		XmlPageParser parser = new XmlPageParser(listView.mActivity.getApplicationContext());
		LinkedHashMap params = new LinkedHashMap();
		try {
			JSONObject constantParams = new JSONObject(listView.configManager.getConstantAdParams());
			params.put("appid", constantParams.getString("appid"));
			params.put("publisher", constantParams.getString("publisher"));
			params.put("dexid", "2");
			String cityKey = AppPrefs.getInstance(listView.mActivity).getCurCityKey();
			if (!TextUtils.isEmpty(cityKey)) {
				params.put("city_key", cityKey);
			}
			// The page is fixed at "1" because this runnable only fills the initial view; later
			// pages go through AdFetchRunnable.
			params.put("page", "1");
			AdHelper.fillCommonParams(listView.mActivity.getApplicationContext(), params, constantParams);
			AdPage cachedPage;
			Message message;
			// The labelled block lets the cached case leave with a single break, which skips the
			// network request and falls through to clear isLoading.
			label0: {
				cachedPage = parser.loadCached(params);
				if (cachedPage != null) {
					AdHelper.logInfo("ListAdView getADFromNetOrDB 获取 缓存广告 成功");
					ListAdView.loadUgcRecords(listView);
					listView.hasGamesNext = cachedPage.hasGamesNext();
					listView.hasAppListNext = cachedPage.hasAppListNext();
					listView.hasMustNext = cachedPage.hasMustNext();
					AdHelper.logInfo((new StringBuilder("ListAdView hasNex: ")).append(listView.hasGamesNext).append(", ").append(listView.hasAppListNext).append(", ").append(listView.hasMustNext).toString());
					message = listView.handler.obtainMessage();
					message.what = 1;
					// arg1 is always 1 here, matching the page asked for in the parameters.
					message.arg1 = 1;
					message.obj = cachedPage;
					listView.handler.sendMessage(message);
				}
				// The network is asked unless a cached page exists and the data is marked as updated
				if (cachedPage != null && listView.configManager.isAdDataUpdated()) {
					break label0;
				}
				AdHelper.logInfo((new StringBuilder("*** ListAdView 启动软件时更新失败 重新请求网络 ***")).toString());
				// The network result replaces cachedPage. If it is null, message 0 is sent even
				// when a cached page was already delivered above.
				cachedPage = parser.load(params);
				if (cachedPage == null) {
					listView.handler.sendEmptyMessage(0);
					listView.isLoading = false;
					return;
				}
				AdHelper.logInfo((new StringBuilder("ListAdView getADFromNetOrDB，获取 网络广告 成功")).toString());
				// Stored records are read again after the network load, so the lookups include
				// anything the load stored.
				ListAdView.loadUgcRecords(listView);
				listView.hasGamesNext = cachedPage.hasGamesNext();
				listView.hasAppListNext = cachedPage.hasAppListNext();
				listView.hasMustNext = cachedPage.hasMustNext();
				AdHelper.logInfo((new StringBuilder("ListAdView hasNex: ")).append(listView.hasGamesNext).append(", ").append(listView.hasAppListNext).append(", ").append(listView.hasMustNext).toString());
				message = listView.handler.obtainMessage();
				message.what = 1;
				message.arg1 = 1;
				message.obj = cachedPage;
				listView.handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listView.handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			AdHelper.logInfo((new StringBuilder("ListAdView getADFromNet Exception:")).append(e.getMessage()).toString());
			// Only an exception whose message is exactly "Net Exception" triggers message 5; other
			// errors report a failed load (message 0).
			if ("Net Exception".equals(e.getMessage())) {
				listView.handler.sendEmptyMessage(5);
			} else {
				listView.handler.sendEmptyMessage(0);
			}
		}
		listView.isLoading = false;
	}

	 AdLoadRunnable(ListAdView listView) {
		this.listView = listView;
	}

 	final ListAdView listView;
}
