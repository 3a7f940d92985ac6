package cn.torralor.exitpage.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import cn.torralor.exitpage.adparse.AdRepository;
import cn.torralor.exitpage.adparse.SimpleXmlPageParser;
import cn.torralor.exitpage.app.AppHolder;
import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.DeviceInfoCollector;
import cn.torralor.exitpage.cache.StatsUploader;
import cn.torralor.exitpage.model.AdPage;
import cn.torralor.exitpage.model.EventInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's controller. The host calls start once with its Context; uploadData runs on the
 * caller's thread, and the other public methods each run one runnable of this package on a new
 * thread.
 */
public final class PeacockController {
    /**
     * Null until start runs. The runnables and loadListPage that use the started context need
     * start first.
     */
    Context mContext;
    /**
     * Filled lazily by the ugc runnables.
     */
    AdDatabase db;

    /**
     * Makes the SDK ready: context, constant parameters, the upload broadcast receiver, then the
     * cached ads are updated on a background thread.
     */
    public final void start(Context context) {
        this.mContext = context.getApplicationContext();
        AppHolder.context = this.mContext;
        // This is set before anything that builds paths from it. FileDiskCache reads cacheDir when
        // it is constructed.
        AppConfig.cacheDir = this.mContext.getCacheDir().getAbsolutePath() + "/exitpage/";
        DeviceInfoCollector.getInstance(this.mContext).collectDeviceInfo();
        // Registered on the application context, so the receiver lasts as long as the process.
        this.mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                new UploadBroadcastHandler().handleUploadBroadcast(ctx, intent);
            }
        }, new IntentFilter(AppConfig.getBroadcastAction(this.mContext)));
        // The flag tells the loaders whether this start's update worked; until it does they ask
        // the network themselves.
        AppPrefs.getInstance(this.mContext).setAdDataUpdated(false);
        // Runs on its own thread because the update goes to the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateCachedAds();
            }
        }).start();
    }

    /**
     * Asks the ad pool for the start dexes; requestCommonAds replaces their cached first pages.
     */
    final void updateCachedAds() {
        AppPrefs prefs = AppPrefs.getInstance(this.mContext);
        Map params = new LinkedHashMap();
        try {
            // A missing appid or publisher throws here. The update is then skipped and the flag
            // stays false.
            JSONObject constantParams = new JSONObject(prefs.getConstantAdParams());
            params.put("appid", constantParams.getString("appid"));
            params.put("publisher", constantParams.getString("publisher"));
            // 1 the exit page and single ad, 2 the app list
            params.put("dex", "1,2");
            String cityKey = prefs.getCurCityKey();
            if (!TextUtils.isEmpty(cityKey)) {
                params.put("city_key", cityKey);
            }
            params.put("page", "1");
            AdHelper.fillCommonParams(this.mContext, params, constantParams);
            AdPage result = new AdRepository(this.mContext).requestCommonAds(params);
            // A null page leaves the flag false, so the loaders keep asking the network.
            if (result != null) {
                prefs.setAdDataUpdated(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the ugc statistics and, when withEvents is true, the ad events too, on the caller's
     * thread.
     */
    public final void uploadData(Context context, boolean withEvents) {
        // Blocks until both uploads finish, so call it off the main thread.
        StatsUploader.uploadStatistics(context);
        if (withEvents) {
            StatsUploader.uploadAdEvents(context, null);
        }
    }

    /**
     * Pings the ad's statUrl.
     */
    public final void sendStatUrl(Context context, EventInfo ad) {
        new Thread(new AdClickRunnable(this, ad, context)).start();
    }

    /**
     * Requests the page URL of an ad view (adType 0) or click (1) with the started context.
     */
    public final void requestPageUrl(int adId, int adType) {
        new Thread(new AdIdTypeRunnable(this, adId, adType)).start();
    }

    public final void requestPageUrl(Context context, int adId, int adType) {
        new Thread(new ContextAdIdTypeRunnable(this, context, adId, adType)).start();
    }

    /**
     * Counts one ugc hit for the ad, then requests its page URL.
     */
    public final void addAdUgc(Context context, int adId, int adType) {
        new Thread(new AddUgcRunnable(this, context, adId, adType)).start();
    }

    /**
     * Counts one ugc hit for the ad, then fetches url.
     */
    public final void addAdUgc(Context context, int adId, int adType, String url) {
        new Thread(new AddUgcUrlRunnable(this, context, adId, adType, url)).start();
    }

    /**
     * Fetches url with the started context.
     */
    public final void sendUrl(String url) {
        new Thread(new UrlSendRunnable(this, url)).start();
    }

    public final void sendUrl(Context context, String url) {
        new Thread(new ContextUrlSendRunnable(this, context, url)).start();
    }

    /**
     * Loads an app list page with params into the cache.
     */
    public final void loadListPage(LinkedHashMap params) {
        // Uses mContext, so start must have run first.
        new StatsSendThread(this, new SimpleXmlPageParser(this.mContext), params).start();
    }

    /**
     * Uploads the statistics and ad events.
     */
    public final void uploadStats(Context context) {
        new Thread(new UploadStatsRunnable(this, Build.VERSION.SDK_INT, context)).start();
    }

    /**
     * Uploads the statistics and ad events, then records the time of this scheduled upload.
     */
    public final void scheduleUpload(Context context) {
        new UploadStatsThread(this, Build.VERSION.SDK_INT, context, AppPrefs.getInstance(context)).start();
    }
}
