/*
 * Supplies one ad for an alert type and tries the local cache before the network. loadAd reads the
 * cache through queryAdFromDb. On a miss it fetches at once through fetchAd; on a hit it returns
 * the cached ad and may refresh it on an AdLoadThread. Both paths key the cache by category "5"
 * and by AdHelper.appendAlertSuffix of the map's "alert_type" value.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.model.AdInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdParser {
	Context context;

	public AdParser(Context context) {
		this.context = context;
	}

	/**
	 * Maps element 0 of the "data" array onto a new AdInfo and ignores later items. Returns null
	 * when the array is empty or on any JSONException, such as a missing "data" array or "id".
	 */
	private static AdInfo parseAdJson(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			AdInfo info = new AdInfo();

			if (jobj.getJSONArray("data").length() == 0) {
				return null;
			}
			JSONArray items = jobj.getJSONArray("data");
			JSONObject jobjItem = items.getJSONObject(0);

			info.adId = jobjItem.getLong("id");
			// "5" is the same category that queryAdFromDb passes to queryCache.
			info.dexId = "5";

			info.title = jobjItem.has("title") ? jobjItem.getString("title")
					: "";
			info.keyName = jobjItem.has("keyName") ? jobjItem
					.getString("keyName") : "";
			info.details = jobjItem.has("details") ? jobjItem
					.getString("details") : "";

			info.npath = jobjItem.has("npath") ? jobjItem.getString("npath")
					: "";
			info.returnType = jobjItem.has("returnType") ? jobjItem
					.getString("returnType") : "";

			info.adKey = jobjItem.has("key") ? jobjItem.getString("key") : "";

			info.banner = jobjItem.has("banner") ? jobjItem.getString("banner")
					: "";
			info.actionUrl = jobjItem.has("actionUrl") ? jobjItem
					.getString("actionUrl") : "";

			info.limitView = jobjItem.has("limitView") ? jobjItem
					.getInt("limitView") : 0;
			// Only the value 1 makes showAlways true; an absent key or any other number gives
			// false.
			info.showAlways = jobjItem.has("showAlways") && ((jobjItem 
					.getInt("showAlways")) == 1);

			info.clickOther = jobjItem.has("clickOther") ? jobjItem
					.getString("clickOther") : "";
			info.viewOther = jobjItem.has("viewOther") ? jobjItem
					.getString("viewOther") : "";

			info.startTime = jobjItem.has("startTime") ? jobjItem
					.getLong("startTime") : 0;
			// A missing stopTime becomes Long.MAX_VALUE, while a missing startTime becomes 0.
			info.stopTime = jobjItem.has("stopTime") ? jobjItem
					.getLong("stopTime") : Long.MAX_VALUE;
			info.requireUserId = jobjItem.has("requireUserid") ? jobjItem
					.getInt("requireUserid") : 0;
			info.redRemindTime = jobjItem.has("redRemindTime") ? jobjItem
					.getLong("redRemindTime") : 0;
					
			info.inbox = jobjItem.has("inbox") ? jobjItem.getInt("inbox")
					: 0;
			
			// From here on, absent keys give 0, 0L or "", except flag, which defaults to 1.
			info.isAnchor = jobjItem.optInt("is_anchor");
			info.advertiser = jobjItem.optString("advertiser");
			info.bannerCBut = jobjItem.optString("bannerCBut");
			info.bannerCArc = jobjItem.optString("bannerCArc");
			info.postShare = jobjItem.optString("postShare");
			info.music = jobjItem.optString("music");
			info.delayTime = jobjItem.optLong("delayTime");
			info.actionTitle = jobjItem.optString("actionTitle");
			info.category = jobjItem.optString("category");
			info.fixOrder = jobjItem.optInt("fixOrder");
			info.shape = jobjItem.optString("shape");
			info.musicName = jobjItem.optString("musicName");
			info.musicSinger = jobjItem.optString("musicSinger");
			info.musicUrlAction = jobjItem.optString("musicUrlAction");
			info.musicFrom = jobjItem.optString("musicFrom");
			info.shapeJson = jobjItem.optString("shapeJson");
			info.musicSourceUrl = jobjItem.optString("musicSourceUrl");
			info.dspDownload = jobjItem.optString("dspDownload");
			info.flag = jobjItem.optInt("flag", 1);
			info.subtitle = jobjItem.optString("subtitle");
			info.extJson = jobjItem.optString("extJson");
			info.order = jobjItem.optInt("order");
			info.domain = jobjItem.optString("domain");
			info.page_size = jobjItem.optInt("page_size");
			info.content_model = jobjItem.optString("content_model");
			
			info.packExtra();

			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the first cached row for category "5" and the alert-suffixed key into a new AdInfo,
	 * reading columns by fixed index. Returns null when the cursor is null or empty.
	 */
	private AdInfo queryAdFromDb(Map map) {
		AdInfo result = null;

		AdInfo info = new AdInfo();
		Cursor cursor = AdDatabase.getInstance(this.context)
				.queryCache(
						"5",
						AdHelper.appendAlertSuffix((String) map.get("alert_type")),
						1);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				info.adId = cursor.getLong(1);
				info.adKey = cursor.getString(2);

				info.keyName = cursor.getString(3);
				info.title = cursor.getString(4);
				info.pkg = cursor.getString(5);
				info.iconUrl = cursor.getString(6);
				info.banner = cursor.getString(7);
				info.actionUrl = cursor.getString(8);
				info.desc = cursor.getString(9);
				info.details = cursor.getString(10);

				// Columns 11 to 16 are skipped, so these indices must match the table's column
				// order.
				info.dexId = cursor.getString(17);
				info.returnType = cursor.getString(18);
				info.npath = cursor.getString(19);

				info.viewCount = cursor.getInt(20);
				info.limitView = cursor.getInt(21);
				info.extraData = cursor.getString(22);
				info.limitTime = cursor.getLong(23);
				info.clearTime = cursor.getLong(24);

				// unpackExtra must run after extraData (column 22) is loaded.
				info.unpackExtra();

				result = info;
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * On a cache hit, returns the cached ad at once; otherwise returns the result of a blocking
	 * fetch. The background refresh is skipped only when "isFromRemider" is non-empty and
	 * "alert_type" is "sys". A refreshed ad arrives on the handler as message 0, not as the return
	 * value.
	 */
	public final AdInfo loadAd(Handler handler, String from, Map map) throws Exception {
		AdInfo adDb = queryAdFromDb(map);
		if (adDb == null) {
			// Removing the marker keeps it out of the parameters sent with the request.
			map.remove("isFromRemider");
			adDb = fetchAd(handler, map);
		} else if (!map.containsKey("isFromRemider") || TextUtils.isEmpty((CharSequence)map.get("isFromRemider"))
					|| !("sys").equals(map.get("alert_type"))) {
			// The thread shares this same map object, so it should not change after loadAd
			// returns.
			AdLoadThread loader = new AdLoadThread(AdParser.this, handler, from, map);
			loader.start();
		}

		return adDb;
	}
	
	/**
	 * Returns null without touching the cache when no network is available. Message 2 is sent only
	 * when an empty response deleted at least one cached row.
	 */
	public final AdInfo fetchAd(Handler handler, Map map) throws Exception {
		AdInfo ad = null;
		if (HttpHelper.isNetworkAvailable(this.context)) {
			ad = parseAdJson(HttpHelper.getInstance(this.context).getWithParams(AdHelper.adsUrl, map));
			if (ad == null) {
				String alertKey = AdHelper.appendAlertSuffix((String) map.get("alert_type"));
				if (AdDatabase.getInstance(this.context).deleteCacheByKey(alertKey) > 0)
					handler.sendEmptyMessage(2);
			} else {
				// Setting the key to the alert-suffixed key makes the saved row match the key that
				// queryAdFromDb looks up.
				ad.adKey = AdHelper.appendAlertSuffix((String)map.get("alert_type"));
				AdDatabase.getInstance(this.context)
						.saveAdInfo(ad, ad.dexId);
				AdHelper.logInfo("AlarmADParser 读网络, "
					+ " 提醒广告，插入db--->" + ad.adKey + "; data: "
					+ ad.toJson().toString());
			}
		}

		return ad;
	}
}
