package cn.torralor.exitpage.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of ads as the loaders return it. The four tabs top, bottom, middle and float belong to
 * the keys AppConfig.topKey, bottomKey, middleKey and floatKey; games, appList and must are the tabs of
 * the app list.
 */
public final class AdPage {
	public ArrayList<AdInfo> ads = new ArrayList<AdInfo>();
	public int page;
	public int totalPage;
	public long cacheTime;			// 最后一条缓存的时间
	public boolean hasLayout;		// 返回了数据

	public ArrayList<AdInfo> topAds = new ArrayList<AdInfo>();
	public int topPage;
	public int topTotalPage;

	public ArrayList<AdInfo> bottomAds = new ArrayList<AdInfo>();
	public int bottomPage;
	public int bottomTotalPage;

	public ArrayList<AdInfo> middleAds = new ArrayList<AdInfo>();
	public int middlePage;
	public int middleTotalPage;

	public ArrayList<AdInfo> floatAds = new ArrayList<AdInfo>();
	public int floatPage;
	public int floatTotalPage;

	public ArrayList<AdInfo> nextAds = new ArrayList<AdInfo>();
	public AdInfo singleAd;

	public ArrayList<AdInfo> gameAds = new ArrayList<AdInfo>();
	/**
	 * The list tabs start at page 1. The exit page tabs start at 0 until they are set.
	 */
	public int gamesPage = 1;
	public int gamesTotal;

	public ArrayList<AdInfo> appListAds = new ArrayList<AdInfo>();
	public int appListPage = 1;
	public int appListTotal;

	public ArrayList<AdInfo> mustAds = new ArrayList<AdInfo>();
	public int mustPage = 1;
	public int mustTotal;

	public String key = "";

	/**
	 * When page and total are both 0, as they are before loading, there is no next page.
	 */
	public final boolean hasNextTop() {
		return topPage < topTotalPage;
	}

	public final boolean hasNextBottom() {
		return bottomPage < bottomTotalPage;
	}

	public final boolean hasNextMiddle() {
		return middlePage < middleTotalPage;
	}

	public final boolean hasNextFloat() {
		return floatPage < floatTotalPage;
	}

	public final boolean hasGamesNext() {
		return gamesPage < gamesTotal;
	}

	public final boolean hasAppListNext() {
		return appListPage < appListTotal;
	}

	public final boolean hasMustNext() {
		return mustPage < mustTotal;
	}

	/**
	 * Each of ads in the server's own shape.
	 */
	public final JSONArray adsToJson() {
		// Each entry comes from toJsonLite. An empty ads list gives [].
		return toJsonArray(ads);
	}

	private static JSONArray toJsonArray(ArrayList<AdInfo> list) {
		JSONArray array = new JSONArray();
		for (AdInfo ad : list) {
			array.put(ad.toJsonLite());
		}
		return array;
	}

	/**
	 * topAds as JSON text.
	 */
	public final String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ads", toJsonArray(topAds));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty topAds gives {"ads":[]}.
		return json.toString();
	}
}
