/*
 * Fetches one ad record from the server as JSON, stores it in the ad database and reads it back
 * from the cache. fetch sends the request map to AdHelper.adsUrl and runs the body through
 * parseJson. It then either saves the result under the request's "dexid" or calls deleteCacheByKey
 * for the request's "key". loadCached reads the first cached row for dexid, key and page. On a
 * miss it may start a RefreshThread that calls fetch in the background. Callers pass "key",
 * "dexid" and "page" as strings in the map.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonAdParser {
	Context context;
	
	public JsonAdParser(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Returns null when the text is not valid JSON or has no "data" object; otherwise it returns a
	 * single AdInfo, even when there are no layouts or ads. Every ad is written into that same
	 * object, so the last ad of the last layout with "ads" wins: two layouts holding ads with ids
	 * 5 and 9 give adId 9. Missing optional strings become "" and a missing limitView becomes 0.
	 */
	private static AdInfo parseJson(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("data")) {
				AdInfo info = new AdInfo();
				JSONObject data = json.getJSONObject("data");
				if (data.has("layout")) {
					JSONArray layouts = data.getJSONArray("layout");
					int count = layouts.length();
					for (int i = 0; i < count; ++i) {
						JSONObject layout = layouts.getJSONObject(i);
						if (layout.has("ads")) {
							JSONArray adsArray = layout.getJSONArray("ads");
							int adsCount = adsArray.length();
							JSONObject ad;
							for (int j = 0; j < adsCount; ++j) {
								ad = adsArray.getJSONObject(j);
								// "id" is required, and getLong throws when it is absent; the
								// catch below then turns the whole response into null.
								info.adId = ad.getLong("id");
								info.adKey = ad.has("key") ? ad.getString("key") : "";
								info.keyName = ad.has("keyName") ? ad.getString("keyName") : "";
								info.title = ad.has("title") ? ad.getString("title") : "";
								info.details = ad.has("details") ? ad.getString("details") : "";
								info.banner = ad.has("banner") ? ad.getString("banner") : "";
								info.actionUrl = ad.has("actionUrl") ? ad.getString("actionUrl") : "";
								info.limitView = ad.has("limitView") ? ad.getInt("limitView") : 0;
							}
						}
					}
				}
				return info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null without touching the cache when there is no network. Exceptions from the HTTP
	 * call propagate to the caller.
	 */
	public final AdInfo fetch(Map params) throws Exception {
		if (HttpHelper.isNetworkAvailable(context)) {
			HttpHelper http = HttpHelper.getInstance(context);
			String adKey = (String) params.get("key");
			String dexid = (String) params.get("dexid");
			String response = http.getWithParams(AdHelper.adsUrl, params);
			AdInfo result = parseJson(response);
			// A null parse result covers both malformed JSON and a body without "data"; either way
			// the request's key goes to deleteCacheByKey instead of being saved.
			if (result == null) {
				AdDatabase.getInstance(context);
				AdDatabase.deleteCacheByKey(adKey);
				return null;
			}
			AdDatabase.getInstance(context);
			AdDatabase.saveAdInfo(result, dexid);
			return result;
		}
		return null;
	}
	
	/**
	 * Reads only the first matching row, by fixed column index, so these indexes must match the
	 * cache table layout. Returns null when the cursor is null or empty. Integer.parseInt throws
	 * if "page" is missing or not numeric.
	 */
	public final AdInfo loadCached(Map params) {
		AdInfo info = new AdInfo();
		AdDatabase.getInstance(context);
		Cursor cursor = AdDatabase.queryCache((String) params.get("dexid"), (String) params.get("key"), Integer.parseInt((String) params.get("page")));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				info.adId = cursor.getLong(1);
				info.adKey = cursor.getString(2);
				info.keyName = cursor.getString(3);
				info.title = cursor.getString(4);
				info.banner = cursor.getString(7);
				info.actionUrl = cursor.getString(8);
				info.page = cursor.getInt(11);
				info.totalPage = cursor.getInt(12);
				info.dexId = cursor.getString(17);
				info.viewCount = cursor.getInt(20);
				info.limitView = cursor.getInt(21);
			} else {
				info = null;
			}
			cursor.close();
		} else {
			info = null;
		}
		// The refresh runs only on a miss and only while the update flag is unset. This call still
		// returns null, and fetched data becomes visible only to a later loadCached.
		if (info == null && !AppPrefs.getInstance(context).isAdDataUpdated()) {
			new RefreshThread(this, params).start();
		}
		return info;
	}

}
