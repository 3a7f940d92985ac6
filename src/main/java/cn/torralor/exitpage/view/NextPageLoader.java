/*
 * Fetches a later page of the given category from the network only, with no cache step, on a
 * thread started by the scroll listener. It loads that page's stored records into the view's maps
 * and sets hasNext. It then posts message 1, with arg1 set to the page number and the AdPage as
 * obj. A null result or other failure posts message 0. A "Net Exception" posts message 5 only for
 * pages above 1, so page 1 reports nothing in that case.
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

final class NextPageLoader implements Runnable {
    final ExitPageView2 view;
    final String pageKey;
    final int page;

    NextPageLoader(ExitPageView2 view, String pageKey, int page) {
        this.view = view;
        this.pageKey = pageKey;
        this.page = page;
    }

    @Override
    public final void run() {
        // Set inside the thread, so the flag turns true only once the thread actually runs.
        view.loading = true;
        AdHelper.logInfo("ExitPageView getADFromNet ......");
        AdRepository repository = new AdRepository(view.activity.getApplicationContext());
        LinkedHashMap params = new LinkedHashMap();
        try {
            JSONObject constantParams = new JSONObject(view.configManager.getConstantAdParams());
            params.put("appid", constantParams.getString("appid"));
            params.put("publisher", constantParams.getString("publisher"));
            params.put("dexid", "1");
            String cityKey = AppPrefs.getInstance(view.activity).getCurCityKey();
            if (!TextUtils.isEmpty(cityKey)) {
                params.put("city_key", cityKey);
            }
            // Unlike the first-page loader, the key comes from the caller; the scroll listener
            // passes currentCategoryKey.
            params.put("key", pageKey);
            params.put("page", String.valueOf(page));
            AdHelper.fillCommonParams(view.activity.getApplicationContext(), params, constantParams);
            AdPage adData = repository.loadXmlAds(params);
            if (adData == null) {
                view.handler.sendEmptyMessage(0);
                view.loading = false;
                return;
            }
            AdHelper.logInfo("ExitPageView getADFromNet 获取 网络广告 成功");
            // Records are loaded for this page number and are added to adById alongside those of
            // earlier pages.
            ExitPageView2.loadUgcRecords(view, page);
            // getHasNextFlag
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
            AdHelper.logInfo("hasNex:" + view.hasNext);
            Message message = view.handler.obtainMessage();
            message.what = 1;
            // arg1 carries the real page number, whereas the first-page loader always sends 1.
            message.arg1 = page;
            message.obj = adData;
            view.handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
            view.handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            AdHelper.logInfo("ExitPageView getADFromNet Exception: " + e.getMessage() + " page:" + page);
            if ("Net Exception".equals(e.getMessage())) {
                if (page > 1) {
                    view.handler.sendEmptyMessage(5);
                }
            } else {
                view.handler.sendEmptyMessage(0);
            }
        }
        // Reached after both catch blocks, while the null-result return clears the flag itself.
        view.loading = false;
    }

}
