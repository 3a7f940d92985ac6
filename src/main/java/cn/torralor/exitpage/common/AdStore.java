package cn.torralor.exitpage.common;

import android.content.Context;
import android.util.SparseArray;

import cn.torralor.exitpage.cache.StatsUploader;
import cn.torralor.exitpage.model.AdUgcBean;

/**
 * Collects the views, clicks, landings and starts of each ad in memory until flush saves them to
 * the ugc table through StatsUploader.
 */
public final class AdStore {
    /**
     * One store per process. It holds the application context, not the caller's.
     */
    private static AdStore instance;
    private Context appContext;
    /**
     * One counter bean per ad, keyed by remoteId, holding only the counts not yet saved.
     */
    private SparseArray<AdUgcBean> records = new SparseArray<AdUgcBean>();

    private AdStore(Context context) {
        // The application context keeps the singleton from holding an Activity alive.
        this.appContext = context.getApplicationContext();
    }

    public static AdStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdStore(context);
        }
        return instance;
    }

    /**
     * type: 0 view, 1 click, 2 landing, 3 start. A null bean is ignored.
     */
    public final void recordAction(AdUgcBean bean, int type) {
        if (bean == null) {
            return;
        }
        // Counts are merged by remoteId, so beans with the same remoteId share one record even
        // when their other fields differ.
        AdUgcBean record = this.records.get(bean.remoteId);
        if (record == null) {
            // A copy keeps the bean's pkg, dexId, page, source and callbackData for a new row,
            // with the counters starting from zero.
            record = bean.copyBean();
            record.viewCount = 0;
            record.clickCount = 0;
            record.landingCount = 0;
            record.startCount = 0;
            this.records.put(bean.remoteId, record);
        }
        // Any other type counts nothing, but a first call still leaves a zeroed record for the ad.
        switch (type) {
            case 0:
                record.viewCount++;
                break;
            case 1:
                record.clickCount++;
                break;
            case 2:
                record.landingCount++;
                break;
            case 3:
                record.startCount++;
                break;
        }
    }

    /**
     * Saves what was recorded since the last flush and starts again from nothing.
     */
    public final void flush() {
        StatsUploader.saveAdRecords(this.appContext, this.records);
    }
}
