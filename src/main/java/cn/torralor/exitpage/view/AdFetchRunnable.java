/*
 * Fetches one page of ads from the network on a background thread for ListAdView and reports the
 * outcome through the view's handler. The constructor fixes the tab key and the page number. run
 * builds an ordered parameter map from the stored constant ad params, the current city and the
 * page, then hands it to XmlPageParser.load. On success it reloads the stored records, updates the
 * view's has-next flags and posts message 1 carrying the page. The shared view's isLoading flag
 * stays set while this runs, and ScrollLoadListener checks it before asking for another page.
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

final class AdFetchRunnable implements Runnable {

	@Override
	public final void run() {
		// Message 6 goes to the handler before any work starts, so it is sent on every run,
		// including runs that fail.
		listView.handler.sendEmptyMessage(6);
		listView.isLoading = true;
		AdHelper.logInfo("ListAdView getADFromNet ......");
		XmlPageParser parser = new XmlPageParser(listView.mActivity.getApplicationContext());
		LinkedHashMap params = new LinkedHashMap();
		try {
			// A JSONException from this parse, or from a missing appid or publisher, is caught
			// below and turned into message 0.
			JSONObject constantParams = new JSONObject(listView.configManager.getConstantAdParams());
			params.put("appid", constantParams.getString("appid"));
			params.put("publisher", constantParams.getString("publisher"));
			params.put("dexid", "2");
			String cityKey = AppPrefs.getInstance(listView.mActivity).getCurCityKey();
			if (!TextUtils.isEmpty(cityKey)) {
				params.put("city_key", cityKey);
			}
			// A null key asks for every tab at once; otherwise only the named tab's list is
			// requested.
			if (key != null) {
				params.put("key", key);
			}
			params.put("page", String.valueOf(page));
			AdHelper.fillCommonParams(listView.mActivity.getApplicationContext(), params, constantParams);
			AdPage adPage = parser.load(params);
			// A null page is reported as message 0, and isLoading is cleared before the early
			// return.
			if (adPage == null) {
				listView.handler.sendEmptyMessage(0);
				listView.isLoading = false;
				return;
			}
			AdHelper.logInfo((new StringBuilder("ListAdView getADFromNet，获取 网络广告 成功")).toString());
			ListAdView.loadUgcRecords(listView);
			// With a key, only that tab's flag is overwritten, so the paging state of the other
			// tabs survives. With no key, all three flags are taken from the page.
			if (key != null) {
				if (key.equals("games")) {
					listView.hasGamesNext = adPage.hasGamesNext();
				} else if (key.equals("appList")) {
					listView.hasAppListNext = adPage.hasAppListNext();
				} else if (key.equals("must")) {
					listView.hasMustNext = adPage.hasMustNext();
				}
			} else {
				listView.hasGamesNext = adPage.hasGamesNext();
				listView.hasAppListNext = adPage.hasAppListNext();
				listView.hasMustNext = adPage.hasMustNext();
			}
			AdHelper.logInfo((new StringBuilder("ListAdView hasNex: ")).append(listView.hasGamesNext).append(", ").append(listView.hasAppListNext).append(", ").append(listView.hasMustNext).toString());
			Message message = listView.handler.obtainMessage();
			message.what = 1;
			// arg1 echoes the requested page number so the receiver can tell a first page from a
			// later one.
			message.arg1 = page;
			message.obj = adPage;
			listView.handler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
			listView.handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			AdHelper.logInfo((new StringBuilder("ListAdView getADFromNet Exception:")).append(e.getMessage()).append(" page:")
					.append(page).toString());
			// An exception whose message is exactly "Net Exception" becomes message 5; any other
			// message, or a null one, becomes message 0.
			if ("Net Exception".equals(e.getMessage())) {
				listView.handler.sendEmptyMessage(5);
			} else {
				listView.handler.sendEmptyMessage(0);
			}
		}
		listView.isLoading = false;
	}

	 AdFetchRunnable(ListAdView listView,  String key,  int page) {
		this.listView = listView;
		this.key = key;
		this.page = page;
	}

	final ListAdView listView;
	final String key;
	final int page;
}
