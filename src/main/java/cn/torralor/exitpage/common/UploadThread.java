/*
 * Thread started by UploadBroadcastHandler that uploads statistics and then ad events through
 * StatsUploader.
 */
package cn.torralor.exitpage.common;

import android.content.Context;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.StatsUploader;

final class UploadThread extends Thread {
    final UploadBroadcastHandler owner;
    final Context context;

    UploadThread(UploadBroadcastHandler owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        new StatsUploader();
        AdHelper.logInfo("接收到广播，上传统计数据...");
        // Statistics go first, then ad events with a null second argument, in the same order as
        // the scheduled uploads.
        StatsUploader.uploadStatistics(this.context);
        StatsUploader.uploadAdEvents(this.context, null);
    }
}
