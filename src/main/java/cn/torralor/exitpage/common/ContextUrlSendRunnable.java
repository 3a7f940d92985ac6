/*
 * Runnable that sends a request to one URL through HttpHelper with the given context and discards
 * the response.
 */
package cn.torralor.exitpage.common;

import android.content.Context;

import cn.torralor.exitpage.cache.HttpHelper;

final class ContextUrlSendRunnable implements Runnable {
    final PeacockController controller;
    final Context context;
    final String url;

    ContextUrlSendRunnable(PeacockController controller, Context context, String url) {
        this.controller = controller;
        this.context = context;
        this.url = url;
    }

    @Override
    public final void run() {
        // There is no empty-URL check here. Any exception is printed and swallowed, so run does
        // not rethrow it.
        try {
            HttpHelper.getInstance(this.context).getStream(this.url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
