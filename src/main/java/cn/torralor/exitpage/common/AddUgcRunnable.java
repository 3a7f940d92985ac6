/*
 * Runnable that records one UGC hit for an ad. It increases the ad's count in the database, logs
 * the hit, then requests the ad's page URL through HttpHelper.
 */
package cn.torralor.exitpage.common;

import android.content.Context;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;

final class AddUgcRunnable implements Runnable {
    final PeacockController controller;
    final Context context;
    final int adId;
    final int adType;

    AddUgcRunnable(PeacockController controller, Context context, int adId, int adType) {
        this.controller = controller;
        this.context = context;
        this.adId = adId;
        this.adType = adType;
    }

    @Override
    public final void run() {
        // The database handle is opened on first use and stored on the controller, so later tasks
        // reuse the same instance.
        if (this.controller.db == null) {
            this.controller.db = AdDatabase.getInstance(this.context);
        }
        this.controller.db.increaseUgcCount(this.adId, this.adType);
        AdHelper.logUgc("addAdUGCToDB id:" + this.adId + ", type:" + this.adType);
        // The request comes after the count increase, so the count is already recorded if the
        // request fails.
        HttpHelper.getInstance(this.context).requestPageUrl(this.adId, this.adType);
    }
}
