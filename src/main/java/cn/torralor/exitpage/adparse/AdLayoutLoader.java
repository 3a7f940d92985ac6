/*
 * Builds the JSON layout for ad dexid "17", either from the local ad cache or by asking the server
 * and caching what it returns. fetchLayout decides which path to take. For page "1", when ads are
 * cached and AppPrefs reports updated ad data, buildDefaultLayout reads four fixed block keys from
 * AdDatabase and shapes each with cursorToPage into a server-style envelope. Otherwise it sends
 * ordered request parameters through HttpHelper, parses every layout block into AdInfo objects on
 * one AdPage, and replaces the matching cached rows inside a single transaction. Each path calls
 * AdDatabase.getInstance before using the static AdDatabase methods.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdLayoutLoader {
    /**
     * Sets the four block keys that buildDefaultLayout queries. They are instance fields, so each
     * loader carries its own copy.
     */
    public AdLayoutLoader() {
        this.BANNER_1_KEY = "recommend_banner";
        this.LIST_1_KEY = "recommend_list";
        this.BANNER_2_KEY = "choice_banner";
        this.LIST_2_KEY = "choice_list";
    }

    /**
     * Block keys, listed in the order their blocks appear in the cached layout array.
     */
    private String BANNER_1_KEY;
    private String LIST_1_KEY;
    private String BANNER_2_KEY;
    private String LIST_2_KEY;

    /**
     * Mirrors a successful server reply: {"desc":"OK","status":1000,"data":{"layout":[...]}}. The
     * layout always has four blocks in the order banner 1, list 1, banner 2, list 2. A key with no
     * cached rows still gets an empty block from cursorToPage, so the array length never changes.
     */
    private String buildDefaultLayout(Context context) {
        // The return value is discarded. The call stays ahead of the static queries below.
        AdDatabase.getInstance(context);
        JSONArray layout = new JSONArray();
        Cursor cursor = AdDatabase.queryCache("17", this.BANNER_1_KEY, 1);
        layout.put(cursorToPage(cursor, this.BANNER_1_KEY));
        // Each cursor is closed only after its block has been built. The null check matters
        // because queryCache may return null, which cursorToPage also accepts.
        if (cursor != null) {
            cursor.close();
        }
        Cursor listPage1Cursor = AdDatabase.queryCache("17", this.LIST_1_KEY, 1);
        layout.put(cursorToPage(listPage1Cursor, this.LIST_1_KEY));
        if (listPage1Cursor != null) {
            listPage1Cursor.close();
        }
        // The first cursor variable is reused for the second banner query once its earlier cursor
        // has been closed.
        cursor = AdDatabase.queryCache("17", this.BANNER_2_KEY, 1);
        layout.put(cursorToPage(cursor, this.BANNER_2_KEY));
        if (cursor != null) {
            cursor.close();
        }
        Cursor listPage2Cursor = AdDatabase.queryCache("17", this.LIST_2_KEY, 1);
        layout.put(cursorToPage(listPage2Cursor, this.LIST_2_KEY));
        if (listPage2Cursor != null) {
            listPage2Cursor.close();
        }
        JSONObject envelope = new JSONObject();

        // A JSONException is only logged, and the envelope then returns with whatever keys were
        // put before the failure.
        try {
            envelope.put("desc", "OK");
            envelope.put("status", 1000);
            JSONObject data = new JSONObject();
            data.put("layout", layout);
            envelope.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(envelope);
    }

    /**
     * Turns cached rows for one block into a layout block. A null or empty cursor, or one whose
     * rows all fail isShowable, yields total_page 0, page 0 and an empty ads array, never a partial
     * block.
     */
    private static JSONObject cursorToPage(Cursor cursor, String key) {
        JSONObject page = new JSONObject();
        AdPage pageModel = new AdPage();
        int curPage;
        // moveToFirst returns false for an empty cursor, so an empty result takes the same else
        // branch as a null cursor.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AdInfo info = new AdInfo();
                // Columns are read by fixed index, so the query's column order must match these
                // positions. Indexes 0, 13 and 17 are never read.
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
                info.page = cursor.getInt(11);
                // curPage is overwritten on every row, so the last row's column 12 becomes
                // total_page. For example, rows holding 4, 4 and 5 report total_page 5.
                curPage = cursor.getInt(12);
                // cacheTime is also overwritten per row, so the last row's value wins.
                pageModel.cacheTime = cursor.getLong(14);
                info.size = cursor.getString(15);
                info.downCount = cursor.getString(16);
                info.returnType = cursor.getString(18);
                info.npath = cursor.getString(19);
                info.viewCount = cursor.getInt(20);
                info.limitView = cursor.getInt(21);
                info.extraData = cursor.getString(22);
                info.unpackExtra();
                pageModel.page = info.page;
                pageModel.totalPage = info.totalPage;
                // Rows that fail isShowable are skipped. They still update page, totalPage and
                // curPage above.
                if (info.isShowable()) {
                    pageModel.ads.add(info);
                }
            } while (cursor.moveToNext());
        } else {
            // Gives curPage a definite value for the compiler. On this branch count is 0, so the
            // value is never emitted.
            curPage = 1;
        }

        int count = pageModel.ads.size();

        try {
            // With ads present, page is always reported as 1, whatever column 11 holds. Example:
            // two showable rows, the last having column 12 = 3, give total_page 3 and page 1.
            page.put("total_page", count > 0 ? curPage : 0);
            page.put("page", count > 0 ? 1 : 0);
            JSONArray ads = count > 0 ? pageModel.adsToJson() : new JSONArray();
            page.put("ads", ads);
            page.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return page;
    }

    /**
     * Returns the layout JSON for one block key and page. The result is the cached layout on the
     * fast path, the raw server reply otherwise, or "" when offline or when the reply's status is
     * not 1000. page must parse as an int whenever the reply contains ads.
     */
    public final String fetchLayout(Context ctx, String key, String page) {
        AdDatabase.getInstance(ctx);
        int cnt = AdDatabase.countAdsByDexid("17");
        // The first page is served from the local cache when cached ads exist.
        if ("1".equals(page) && cnt > 0 && AppPrefs.getInstance(ctx).isAdDataUpdated()) {
            return this.buildDefaultLayout(ctx);
        } else {
            // Stays "" when the network is unavailable or the request itself throws.
            String result = "";
            // LinkedHashMap keeps insertion order, so parameters go out as appid, publisher,
            // dexid, optional city_key and key, then page, followed by whatever fillCommonParams
            // adds.
            LinkedHashMap params = new LinkedHashMap();
            AppPrefs prefs = AppPrefs.getInstance(ctx);
            JSONObject constantParams = null;

            // If the stored constant params are not valid JSON, constantParams stays null and
            // fillCommonParams receives null. If only a field is missing, the later puts are
            // skipped but constantParams is still set.
            try {
                constantParams = new JSONObject(prefs.getConstantAdParams());
                params.put("appid", constantParams.getString("appid"));
                params.put("publisher", constantParams.getString("publisher"));
                params.put("dexid", "17");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String cityKey = prefs.getCurCityKey();
            // city_key and key are sent only when non-empty. page is always sent, even when null.
            if (!TextUtils.isEmpty(cityKey)) {
                params.put("city_key", cityKey);
            }

            if (!TextUtils.isEmpty(key)) {
                params.put("key", key);
            }

            params.put("page", page);

            try {
                AdHelper.fillCommonParams(ctx, params, constantParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without a network, "" is returned and the cache is left untouched.
            if (HttpHelper.isNetworkAvailable(ctx)) {
                HttpHelper helper = HttpHelper.getInstance(ctx);
                AdPage adPage = new AdPage();

                try {
                    // result keeps the raw reply text, which is what callers receive after a
                    // status-1000 reply, whether or not the cache update succeeds.
                    result = helper.getWithParams(AdHelper.adsUrl, params);

                    parseReply: {
                        JSONObject json = new JSONObject(result);
                        // Breaking out of parseReply leads to the database update. Falling through
                        // returns "" without touching the cache. A status-1000 reply without
                        // "data" still breaks out, with hasLayout left false.
                        if (json.has("status") && json.getInt("status") == 1000) {
                            if (!json.has("data")) {
                                break parseReply;
                            }

                            // Set whenever "data" exists, even if it lacks "layout". This lets the
                            // page-1 branch below limit invalidation to the given page.
                            adPage.hasLayout = true;
                            JSONObject data = json.getJSONObject("data");
                            if (data.has("layout")) {
                                JSONArray layout = data.getJSONArray("layout");
                                int blockCount = layout.length();

                                for (int i = 0; i < blockCount; ++i) {
                                    JSONObject block = layout.getJSONObject(i);
                                    // total_page defaults to 1. adPage.totalPage is reassigned per
                                    // block, so each ad takes its own block's value.
                                    int totalPage = 1;
                                    if (block.has("total_page")) {
                                        totalPage = block.getInt("total_page");
                                    }

                                    adPage.totalPage = totalPage;
                                    if (block.has("ads")) {
                                        JSONArray adItems = block.getJSONArray("ads");
                                        int size = adItems.length();

                                        for (int k = 0; k < size; ++k) {
                                            JSONObject adJson = adItems.getJSONObject(k);
                                            AdInfo info = new AdInfo();
                                            // The page stored on each ad comes from the request,
                                            // not the reply. A non-numeric page throws
                                            // NumberFormatException here, which the outer
                                            // Exception handler catches, returning the reply
                                            // without caching it.
                                            info.page = Integer.valueOf(page).intValue();
                                            info.totalPage = adPage.totalPage;
                                            // Missing fields fall back to fixed defaults: id -1,
                                            // strings "", ints 0, and likeNum "10000".
                                            long id = -1L;
                                            if (adJson.has("id")) {
                                                id = adJson.getLong("id");
                                            }

                                            info.adId = id;
                                            String adKey = "";
                                            if (adJson.has("key")) {
                                                adKey = adJson.getString("key");
                                            }

                                            info.adKey = adKey;
                                            String keyName = "";
                                            if (adJson.has("keyName")) {
                                                keyName = adJson.getString("keyName");
                                            }

                                            info.keyName = keyName;
                                            String title = "";
                                            if (adJson.has("title")) {
                                                title = adJson.getString("title");
                                            }

                                            info.title = title;
                                            String icon = "";
                                            if (adJson.has("icon")) {
                                                icon = adJson.getString("icon");
                                            }

                                            info.iconUrl = icon;
                                            String actionUrl = "";
                                            if (adJson.has("actionUrl")) {
                                                actionUrl = adJson.getString("actionUrl");
                                            }

                                            info.actionUrl = actionUrl;
                                            String bannerUrl = "";
                                            if (adJson.has("banner")) {
                                                bannerUrl = adJson.getString("banner");
                                            }

                                            info.banner = bannerUrl;
                                            String adSize = "";
                                            if (adJson.has("size")) {
                                                adSize = adJson.getString("size");
                                            }

                                            info.size = adSize;
                                            String landing = "";
                                            if (adJson.has("landing")) {
                                                landing = adJson.getString("landing");
                                            }

                                            // The reply's "landing" value is stored in downCount.
                                            info.downCount = landing;
                                            String pkg = "";
                                            if (adJson.has("pkg")) {
                                                pkg = adJson.getString("pkg");
                                            }

                                            info.pkg = pkg;
                                            String vername = "";
                                            if (adJson.has("vername")) {
                                                vername = adJson.getString("vername");
                                            }

                                            info.versionName = vername;
                                            String vercode = "";
                                            if (adJson.has("vercode")) {
                                                vercode = adJson.getString("vercode");
                                            }

                                            info.versionCode = vercode;
                                            int limitView = 0;
                                            if (adJson.has("limitView")) {
                                                limitView = adJson.getInt("limitView");
                                            }

                                            info.limitView = limitView;
                                            String desc = "";
                                            if (adJson.has("desc")) {
                                                desc = adJson.getString("desc");
                                            }

                                            info.desc = desc;
                                            String details = "";
                                            if (adJson.has("details")) {
                                                details = adJson.getString("details");
                                            }

                                            info.details = details;
                                            int requireUserid = 0;
                                            if (adJson.has("requireUserid")) {
                                                requireUserid = adJson.getInt("requireUserid");
                                            }

                                            info.requireUserId = requireUserid;
                                            int star = 0;
                                            if (adJson.has("star")) {
                                                star = adJson.getInt("star");
                                            }

                                            info.star = star;
                                            String likeNum = "10000";
                                            if (adJson.has("likeNum")) {
                                                likeNum = adJson.getString("likeNum");
                                            }

                                            info.likeNum = likeNum;
                                            // packExtra runs before images are read, so images go
                                            // through their own packImages call.
                                            info.packExtra();
                                            if (adJson.has("images")) {
                                                JSONArray imagesArray = adJson.getJSONArray("images");
                                                int count = imagesArray.length();
                                                StringBuilder builder = new StringBuilder();

                                                // Images are joined with commas and no trailing
                                                // separator, e.g. ["a","b","c"] becomes "a,b,c".
                                                for (int l = 0; l < count; ++l) {
                                                    builder.append(imagesArray.getString(l));
                                                    if (l < count - 1) {
                                                        builder.append(",");
                                                    }
                                                }

                                                info.images = builder.toString();
                                                info.packImages();
                                            }

                                            // Ads from every block collect in the same adPage and
                                            // are saved together below.
                                            adPage.ads.add(info);
                                        }
                                    }
                                }
                            }
                            break parseReply;
                        }

                        // Reached when status is missing or not 1000. It returns "" and skips the
                        // database update.
                        return "";
                    }

                    AdDatabase.getInstance(ctx);
                    // Invalidation and saving share one transaction. markTransactionSuccessful is
                    // reached only if every step before it completes without throwing.
                    AdDatabase.beginTransaction();

                    try {
                        // Page "1" with no data block invalidates every cached row for the key.
                        // Any other case marks only the rows of the requested page, e.g. a page
                        // "2" reply leaves page-1 rows alone.
                        if (page.equals("1") && !adPage.hasLayout) {
                            AdDatabase.markAdsInvalid("17", key);
                        } else {
                            AdDatabase.markAdsInvalidByPage("17", key, page);
                        }

                        int adCount = adPage.ads.size();

                        for (int i = 0; i < adCount; ++i) {
                            AdDatabase.saveAdInfo(adPage.ads.get(i), "17");
                        }

                        AdDatabase.markTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AdDatabase.endTransactionSafely();
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON, or a block with wrongly typed fields, ends
                    // parsing here. It returns the raw reply and leaves the cache unchanged.
                    e.printStackTrace();
                } catch (Exception e) {
                    // Covers request failures and page parse errors. result is "" if getWithParams
                    // threw, otherwise the unparsed reply.
                    e.printStackTrace();
                    return result;
                }

                return result;
            } else {
                return result;
            }
        }
    }

}
