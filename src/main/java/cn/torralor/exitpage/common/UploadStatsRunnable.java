/*
 * Runnable that uploads statistics. Below API 17 it calls the controller's uploadData with true.
 * Otherwise it has StatsUploader upload the statistics and then the ad events.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.os.Build;

import cn.torralor.exitpage.cache.AdHelper;
import cn.torralor.exitpage.cache.StatsUploader;

final class UploadStatsRunnable implements Runnable {
    final PeacockController controller;
    final int sdkVersion;
    final Context context;

    UploadStatsRunnable(PeacockController controller, int sdkVersion, Context context) {
        this.controller = controller;
        this.sdkVersion = sdkVersion;
        this.context = context;
    }

    @Override
    public final void run() {
        // sdkVersion comes from the caller and is not read here. For example, 16 takes the
        // controller path, while 17 and above take the StatsUploader path.
        if (this.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.controller.uploadData(this.context, true);
        } else {
            new StatsUploader();
            AdHelper.logInfo("schedule，上传统计数据...");
            StatsUploader.uploadStatistics(this.context);
            StatsUploader.uploadAdEvents(this.context, null);
        }
    }
}
