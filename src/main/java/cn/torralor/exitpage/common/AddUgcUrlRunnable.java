/*
 * Runnable that increases an ad's UGC count in the shared database and logs it. It then sends a
 * request to a URL supplied by the caller, rather than requesting the ad's page URL.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.AdDatabase;
import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.HttpHelper;

final class AddUgcUrlRunnable implements Runnable {
    final PeacockController controller;
    final Context context;
    final int adId;
    final int adType;
    final String url;

    AddUgcUrlRunnable(PeacockController controller, Context context, int adId, int adType, String url) {
        this.controller = controller;
        this.context = context;
        this.adId = adId;
        this.adType = adType;
        this.url = url;
    }

    @Override
    public final void run() {
        // Opens the database lazily and keeps it on the controller for other tasks to reuse.
        if (this.controller.db == null) {
            this.controller.db = AdDatabase.getInstance(this.context);
        }
        this.controller.db.increaseUgcCount(this.adId, this.adType);
        AdHelper.logUgc("addAdUGCToDB+url id:" + this.adId + ", type:" + this.adType);
        // A null or empty URL skips the request. Request errors are printed and swallowed, and the
        // count stays increased.
        if (!TextUtils.isEmpty(this.url)) {
            try {
                HttpHelper.getInstance(this.context).getStream(this.url, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
