/*
 * Loads one page of ads for a dexid and optional key, either from the local ad table or from the
 * ads endpoint. fetchPages and fetchPagesFallback build the same ordered request parameters from
 * stored preferences. They call the endpoint when the network is up, and on status 1000 they
 * rewrite the stored rows for that page inside a database transaction. loadCachedPages turns
 * cursor rows back into AdInfo objects and is the shared read path: every return in fetchPages
 * goes through it, while fetchPagesFallback returns the parsed reply itself and uses the cache
 * only when the status is not 1000.
 */
package cn.torralor.exitpage.adparse;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdInfo;
import cn.torralor.exitpage.model.AdPage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageLoader {
  /**
   * Used for preferences, database and network access; it is the only state kept, so the fetch
   * methods need no set-up order.
   */
  private Context context;

  public PageLoader(Context context) {
    this.context = context;
  }

  /**
   * Reads the stored rows matching dexid, key and page and rebuilds them into an AdPage. It
   * returns null when the cursor is null or has no rows, but returns a page with an empty ads list
   * when rows exist and none pass isShowable. The page entry must parse as an integer, and a
   * missing key entry is passed on as null.
   */
  private AdPage loadCachedPages(Map<String, String> params) {
    AdPage adPage = new AdPage();
    boolean adDataNOTCached = true;

    // The return value is discarded; the static AdDatabase calls below are made after it.
    AdDatabase.getInstance(context);
    Cursor cursor = AdDatabase.queryCache(params.get("dexid"),
        params.get("key"), Integer.parseInt(params.get("page")));
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          AdInfo adInfo = new AdInfo();
          // Columns are read by fixed position, skipping 13 and 17, so these indexes must follow
          // the column order of the rows queryCache returns.
          adInfo.adId = cursor.getLong(1);
          adInfo.adKey = cursor.getString(2);
          adInfo.keyName = cursor.getString(3);
          adInfo.title = cursor.getString(4);
          adInfo.pkg = cursor.getString(5);
          adInfo.iconUrl = cursor.getString(6);
          adInfo.banner = cursor.getString(7);
          adInfo.actionUrl = cursor.getString(8);
          adInfo.desc = cursor.getString(9);
          adInfo.details = cursor.getString(10);
          adInfo.page = cursor.getInt(11);
          adInfo.totalPage = cursor.getInt(12);
          // cacheTime, and page and totalPage below, are overwritten for each row, so the page
          // keeps the last row's values.
          adPage.cacheTime = cursor.getLong(14);
          adInfo.size = cursor.getString(15);
          adInfo.downCount = cursor.getString(16);
          adInfo.returnType = cursor.getString(18);
          adInfo.npath = cursor.getString(19);
          adInfo.viewCount = cursor.getInt(20);
          adInfo.limitView = cursor.getInt(21);
          adInfo.extraData = cursor.getString(22);
          // images comes from the stored extra JSON. A missing images entry gives an empty string,
          // while any parse failure leaves images as AdInfo set it.
          try {
            JSONObject extraJson = new JSONObject(adInfo.extraData);
            if (extraJson.has("images")) {
              adInfo.images = extraJson.getString("images");
            } else {
              adInfo.images = "";
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          adPage.page = adInfo.page;
          adPage.totalPage = adInfo.totalPage;

          if (adInfo.isShowable()) {
            adPage.ads.add(adInfo);
          }
        } while (cursor.moveToNext());
        // Set once any row was read, even if every row was filtered out, which keeps the method
        // from returning null in that case.
        adDataNOTCached = false;
      }
      cursor.close();
    }

    if (adDataNOTCached) {
      adPage = null;
    }

    return adPage;
  }

  /**
   * Serves page 1 from cache when isAdDataUpdated is set and rows exist; otherwise it asks the
   * endpoint, stores the reply, and returns whatever loadCachedPages then finds. Example: page "2"
   * always skips the early cache read and, with the network down, goes straight to the final cache
   * read.
   */
  public final AdPage fetchPages(String dexId, String key, String page) {
    // LinkedHashMap keeps insertion order, so parameters are sent as appid, publisher, dexid,
    // city_key, key, page, then whatever fillCommonParams adds.
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    AppPrefs appPrefs = AppPrefs.getInstance(context);
    JSONObject constantParams = null;
    // If the constant params string fails to parse or lacks appid or publisher, the entries after
    // the failing one are left out, dexid included, and constantParams may stay null for
    // fillCommonParams.
    try {
      constantParams = new JSONObject(appPrefs.getConstantAdParams());
      params.put("appid", constantParams.getString("appid"));
      params.put("publisher", constantParams.getString("publisher"));
      params.put("dexid", dexId);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    String cityKey = appPrefs.getCurCityKey();
    if (!TextUtils.isEmpty(cityKey)) {
      params.put("city_key", cityKey);
    }

    // An empty or null key is not sent, and the cache lookup then gets null for it.
    if (!TextUtils.isEmpty(key)) {
      params.put("key", key);
    }
    params.put("page", page);
    try {
      AdHelper.fillCommonParams(context, params, constantParams);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    // load ad data from cache
    if ("1".equals(page) && appPrefs.isAdDataUpdated()) {
      // Only page 1 may be answered from cache before the network call; a null result here falls
      // through to the request.
      AdPage adPage = loadCachedPages(params);
      if (adPage != null) {
        return adPage;
      }
    }

    // connect to internet and get ad data
    if (HttpHelper.isNetworkAvailable(context)) {
      // Without network, or when anything below throws, control reaches the final cache read.
      HttpHelper httpClient = HttpHelper.getInstance(context);
      AdPage adPage = new AdPage();
      try {
        String jsonResp = httpClient.getWithParams(AdHelper.adsUrl, params);
        JSONObject jsonObject = new JSONObject(jsonResp);
        // Any other status, or a missing status, skips parsing and storing and answers from cache.
        if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
          if (jsonObject.has("data")) {
            // hasLayout is set as soon as data exists, even if it holds no layout or no ads. The page
            // then saves as an empty result instead of invalidating everything.
            adPage.hasLayout = true;
            JSONObject dataJson = jsonObject.getJSONObject("data");
            if (dataJson.has("layout")) {
              JSONArray layoutJsonArray = dataJson.getJSONArray("layout");
              for (int i = 0, len = layoutJsonArray.length(); i < len; i++) {
                JSONObject layoutJson = layoutJsonArray.getJSONObject(i);
                // Each layout entry resets totalPage, to 1 when absent, and its ads take that
                // value; with two layouts of 3 and 5 pages, the page ends with 5.
                adPage.totalPage = layoutJson.has("total_page") ? layoutJson
                    .getInt("total_page") : 1;
                if (layoutJson.has("ads")) {
                  JSONArray adsJsonArray = layoutJson.getJSONArray("ads");
                  for (int j = 0, lenAds = adsJsonArray.length(); j < lenAds; j++) {
                    JSONObject adJson = adsJsonArray.getJSONObject(j);
                    AdInfo adInfo = new AdInfo();
                    // Each ad is tagged with the requested page, which must parse as an integer.
                    // When a key is missing, the id defaults to -1, ints default to 0 and strings
                    // default to empty.
                    adInfo.page = Integer.valueOf(page);
                    adInfo.totalPage = adPage.totalPage;
                    adInfo.adId = adJson.has("id") ? adJson.getLong("id") : -1;
                    adInfo.adKey = adJson.has("key") ? adJson.getString("key") : "";
                    adInfo.keyName = adJson.has("keyName") ? adJson
                        .getString("keyName") : "";
                    adInfo.title = adJson.has("title") ? adJson.getString("title") : "";
                    adInfo.iconUrl = adJson.has("icon") ? adJson.getString("icon") : "";
                    adInfo.actionUrl = adJson.has("actionUrl") ? adJson
                        .getString("actionUrl") : "";
                    adInfo.banner = adJson.has("banner") ? adJson.getString("banner") : "";
                    adInfo.size = adJson.has("size") ? adJson.getString("size") : "";
                    adInfo.downCount = adJson.has("landing") ? adJson.getString("landing") : "";
                    adInfo.pkg = adJson.has("pkg") ? adJson.getString("pkg") : "";
                    adInfo.versionName = adJson.has("vername") ? adJson.getString("vername") : "";
                    adInfo.versionCode = adJson.has("vercode") ? adJson.getString("vercode") : "";
                    adInfo.limitView = adJson.has("limitView") ? adJson.getInt("limitView") : 0;
                    adInfo.desc = adJson.has("desc") ? adJson.getString("desc") : "";
                    adInfo.details = adJson.has("details") ? adJson.getString("details") : "";
                    adInfo.requireUserId = adJson.has("requireUserid") ? adJson.getInt("requireUserid") : 0;
                    adInfo.packExtra();

                    // The images array is joined with commas, so ["a.png", "b.png"] becomes
                    // "a.png,b.png" and an empty array gives an empty string; without the entry,
                    // images is not set here.
                    if (adJson.has("images")) {
                      JSONArray imagesArray = adJson.getJSONArray("images");
                      int imagesArrayLength = imagesArray.length();
                      StringBuilder images = new StringBuilder();
                      for (int k = 0; k < imagesArrayLength; k++) {
                        images.append(imagesArray.getString(k));
                        if (k < imagesArrayLength - 1) {
                          images.append(",");
                        }
                      }
                      adInfo.images = images.toString();
                      adInfo.packImages();
                    }
                    adPage.ads.add(adInfo);
                  }
                }
              }
            }
          }

          // save data into database
          AdDatabase.getInstance(context);
          try {
            // Invalidation and saving run in one transaction. An exception skips
            // markTransactionSuccessful, and endTransactionSafely runs in every case.
            AdDatabase.beginTransaction();

            // Page 1 with a status-1000 reply lacking data invalidates every row for dexid and
            // key. Any other page, or a reply with data, invalidates only this page's rows before
            // the new ads are saved.
            if (page.equals("1") && !adPage.hasLayout) {
              AdDatabase.markAdsInvalid(dexId, key);
            } else {
              AdDatabase.markAdsInvalidByPage(dexId, key, page);
            }
            for (int k = 0, adPageSize = adPage.ads.size(); k < adPageSize; k++) {
              AdDatabase.saveAdInfo(adPage.ads.get(k), dexId);
            }
            AdDatabase.markTransactionSuccessful();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            AdDatabase.endTransactionSafely();
          }
        } else {
          // load ad data from cache
          return loadCachedPages(params);
        }
      } catch (JSONException e) {
        // Parse and request failures are only logged, and control moves on to the cache read
        // below.
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // load ad data from cache
    return loadCachedPages(params);
  }

  /**
   * Same request and parsing as fetchPages, without the early cache read and without requireUserId
   * or packExtra. It returns the parsed page itself when hasLayout is set and null otherwise, and
   * reads the cache only when the status is not 1000.
   */
  public final AdPage fetchPagesFallback(String dexId, String key, String page) {
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    JSONObject constantParams = null;
    try {
      constantParams = new JSONObject(
          AppPrefs.getInstance(context).getConstantAdParams());
      params.put("appid", constantParams.getString("appid"));
      params.put("publisher", constantParams.getString("publisher"));
      params.put("dexid", dexId);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    String cityKey = AppPrefs.getInstance(context).getCurCityKey();
    if (!TextUtils.isEmpty(cityKey)) {
      params.put("city_key", cityKey);
    }

    if (!TextUtils.isEmpty(key)) {
      params.put("key", key);
    }
    params.put("page", page);

    try {
      AdHelper.fillCommonParams(context, params, constantParams);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    // connect to internet and get ad data
    AdPage adPage = new AdPage();
    // Without network nothing here sets hasLayout, so the result follows AdPage's initial value.
    if (HttpHelper.isNetworkAvailable(context)) {
      HttpHelper httpClient = HttpHelper.getInstance(context);

      try {
        String jsonResp = httpClient.getWithParams(AdHelper.adsUrl, params);
        JSONObject jsonObject = new JSONObject(jsonResp);
        if (jsonObject.has("status") && jsonObject.getInt("status") == 1000) {
          if (jsonObject.has("data")) {
            adPage.hasLayout = true;
            JSONObject dataJson = jsonObject.getJSONObject("data");
            if (dataJson.has("layout")) {
              JSONArray layoutJsonArray = dataJson.getJSONArray("layout");
              for (int i = 0, len = layoutJsonArray.length(); i < len; i++) {
                JSONObject layoutJson = layoutJsonArray.getJSONObject(i);
                adPage.totalPage = layoutJson.has("total_page") ? layoutJson
                    .getInt("total_page") : 1;
                if (layoutJson.has("ads")) {
                  JSONArray adsJsonArray = layoutJson.getJSONArray("ads");
                  for (int j = 0, lenAds = adsJsonArray.length(); j < lenAds; j++) {
                    JSONObject adJson = adsJsonArray.getJSONObject(j);
                    AdInfo adInfo = new AdInfo();
                    adInfo.page = Integer.valueOf(page);
                    adInfo.totalPage = adPage.totalPage;
                    adInfo.adId = adJson.has("id") ? adJson.getLong("id") : -1;
                    adInfo.adKey = adJson.has("key") ? adJson.getString("key") : "";
                    adInfo.keyName = adJson.has("keyName") ? adJson
                        .getString("keyName") : "";
                    adInfo.title = adJson.has("title") ? adJson.getString("title") : "";
                    adInfo.iconUrl = adJson.has("icon") ? adJson.getString("icon") : "";
                    adInfo.actionUrl = adJson.has("actionUrl") ? adJson
                        .getString("actionUrl") : "";
                    adInfo.banner = adJson.has("banner") ? adJson.getString("banner") : "";
                    adInfo.size = adJson.has("size") ? adJson.getString("size") : "";
                    adInfo.downCount = adJson.has("landing") ? adJson.getString("landing") : "";
                    adInfo.pkg = adJson.has("pkg") ? adJson.getString("pkg") : "";
                    adInfo.versionName = adJson.has("vername") ? adJson.getString("vername") : "";
                    adInfo.versionCode = adJson.has("vercode") ? adJson.getString("vercode") : "";
                    adInfo.limitView = adJson.has("limitView") ? adJson.getInt("limitView") : 0;
                    adInfo.desc = adJson.has("desc") ? adJson.getString("desc") : "";
                    adInfo.details = adJson.has("details") ? adJson.getString("details") : "";

                    // packs images
                    if (adJson.has("images")) {
                      JSONArray imagesArray = adJson.getJSONArray("images");
                      int imagesArrayLength = imagesArray.length();
                      StringBuilder images = new StringBuilder();
                      for (int k = 0; k < imagesArrayLength; k++) {
                        images.append(imagesArray.getString(k));
                        if (k < imagesArrayLength - 1) {
                          images.append(",");
                        }
                      }
                      adInfo.images = images.toString();
                      adInfo.packImages();
                    }

                    adPage.ads.add(adInfo);
                  }
                }
              }
            }
          }

          // save data into database
          AdDatabase.getInstance(context);
          try {
            AdDatabase.beginTransaction();
            // Same invalidation rule as in fetchPages: whole dexid and key on page 1 without data,
            // else only this page.
            if (page.equals("1") && !adPage.hasLayout) {
              AdDatabase.markAdsInvalid(dexId, key);
            } else {
              AdDatabase.markAdsInvalidByPage(dexId, key, page);
            }
            for (int k = 0, adPageSize = adPage.ads.size(); k < adPageSize; k++) {
              AdDatabase.saveAdInfo(adPage.ads.get(k), dexId);
            }
            AdDatabase.markTransactionSuccessful();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            AdDatabase.endTransactionSafely();
          }
        } else {
          // A non-1000 status answers from cache, which gives null when no rows are stored.
          return loadCachedPages(params);
        }
      } catch (JSONException e) {
        // A reply that fails to parse counts as no data, so no partly filled page is returned.
        e.printStackTrace();
        adPage.hasLayout = false;
      } catch (Exception e) {
        // Other exceptions leave hasLayout as it was when thrown, so a page partly parsed after
        // data was found can still be returned.
        e.printStackTrace();
      }
    }

    // The returned page holds every parsed ad without the isShowable filter that the cache path
    // applies.
    return adPage.hasLayout ? adPage : null;
  }
}
