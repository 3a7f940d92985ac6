/*
 * Fetches ad listings from an ad server, turns each ad into an AdInfo held in an AdPage, and keeps
 * a local copy in AdDatabase for later cache reads. Network methods build a parameter map and
 * parse either an XML stream through AdXmlHandler or a JSON body whose status must be 1000.
 * Several of them then clear old rows and save the new ones inside one database transaction. Cache
 * reads walk a Cursor by fixed column positions and, unless told otherwise, keep only ads that
 * pass a showability check. State is shared through the key and page fields, the static
 * HttpHelper.appId and AppConfig.hasCategories, and an AppPrefs ad mode flag that requestCommonAds
 * writes and loadXmlAds reads.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public final class AdRepository extends BaseAdLoader {

	/**
	 * Context passed to the constructor, used for AdDatabase and HttpHelper instances and for the
	 * network check. Methods that also take a Context argument use that argument for AppPrefs and
	 * the common parameters, and this field for HTTP and the database.
	 */
	Context context;
	/**
	 * Written only by loadXmlAds, from the request parameters, before the XML handler is built
	 * with this instance; key and page keep the values of the last online loadXmlAds call.
	 */
	String key = "";
	int page = 1;
	ArrayList<String> items = new ArrayList<String>();
	public AdRepository(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Reads the page-1 cache rows for a dex id and key into the top slot of a new AdPage. Returns
	 * null when the query gives no cursor or no rows. With needShowed false every row is kept;
	 * with it true, dex "10" uses its own view-limit test and all other dex ids defer to
	 * AdInfo.isShowable.
	 */
	public final AdPage queryCachedAds(String dexId,String key,boolean needShowed){
		AdPage result = new AdPage();
		// The returned instance is not kept; every method here that calls a static AdDatabase
		// method makes this call first with the field context.
		AdDatabase.getInstance(context);
		// The page is fixed at 1 here, unlike queryCachedAdsByMap, which takes it from the
		// parameters.
		Cursor cursor = AdDatabase.queryCache(dexId,key, 1);
		if(cursor == null)
			return null;
		// An empty cursor has to be closed here, because the close after the loop is never reached
		// on this path.
		if(!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		do{
			AdInfo ad = new AdInfo();
			// Columns are read by position, so these indices must match the row layout AdDatabase
			// stores; positions 13, 16 and 17 are not read by this method.
			ad.adId = cursor.getLong(1);
			ad.adKey = cursor.getString(2);
			ad.keyName=cursor.getString(3);
			ad.title = cursor.getString(4);
			ad.pkg = cursor.getString(5);
			ad.iconUrl = cursor.getString(6);
			ad.banner = cursor.getString(7);
			ad.actionUrl = cursor.getString(8);
			ad.desc = cursor.getString(9);
			ad.details = cursor.getString(10);
			ad.page = cursor.getInt(11);
			ad.totalPage = cursor.getInt(12);
			// Every row overwrites cacheTime, so the page ends up carrying the value from the
			// last row read.
			result.cacheTime = cursor.getLong(14);
			ad.size = cursor.getString(15);
			ad.returnType=cursor.getString(18);
			ad.npath=cursor.getString(19);	
			ad.viewCount = cursor.getInt(20);
			ad.limitView = cursor.getInt(21);
			ad.extraData = cursor.getString(22);
			ad.limitTime=cursor.getLong(23);
			ad.clearTime=cursor.getLong(24);
			ad.callbackData=cursor.getString(25);
			ad.isAnchor=cursor.getInt(26);
			ad.adType=cursor.getString(27);
			ad.sdkType=cursor.getString(28);
			// unpackExtra is called only after every column, including extraData at position 22,
			// has been set on the ad.
			ad.unpackExtra();
			// Every row overwrites topPage and topTotalPage, so the last row wins, the same as
			// cacheTime.
			result.topPage = ad.page;
			result.topTotalPage = ad.totalPage;
			// With needShowed false, rows are kept even when isShowable or the view cap below
			// would reject them.
			if(needShowed == true){
				boolean showable = false;
				// Dex "10" ignores isShowable and applies only the view cap: limitView 0 means no
				// cap, so with limitView 3 an ad viewed 2 times is kept and one viewed 3 times is
				// dropped.
				if(dexId.equals("10")) {
                    if (ad.limitView == 0 || ad.viewCount < ad.limitView) {
                        showable = true;
                    } else {
                        showable = false;
                    }
                }else{
                    showable = ad.isShowable();
                }
				if(showable)
					result.topAds.add(ad);
			} else{
				result.topAds.add(ad);
			}
		} while(cursor.moveToNext());
		// Closed only after the last row, so the cursor stays open while every AdInfo is built.
		cursor.close();
		return result;
	}
	/**
	 * Online, downloads and parses the XML listing for the dexid, key and page in params,
	 * refreshes the cache, then returns either the parsed single ad or the slotted cache read from
	 * queryCachedAdsByMap. Offline, it returns null when the AppPrefs ad mode flag is set and
	 * otherwise reads the cache. Stream and parse errors reach the caller; database errors during
	 * the save are only printed.
	 */
	public final AdPage loadXmlAds(Map params)
			throws Exception {
		AdPage result = null;
		AdXmlHandler handler = null;
		// The network check decides between the download path and the cache-only path; nothing
		// below is sent when it is false.
		boolean net = HttpHelper.isNetworkAvailable(context);
		InputStream    in = null;
		if(net) {
            String dexid = (String) params.get("dexid");
            key = (String) params.get("key");
            // params must hold "page" as a numeric string, or parseInt throws before any request
            // is made; the same holds for the later parseInt in queryCachedAdsByMap.
            page = Integer.parseInt((String) params.get("page"));
            HttpHelper     http = HttpHelper.getInstance(context);
            try {
                in = http.getStream(AdHelper.adsUrl,params);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // the server response must not pull in external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                handler = new AdXmlHandler(this);// 实例化
                parser.parse(in, handler);// 开始解析
            } catch (Exception e) {
                throw e;
            } finally {
                // The stream is closed whether parsing succeeds or throws; when it throws, the
                // method leaves before any cache change is made.
                if (in != null) {
                    in.close();
                }
            }
            // The parsed page is taken from the handler only after a successful parse and after
            // the stream is closed.
            result = handler.getResult();
            AdDatabase.getInstance(context);
            try {
                // Invalidation and the saves share one transaction, so the old rows are only
                // marked invalid if the new ones can be written too.
                AdDatabase.beginTransaction();
                // Page 1 without a layout invalidates every cached page for this dexid and key;
                // any other case, such as page 2, or page 1 with a layout, invalidates only the
                // rows whose page equals that number, passed as the string "2" in the first
                // example.
                if(page==1&&!result.hasLayout)	AdDatabase.markAdsInvalid(dexid,key);
                else AdDatabase.markAdsInvalidByPage(dexid,key,String.valueOf(page));
                // A single-ad response stores only result.singleAd; otherwise all five slot lists
                // are saved, each ad under the requested dexid from params rather than any id the
                // response carried.
                if (handler.isSingleAd) {
                    AdDatabase.saveAdInfo(result.singleAd, dexid);
                } else {
                    int size = result.topAds.size();
                    for (int i = 0; i < size; i++)
                        AdDatabase.saveAdInfo(result.topAds.get(i), dexid);
                    size = result.bottomAds.size();
                    for (int i = 0; i < size; i++)
                        AdDatabase.saveAdInfo(result.bottomAds.get(i), dexid);
                    size = result.middleAds.size();
                    for (int i = 0; i < size; i++)
                        AdDatabase.saveAdInfo(result.middleAds.get(i), dexid);
                    size = result.floatAds.size();
                    for (int i = 0; i < size; i++)
                        AdDatabase.saveAdInfo(result.floatAds.get(i), dexid);
                    size = result.nextAds.size();
                    for (int i = 0; i < size; i++)
                        AdDatabase.saveAdInfo(result.nextAds.get(i), dexid);
                }
                // Reached only after every save; an exception skips it, so the transaction is
                // ended below without being marked successful.
                AdDatabase.markTransactionSuccessful();
            } catch (Exception e) {
                // Save errors are printed and not rethrown, so the method still goes on to return
                // a page.
                e.printStackTrace();
            } finally {
                // Runs on both paths, so a transaction begun above is never left open.
                AdDatabase.endTransactionSafely();
            }

            // A single ad is returned straight from the parse; every other online outcome is
            // reread from the cache, which filters ads through isShowable and sorts them into
            // slots by key.
            if (handler.isSingleAd)
                return result;
        } else {
			// requestCommonAds sets this flag for dex 1 when its layout key is single_ad; while it
			// is set, an offline call returns null instead of reading cached rows.
			if (AppPrefs.getInstance(context).isCurAdMode()) {
				return null;
			}
		}
		
		// Reached online for multi-ad responses and offline when the mode flag is clear; it
		// returns null when the cache has no rows for the dexid, key and page.
		return queryCachedAdsByMap(params);
	}
	
	/**
	 * Same as requestPagedAds with curPage 1.
	 */
	public final String requestDexAds(Context context,int dexId,String keyword) {
		return requestPagedAds(context,dexId,keyword,1);
	}

	/**
	 * Requests one page of ads for dexId from AdHelper.adsUrl, parses the JSON "data" object into
	 * topAds, and returns the page as AdPage JSON. Returns an empty string when the status is not
	 * 1000, when no layout arrived, or when any exception is caught. On page 1 the cached rows for
	 * dexId are replaced; on later pages they are deleted and nothing is written.
	 */
	public final String requestPagedAds(Context context,int dexId,String keyword,int curPage) {
		AdPage result = new AdPage();
		// LinkedHashMap keeps the parameters in the order they are put below, ending with the
		// common ones.
		Map params = new LinkedHashMap();
		AdDatabase.getInstance(this.context);
		// only a transaction that was begun gets ended
		boolean inTransaction = false;
            try {
                // The constant parameters are a JSON string kept in AppPrefs; a missing "appid" or
                // "publisher" throws JSONException, which is caught below and ends in an empty
                // string.
                JSONObject constantParams = new JSONObject(AppPrefs.getInstance(context).getConstantAdParams());
                params.put("appid", constantParams.getString("appid"));
                // HttpHelper.appId is static and filled only while empty, so later calls keep the
                // first appid they find there.
                if (TextUtils.isEmpty(HttpHelper.appId)) {
                    HttpHelper.appId = constantParams.getString("appid");
                }
                params.put("publisher", constantParams.getString("publisher"));
                // This endpoint takes the dex id under "dexid"; the pool requests further down
                // send it as "dex".
                params.put("dexid", String.valueOf(dexId));
                if (!TextUtils.isEmpty(keyword)) {
                    params.put("key", keyword);
                }
                // An empty city key is left out of the request rather than sent as an empty value.
                String cityKey = AppPrefs.getInstance(context).getCurCityKey();
                if (!TextUtils.isEmpty(cityKey)) {
                    params.put("city_key", cityKey);
                }
                params.put("page", String.valueOf(curPage));
                // fillCommonParams adds the shared parameters after the call-specific ones and
                // receives the parsed constants, so it does not reread AppPrefs for them.
                AdHelper.fillCommonParams(context, params, constantParams);
                HttpHelper http = HttpHelper.getInstance(this.context);
                String response = http.getWithParams(AdHelper.adsUrl, params);
                // The raw response is logged under the tag "getCommonADFromNet" before it is
                // parsed.
                AdHelper.logDebug("getCommonADFromNet", response);
                // An empty or non-JSON body throws here; the catch below prints it and the method
                // returns an empty string.
                JSONObject jsonObject = new JSONObject(response);
                // Only status 1000 is accepted; any other status, or none at all, returns an empty
                // string before a transaction is opened.
                if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
                    // A 1000 status without "data" still reaches the transaction with hasLayout
                    // false, which then returns an empty string.
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String responseDexId = "";
                        // responseDexId stays empty when the response has no dex_id, and each ad
                        // below is stored under that value.
                        if (data.has("dex_id")) {
                            responseDexId = data.getString("dex_id");
                        }
                        if (data.has("layout")) {
                            JSONArray layouts = data.getJSONArray("layout");
                            int lSize = layouts.length();
                            // hasLayout is set inside the loop, so an empty layout array leaves it
                            // false, while a layout holding no ads still sets it.
                            for (int i = 0; i < lSize; i++) {
                                result.hasLayout = true;
                                JSONObject layout = layouts.getJSONObject(i);
                                // A layout without total_page counts as one page, and a layout
                                // without a key gives its ads an empty fallback key.
                                int totalPage = 1;
                                if (layout.has("total_page"))
                                    totalPage = layout.getInt("total_page");
                                String layoutKey = "";
                                if (layout.has("key"))
                                    layoutKey = layout.getString("key");
                                // optInt gives 0 when page_size is missing.
                                int pageSize = layout.optInt("page_size");
                                if (layout.has("ads")) {
                                    JSONArray ads = layout.getJSONArray("ads");
                                    int size = ads.length();
                                    for (int j = 0; j < size; j++) {
                                        JSONObject adObj = ads.getJSONObject(j);
                                        AdInfo adInfo = new AdInfo();
                                        // Every ad parsed here is marked page 1, whatever curPage
                                        // was requested.
                                        adInfo.page = 1;
                                        adInfo.dexId = responseDexId;
                                        // An ad's own non-empty key wins; an empty or missing one
                                        // falls back to the layout key.
                                        if (TextUtils.isEmpty(adObj.optString("key"))) {
                                            adInfo.adKey = layoutKey;
                                        } else {
                                            adInfo.adKey = adObj.optString("key");
                                        }
                                        adInfo.totalPage = totalPage;
                                        adInfo.page_size = pageSize;
                                        // An ad without an id is stored with adId -1.
                                        if (adObj.has("id"))
                                            adInfo.adId = adObj.getLong("id");
                                        else adInfo.adId = -1;
                                        if (adObj.has("platfrom"))
                                            adInfo.platform = adObj.getString("platfrom");
                                        else adInfo.platform = "";
                                        if (adObj.has("keyName"))
                                            adInfo.keyName = adObj.getString("keyName");
                                        else adInfo.keyName = "";
                                        if (adObj.has("banner"))
                                            adInfo.banner = adObj.getString("banner");
                                        else adInfo.banner = "";
                                        if (adObj.has("title"))
                                            adInfo.title = adObj.getString("title");
                                        else adInfo.title = "";
                                        if (adObj.has("pkg"))
                                            adInfo.pkg = adObj.getString("pkg");
                                        else adInfo.pkg = "";
                                        if (adObj.has("icon"))
                                            adInfo.iconUrl = adObj.getString("icon");
                                        else adInfo.iconUrl = "";
                                        if (adObj.has("actionUrl"))
                                            adInfo.actionUrl = adObj.getString("actionUrl");
                                        else adInfo.actionUrl = "";
                                        if (adObj.has("desc"))
                                            adInfo.desc = adObj.getString("desc");
                                        else adInfo.desc = "";
                                        if (adObj.has("details"))
                                            adInfo.details = adObj.getString("details");
                                        else adInfo.details = "";
                                        if (adObj.has("size"))
                                            adInfo.size = adObj.getString("size");
                                        else adInfo.size = "";
                                        // The "landing" value is stored in downCount.
                                        adInfo.downCount = adObj.has("landing") ? adObj.getString("landing") : "";
                                        if (adObj.has("returnType")) {
                                            adInfo.returnType = adObj.getString("returnType");
                                        } else {
                                            adInfo.returnType = "";
                                        }
                                        if (adObj.has("npath")) {
                                            adInfo.npath = adObj.getString("npath");
                                        } else {
                                            adInfo.npath = "";
                                        }
                                        // showAlways is true only for the integer 1; any other
                                        // value or a missing key gives false.
                                        adInfo.showAlways = (adObj.has("showAlways") && adObj.getInt("showAlways") == 1);
                                        adInfo.versionName = adObj.has("vername") ? adObj.getString("vername") : "";
                                        adInfo.versionCode = adObj.has("vercode") ? adObj.getString("vercode") : "";
                                        // A missing limitView gives 0, the value the dex 10 check
                                        // in queryCachedAds treats as no cap, and a missing
                                        // viewCount starts the count at 0.
                                        adInfo.limitView = adObj.has("limitView") ? adObj.getInt("limitView") : 0;
                                        adInfo.viewCount = adObj.has("viewCount") ? adObj.getInt("viewCount") : 0;
                                        adInfo.clickOther = adObj.has("clickOther") ? adObj.getString("clickOther") : "";
                                        adInfo.viewOther = adObj.has("viewOther") ? adObj.getString("viewOther") : "";
                                        // Without startTime and stopTime the window runs from 0 to
                                        // Long.MAX_VALUE, so no timestamp falls outside it.
                                        adInfo.startTime = adObj.has("startTime") ? adObj.getLong("startTime") : 0l;
                                        adInfo.stopTime = adObj.has("stopTime") ? adObj.getLong("stopTime") : Long.MAX_VALUE;
                                        // limitHour, when present, replaces the default
                                        // AppConfig.cacheDuration in limitTime.
                                        adInfo.limitTime = adObj.has("limitHour") ? adObj.getLong("limitHour") : AppConfig.cacheDuration;
                                        adInfo.noticeTime = adObj.has("noticeTime") ? adObj.getLong("noticeTime") : 0l;
                                        adInfo.actionType = adObj.has("actionType") ? adObj.getString("actionType") : "";
                                        adInfo.contentType = adObj.has("contentType") ? adObj.getString("contentType") : "";
                                        adInfo.requireUserId = adObj.has("requireUserid") ? adObj.getInt("requireUserid") : 0;
                                        adInfo.redRemindTime = adObj.has("redRemindTime") ? adObj.getLong("redRemindTime") : 0l;
                                        adInfo.inbox = adObj.has("inbox") ? adObj.getInt("inbox") : 0;
                                        // Missing star and likeNum default to 5 and "10000"; a
                                        // missing flag further down defaults to 1.
                                        adInfo.star = adObj.has("star") ? adObj.getInt("star") : 5;
                                        adInfo.likeNum = adObj.has("likeNum") ? adObj.getString("likeNum") : "10000";
                                        adInfo.postId = adObj.has("postId") ? adObj.getLong("postId") : 0;
                                        adInfo.innerType = adObj.has("innerType") ? adObj.getString("innerType") : "";
                                        adInfo.isHot = adObj.has("isHot") ? adObj.getInt("isHot") : 0;
                                        adInfo.callbackData = adObj.has("callbackData") ? adObj.getString("callbackData") : "";
                                        // Fields read with optInt, optLong and optString fall back
                                        // to 0 or an empty string when the key is absent, instead
                                        // of throwing as the get calls above would.
                                        adInfo.isAnchor = adObj.optInt("is_anchor");
                                        adInfo.adType = adObj.optString("type");
                                        adInfo.sdkType = adObj.optString("sdk_type");
                                        // images is joined with commas and no trailing comma, so
                                        // ["a","b","c"] becomes "a,b,c"; an empty array gives an
                                        // empty string and a missing key leaves images unset.
                                        if (adObj.has("images")) {
                                            JSONArray imgArr = adObj.getJSONArray("images");
                                            int imgCount = imgArr.length();
                                            StringBuilder sb = new StringBuilder();
                                            for (int l = 0; l < imgCount; l++) {
                                                sb.append(imgArr.getString(l));
                                                if (l < imgCount - 1)
                                                    sb.append(",");
                                            }
                                            adInfo.images = sb.toString();
                                        }
                                        adInfo.advertiser = adObj.optString("advertiser");
                                        adInfo.bannerCBut = adObj.optString("bannerCBut");
                                        adInfo.bannerCArc = adObj.optString("bannerCArc");
                                        adInfo.postShare = adObj.optString("postShare");
                                        adInfo.music = adObj.optString("music");
                                        adInfo.delayTime = adObj.optLong("delayTime");
                                        adInfo.actionTitle = adObj.optString("actionTitle");
                                        adInfo.category = adObj.optString("category");
                                        adInfo.fixOrder = adObj.optInt("fixOrder");
                                        adInfo.shape = adObj.optString("shape");
                                        adInfo.musicName = adObj.optString("musicName");
                                        adInfo.musicSinger = adObj.optString("musicSinger");
                                        adInfo.musicUrlAction = adObj.optString("musicUrlAction");
                                        adInfo.musicFrom = adObj.optString("musicFrom");
                                        adInfo.shapeJson = adObj.optString("shapeJson");
                                        adInfo.musicSourceUrl = adObj.optString("musicSourceUrl");
                                        adInfo.dspDownload = adObj.optString("dspDownload");
                                        adInfo.flag = adObj.optInt("flag", 1);
                                        adInfo.subtitle = adObj.optString("subtitle");
                                        adInfo.extJson = adObj.optString("extJson");
                                        adInfo.order = adObj.optInt("order");
                                        adInfo.domain = adObj.optString("domain");
                                        adInfo.content_model = adObj.optString("content_model");
                                        // packExtra runs after every field above is set, but
                                        // before the dex 5 key rewrite that follows, so it sees
                                        // the key from the response.
                                        adInfo.packExtra();
                                        // For dex 5 the key is replaced by
                                        // AdHelper.appendAlertSuffix of the "alert_type"
                                        // parameter; this method never puts that parameter, so the
                                        // call receives null.
                                        if (Integer.valueOf(dexId) == 5) {
                                            adInfo.adKey = AdHelper.appendAlertSuffix((String) params.get("alert_type"));
                                        }
                                        // Every parsed ad lands in topAds, whatever its key.
                                        result.topAds.add(adInfo);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return "";
                }
                // The transaction opens only after parsing, so a parse failure never leaves one to
                // end.
                AdDatabase.beginTransaction();
                inTransaction = true;
                if (result.hasLayout) {
                    // The rows for the requested dexId are deleted first; each ad is then saved
                    // under the dex id from the response, which need not match it.
                    AdDatabase.deleteAdById(dexId);
                    // Only page 1 writes rows; for page 2 and later the deleted rows are not
                    // replaced, though the parsed page is still returned as JSON.
                    if (curPage == 1) {
                        int size = result.topAds.size();
                        for (int l = 0; l < size; l++) {
                            AdDatabase.saveAdInfo(result.topAds.get(l), result.topAds.get(l).dexId);
                        }
                    }
                    // Returning inside the try still runs the finally block, which ends the
                    // transaction after it has been marked successful.
                    AdDatabase.markTransactionSuccessful();
                    return result.toJson();
                } else {
                    // With no layout the transaction is ended without being marked successful.
                    return "";
                }
            } catch (JSONException e) {
                // Both catches print the error and fall through to the empty string at the end.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inTransaction) {
                    AdDatabase.endTransactionSafely();
                }
            }

		return "";
	}
	
	/**
	 * Requests alert ads for dexid from AdHelper.adsPoolUrl, optionally for a date and a festival,
	 * parses only the first element of the "data" array into topAds, and returns the page as
	 * AdPage JSON. All parsed ads replace the rows for dexid in one transaction. Returns an empty
	 * string on a status other than 1000, on no layout, or on any caught exception.
	 */
	public final String requestAlertAds(Context context,int dexid,String key,String date,String festival) {
		AdPage result = new AdPage();
		Map params = new LinkedHashMap();
		AdDatabase.getInstance(this.context);
		// only a transaction that was begun gets ended
		boolean inTransaction = false;
            try {
                JSONObject constantParams = new JSONObject(AppPrefs.getInstance(context).getConstantAdParams());
                params.put("appid", constantParams.getString("appid"));
                if (TextUtils.isEmpty(HttpHelper.appId)) {
                    HttpHelper.appId = constantParams.getString("appid");
                }
                params.put("publisher", constantParams.getString("publisher"));
                // The pool endpoint takes the dex id under "dex", not "dexid".
                params.put("dex", String.valueOf(dexid));
                if (!TextUtils.isEmpty(key)) {
                    params.put("key", key);
                }
                String cityKey = AppPrefs.getInstance(context).getCurCityKey();
                if (!TextUtils.isEmpty(cityKey)) {
                    params.put("city_key", cityKey);
                }
                // The page is always "1" for alert requests.
                params.put("page", "1");
                // A non-empty date adds alert_type "sys" together with alert_date; without a date
                // no alert_type is sent.
                if (!TextUtils.isEmpty(date)) {
                    params.put("alert_type", "sys");
                    params.put("alert_date", date);
                }
                // The festival parameter is sent only when it is non-empty and does not depend on
                // the date.
                if (!TextUtils.isEmpty(festival)) {
                    params.put("festival", festival);
                }
                AdHelper.fillCommonParams(context, params, constantParams);
                HttpHelper http = HttpHelper.getInstance(this.context);
                // Alert ads come from AdHelper.adsPoolUrl rather than the adsUrl used for paged
                // requests.
                String response = http.getWithParams(AdHelper.adsPoolUrl, params);
                AdHelper.logDebug("getCommonADFromNet", response);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
                    if (jsonObject.has("data")) {
                        // Here "data" must be an array; an object there makes getJSONArray throw,
                        // which ends in an empty string.
                        JSONArray datas = jsonObject.getJSONArray("data");
                        if (datas != null && datas.length() > 0) {
                            // Only the first entry is parsed; any further entries in the array are
                            // ignored.
                            JSONObject data = datas.getJSONObject(0);
                            // This local dexId is the string id from the response and is stored on
                            // each ad; the dexid argument is the requested id used for the delete
                            // below.
                            String dexId = "";
                            if (data.has("dex_id")) {
                                dexId = data.getString("dex_id");
                            }
                            if (data.has("layout")) {
                                JSONArray layouts = data.getJSONArray("layout");
                                int lSize = layouts.length();
                                for (int i = 0; i < lSize; i++) {
                                    result.hasLayout = true;
                                    JSONObject layout = layouts.getJSONObject(i);
                                    int totalPage = 1;
                                    if (layout.has("total_page"))
                                        totalPage = layout.getInt("total_page");
                                    String layoutKey = "";
                                    if (layout.has("key"))
                                        layoutKey = layout.getString("key");
                                    int pageSize = layout.optInt("page_size");
                                    if (layout.has("ads")) {
                                        JSONArray ads = layout.getJSONArray("ads");
                                        int size = ads.length();
                                        for (int j = 0; j < size; j++) {
                                            // Each ad is mapped field by field with the same keys
                                            // and defaults as in requestPagedAds.
                                            JSONObject adObj = ads.getJSONObject(j);
                                            AdInfo adInfo = new AdInfo();
                                            adInfo.page = 1;
                                            adInfo.dexId = dexId;
                                            if (TextUtils.isEmpty(adObj.optString("key"))) {
                                                adInfo.adKey = layoutKey;
                                            } else {
                                                adInfo.adKey = adObj.optString("key");
                                            }
                                            adInfo.totalPage = totalPage;
                                            adInfo.page_size = pageSize;
                                            if (adObj.has("id"))
                                                adInfo.adId = adObj.getLong("id");
                                            else adInfo.adId = -1;
                                            if (adObj.has("platfrom"))
                                                adInfo.platform = adObj.getString("platfrom");
                                            else adInfo.platform = "";
                                            if (adObj.has("keyName"))
                                                adInfo.keyName = adObj.getString("keyName");
                                            else adInfo.keyName = "";
                                            if (adObj.has("banner"))
                                                adInfo.banner = adObj.getString("banner");
                                            else adInfo.banner = "";
                                            if (adObj.has("title"))
                                                adInfo.title = adObj.getString("title");
                                            else adInfo.title = "";
                                            if (adObj.has("pkg"))
                                                adInfo.pkg = adObj.getString("pkg");
                                            else adInfo.pkg = "";
                                            if (adObj.has("icon"))
                                                adInfo.iconUrl = adObj.getString("icon");
                                            else adInfo.iconUrl = "";
                                            if (adObj.has("actionUrl"))
                                                adInfo.actionUrl = adObj.getString("actionUrl");
                                            else adInfo.actionUrl = "";
                                            if (adObj.has("desc"))
                                                adInfo.desc = adObj.getString("desc");
                                            else adInfo.desc = "";
                                            if (adObj.has("details"))
                                                adInfo.details = adObj.getString("details");
                                            else adInfo.details = "";
                                            if (adObj.has("size"))
                                                adInfo.size = adObj.getString("size");
                                            else adInfo.size = "";
                                            adInfo.downCount = adObj.has("landing") ? adObj.getString("landing") : "";
                                            if (adObj.has("returnType")) {
                                                adInfo.returnType = adObj.getString("returnType");
                                            } else {
                                                adInfo.returnType = "";
                                            }
                                            if (adObj.has("npath")) {
                                                adInfo.npath = adObj.getString("npath");
                                            } else {
                                                adInfo.npath = "";
                                            }
                                            adInfo.showAlways = (adObj.has("showAlways") && adObj.getInt("showAlways") == 1);
                                            adInfo.versionName = adObj.has("vername") ? adObj.getString("vername") : "";
                                            adInfo.versionCode = adObj.has("vercode") ? adObj.getString("vercode") : "";
                                            adInfo.limitView = adObj.has("limitView") ? adObj.getInt("limitView") : 0;
                                            adInfo.viewCount = adObj.has("viewCount") ? adObj.getInt("viewCount") : 0;
                                            adInfo.clickOther = adObj.has("clickOther") ? adObj.getString("clickOther") : "";
                                            adInfo.viewOther = adObj.has("viewOther") ? adObj.getString("viewOther") : "";
                                            adInfo.startTime = adObj.has("startTime") ? adObj.getLong("startTime") : 0l;
                                            adInfo.stopTime = adObj.has("stopTime") ? adObj.getLong("stopTime") : Long.MAX_VALUE;
                                            adInfo.limitTime = adObj.has("limitHour") ? adObj.getLong("limitHour") : AppConfig.cacheDuration;
                                            adInfo.noticeTime = adObj.has("noticeTime") ? adObj.getLong("noticeTime") : 0l;
                                            adInfo.actionType = adObj.has("actionType") ? adObj.getString("actionType") : "";
                                            adInfo.contentType = adObj.has("contentType") ? adObj.getString("contentType") : "";
                                            adInfo.requireUserId = adObj.has("requireUserid") ? adObj.getInt("requireUserid") : 0;
                                            adInfo.redRemindTime = adObj.has("redRemindTime") ? adObj.getLong("redRemindTime") : 0l;
                                            adInfo.inbox = adObj.has("inbox") ? adObj.getInt("inbox") : 0;
                                            adInfo.star = adObj.has("star") ? adObj.getInt("star") : 5;
                                            adInfo.likeNum = adObj.has("likeNum") ? adObj.getString("likeNum") : "10000";
                                            adInfo.postId = adObj.has("postId") ? adObj.getLong("postId") : 0;
                                            adInfo.innerType = adObj.has("innerType") ? adObj.getString("innerType") : "";
                                            adInfo.isHot = adObj.has("isHot") ? adObj.getInt("isHot") : 0;
                                            adInfo.callbackData = adObj.has("callbackData") ? adObj.getString("callbackData") : "";
                                            adInfo.isAnchor = adObj.optInt("is_anchor");
                                            adInfo.adType = adObj.optString("type");
                                            adInfo.sdkType = adObj.optString("sdk_type");
                                            if (adObj.has("images")) {
                                                JSONArray imgArr = adObj.getJSONArray("images");
                                                int imgCount = imgArr.length();
                                                StringBuilder sb = new StringBuilder();
                                                for (int l = 0; l < imgCount; l++) {
                                                    sb.append(imgArr.getString(l));
                                                    if (l < imgCount - 1)
                                                        sb.append(",");
                                                }
                                                adInfo.images = sb.toString();
                                            }
                                            adInfo.advertiser = adObj.optString("advertiser");
                                            adInfo.bannerCBut = adObj.optString("bannerCBut");
                                            adInfo.bannerCArc = adObj.optString("bannerCArc");
                                            adInfo.postShare = adObj.optString("postShare");
                                            adInfo.music = adObj.optString("music");
                                            adInfo.delayTime = adObj.optLong("delayTime");
                                            adInfo.actionTitle = adObj.optString("actionTitle");
                                            adInfo.category = adObj.optString("category");
                                            adInfo.fixOrder = adObj.optInt("fixOrder");
                                            adInfo.shape = adObj.optString("shape");
                                            adInfo.musicName = adObj.optString("musicName");
                                            adInfo.musicSinger = adObj.optString("musicSinger");
                                            adInfo.musicUrlAction = adObj.optString("musicUrlAction");
                                            adInfo.musicFrom = adObj.optString("musicFrom");
                                            adInfo.shapeJson = adObj.optString("shapeJson");
                                            adInfo.musicSourceUrl = adObj.optString("musicSourceUrl");
                                            adInfo.dspDownload = adObj.optString("dspDownload");
                                            adInfo.flag = adObj.optInt("flag", 1);
                                            adInfo.subtitle = adObj.optString("subtitle");
                                            adInfo.extJson = adObj.optString("extJson");
                                            adInfo.order = adObj.optInt("order");
                                            adInfo.domain = adObj.optString("domain");
                                            adInfo.content_model = adObj.optString("content_model");
                                            adInfo.packExtra();
                                            // For dex 5 the key becomes appendAlertSuffix of "sys"
                                            // when a date was given, and of null when it was not.
                                            if (Integer.valueOf(dexid) == 5) {
                                                adInfo.adKey = AdHelper.appendAlertSuffix((String) params.get("alert_type"));
                                            }
                                            result.topAds.add(adInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return "";
                }
                AdDatabase.beginTransaction();
                inTransaction = true;
                // Unlike requestPagedAds, rows are replaced whenever a layout arrived, with no
                // page check.
                if (result.hasLayout) {
                    // The delete uses the requested dexid, while the saves below use each ad's dex
                    // id from the response.
                    AdDatabase.deleteAdById(dexid);
                    int size = result.topAds.size();
                    for (int l = 0; l < size; l++) {
                        AdDatabase.saveAdInfo(result.topAds.get(l), result.topAds.get(l).dexId);
                    }
                    // Marked successful only after every ad is saved; a failing save jumps to the
                    // catches and the transaction ends unmarked.
                    AdDatabase.markTransactionSuccessful();
                    return result.toJson();
                } else {
                    return "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inTransaction) {
                    AdDatabase.endTransactionSafely();
                }
            }

		return "";
	}
	/**
	 * Reads one cached dex/key/page and sorts its rows into slots by ad key: top, bottom, middle,
	 * float, single and next. Rows whose key matches none of these are dropped. It returns null
	 * when nothing is cached, and in that case also clears AppConfig.hasCategories.
	 */
	public final AdPage queryCachedAdsByMap(Map params) {
		AdPage result = new AdPage();
		AdDatabase.getInstance(context);
		// params must carry "dexid", "key" and "page", with page as a numeric string.
		Cursor cursor = AdDatabase.queryCache((String) params.get("dexid"),
				 (String) params.get("key"),
				 Integer.parseInt((String) params.get("page")));
		if(cursor == null) {
			// Both empty outcomes reset hasCategories. It is set again only when a row keyed by
			// AppConfig.topKey is found.
			AppConfig.hasCategories = false;
			return null;
		}
		if(!cursor.moveToFirst()) {
			AppConfig.hasCategories = false;
			cursor.close();
			return null;
		}
		do{
			AdInfo ad = new AdInfo();
			// Fewer columns are read than in queryCachedAds, dexId at position 17 among them, and
			// unpackExtra is not called, so the extra fields stay unset.
			ad.adId = cursor.getLong(1);
			ad.adKey = cursor.getString(2);
			ad.keyName=cursor.getString(3);
			ad.title = cursor.getString(4);
			ad.pkg = cursor.getString(5);
			ad.iconUrl = cursor.getString(6);
			ad.banner = cursor.getString(7);
			ad.actionUrl = cursor.getString(8);
			ad.desc = cursor.getString(9);
			ad.details = cursor.getString(10);
			ad.page = cursor.getInt(11);
			ad.totalPage = cursor.getInt(12);
			// cacheTime takes the value of the last row read.
			result.cacheTime = cursor.getLong(14);
			ad.dexId = cursor.getString(17);
			ad.viewCount = cursor.getInt(20);
			ad.limitView = cursor.getInt(21);
			// Keys are tested in this order, so a row matching topKey never reaches the later
			// tests. Page and total page are recorded from every matching row, shown or not, and
			// the last such row wins.
			if(AppConfig.topKey.equals(ad.adKey)) {
				AppConfig.hasCategories = true;
				result.topPage = ad.page;
				result.topTotalPage = ad.totalPage;
				if(ad.isShowable()){
					result.topAds.add(ad);
				}
			} else if(AppConfig.bottomKey.equals(ad.adKey)) {
				result.bottomPage = ad.page;
				result.bottomTotalPage = ad.totalPage;
				if(ad.isShowable()){
					result.bottomAds.add(ad);
				}
			} else if(AppConfig.middleKey.equals(ad.adKey)) {
				result.middlePage = ad.page;
				result.middleTotalPage = ad.totalPage;
				if(ad.isShowable())
					result.middleAds.add(ad);
			}else if(AppConfig.floatKey.equals(ad.adKey)){
				result.floatPage=ad.page;
				result.floatTotalPage=ad.totalPage;
				if(ad.isShowable())
					result.floatAds.add(ad);
			}else if("single_ad".equals(ad.adKey)){
				if(ad.isShowable())
					result.singleAd=ad;
			}else if("next".equals(ad.adKey)){
				if(ad.isShowable())
					result.nextAds.add(ad);
			}
		} while(cursor.moveToNext());
		// A page with rows is returned even when every row failed isShowable, leaving all slots
		// empty.
		cursor.close();
		return result;
	}
	/**
	 * Requests ugc alert ads for dexId and a sub-category from AdHelper.adsPoolUrl and returns
	 * them as AdPage JSON, parsing only the first "data" entry into topAds. Nothing is written to
	 * the cache. A 1000 status yields AdPage JSON even with no layout; other statuses and caught
	 * exceptions yield an empty string.
	 */
	public final String requestUgcAds(Context context,int dexId,String keyword,int subCatId) {
		AdPage result = new AdPage();
		Map params = new LinkedHashMap();
		try {
			JSONObject constantParams = new JSONObject(AppPrefs.getInstance(context).getConstantAdParams());
			params.put("appid",constantParams.getString("appid"));
			if(TextUtils.isEmpty(HttpHelper.appId)){
				HttpHelper.appId=constantParams.getString("appid");
			}
			params.put("publisher",constantParams.getString("publisher"));
			params.put("dex",String.valueOf(dexId));
			if(!TextUtils.isEmpty(keyword)){
				params.put("key",keyword);
			}
			String cityKey=AppPrefs.getInstance(context).getCurCityKey();
			if(!TextUtils.isEmpty(cityKey)){
				params.put("city_key",cityKey);
			}
			params.put("page","1");
			// alert_type is always "ugc" here, so a dex 5 ad gets appendAlertSuffix("ugc") as its
			// key.
			params.put("alert_type","ugc");
			// subCatId is sent as its decimal string, so 0 is sent as "0" rather than left out.
			params.put("sub_cat_id",String.valueOf(subCatId));
			AdHelper.fillCommonParams(context,params,constantParams);
			HttpHelper http = HttpHelper.getInstance(this.context);
			String response = http.getWithParams(AdHelper.adsPoolUrl,params);
			AdHelper.logDebug("getCommonADFromNet",response);
			JSONObject jsonObject = new JSONObject(response);
			// A status other than 1000 returns an empty string; a JSON body without "data" still
			// goes on to return an empty AdPage as JSON.
			if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
				if (jsonObject.has("data")) {
					JSONArray datas = jsonObject.getJSONArray("data");
					if(datas!=null&&datas.length()>0) {
						// Only the first entry of the "data" array is read, as in requestAlertAds.
						JSONObject data = datas.getJSONObject(0);
						String responseDexId="";
						if (data.has("dex_id")) {
							responseDexId = data.getString("dex_id");
						}
						if (data.has("layout")) {
							JSONArray layouts = data.getJSONArray("layout");
							int lSize = layouts.length();
							for (int i = 0; i < lSize; i++) {
								result.hasLayout = true;
								JSONObject layout = layouts.getJSONObject(i);
								int totalPage = 1;
								if(layout.has("total_page"))
									totalPage = layout.getInt("total_page");
								String layoutKey="";
								if(layout.has("key"))
									layoutKey = layout.getString("key");
								int pageSize=layout.optInt("page_size");
								if (layout.has("ads")) {
									JSONArray ads = layout.getJSONArray("ads");
									int size = ads.length();

									for (int j = 0; j < size; j++) {
										// Field mapping and defaults are the same as in
										// requestPagedAds.
										JSONObject adObj = ads.getJSONObject(j);
										AdInfo adInfo = new AdInfo();
										adInfo.page=1;
										adInfo.dexId=responseDexId;
										if(TextUtils.isEmpty(adObj.optString("key"))){
											adInfo.adKey=layoutKey;
										}else{
											adInfo.adKey=adObj.optString("key");
										}
										adInfo.totalPage=totalPage;
										adInfo.page_size=pageSize;
										if(adObj.has("id"))
											adInfo.adId=adObj.getLong("id");
										else adInfo.adId=-1;
										if(adObj.has("platfrom"))
											adInfo.platform=adObj.getString("platfrom");
										else adInfo.platform="";
										if(adObj.has("keyName"))
											adInfo.keyName=adObj.getString("keyName");
										else adInfo.keyName="";
										if(adObj.has("banner"))
											adInfo.banner=adObj.getString("banner");
										else adInfo.banner="";
										if(adObj.has("title"))
											adInfo.title=adObj.getString("title");
										else adInfo.title="";
										if(adObj.has("pkg"))
											adInfo.pkg=adObj.getString("pkg");
										else adInfo.pkg="";
										if(adObj.has("icon"))
											adInfo.iconUrl=adObj.getString("icon");
										else adInfo.iconUrl="";
										if(adObj.has("actionUrl"))
											adInfo.actionUrl=adObj.getString("actionUrl");
										else adInfo.actionUrl="";
										if(adObj.has("desc"))
											adInfo.desc=adObj.getString("desc");
										else adInfo.desc="";
										if(adObj.has("details"))
											adInfo.details=adObj.getString("details");
										else adInfo.details="";
										if(adObj.has("size"))
											adInfo.size=adObj.getString("size");
										else adInfo.size="";
										adInfo.downCount=adObj.has("landing")?adObj.getString("landing"):"";
										if(adObj.has("returnType")){
											adInfo.returnType=adObj.getString("returnType");
										}else{
											adInfo.returnType="";
										}
										if(adObj.has("npath")){
											adInfo.npath=adObj.getString("npath");
										}else{
											adInfo.npath="";
										}
										adInfo.showAlways=(adObj.has("showAlways")&&adObj.getInt("showAlways")==1);
										adInfo.versionName=adObj.has("vername")?adObj.getString("vername"):"";
										adInfo.versionCode=adObj.has("vercode")?adObj.getString("vercode"):"";
										adInfo.limitView=adObj.has("limitView")?adObj.getInt("limitView"):0;
										adInfo.viewCount=adObj.has("viewCount")?adObj.getInt("viewCount"):0;
										adInfo.clickOther=adObj.has("clickOther")?adObj.getString("clickOther"):"";
										adInfo.viewOther=adObj.has("viewOther")?adObj.getString("viewOther"):"";
										adInfo.startTime=adObj.has("startTime")?adObj.getLong("startTime"):0l;
										adInfo.stopTime=adObj.has("stopTime")?adObj.getLong("stopTime"):Long.MAX_VALUE;
										adInfo.limitTime=adObj.has("limitHour")?adObj.getLong("limitHour"):AppConfig.cacheDuration;
										adInfo.noticeTime=adObj.has("noticeTime")?adObj.getLong("noticeTime"):0l;
										adInfo.actionType=adObj.has("actionType")?adObj.getString("actionType"):"";
										adInfo.contentType=adObj.has("contentType")?adObj.getString("contentType"):"";
										adInfo.requireUserId=adObj.has("requireUserid")?adObj.getInt("requireUserid"):0;
										adInfo.redRemindTime=adObj.has("redRemindTime")?adObj.getLong("redRemindTime"):0;
										adInfo.inbox=adObj.has("inbox")?adObj.getInt("inbox"):0;
										adInfo.star=adObj.has("star")?adObj.getInt("star"):5;
										adInfo.likeNum=adObj.has("likeNum")?adObj.getString("likeNum"):"10000";
										adInfo.postId=adObj.has("postId")?adObj.getLong("postId"):0;
										adInfo.innerType=adObj.has("innerType")?adObj.getString("innerType"):"";
										adInfo.isHot=adObj.has("isHot")?adObj.getInt("isHot"):0;
										adInfo.callbackData=adObj.has("callbackData")?adObj.getString("callbackData"):"";
										adInfo.isAnchor=adObj.optInt("is_anchor");
										adInfo.adType=adObj.optString("type");
										adInfo.sdkType=adObj.optString("sdk_type");
										if(adObj.has("images")){
											JSONArray imgArr=adObj.getJSONArray("images");
											int imgCount=imgArr.length();
											StringBuilder sb=new StringBuilder();
											for(int l=0;l<imgCount;l++){
												sb.append(imgArr.getString(l));
												if(l<imgCount-1)
													sb.append(",");
											}
											adInfo.images=sb.toString();
										}
										adInfo.advertiser=adObj.optString("advertiser");
										adInfo.bannerCBut=adObj.optString("bannerCBut");
										adInfo.bannerCArc=adObj.optString("bannerCArc");
										adInfo.postShare=adObj.optString("postShare");
										adInfo.music=adObj.optString("music");
										adInfo.delayTime=adObj.optLong("delayTime");
										adInfo.actionTitle=adObj.optString("actionTitle");
										adInfo.category=adObj.optString("category");
										adInfo.fixOrder=adObj.optInt("fixOrder");
										adInfo.shape = adObj.optString("shape");
										adInfo.musicName = adObj.optString("musicName");
										adInfo.musicSinger = adObj.optString("musicSinger");
										adInfo.musicUrlAction = adObj.optString("musicUrlAction");
										adInfo.musicFrom = adObj.optString("musicFrom");
										adInfo.shapeJson = adObj.optString("shapeJson");
										adInfo.musicSourceUrl = adObj.optString("musicSourceUrl");
										adInfo.dspDownload = adObj.optString("dspDownload");
										adInfo.flag = adObj.optInt("flag", 1);
										adInfo.subtitle = adObj.optString("subtitle");
										adInfo.extJson = adObj.optString("extJson");
										adInfo.order = adObj.optInt("order");
										adInfo.domain = adObj.optString("domain");
										adInfo.content_model = adObj.optString("content_model");
										adInfo.packExtra();
										if(Integer.valueOf(dexId)==5){
											adInfo.adKey=AdHelper.appendAlertSuffix((String)params.get("alert_type"));
										}
										result.topAds.add(adInfo);
									}
								}
							}
						}
					}
				}
			} else {
				return "";
			}
			// Returned whether or not a layout was parsed, so callers can get JSON for an AdPage
			// that holds no ads.
			return result.toJson();
		} catch (JSONException e) {
			// Exceptions are printed and end in an empty string; no database work happens in this
			// method.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	/**
	 * Requests ads for one or more dex ids from AdHelper.adsPoolUrl with caller-supplied params,
	 * parses every "data" entry, sorts the ads into slots by their dex id, and saves the slot
	 * lists to the cache. Returns null offline, when the status is not 1000, or when no "data"
	 * came back. Network and JSON parse errors reach the caller; cache errors are only printed.
	 */
	public final AdPage requestCommonAds(Map params) throws Exception{
		AdPage result = new AdPage();
		// Offline, result.hasLayout stays false, so the method ends by returning null.
		boolean net = HttpHelper.isNetworkAvailable(context);

		if(net){
			HttpHelper http = HttpHelper.getInstance(context);
			// params are sent as given; unlike the other request methods, nothing is added to them
			// here, not even the common parameters.
			String response = http.getWithParams(AdHelper.adsPoolUrl,params);
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
				HashMap dexIds=new HashMap();
				if (jsonObject.has("data")) {
					// hasLayout is true as soon as "data" is present, even when the array is empty
					// or holds no layouts.
					result.hasLayout=true;
					JSONArray datas = jsonObject.getJSONArray("data");
					int sz=datas.length();
					// Every data entry is parsed, not only the first, and each may carry its own
					// dex_id.
					for(int k=0;k<sz;k++){
						JSONObject data = datas.getJSONObject(k);
						String dexId="";
						if (data.has("dex_id")) {
							dexId = data.getString("dex_id");
						}
						if(!TextUtils.isEmpty(dexId)){
							dexIds.put(dexId,true);
						}
						if (data.has("layout")) {
							JSONArray layouts = data.getJSONArray("layout");
							int lSize = layouts.length();
							for (int i = 0; i < lSize; i++) {
								JSONObject layout = layouts.getJSONObject(i);
								int totalPage = 1;
								if (layout.has("total_page")) {
									totalPage = layout.getInt("total_page");
								}
								String layoutKey="";
								if(layout.has("key"))
									layoutKey=layout.getString("key");
								int pageSize=layout.optInt("page_size");
								if (layout.has("ads")) {
									JSONArray ads = layout.getJSONArray("ads");
									int size = ads.length();

									for (int j = 0; j < size; j++) {
										JSONObject adObj = ads.getJSONObject(j);
										AdInfo adInfo = new AdInfo();
										adInfo.page=1;
										// Each ad keeps the dex_id of its own data entry, which
										// both the switch and the saves below use.
										adInfo.dexId=dexId;
										if(TextUtils.isEmpty(adObj.optString("key"))){
											adInfo.adKey=layoutKey;
										}else{
											adInfo.adKey=adObj.optString("key");
										}
										adInfo.totalPage=totalPage;
										adInfo.page_size=pageSize;
										if(adObj.has("id"))
											adInfo.adId=adObj.getLong("id");
										else adInfo.adId=-1;
										if(adObj.has("platfrom"))
											adInfo.platform=adObj.getString("platfrom");
										else adInfo.platform="";
										if(adObj.has("keyName"))
											adInfo.keyName=adObj.getString("keyName");
										else adInfo.keyName="";
										if(adObj.has("banner"))
											adInfo.banner=adObj.getString("banner");
										else adInfo.banner="";
										if(adObj.has("title"))
											adInfo.title=adObj.getString("title");
										else adInfo.title="";
										if(adObj.has("pkg"))
											adInfo.pkg=adObj.getString("pkg");
										else adInfo.pkg="";
										if(adObj.has("icon"))
											adInfo.iconUrl=adObj.getString("icon");
										else adInfo.iconUrl="";
										if(adObj.has("actionUrl"))
											adInfo.actionUrl=adObj.getString("actionUrl");
										else adInfo.actionUrl="";
										if(adObj.has("desc"))
											adInfo.desc=adObj.getString("desc");
										else adInfo.desc="";
										if(adObj.has("details"))
											adInfo.details=adObj.getString("details");
										else adInfo.details="";
										if(adObj.has("size"))
											adInfo.size=adObj.getString("size");
										else adInfo.size="";
										adInfo.downCount=adObj.has("landing")?adObj.getString("landing"):"";
										if(adObj.has("returnType")){
											adInfo.returnType=adObj.getString("returnType");
										}else{
											adInfo.returnType="";
										}
										if(adObj.has("npath")){
											adInfo.npath=adObj.getString("npath");
										}else{
											adInfo.npath="";
										}
										adInfo.showAlways=(adObj.has("showAlways")&&adObj.getInt("showAlways")==1);
										adInfo.versionName=adObj.has("vername")?adObj.getString("vername"):"";
										adInfo.versionCode=adObj.has("vercode")?adObj.getString("vercode"):"";
										adInfo.limitView=adObj.has("limitView")?adObj.getInt("limitView"):0;
										adInfo.viewCount=adObj.has("viewCount")?adObj.getInt("viewCount"):0;
										adInfo.clickOther=adObj.has("clickOther")?adObj.getString("clickOther"):"";
										adInfo.viewOther=adObj.has("viewOther")?adObj.getString("viewOther"):"";
										adInfo.startTime=adObj.has("startTime")?adObj.getLong("startTime"):0l;
										adInfo.stopTime=adObj.has("stopTime")?adObj.getLong("stopTime"):Long.MAX_VALUE;
										adInfo.limitTime=adObj.has("limitHour")?adObj.getLong("limitHour"):AppConfig.cacheDuration;
										adInfo.noticeTime=adObj.has("noticeTime")?adObj.getLong("noticeTime"):0l;
										adInfo.actionType=adObj.has("actionType")?adObj.getString("actionType"):"";
										adInfo.contentType=adObj.has("contentType")?adObj.getString("contentType"):"";
										adInfo.requireUserId=adObj.has("requireUserid")?adObj.getInt("requireUserid"):0;
										adInfo.redRemindTime=adObj.has("redRemindTime")?adObj.getLong("redRemindTime"):0;
										adInfo.inbox=adObj.has("inbox")?adObj.getInt("inbox"):0;
										adInfo.star=adObj.has("star")?adObj.getInt("star"):5;
										adInfo.likeNum=adObj.has("likeNum")?adObj.getString("likeNum"):"10000";
										adInfo.postId=adObj.has("postId")?adObj.getLong("postId"):0;
										adInfo.innerType=adObj.has("innerType")?adObj.getString("innerType"):"";
										adInfo.isHot=adObj.has("isHot")?adObj.getInt("isHot"):0;
										adInfo.callbackData=adObj.has("callbackData")?adObj.getString("callbackData"):"";
										adInfo.isAnchor=adObj.optInt("is_anchor");
										adInfo.adType=adObj.optString("type");
										adInfo.sdkType=adObj.optString("sdk_type");
										if(adObj.has("images")){
											JSONArray imgArr=adObj.getJSONArray("images");
											int imgCount=imgArr.length();
											StringBuilder sb=new StringBuilder();
											for(int l=0;l<imgCount;l++){
												sb.append(imgArr.getString(l));
												if(l<imgCount-1)
													sb.append(",");
											}
											adInfo.images=sb.toString();
										}
										adInfo.advertiser=adObj.optString("advertiser");
										adInfo.bannerCBut=adObj.optString("bannerCBut");
										adInfo.bannerCArc=adObj.optString("bannerCArc");
										adInfo.postShare=adObj.optString("postShare");
										adInfo.music=adObj.optString("music");
										adInfo.delayTime=adObj.optLong("delayTime");
										adInfo.actionTitle=adObj.optString("actionTitle");
										adInfo.category=adObj.optString("category");
										adInfo.fixOrder=adObj.optInt("fixOrder");
										adInfo.shape = adObj.optString("shape");
										adInfo.musicName = adObj.optString("musicName");
										adInfo.musicSinger = adObj.optString("musicSinger");
										adInfo.musicUrlAction = adObj.optString("musicUrlAction");
										adInfo.musicFrom = adObj.optString("musicFrom");
										adInfo.shapeJson = adObj.optString("shapeJson");
										adInfo.musicSourceUrl = adObj.optString("musicSourceUrl");
										adInfo.dspDownload = adObj.optString("dspDownload");
										adInfo.flag = adObj.optInt("flag", 1);
										adInfo.subtitle = adObj.optString("subtitle");
										adInfo.extJson = adObj.optString("extJson");
										adInfo.order = adObj.optInt("order");
										adInfo.domain = adObj.optString("domain");
										adInfo.content_model = adObj.optString("content_model");
										adInfo.packExtra();
										// Integer.valueOf needs a numeric dex_id; an entry without
										// one leaves dexId empty, and the NumberFormatException
										// leaves the method through its throws clause before any
										// cache write.
										switch (Integer.valueOf(dexId)){
											case 1:
												// Dex 1 writes the AppPrefs ad mode flag once per
												// ad, true for a single_ad layout and false
												// otherwise, so the last dex 1 ad parsed decides it:
												// a single_ad layout followed by another layout ends
												// with false.
												if(layoutKey.equals("single_ad")){
													AppPrefs.getInstance(context).setCurAdMode(true);
												}else{
													AppPrefs.getInstance(context).setCurAdMode(false);
												}
												result.topAds.add(adInfo);
												break;
											// Dex 5 has no break: its key is rewritten from the
											// "alert_type" in params and it then falls into case 9
											// and joins middleAds.
											case 5:
												adInfo.adKey=AdHelper.appendAlertSuffix((String)params.get("alert_type"));
											case 9:
												result.middleAds.add(adInfo);
												break;
											// Every other dex id goes to bottomAds; only dex 1
											// fills topAds.
											default:
												result.bottomAds.add(adInfo);
										}
									}
								}
							}
						}
					}
				}
				AdDatabase.getInstance(context);
				try
				{
					AdDatabase.beginTransaction();
					// params must hold "dex" as a comma-separated list, such as "1,5,9"; if it is
					// absent, the split throws inside this try and is only printed.
					String dexParam = (String) params.get("dex");
					String[] dexes = dexParam.split(",");
					// With a layout only the first page of each listed dex is invalidated; without
					// one, all rows of those dex ids are. The else branch runs only when the
					// response had no "data".
					if(result.hasLayout) {
						AdDatabase.markFirstPageInvalid(dexes);
					}else {
						AdDatabase.markDexidsInvalid(dexes);
					}
					// Each ad is saved under its own dex id; floatAds and nextAds are never filled
					// by this method and so are not saved.
					int size = result.topAds.size();
					for (int i = 0; i < size; i++)
						AdDatabase.saveAdInfo(result.topAds.get(i), result.topAds.get(i).dexId);
					size = result.bottomAds.size();
					for (int i = 0; i < size; i++)
						AdDatabase.saveAdInfo(result.bottomAds.get(i), result.bottomAds.get(i).dexId);
					size = result.middleAds.size();
					for (int i = 0; i < size; i++)
						AdDatabase.saveAdInfo(result.middleAds.get(i), result.middleAds.get(i).dexId);
					AdDatabase.markTransactionSuccessful();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Ends the transaction whether the saves succeeded or were interrupted by an
					// exception.
					AdDatabase.endTransactionSafely();
				}
			} else {
				// A status other than 1000 returns null without touching the cache or the ad mode
				// flag.
				return null;
			}

		}
		// Only a response that carried "data" returns the page, even when its slots are all empty.
		if(result.hasLayout)
			return result;
		return null;
	}
	/**
	 * Requests public alert ads tied to itemId from AdHelper.adsPoolUrl and returns them as AdPage
	 * JSON, parsing only the first "data" entry into topAds. Like requestUgcAds it writes nothing
	 * to the cache and returns an empty string only on a status other than 1000 or a caught
	 * exception.
	 */
	public final String requestPublicAds(Context context,int dexId,String keyword,int itemId) {
		AdPage result = new AdPage();
		Map params = new LinkedHashMap();
		try {
			JSONObject constantParams = new JSONObject(AppPrefs.getInstance(context).getConstantAdParams());
			params.put("appid",constantParams.getString("appid"));
			if(TextUtils.isEmpty(HttpHelper.appId)){
				HttpHelper.appId=constantParams.getString("appid");
			}
			params.put("publisher",constantParams.getString("publisher"));
			params.put("dex",String.valueOf(dexId));
			if(!TextUtils.isEmpty(keyword)){
				params.put("key",keyword);
			}
			String cityKey=AppPrefs.getInstance(context).getCurCityKey();
			if(!TextUtils.isEmpty(cityKey)){
				params.put("city_key",cityKey);
			}
			params.put("page","1");
			// alert_type is always "public", so a dex 5 ad gets appendAlertSuffix("public") as its
			// key.
			params.put("alert_type","public");
			// itemId is sent as its decimal string under "item_id".
			params.put("item_id",String.valueOf(itemId));
			AdHelper.fillCommonParams(context,params,constantParams);
			HttpHelper http = HttpHelper.getInstance(this.context);
			String response = http.getWithParams(AdHelper.adsPoolUrl,params);
			AdHelper.logDebug("getCommonADFromNet",response);
			JSONObject jsonObject = new JSONObject(response);
			// An accepted status with no "data" or an empty array still reaches the return below
			// with an empty AdPage.
			if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
				if (jsonObject.has("data")) {
					JSONArray datas = jsonObject.getJSONArray("data");
					if(datas!=null&&datas.length()>0) {
						JSONObject data = datas.getJSONObject(0);
						String responseDexId="";
						if (data.has("dex_id")) {
							responseDexId = data.getString("dex_id");
						}
						if (data.has("layout")) {
							JSONArray layouts = data.getJSONArray("layout");
							int lSize = layouts.length();
							for (int i = 0; i < lSize; i++) {
								result.hasLayout = true;
								JSONObject layout = layouts.getJSONObject(i);
								int totalPage = 1;
								if(layout.has("total_page"))
									totalPage = layout.getInt("total_page");
								String layoutKey="";
								if(layout.has("key"))
									layoutKey = layout.getString("key");
								int pageSize=layout.optInt("page_size");
								if (layout.has("ads")) {
									JSONArray ads = layout.getJSONArray("ads");
									int size = ads.length();

									for (int j = 0; j < size; j++) {
										// Field mapping and defaults are the same as in
										// requestPagedAds, with each ad stored under the response
										// dex id.
										JSONObject adObj = ads.getJSONObject(j);
										AdInfo adInfo = new AdInfo();
										adInfo.page=1;
										adInfo.dexId=responseDexId;
										if(TextUtils.isEmpty(adObj.optString("key"))){
											adInfo.adKey=layoutKey;
										}else{
											adInfo.adKey=adObj.optString("key");
										}
										adInfo.totalPage=totalPage;
										adInfo.page_size=pageSize;
										if(adObj.has("id"))
											adInfo.adId=adObj.getLong("id");
										else adInfo.adId=-1;
										if(adObj.has("platfrom"))
											adInfo.platform=adObj.getString("platfrom");
										else adInfo.platform="";
										if(adObj.has("keyName"))
											adInfo.keyName=adObj.getString("keyName");
										else adInfo.keyName="";
										if(adObj.has("banner"))
											adInfo.banner=adObj.getString("banner");
										else adInfo.banner="";
										if(adObj.has("title"))
											adInfo.title=adObj.getString("title");
										else adInfo.title="";
										if(adObj.has("pkg"))
											adInfo.pkg=adObj.getString("pkg");
										else adInfo.pkg="";
										if(adObj.has("icon"))
											adInfo.iconUrl=adObj.getString("icon");
										else adInfo.iconUrl="";
										if(adObj.has("actionUrl"))
											adInfo.actionUrl=adObj.getString("actionUrl");
										else adInfo.actionUrl="";
										if(adObj.has("desc"))
											adInfo.desc=adObj.getString("desc");
										else adInfo.desc="";
										if(adObj.has("details"))
											adInfo.details=adObj.getString("details");
										else adInfo.details="";
										if(adObj.has("size"))
											adInfo.size=adObj.getString("size");
										else adInfo.size="";
										adInfo.downCount=adObj.has("landing")?adObj.getString("landing"):"";
										if(adObj.has("returnType")){
											adInfo.returnType=adObj.getString("returnType");
										}else{
											adInfo.returnType="";
										}
										if(adObj.has("npath")){
											adInfo.npath=adObj.getString("npath");
										}else{
											adInfo.npath="";
										}
										adInfo.showAlways=(adObj.has("showAlways")&&adObj.getInt("showAlways")==1);
										adInfo.versionName=adObj.has("vername")?adObj.getString("vername"):"";
										adInfo.versionCode=adObj.has("vercode")?adObj.getString("vercode"):"";
										adInfo.limitView=adObj.has("limitView")?adObj.getInt("limitView"):0;
										adInfo.viewCount=adObj.has("viewCount")?adObj.getInt("viewCount"):0;
										adInfo.clickOther=adObj.has("clickOther")?adObj.getString("clickOther"):"";
										adInfo.viewOther=adObj.has("viewOther")?adObj.getString("viewOther"):"";
										adInfo.startTime=adObj.has("startTime")?adObj.getLong("startTime"):0l;
										adInfo.stopTime=adObj.has("stopTime")?adObj.getLong("stopTime"):Long.MAX_VALUE;
										adInfo.limitTime=adObj.has("limitHour")?adObj.getLong("limitHour"):AppConfig.cacheDuration;
										adInfo.noticeTime=adObj.has("noticeTime")?adObj.getLong("noticeTime"):0l;
										adInfo.actionType=adObj.has("actionType")?adObj.getString("actionType"):"";
										adInfo.contentType=adObj.has("contentType")?adObj.getString("contentType"):"";
										adInfo.requireUserId=adObj.has("requireUserid")?adObj.getInt("requireUserid"):0;
										adInfo.redRemindTime=adObj.has("redRemindTime")?adObj.getLong("redRemindTime"):0;
										adInfo.inbox=adObj.has("inbox")?adObj.getInt("inbox"):0;
										adInfo.star=adObj.has("star")?adObj.getInt("star"):5;
										adInfo.likeNum=adObj.has("likeNum")?adObj.getString("likeNum"):"10000";
										adInfo.postId=adObj.has("postId")?adObj.getLong("postId"):0;
										adInfo.innerType=adObj.has("innerType")?adObj.getString("innerType"):"";
										adInfo.isHot=adObj.has("isHot")?adObj.getInt("isHot"):0;
										adInfo.callbackData=adObj.has("callbackData")?adObj.getString("callbackData"):"";
										adInfo.isAnchor=adObj.optInt("is_anchor");
										adInfo.adType=adObj.optString("type");
										adInfo.sdkType=adObj.optString("sdk_type");
										if(adObj.has("images")){
											JSONArray imgArr=adObj.getJSONArray("images");
											int imgCount=imgArr.length();
											StringBuilder sb=new StringBuilder();
											for(int l=0;l<imgCount;l++){
												sb.append(imgArr.getString(l));
												if(l<imgCount-1)
													sb.append(",");
											}
											adInfo.images=sb.toString();
										}
										adInfo.advertiser=adObj.optString("advertiser");
										adInfo.bannerCBut=adObj.optString("bannerCBut");
										adInfo.bannerCArc=adObj.optString("bannerCArc");
										adInfo.postShare=adObj.optString("postShare");
										adInfo.music=adObj.optString("music");
										adInfo.delayTime=adObj.optLong("delayTime");
										adInfo.actionTitle=adObj.optString("actionTitle");
										adInfo.category=adObj.optString("category");
										adInfo.fixOrder=adObj.optInt("fixOrder");
										adInfo.shape = adObj.optString("shape");
										adInfo.musicName = adObj.optString("musicName");
										adInfo.musicSinger = adObj.optString("musicSinger");
										adInfo.musicUrlAction = adObj.optString("musicUrlAction");
										adInfo.musicFrom = adObj.optString("musicFrom");
										adInfo.shapeJson = adObj.optString("shapeJson");
										adInfo.musicSourceUrl = adObj.optString("musicSourceUrl");
										adInfo.dspDownload = adObj.optString("dspDownload");
										adInfo.flag = adObj.optInt("flag", 1);
										adInfo.subtitle = adObj.optString("subtitle");
										adInfo.extJson = adObj.optString("extJson");
										adInfo.order = adObj.optInt("order");
										adInfo.domain = adObj.optString("domain");
										adInfo.content_model = adObj.optString("content_model");
										adInfo.packExtra();
										if(Integer.valueOf(dexId)==5){
											adInfo.adKey=AdHelper.appendAlertSuffix((String)params.get("alert_type"));
										}
										result.topAds.add(adInfo);
									}
								}
							}
						}
					}
				}
			} else {
				return "";
			}
			// No hasLayout check guards this return, so JSON comes back even when no layout
			// arrived.
			return result.toJson();
		} catch (JSONException e) {
			// Errors are printed and end in an empty string, the same value a rejected status
			// gives, so callers cannot tell the two apart from the result.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
