/*
 * Loads the list's first page on a background thread, from the cache first and then from the
 * network. It builds the request params from the stored constant JSON and posts any cached AdPage
 * to the view's handler as message 1 with arg1 1. It then fetches from the network unless
 * configManager reports the ad data as already updated, so a cache hit followed by a network fetch
 * posts message 1 twice, cache first. Failures post message 0, or message 5 for a "Net Exception".
 * The loading flag stays true for the whole run and is cleared on every exit path.
 */
package cn.torralor.exitpage.view;

import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.common.AppConfig;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdPage;

final class FirstPageLoader implements Runnable {

    final ExitPageView2 view;

    FirstPageLoader(ExitPageView2 view) {
        this.view = view;
    }

    @Override
    public final void run() {
        AdRepository repository;
        LinkedHashMap params;
        // Set at once, so the scroll listener starts no next-page load while this run is in
        // progress.
        view.loading = true;
        AdHelper.logInfo("ExitPageView getADFromNetOrDB ......");
        repository = new AdRepository(view.activity.getApplicationContext());
        // LinkedHashMap keeps the params in insertion order, and fillCommonParams appends more
        // after these.
        params = new LinkedHashMap();
        try {
            // A bad JSON string or a missing "appid" or "publisher" key throws JSONException,
            // which is reported to the handler as no data (message 0).
            JSONObject constantParams = new JSONObject(view.configManager.getConstantAdParams());
            params.put("appid", constantParams.getString("appid"));
            params.put("publisher", constantParams.getString("publisher"));
            params.put("dexid", "1");
            String cityKey = AppPrefs.getInstance(view.activity).getCurCityKey();
            if (!TextUtils.isEmpty(cityKey)) {
                params.put("city_key", cityKey);
            }
            // Here the key is always "list" and the page is always 1, whatever the current
            // category.
            params.put("key", "list");
            params.put("page", "1");
            AdHelper.fillCommonParams(view.activity.getApplicationContext(), params, constantParams);
            /**
             * 尝试从缓存中加载并显示广告
             */
            final AdPage adData = repository.queryCachedAdsByMap(params);
            // 若缓存广告不为空
            if (adData != null) {
                AdHelper.logInfo("ExitPageView getADFromNetOrDB 获取 缓存广告 成功");
                // Loads the stored records for page 1 before posting, so the click listener can
                // find them in adById.
                ExitPageView2.loadUgcRecords(view, 1);
                /**
                 * getHasNextFlag
                 */
                if (AppConfig.currentCategoryKey.equals(AppConfig.topKey)) {
                    view.hasNext = adData.hasNextTop();
                } else if (AppConfig.currentCategoryKey.equals(AppConfig.bottomKey)) {
                    view.hasNext = adData.hasNextBottom();
                } else if (AppConfig.currentCategoryKey.equals(AppConfig.middleKey)) {
                    view.hasNext = adData.hasNextMiddle();
                } else if (AppConfig.currentCategoryKey.equals(AppConfig.floatKey)) {
                    view.hasNext = adData.hasNextFloat();
                } else {
                    view.hasNext = false;
                }
                AdHelper.logInfo("ExitPageView hasNex: " + view.hasNext);
                Message message = view.handler.obtainMessage();
                message.what = 1;
                message.arg1 = 1;
                message.obj = adData;
                view.handler.sendMessage(message);
            }
            /**
             * 尝试 从网络中加载并显示广告
             */
            // 若广告数据已更新，则不再请求网络广告
            if (view.configManager.isAdDataUpdated()) {
                // When the data is already updated the network is skipped. Message 0 is sent only
                // if the cache was empty, because a cached page has otherwise been posted already.
                if (adData == null) {
                    view.handler.sendEmptyMessage(0);
                }
                view.loading = false;
                return;
            }
            AdHelper.logInfo("*** ExitPageView 启动软件时更新失败 重新请求网络 ***");
            // Also reached after a cache hit, so the network page follows the cached one as a
            // second message 1.
            AdPage adDatasByKey = repository.loadXmlAds(params);
            // A null network result posts message 0 even if a cached page was posted earlier.
            if (adDatasByKey == null) {
                view.handler.sendEmptyMessage(0);
                view.loading = false;
                return;
            }
            AdHelper.logInfo("ExitPageView getADFromNetOrDB，获取 网络广告 成功");
            ExitPageView2.loadUgcRecords(view, 1);
            /**
             * getHasNextFlag
             */
            if (AppConfig.currentCategoryKey.equals(AppConfig.topKey)) {
                view.hasNext = adDatasByKey.hasNextTop();
            } else if (AppConfig.currentCategoryKey.equals(AppConfig.bottomKey)) {
                view.hasNext = adDatasByKey.hasNextBottom();
            } else if (AppConfig.currentCategoryKey.equals(AppConfig.middleKey)) {
                view.hasNext = adDatasByKey.hasNextMiddle();
            } else if (AppConfig.currentCategoryKey.equals(AppConfig.floatKey)) {
                view.hasNext = adDatasByKey.hasNextFloat();
            } else {
                view.hasNext = false;
            }
            AdHelper.logInfo("ExitPageView hasNex: " + view.hasNext);
            Message message = view.handler.obtainMessage();
            message.what = 1;
            message.arg1 = 1;
            message.obj = adDatasByKey;
            view.handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
            view.handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            AdHelper.logInfo("ExitPageView getADFromNetOrDB Exception: " + e.getMessage());
            // Message 5 is sent for an exception whose message is exactly "Net Exception";
            // other errors report no data (message 0).
            if ("Net Exception".equals(e.getMessage())) {
                view.handler.sendEmptyMessage(5);
            } else {
                view.handler.sendEmptyMessage(0);
            }
        }
        // Both catch blocks fall through to here, while the early returns clear the flag
        // themselves.
        view.loading = false;
    }

}
