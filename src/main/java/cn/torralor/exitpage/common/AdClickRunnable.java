/*
 * Runnable that, when run, sends a request to an ad's statistics URL through the shared HttpHelper
 * and discards the response.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.text.TextUtils;

import cn.torralor.exitpage.cache.HttpHelper;
import cn.torralor.exitpage.model.EventInfo;

final class AdClickRunnable implements Runnable {
    final PeacockController controller;
    final EventInfo ad;
    final Context context;

    AdClickRunnable(PeacockController controller, EventInfo ad, Context context) {
        this.controller = controller;
        this.ad = ad;
        this.context = context;
    }

    @Override
    public final void run() {
        // An ad with a null or empty stat URL sends nothing. Any exception from the request is
        // printed and swallowed, so run does not rethrow it.
        if (!TextUtils.isEmpty(this.ad.statUrl)) {
            try {
                HttpHelper.getInstance(this.context).getStream(this.ad.statUrl, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
