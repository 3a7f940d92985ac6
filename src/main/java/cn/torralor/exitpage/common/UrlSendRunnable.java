/*
 * Runnable that sends a request to one URL through HttpHelper, reading the application context
 * from the controller when it runs.
 */
package cn.torralor.exitpage.common;

import cn.torralor.exitpage.cache.HttpHelper;

final class UrlSendRunnable implements Runnable {
    final PeacockController controller;
    final String url;

    UrlSendRunnable(PeacockController controller, String url) {
        this.controller = controller;
        this.url = url;
    }

    @Override
    public final void run() {
        // There is no empty-URL check here; any exception is printed and swallowed instead of
        // being rethrown.
        try {
            HttpHelper.getInstance(this.controller.mContext.getApplicationContext()).getStream(this.url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
