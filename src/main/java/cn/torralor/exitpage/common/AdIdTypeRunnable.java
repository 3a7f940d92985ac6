/*
 * Runnable that asks HttpHelper to request the page URL for one ad id and type.
 */
package cn.torralor.exitpage.common;

import cn.torralor.exitpage.cache.HttpHelper;

final class AdIdTypeRunnable implements Runnable {
    final PeacockController controller;
    final int adId;
    final int adType;

    AdIdTypeRunnable(PeacockController controller, int adId, int adType) {
        this.controller = controller;
        this.adId = adId;
        this.adType = adType;
    }

    @Override
    public final void run() {
        // The application context is read from controller.mContext when the task runs, so that
        // field must already be set.
        HttpHelper.getInstance(controller.mContext.getApplicationContext()).requestPageUrl(adId, adType);
    }
}
