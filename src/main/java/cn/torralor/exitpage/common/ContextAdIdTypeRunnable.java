/*
 * Runnable that requests the page URL for one ad id and type through HttpHelper, using a context
 * passed in rather than the controller's context.
 */
package cn.torralor.exitpage.common;

import android.content.Context;

import cn.torralor.exitpage.cache.HttpHelper;

final class ContextAdIdTypeRunnable implements Runnable {
    final PeacockController controller;
    final Context context;
    final int adId;
    final int adType;

    ContextAdIdTypeRunnable(PeacockController controller, Context context, int adId, int adType) {
        this.controller = controller;
        this.context = context;
        this.adId = adId;
        this.adType = adType;
    }

    @Override
    public final void run() {
        // Nothing here catches exceptions, so a failure reaches whatever thread runs this task.
        HttpHelper.getInstance(this.context).requestPageUrl(this.adId, this.adType);
    }
}
